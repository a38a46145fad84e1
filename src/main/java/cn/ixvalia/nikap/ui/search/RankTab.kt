package cn.ixvalia.nikap.ui.search

/** A ranking tab: its [title], a [key]/[value] pair and a [flag]. */
internal data class RankTab(val title: String, val key: String, val value: String, val flag: String)
