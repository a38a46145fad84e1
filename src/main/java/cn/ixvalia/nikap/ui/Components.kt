package cn.ixvalia.nikap.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.tr

/** Click without ripple or press indication, as iOS controls behave. */
fun Modifier.tap(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)

/** Lays [content] out left to right whatever the app language, e.g. digits or a fixed icon order. */
@Composable
fun Ltr(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)
}

/**
 * Restores the app language's direction inside an [Ltr] block: right to left when the language
 * is, the same rule NikapTheme applies at the root.
 */
@Composable
fun AppDirection(content: @Composable () -> Unit) {
    val direction = if (L10n.language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides direction, content = content)
}

/** A page that is not built yet: its title and a line about what will be there, centred. */
@Composable
fun PlaceholderPage(title: String, subtitle: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = Cinema.colors.foreground, fontSize = IosText.title2, fontWeight = FontWeight.Bold)
        Text(subtitle, color = systemSecondary, fontSize = IosText.subheadline, textAlign = TextAlign.Center)
    }
}

/** Loading placeholder: the panel color with a soft band of light sweeping across it. */
@Composable
fun ShimmerBlock(modifier: Modifier = Modifier) {
    val colors = Cinema.colors
    val shine = Color.White.copy(alpha = if (colors.dark) 0.07f else 0.55f)
    // Runs from -1 to 2 band widths so the band enters and leaves fully outside the block.
    val sweep = rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing)),
        label = "shimmerSweep",
    )
    // The sweep is read while drawing, so it redraws each frame without recomposing.
    Box(
        modifier.background(colors.panel).drawBehind {
            val x = size.width * sweep.value
            drawRect(
                Brush.linearGradient(
                    listOf(Color.Transparent, shine, Color.Transparent),
                    start = Offset(x - size.width * 0.6f, 0f),
                    end = Offset(x, size.height),
                ),
            )
        },
    )
}

/**
 * A pushed page's top bar below the status bar: the glass back button (when [showBack]), the
 * title, then [actions] at the end.
 */
@Composable
fun PageTopBar(
    title: String,
    showBack: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(52.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) GlassBackButton()
        Text(
            title,
            Modifier.weight(1f),
            color = Cinema.colors.foreground,
            fontSize = IosText.headline,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/** Round glass button that pops the top page ([Nav.back]). The chevron follows the layout direction. */
@Composable
fun GlassBackButton(modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(40.dp)
            .iosGlass(CircleShape, interactive = true)
            .tap { Nav.back() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            NikapIcons.chevronBackward,
            contentDescription = tr("قايتىش"),
            modifier = Modifier.size(18.dp),
            tint = Cinema.colors.foreground,
        )
    }
}

/**
 * Text button in a glass capsule for a top bar; [indicator] adds a red dot at its top end corner,
 * e.g. for unread items.
 */
@Composable
fun NavBarGlassButton(title: String, indicator: Boolean = false, onClick: () -> Unit) {
    // The dot sits in the outer box, so the capsule's clip does not cut it.
    Box {
        Box(
            Modifier
                .height(34.dp)
                .iosGlass(CircleShape, interactive = true)
                .tap(onClick)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                title,
                color = Cinema.colors.foreground,
                fontSize = IosText.footnote,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
        if (indicator) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(8.dp)
                    .background(Color(0xFFFF3B30), CircleShape),
            )
        }
    }
}
