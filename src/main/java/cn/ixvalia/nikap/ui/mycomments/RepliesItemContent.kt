/*
 * Renders one reply row of a lazy list from a raw map: an avatar on the left, and a column with
 * the nickname, body text, an optional reply line and a formatted timestamp. The class holds the
 * whole item list, the id to highlight and the color palette, and Content picks its entry by
 * index. Fields are read through JsonValue.text and JsonValue.obj rather than cast directly.
 */
package cn.ixvalia.nikap.ui.mycomments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.account.AccountAvatar
import cn.ixvalia.nikap.ui.comments.Comment

internal class RepliesItemContent(
    private val items: List<MutableMap<String, Any?>>,
    private val highlightId: String,
    private val colors: CinemaColors,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // This throws if i is outside the list, so the caller's item count must match items.size.
        val r = items[i]
        val rid = JsonValue.text(r["id"])
        val rUser = JsonValue.obj(r["user"])
        // A row whose id text equals highlightId gets a faint link-colored background, and any
        // other row stays transparent.
        val active = rid == highlightId
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(
                if (active) colors.link.copy(alpha = 0.08f)
                else Color.Transparent,
            ).padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            AccountAvatar(
                source = JsonValue.text(rUser["avatar_url"]),
                size = 32.dp,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column the width left after the 32dp avatar and the 10dp
            // spacer, so long content wraps instead of widening the row.
            Column(modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start) {
                // An empty nickname falls back to a translated default label.
                val rNick = JsonValue.text(rUser["nickname"]).ifEmpty { tr("ئابونت") }
                Text(
                    text = rNick,
                    fontSize = IosText.caption,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.foreground.copy(alpha = 0.55f),
                )
                Text(
                    text = JsonValue.text(r["content"]),
                    fontSize = IosText.subheadline,
                    color = colors.foreground,
                )
                val reply = JsonValue.text(r["reply"])
                // This line appears only for non-empty reply text, prefixed by a translated label
                // and a full-width colon.
                if (reply.isNotEmpty()) Text(
                    text = "${tr("ئورگان جاۋابى")}：$reply",
                    fontSize = IosText.caption,
                    color = colors.link,
                )
                // A created_at value that does not parse as a whole number becomes 0 before it
                // reaches Comment.dateText.
                Text(
                    text = Comment.dateText(JsonValue.text(r["created_at"]).toLongOrNull() ?: 0L),
                    fontSize = IosText.caption2,
                    color = colors.foreground.copy(alpha = 0.4f),
                )
            }
        }
    }
}
