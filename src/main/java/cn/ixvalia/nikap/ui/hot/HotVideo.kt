package cn.ixvalia.nikap.ui.hot

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import cn.ixvalia.nikap.core.PlayPass
import java.util.Locale

class HotVideo(
    context: Context,
    url: String,
    loop: Boolean,
    playPass: String? = null,
) {
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(
                DefaultHttpDataSource.Factory()
                    .setUserAgent("Gazir-Android/1.0.0")
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(PlayPass.headers(playPass)),
            ),
        )
        .build()

    var aspect by mutableStateOf<Float?>(null)
        private set
    var rendered by mutableStateOf(false)
        private set
    var playing by mutableStateOf(false)
        private set
    var buffering by mutableStateOf(true)
        private set
    var failed by mutableStateOf(false)
        private set
    var ended by mutableStateOf(false)
        private set
    // 记录调用方是否希望播放，与播放器的实际状态分开保存。
    var wantsPlay = true
    var muted = false
        set(value) {
            field = value
            player.volume = if (value) 0f else 1f
        }

    private val listener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) {
                // Applies pixel aspect ratio, e.g. 1440×1080 at ratio 1.333 gives 1.78; zero sizes
                // are skipped so the last aspect is kept.
                aspect = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
            }
        }

        override fun onRenderedFirstFrame() {
            rendered = true
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playing = isPlaying
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // IDLE also counts as buffering, matching the initial true before the first state
            // callback.
            buffering = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
            ended = playbackState == Player.STATE_ENDED
        }

        override fun onPlayerError(error: PlaybackException) {
            failed = true
        }
    }

    init {
        player.addListener(listener)
        // The query is dropped and Locale.US used, so "A.M3U8?t=1" still matches without
        // locale-dependent case rules.
        val lowerUrl = url.substringBefore('?').lowercase(Locale.US)
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(url)
                .apply {
                    // 去掉查询串后以 .m3u8 结尾时显式标为 HLS。
                    if (lowerUrl.endsWith(".m3u8")) setMimeType("application/x-mpegURL")
                }
                .build(),
        )
        // With REPEAT_MODE_ONE the player restarts instead of ending, so ended stays false.
        player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        player.prepare()
    }

    fun release() {
        // The listener comes off before release; the instance must not be used afterwards.
        player.removeListener(listener)
        player.release()
    }

    fun play() {
        wantsPlay = true
        player.play()
    }

    fun pause() {
        wantsPlay = false
        player.pause()
    }
}
