package cn.ixvalia.nikap.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 主 tab 协议：key 路由 + 选中态图标 + 标题。 */
internal data class Tab(
    val key: String,
    val tag: Int,
    val title: String,
    val icon: @Composable (selected: Boolean) -> Painter,
    /** 单个 tab 的图标显示尺寸（可逐 tab 覆盖）；默认 28.dp。 */
    val iconSize: Dp = 28.dp,
)
