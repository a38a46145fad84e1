package cn.ixvalia.nikap

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.ui.Nav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

/** The start (job 1): the four tabs, each playing or showing its page, a pushed page and back. */
class AppStartTest : AppTest() {
    // A config that turns every tab off: the bar fails open and shows them all.
    init { listOf("home", "shorts", "browse", "profile").forEach { StubServer.get().setSite("config.features.tab_$it", false) } }

    @Test
    fun startShowsEachTabAndAPushedPage() {
        enter()
        waitFor("قۇملۇق بۈركۈتى")
        assertFalse(AppConfig.show("tab_home"))
        assertTrue(listOf("باش بەت", "قىسقا فىلىم", "قىزىق نۇقتا", "مېنىڭ").all(::shown))

        tap("قىزىق نۇقتا")
        waitFor("ھەممەيلەن كۆرۈۋاتىدۇ")
        tap("تەۋسىيە")
        playsAuthorizedVideo()
        // A tap just inside the edge of a tab's cell selects that tab, not its neighbour.
        val labels = listOf("باش بەت", "قىسقا فىلىم", "قىزىق نۇقتا", "مېنىڭ").map { compose.onAllNodesWithText(it, useUnmergedTree = true).onFirst().fetchSemanticsNode().boundsInRoot.center }
        val cell = (labels.maxOf { it.x } - labels.minOf { it.x }) / 3
        compose.onRoot().performTouchInput { click(Offset(labels[1].x - cell / 2 + 2.dp.toPx(), labels[1].y)) }
        waitFor("تولۇق قىسمى")
        playsAuthorizedVideo()
        tap("مېنىڭ")
        waitFor("ساقلىغانلىرىم")
        assertEquals(emptyList<Player>(), players().filter { it.isPlaying })
        tap("تەڭشەك")
        waitFor("ئابونتلار كېلىشىمى")
        back()
        waitFor("ئابونتلار كېلىشىمى", present = false)
        assertTrue(Nav.stack.isEmpty())
        tap("باش بەت")
        waitFor("تەۋسىيە كىنولار")

        tap("قۇملۇق بۈركۈتى")
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.")
        back()
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.", present = false)
        assertTrue(Nav.stack.isEmpty())
        assertTrue(shown("تەۋسىيە كىنولار"))
    }
}
