/*
 * Fetches movies for one category within a language, passing 6 to fetch, and pairs the result with
 * the category key.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Movie

suspend fun loadCategoryGrid(g: String, lang: String): Pair<String, List<Movie>?> =
                            g to fetch(mapOf("mov_lang" to lang, "mov_cate" to g), 6)
