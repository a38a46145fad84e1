package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class HomeActorsLoader(
    private val actors: MutableState<List<Actor>>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * The receiver scope is unused; loadActors is given the state to fill.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadActors(actors)
    }
}
