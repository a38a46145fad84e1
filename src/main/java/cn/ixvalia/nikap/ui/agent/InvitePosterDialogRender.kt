/*
 * Builds the invite poster bitmap for a link through PosterRenderer.invite.
 */
package cn.ixvalia.nikap.ui.agent

import android.content.Context
import android.graphics.Bitmap

private suspend fun renderInvitePoster(context: Context, link: String): Bitmap = PosterRenderer.invite(context, link)
