package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap

/**
 * Card for a drama in progress. The tap sits before the padding, so the whole rounded card,
 * padding included, opens the drama at resumeEpisodeId.
 */
@Composable
private fun ResumeCard(resume: ShortResume) {
    val c = Cinema.colors
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.panel)
            .tap { openShortDrama(resume.movie, resume.movie.resumeEpisodeId) }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 52dp width at a 2:3 ratio gives a 78dp-tall poster.
            Poster(resume.movie.image, Modifier.width(52.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Line breaks in the title become spaces, so "A\nB" shows as "A B" and wraps
                // within the two-line limit.
                Text(
                    resume.movie.title.lines().joinToString(" "),
                    color = c.foreground,
                    fontSize = 12.75.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold,
                )
                // The template's {0} and {1} take episode and total, e.g. 3 and 10 give "3/10".
                Text(
                    tr("{0}/{1} قىسىم كۆرۈلگەن", resume.episode, resume.total),
                    color = systemSecondary,
                    fontSize = IosText.caption,
                    maxLines = 1,
                )
            }
        }
        // This row has no handler of its own; taps on it reach the card's tap.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(c.accent.copy(alpha = 0.14f))
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, since the text beside it carries the label.
            Icon(NikapIcons.play, null, Modifier.size(13.dp), tint = c.accent)
            Text(tr("داۋاملىق كۆرۈش"), color = c.accent, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold)
        }
    }
}
