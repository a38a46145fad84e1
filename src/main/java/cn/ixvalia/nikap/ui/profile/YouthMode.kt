package cn.ixvalia.nikap.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.Prefs

/** Youth mode, turned on and off by a guardian with a 4-digit PIN kept on this device. */
object YouthMode {
    private const val ENABLED = "gazir.youth.enabled"
    private const val PIN = "gazir.youth.pin"

    var enabled: Boolean by mutableStateOf(Prefs.bool(ENABLED))
        private set

    fun verify(pin: String): Boolean = enabled && pin.length == 4 && pin == Prefs.string(PIN)

    /** Turns youth mode on, keeping [pin] (4 digits) as the guardian PIN. */
    fun enable(pin: String): Boolean {
        if (enabled || pin.length != 4 || !pin.all(Char::isDigit)) return false
        Prefs.put(PIN, pin)
        Prefs.putBool(ENABLED, true)
        enabled = true
        return true
    }

    /** Turns youth mode off when [pin] is the guardian PIN. */
    fun disable(pin: String): Boolean {
        if (!verify(pin)) return false
        Prefs.putBool(ENABLED, false)
        Prefs.remove(PIN)
        enabled = false
        return true
    }
}
