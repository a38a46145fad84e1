package cn.ixvalia.nikap.ui.comments

import androidx.compose.ui.graphics.vector.ImageVector

/** One predefined report reason: [code] identifies it, [title] is its label and [icon] its image. */
data class ReportReason(val code: String, val title: String, val icon: ImageVector)
