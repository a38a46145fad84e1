/*
 * Reads a system property through reflection and, at most once per process, opens the detail page
 * of the movie it names. prop() yields an empty string on any failure. Non-integer or non-positive
 * ids are ignored, and navigation is posted to the main thread after 1.2 seconds.
 */
package cn.ixvalia.nikap.ui.movie

import android.os.Handler
import android.os.Looper
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Nav

/** 调试钩子：读取系统属性 debug.nikap.movie，直接打开对应影片详情页。*/
object MovieDebug {
    private var opened = false

    fun prop(name: String): String =
        runCatching {
            @Suppress("PrivateApi")
            val c = Class.forName("android.os.SystemProperties")
            (c.getMethod("get", String::class.java).invoke(null, name) as String)
        }.getOrDefault("")

    fun openFromProperty() {
        if (opened) return
        opened = true
        val id = prop("debug.nikap.movie").trim()
        if ((id.toIntOrNull() ?: 0) <= 0) return
        Handler(Looper.getMainLooper()).postDelayed({
            Nav.openMovie(Movie.from(mapOf("id" to id, "type" to "1")))
        }, 1200L)
    }
}
