package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.HomeSectionHeader
import cn.ixvalia.nikap.ui.Nav

@Composable
fun HomeCartoonShelf(title: String, movies: List<Movie>, category: String, initialType: String = "") {
    Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // 区标题：left 分类名 + right「更多」chip → 进入独立的综合筛选页（BrowseScreen）。
        // 非空的 type 和 category（mov_lang）作为筛选条件带上。
        HomeSectionHeader(
            title, onViewAll = {
                Nav.push {
                    val preset: MutableMap<String, String> = mutableMapOf()
                    // Empty values add no key, so the preset may be empty.
                    if (initialType.isNotEmpty()) preset["type"] = initialType
                    if (category.isNotEmpty()) preset["mov_lang"] = category
                    BrowseScreen(preset)
                }
            })
        // 内容最多 2 行 ×3 列，整区只看 6 部。
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // At most six movies, three per row; five movies give rows of 3 and 2, and an empty
            // list draws no rows.
            movies.take(6).chunked(3).forEachIndexed { row, rowMovies ->
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // row * 3 + i is the card's position, 0 to 5, across the whole shelf.
                    rowMovies.forEachIndexed { i, m ->
                        CartoonCard(m, row * 3 + i, Modifier.weight(1f))
                    }
                    // 末行不满 3 张 → 用空 Spacer 顶住，避免单张卡把整行拉满/居中
                    repeat(3 - rowMovies.size) {
                        // Each missing slot takes one equal weight, so a short row's cards keep
                        // one-third width.
                        androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
