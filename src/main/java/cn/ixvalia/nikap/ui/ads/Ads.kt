/*
 * Renders advertising surfaces in Compose: a rotating banner strip, a full-screen launch cover
 * showing a still or a video, and a popup shown at most once. Each entry composable sets
 * AdStore.debuggable from the app's FLAG_DEBUGGABLE bit before it uses the store, then reads
 * adverts from AdStore. Taps become an AdAction, which perform sends to an external link or to
 * Nav. The splash and the popup first load their still image through Coil against a deadline and
 * call AdStore.markShown only after that succeeds. The finished and visible flags make closing
 * idempotent, and both overlays force left-to-right layout.
 */
package cn.ixvalia.nikap.ui.ads

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.account.openExternal
import cn.ixvalia.nikap.ui.profile.PrivacyGate
import cn.ixvalia.nikap.ui.tap
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// Advertising UI: the cycling strip, the splash cover and the popup.

private fun perform(context: Context, action: AdAction) {
    // Url opens the link externally, OpenMovie and Membership go through Nav, and None
    // deliberately does nothing.
    when (action) {
        is AdAction.Url -> openExternal(context, action.url)
        is AdAction.OpenMovie -> Nav.openMovie(action.movie)
        AdAction.Membership -> Nav.openMembership()
        AdAction.None -> Unit
    }
}

/// Pre-warm one image with a deadline.
private suspend fun preload(context: Context, source: String, timeoutMs: Long): Boolean {
    // If the source does not resolve to a URL, this returns false without any network request.
    val url = JsonValue.url(source) ?: return false
    // A budget that is already spent, such as a splash deadline that has passed, counts as not
    // ready.
    if (timeoutMs <= 0) return false
    // withTimeoutOrNull yields null on timeout, which becomes false, and only a SuccessResult
    // counts as ready. The request goes through the same singleton loader that AsyncImage uses.
    return withTimeoutOrNull(timeoutMs) {
        SingletonImageLoader.get(context).execute(ImageRequest.Builder(context).data(url).build()) is SuccessResult
    } ?: false
}

/**
 * A bit test on the application flags, so it is true only for builds marked debuggable.
 */
private fun Context.isDebuggable(): Boolean =
    (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

/// True while the slot has adverts.
@Composable
fun adStripVisible(slot: String): Boolean {
    val context = LocalContext.current
    // The effect runs after the first composition, so this check can see an empty slot before load
    // has finished.
    LaunchedEffect(Unit) {
        AdStore.debuggable = context.isDebuggable()
        AdStore.load()
    }
    return AdStore.items(slot).isNotEmpty()
}

/// Cycles the slot's adverts every five seconds; renders nothing when
/// the slot is empty.
@Composable
fun AdStrip(slot: String, modifier: Modifier = Modifier, aspect: Float = 3.2f) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        AdStore.debuggable = context.isDebuggable()
        AdStore.load()
    }
    val items = AdStore.items(slot)
    if (items.isEmpty()) return

    // The index is keyed on the list of ids, so any change in the slot's adverts starts again at
    // the first one.
    var index by remember(items.map { it.id }) { mutableIntStateOf(0) }
    // Uses the same key, so a new set of adverts cancels the old loop and starts a fresh
    // five-second cycle.
    LaunchedEffect(items.map { it.id }) {
        // With a single advert there is nothing to rotate, so no timer runs.
        if (items.size < 2) return@LaunchedEffect
        while (true) {
            delay(5_000)
            // Wraps with a modulo, so three adverts show 0, 1, 2, 0, and so on.
            index = (index + 1) % items.size
        }
    }

    // Clamps a stale index into range, so index 2 with two items becomes 1.
    val item = items[index.coerceIn(0, items.size - 1)]
    // Each distinct AdItem is its own target state, so changing adverts cross-fade over 400 ms.
    AnimatedContent(
        targetState = item,
        modifier = modifier,
        transitionSpec = { fadeIn(tween(400)) togetherWith fadeOut(tween(400)) },
        label = "strip",
    ) { current ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .clip(RoundedCornerShape(14.dp))
                .background(Cinema.colors.panel)
                .tap { perform(context, AdStore.action(current)) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the box at the strip's aspect; with the default 3.2, a 320 dp wide strip
            // is 100 dp tall.
            AsyncImage(
                model = JsonValue.url(current.image),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Declared after the image so the badge draws on top of it.
            AdBadge(Modifier.align(Alignment.TopStart).padding(6.dp))
        }
    }
}

