package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.ui.Nav

/**
 * 底部会员套餐面板的开关。
 */
object MembershipPanel {
    /**
     * Compose state, so composables reading it recompose when it changes.
     */
    var shown: Boolean by mutableStateOf(false)

    // Set when the panel's overlay first reads this object, i.e. once at the app's start.
    init { Nav.openMembership = { shown = true } }
}
