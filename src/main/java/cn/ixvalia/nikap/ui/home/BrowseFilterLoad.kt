/*
 * Packages a call to loadBrowseFilters, given the error state and the filter-group state, as a
 * suspend action run in a coroutine scope.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.FilterGroup
import kotlinx.coroutines.CoroutineScope

internal fun rememberBrowseFiltersLoader(
    filterError: MutableState<String?>,
    filterGroups: MutableState<List<FilterGroup>>
): suspend CoroutineScope.() -> Unit = { loadBrowseFilters(filterError, filterGroups) }
