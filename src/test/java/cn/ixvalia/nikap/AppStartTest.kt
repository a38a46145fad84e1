package cn.ixvalia.nikap

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.ixvalia.nikap.core.Consent
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.profile.PrivacyGate
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

/** The app from MainActivity, driven as a user does, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    init { StubServer.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Steps the clock and lets the server answer until [text] is on screen (or gone, with [present] false). */
    private fun waitFor(text: String, present: Boolean = true) {
        repeat(150) {
            compose.mainClock.advanceTimeBy(250)
            compose.waitForIdle()
            if (shown(text) == present) return
            Thread.sleep(100)
        }
        fail("'$text' ${if (present) "never showed" else "never left"}")
    }

    private fun tap(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()

    /** Agrees to the privacy terms (unless this process already did) and closes the one-time youth-mode prompt. */
    private fun enter() {
        if (!PrivacyGate.agreed) {
            waitFor("允许")
            tap("允许")
        }
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
        if (shown("بىلدىم")) tap("بىلدىم")
        waitFor("بىلدىم", present = false)
    }

    @Test
    fun firstStartAsksForConsentThenShowsTheCatalogue() {
        PrivacyGate.withdraw()
        waitFor("个人信息保护提示")
        assertFalse(Consent.agreed)
        tap("允许")
        waitFor("个人信息保护提示", present = false)
        assertTrue(Consent.agreed)
        waitFor("قۇملۇق بۈركۈتى")
    }

    @Test
    fun eachTabOpensItsScreen() {
        enter()
        tap("قىسقا فىلىم")
        waitFor("تولۇق قىسمى")
        tap("قىزىق نۇقتا")
        waitFor("ھەممەيلەن كۆرۈۋاتىدۇ")
        tap("مېنىڭ")
        waitFor("ساقلىغانلىرىم")
        tap("باش بەت")
        waitFor("تەۋسىيە كىنولار")
    }

    @Test
    fun aPosterOpensItsPageAndBackReturns() {
        enter()
        waitFor("قۇملۇق بۈركۈتى")
        tap("قۇملۇق بۈركۈتى")
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.", present = false)
        assertTrue(Nav.stack.isEmpty())
        assertTrue(shown("تەۋسىيە كىنولار"))
    }
}
