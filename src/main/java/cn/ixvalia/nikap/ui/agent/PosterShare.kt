package cn.ixvalia.nikap.ui.agent

import android.content.Context
import android.graphics.Bitmap

import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** نەقشنى گالېرېيەگە ساقلايدۇ. */
private suspend fun sharePoster(context: Context, setBusy: (Boolean) -> Unit, bitmap: Bitmap, name: String) {
    // Moved to Dispatchers.IO so the bitmap write does not block the caller's thread.
    val v = withContext(Dispatchers.IO) { ImageExport.saveToGallery(context, bitmap, name) }
    // A null URI is reported as a failed save; otherwise success is reported.
    toast(context, if (v == null) tr("ساقلاش مەغلۇپ بولدى") else tr("رەسىم ئالبومغا ساقلاندى"))
    setBusy(false)
}
