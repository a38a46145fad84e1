package cn.ixvalia.nikap.ui.comments

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

private suspend fun loadPickedImage(context: Context, uri: Uri, image: MutableState<Pair<Uri, ByteArray>?>) {
    // A null result leaves the previously picked image in place.
    val bytes = CommentUpload.jpeg(context, uri) ?: return
    image.value = uri to bytes
}
