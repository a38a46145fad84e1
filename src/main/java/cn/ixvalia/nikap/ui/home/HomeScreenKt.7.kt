package cn.ixvalia.nikap.ui.home

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.Ltr

/** Tap on a category cell; ignored while [disabled]. */
private fun selectCategoryUnlessDisabled(disabled: Boolean, onSelect: (Int) -> Unit, index: Int) {
    if (!disabled) {
        onSelect(index)
    }
}

@Composable
private fun BoxWithConstraintsScope.HomeGlassCategoriesContent(
    categories: List<*>,
    selectedIndex: Int,
    barHeight: Dp,
    selectedColor: Color,
    colors: CinemaColors,
    onSelect: (Int) -> Unit,
    radius: Dp,
    selected: Boolean,
    enabled: Boolean,
    tintA: Color,
    tintB: Color,
) {
    val gap = 2.7f.dp
    // At least 1, so an empty list neither divides by zero nor makes last negative.
    val count = categories.size.coerceAtLeast(1)
    // Cells split the bar evenly inside a small inset on both ends.
    val slot = (maxWidth - gap * 2f) / count
    val view = LocalView.current
    val density = LocalDensity.current
    val barWidth = maxWidth
    // Finger position (px) while dragging across the bar, null when idle.
    val dragX = remember { mutableStateOf<Float?>(null) }
    val lensActive = remember { mutableStateOf(false) }
    val hoveredIndex = dragX.value?.let { x -> glassCategoryIndexAt(density, gap, slot, count, x) }
    // Cells run right to left, so index 0 sits at the far end.
    var pillTarget = if (selectedIndex in categories.indices) gap + slot * (count - 1 - selectedIndex) else (-1000).dp
    // Centres the pill on the finger, clamped so it stays within the inset at both ends.
    val dragPill = dragX.value?.let { x ->
        (with(density) { x.toDp() } - slot / 2f).coerceIn(gap, barWidth - gap - slot)
    }
    // While dragging, the finger overrides the selected index as the pill target.
    if (dragPill != null) {
        pillTarget = dragPill
    }
    // The pill follows the finger tightly while dragging and settles softly otherwise.
    val pillOffset = animateDpAsState(
        targetValue = pillTarget,
        animationSpec = spring(
            dampingRatio = if (dragPill != null) 0.8f else 0.72f,
            stiffness = if (dragPill != null) 2200f else 320f,
        ),
        label = "pill",
    )
    // Eases from 0 to 1 with a slight overshoot while the lens is active.
    val lensProgress = animateFloatAsState(
        targetValue = if (lensActive.value) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 520f),
        label = "pillLens",
    )
    Ltr {
        HomeGlassCategoryPills(
            selectedIndex, categories, gap, slot, barHeight, lensProgress, selectedColor, colors,
            density, count, view, onSelect, lensActive, pillOffset, hoveredIndex, radius, selected,
            enabled, tintA, tintB, dragX,
        )
    }
}

/** Maps a horizontal pixel position on the bar to the category index under it. */
private fun glassCategoryIndexAt(density: Density, gap: Dp, slot: Dp, count: Int, x: Float): Int {
    // Truncation floors any point at or right of the inset. Positions left of it truncate toward
    // zero and clamp to 0. Example: gap 2.7dp, slot 100dp, x at 52.7dp gives raw 0.
    val raw = ((with(density) { x.toDp() } - gap) / slot).toInt()
    val last = count - 1
    // Mirrors the left-based slot to the right-to-left order. With count 3, raw 0 returns index 2.
    return last - raw.coerceIn(0, last)
}
