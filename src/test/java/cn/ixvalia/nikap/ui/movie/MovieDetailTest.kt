package cn.ixvalia.nikap.ui.movie

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import cn.ixvalia.nikap.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 17: the movie page from MainActivity against the replacement server. */
class MovieDetailTest : AppTest() {
    @Test
    fun moviePageShowsPlaysAndGates() {
        // While a video plays the page's danmaku layer asks for every frame: the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        enter()

        // A film: its info, and its one episode plays from the address the server authorized.
        tap("قۇملۇق بۈركۈتى")
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.")
        waitFor("8.4 · 2023 · جۇڭگو · كىنو · ھەرىكەت")
        assertEquals("101001", playingEpisode())
        // Leaving while it plays hands the video to the floating window, closed here.
        back()
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.", present = false)
        await("the floating window") { compose.onAllNodesWithContentDescription("تاقاش", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("تاقاش", useUnmergedTree = true).onLast().performClick()
        await("the floating window closing") { players().isEmpty() }

        // A series: its twelve episodes; at the end of the first the second follows.
        openSilkRoad()
        assertTrue(shown("كارۋان باشلىقىنىڭ ئۇزۇن سەپىرى."))
        assertEquals("201001", playingEpisode())
        val first = players().single()
        compose.runOnUiThread { first.seekTo(first.duration - 300) }
        await("the second episode") { runCatching { playingEpisode() == "201002" }.getOrDefault(false) }

        // The second season replaces the page; its locked episode asks a guest to sign in.
        tapTop("2-پەسىل")
        waitFor("قىسىملار (6)")
        assertTrue(shown("يىپەك يولى ھېكايىسى 2"))
        assertEquals("206001", playingEpisode())
        tapTop("3")
        await("the sign-in prompt") { shown("ئاۋۋال كىرىڭ") }
        tapTop("كىرىش")
        closeLogin()
        tapTop("1-پەسىل")
        waitFor("قىسىملار (12)")

        // A guest's like asks for sign-in and reaches nothing; a member's like and favourite reach the server and show.
        tapTop("ياقتۇرۇش")
        closeLogin()
        assertEquals(0, posted("member/like/toggle"))
        signIn("13900150017")
        settle(1000)
        tapTop("ياقتۇرۇش")
        waitFor("ياقتۇرۇلدى")
        tapTop("ساقلاش")
        waitFor("ساقلاندى")
        assertEquals(1, posted("member/like/toggle"))
        assertEquals(1, posted("member/favorites/toggle"))

        // Danmaku: an empty line is not sent; a written one reaches the server and flies over the video.
        playingEpisode()
        showControls()
        val input = compose.onAllNodes(hasSetTextAction() and hasAnySibling(hasText("بەرگۈ يېزىڭ…")), useUnmergedTree = true).onFirst()
        input.performImeAction()
        settle(500)
        assertEquals(0, posted("member/comments"))
        input.performTextInput("كارۋان ياشىسۇن")
        input.performImeAction()
        await("the danmaku posted and flying") {
            posted("member/comments") == 1 && compose.onAllNodes(hasText("كارۋان ياشىسۇن") and hasSetTextAction().not(), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }

        // Quality: the host decodes no track, so the sheet offers no choice to gate.
        showControls()
        tap("ئېنىقلىق")
        waitFor("بۇ سىننىڭ پەقەت بىرلا ئېنىقلىقى بار")
    }
}
