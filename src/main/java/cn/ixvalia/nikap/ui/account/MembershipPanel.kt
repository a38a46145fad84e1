package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 底部会员套餐面板的开关。
 */
object MembershipPanel {
    /**
     * Compose state, so composables reading it recompose when it changes.
     */
    var shown: Boolean by mutableStateOf(false)
}
