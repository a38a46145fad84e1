/*
 * Constant sp text sizes for the movie detail screen, from 9.9 (caption2) to 19.8 (title2).
 */
package cn.ixvalia.nikap.ui.movie

/**
 * 详情页字号阶梯（sp），各档按 0.9 的比例缩放。
 */
object DetailFont {
    val caption2 = 9.9f
    val caption = 10.8f
    val footnote = 11.7f
    val subheadline = 13.5f
    val body = 15.3f
    val headline = 15.3f    // 与 body 同档
    val title3 = 18f
    val title2 = 19.8f
}
