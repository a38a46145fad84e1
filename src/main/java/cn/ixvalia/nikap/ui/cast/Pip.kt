/*
 * Tracks and drives picture-in-picture for the Activity found from the current Compose context.
 * rememberInPip seeds a state from the activity's current mode and keeps it current through a
 * mode-change listener. PipAutoEnter calls Pip.arm when it enters composition and again with false
 * when it leaves, and below API 31 enters picture-in-picture itself when the user leaves. Each
 * DisposableEffect removes the listener it added.
 */
package cn.ixvalia.nikap.ui.cast

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer

/** 当前 Activity 是否处于画中画模式，随模式切换实时更新。 */
@Composable
fun rememberInPip(): Boolean {
    val context = LocalContext.current
    val activity = Pip.findActivity(context)
    // Seeded only on first composition; later mode changes reach it solely through the listener
    // below.
    var inPip by remember { mutableStateOf(activity?.isInPictureInPictureMode == true) }
    DisposableEffect(activity) {
        val listener = Consumer<PictureInPictureModeChangedInfo> { info ->
            inPip = info.isInPictureInPictureMode
        }
        activity?.addOnPictureInPictureModeChangedListener(listener)
        onDispose { activity?.removeOnPictureInPictureModeChangedListener(listener) }
    }
    return inPip
}

/** 按 Home 自动进画中画：进入组合时 arm，API 31 以下在 onUserLeaveHint 时手动进入；
 *  离开组合时移除监听并撤销 arm。 */
@Composable
fun PipAutoEnter(enabled: Boolean, width: Int = 16, height: Int = 9) {
    val context = LocalContext.current
    val activity = Pip.findActivity(context)
    // A change of activity, enabled or size disposes this effect first, removing the old hint and
    // disarming, then arms again with the new values.
    DisposableEffect(activity, enabled, width, height) {
        Pip.arm(context, enabled, width, height)
        val hint = Runnable {
            if (enabled && Build.VERSION.SDK_INT < 31) {
                Pip.enter(context, width, height)
            }
        }
        activity?.addOnUserLeaveHintListener(hint)
        onDispose {
            activity?.removeOnUserLeaveHintListener(hint)
            Pip.arm(context, false, width, height)
        }
    }
}
