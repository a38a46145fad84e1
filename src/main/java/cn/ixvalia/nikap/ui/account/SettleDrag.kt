/*
 * Settles a released downward drag: unless busy, the sheet closes once the offset passes 110dp or
 * a short fling projection passes 260dp; otherwise the offset springs back to zero.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.core.animate
import androidx.compose.ui.unit.dp

/** 下拉结算：越过距离或速度阈值则关闭，否则回弹。 */
internal suspend fun settleDrag(
	density: androidx.compose.ui.unit.Density,
	busy: Boolean,
	dragOffset: androidx.compose.runtime.MutableFloatState,
	keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
	scope: kotlinx.coroutines.CoroutineScope,
	presented: androidx.compose.runtime.MutableState<Boolean>,
	dismiss: () -> Unit,
	velocity: Float,
) {
	val minDistance = with(density) { 110.dp.toPx() }
	val minVelocity = with(density) { 260.dp.toPx() }
	// At density 1, offset 100 with velocity 1000 projects 100 + 200 = 300, above 260, so the
	// sheet closes.
	if (!busy && (readDragOffset(dragOffset) > minDistance || readDragOffset(dragOffset) + velocity * 0.2f > minVelocity)) {
		close(busy, keyboard, scope, presented, dismiss)
	} else {
		animate(
			readDragOffset(dragOffset),
			0f,
			animationSpec = iosSpring(0.35f, 0.8f),
		) { value, _ -> dragOffset.floatValue = value }
	}
}
