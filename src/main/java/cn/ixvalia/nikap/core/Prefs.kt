/*
 * Wraps one private SharedPreferences file for string, long and boolean values. `init` must run
 * before any other call, because `prefs` is lateinit and throws until it is set. Every write goes
 * through `apply()`, so a write shows in memory at once and reaches disk in the background.
 */
package cn.ixvalia.nikap.core

import android.content.Context
import android.content.SharedPreferences

/** The app's key-value store: one SharedPreferences file, opened once by NikapApp. */
object Prefs {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("nikap", Context.MODE_PRIVATE)
    }

    /**
     * A missing key reads as null.
     */
    fun string(key: String): String? = prefs.getString(key, null)

    /** A null value removes the key. */
    fun put(key: String, value: String?) {
        if (value == null) remove(key) else prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun long(key: String, default: Long = 0L): Long = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    /**
     * A missing key reads as false.
     */
    fun bool(key: String): Boolean = prefs.getBoolean(key, false)

    fun putBool(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }
}
