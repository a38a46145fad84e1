/*
 * Suspending wrapper around NoticeStore.refresh for callers in this package.
 */
package cn.ixvalia.nikap.ui.profile

import cn.ixvalia.nikap.ui.notices.NoticeStore

internal suspend fun refreshNotices() {
    NoticeStore.refresh()
}
