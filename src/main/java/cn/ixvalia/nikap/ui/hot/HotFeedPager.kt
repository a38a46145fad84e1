/*
 * Shows a vertically paged short-video feed in which each page is a card that gets, plays and
 * releases its own stream. HotPlayerView owns the pager and the collection bottom sheet. It calls
 * onNearEnd as the user nears the end of the list and picks the pages allowed to play.
 * DiscoverCard turns that active flag into a player lifecycle: it authorizes a play URL through
 * Account when the item has none, and applies preview limits from previewRange. Playback state is
 * held per card and keyed by item id, while mute comes from HotAudio and orientation hints are
 * shared through HotOrientation.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.PlayPass
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LocalTabBarPadding
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.shorts.FeedIcons
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Vertical discovery feed; asks for more items when the user gets close to the end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HotPlayerView(items: List<HotItem>, paused: Boolean, onOpen: (Movie) -> Unit, onNearEnd: () -> Unit) {
    // The page count lambda reads items on each call, so the pager follows items appended after
    // onNearEnd without being recreated.
    val pager = rememberPagerState(pageCount = { items.size })
    // Name of the collection whose sheet is open, or null when closed; while it is non-null every
    // page counts as inactive, so playback stops under the sheet.
    var sheetCollection by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on both page and size so the check reruns when items arrive; with 10 items it fires on
    // pages 7, 8 and 9, so onNearEnd can be called several times before the list grows and must
    // tolerate repeats.
    LaunchedEffect(pager.currentPage, items.size) {
        if (items.isNotEmpty() && pager.currentPage >= items.size - 3) onNearEnd()
    }

    // With beyondViewportPageCount 0 no offscreen neighbour is composed ahead of time, and the
    // keys keep each card's remembered state attached to its item id, falling back to an index key
    // only when the index is out of range.
    VerticalPager(
        state = pager,
        modifier = Modifier.fillMaxSize().background(Color.Black),
        beyondViewportPageCount = 0,
        key = { items.getOrNull(it)?.id ?: "page-$it" }
    ) { page ->
        val item = items.getOrNull(page) ?: return@VerticalPager
        // Only the settled page plays, and only while nothing covers the feed.
        val active = !paused && sheetCollection == null && pager.settledPage == page
        // The collection callback stores this item's collection name, which opens the sheet below
        // and deactivates all cards.
        DiscoverCard(
            item,
            active,
            { onOpen(item.movie) },
            { sheetCollection = item.collection }
        )
    }

    // The sheet lists every loaded item whose collection equals the chosen name, in feed order, so
    // only already-fetched items appear.
    sheetCollection?.let { name ->
        ModalBottomSheet(onDismissRequest = { sheetCollection = null }, containerColor = DiscoverStyle.panel) {
            // The id of the page currently shown is passed down so that entry is highlighted in
            // the list.
            val currentId = items.getOrNull(pager.currentPage)?.id
            val collection = items.filter { it.collection == name }
            CollectionList(name, collection, currentId, { picked ->
                val index = items.indexOfFirst { it.id == picked.id }
                if (index >= 0) scope.launch { pager.scrollToPage(index) }
                // The sheet closes at once while the scroll runs in the remembered scope, so the
                // scroll does not depend on the sheet content staying composed.
                sheetCollection = null
            })
        }
    }
}

/**
 * Returns the playable window in milliseconds for a limited stream, or null when the authorize
 * response allows full playback.
 */
private fun previewRange(data: Map<String, Any?>): Pair<Long, Long>? {
    // An explicit can_play_full key decides on its own; only when it is absent do is_preview or
    // requires_purchase mark the stream as limited.
    val limited = if (data.containsKey("can_play_full")) !JsonValue.bool(data["can_play_full"]) else JsonValue.bool(data["is_preview"]) || JsonValue.bool(data["requires_purchase"])
    if (!limited) return null
    // Missing or non-numeric bounds become -1 so they fail the range check below.
    val start = JsonValue.text(data["preview_start_seconds"]).toDoubleOrNull() ?: -1.0
    val end = JsonValue.text(data["preview_end_seconds"]).toDoubleOrNull() ?: -1.0
    // For example, start 12.5 and end 72 give 12500 to 72000; an empty or reversed range falls
    // through to the duration keys.
    if (start >= 0.0 && end > start && end.isFinite()) {
        return (start * 1000.0).toLong() to (end * 1000.0).toLong()
    }
    // The first key with a positive finite value wins and starts at zero, so 45 seconds yields 0
    // to 45000.
    for (key in listOf("free_preview_seconds", "preview_duration_seconds", "configured_preview_seconds")) {
        val seconds = JsonValue.text(data[key]).toDoubleOrNull() ?: 0.0
        if (seconds.isFinite() && seconds > 0.0) return 0L to (seconds * 1000.0).toLong()
    }
    // Locked streams without an explicit range get 180s.
    return 0L to 180_000L
}

