/*
 * Suspending wrapper that delegates to the given playback's resume.
 */
package cn.ixvalia.nikap.ui.shorts

/** 恢复播放。 */
private suspend fun resumePlayback(playback: ShortPlayback) {
    playback.resume()
}
