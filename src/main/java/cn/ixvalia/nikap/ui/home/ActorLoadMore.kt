/*
 * Bundles nine pieces of shared screen state into a suspend function object. Each call passes all
 * nine to actorListScreenLoad, with the final flag fixed at false.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 加载更多演员（load 的布尔参数为 false）。 */
internal class ActorLoadMore(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val page: MutableIntState,
    private val query: MutableState<String>,
    private val region: MutableState<String?>,
    private val sex: MutableIntState,
    private val actors: MutableState<List<Actor>>,
    private val regions: MutableState<List<String>>,
    private val hasMore: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The order must match actorListScreenLoad's parameters. error and region are both
        // MutableState<String?>, and page and sex are both MutableIntState, so swapping either
        // pair would still compile.
        actorListScreenLoad(
            loading, error, page, query, region, sex, actors, regions, hasMore,
            false,
        )
    }
}
