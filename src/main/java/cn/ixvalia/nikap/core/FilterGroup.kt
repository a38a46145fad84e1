package cn.ixvalia.nikap.core

/** A named group of filter options. */
data class FilterGroup(val id: String, val options: List<FilterOption>)
