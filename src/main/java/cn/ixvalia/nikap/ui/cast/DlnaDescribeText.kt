/*
 * Suspending wrapper that turns raw description text into a Dlna.Description.
 */
package cn.ixvalia.nikap.ui.cast

@Suppress("CONTEXTUAL")
suspend fun dlnaDescribeText(text: String): Dlna.Description = Dlna.parseDescription(text)
