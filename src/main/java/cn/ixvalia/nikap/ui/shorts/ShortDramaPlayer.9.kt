package cn.ixvalia.nikap.ui.shorts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LocalTabBarPadding
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.tap

private val LikeRed = Color(0xFFFF2D55)
private val FavoriteYellow = Color(0xFFFFC300)

@Composable
private fun EpisodeSurface(
    movie: Movie, playback: ShortPlayback?, started: Boolean, active: Boolean,
    portraitSource: String, error: String?,
    tapPaused: Boolean, scrubRevealed: Boolean,
    // 沉浸流模式：底部留白按 Tab 栏高度计算，不再叠加导航栏内边距。
    feedMode: Boolean,
    // "完整剧集"入口；为空时不显示。
    onFullEpisode: (() -> Unit)?,
    hearts: List<Heart>, notice: String?,
    liked: Boolean, favorite: Boolean, likeCount: Int, favoriteCount: Int,
    shareCount: Int, commentCount: Int, likeEnabled: Boolean,
    episodeCount: Int,
    onTap: () -> Unit, onDoubleTap: (Offset) -> Unit,
    onLongPress: () -> Unit, onRelease: () -> Unit, onScrub: () -> Unit,
    onLike: () -> Unit, onFavorite: () -> Unit, onShare: () -> Unit,
    onPicker: () -> Unit, onComments: () -> Unit,
    onRetry: () -> Unit, speeding: Boolean,
) {
    // 手势层只在首次组合时挂上，回调通过状态始终取最新值
    val currentOnTap by rememberUpdatedState(onTap)
    // pointerInput(Unit) never restarts, so its lambdas would keep the first callbacks; these
    // wrappers make each gesture call the latest ones.
    val currentOnDoubleTap by rememberUpdatedState(onDoubleTap)
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnRelease by rememberUpdatedState(onRelease)
    Box(
        Modifier.fillMaxSize().background(Color.Black)
    ) {
        // 首帧出来之前先显示封面
        if (playback == null || !playback.firstFrame) {
            // An empty portraitSource falls back to movie.image. If both are empty, no poster is
            // drawn and only the black background shows.
            val poster = portraitSource.ifEmpty { movie.image }
            if (poster.isNotEmpty()) {
                Poster(poster, Modifier.fillMaxSize(), ContentScale.Crop)
            }
        }
        // The video is drawn over the poster, and the poster is dropped once the first frame
        // arrives.
        if (playback != null) VideoSurface(playback)
        // 上下渐变压暗边缘
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.4f),
                    0.5f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.8f),
                )
            )
        )

        // 手势层 OUTSIDE 按钮，让按钮能正常被点
        Box(Modifier.fillMaxSize().pointerInput(Unit) {
            // onPress runs on every press, so onRelease fires when any press ends, including after
            // a tap, a double tap or a long press. That lets a long-press action stop once the
            // finger lifts. This layer sits before the bottom row and progress bar, so those
            // controls, being above it, get pointer events first.
            detectTapGestures(
                onTap = { currentOnTap() }, onDoubleTap = { currentOnDoubleTap(it) },
                onLongPress = { currentOnLongPress() },
                onPress = {
                    tryAwaitRelease()
                    currentOnRelease()
                },
            )
        })

        // 距结尾不足 10 秒
        val finished = playback != null && started &&
            playback.displayDuration > 0.0 &&
            playback.displayDuration - playback.position <= 10.0

        // 沉浸流按 Tab 栏高度留白
        val tabBarPadding = LocalTabBarPadding.current
        // feedMode with an 83dp tab bar pad gives 83 + 63 = 146dp. Otherwise the padding is a
        // fixed 122dp plus navigation-bar insets.
        val bottomPad: Dp = if (feedMode) tabBarPadding + 63.dp else 122.dp

        // 底部：左侧标题，右侧互动按钮列；整体固定为 LTR 布局
        CompositionLocalProvider(androidx.compose.ui.platform.LocalLayoutDirection provides LayoutDirection.Ltr) {
            // 用 weight 把按钮列钉在标题列右侧，不重叠
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 20.dp).padding(bottom = bottomPad)
                    .let { if (feedMode) it else it.navigationBarsPadding() },
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
            // 有完整剧集入口时，标题列只在结尾前 10 秒显示
            val titleShown = onFullEpisode == null || finished
            // titleShown depends on finished, which stays false while displayDuration is 0. So
            // with a full-episode entry the title stays hidden until a duration is known and at
            // most 10 s remain.
            val leftAlpha by animateFloatAsState(
                if (titleShown) 1f else 0f,
                animationSpec = tween(350), label = "title",
            )
            val leftOffset by animateDpAsState(
                if (titleShown) 0.dp else 8.dp,
                animationSpec = tween(350), label = "shift",
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .weight(1f)
                    .graphicsLayer {
                        alpha = leftAlpha
                        // graphicsLayer alpha and translation do not relayout, so the hidden
                        // column still takes its weighted width and the rail does not shift.
                        translationY = leftOffset.toPx()
                    },
            ) {
                Text(
                    movie.title,
                    color = Color.White,
                    fontSize = IosText.body,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = androidx.compose.ui.text.TextStyle(
                        shadow = Shadow(Color(0x80000000), blurRadius = 6f),
                    ),
                )
                // 完整剧集入口胶囊
                if (onFullEpisode != null) {
                    // The tap is attached only while the capsule is shown, because a zero-alpha
                    // graphicsLayer still receives touches.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.12f))
                            .let { if (titleShown) it.tap(onFullEpisode) else it }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Text(tr("تولۇق قىسمى"), color = Cinema.colors.accent, fontSize = IosText.caption, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(4.dp))
                        Icon(NikapIcons.chevronRight, null, Modifier.size(11.dp), tint = Cinema.colors.accent)
                    }
                }
            }
            // 按钮列跟随界面语言的书写方向
            CompositionLocalProvider(
                LocalLayoutDirection provides if (L10n.language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) {
            // This nested provider overrides the outer LTR only for the rail, so its labels follow
            // the UI language while the row order stays fixed.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                RailButton(
                    NikapIcons.heartFill, tr("ياقتۇرۇش"), countText(likeCount),
                    39.dp, if (liked) LikeRed else Color.White, liked,
                    likeEnabled, onLike,
                )
                // 评论按钮需 "comment" 与 "short_comment" 两个开关都打开才显示。
                if (AppConfig.show("comment") && AppConfig.show("short_comment")) {
                    RailButton(
                        FeedIcons.bubbleDots, tr("ئىنكاس"), countText(commentCount),
                        41.dp, onTap = onComments,
                    )
                }
                RailButton(
                    NikapIcons.starFill, tr("ساقلاش"), countText(favoriteCount),
                    49.dp, if (favorite) FavoriteYellow else Color.White,
                    favorite, onTap = onFavorite,
                )
                RailButton(
                    FeedIcons.shareArrow, tr("ھەمبەھىرلەش"), countText(shareCount),
                    40.dp, onTap = onShare,
                )
                // With episodeCount 0 the count line repeats the label instead of showing "0".
                RailButton(
                    FeedIcons.cardStack, tr("قىسىملار"),
                    if (episodeCount == 0) tr("قىسىملار") else tr("{0} قىسىم", episodeCount),
                    44.dp, onTap = onPicker,
                )
            }
            }
            }
        }

        // 底部进度条，播放出错时不显示
        if (playback != null && playback.error == null) {
            // feedMode bottom padding is the tab bar padding minus 8dp, clamped at 0. An 83dp tab
            // bar gives 75dp, and a 4dp tab bar gives 0dp.
            ShortProgressBar(
                playback, scrubRevealed, onScrub,
                Modifier.align(Alignment.BottomCenter).padding(horizontal = 16.dp)
                    .let {
                        // feedMode：底距为 Tab 栏高度减 8dp，不小于 0
                        if (feedMode) it.padding(bottom = (tabBarPadding - 8.dp).coerceAtLeast(0.dp))
                        else it.navigationBarsPadding().padding(bottom = 20.dp)
                    },
            )
        }

        // A playback error takes precedence over the error passed in.
        val err = playback?.error ?: error
        // 中央状态层：未开始时的错误、暂停图标、失败层或加载圈
        Box(Modifier.align(Alignment.Center)) {
            // Only the first matching branch shows. A pre-start error outranks everything, and the
            // play icon outranks a playback error. The spinner shows only on the active page while
            // nothing else applies.
            when {
                // This checks the error parameter alone, not err, and only before playback has
                // started. Later errors fall through to the err branch, which offers purchase or
                // login.
                error != null && !started -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(16.dp)) {
                        Text(error, color = Color.White)
                        Text(tr("قايتا سىنا"), color = Cinema.colors.accent, modifier = Modifier.padding(top = 10.dp).tap(onRetry).padding(8.dp))
                    }
                }
                tapPaused && started && playback != null && !playback.isPlaying ->
                    Icon(NikapIcons.play, null, Modifier.size(62.dp), tint = Color.White.copy(alpha = 0.85f))
                err != null -> Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.padding(24.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.Black.copy(alpha = 0.85f))
                        .padding(20.dp),
                ) {
                    Text(err, color = Color.White, fontSize = 13.sp)
                    if (playback?.needsPurchase == true && AppConfig.show("pay")) {
                        PillButton(
                            tr("ئەزالىق ئېچىش"), Cinema.colors.accent.copy(alpha = 0.28f),
                        ) { Nav.openMembership() }
                    }
                    if (playback?.needsLogin == true) {
                        PillButton(
                            tr("كىرىش"), Color.White.copy(alpha = 0.14f),
                        ) { Nav.openLogin() }
                    }
                    // Retry is hidden whenever purchase is needed. If the "pay" switch is off,
                    // that case shows only the message, plus login when needsLogin is true.
                    if (!(playback?.needsPurchase == true)) {
                        PillButton(tr("قايتا سىنا"), Color.White.copy(alpha = 0.14f), onRetry)
                    }
                }
                active && (playback == null || playback.loading) ->
                    CircularProgressIndicator(Modifier.size(32.dp), color = Color.White, strokeWidth = 2.5.dp)
            }
        }

        // 倍速徽标
        if (speeding) {
            Text(
                "2×", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center).offset(y = (-80).dp)
                    .clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.5f))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
        // Drawn after the other layers, so hearts appear above buttons and overlays.
        HeartBurst(hearts)

        AnimatedVisibility(visible = notice != null, modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(), exit = fadeOut()) {
            // During the fade-out notice is already null, so the text shows empty while fading
            // out.
            Text(notice ?: "", color = Color.White, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.Black.copy(alpha = 0.75f))
                    .padding(12.dp))
        }
    }
}
