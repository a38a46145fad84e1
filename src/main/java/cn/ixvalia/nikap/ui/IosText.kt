package cn.ixvalia.nikap.ui

import androidx.compose.ui.unit.sp

/** iOS 文本角色对应的字号（sp）。 */
object IosText {
    /**
     * Each is 0.9 × a whole size, e.g. 17 × 0.9 = 15.3.
     */
    val caption2 = 9.9.sp
    val caption = 10.8.sp
    val footnote = 11.7.sp
    val subheadline = 13.5.sp
    val callout = 14.4.sp
    val headline = 15.3.sp
    val body = 15.3.sp
    val title3 = 18.sp
    val title2 = 19.8.sp
    val largeTitle = 30.6.sp
    /** Above largeTitle, for a single big glyph such as a done check mark: 0.9 × 40. */
    val display = 36.sp
}