/**
 * Card for one feed item. The player exists only while active is true, and tap, long-press and
 * overlay state all read the same video and blocked values.
 */
@Composable
private fun DiscoverCard(item: HotItem, active: Boolean, onDetail: () -> Unit, onCollection: () -> Unit) {
    val context = LocalContext.current
    val resumed = rememberAppResumed()
    // State keyed on item.id starts fresh whenever this slot shows a different item.
    var video by remember(item.id) { mutableStateOf<HotVideo?>(null) }
    var loading by remember(item.id) { mutableStateOf(false) }
    var userPaused by remember(item.id) { mutableStateOf(false) }
    var blocked by remember(item.id) { mutableStateOf(false) }
    var previewEnd by remember(item.id) { mutableStateOf<Long?>(null) }
    var detectedPortrait by remember(item.id) { mutableStateOf<Boolean?>(null) }
    // Long-press speed shown as a badge; it is not keyed on the item and is cleared when the press
    // is released.
    var fastRate by remember { mutableStateOf<Float?>(null) }
    val hintedPortrait = HotOrientation.portrait(item)
    // Orientation precedence: the measured stream aspect, then the shared HotOrientation hint,
    // then the item's own flag.
    val portrait = detectedPortrait ?: hintedPortrait ?: item.portrait
    // While true, the poster stays opaque and the video surface transparent, so the layout does
    // not switch orientation in front of the user.
    val portraitUnknown = detectedPortrait == null && hintedPortrait == null

    // Creates the player while the card is active and releases it when it stops being active.
    LaunchedEffect(active, Account.scope) {
        // When the effect restarts with active false, the previous run's finally has already
        // released its player, so there is nothing left to do.
        if (!active) return@LaunchedEffect
        var createdVideo: HotVideo? = null
        try {
            // Clears the blocked flag and preview end left by an earlier activation before a new
            // attempt.
            blocked = false
            previewEnd = null
            var start = 0L
            var pass: String? = null
            // Items with a direct playUrl skip authorization, so they get no preview limit and no
            // pass.
            val url = item.playUrl ?: run {
                loading = true
                try {
                    val itemEpisodeId = item.playEpisodeId
                    // Without a preset episode, the detail endpoint is asked for the first episode
                    // that has an id and is not marked unavailable; a missing available field
                    // counts as available.
                    val episodeId = if (itemEpisodeId.isNotEmpty()) itemEpisodeId else {
                        val detail = JsonValue.obj(Account.request("v5/catalog/detail?id=${item.playMovieId}"))
                        val episode = JsonValue.list(detail["episodes"])
                            .firstOrNull { JsonValue.text(it["id"]).isNotEmpty() && (it["available"] == null || JsonValue.bool(it["available"])) }
                        // With no playable episode the card stays unblocked on its poster, and
                        // because loading is cleared in finally a tap then opens the detail page.
                        if (episode == null) return@LaunchedEffect
                        JsonValue.text(episode["id"])
                    }
                    val data = JsonValue.obj(Account.request("play/movies/${item.playMovieId}/episodes/$episodeId/authorize", emptyMap()))
                    // play_url is preferred over url, and blank values after trimming are skipped.
                    val resolved = listOf(data["play_url"], data["url"]).map { JsonValue.text(it).trim() }.firstOrNull { it.isNotEmpty() }
                    // Only https URLs are accepted; anything else marks the card blocked so the
                    // prompt appears and taps lead to the detail page.
                    if (resolved == null || !resolved.startsWith("https://")) {
                        blocked = true
                        return@LaunchedEffect
                    }
                    // For a limited stream, playback later seeks to the window start and stops
                    // near its end.
                    previewRange(data)?.let { start = it.first; previewEnd = it.second }
                    pass = PlayPass.of(data)
                    resolved
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    blocked = true
                    return@LaunchedEffect
                } finally {
                    // Runs on every exit, including the early returns, so the spinner never stays
                    // on.
                    loading = false
                }
            }
            // The third argument records whether the URL came straight from the item rather than
            // from authorization.
            val newVideo = HotVideo(context, url, item.playUrl != null, pass)
            createdVideo = newVideo
            newVideo.muted = HotAudio.muted
            // Seeks only for a preview window that starts after zero.
            if (start > 0) newVideo.player.seekTo(start)
            userPaused = false
            // Published only after mute and seek are set, so the effects keyed on video see a
            // configured player.
            video = newVideo
            // Suspends until active or the account scope changes or the card leaves composition;
            // the finally below then releases the player.
            awaitCancellation()
        } finally {
            createdVideo?.release()
            // The identity check clears video only if it still holds this run's player.
            if (video === createdVideo) video = null
        }
    }
    // Plays only while the app is in the foreground and the user hasn't paused.
    LaunchedEffect(video, resumed) {
        // userPaused is read but is not a key; togglePlay handles user pauses, and this effect
        // covers app resume and a newly created player.
        val v = video ?: return@LaunchedEffect
        if (resumed && !userPaused) v.play() else v.player.pause()
    }
    // Every card follows the global mute setting.
    LaunchedEffect(video, HotAudio.muted) { video?.muted = HotAudio.muted }
    // Runs once the player reports an aspect; only the first measurement per item is kept and
    // shared through HotOrientation, so later cards for the same item start with a hint.
    LaunchedEffect(video?.aspect) {
        val v = video ?: return@LaunchedEffect
        val aspect = v.aspect ?: return@LaunchedEffect
        if (detectedPortrait == null) {
            // Aspects below this threshold count as portrait, so a square stream with aspect 1.0
            // is shown as landscape.
            val portraitStream = aspect < 0.952381f
            detectedPortrait = portraitStream
            HotOrientation.record(item, portraitStream)
        }
    }
    // Stops playback at the end of the free preview.
    LaunchedEffect(video, previewEnd) {
        val v = video ?: return@LaunchedEffect
        val end = previewEnd ?: return@LaunchedEffect
        // Polls every 500 ms until the position is within 300 ms of the end or the player has
        // ended; with end 45000 it stops once the position reaches 44700.
        while (v.player.currentPosition < end - 300 && !v.ended) delay(500)
        // Setting blocked hides the surface and the progress bar and shows the prompt that leads
        // to the full content.
        v.pause(); blocked = true
    }

    // A tap while the stream is still loading does nothing; without a video it opens the detail page.
    val currentVideo by rememberUpdatedState(video)
    // rememberUpdatedState lets the tap lambda and the pointerInput block, which restarts only
    // when item.id changes, read the current video and loading values.
    val currentLoading by rememberUpdatedState(loading)
    val togglePlay: () -> Unit = tap@{
        val v = currentVideo
        if (v == null) {
            if (!currentLoading) onDetail()
            return@tap
        }
        // A blocked card sends taps to the detail page; otherwise the tap toggles playback and
        // records userPaused so the resume effect respects the choice.
        if (blocked) onDetail()
        else if (v.playing) { userPaused = true; v.pause() }
        else { userPaused = false; v.play() }
    }
    val shownVideo = video
    // The play icon appears only for pauses the user made, not while the app is in the background
    // or the stream is blocked.
    val showPause = shownVideo != null && userPaused && !shownVideo.playing && !blocked

    val videoArea: @Composable (Modifier) -> Unit = { mod ->
        Box(
            mod.pointerInput(item.id) {
                // onPress waits for the finger to lift, so the speed set by a long press lasts
                // exactly as long as the hold and then returns to 1x.
                detectTapGestures(
                    onPress = {
                        tryAwaitRelease()
                        if (fastRate != null) {
                            fastRate = null
                            currentVideo?.player?.setPlaybackSpeed(1f)
                        }
                    },
                    onLongPress = {
                        currentVideo?.let { v ->
                            fastRate = 2f
                            // Long press does nothing before a player exists, so the badge never
                            // shows without a video.
                            v.player.setPlaybackSpeed(2f)
                        }
                    },
                    onTap = { togglePlay() }
                )
            },
            contentAlignment = Alignment.Center
        ) {
            // The still stays visible until the first frame is rendered and the orientation is known.
            Poster(item.still, Modifier.fillMaxSize().alpha(if (shownVideo != null && shownVideo.rendered && !portraitUnknown) 0f else 1f))
            // The surface is removed while blocked, leaving the poster and prompt visible.
            if (shownVideo != null && !blocked) {
                VideoSurface(shownVideo, portrait, Modifier.fillMaxSize().alpha(if (!portraitUnknown) 1f else 0f))
            }
            when {
                // The first matching case wins: the spinner beats the pause icon, which beats the
                // blocked prompt.
                loading -> CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.5.dp)
                showPause -> Icon(NikapIcons.play, null, Modifier.size(56.dp), tint = Color.White.copy(alpha = 0.85f))
                blocked -> Text(
                    tr("تولۇق قىسمىنى كۆرۈڭ"),
                    color = Color.White,
                    fontSize = IosText.subheadline,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(DiscoverStyle.orange).tap(onDetail).padding(horizontal = 18.dp, vertical = 10.dp)
                )
            }
            // The badge shows the whole-number rate, for example 2X, near the top of the video
            // area.
            fastRate?.let { rate ->
                Text(
                    "${rate.toInt()}X ▶▶",
                    color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 70.dp)
                        .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }
    }

    // The card is laid out left to right in every language; the title below picks right alignment
    // itself when the language is RTL.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            if (portrait) {
                videoArea(Modifier.fillMaxSize())
                // A dark gradient under the bottom overlay keeps the text readable over portrait
                // video.
                Box(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(360.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                )
            } else {
                // Landscape video sits in the upper half, but never under the status bar.
                val free = maxHeight - maxWidth * 9f / 16f
                // The video top must clear the status bar plus 44dp.
                val minTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 44.dp
                var top = free / 2f
                // A 400dp-wide, 800dp-tall screen gives a 225dp video, free 575 and top 287.5;
                // that is under 300, so top becomes max(minTop, 275).
                if (top < 300.dp || top < minTop) top = maxOf(minTop, free - 300.dp)
                Column(Modifier.fillMaxSize()) {
                    // free is negative when the 16:9 video is taller than the screen, so the
                    // spacer height is clamped at zero.
                    Spacer(Modifier.height(top.coerceAtLeast(0.dp)))
                    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                        videoArea(Modifier.fillMaxSize())
                        if (shownVideo != null && !blocked) {
                            HotProgressBar(shownVideo, showPause, Modifier.align(Alignment.BottomCenter).padding(horizontal = 10.dp).padding(top = 0.dp))
                        }
                    }
                }
            }
            val tabBar = LocalTabBarPadding.current
            // With a tab bar present the overlay sits 6dp lower than its padding; otherwise it
            // clears the navigation bar.
            val bottomInset = if (tabBar > 0.dp) tabBar - 6.dp else WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = bottomInset + if (portrait) 6.dp else 20.dp)) {
                if (item.title.isNotEmpty()) {
                    Text(
                        item.title,
                        color = Color.White,
                        fontSize = IosText.subheadline,
                        textAlign = if (L10n.language.isRtl) TextAlign.Right else TextAlign.Left,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 70.dp),
                        style = TextStyle(shadow = Shadow(Color(0x80000000), blurRadius = 4f))
                    )
                }
                // The info card and the collection row both stay visible while blocked, so the
                // detail page remains reachable.
                MovieInfoCard(item, onDetail, Modifier.padding(horizontal = 8.dp).padding(top = 12.dp))
                if (item.collection.isNotEmpty()) {
                    CollectionRow(item, onCollection, Modifier.padding(top = 8.dp))
                }
                // In portrait the progress bar sits under the info panels; landscape draws it over
                // the video's bottom edge instead.
                if (portrait && shownVideo != null && !blocked) {
                    HotProgressBar(shownVideo, showPause, Modifier.padding(horizontal = 16.dp).padding(top = 6.dp))
                }
            }
        }
    }
}

