package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.UyghurFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rounded search field with a placeholder and a clear button.
@Composable
private fun RowScope.SearchFieldRow(
    colors: CinemaColors,
    focusManager: FocusManager,
    coroutineScope: CoroutineScope,
    focusRequester: FocusRequester,
    query: MutableState<String>,
    suggestions: MutableState<List<String>>,
    submittedQuery: MutableState<String>,
    history: MutableState<List<String>>,
    feed: MutableState<MovieFeed>,
) {
    Row(
        Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp)).background(colors.ink.copy(alpha = 0.08f)).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(NikapIcons.magnifyingglass, null, Modifier.size(19.dp), tint = systemSecondary)
        BasicTextField(
            value = query.value,
            onValueChange = {
                query.value = it
                if (it.isEmpty()) {
                    // Emptying the text by editing drops the submitted query and replaces the feed
                    // with a fresh one, so old results never sit under an empty field.
                    submittedQuery.value = ""
                    feed.value = MovieFeed()
                }
            },
            modifier = Modifier.weight(1f).focusRequester(focusRequester),
            singleLine = true,
            textStyle = TextStyle(fontSize = IosText.subheadline, fontFamily = UyghurFont, color = colors.foreground),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                submitSearch(query, suggestions, focusManager, coroutineScope, submittedQuery, history, feed)
            }),
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (query.value.isEmpty()) {
                        // The placeholder shows the first suggestion, or the default prompt when
                        // there are none, and only while the field is empty.
                        Text(
                            text = suggestions.value.firstOrNull() ?: getDefaultPrompt(),
                            color = colors.foreground.copy(alpha = 0.3f),
                            fontSize = IosText.subheadline,
                            maxLines = 1
                        )
                    }
                    // The field is drawn after the placeholder so it sits on top of it in the Box.
                    inner()
                }
            }
        )
        // The clear button is shown only while there is text to clear.
        if (query.value.isNotEmpty()) {
            Icon(
                NikapIcons.xmarkCircleFill,
                null,
                Modifier.size(19.dp).tap {
                    // The clear button does the same reset as deleting the text by hand, then puts
                    // the cursor back in the field.
                    query.value = ""
                    submittedQuery.value = ""
                    feed.value = MovieFeed()
                    // requestFocus can throw when the requester is not yet attached to a node, so
                    // the failure is swallowed and clearing still finishes.
                    runCatching { focusRequester.requestFocus() }
                },
                tint = systemSecondary.copy(alpha = 0.5f)
            )
        }
    }
}

private fun launchSearchFeed(coroutineScope: CoroutineScope, feed: MovieFeed) {
    coroutineScope.launch {
        val snapshot = ActorRepo.get().fetchLatestFeed()
        // Movies and the more-pages flag come from one snapshot and are written into the feed
        // instance that was passed in.
        feed.feed = snapshot.movies
        feed.hasMoreFeed = snapshot.hasMore
    }
}
