/*
 * Tap handler that passes the phrase to onPick only while enabled; otherwise the tap does nothing.
 */
package cn.ixvalia.nikap.ui.comments

internal class QuickPhrasePick(
    private val enabled: Boolean,
    private val onPick: (String) -> Unit,
    private val phrase: String,
) : () -> Unit {
    override fun invoke() {
        if (!enabled) return
        onPick(phrase)
    }
}
