package cn.ixvalia.nikap.ui.cast

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.DlnaRenderer
import stubs.StubServer

/** Job 20: cast a series' episodes from its page to the stand-in TV, control it, stop; a preview is refused. */
class CastTest : AppTest() {
    private val tv = "Stand-in TV"

    private fun clickables() = compose.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()

    private fun click(node: SemanticsNode) =
        compose.onAllNodes(SemanticsMatcher("node ${node.id}") { it.id == node.id }, useUnmergedTree = true)[0].performClick()

    private fun bounds(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().first().boundsInRoot

    /** The player's top bar for [title], shown by a tap on the video when hidden. */
    private fun topBar(title: String): androidx.compose.ui.geometry.Rect {
        settle(1_000)
        if (!shown(title)) compose.onRoot().performTouchInput { click(Offset(centerX, 80.dp.toPx())) }
        waitFor(title)
        return bounds(title)
    }

    /** The player's top bar holds, after the title: snapshot, audio only, cast. */
    private fun openCastSheet(title: String) {
        val bar = topBar(title)
        click(clickables().filter { it.boundsInRoot.center.y in bar.top..bar.bottom && it.boundsInRoot.left >= bar.right }
            .sortedBy { it.boundsInRoot.left }[2])
        waitFor("تېلېۋىزوردا قويۇش")
    }

    /** The sheet's play / pause button, left of its stop button, once the TV has answered the last command. */
    private fun tapPlayPause() {
        await("the sheet ready") {
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Disabled), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        val stop = bounds("ئاخىرلاشتۇرۇش")
        click(clickables().filter { it.boundsInRoot.center.y in stop.top..stop.bottom && it.boundsInRoot.right <= stop.left }
            .maxBy { it.boundsInRoot.right })
    }

    /** Until [episode] of the title is loaded on the phone, its player held paused (see [holdPlayers]). */
    private fun phoneHolds(episode: String) = await("episode $episode on the phone") {
        holdPlayers()
        players().any { it.currentMediaItem?.localConfiguration?.uri?.path == "/media/play/204/$episode.mp4" }
    }

    /** The tile of episode [n] in the page's episode grid. */
    private fun tapEpisode(n: Int) {
        val grid = bounds("قىسىملار (10/24)")
        click(compose.onAllNodesWithText("$n", useUnmergedTree = true).fetchSemanticsNodes().first { it.boundsInRoot.top > grid.bottom })
    }

    private fun castLog(path: String) = StubServer.get().requestLog().count { it == "POST gazir-api.example /api/v1/$path -> 200" }

    @Test
    fun castsEpisodesToTheTvAndControlsIt() {
        enter()
        signIn("13900000020")
        tap("كۆك ئاسمان")
        val title1 = "كۆك ئاسمان · 1-قىسىم"
        phoneHolds("204001")

        // The sheet finds the TV over SSDP; casting makes the TV fetch the episode with its pass and play it.
        openCastSheet(title1)
        waitFor(tv)
        assertTrue(shown("Nikap Stubs · DlnaRenderer"))
        tap(tv)
        waitFor("قويۇلۇۋاتىدۇ")
        await("the TV playing episode 1") { DlnaRenderer.state == "PLAYING" }
        assertTrue(DlnaRenderer.uri, DlnaRenderer.uri.startsWith("https://cc.host.example/media/play/204/204001.mp4?vod_pass="))
        assertTrue(StubServer.get().requestLog().any { it.startsWith("GET cc.host.example /media/play/204/204001.mp4?vod_pass=") && it.endsWith("-> 200") })
        await("the TV's duration") { compose.onAllNodesWithText(" / 00:10", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, castLog("member/cast/check"))
        await("the cast log") { castLog("play/cast") == 1 }

        // Pause, seek and play reach the TV; the sheet shows where the TV is.
        tapPlayPause()
        await("the TV paused") { DlnaRenderer.state == "PAUSED_PLAYBACK" }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress), useUnmergedTree = true)[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        waitFor("00:05 / 00:10")
        settle(2_000)
        assertTrue(shown("00:05 / 00:10"))
        tapPlayPause()
        await("the TV playing again") { DlnaRenderer.state == "PLAYING" }

        // Episode 2 on the phone: the sheet warns that the TV plays another one; casting again switches the TV.
        back()
        waitFor("تېلېۋىزوردا قويۇش", present = false)
        tapEpisode(2)
        val title2 = "كۆك ئاسمان · 2-قىسىم"
        phoneHolds("204002")
        openCastSheet(title2)
        waitFor("تېلېۋىزوردا باشقا قىسىم قويۇلۇۋاتىدۇ، يېڭى قىسىمنى قويۇش ئۈچۈن ئۈسكۈنىنى قايتا تاللاڭ.")
        tap(tv)
        await("the TV playing episode 2") { DlnaRenderer.state == "PLAYING" && DlnaRenderer.uri.contains("/204002.mp4?vod_pass=") }
        waitFor("تېلېۋىزوردا باشقا قىسىم قويۇلۇۋاتىدۇ، يېڭى قىسىمنى قويۇش ئۈچۈن ئۈسكۈنىنى قايتا تاللاڭ.", present = false)

        // Stop: the TV stops, the sheet lets it go, and the server has both casts opened and closed.
        tap("ئاخىرلاشتۇرۇش")
        waitFor("قويۇلۇۋاتىدۇ", present = false)
        assertEquals("STOPPED", DlnaRenderer.state)
        await("the cast log closed") { castLog("play/cast/end") == 2 }
        assertEquals(listOf(2, 2), listOf(castLog("member/cast/check"), castLog("play/cast")))

        // Episode 5 is a preview for this member: it is not cast.
        back()
        tapEpisode(5)
        phoneHolds("204005")
        openCastSheet("كۆك ئاسمان · 5-قىسىم")
        tap(tv)
        waitFor("سىناپ كۆرۈشتە تېلېۋىزوردا قويغىلى بولمايدۇ، سېتىۋېلىڭ ياكى ئەزالىق ئېچىڭ.")
        assertEquals(listOf("STOPPED", 2), listOf(DlnaRenderer.state, castLog("member/cast/check")))
    }
}
