package cn.ixvalia.nikap

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.ads.AdStore
import cn.ixvalia.nikap.ui.ads.PopupState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Ads (job 4): the home strip's items and targets, the image splash, the "once" popup, the video splash. */
class AdsTest : AppTest() {
    private val popupShown = "gazir.ad.2.1"

    /** Taps the home strip's ad; returns its target: the address it opened outside, or the id of the title it pushed. */
    private fun openStripAd(): String {
        await("one strip ad") { compose.onAllNodes(hasText("ئېلان"), useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
        tap("ئېلان")
        settle()
        shadowOf(compose.activity.application).nextStartedActivity?.let { return it.dataString!! }
        waitFor("يامغۇرلۇق كۈندە باشلانغان دوستلۇق.")
        back()
        await("back home") { Nav.stack.isEmpty() }
        return "203"
    }

    @Test
    fun splashesPopupAndStripFollowTheirRules() {
        enter()
        assertTrue(Prefs.long(popupShown) > 0)
        // The strip turns every five seconds; its two ads open an address and a title.
        val first = openStripAd()
        var second = first
        repeat(8) { if (second == first) { settle(1_000); second = openStripAd() } }
        assertEquals(setOf("https://share.app.example/promo", "203"), setOf(first, second))

        // The next day, in a new process: the image splash counts down and skips; the "once" popup stays away.
        Prefs.putLong(popupShown, Prefs.long(popupShown) - 86_400_000)
        PopupState.decided = false
        (AdStore::class.java.getDeclaredField("shownThisRun").apply { isAccessible = true }.get(AdStore) as MutableSet<*>).clear()
        restart()
        waitFor("ئاتلاش 5")
        waitFor("ئاتلاش 4")
        tap("ئاتلاش 4")
        waitFor("ئاتلاش 4", present = false)
        await("the popup decided") { PopupState.decided }
        settle(5_000)
        assertTrue(compose.onAllNodesWithContentDescription("ياپماق").fetchSemanticsNodes().isEmpty())

        // The next start shows the video splash: no skip, and a tap opens its short drama.
        restart()
        waitFor("6")
        assertFalse(shown("ئاتلاش"))
        compose.onRoot().performClick()
        waitFor("1-قىسىم")
        assertTrue(compose.onAllNodesWithContentDescription("قىسقا فىلىم تىزىملىكىگە قايتىش").fetchSemanticsNodes().isNotEmpty())
        assertEquals(listOf("401", "401001"), playsAuthorizedVideo())
    }
}
