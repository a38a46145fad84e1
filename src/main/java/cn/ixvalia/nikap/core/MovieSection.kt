/*
 * Immutable value grouping a titled, identified list of movies.
 */
package cn.ixvalia.nikap.core

data class MovieSection(val id: String, val title: String, val movies: List<Movie>)
