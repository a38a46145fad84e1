/*
 * Composable item renderer for a lazy list of phrases. Each index shows its phrase as a
 * single-line link-coloured pill with an accent fill and border. A tap goes through
 * QuickPhrasePick, which submits the text unchanged and, unlike the emoji path, records nothing in
 * recent history.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

// 常用短语快捷项：点击时把短语交给 onPick
class QuickPhraseItem(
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
        // The index comes from the lazy list; an out-of-range value throws.
        val phrase = items[index]
        Text(
            text = phrase,
            color = colors.link,
            fontSize = 12.sp,
            maxLines = 1,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(colors.accent.copy(alpha = 0.12f))
                .border(1.dp, colors.accent.copy(alpha = 0.35f), RoundedCornerShape(50))
                .tap(
                    remember(enabled, onPick, phrase) {
                        QuickPhrasePick(
                            enabled = enabled,
                            onPick = onPick,
                            phrase = phrase,
                        )
                    },
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
