/*
 * Shared helpers and Compose building blocks for the account and library screens. The plain
 * functions turn failures into text or null, show toasts, copy to the clipboard, open URLs and
 * fetch a movie's detail through Account.request. The composables draw avatars, buttons, empty and
 * login-required states, and grouped settings-style rows. Every composable reads its palette from
 * Cinema.colors when it composes, so it follows whatever theme that object supplies. GroupRow and
 * GroupDivider fill the width and inset by 16dp at the start, matching the column that GroupCard
 * stacks them in.
 */
package cn.ixvalia.nikap.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap
import coil3.compose.SubcomposeAsyncImage
import java.util.concurrent.CancellationException

/** Maps a throwable to user-facing error text. */
internal fun errorText(e: Throwable): String = when (e) {
    is ServiceFailure -> e.message
    else -> tr("\u0645\u06c7\u0644\u0627\u0632\u0649\u0645\u06d0\u062a\u0649\u0631\u063a\u0627 \u0626\u06c7\u0644\u0649\u0646\u0627\u0644\u0645\u0649\u062f\u0649\u060c \u0642\u0627\u064a\u062a\u0627 \u0633\u0649\u0646\u0627\u06ad.")
}

/** Runs [block]; any failure other than cancellation yields null. */
internal suspend fun <T> attempt(block: suspend () -> T): T? =
    try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

/**
 * The toast is always shown through the application context, so any Context, such as an activity
 * or a service, can be passed in.
 */
internal fun toast(context: Context, text: String) {
    Toast.makeText(context.applicationContext, text, Toast.LENGTH_SHORT).show()
}

internal fun copyText(context: Context, text: String) {
    // If the service lookup does not give a ClipboardManager, the as? cast yields null and the
    // function returns without copying anything or reporting it.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // The clip label is the fixed string "nikap"; only the text argument is the copied content.
    clipboard.setPrimaryClip(ClipData.newPlainText("nikap", text))
}

/**
 * Returns true once the launch has been handed to the system, and false when startActivity throws,
 * for example when no installed app handles the URL.
 */
internal fun openExternal(context: Context, url: String): Boolean = try {
    // FLAG_ACTIVITY_NEW_TASK lets this launch from a non-activity context, such as the application
    // context.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (e: Exception) {
    false
}

/** Loads a video's detail by id; returns the movie and the raw response map, or null. */
internal suspend fun loadMovieDetail(id: String): Pair<Movie, Map<String, Any?>>? {
    // Any exception from Account.request is not caught here and propagates to the caller; callers
    // can wrap this call in attempt to get null instead.
    val map = JsonValue.obj(Account.request("v5/catalog/detail?id=$id"))
    val video = JsonValue.obj(map["video"])
    // A response with no "video" object, or an empty one, counts as not found.
    if (video.isEmpty()) return null
    val movie = Movie.from(video)
    // A video object that parses to a Movie with an empty id is also treated as missing, so
    // callers never receive an id-less movie.
    if (movie.id.isEmpty()) return null
    // The full response map is returned alongside the movie so callers can read fields outside
    // "video".
    return movie to map
}

// ---------------------------------------------------------------------------
// Shared component styles
// ---------------------------------------------------------------------------

@Composable
internal fun AccountAvatar(source: String, size: Dp, modifier: Modifier = Modifier) {
    // A null url skips the network image entirely and shows the fallback glyph.
    val url = JsonValue.url(source)
    // The glyph is drawn 20% larger than the box, which clips it to a circle.
    val glyphModifier = Modifier.requiredSize(size * 1.2f)
    // One lambda serves the no-URL case and Coil's loading and error slots, so the placeholder
    // looks the same in all three.
    val fallback: @Composable () -> Unit = {
        Icon(
            Icons.Filled.AccountCircle,
            contentDescription = null,
            modifier = glyphModifier,
            tint = Cinema.colors.accent
        )
    }
    // The circular clip crops both the photo and the 1.2x glyph. For size 40dp, the glyph is 48dp
    // and loses 4dp on each side.
    Box(modifier.size(size).clip(CircleShape), contentAlignment = Alignment.Center) {
        if (url != null) {
            // The subcompose variant is used because its loading and error slots take composables.
            // Crop fills the square before the circle clip.
            SubcomposeAsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.size(size),
                loading = { fallback() },
                error = { fallback() },
                contentScale = ContentScale.Crop
            )
        } else {
            fallback()
        }
    }
}

/**
 * Taps are attached only when enabled and not busy, so a busy button ignores clicks while its
 * spinner shows. Only enabled = false dims the label to 0.45 alpha; busy alone leaves it at full
 * opacity.
 */
