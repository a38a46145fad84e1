/*
 * Lets callers run the actor load by invoking this object, which passes its held state to
 * loadActors.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class HomeActorsLoader(
    private val actors: MutableState<List<Actor>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        loadActors(actors)
    }
}
