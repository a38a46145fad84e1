/*
 * Composable item renderer for a lazy list of emoji. Each index shows its emoji three times in a
 * tinted, fully rounded pill. A tap goes to a QuickEmojiPick built for that emoji, so the text
 * shown matches what gets submitted.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.tap

class QuickEmojiItem(
    private val items: List<String>,
    private val colors: CinemaColors,
    private val enabled: Boolean,
    private val onPick: (String) -> Unit,
) : (@Composable (LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must lie inside items, or the lookup throws.
        val emoji = items[index]
        Text(
            text = emoji.repeat(3),
            fontSize = 18.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(colors.ink.copy(alpha = 0.07f))
                .tap(
                    remember(enabled, emoji, onPick) {
                        QuickEmojiPick(
                            enabled = enabled,
                            emoji = emoji,
                            onPick = onPick,
                        )
                    },
                )
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
}
