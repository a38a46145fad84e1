/*
 * Renders a full-screen page of blocked users read from CommentBlocklist.users, a map whose keys
 * identify users and whose values are display names. Each composition copies the map's entries
 * into a list sorted by value, and the size of that list goes into the top bar title. An empty
 * list shows a centred placeholder; otherwise a lazy list shows one row per entry. Each row's pill
 * passes that entry's key to CommentBlocklist.unblock, so removal goes through that object rather
 * than this screen's local list.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.tap

/**
 * Page listing every user the viewer has blocked, each with a one‑tap
 * unblock.
 */
@Composable
fun BlockedUsersScreen() {
    val c = Cinema.colors
    // Sorted by the stored display name.
    val entries = CommentBlocklist.users.entries.sortedBy { it.value }
    Column(Modifier.fillMaxSize().background(c.background)) {
        // The count passed to tr comes from the same sorted list the rows are built from, so it
        // matches the number of rows in this composition.
        PageTopBar(tr("چەكلەنگەن ئىشلەتكۈچىلەر ({0})", entries.size))
        // When the map is empty, no lazy list is composed, only the icon and message below.
        if (entries.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().padding(top = 80.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The null content description marks the icon as decorative, and the half-alpha
                // tint keeps it muted.
                Icon(Icons.Filled.Block, null, tint = c.secondary.copy(0.5f))
                Text(tr("ھازىرچە مەزمۇن يوق"), color = c.secondary, textAlign = TextAlign.Center)
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().navigationBarsPadding(),
                contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying rows by the map key ties each row's identity to the user rather than to
                // its position, so re-sorting or removing an entry does not shift state onto
                // another row.
                items(entries, key = { it.key }) { entry ->
                    // Entries without a stored name get a generic label.
                    val name = entry.value.ifEmpty { tr("ئابونت") }
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(RoundedCornerShape(14.dp))
                            .background(c.panel).padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight 1f gives the name all width left over after the pill, so a long
                        // name ellipsizes on one line instead of pushing the pill off the row.
                        Text(name, color = c.foreground, fontSize = 15.sp,
                            fontWeight = FontWeight.Medium, maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        // Clip and background come before tap, so the touch target is the rounded
                        // pill. Padding comes after both, so the padded area is inside the
                        // background and responds to taps.
                        Text(tr("چەكلەشنى بىكار قىلىش"),
                            color = c.link, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.clip(RoundedCornerShape(50)).background(c.accent.copy(0.12f))
                                .tap { CommentBlocklist.unblock(entry.key) }.padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                }
            }
        }
    }
}
