/*
 * Pairs a track group's chosen indices with a height and tier.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.media3.common.TrackGroup

internal class Variant(val height: Int, val tier: Int, val group: TrackGroup, val indices: List<Int>)
