package cn.ixvalia.nikap.ui.account

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * 登录面板专属的触感反馈，只负责震动。
 */
object LoginHaptics {
    /** 轻击。 */
    fun tap(v: View) = v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)

    /** 选中反馈。 */
    fun select(v: View) = v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

    /** 成功确认；API 30 以下退回虚拟键触感。 */
    fun success(v: View) = v.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.VIRTUAL_KEY,
    )

    /** 否定反馈；API 30 以下退回长按触感。 */
    fun failure(v: View) = v.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT
        else HapticFeedbackConstants.LONG_PRESS,
    )
}
