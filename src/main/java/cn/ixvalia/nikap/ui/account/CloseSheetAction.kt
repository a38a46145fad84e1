package cn.ixvalia.nikap.ui.account

/** 关闭验证码面板。 */
private fun closeSheetAction(
	busy: Boolean,
	keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
	scope: kotlinx.coroutines.CoroutineScope,
	presented: androidx.compose.runtime.MutableState<Boolean>,
	dismiss: () -> Unit,
): () -> Unit = { close(busy, keyboard, scope, presented, dismiss) }
