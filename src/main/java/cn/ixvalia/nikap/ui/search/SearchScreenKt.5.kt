package cn.ixvalia.nikap.ui.search

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.ixvalia.nikap.core.MovieFeed

// Small private helpers that write new values into Compose state holders for the search screen.

private fun setQueryText(
    state: MutableState<String>,
    value: String
) { state.value = value }

private fun setSubmittedText(
    state: MutableState<String>,
    value: String
) { state.value = value }

private fun setHistory(
    state: MutableState<List<String>>,
    value: List<String>
) { state.value = value }

private fun setSuggestions(
    state: MutableState<List<String>>,
    value: List<String>
) { state.value = value }

/**
 * Writes through intValue, so the index is stored as a primitive Int without boxing.
 */
private fun setSelectedIndex(
    state: MutableIntState,
    value: Int
) { state.intValue = value }

/**
 * Passing null stores null, leaving the screen with no feed.
 */
private fun setFeed(
    state: MutableState<MovieFeed?>,
    value: MovieFeed?
) { state.value = value }