@Composable
private fun AdBadge(modifier: Modifier) {
    Text(
        tr("ئېلان"),
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.45f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/// Full screen launch cover; gives up when no creative is ready within
/// 2.5 seconds.
@Composable
fun SplashAd(onDone: () -> Unit) {
    val context = LocalContext.current
    // The countdown and the video callback run after delays, so they read the latest onDone rather
    // than the one captured at first composition.
    val latestOnDone by rememberUpdatedState(onDone)
    // ad stays null until a creative is fully ready, and nothing is drawn before then.
    var ad by remember { mutableStateOf<AdItem?>(null) }
    var remaining by remember { mutableIntStateOf(0) }
    var finished by remember { mutableStateOf(false) }

    // Runs onDone at most once.
    val close: () -> Unit = {
        if (!finished) {
            // The flag is set before the callback runs, so a second trigger, such as the timer
            // ending during a skip tap, is ignored.
            finished = true
            latestOnDone()
        }
    }

    LaunchedEffect(Unit) {
        // Without privacy consent, no advert is requested and the cover closes at once.
        if (!PrivacyGate.agreed) return@LaunchedEffect close()

        AdStore.debuggable = context.isDebuggable()
        // A single 2.5 s budget covers both choosing the advert and loading its image. If
        // nextSplashAd takes 1.8 s, the preload gets the remaining 700 ms.
        val deadline = System.currentTimeMillis() + 2_500L
        // Null here means either the timeout expired or no splash advert was available.
        val next = withTimeoutOrNull(2_500L) { nextSplashAd() }
        if (next == null) return@LaunchedEffect close()

        // Only a creative we hold is shown: a still must paint first.
        if (!next.isVideo) {
            val budget = deadline - System.currentTimeMillis()
            // A still image that does not load within the remaining budget is dropped instead of
            // flashing a blank cover.
            if (!preload(context, next.image, budget)) return@LaunchedEffect close()
        }
        // Video is not preloaded, but its address must at least resolve to a URL.
        if (next.isVideo && JsonValue.url(next.videoUrl) == null) {
            return@LaunchedEffect close()
        }

        // The advert is recorded as shown only after it is certain to display, so failed attempts
        // do not count.
        AdStore.markShown(next.seenKey)
        // remaining is set before ad, so the countdown effect keyed on ad sees the full duration
        // when it starts.
        remaining = next.duration
        ad = next
    }

    // Counts the cover's duration down, then closes it.
    LaunchedEffect(ad) {
        val chosen = ad ?: return@LaunchedEffect
        // With no duration there is no timer: a video closes when it ends, and a still stays until
        // a skip or an action tap.
        if (chosen.duration <= 0) return@LaunchedEffect
        // Ticks once per second; a duration of 5 closes the cover after about five seconds.
        while (remaining > 0) {
            delay(1_000)
            remaining -= 1
        }
        close()
    }

    val creative = ad ?: return
    // Once closed, nothing is drawn, even though ad is still set.
    if (finished) return

    val fade = animateFloatAsState(
        1f,
        tween(350),
        label = "splash",
    )

    // Forced left-to-right so the skip chip stays top right and the badge stays bottom left in
    // right-to-left locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .alpha(fade.value),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .tap {
                    val action = AdStore.action(creative)
                    // Taps on an advert with no action do nothing; otherwise the cover closes
                    // first, then the action runs.
                    if (action != AdAction.None) {
                        close()
                        perform(context, action)
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            if (creative.isVideo) {
                // The end of the video closes the cover only when no timed duration controls it.
                SplashVideo(creative.videoUrl) { if (creative.duration <= 0) close() }
            } else {
                AsyncImage(
                    model = JsonValue.url(creative.image),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }

        if (creative.skippable || remaining > 0) {
            // A skippable advert with 3 seconds left shows the translated word plus " 3", and
            // without time it shows the word alone. A non-skippable one shows just the number and
            // is hidden at zero.
            val label = when {
                creative.skippable && remaining > 0 -> tr("ئاتلاش") + " " + remaining
                creative.skippable -> tr("ئاتلاش")
                else -> remaining.toString()
            }
            Text(
                label,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 12.dp, end = 18.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.5f))
                    .then(if (creative.skippable) Modifier.tap { close() } else Modifier)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        AdBadge(Modifier.align(Alignment.BottomStart).padding(16.dp))
    }
    }
}

@Composable
private fun SplashVideo(url: String, onEnded: () -> Unit) {
    val context = LocalContext.current
    val latestOnEnded = rememberUpdatedState(onEnded)
    // The player is rebuilt only when the url changes. If the url does not resolve, the raw string
    // is used, and playback starts as soon as it is ready.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(JsonValue.url(url) ?: url))
            prepare()
            playWhenReady = true
        }
    }
    // The listener is removed and the player released on dispose, so a skipped or closed video
    // stops with the cover.
    DisposableEffect(player) {
        // The State holder is passed instead of its value, so the listener can reach the newest
        // onEnded.
        val listener = SplashVideoListener(latestOnEnded)
        player.addListener(listener)
        SplashVideoDisposable(player, listener)
    }
    AndroidView(
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // No on-screen controls; zoom fills the frame by cropping, and black shows until
                // the first frame.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                setShutterBackgroundColor(Color.Black.toArgb())
                this.player = player
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/// Shows the ad popup once, after privacy consent and config are ready.
@Composable
fun PopupAd() {
    val context = LocalContext.current
    var shownPopup by remember { mutableStateOf<PopupPayload?>(null) }
    var visible by remember { mutableStateOf(false) }
    // Reading these in composition and using them as effect keys lets the effect try again when
    // consent or config becomes ready.
    val agreed = PrivacyGate.agreed
    val configReady = AppConfig.ready

    LaunchedEffect(agreed, configReady) {
        // decided is set before any suspending work. Once set, later compositions never try again,
        // even if this attempt ends up showing nothing.
        if (PopupState.decided || !PrivacyGate.agreed || !AppConfig.ready) return@LaunchedEffect
        PopupState.decided = true

        AdStore.debuggable = context.isDebuggable()
        AdStore.load()
        // The popup is shown only if a payload exists, the frequency rule allows it, and the image
        // loads within four seconds.
        val chosen = popupPayload() ?: return@LaunchedEffect
        if (!AdStore.allowed(chosen.key, chosen.frequency)) return@LaunchedEffect
        if (!preload(context, chosen.image, 4_000L)) return@LaunchedEffect
        AdStore.markShown(chosen.key)
        shownPopup = chosen
        visible = true
    }

    val chosen = shownPopup ?: return

    // Hides the popup; afterClose runs once the fade out has finished.
    fun dismiss(afterClose: (() -> Unit)? = null) {
        // Only the first dismiss stores afterClose; taps during the fade-out are ignored.
        if (visible) {
            chosen.afterClose = afterClose
            visible = false
        }
    }

    // Fades in over 320 ms and out over 250 ms.
    val fade = animateFloatAsState(
        if (visible) 1f else 0f,
        tween(if (visible) 320 else 250),
        label = "popup",
    ) {
        // At full transparency the popup is removed, and only then does any pending action run, so
        // navigation starts after the overlay is gone.
        if (it == 0f) {
            shownPopup = null
            chosen.afterClose?.invoke()
        }
    }

    // Force LTR layout for the popup.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Ltr,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = fade.value * 0.60f))
                .tap { dismiss() },
            contentAlignment = Alignment.Center,
        ) {
            // Portrait 9:16 frame, bounded by 60% of the height and 82% of the width.
            val frameHeight = maxHeight * 0.60f
            // With maxHeight 800 dp, frameHeight is 480 and idealWidth is 270. If maxWidth is 300,
            // the cap of 246 wins and the height becomes 16 × 246 / 9 ≈ 437 dp, which keeps the
            // 9:16 ratio.
            val idealWidth = frameHeight * 9f / 16f
            val frameWidth = if (idealWidth > maxWidth * 0.82f) {
                maxWidth * 0.82f
            } else {
                idealWidth
            }
            val frameHeightFinal = if (idealWidth > maxWidth * 0.82f) 16f * frameWidth / 9f else frameHeight

            Column(
                modifier = Modifier
                    .scale(0.90f + 0.10f * fade.value)
                    .alpha(fade.value),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AsyncImage(
                    model = JsonValue.url(chosen.image),
                    contentDescription = null,
                    modifier = Modifier
                        .size(frameWidth, frameHeightFinal)
                        .clip(RoundedCornerShape(22.dp))
                        .tap {
                            if (chosen.action != AdAction.None) {
                                // The action is deferred until the fade-out ends, through
                                // afterClose.
                                dismiss { perform(context, chosen.action) }
                            }
                        },
                    contentScale = ContentScale.Crop,
                )
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.18f))
                        .border(1.dp, Color.White.copy(alpha = 0.55f), CircleShape)
                        .tap { dismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close,
                        tr("ياپماق"),
                        Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

// Prefers a popup creative from the ad store, then the popup configured in the app config.
private fun popupPayload(): PopupPayload? {
    // The first popup item with a non-empty image wins over the config entry.
    val item = AdStore.items("popup").firstOrNull { it.image.isNotEmpty() }
    if (item != null) {
        return PopupPayload(item.seenKey, item.frequency, item.image, AdStore.action(item))
    }
    val popup = AppConfig.popupAd
    // A disabled entry, or an image without an exact lower-case http or https scheme, gives no
    // popup.
    if (!JsonValue.bool(popup["enabled"])) return null
    val image = JsonValue.text(popup["image"])
    if (!image.startsWith("https://") && !image.startsWith("http://")) return null
    val url = JsonValue.text(popup["url"]).trim()
    val movieField = JsonValue.text(popup["movie_id"])
    // A parse failure becomes null. A movie id is read from the query only for hierarchical URIs
    // with no host or with the one accepted host, trying movie_id before mov_id.
    val uri = runCatching { Uri.parse(url) }.getOrNull()
    val fromUri = if ((uri?.host == null || uri.host == "links.movies.example") && uri != null && uri.isHierarchical) {
        uri.getQueryParameter("movie_id") ?: uri.getQueryParameter("mov_id")
    } else {
        null
    }
    // Precedence: the explicit movie_id field, then a url that is itself an integer, then the
    // query parameter.
    val movieId = movieField.ifEmpty {
        if (url.toIntOrNull() != null) url else fromUri ?: ""
    }
    // Only a positive integer id opens a movie; "0" or "abc" falls through to the link checks.
    val action = if ((movieId.toIntOrNull() ?: 0) > 0) {
        AdAction.OpenMovie(Movie.from(mapOf("id" to movieId)))
    } else if (!url.startsWith("https://", ignoreCase = true) && !url.startsWith("http://", ignoreCase = true)) {
        AdAction.None
    } else {
        AdAction.Url(url)
    }
    val key = "gazir.popup." + JsonValue.text(popup["id"])
    // An entry with no frequency is treated as "daily".
    val frequency = JsonValue.text(popup["frequency"]).ifEmpty { "daily" }
    return PopupPayload(key, frequency, image, action)
}
