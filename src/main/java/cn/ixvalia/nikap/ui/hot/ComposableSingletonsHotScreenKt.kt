/*
 * Holds two composable lambdas as singletons: one draws HomeShortcuts with 16 dp top padding
 * inside a lazy list item, and the other renders HotScreen.
 */
package cn.ixvalia.nikap.ui.hot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.home.HomeShortcuts

internal object ComposableSingletonsHotScreenKt
{
    val shortcutsItem: @Composable LazyItemScope.() -> Unit = {
        HomeShortcuts(Modifier.padding(top = 16.dp), true)
    }
    val hotScreen: @Composable () -> Unit = {
        HotScreen()
    }
}
