package cn.ixvalia.nikap.ui.player

import cn.ixvalia.nikap.ui.shorts.ShortPlayback

/** 恢复小窗播放器的播放。 */
internal suspend fun resumePlayback(playback: ShortPlayback) = playback.resume()
