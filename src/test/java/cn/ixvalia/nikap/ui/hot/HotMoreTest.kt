package cn.ixvalia.nikap.ui.hot

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.Nav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

/** Job 12: the hot tab's "more" page (page 1) from the start, as a guest. */
class HotMoreTest : AppTest() {
    private fun uri(p: Player) = p.currentMediaItem!!.localConfiguration!!.uri.toString()

    private fun playing() = players().filter { it.isPlaying }.map(::uri)

    private fun requests(part: String) = StubServer.get().requestLog().count { it.contains(part) }

    /** Whether the page's list holds the row keyed [key]. */
    private fun holds(key: String) = (list().fetchSemanticsNode().config.getOrNull(SemanticsProperties.IndexForKey)?.invoke(key) ?: -1) >= 0

    /** The page's list (the one lazy list that holds the feed rows). */
    private fun list() = compose.onNode(hasScrollToKeyAction() and SemanticsMatcher("the feed list") {
        (it.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke("shortcuts") ?: -1) >= 0
    }, useUnmergedTree = true)

    /** The carousel's filmstrip. */
    private fun strip() = compose.onNode(hasScrollToKeyAction() and SemanticsMatcher("the filmstrip") {
        (it.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke("hot-401") ?: -1) >= 0
    }, useUnmergedTree = true)

    private fun pull(from: Float, to: Float) =
        compose.onRoot().performTouchInput { swipe(Offset(centerX, height * from), Offset(centerX, height * to), 400) }

    private fun back(text: String) {
        back()
        waitFor(text, present = false)
        assertTrue(Nav.stack.isEmpty())
    }

    @Test
    fun carouselShortcutsRowsAndPaging() {
        enter()
        tap("قىزىق نۇقتا")
        waitFor("ھەممەيلەن كۆرۈۋاتىدۇ")

        // The carousel moves on from titles without a clip and plays the first one that has one.
        await("the carousel's clip") { playing() == listOf("https://cc.host.example/media/trailer/201.mp4") }
        assertEquals(0, requests("/play/movies/"))
        // A title picked on its filmstrip opens from the card through the authorize path.
        strip().onChildren().onFirst().performClick()
        await("the carousel on its first title") { players().isEmpty() }
        tap("مىليونېر كۈيئوغۇل")
        await("the title playing") { playing() == listOf("https://cc.host.example/media/play/401/401001.mp4") }
        assertEquals(1, requests("/play/movies/401/episodes/401001/authorize -> 200"))
        back()
        await("back on the page") { Nav.stack.isEmpty() && players().isEmpty() }

        // The shortcuts open their lists.
        tap("ئارتىس")
        waitFor("ئەكبەر ئابلىز")
        back("ئەكبەر ئابلىز")
        tap("توپلام")
        waitFor("بالىلار ئۈچۈن")
        back("بالىلار ئۈچۈن")

        // Rows: the one nearest the spotlight line plays its clip; one without a clip stays still.
        list().performScrollToKey("feed-hot-201")
        await("the row's clip") { playing() == listOf("https://cc.host.example/media/trailer/201.mp4") }
        list().performScrollToKey("feed-hot-402")
        await("no clip") { players().isEmpty() }
        settle(1000)
        assertTrue(players().isEmpty())

        // Load more: the end of the list asks for the second page, whose rows follow.
        assertEquals(0, requests("/v5/catalog/hot?page=2&"))
        list().performScrollToKey("load-more")
        await("page 2") { requests("/v5/catalog/hot?page=2&page_size=30 -> 200") == 1 && holds("feed-hot-422") }
        list().performScrollToKey("feed-hot-422")
        waitFor("ئوت يۈرەك")
        assertEquals(1, requests("/v5/catalog/hot?page=2&"))

        // Pull to refresh: a short pull springs back, a long one loads the first page again.
        list().performScrollToIndex(0)
        settle(1000)
        val firstPages = requests("/v5/catalog/hot?page=1&")
        pull(0.3f, 0.36f)
        settle(2000)
        assertEquals(firstPages, requests("/v5/catalog/hot?page=1&"))
        pull(0.3f, 0.8f)
        await("the refresh") { requests("/v5/catalog/hot?page=1&") == firstPages + 1 }
        await("the first page alone") { !holds("feed-hot-422") }
    }
}
