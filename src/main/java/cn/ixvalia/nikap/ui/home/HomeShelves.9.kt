package cn.ixvalia.nikap.ui.home

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.Cinema
import coil.imageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 把位图缩到 1x1 取平均色，生成一浅一深两个同色相的取色
private fun tintOf(bmp: Bitmap): Pair<Color, Color> {
    // Filtered scaling to one pixel yields the average colour.
    val px = Bitmap.createScaledBitmap(bmp, 1, 1, true).getPixel(0, 0)
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(px, hsv)
    // Saturation is boosted 1.4x, then clamped so grey covers still tint and vivid ones stay calm;
    // 0.2 becomes 0.48, 0.5 becomes 0.7.
    val s = (hsv[1] * 1.4f).coerceIn(0.48f, 0.78f)
    // With s = 0.7 the light end is hsv(h, 0.525, 0.88) and the dark end is hsv(h, 0.7, 0.5).
    return Color.hsv(hsv[0], s * 0.75f, 0.88f) to Color.hsv(hsv[0], s, 0.5f)
}

/** 首页短剧推荐牌：按封面取色，封面在右、渐变在左。 */
@Composable
fun HomeShortDramaShelf(movies: List<Movie>) {
    val colors = Cinema.colors
    val shape = RoundedCornerShape(22.dp)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
    ) {
        // The list must not be empty; only the first movie is shown.
        val m = movies[0]
        val ctx = LocalContext.current
        // 取色底色默认用主题 CinemaGreen（统一主色）
        var grad by remember(m.url) { mutableStateOf(Cinema.green to Cinema.green) }
        LaunchedEffect(m.url) {
            grad = withContext(Dispatchers.IO) {
                // A failed load or a null drawable leaves the current colours in place.
                runCatching {
                    val req = ImageRequest.Builder(ctx).data(m.url).size(64, 90)
                        .allowHardware(false).build()
                    tintOf(ctx.imageLoader.execute(req).drawable!!.toBitmap(64, 90))
                }.getOrDefault(grad)
            }
        }
        Row(
            Modifier.clip(shape)
                .background(colors.surfaceContainerHighest)
                .border(1.dp, colors.outlineVariant, shape).height(160.dp),
        ) {
            // 左侧 取色渐变背景
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .background(Brush.horizontalGradient(listOf(grad.first, grad.second)))
            )
            // 右侧 海报
            Box(
                Modifier.weight(0.65f).fillMaxHeight(),
                Alignment.CenterEnd,
            ) {
                CinemaPoster(
                    url = m.url, title = m.title,
                    modifier = Modifier.width(106.dp).aspectRatio(0.78f).padding(5.dp),
                )
            }
        }
    }
}
