/*
 * Tap handler that, only when enabled, records the emoji in RecentEmojis and then submits it
 * tripled.
 */
package cn.ixvalia.nikap.ui.comments

internal class QuickEmojiPick(
    private val enabled: Boolean,
    private val emoji: String,
    private val onPick: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!enabled) return
        RecentEmojis.add(emoji)
        onPick(emoji.repeat(3))      // 表情重复三遍后提交
    }
}
