package cn.ixvalia.nikap.ui.hot

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// One mute flag shared process-wide.
object HotAudio {
    /**
     * Compose state, so composables reading it recompose when it changes.
     */
    var muted by mutableStateOf(false)
}
