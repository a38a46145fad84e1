/*
 * Builds the grid cell renderer that draws the item at an index as a collection poster, with a
 * fixed 0.77 ratio and 22dp bottom padding.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun rememberBrowseCollectionItem(items: List<Any?>): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val collection = items[index] as MovieCollection
    CollectionPosterCell(collection, 0.77f, Modifier.padding(bottom = 22.dp))
}
