package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.Stable

/** 外部控制状态。 */
@Stable
class PlayerChrome(
    val title: String = "",
    val fullScreen: Boolean = false,
    val onBack: (() -> Unit)? = null,
    val onFullScreen: (() -> Unit)? = null,
    val onCast: (() -> Unit)? = null,
    val onPiP: (() -> Unit)? = null,
    /** 下一集。 */
    val onNext: (() -> Unit)? = null,
    /** 选集。 */
    val onEpisodes: (() -> Unit)? = null,
    /** 分享。 */
    val onShare: (() -> Unit)? = null,
    /** 看片房开关；watchPartyActive=已开。 */
    val onWatchParty: (() -> Unit)? = null,
    val watchPartyActive: Boolean = false,
    /** VIP 入口。 */
    val onVIP: (() -> Unit)? = null,
    /** 海报。 */
    val poster: String = ""
)
