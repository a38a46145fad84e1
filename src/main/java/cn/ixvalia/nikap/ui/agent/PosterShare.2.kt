package cn.ixvalia.nikap.ui.agent

import android.content.Context
import android.graphics.Bitmap
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Export the composed poster off the main thread and open the share sheet; toast on failure. */
suspend fun sharePoster(
    context: Context,
    setBusy: (Boolean) -> Unit,
    bitmap: Bitmap,
    name: String,
) {
    // Export runs on Dispatchers.IO so writing the bitmap stays off the main thread; a null result
    // means the export failed.
    val uri = withContext(Dispatchers.IO) { exportPosterUri(context, bitmap, name) }
    if (uri == null) toast(context, tr("ھەمبەھىرلەش مەغلۇپ بولدى"))
    else ImageExport.share(context, uri)
    // Reached after either outcome, so the busy flag clears whether the share sheet opened or the
    // failure toast showed.
    setBusy(false)
}
