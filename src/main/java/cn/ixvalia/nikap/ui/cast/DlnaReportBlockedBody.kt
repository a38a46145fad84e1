/*
 * Delegates detail collection for a device to CastDetail.collect, returning its string map.
 */
package cn.ixvalia.nikap.ui.cast

import android.content.Context

@Suppress("CONTEXTUAL")
suspend fun dlnaReportBlockedBody(context: Context, device: DlnaDevice): Map<String, String> = CastDetail.collect(context, device)
