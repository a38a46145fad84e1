package cn.ixvalia.nikap.ui.hot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import cn.ixvalia.nikap.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

/** Job 11: the hot tab's full-screen feed (page 0) from the start, as a guest. */
class HotFeedTest : AppTest() {
    private fun player() = players().single()

    private fun uri(p: Player) = p.currentMediaItem!!.localConfiguration!!.uri.toString()

    /** Until the card on screen plays [url]. */
    private fun plays(url: String) =
        await("$url playing") { players().singleOrNull()?.let { it.isPlaying && uri(it) == url } == true }

    private fun authorized(movie: Int) =
        StubServer.get().requestLog().filter { it.contains("/play/movies/$movie/episodes/") && it.contains("/authorize -> 200") }

    private fun root(x: Float, y: Float) = compose.onRoot().performTouchInput { click(Offset(width * x, height * y)) }

    private fun swipeToNext() = compose.onRoot().performTouchInput {
        swipe(Offset(centerX, height * 0.45f), Offset(centerX, height * 0.1f), 200)
    }

    /** Pauses the card with a tap at ([x], [y]) of the screen, seeks its bar to [fraction] and plays on. */
    private fun seek(x: Float, y: Float, fraction: Float) {
        root(x, y)
        await("the paused bar's times") { clocks().size == 2 }
        val (start, end) = clocks().sortedBy { it.left }
        val px = compose.density.density
        compose.onRoot().performTouchInput { click(Offset(start.left + fraction * (end.right - start.left), end.bottom + 26 * px)) }
        settle()
    }

    private fun clocks() = compose.onAllNodes(SemanticsMatcher("a clock") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d\\d:\\d\\d:\\d\\d").matches(it.text) }
    }, useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot }

    @Test
    fun cardsAuthorizeAndPlayWithTheirControls() {
        enter()
        tap("قىزىق نۇقتا")
        waitFor("ھەممەيلەن كۆرۈۋاتىدۇ")
        tap("تەۋسىيە")

        // The first card authorizes its title's first episode and plays the address the server gave.
        plays("https://cc.host.example/media/play/401/401001.mp4")
        assertEquals(1, authorized(401).size)

        // Mute and back, for every card.
        compose.onAllNodesWithContentDescription("ئاۋازنى ئېتىش").onFirst().performClick()
        await("muted") { player().volume == 0f }
        compose.onAllNodesWithContentDescription("ئاۋازنى ئېچىش").onFirst().performClick()
        await("sound on") { player().volume == 1f }

        // A long press plays at twice the speed while held.
        compose.onRoot().performTouchInput { down(Offset(centerX, height * 0.3f)) }
        await("2x") { player().playbackParameters.speed == 2f && shown("2X ▶▶") }
        compose.onRoot().performTouchInput { up() }
        await("1x") { player().playbackParameters.speed == 1f && !shown("2X ▶▶") }

        // A tap pauses; the bar then seeks where it is touched.
        seek(0.5f, 0.3f, 0.5f)
        assertFalse(player().playWhenReady)
        assertEquals(5000.0, player().currentPosition.toDouble(), 400.0)
        root(0.5f, 0.3f)
        await("playing on") { player().isPlaying }

        // The next card authorizes its own title; a card with a trailer plays it without authorizing.
        swipeToNext()
        plays("https://cc.host.example/media/play/402/402001.mp4")
        swipeToNext()
        plays("https://cc.host.example/media/trailer/201.mp4")
        assertTrue(authorized(201).isEmpty())

        // The collection sheet lists the titles of the card's collection; a pick moves the feed there.
        tap("توپلام |")
        waitFor("ئانارخان")
        assertTrue(shown("يىپەك يولى توپلىمى"))
        tap("قەشقەر ناخشىسى")
        plays("https://cc.host.example/media/trailer/106.mp4")
        assertFalse(shown("ئانارخان"))

        // A VIP film gives a guest a preview: it stops at its end and offers the full title.
        swipeToNext()
        plays("https://cc.host.example/media/trailer/203.mp4")
        swipeToNext()
        plays("https://cc.host.example/media/play/103/103001.mp4")
        assertEquals(1, authorized(103).size)
        assertFalse(shown("تولۇق قىسمىنى كۆرۈڭ"))
        val preview = player()
        seek(0.5f, 0.5f, 0.97f)
        root(0.5f, 0.5f)
        waitFor("تولۇق قىسمىنى كۆرۈڭ")
        assertFalse(preview.isPlaying)
        assertTrue(players().isEmpty())
        tap("تولۇق قىسمىنى كۆرۈڭ")
        waitFor("ئالەم پاراخوتىنىڭ ئاخىرقى سەپىرى.")
    }
}