/**
 * Sheet content: a centred collection name over a scrollable list in which tapping a row reports
 * that item through onPick.
 */
@Composable
private fun CollectionList(name: String, items: List<HotItem>, current: String?, onPick: (HotItem) -> Unit) = Column(Modifier.fillMaxWidth()) {
    Text(
        name,
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
    )
    // The height cap makes long collections scroll inside the sheet.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
        // Item ids are used as keys, so they must be unique within a collection, since LazyColumn
        // rejects duplicate keys.
        itemsIndexed(items, key = { _, item -> item.id }) { _, item ->
            Row(
                Modifier.fillMaxWidth()
                    .tap { onPick(item) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Poster(item.still, Modifier.size(width = 96.dp, height = 54.dp).clip(RoundedCornerShape(6.dp)))
                // The title of the page currently shown in the feed is drawn in orange.
                Text(
                    item.title,
                    color = if (item.id == current) DiscoverStyle.orange else Color.White,
                    fontSize = IosText.subheadline,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
    Spacer(Modifier.height(24.dp))
}

/**
 * Info block in which the whole area opens the detail page. The poster is layered over the left
 * side, and the 120dp start padding of the pill and panel leaves room for it.
 */
@Composable
private fun MovieInfoCard(item: HotItem, onDetail: () -> Unit, modifier: Modifier = Modifier) {
    val m = item.movie
    Box(modifier.fillMaxWidth().tap(onDetail)) {
        Column {
            // Prompt pill beside the poster, above the info panel.
            Row(
                Modifier.padding(start = 120.dp).height(34.dp).clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.45f)).border(0.5.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(50)).padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(NikapIcons.chevronLeft, null, Modifier.size(14.dp), tint = Color.White)
                Text(
                    tr("چىكىپ تولۇق قىسمىنى كۆرۈڭ"),
                    color = Color.White,
                    fontSize = IosText.subheadline,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1
                )
            }
            Spacer(Modifier.height(8.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 128.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(DiscoverStyle.panel.copy(alpha = 0.92f))
                    .padding(start = 120.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically)
            ) {
                Text(
                    m.title,
                    color = Color.White,
                    fontSize = IosText.title2,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (item.infoLine.isNotEmpty()) {
                    Text(
                        item.infoLine,
                        color = DiscoverStyle.muted,
                        fontSize = IosText.caption,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
        // Drawn after the column so it sits on top, overlapping the pill and the upper part of the
        // panel.
        Poster(
            m.image,
            Modifier
                .padding(start = 10.dp)
                .size(width = 100.dp, height = 140.dp)
                .shadow(8.dp, RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp))
                .border(0.5.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
        )
    }
}

/**
 * Full-width strip that opens the collection sheet when tapped, showing the collection name and
 * its episode count.
 */
@Composable
private fun CollectionRow(item: HotItem, onCollection: () -> Unit, modifier: Modifier = Modifier) = Row(
    modifier.fillMaxWidth()
        .heightIn(min = 44.dp)
        .background(Brush.horizontalGradient(listOf(Color(0xFF141414), DiscoverStyle.chip)))
        .tap(onCollection)
        .padding(horizontal = 16.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Icon(NikapIcons.chevronLeft, null, Modifier.size(15.dp), tint = DiscoverStyle.muted)
    // The weighted spacer pushes the name, label and icon to the end of the row.
    Spacer(Modifier.weight(1f).width(8.dp))
    // The count is appended only when it is positive; otherwise just the collection name is shown.
    Text(
        if (item.collectionCount > 0) tr("{0} · {1} قىسىم", item.collection, item.collectionCount) else item.collection,
        color = Color.White,
        fontSize = IosText.subheadline,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
    Text(tr("توپلام |"), color = Color.White, fontSize = IosText.subheadline, fontWeight = FontWeight.Bold)
    Icon(FeedIcons.CardStack, null, Modifier.size(15.dp), tint = Color.White)
}
