package cn.ixvalia.nikap.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.core.tr
import kotlinx.coroutines.flow.first

/** Small centred spinner for a list that is fetching a page. */
@Composable
fun PagingSpinner(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(22.dp), color = systemSecondary, strokeWidth = 2.dp)
    }
}

/**
 * Loading and error state of a list, with retry.
 *
 * When [empty] (nothing to show yet) it takes a block of the page: a spinner while [loading],
 * otherwise the [error] with a retry link. Over existing rows it shows only the error and retry,
 * as one compact line; a running load there is left to the pull indicator or [AutoLoadMore]. A
 * blank error counts as none. Without loading or error it draws nothing, so the caller's own
 * empty state can show.
 */
@Composable
fun LoadingState(
    loading: Boolean,
    error: String?,
    empty: Boolean,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
) {
    val message = error?.takeIf { it.isNotBlank() }
    if (empty && loading) {
        Box(modifier.fillMaxWidth().heightIn(min = 200.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(28.dp), color = systemSecondary, strokeWidth = 2.5.dp)
        }
    } else if (message != null) {
        Column(
            modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = if (empty) 48.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (empty) 12.dp else 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(message, color = systemSecondary, fontSize = IosText.subheadline, textAlign = TextAlign.Center)
            Text(
                tr("قايتا سىناش"),
                Modifier.tap(onRetry).padding(horizontal = 12.dp, vertical = 6.dp),
                color = Cinema.colors.link,
                fontSize = IosText.subheadline,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * List footer that asks for the next page: once each time it enters composition, i.e. scrolls
 * into view as a lazy item, after any load already running has ended. It shows a spinner while
 * [loading]. It asks again only after leaving and re-entering composition, so a failing page is
 * not requested in a loop; retrying is the caller's (e.g. [LoadingState]).
 */
@Composable
fun AutoLoadMore(loading: Boolean, onLoadMore: () -> Unit) {
    val isLoading by rememberUpdatedState(loading)
    val load by rememberUpdatedState(onLoadMore)
    LaunchedEffect(Unit) {
        snapshotFlow { isLoading }.first { !it }
        load()
    }
    Box(Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.Center) {
        if (loading) PagingSpinner()
    }
}
