/*
 * Font sizes for a scale of text styles, from large title down to the second caption.
 */
package cn.ixvalia.nikap.ui

/** 字号常量。 */
object CinemaType {
    const val LARGE_TITLE = 34f
    const val TITLE = 28f
    const val TITLE2 = 22f
    const val TITLE3 = 20f
    /**
     * HEADLINE and BODY share one size.
     */
    const val HEADLINE = 17f
    const val BODY = 17f
    const val CALLOUT = 16f
    const val SUBHEADLINE = 15f
    const val FOOTNOTE = 13f
    const val CAPTION = 12f
    const val CAPTION2 = 11f
}
