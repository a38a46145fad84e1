package cn.ixvalia.nikap.ui.movie

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Shows the system bars again and restores the activity's previous orientation
 * (unspecified when none was recorded).
 */
internal class FullScreenRestore(
    private val ctl: WindowInsetsControllerCompat?,
    private val activity: Activity?,
    private val old: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null controller or activity skips only its own step.
        ctl?.show(WindowInsetsCompat.Type.systemBars())
        // With no recorded orientation, unspecified hands the choice back to the system.
        activity?.requestedOrientation = old ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
