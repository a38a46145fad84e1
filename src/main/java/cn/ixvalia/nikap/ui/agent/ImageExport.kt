/*
 * Writes a bitmap into the shared image collection as a PNG, and opens the system share chooser
 * for a content URI. On devices below Q, saveToGallery uses the legacy insertImage call. On Q and
 * later it inserts a pending MediaStore row, streams the compressed bytes into it, and only then
 * clears the pending flag. Failures come back as a null URI or a toast rather than an exception.
 */
package cn.ixvalia.nikap.ui.agent

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.toast

/** سۈرەتنى گالېرېيەگە ساقلاش ۋە ھەمبەھىرلەش ياردەمچىسى */
object ImageExport {

    /**
     * ساقلانغان URI ياكى null قايتۇرىدۇ. API 29+ دا MediaStore ئارقىلىق
     * ساقلايدۇ.
     */
    fun saveToGallery(context: Context, bitmap: Bitmap, name: String): Uri? {
        val resolver = context.contentResolver
        // The millisecond suffix keeps repeated saves under one name apart, giving names such as
        // poster-<millis>.png.
        val filename = "$name-${System.currentTimeMillis()}.png"
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val path = MediaStore.Images.Media.insertImage(
                    resolver, bitmap, filename, null
                )
                // insertImage returns the new item's URI as a string, or null, which is passed
                // through.
                path?.let(Uri::parse)
            } else {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/Nikap"
                    )
                    // A pending row stays hidden from other apps until the bytes are fully
                    // written.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val uri = resolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                ) ?: return null
                // A null stream from openOutputStream or a false return from compress both end up
                // as false here.
                val ok = try {
                    resolver.openOutputStream(uri)?.use {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                    } ?: false
                } catch (_: Exception) {
                    false
                }
                if (!ok) {
                    // Removes the half-written pending row so no empty entry is left in the
                    // collection.
                    resolver.delete(uri, null, null)
                    return null
                }
                // Clearing drops the insert columns so the update only flips IS_PENDING to 0,
                // publishing the finished image.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                uri
            }
        } catch (_: Exception) {
            // Catches exceptions from the legacy call, insert, delete or update, so callers only
            // ever see null.
            null
        }
    }

    /** سىستېما ھەمبەھىرلەش تاللىغۇچنى قوزغىتىدۇ */
    fun share(context: Context, uri: Uri) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(
                Intent.createChooser(send, tr("ھەمبەھىرلەش"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            toast(context, tr("ھەمبەھىرلەش مەغلۇپ بولدى"))
        }
    }
}
