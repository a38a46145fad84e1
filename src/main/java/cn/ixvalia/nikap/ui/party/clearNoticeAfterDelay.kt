/*
 * Clears the notice after four seconds, unless a newer notice has replaced it.
 */
package cn.ixvalia.nikap.ui.party

import kotlinx.coroutines.delay

internal suspend fun clearNoticeAfterDelay(notice: String) {
    delay(4000)
    if (WatchParty.notice == notice) WatchParty.notice = null
}
