/*
 * Bundles the same nine state holders as the load-more action. Each call passes them to
 * actorListScreenLoad, with the final flag fixed at true.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 重新加载演员列表（load 的布尔参数为 true）。 */
internal class ActorLoadRefresh(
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
        // This argument list mirrors the load-more call and differs only in the last flag. Keep
        // both lists in sync when the load signature changes.
        actorListScreenLoad(
            loading, error, page, query, region, sex, actors, regions, hasMore,
            true,
        )
    }
}
