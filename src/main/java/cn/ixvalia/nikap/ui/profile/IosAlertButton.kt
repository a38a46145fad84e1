package cn.ixvalia.nikap.ui.profile

/**
 * iOS 风格的确认弹窗按钮：标题、语义角色、点击动作。
 */
data class IosAlertButton(
    val title: String,
    val role: Int = 0,
    val action: () -> Unit = {},
)
