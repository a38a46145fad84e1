package cn.ixvalia.nikap.ui.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.leave
import cn.ixvalia.nikap.ui.pageTexts
import cn.ixvalia.nikap.ui.requests
import cn.ixvalia.nikap.ui.tapLast
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.StubServer

/** Job 10: daily check-in from the home top bar, against the replacement server. */
class CheckInTest : AppTest() {
    private fun claims() = requests().count { it.startsWith("POST gazir-api.example /api/v1/member/checkin -> 200") }

    /** Opens check-in from the top bar and waits for the member's points, [points]. */
    private fun visit(points: Int) {
        tap("يوقلىما")
        await("$points points, today's card claimed") { pageTexts().containsAll(listOf("$points", "بۈگۈن يوقلىما قىلىندى")) }
    }

    @Test
    fun checkInShowsBehindItsFlagClaimsOnceADayAndAsksGuestsToSignIn() {
        enter()
        // The server's config turns the entry on.
        waitFor("يوقلىما")

        // A guest is offered sign-in.
        tap("يوقلىما")
        await("the sign-in prompt") { "كىرگەندىن كېيىن يوقلىما قىلالايسىز." in pageTexts() }
        tapLast("كىرىش")
        waitFor("ئابونتلار كېلىشىمى")
        // Closed by a tap on its scrim (back would pop the page under it instead).
        compose.onRoot().performTouchInput { click(Offset(centerX, 60f)) }
        waitFor("ئابونتلار كېلىشىمى", present = false)
        leave()
        assertEquals(0, claims())

        // A member's first visit claims today's card (10 coins) once; a second visit the same day adds nothing.
        signIn("13800000077")
        visit(10)
        assertEquals(1, claims())
        waitFor("+10 نومۇر")
        leave()
        visit(10)
        leave()
        assertEquals(1, claims())
        // The next day claims the week's second card.
        StubServer.get().advanceClock(86_400)
        visit(20)
        assertEquals(2, claims())
        leave()

        // Turned off in the config, the entry goes on the next refresh.
        StubServer.get().setSite("config.features.checkin", false)
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performTouchInput { swipeDown() }
        waitFor("يوقلىما", present = false)
    }
}
