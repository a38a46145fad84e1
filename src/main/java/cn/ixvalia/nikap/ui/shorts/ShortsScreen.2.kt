package cn.ixvalia.nikap.ui.shorts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tap

@Composable
private fun ModeTopBar(selection: Int, onSelect: (Int) -> Unit, onVideo: Boolean) {
    val modeTabs = listOf(tr("تەۋسىيە"), tr("تېخىمۇ كۆپ"))
    ForceDark(onVideo) {
    val colors = Cinema.colors
    // The bar is always laid out left-to-right, whatever the locale's direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(60.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 48dp spacer matches the width of the search box at the row's end, so the
            // segment sits at the row's true centre instead of being pushed left.
            Spacer(Modifier.width(48.dp))
            // This spacer and the one after the segment have equal weights, so they split the
            // leftover width evenly.
            Spacer(Modifier.weight(1f))
            // The offset draws the segment feedSegmentLift dp higher without changing its measured
            // size, so the neighbouring items keep their positions.
            FeedSegment(modeTabs, selection, onSelect,
                Modifier.offset(y = -feedSegmentLift.dp), onVideo)
            Spacer(Modifier.weight(1f))
            // The 48x40dp box gives a larger tap target than the 24dp icon.
            Box(
                modifier = Modifier
                    .size(width = 48.dp, height = 40.dp)
                    .tap { Nav.openSearch("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = FeedIcons.magnifierBold,
                    contentDescription = tr("ئىزدەش"),
                    modifier = Modifier.size(24.dp),
                    tint = colors.foreground,
                )
            }
        }
    }
    }
}
