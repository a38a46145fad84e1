/*
 * Provides two ready-made LazyItemScope lambdas for a list: a login prompt and an empty-list
 * placeholder. Both show the shopping-bag icon and run their text through tr before display.
 * Stored as values, they can be passed straight to a lazy list's item call.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.runtime.Composable
import cn.ixvalia.nikap.core.tr

/**
 * LoginRequiredState receives only the icon and one translated message, with no action parameter
 * given here.
 */
internal val ordersLoginRequiredItem: @Composable LazyItemScope.() -> Unit = {
        LoginRequiredState(Icons.Filled.ShoppingBag, tr("\u0643\u0649\u0631\u06af\u06d5\u0646\u062f\u0649\u0646 \u0643\u06d0\u064a\u0649\u0646 \u0633\u06d0\u062a\u0649\u06cb\u0627\u0644\u063a\u0627\u0646 \u0642\u0649\u0633\u0649\u0645\u0644\u0649\u0631\u0649\u06ad\u0649\u0632\u0646\u0649 \u0628\u06c7 \u064a\u06d5\u0631\u062f\u06d5 \u0643\u06c6\u0631\u06d5\u0644\u06d5\u064a\u0633\u0649\u0632."))
    }

/**
 * Reuses LibraryEmptyState with a title string and a body string, each translated separately.
 */
internal val ordersEmptyItem: @Composable LazyItemScope.() -> Unit = {
        LibraryEmptyState(Icons.Filled.ShoppingBag, tr("\u06be\u0627\u0632\u0649\u0631\u0686\u06d5 \u0645\u06d5\u0632\u0645\u06c7\u0646 \u064a\u0648\u0642"), tr("\u0633\u06d0\u062a\u0649\u06cb\u0627\u0644\u063a\u0627\u0646 \u0643\u0649\u0646\u0648 \u06cb\u06d5 \u0642\u0649\u0633\u0649\u0645\u0644\u0627\u0631 \u0628\u06c7 \u064a\u06d5\u0631\u062f\u06d5 \u0643\u06c6\u0631\u06c8\u0646\u0649\u062f\u06c7."))
    }
