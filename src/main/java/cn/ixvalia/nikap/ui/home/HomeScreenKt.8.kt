package cn.ixvalia.nikap.ui.home

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.ui.CinemaColors

/*
 * Content of the glass category bar: a pill-shaped indicator behind the selected
 * category, a row of titles, and a touch layer on top that handles selection.
 */
@Composable
private fun GlassCategoryIndicator(
    selectedIndex: Int,
    items: List<String>,
    indicatorPadding: Dp,
    itemWidth: Dp,
    containerHeight: Dp,
    pressProgress: State<Float>,
    indicatorColor: Color,
    colors: CinemaColors,
    density: Density,
    itemCount: Int,
    view: View,
    onSelect: (Int) -> Unit,
    isPressed: MutableState<Boolean>,
    indicatorOffset: State<Dp>,
    touchedIndex: Int?,
    fontSize: Float,
    useNormalWeight: Boolean,
    useBlackWeight: Boolean,
    selectedTextColor: Color,
    textColor: Color,
    touchedIndexState: MutableState<Int?>
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The indicator stays visible during a press even when selectedIndex is out of range.
        if (selectedIndex in items.indices || isPressed.value) {
            Box(
                modifier = Modifier
                    .offset(indicatorOffset.value, indicatorPadding)
                    .width(itemWidth)
                    .height(containerHeight - indicatorPadding * 2)
                    .graphicsLayer {
                        // At full press the indicator is 1.12 times as wide and 1.3 times as tall.
                        scaleX = pressProgress.value * 0.12f + 1f
                        scaleY = pressProgress.value * 0.3f + 1f
                    }
                    .drawBehind {
                        // Soft shadow under the indicator while it is pressed.
                        if (pressProgress.value > 0.01f) {
                            // The shadow is drawn 2.5dp lower, with alpha up to 0.06. It is
                            // skipped below 0.01 progress, where it would not be visible.
                            drawRoundRect(
                                color = Color.Black.copy(alpha = pressProgress.value * 0.06f),
                                topLeft = Offset(0f, 2.5.dp.toPx()),
                                size = size,
                                cornerRadius = CornerRadius(size.height / 2f)
                            )
                        }
                    }
                    .clip(CircleShape)
                    .background(
                        lerp(
                            indicatorColor,
                            Color.White.copy(alpha = if (colors.dark) 0.18f else 0.6f),
                            pressProgress.value
                        )
                    )
                    .drawWithContent {
                        // Content is drawn first so the rim stroke sits above the background fill.
                        drawContent()
                        // Glass rim drawn on top while pressed.
                        if (pressProgress.value > 0.01f) {
                            drawRoundRect(
                                brush = Brush.verticalGradient(
                                    listOf(
                                        Color.White.copy(alpha = pressProgress.value * 0.95f),
                                        Color.White.copy(alpha = pressProgress.value * 0.25f)
                                    )
                                ),
                                cornerRadius = CornerRadius(size.height / 2f),
                                style = Stroke(width = 1.2.dp.toPx())
                            )
                        }
                    }
            )
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = indicatorPadding)
        ) {
            // Items go into the Row from last to first, so the Row's first box holds the last
            // item.
            for (index in items.lastIndex downTo 0) {
                // While a finger is down, the text highlight follows the touched item instead of
                // the selected one.
                val isSelected = if (touchedIndex != null) index == touchedIndex else index == selectedIndex
                val titleScale by animateFloatAsState(
                    targetValue = if (isPressed.value && touchedIndex != null && touchedIndex == index) 1.14f else 1f,
                    animationSpec = spring(dampingRatio = 0.8f, stiffness = 580f),
                    label = "titleGrow"
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = items[index],
                        modifier = Modifier.graphicsLayer {
                            scaleX = titleScale
                            scaleY = titleScale
                        },
                        color = if (isSelected) selectedTextColor else textColor,
                        fontSize = fontSize.sp,
                        fontWeight = if (useNormalWeight) {
                            FontWeight.Normal
                        } else if (useBlackWeight) {
                            FontWeight.Black
                        } else {
                            FontWeight.Bold
                        },
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }
        // This layer is declared last so it sits above the indicator and titles and receives the
        // taps.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(items, selectedIndex) {
                    val itemWidthPx = with(density) { itemWidth.toPx() }
                    val paddingPx = with(density) { indicatorPadding.toPx() }
                    fun indexAt(x: Float): Int =
                        ((x - paddingPx) / itemWidthPx).toInt().coerceIn(0, (itemCount - 1).coerceAtLeast(0))
                    detectTapGestures(
                        onPress = { position ->
                            isPressed.value = true
                            touchedIndexState.value = indexAt(position.x)
                            val released = tryAwaitRelease()
                            isPressed.value = false
                            val target = touchedIndexState.value
                            touchedIndexState.value = null
                            if (released && target != null && target != selectedIndex) {
                                // Haptic feedback and onSelect fire only when a tap lands on a
                                // different item.
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onSelect(target)
                            }
                        }
                    )
                }
        )
    }
}
