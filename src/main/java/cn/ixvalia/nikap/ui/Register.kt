/*
 * Wires the real tab pages and first-level navigation. It sets the home page directly, hands the
 * other tabs to their own register functions, and then installs Nav.openMovie and Nav.openSearch.
 * It must run before Screens is read, or the placeholder pages stay in place.
 */
package cn.ixvalia.nikap.ui

import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.ui.account.LocalLibrary
import cn.ixvalia.nikap.ui.hot.registerHot
import cn.ixvalia.nikap.ui.movie.MovieDetailScreen
import cn.ixvalia.nikap.ui.profile.registerProfile
import cn.ixvalia.nikap.ui.search.SearchScreen
import cn.ixvalia.nikap.ui.shorts.openShortDrama
import cn.ixvalia.nikap.ui.shorts.registerShorts

/** 注册各 tab 真页面与一级导航，把真屏幕塞进 [Screens]。 */
fun registerScreens() {
    // 推荐页
    Screens.home = { HomePage() }
    // 短剧
    registerShorts()
    // 大厅
    registerHot()
    // 会员 + 设置
    registerProfile()

    // 一级 push 导航执行体
    Nav.openMovie = { m ->
        LocalLibrary.visit(m)
        // 按分类路由：type == 2 走短剧播放器，其余走剧集详情。
        if (m.type == 2) openShortDrama(m, m.resumeEpisodeId)
        else Nav.push { MovieDetailScreen(m, m.resumeEpisodeId) }
    }
    // A search pushes a SearchScreen built from the query q.
    Nav.openSearch = { q -> Nav.push { SearchScreen(q) } }
}
