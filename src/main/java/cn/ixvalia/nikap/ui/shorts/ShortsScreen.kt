package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.glassSource
import cn.ixvalia.nikap.ui.GlassOverVideo
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.Screens

/** 注册短剧页：推荐（全屏竖滑） ⇄ 目录，可左右滑动切换。 */
fun registerShorts() {
    // Only assigns the screen lambda; nothing composes until Screens.shorts is invoked.
    Screens.shorts = { ShortsScreen() }
}

@Composable
fun ShortsScreen() {
    // rememberSaveable keeps the selected mode across configuration changes; 0 is recommend, 1 is
    // catalog.
    var mode by rememberSaveable { mutableIntStateOf(0) }  // 0=推荐 1=目录
    val colors = Cinema.colors
    val gd = LocalDensity.current
    // 目录模式阈值加大到约 650dp，防止滑动翻查目录时误切。
    BoxWithConstraints(Modifier.fillMaxSize().pointerInput(Unit) {
        val wPx = size.width.toFloat()
        val catalogThreshold = with(gd) { 650.dp.toPx() }
        awaitEachGesture {
            // Read at the start of each gesture, so the threshold follows the current mode even
            // though pointerInput(Unit) never restarts. At 1080 px wide, recommend mode needs
            // 302.4 px.
            val dragThreshold = if (mode == 1) catalogThreshold else wPx * 0.28f
            var swipe = 0f
            awaitFirstDown()
            while (true) {
                val p = awaitPointerEvent(PointerEventPass.Main)
                // The gesture ends once every pointer is lifted.
                if (!p.changes.any { it.pressed }) break
                // Only the first pointer's horizontal movement is summed.
                val d = p.changes.firstOrNull() ?: break
                swipe += d.positionChange().x
                d.consume()
            }
            when {
                // Below the threshold in either direction, mode stays unchanged. Each direction
                // sets a fixed mode, so repeating the same swipe does nothing.
                swipe > dragThreshold    -> mode = 1                    // 右滑 → 目录
                swipe < -dragThreshold   -> mode = 0                    // 左滑 → 推荐
            }
        }
    }) {
        Crossfade(mode, animationSpec = tween(250), label = "shorts-mode") { m ->
            if (m == 0) {
                // 推荐：全屏竖滑；浮层都悬在视频之上
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    GlassOverVideo()
                    // The active flag reads mode, not m, so the outgoing feed stops while
                    // Crossfade keeps drawing it for 250 ms.
                    Box(Modifier.fillMaxSize().glassSource()) {
                        // 子页叠在上面（推荐屏参数 active），隐藏 feed 免其播放/旋转
                        RecommendFeed(active = mode == 0 && Nav.stack.isEmpty())
                    }
                    ModeTopBar(mode, { mode = it }, overVideo = true)
                }
            } else {
                Column(Modifier.fillMaxSize().background(colors.background)) {
                    ModeTopBar(mode, { mode = it }, overVideo = false)
                    Spacer(Modifier.height(4.dp))
                    Catalog()
                }
            }
        }
    }
}

@Composable
private fun ModeTopBar(mode: Int, onModeChange: (Int) -> Unit, overVideo: Boolean) {
    val colors = Cinema.colors
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(2.dp))
        // The index doubles as the mode value, so this order must match 0 and 1.
        listOf("推荐", "目录").forEachIndexed { i, label ->
            val on = mode == i
            TextButton(onClick = { onModeChange(i) }) {
                Text(label, color = if (on) colors.accent else (if (overVideo) Color.White else colors.textSecondary),
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.titleSmall)
            }
        }
        if (mode == 0) Text("← 向左滑查目录", color = (if (overVideo) Color.White else colors.textSecondary), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp))
    }
}

// ── 目录页 ──

private enum class SubTab { Sub, Mine }
