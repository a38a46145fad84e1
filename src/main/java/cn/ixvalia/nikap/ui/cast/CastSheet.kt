/*
 * Renders a bottom sheet that controls DLNA casting through the shared Dlna object, reading its
 * scan, connection, busy, message and remote playback fields and calling its search, cast,
 * command, stop and settings methods from taps. CastSheet starts a scan when it opens and polls
 * the remote position once a second while a renderer is connected. It lays out a grouped list of
 * device rows, a player card and a status card. GroupHeader and GroupRow give every group the same
 * header and row layout, CastControls holds the seek slider and the play/pause and stop buttons,
 * and clock formats the seconds shown beside the slider.
 */
package cn.ixvalia.nikap.ui.cast

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.shorts.ShortPlayback
import kotlin.math.max
import kotlinx.coroutines.delay

/** Bottom-sheet DLNA device picker: scan, pick a renderer, cast the current episode. */
@Composable
fun CastSheet(
    playback: ShortPlayback,
    title: String,
    onClose: () -> Unit,
) {
    // The context is passed to the scan and cast calls, and is narrowed to an Activity for the
    // Wi-Fi settings row further down.
    val ctx = LocalContext.current
    val c = Cinema.colors

    // While the sheet is composed, the system back gesture only closes the sheet and does not
    // navigate away from the screen underneath.
    BackHandler(onBack = onClose)
    // Start a scan when the sheet opens, unless devices are already known or a scan is running.
    DisposableEffect(Unit) {
        // This runs once each time the sheet enters composition; closing the sheet stops the scan.
        if (Dlna.devices.isEmpty() && !Dlna.searching) Dlna.search(ctx)
        // A DisposableEffect block must end in its dispose result, so this call has to stay the
        // last expression.
        StopSearchOnDispose()
    }
    // While connected, poll the renderer's position every second.
    val connected = Dlna.connected
    // Keying on the device id cancels the old loop and starts a new one when the renderer changes.
    // When the id goes from "a" to null, the relaunched block sees connected as null and never
    // enters the loop, so polling stops.
    LaunchedEffect(connected?.id) {
        while (connected != null) { Dlna.refreshPosition(); delay(1000) }
    }

    // Grouped list: a sheet background, rounded cards of rows separated by inset hairlines,
    // and small section headers above each group.
    val sheetBg = if (c.dark) Color(0xFF000000) else Color(0xFFF2F2F7)   // sheet background
    val cell = if (c.dark) Color(0xFF1C1C1E) else Color(0xFFFFFFFF)      // card background
    val separator = Color(if (c.dark) 0xFF38383A else 0xFFC6C6C8)       // row divider (inset)
    val tint = Color(if (c.dark) 0xFF0A84FF else 0xFF007AFF)             // tint (blue)
    // Dimmed ink used for section headers, device subtitles, the status text and the search
    // spinner.
    val sectionInk = Color(if (c.dark) 0x99EBEBF5 else 0x993C3C43)

    // Full-screen scrim: tapping the dim area closes the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .tap(onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet takes 80% of the screen height; the list inside it scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f)
                .clip(RoundedCornerShape(topStart = 34.dp, topEnd = 34.dp))
                .background(sheetBg)
                .tap { }   // eat clicks so they don't hit the scrim behind the sheet
                .navigationBarsPadding(),
        ) {
            // AbsoluteAlignment.CenterRight pins the close button to the physical right edge even
            // when the layout direction is right-to-left, while the title stays centred.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(tr("تېلېۋىزوردا قويۇش"), color = c.foreground, fontSize = 21.419998f.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // Circled close button.
                Box(
                    Modifier
                        .align(AbsoluteAlignment.CenterRight)
                        .size(44.dp)
                        .tap(onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    // The visible circle is 30dp, but the outer 44dp box is what carries the tap,
                    // so the touch target is larger than the drawn button.
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(50))
                            .background(c.ink.copy(alpha = 0.08f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The translated content description gives the icon an accessibility
                        // label, unlike the play/pause icon, which has none.
                        Icon(Icons.Filled.Close, tr("تاقاش"), Modifier.size(16.dp), tint = c.foreground.copy(alpha = 0.8f))
                    }
                }
            }

            // weight(1f) gives the list whatever height is left under the 56dp header inside the
            // 80% sheet, so only the list scrolls.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
                // ── Device group ──────────────────────────────────────────────
                item { GroupHeader(tr("DLNA تېلېۋىزور"), sectionInk) }
                // The whole device group is one lazy item, so a single rounded clip and background
                // wraps all of its rows as one card.
                item {
                    Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(cell)) {
                        // first = true drops the hairline above the top row. Taps are ignored
                        // while a scan runs, and the label fades to 35% alpha as the cue.
                        GroupRow(first = true, separator = separator, onClick = { if (!Dlna.searching) Dlna.search(ctx) }) {
                            Text(tr("ئۈسكۈنە ئىزدەش"), color = if (Dlna.searching) tint.copy(alpha = 0.35f) else tint, fontSize = 17.sp)
                        }
                        // This spinner row exists only while a scan is in progress.
                        if (Dlna.searching) {
                            GroupRow(first = false, separator = separator, onClick = null) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = sectionInk, strokeWidth = 2.dp)
                            }
                        }
                        // Each discovered device gets one row. It is marked as selected when its
                        // id matches the connected renderer's id.
                        for (d in Dlna.devices) {
                            val selected = connected?.id == d.id
                            // Taps are ignored while Dlna.busy is set, so a second cast cannot
                            // start during a connection attempt.
                            GroupRow(first = false, separator = separator, onClick = { if (!Dlna.busy) Dlna.cast(ctx, d, playback) }) {
                                Column(Modifier.weight(1f)) {
                                    Text(d.name, color = if (Dlna.busy) tint.copy(alpha = 0.35f) else tint, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Empty parts are dropped and equal parts are merged. Brand
                                    // "A" and model "B" give "A · B", brand "A" and model "A" give
                                    // "A", and an empty brand with model "M" gives "M".
                                    val sub = listOf(d.brand, d.model).filter { it.isNotEmpty() }.distinct().joinToString(" · ")
                                    if (sub.isNotEmpty()) Text(sub, color = sectionInk, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                // The playing label appears only on the row of the connected
                                // device.
                                if (selected) Text(tr("قويۇلۇۋاتىدۇ"), color = tint, fontSize = 13.sp)
                            }
                        }
                        // The connect-to-the-same-network hint shows only when no scan is running
                        // and nothing was found.
                        if (!Dlna.searching && Dlna.devices.isEmpty()) {
                            GroupRow(first = false, separator = separator, onClick = null) {
                                Text(tr("تېلېفون ۋە تېلېۋىزورنى ئوخشاش سىمسىز تورغا ئۇلاڭ."), color = c.foreground, fontSize = 17.sp)
                            }
                        }
                        // While a cast is connecting, a small spinner and a connecting label are
                        // added at the bottom of the card.
                        if (Dlna.busy) {
                            GroupRow(first = false, separator = separator, onClick = null) {
                                CircularProgressIndicator(modifier = Modifier.size(14.dp), color = tint, strokeWidth = 2.dp)
                                Text(tr("ئۇلىنىۋاتىدۇ…"), color = sectionInk, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                    }
                }

                // ── Player group ──────────────────────────────────────────────
                if (connected != null) {
                    // The player group is headed by the connected device's name and is present
                    // only while connected is non-null.
                    item { GroupHeader(connected.name, sectionInk) }
                    item {
                        Box(Modifier.padding(horizontal = 16.dp).clip(RoundedCornerShape(10.dp)).background(cell)) {
                            CastControls(playback, title, connected.name)
                        }
                    }
                }

                // ── Status message ───────────────────────────────────────────
                Dlna.message?.let { msg ->
                    item {
                        // This card is added only when Dlna.message is non-null and is shown as a
                        // separate card below the other groups.
                        Column(
                            Modifier
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(cell),
                        ) {
                            GroupRow(first = true, separator = separator, onClick = null) {
                                Text(msg, color = sectionInk, fontSize = 12.sp)
                            }
                            // The Wi-Fi shortcut uses the same empty-result condition as the hint
                            // row in the device group.
                            if (!Dlna.searching && Dlna.devices.isEmpty()) {
                                // as? yields null when the composition context is not an Activity,
                                // and that null is passed on unchanged.
                                GroupRow(first = false, separator = separator, onClick = { Dlna.openWifiSettings(ctx as? Activity) }) {
                                    Text(tr("Wi-Fi تەڭشىكى"), color = tint, fontSize = 17.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The 32dp horizontal padding is the card's 16dp outer inset plus the row's 16dp inner padding, so
 * header text lines up with row text.
 */
@Composable
private fun GroupHeader(text: String, color: Color) {
    Text(text, color = color, fontSize = 13.sp, modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 18.dp, bottom = 7.dp))
}

/** One row of a grouped list: an optional hairline above it plus a comfortably
 *  sized (≥44dp) area, tappable when [onClick] is set. */
@Composable
private fun GroupRow(
    first: Boolean,
    separator: Color,
    onClick: (() -> Unit)?,
    content: @Composable RowScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        if (!first) {
            // The hairline starts 16dp in, matching the row's horizontal padding, so it runs under
            // the text rather than from the card edge.
            Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(separator))
        }
        // tap is applied before padding, so the padded area around the content is also tappable.
        // Without an onClick the row is inert.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .then(if (onClick != null) Modifier.tap(onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** Remote controls for the connected renderer: seek, play/pause and stop. */
@Composable
private fun CastControls(playback: ShortPlayback, title: String, deviceName: String) {
    // The controls read the Dlna remote fields directly and send Seek, Play and Pause commands by
    // name.
    val c = Cinema.colors
    // While the thumb is held, the slider shows the local drag value instead of the polled
    // position, so the one-second poll cannot snap the thumb back mid-drag.
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableFloatStateOf(0f) }

    // Prefer the renderer's own duration; fall back to the playback's when it reports none.
    val remoteDuration = Dlna.remoteDuration?.takeIf { it > 0 }
    // takeIf turns a zero or negative remote duration into null, so the local playback duration is
    // used instead.
    val dur = remoteDuration ?: playback.displayDuration
    // max(dur, 0.0) keeps the clamp range valid, since coerceIn throws when its maximum is below
    // its minimum. With dur = -1 the range becomes 0..0, so pos is 0.
    val pos = if (dragging) dragValue.toDouble() else Dlna.remotePosition.coerceIn(0.0, max(dur, 0.0))

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        // The device name is bold and cut to one line with an ellipsis.
        Text(deviceName, color = c.foreground, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (title.isNotEmpty()) {
            Text(title, color = c.secondary.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        // Warn when the renderer is playing a different episode than the current one.
        if (Dlna.castEpisodeId.isNotEmpty() && Dlna.castEpisodeId != playback.episodeId) {
            // The warning appears only when a cast episode id is recorded and it differs from the
            // episode open locally.
            Text(
                tr("تېلېۋىزوردا باشقا قىسىم قويۇلۇۋاتىدۇ، يېڭى قىسىمنى قويۇش ئۈچۈن ئۈسكۈنىنى قايتا تاللاڭ."),
                color = Color(0xFFFF9500),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // Force LTR so the slider and the time label read left to right.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
          // Everything inside this column is laid out left to right because of the provider above,
          // including the stop button.
          Column {
            // With no usable duration the slider is hidden, but the label below still shows the
            // clamped position over the duration.
            if (dur > 0) {
                // Each drag step only updates local state. A single Seek with the final value in
                // seconds is sent when the drag ends, and dragging is cleared first so the display
                // returns to the polled position.
                Slider(
                    value = pos.toFloat().coerceIn(0f, dur.toFloat()),
                    onValueChange = { dragging = true; dragValue = it },
                    onValueChangeFinished = { dragging = false; Dlna.command("Seek", dragValue.toDouble()) },
                    valueRange = 0f..dur.toFloat(),
                    enabled = !Dlna.busy,
                    colors = SliderDefaults.colors(thumbColor = c.accent, activeTrackColor = c.accent),
                )
            }

            // The row puts the time on the left and, after the flexible spacer, the play/pause
            // circle and the stop pill on the right.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${clock(pos)} / ${clock(dur)}", color = c.secondary.copy(alpha = 0.7f), fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // The tap sends Pause if the renderer reports playing and Play otherwise, and does
                // nothing while busy.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(50))
                        .background(c.accent)
                        .tap { if (!Dlna.busy) Dlna.command(if (Dlna.remotePlaying) "Pause" else "Play") },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon shows the action a tap will send, pause while playing and play
                    // otherwise.
                    Icon(if (Dlna.remotePlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
                }
                // The stop pill below has its tap before its padding, so the whole pill responds,
                // and it ignores the busy flag.
                Spacer(Modifier.width(10.dp))
                // Stop casting.
                Text(
                    tr("ئاخىرلاشتۇرۇش"),
                    color = Color(0xFFFF3B30),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x1AFF3B30))
                        .tap { Dlna.stop(playback) }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                )
            }
          }
        }
    }
}

/**
 * Negative input is clamped to 0 and fractions are truncated. For example, 75.9 gives "01:15",
 * while 3725 gives "1:02:05" because it reaches the hour branch, where the hours are not
 * zero-padded.
 */
private fun clock(sec: Double): String {
    val t = sec.coerceAtLeast(0.0).toInt()
    return if (t >= 3600) "%d:%02d:%02d".format(t / 3600, t / 60 % 60, t % 60) else "%02d:%02d".format(t / 60, t % 60)
}
