/*
 * Fetches movies filtered only by language, passing 9 to fetch; a null from fetch is returned
 * unchanged.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.Movie

suspend fun loadCategoryList(lang: String): List<Movie>? = fetch(mapOf("mov_lang" to lang), 9)
