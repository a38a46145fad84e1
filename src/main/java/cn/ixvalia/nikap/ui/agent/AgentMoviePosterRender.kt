/*
 * Downloads the image and renders a movie poster bitmap through PosterRenderer, returning null if
 * either step throws.
 */
package cn.ixvalia.nikap.ui.agent

import android.content.Context
import android.graphics.Bitmap

internal fun renderMoviePoster(context: Context, title: String, image: String, score: String, subtitle: String, link: String): Bitmap? =
    runCatching { PosterRenderer.movie(context, title, PosterRenderer.download(image), score, subtitle, link) }.getOrNull()
