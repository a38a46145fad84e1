/*
 * Invoking this object suspends while MovieCollection.loadHome runs, then stores the result in the
 * held state for Compose readers.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HomeCollectionsLoader(
    private val homeCollections: MutableState<List<MovieCollection>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        homeCollections.value = MovieCollection.loadHome()
    }
}
