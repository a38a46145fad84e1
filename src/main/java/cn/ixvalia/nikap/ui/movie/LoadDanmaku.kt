package cn.ixvalia.nikap.ui.movie

import cn.ixvalia.nikap.ui.shorts.ShortPlayback

/** 按当前视频 id 加载弹幕。 */
suspend fun loadDanmaku(feed: DanmakuFeed, playback: ShortPlayback) = feed.load(playback.movieId)
