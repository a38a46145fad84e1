package cn.ixvalia.nikap.ui

import androidx.compose.runtime.Composable

/** 当前主题的配色入口。 */
object Cinema {
    val colors: CinemaColors
        /**
         * Composable getter that reads localCinema.current, so it is only usable during
         * composition.
         */
        @Composable get() = localCinema.current
}
