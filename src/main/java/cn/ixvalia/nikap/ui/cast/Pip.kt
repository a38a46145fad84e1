/*
 * Tracks and drives picture-in-picture for the Activity found from the current Compose context.
 * rememberInPip seeds a state from the activity's current mode and keeps it current through a
 * mode-change listener. PipAutoEnter calls Pip.arm when it enters composition and again with false
 * when it leaves, and below API 31 enters picture-in-picture itself when the user leaves. Each
 * DisposableEffect removes the listener it added.
 */
package cn.ixvalia.nikap.ui.cast

import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer

/** 当前 Activity 是否处于画中画模式，随模式切换实时更新。 */
@Composable
fun rememberInPip(): Boolean {
    val context = LocalContext.current
    val activity = Pip.findActivity(context)
    // Seeded only on first composition; later mode changes reach it solely through the listener
    // below.
    var inPip by remember { mutableStateOf(activity?.isInPictureInPictureMode == true) }
    DisposableEffect(activity) {
        val listener = Consumer<PictureInPictureModeChangedInfo> { info ->
            inPip = info.isInPictureInPictureMode
        }
        activity?.addOnPictureInPictureModeChangedListener(listener)
        onDispose { activity?.removeOnPictureInPictureModeChangedListener(listener) }
    }
    return inPip
}

/** 按 Home 自动进画中画：进入组合时 arm，API 31 以下在 onUserLeaveHint 时手动进入；
 *  离开组合时移除监听并撤销 arm。 */
@Composable
fun PipAutoEnter(enabled: Boolean, width: Int = 16, height: Int = 9) {
    val context = LocalContext.current
    val activity = Pip.findActivity(context)
    // A change of activity, enabled or size disposes this effect first, removing the old hint and
    // disarming, then arms again with the new values.
    DisposableEffect(activity, enabled, width, height) {
        Pip.arm(context, enabled, width, height)
        val hint = Runnable {
            if (enabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Pip.enter(context, width, height)
            }
        }
        activity?.addOnUserLeaveHintListener(hint)
        onDispose {
            activity?.removeOnUserLeaveHintListener(hint)
            Pip.arm(context, false, width, height)
        }
    }
}

/** 画中画：找到承载的 Activity，按宽高比 arm（API 31+ 自动进入）或立即进入。 */
object Pip {
    fun findActivity(ctx: Context): ComponentActivity? {
        var c: Context? = ctx
        while (c is ContextWrapper) {
            if (c is ComponentActivity) return c
            c = c.baseContext
        }
        return null
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun params(w: Int, h: Int, auto: Boolean): PictureInPictureParams =
        PictureInPictureParams.Builder().setAspectRatio(Rational(w, h))
            .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setAutoEnterEnabled(auto) }
            .build()

    /** API 31+: the system enters picture-in-picture by itself on leaving while armed. */
    fun arm(ctx: Context, enabled: Boolean, w: Int, h: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val activity = findActivity(ctx) ?: return
        // Throws where the device or activity doesn't support picture-in-picture.
        runCatching { activity.setPictureInPictureParams(params(w, h, enabled)) }
    }

    fun enter(ctx: Context, w: Int, h: Int): Boolean {
        val activity = findActivity(ctx) ?: return false
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity.enterPictureInPictureMode(params(w, h, false))
            else { @Suppress("DEPRECATION") activity.enterPictureInPictureMode(); true }
        }.getOrDefault(false)
    }
}
