package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tap

// A row of tappable shortcut tiles; each tile is shown only when its home section is enabled.
@Composable
private fun Shortcuts(modifier: Modifier) {
    val c = Cinema.colors
    data class S(val t: String, val icon: Int, val open: () -> Unit)
    val items = buildList {
        if (AppConfig.show("home_all")) add(S(tr("بارلىق"), R.drawable.shortcut_all) { Nav.push { AllMoviesScreen(mode = "all") } })
        /**
         * This tile needs both the "home_today" and "collections" flags; turning off either one
         * hides it.
         */
        if (AppConfig.show("home_today") && AppConfig.show("collections")) add(S(tr("توپلام"), R.drawable.shortcut_collection) { Nav.push { CollectionsScreen() } })
        if (AppConfig.show("home_actors")) add(S(tr("ئارتىس"), R.drawable.shortcut_actors) { Nav.push { ActorsScreen() } })
        if (AppConfig.show("home_free")) add(S(tr("ھەقسىز"), R.drawable.shortcut_free) { Nav.push { AllMoviesScreen(mode = "free") } })
    }
    // With every flag off, nothing is emitted, so no empty row or spacing takes up room.
    if (items.isEmpty()) return
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tile takes weight 1f, so the visible tiles share the width equally; four tiles each
        // get a quarter of what is left after three 8dp gaps.
        items.forEach { s ->
            Row(
                Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp)).background(c.ink.copy(0.06f)).tap(s.open),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the label beside it carries the
                // text.
                Image(painterResource(s.icon), null, Modifier.size(24.dp), contentScale = ContentScale.Fit)
                // Keeping the label on one line with an ellipsis stops long labels from outgrowing
                // the fixed 44dp tile height.
                Text(s.t, color = c.foreground, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
