package cn.ixvalia.nikap.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import cn.ixvalia.nikap.core.Movie

// 页面级导航状态：页面栈与各导航回调。
object Nav {
    /**
     * A snapshot list, so composables reading it recompose on push and back.
     */
    val stack: SnapshotStateList<@Composable () -> Unit> = mutableStateListOf()

    var openMovie: (Movie) -> Unit = {}
    var openSearch: (String) -> Unit = {}
    var openLogin: () -> Unit = {}
    /** 打开会员页。 */
    var openMembership: () -> Unit = {}
    /** 展示个人页。 */
    var showProfile: () -> Unit = {}
    /** 展示首页。 */
    var showHome: () -> Unit = {}

    /** Whether the home side drawer is shown; [openDrawer] opens it and the drawer closes itself. */
    var drawerOpen by mutableStateOf(false)
    fun openDrawer() { drawerOpen = true }

    fun push(page: @Composable () -> Unit) { stack += page }
    /** Pushes the page of [route]. */
    fun push(route: Route) = when (route) {
        is Route.UserProfile -> push { UserProfilePage(route.id) }
    }
    /**
     * Returns false when empty. Otherwise it pops only the top page.
     */
    fun back(): Boolean {
        if (stack.isEmpty()) return false
        stack.removeAt(stack.lastIndex)
        return true
    }
    fun reset() { stack.clear() }
}
