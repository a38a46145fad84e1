package cn.ixvalia.nikap.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.ui.AppDirection
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.Poster
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.request.allowHardware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 演员卡:竖图海报 + 从海报自动取色的通透渐变 */
@Composable
private fun ActorCard(actor: Actor, width: Dp) {
    val context = LocalContext.current
    // 每个演员取一次色,按 avatar 缓存;
    val tint = ActorTints.cache[actor.avatar] ?: ActorTints.fallback

    LaunchedEffect(actor.avatar) {
        // A cached tint means this avatar was already sampled, so it is not downloaded and decoded
        // again.
        if (ActorTints.cache.containsKey(actor.avatar)) return@LaunchedEffect
        // With no usable URL the card keeps the fallback tint.
        val urlStr = JsonValue.url(actor.avatar) ?: return@LaunchedEffect
        val loader = SingletonImageLoader.get(context)
        // Pixel reading needs a software bitmap, because hardware bitmaps cannot be read back, so
        // hardware decoding is turned off for this request.
        val request = ImageRequest.Builder(context).data(urlStr).allowHardware(false).build()
        val result = loader.execute(request)
        if (result is SuccessResult) {
            // Sampling colours walks the bitmap, so it runs off the main thread.
            val computed = withContext(Dispatchers.Default) { extractTint(result) }
            // Only successful loads are cached, so a failed avatar is tried again the next time
            // this effect starts for it.
            ActorTints.cache[actor.avatar] = computed
        }
    }
    // Both gradient stops fade from the fallback to the sampled colours over 350 ms instead of
    // jumping.
    val animTop by animateColorAsState(tint.first, tween(350), label = "t")
    val animBottom by animateColorAsState(tint.second, tween(350), label = "b")

    val cardRadius = RoundedCornerShape(18.dp)
    Box(Modifier.width(width).fillMaxSize()) {
        // The card starts 20% of the width down, so the poster rises above its top edge; at 100 dp
        // wide that is 20 dp.
        Box(
            Modifier
                .padding(top = width * 0.20f)
                .fillMaxSize()
                .shadow(10.dp, cardRadius,
                    ambientColor = animBottom.copy(alpha = 0.5f),
                    spotColor = animBottom.copy(alpha = 0.5f))
                .clip(cardRadius)
                .background(Brush.verticalGradient(listOf(animTop, animBottom)))
                .background(
                    // 顶部高光 — 通透感
                    Brush.linearGradient(
                        listOf(Color.White.copy(alpha = 0.22f), Color.Transparent),
                        start = Offset.Zero, end = Offset(width.value * 1.3f, width.value * 1.3f * 1.6f)
                    )
                )
                .border(1.dp, Color.White.copy(alpha = 0.18f), cardRadius)
        )
        Column(
            Modifier.fillMaxWidth().padding(top = 2.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 圆角竖图海报
            val posterShape = RoundedCornerShape(14.dp)
            // The poster is 12 dp narrower than the card and 1.08 times as tall as it is wide; at
            // 100 dp that gives 88 × 95.04 dp.
            Box(
                Modifier.width(width - 12.dp).height((width - 12.dp) * 1.08f)
                    .shadow(6.dp, posterShape)
                    .clip(posterShape)
                    .background(animBottom.copy(alpha = 0.6f))
                    .border(1.5.dp, Color.White.copy(alpha = 0.45f), posterShape),
                contentAlignment = Alignment.TopStart
            ) { Poster(actor.avatar, Modifier.fillMaxSize()) }
            AppDirection {
                // 演员姓名（单行:水平紧凑时溢出省略）
                Text(
                    actor.name, color = Color.White, fontSize = IosText.caption, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 4.dp)
                )
            }
            // 地区(如有)
            if (actor.region.isNotEmpty()) Text(actor.region, color = Color.White.copy(alpha = 0.7f), fontSize = IosText.caption2, maxLines = 1)
        }
    }
}
