/*
 * Reacts to trailer player events. On the first READY it may seek to a saved position, clears
 * loading, applies the chosen speed and starts playback. prepared is shared with the caller and
 * keeps that setup to a single run even if READY recurs. ENDED clears the saved progress, and an
 * error clears loading and sets a message passed through tr.
 */
package cn.ixvalia.nikap.ui.player

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import cn.ixvalia.nikap.core.tr
import kotlin.jvm.internal.Ref

internal class TrailerPlayerListener(
    private val prepared: Ref.BooleanRef,
    private val player: ExoPlayer,
    private val movieId: String,
    private val url: String,
    private val resumedAt: MutableState<Double?>,
    private val loading: MutableState<Boolean>,
    private val rate: MutableFloatState,
    private val error: MutableState<String>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY && !prepared.element) {
            prepared.element = true
            // Example: a 60000 ms duration is 60.0 s, so a saved 50.0 s is applied (50 < 55) but a
            // saved 57.0 s is ignored.
            val dur = player.duration
            // 续播位置：仅在时长已知且距结尾超过 5 秒时跳转
            TrailerProgress.position(movieId, url)
                ?.takeIf { dur != C.TIME_UNSET && it < dur / 1000.0 - 5.0 }
                ?.let { sec ->
                    resumedAt.value = sec
                    // Progress is kept in seconds while seekTo takes milliseconds, so 12.5 s
                    // becomes 12500.
                    player.seekTo((sec * 1000).toLong())
                }
            loading.value = false
            player.setPlaybackSpeed(rate.floatValue)
            player.play()
        }
        if (state == Player.STATE_ENDED) {
            // 放完了清掉续播记录
            TrailerProgress.clear(movieId)
            resumedAt.value = null
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        loading.value = false
        this.error.value = tr("سىننى قويالمىدى، كېيىن قايتا سىناڭ.")
    }
}
