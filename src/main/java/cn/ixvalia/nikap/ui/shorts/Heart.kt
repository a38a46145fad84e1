package cn.ixvalia.nikap.ui.shorts

import androidx.compose.ui.geometry.Offset

/** 一颗心：编号和所在位置。 */
data class Heart(val id: Long, val point: Offset)
