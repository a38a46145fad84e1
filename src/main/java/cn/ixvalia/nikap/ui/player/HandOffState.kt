package cn.ixvalia.nikap.ui.player

import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.shorts.ShortPlayback

/**
 * 交接给小窗的影片、播放器与海报。
 */
internal class HandOffState {
    /** 交接的影片 */
    var movie: Movie? = null
    /** 交接的播放器 */
    var playback: ShortPlayback? = null

    /** 海报地址 */
    var poster: String = ""
}
