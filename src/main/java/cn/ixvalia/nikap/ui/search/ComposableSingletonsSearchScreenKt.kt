/*
 * Top-level composable lambdas used by the search screen: a grid item that centers the text from
 * getDefaultPrompt() 60 dp below the top, and four tab bodies that each render one home screen. As
 * top-level vals they are created once, so callers receive the same lambda instance on every
 * recomposition.
 */
package cn.ixvalia.nikap.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.home.ActorListScreen
import cn.ixvalia.nikap.ui.home.BrowseScreen
import cn.ixvalia.nikap.ui.home.CollectionListScreen
import cn.ixvalia.nikap.ui.home.FreeMovieListScreen

/** Grid item showing the default search prompt, centered. */
internal val searchPromptItem: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = getDefaultPrompt(),
        modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
        color = systemSecondary,
        fontSize = IosText.subheadline,
        textAlign = TextAlign.Center
    )
}

/**
 * Tab bodies take no parameters; each only calls its screen.
 */
internal val browseTab: @Composable () -> Unit = {
    BrowseScreen()
}

internal val collectionListTab: @Composable () -> Unit = {
    CollectionListScreen()
}

internal val actorListTab: @Composable () -> Unit = {
    ActorListScreen()
}

internal val freeMovieListTab: @Composable () -> Unit = {
    FreeMovieListScreen()
}
