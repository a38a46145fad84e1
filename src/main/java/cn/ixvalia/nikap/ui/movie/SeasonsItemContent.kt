/*
 * Draws one season chip for a lazy list. The item at the index is cast to Movie, and its id is
 * compared with currentId to choose the colours. The tap handler calls replaceMovie with that
 * season. The label numbers seasons by list position, not by any field of the movie.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.core.tr

// 季按钮：当前季高亮，点击其他季时换成该季。
internal class SeasonsItemContent(
    private val items: List<Any>,
    private val currentId: String,
    private val colors: CinemaColors,
    private val replaceMovie: (Movie) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException unless every entry in items is a Movie.
        val season = items[index] as Movie
        val selected = season.id == currentId
        // The lambda is keyed on selected, replaceMovie and season, so a new handler is built
        // whenever any of them changes. Tapping the selected chip does nothing.
        val action = remember(selected, replaceMovie, season) {
            { if (!selected) replaceMovie(season) }
        }
        // An unselected chip gets the ink colour at 7% alpha, drawn inside the 10dp rounded clip.
        val background = if (selected) colors.accent else colors.ink.copy(alpha = 0.07f)
        Box(
            modifier = Modifier
                .heightIn(min = 38.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(background)
                .tap(action)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label uses index + 1, so index 0 shows season 1 and index 2 shows season 3.
            Text(
                text = seasonName(index + 1),
                color = if (selected) Color.White else colors.ink,
                fontSize = DetailFont.subheadline.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Season chip label, numbered from 1. */
internal fun seasonName(n: Int): String = tr("{0}-پەسىل", n)
