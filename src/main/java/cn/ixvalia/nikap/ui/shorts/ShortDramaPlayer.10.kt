package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.tap
import java.util.Locale

// 计数缩写：亿以上用 Y，万以上用 W，保留一位小数
private fun countText(n: Int): String =
    when {
        // Locale.US keeps the decimal point as "." whatever the device locale is, so 150_000_000
        // shows as "1.5Y".
        n >= 100_000_000 -> String.format(Locale.US, "%.1fY", n / 100_000_000.0)
        // 12_345 / 10_000.0 = 1.2345, which shows as "1.2W". Values below 10_000, including
        // negatives, fall through to plain digits.
        n >= 10_000 -> String.format(Locale.US, "%.1fW", n / 10_000.0)
        else -> n.toString()
    }

@Composable
private fun PillButton(
    title: String,
    bg: Color,
    onClick: () -> Unit,
) {
    // RoundedCornerShape(50) is 50 percent, which gives fully round ends. Clip comes before
    // background so the fill is rounded, and tap comes before padding so the padding is also
    // tappable.
    Text(
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .background(bg)
                .tap(onClick)
                .padding(horizontal = 14.dp, vertical = 9.dp),
        text = title,
        color = Color.White,
        fontSize = 14.sp,
    )
}

/**
 * An unlit icon rests at 0.92 scale. Damping 0.45 is below 1, so lighting it springs to 1 with a
 * visible bounce.
 */
@Composable
private fun RailButton(
    icon: ImageVector,
    label: String,
    caption: String,
    iconSize: Dp,
    tint: Color = Color.White,
    lit: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // 图标"点亮"时的弹簧缩放
    val scale by animateFloatAsState(
        targetValue = if (lit) 1f else 0.92f,
        animationSpec = spring(dampingRatio = 0.45f, stiffness = 500f),
        label = "lit",
    )
    Column(
        modifier =
            Modifier.widthIn(min = 52.dp).let {
                // When disabled, no tap handler is attached, so clicks do nothing. The lit
                // animation still runs.
                if (enabled) {
                    it.tap(onClick)
                } else {
                    it
                }
            },
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The fixed 48x40 box keeps rail layout steady. requiredSize lets a larger iconSize
        // overflow the box instead of being shrunk to fit.
        Box(
            modifier = Modifier.size(48.dp, 40.dp),
            contentAlignment = Alignment.Center,
        ) {
            // 浅投影：下移并模糊的半透明黑色图标
            Icon(
                imageVector = icon,
                modifier =
                    Modifier
                        .requiredSize(iconSize)
                        .offset(y = 1.dp)
                        .blur(3.dp, BlurredEdgeTreatment.Unbounded),
                contentDescription = null,
                tint = Color.Black.copy(alpha = 0.22f),
            )
            // This icon is drawn after the shadow so it sits on top. The shadow is not scaled and
            // stays at full size.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier =
                    Modifier.requiredSize(iconSize).graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    },
                tint = tint,
            )
        }
        // caption：12.5sp、细描影
        Text(
            text = caption,
            color = Color.White,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            style =
                TextStyle(
                    letterSpacing = 0.4.sp,
                    shadow = Shadow(Color(0x73000000), Offset(0f, 2f), 4f),
                    lineHeight = 14.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            maxLines = 1,
        )
    }
}
