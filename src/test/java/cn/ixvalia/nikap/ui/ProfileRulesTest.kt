package cn.ixvalia.nikap.ui

import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.ui.account.LoginPanel
import cn.ixvalia.nikap.ui.account.MembershipPanel
import cn.ixvalia.nikap.ui.notices.NoticeItem
import cn.ixvalia.nikap.ui.notices.NoticeStore
import cn.ixvalia.nikap.ui.profile.YouthMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the profile tab: the youth-mode guardian PIN, the unread notice count, the panels' openers. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    @Test
    fun youthModeTurnsOnAndOffOnlyWithTheGuardianPin() {
        assertFalse(YouthMode.enabled)
        assertFalse(YouthMode.enable("12a4"))
        assertFalse(YouthMode.enable("123"))
        assertFalse(YouthMode.verify("1234"))
        assertTrue(YouthMode.enable("1234"))
        assertTrue(YouthMode.enabled)
        assertTrue(Prefs.bool("gazir.youth.enabled"))
        // A second guardian can't replace the PIN while it is on.
        assertFalse(YouthMode.enable("5678"))
        assertTrue(YouthMode.verify("1234"))
        assertFalse(YouthMode.verify("0000"))
        assertFalse(YouthMode.disable("0000"))
        assertTrue(YouthMode.enabled)
        assertTrue(YouthMode.disable("1234"))
        assertFalse(YouthMode.enabled)
        assertFalse(Prefs.bool("gazir.youth.enabled"))
        assertFalse(YouthMode.verify("1234"))
    }

    @Test
    fun noticeCountAndItems() = runBlocking {
        NoticeStore.set(2)
        NoticeStore.decrement()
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

    @Test
    fun navOpensTheLoginAndMembershipPanels() {
        // The overlays read the panels at the app's start, which sets the openers.
        assertFalse(LoginPanel.shown || MembershipPanel.shown)
        Nav.openLogin()
        Nav.openMembership()
        assertTrue(LoginPanel.shown && MembershipPanel.shown)
        LoginPanel.shown = false
        MembershipPanel.shown = false
    }
}
