package cn.ixvalia.nikap.ui

import cn.ixvalia.nikap.ui.notices.NoticeItem
import cn.ixvalia.nikap.ui.notices.NoticeStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the profile tab the UI tests don't reach: the unread count's bounds and badge text, notice fields in their other forms. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @Test
    fun noticeCountAndItems() = runBlocking {
        NoticeStore.set(1)
        NoticeStore.decrement()
        NoticeStore.decrement()
        assertEquals(0, NoticeStore.unread)
        NoticeStore.set(-3)
        assertEquals(0, NoticeStore.unread)
        assertEquals("99", NoticeStore.badgeText(99))
        assertEquals("99+", NoticeStore.badgeText(100))
        NoticeStore.set(5)
        // Logged out there is nothing unread, and no request is made.
        NoticeStore.refresh()
        assertEquals(0, NoticeStore.unread)
        val item = NoticeItem.from(mapOf("id" to 7.0, "is_read" to 1, "title" to "t", "created_at" to "1700000000", "link_type" to "movie", "link_value" to "42"))
        assertEquals(NoticeItem("7", true, "t", "", 1_700_000_000L, "movie", "42"), item)
        assertFalse(NoticeItem.from(mapOf("id" to "8", "read" to false)).read)
    }
}
