package cn.ixvalia.nikap.ui.comments

import android.net.Uri

/** A user-picked image and its bytes. */
internal class PickedImage(val uri: Uri, val data: ByteArray)
