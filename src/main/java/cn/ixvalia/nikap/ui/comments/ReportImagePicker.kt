package cn.ixvalia.nikap.ui.comments

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Converts the [uris] the picker returned to JPEG bytes and adds them to [images], stopping
 *  once 3 images are held; URIs that cannot be converted are skipped. */
internal suspend fun pickReportImages(
    uris: List<Uri>,
    images: SnapshotStateList<PickedImage>,
    context: Context,
) {
    for (uri in uris) {
        // Checked before each add, so 2 held images plus 4 picked leaves 3.
        if (images.size >= 3) break
        // A null conversion adds nothing and does not count toward the limit.
        CommentUpload.jpeg(context, uri)?.let { images.add(PickedImage(uri, it)) }
    }
}
