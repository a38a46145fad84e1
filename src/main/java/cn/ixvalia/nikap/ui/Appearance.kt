/*
 * Holds the app-wide appearance mode as Compose state, loaded from and saved to Prefs under one
 * key.
 */
package cn.ixvalia.nikap.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.Prefs

/** 外观单例。选择会持久化到偏好。 */
object Appearance {
    /**
     * Stays SYSTEM until init reads the stored choice.
     */
    var mode by mutableStateOf(AppearanceMode.SYSTEM)

    fun init() {
        // Any stored value other than "dark" or "light" falls back to SYSTEM.
        mode = when (Prefs.string("nikap.appearance")) {
            "dark" -> AppearanceMode.DARK
            "light" -> AppearanceMode.LIGHT
            else -> AppearanceMode.SYSTEM
        }
    }

    fun set(m: AppearanceMode) {
        mode = m
        // Stores m.code, which init maps back to the same mode.
        Prefs.put("nikap.appearance", m.code)
    }
}
