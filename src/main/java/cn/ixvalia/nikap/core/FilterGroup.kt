package cn.ixvalia.nikap.core

/** A named group of filter options. */
data class FilterGroup(val id: String, val options: List<FilterOption>)

/** One choice in a [FilterGroup]: the value sent to the server and its label. */
data class FilterOption(val value: String, val label: String)
