/*
 * Compose calls dispose once when the owning effect leaves composition or restarts its keys.
 */
package cn.ixvalia.nikap.ui.movie

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** 退出播放时恢复进入前的窗口亮度覆盖；没有保存值就交还系统亮度。 */
internal class BrightnessRestore(
    private val activity: Activity?,
    private val savedBrightness: Float?,
) : DisposableEffectResult {
    override fun dispose() {
        // A missing activity or window skips restoring; reassigning attributes is what makes the
        // window apply the change.
        activity?.window?.let { w ->
            w.attributes = w.attributes.apply {
                screenBrightness = savedBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        }
    }
}
