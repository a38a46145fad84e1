/*
 * Keeps a Compose-observable copy of consent, taken from Consent.agreed when the object is first
 * used. agree writes through Consent, while withdraw removes a Prefs key directly; both then
 * update agreed.
 */
package cn.ixvalia.nikap.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.Consent
import cn.ixvalia.nikap.core.Prefs

/**
 * 隐私同意门禁的状态。
 *
 * 同意状态持久化在 [Consent] 里。
 */
object PrivacyGate {
    /** 是否同意过当前隐私文案（进程内可观察；写穿到 [Consent]）。 */
    var agreed by mutableStateOf(Consent.agreed)
        private set

    /** 用户点了「同意并继续使用」。 */
    fun agree() {
        Consent.agree()
        agreed = true
    }

    /** 撤回同意：清掉已同意的版本记录。 */
    fun withdraw() {
        Prefs.remove("gazir.privacy.agreedVersion")
        agreed = false
    }
}
