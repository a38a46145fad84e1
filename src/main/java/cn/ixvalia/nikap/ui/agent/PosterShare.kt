package cn.ixvalia.nikap.ui.agent

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** نەقشنى گالېرېيەگە ساقلايدۇ. */
internal suspend fun savePoster(context: Context, setBusy: (Boolean) -> Unit, bitmap: Bitmap, name: String) {
    // Moved to Dispatchers.IO so the bitmap write does not block the caller's thread.
    val uri = withContext(Dispatchers.IO) { ImageExport.saveToGallery(context, bitmap, name) }
    // A null URI is reported as a failed save; otherwise success is reported.
    toast(context, if (uri == null) tr("ساقلاش مەغلۇپ بولدى") else tr("رەسىم ئالبومغا ساقلاندى"))
    setBusy(false)
}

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

/** A uri other apps can read for the poster: it is saved as a picture (Pictures/Nikap) first. Null when that fails. */
internal fun exportPosterUri(context: Context, bitmap: Bitmap, name: String): Uri? = ImageExport.saveToGallery(context, bitmap, name)
