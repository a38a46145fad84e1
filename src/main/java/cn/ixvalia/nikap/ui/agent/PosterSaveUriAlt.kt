/*
 * Stores the invite poster bitmap in the gallery under the given name via ImageExport, returning
 * the Uri, or null.
 */
package cn.ixvalia.nikap.ui.agent

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

private suspend fun saveInvitePosterToGallery(context: Context, bitmap: Bitmap, name: String): Uri? = ImageExport.saveToGallery(context, bitmap, name)
