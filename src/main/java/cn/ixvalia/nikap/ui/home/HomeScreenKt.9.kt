package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun Modifier.wrapCenter(): Modifier = then(Modifier.heightIn(min = 36.dp))

// Row of up to four shortcut tiles; unused slots are filled with spacers.
@Composable
fun HomeShortcuts(modifier: Modifier = Modifier, collectionInsteadOfToday: Boolean = false) {
    val clr = Cinema.colors
    // Starts at 0 and falls back to 0 on any request or parse failure, so the badge stays hidden
    // rather than showing an error.
    val todayCount = produceState(0) {
        // Locale.US keeps ASCII digits in the date parameter whatever the device locale is.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        value = runCatching {
            // Only pagination.total is read, so a single item per page is enough.
            val update = MovieApi.request("index/update", mapOf("page" to "1", "page_size" to "1", "date" to date))
            JsonValue.int(JsonValue.obj(JsonValue.obj(update).get("pagination"))["total"]) ?: 0
        }.getOrDefault(0)
    }
    data class S(
        val title: String,
        val icon: Int,
        val today: Boolean = false,
        val open: () -> Unit
    )
    val items = buildList {
        if (AppConfig.show("home_all")) add(S(tr("بارلىق"), R.drawable.shortcut_all) { Nav.push { AllMoviesScreen() } })
        /**
         * In collection mode the second slot needs both home_today and collections enabled;
         * otherwise it shows the today tile.
         */
        if (AppConfig.show("home_today") && (!collectionInsteadOfToday || AppConfig.show("collections")))
            if (collectionInsteadOfToday) add(S(tr("توپلام"), R.drawable.shortcut_collection) { Nav.push { CollectionsScreen() } })
            else add(S(tr("بۈگۈن"), R.drawable.shortcut_collection, true) { Nav.push { TodayScreen() } })
        if (AppConfig.show("home_actors")) add(S(tr("ئارتىس"), R.drawable.shortcut_actors) { Nav.push { ActorsScreen() } })
        if (AppConfig.show("home_free")) add(S(tr("ھەقسىز"), R.drawable.shortcut_free) { Nav.push { FreeLibraryScreen() } })
    }
    // With nothing to show, no row or padding is emitted at all.
    if (items.isEmpty()) return
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (item in items) Column(
            Modifier
                .weight(1f)
                .tap(item.open), verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Same 57.2dp box as the image tiles, so every title lines up.
            if (item.today) Box(Modifier.size(57.2.dp), contentAlignment = Alignment.TopStart) {
                TodayShortcutIcon(57.2.dp)
                // Ltr keeps the number's digits left-to-right inside a right-to-left layout.
                if (todayCount.value > 0) Ltr {
                    Text(
                        todayCount.value.toString(),
                        Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 6.dp, y = (-6).dp)
                            .background(Color.Red, CircleShape)
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                        color = Color.White,
                        fontSize = IosText.caption * 0.75f,
                        fontWeight = FontWeight.Bold
                    )
                }
            } else Image(
                painterResource(item.icon),
                null,
                Modifier.size(57.2.dp),
                contentScale = ContentScale.Fit
            )
            Text(item.title, color = clr.foreground, fontSize = IosText.caption * 1.1f, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
        }
        // Pads with equal-weight spacers so there are always four weighted slots and each tile
        // keeps a quarter width whatever AppConfig hides; at most four items are added, so the
        // count is never negative.
        repeat(4 - items.size) { Spacer(Modifier.weight(1f)) }
    }
}
