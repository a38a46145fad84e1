package cn.ixvalia.nikap.ui.movie

import androidx.media3.common.TrackGroup

/** 一个可选画质。 */
data class QualityChoice(
    val label: String,
    val height: Int,
    val bucket: Int,
    val vip: Boolean,
    val locked: Boolean,
    val group: TrackGroup,
    val trackIndices: List<Int>
)
