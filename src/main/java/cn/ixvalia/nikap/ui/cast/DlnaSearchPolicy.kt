/*
 * Suspending pass-through that loads the search policy through Dlna.loadPolicy.
 */
package cn.ixvalia.nikap.ui.cast

import android.content.Context

@Suppress("CONTEXTUAL")
suspend fun dlnaSearchPolicy(app: Context) = Dlna.loadPolicy(app)
