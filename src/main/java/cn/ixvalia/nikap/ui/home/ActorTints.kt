package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color

/**
 * Process-wide cache of card tint pairs keyed by avatar URL, with a fallback pair for
 * actors that have no cached tint.
 */
internal object ActorTints {
    /**
     * A snapshot-state map, so composables reading a tint recompose when it is written.
     */
    val cache: SnapshotStateMap<String, Pair<Color, Color>> = mutableStateMapOf<String, Pair<Color, Color>>()
    val fallback = Color(0xFF61B0FF) to Color(0xFF2961B3)
}
