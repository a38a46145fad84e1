package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.MovieFeed

/** 按 onlyCollections、feed 与筛选键值拉取浏览数据 */
internal suspend fun browseLoad(onlyCollections: Boolean, feed: MovieFeed, key: Map<String, String>) =
    loadBrowse(onlyCollections, feed, key)
