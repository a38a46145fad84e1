package cn.ixvalia.nikap.ui.comments

import android.net.Uri

/** A user-picked image and its bytes. */
private class PickedImage(val uri: Uri, val data: ByteArray)