@Composable
internal fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    height: Dp = 52.dp,
    onClick: () -> Unit
) {
    val colors = Cinema.colors
    // heightIn sets only a minimum height, so a label that wraps can make the button taller than
    // the given height.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(height)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(colors.actionGradient))
            .then(if (enabled && !busy) Modifier.tap(onClick) else Modifier)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner and its 10dp spacer sit before the label, and the whole group stays centred
        // in the row.
        if (busy) {
            CircularProgressIndicator(
                Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Color.Black
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            text,
            color = Color.Black.copy(alpha = if (enabled) 1f else 0.45f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
internal fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val colors = Cinema.colors
    // RoundedCornerShape(50) means 50 percent corners, which gives a capsule at any size. The
    // button has no disabled state, so it is always clickable.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(colors.ink.copy(alpha = 0.08f))
            .border(0.5.dp, colors.ink.copy(alpha = 0.10f), RoundedCornerShape(50))
            .tap(onClick)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        color = colors.foreground,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Empty state used across the library screens: an icon tinted with a
 * foreground-to-accent gradient over a circular disc with a soft accent glow
 * behind it, then a bold title, a muted message and an optional action below.
 */
@Composable
internal fun LibraryEmptyState(
    icon: ImageVector,
    title: String,
    message: String,
    action: (@Composable () -> Unit)? = null,
) {
    val colors = Cinema.colors
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 32.dp, end = 32.dp, top = 70.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Children are painted in order, so the glow goes under the disc and the disc goes under
        // the icon.
        Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
            // Modifier.blur only takes effect on API 31+; older devices get a
            // radial-gradient glow instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // requiredSize ignores the 96dp parent constraint. The Unbounded edge treatment
                // lets the blur spread past the 90dp bounds instead of being cut off at them.
                Box(
                    Modifier
                        .requiredSize(90.dp)
                        .blur(24.dp, BlurredEdgeTreatment.Unbounded)
                        .background(colors.accent.copy(alpha = 0.25f), CircleShape)
                )
            } else {
                // The radius is 45dp + 12dp = 57dp, larger than the box's 48dp half-width, so the
                // radial fade reaches past the disc's edge like the blurred glow does.
                Box(Modifier.size(96.dp).drawBehind {
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                colors.accent.copy(alpha = 0.25f),
                                colors.accent.copy(alpha = 0.10f),
                                Color.Transparent,
                            )
                        ),
                        radius = 45.dp.toPx() + 12.dp.toPx(),
                    )
                })
            }
            // The disc is drawn over the glow and gives the icon a faint filled backdrop with a
            // thin border.
            Box(
                Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(colors.ink.copy(alpha = 0.05f))
                    .border(1.dp, colors.ink.copy(alpha = 0.08f), CircleShape)
            )
            // The gradient is painted only over the glyph's pixels (SrcAtop).
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier
                    .size(38.dp)
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        // The content is drawn first so SrcAtop has the glyph's pixels as its
                        // destination. The Offscreen layer keeps the blend from touching the disc
                        // behind it. The white tint only supplies the glyph's alpha shape.
                        drawContent()
                        drawRect(
                            brush = Brush.verticalGradient(listOf(colors.foreground, colors.accent)),
                            blendMode = BlendMode.SrcAtop,
                        )
                    },
                tint = Color.White
            )
        }
        Text(
            title,
            color = colors.foreground,
            fontSize = 15.3.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // The message is dimmed to 50 percent foreground with a fixed 16sp line height, so wrapped
        // lines stay evenly spaced.
        Text(
            message,
            color = colors.foreground.copy(alpha = 0.50f),
            fontSize = 10.8.sp,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center
        )
        // The 4dp padding adds to the column's 16dp spacing, which puts the action 20dp below the
        // message.
        action?.let { Box(Modifier.padding(top = 4.dp)) { it() } }
    }
}

/**
 * Capsule action button with a two-stop accent gradient, a drop shadow and a
 * white label.
 */
@Composable
internal fun LibraryActionButton(title: String, onClick: () -> Unit) {
    val accent = Cinema.colors.accent
    // The shadow comes before clip in the chain, so it is drawn outside the clipped area instead
    // of being cut away; the accent gradient fades to 70 percent alpha.
    Box(
        Modifier
            .heightIn(46.dp)
            .shadow(
                elevation = 10.dp,
                shape = CircleShape,
                ambientColor = accent.copy(alpha = 0.40f),
                spotColor = accent.copy(alpha = 0.40f),
            )
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(accent, accent.copy(alpha = 0.70f))))
            .tap(onClick)
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            color = Color.White,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
internal fun LoginRequiredState(icon: ImageVector, message: String) {
    // Wraps the empty state with a fixed translated title and no action, so this state never shows
    // a button.
    LibraryEmptyState(icon, tr("\u0626\u0627\u06cb\u06cb\u0627\u0644 \u0643\u0649\u0631\u0649\u06ad"), message)
}

/** A rounded panel that stacks its content in a column. */
@Composable
internal fun GroupCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = Cinema.colors
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.panel)
            .border(0.5.dp, colors.ink.copy(alpha = 0.06f), RoundedCornerShape(16.dp))
    ) { content() }
}

@Composable
internal fun GroupRow(
    title: String,
    value: String = "",
    titleColor: Color? = null,
    chevron: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = Cinema.colors
    // Because the tap modifier comes before padding, the whole row, padding included, is the touch
    // target. Without onClick the row is inert, yet it still shows a chevron unless chevron is
    // false.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(52.dp)
            .then(if (onClick != null) Modifier.tap(onClick) else Modifier)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all leftover width, which pushes the value, trailing content
        // and chevron to the end edge.
        Text(title, Modifier.weight(1f), color = titleColor ?: colors.foreground, fontSize = 16.sp)
        // An empty value string is the signal to draw no value text at all.
        if (value.isNotEmpty()) {
            Text(value, color = colors.foreground.copy(alpha = 0.45f), fontSize = 15.sp, maxLines = 1)
        }
        // Trailing content goes between the value and the chevron, and no spacing is added around
        // it.
        trailing?.invoke()
        if (chevron) {
            Spacer(Modifier.width(6.dp))
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.foreground.copy(alpha = 0.25f)
            )
        }
    }
}

@Composable
internal fun GroupDivider() {
    // Padding comes before fillMaxWidth, so the line is the parent width minus 16dp and starts in
    // line with the row titles.
    Box(
        Modifier
            .padding(start = 16.dp)
            .fillMaxWidth()
            .height(0.5.dp)
            .background(Cinema.colors.ink.copy(alpha = 0.08f))
    )
}
