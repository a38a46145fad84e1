/*
 * Draws one row of the collection list: a rounded 96×54 still, a numbered title, the movie title
 * below it, and a play icon when the row is the current item. A tap anywhere in the row hands the
 * item to onPick.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.tap

/** 合集列表的一行：点击整行选中该条目，当前条目显示播放图标。 */
@Composable
private fun LazyItemScope.CollectionListItem(
    items: List<HotItem>,
    i: Int,
    onPick: (HotItem) -> Unit,
    current: String,
) {
    // i must be a valid index into items; the same i also gives the row its 1-based number.
    val item = items[i]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tap { onPick(item) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Poster(
            item.still,
            Modifier
                .size(width = 96.dp, height = 54.dp)
                .clip(RoundedCornerShape(6.dp)),
        )
        // weight(1f) gives the text column the width left after the still and the icon, so long
        // titles are cut with an ellipsis instead of pushing the icon out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // For i = 0 the row reads "1. " and then the title; an empty item title falls back to
            // the movie title, so both lines then show the same text.
            Text(
                "${i + 1}. ${item.title.ifEmpty { item.movie.title }}",
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                item.movie.title,
                color = DiscoverStyle.muted,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The icon appears only when the item's id equals current; all other rows draw nothing in
        // this slot.
        if (item.id == current) {
            Icon(
                Icons.Filled.PlayArrow,
                null,
                tint = DiscoverStyle.orange,
            )
        }
    }
}
