package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Cinema
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * dragWidth holds the finger x in pixels during a grab or drag, and -1f when no drag is in
 * progress.
 */
@Composable
private fun ShortProgressBar(modifier: Modifier, visible: Boolean, duration: Double, barHeight: androidx.compose.runtime.State<androidx.compose.ui.unit.Dp>, thumbSize: androidx.compose.runtime.State<androidx.compose.ui.unit.Dp>, playback: ShortPlayback, large: Boolean, progress: Float, dragWidth: androidx.compose.runtime.MutableState<Float>, boxBarHeight: androidx.compose.runtime.State<androidx.compose.ui.unit.Dp>, boxThumbSize: androidx.compose.runtime.State<androidx.compose.ui.unit.Dp>) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Time labels stay hidden until the duration is known and positive.
        AnimatedVisibility(visible = visible && duration > 0, enter = fadeIn(), exit = fadeOut()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                val clockStyle = TextStyle(fontSize = if (large) 13.sp else 11.sp, fontFamily = FontFamily.Monospace, shadow = Shadow(color = Color.Black.copy(alpha = .6f), blurRadius = 4f))
                // progress is a fraction from 0 to 1, so 0.25 of a duration of 120 shows 30.
                Text(clockText(progress * duration), color = Color.White, style = clockStyle)
                Spacer(Modifier.weight(1f))
                Text(clockText(duration), color = Color.White.copy(alpha = .85f), style = clockStyle)
            }
        }

        // Both detectors run in parallel on the same pointer stream, so a press may end as a tap,
        // a release or a horizontal drag.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(28.dp).pointerInput(Unit) {
            coroutineScope {
                launch {
                    detectTapGestures(onPress = { offset ->
                        val width = size.width.toFloat()
                        fun barTop() = (size.height - shortProgressBarHeight(barHeight)) / 2f
                        val barBottom = barTop() + shortProgressBarHeight(barHeight)
                        val thumbHalf = shortProgressBarThumb(thumbSize) / 2f
                        val inBarVertical = offset.y.coerceIn(barTop(), barBottom)
                        val dx = (offset.x - inBarVertical).let { if (it < 0f) -it else 0f }
                        val dy = (offset.y - ((barTop() + barBottom) / 2f)).let { if (it < 0f) -it else 0f }
                        val barVertical = offset.y in barTop()..barBottom
                        val thumbDistance = dx + dy
                        if (barVertical && thumbDistance <= thumbHalf) {
                            val grabX = offset.x.coerceIn(0f, width)
                            dragWidth.value = grabX
                            // awaitRelease throws CancellationException when the press is
                            // cancelled, for example when the horizontal drag detector takes the
                            // pointer; then no seek happens here, and that detector's onDragEnd
                            // commits the position instead.
                            val done = try { awaitRelease(); true } catch (c: CancellationException) { false }
                            if (done) {
                                // coerceAtLeast(1f) avoids dividing by zero before layout; with
                                // grabX 150 on width 300 and duration 60, the seek target is 30.
                                playback.seekTo((grabX / width.coerceAtLeast(1f)) * playback.duration)
                                // Clear the drag marker only after a completed release; a
                                // cancelled grab leaves it for the drag detector to update.
                                dragWidth.value = -1f
                            }
                        } else {
                            val done = try { awaitRelease(); true } catch (c: CancellationException) { false }
                            if (done) {
                                playback.seekTo((offset.x.coerceIn(0f, width) / width.coerceAtLeast(1f)) * playback.duration)
                            }
                        }
                    }, onTap = { offset ->
                        val width = size.width.coerceAtLeast(1)
                        playback.seekTo((offset.x / width).coerceIn(0f, 1f) * playback.duration)
                    })
                }
                launch {
                    // Dragging only moves dragWidth; the seek happens once on drag end, and a
                    // cancelled drag resets without seeking.
                    detectHorizontalDragGestures(onDragEnd = {
                        val width = size.width.coerceAtLeast(1)
                        playback.seekTo((dragWidth.value.coerceIn(0f, width.toFloat()) / width.toFloat()) * playback.duration)
                        dragWidth.value = -1f
                    }, onDragCancel = { dragWidth.value = -1f }, onHorizontalDrag = { change, _ ->
                        val width = size.width.coerceAtLeast(0)
                        dragWidth.value = change.position.x.coerceIn(0f, width.toFloat())
                    })
                }
            }
        }, contentAlignment = Alignment.CenterStart) {
            val width = maxWidth
            val height = shortProgressBarHeight(boxBarHeight).dp
            Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = .28f)))
            val progressWidth = width * progress
            // 已播放部分至少与进度条等高，保证两端圆角完整
            Box(Modifier.width(maxOf(progressWidth, height)).height(height).clip(RoundedCornerShape(50)).background(Color.White))
            if (visible) {
                // With width 300dp, thumb 12dp and full progress, 300 - 6 = 294 is clamped to 288,
                // so the thumb's right edge meets the bar end.
                val thumb = shortProgressBarThumb(boxThumbSize).dp
                // 滑块圆心对齐进度终点；两端(progress=0 / 满格)左/右缘与进度条对齐，
                // 而不是滑块圆心居中骑在两端—— 满格时若仍用 (width - thumb/2) 圆心居中，
                // 半个滑块会越过右端、显得横向偏出一截。
                val thumbStart = (progressWidth - thumb / 2f).coerceIn(0.dp, width - thumb)
                Box(Modifier.offset(x = thumbStart).size(thumb).shadow(2.dp, CircleShape).clip(CircleShape).background(Color.White))
            }
        }
    }
}

@Composable
private fun ShortEpisodePicker(movie: Movie, episodes: List<ShortEpisode>, currentId: String, loading: Boolean, select: (ShortEpisode) -> Unit, close: () -> Unit) {
    val colors = Cinema.colors
    // Dismissing the sheet by swipe or scrim calls close, the same as the content's own close
    // action.
    ModalBottomSheet(onDismissRequest = close, sheetState = androidx.compose.material3.rememberModalBottomSheetState(), containerColor = colors.background) {
        episodePickerSheetContent(episodes, currentId, select, movie, close, colors, loading)
    }
}
