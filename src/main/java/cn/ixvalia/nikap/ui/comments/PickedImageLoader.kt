/*
 * Converts a picked image Uri to JPEG bytes through CommentUpload.jpeg and stores the pair in a
 * Compose state. When the conversion returns null, the state is left unchanged.
 */
package cn.ixvalia.nikap.ui.comments

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun loadPickedImage(context: Context, uri: Uri, image: MutableState<Pair<Uri, ByteArray>?>) {
    val bytes = CommentUpload.jpeg(context, uri) ?: return
    image.value = uri to bytes
}

/**
 * Does the same as loadPickedImage, packaged as a suspend lambda object.
 */
private class PickedImageLoader(
    private val context: Context,
    private val uri: Uri,
    private val image: MutableState<Pair<android.net.Uri, ByteArray>?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val bytes = CommentUpload.jpeg(context, uri)
        if (bytes != null) image.value = uri to bytes
    }
}
