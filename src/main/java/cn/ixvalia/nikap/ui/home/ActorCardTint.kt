package cn.ixvalia.nikap.ui.home

import androidx.compose.ui.graphics.Color
import coil3.request.ImageResult
import coil3.request.SuccessResult
import coil3.toBitmap

/** Tint colours derived from a successfully loaded actor image. */
internal suspend fun actorCardTint(result: ImageResult): Pair<Color, Color> =
    tintOf((result as SuccessResult).image.toBitmap())
