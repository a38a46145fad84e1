/*
 * Suspending pass-through to Dlna.describe with the app context, source and ticket.
 */
package cn.ixvalia.nikap.ui.cast

import android.content.Context

@Suppress("CONTEXTUAL")
suspend fun dlnaSearchDescribe(app: Context, source: String, ticket: Int) = Dlna.describe(app, source, ticket)
