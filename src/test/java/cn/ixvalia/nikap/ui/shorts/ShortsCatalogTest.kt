/*
 * Drives the app's shorts tab from launch against the stub server: it plays a banner's drama,
 * opens the ranking list, pages the catalogue's grid and checks the resume card after a member
 * watches something. The helpers all poll or query shared state rather than return values: `plays`
 * watches the single media player, `requests` counts entries in the stub server's request log, and
 * `grids` finds lazy grids through their key-to-index semantics. The request log is kept for the
 * whole test, so every count taken later includes the requests made by earlier steps.
 */
package cn.ixvalia.nikap.ui.shorts

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.Nav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import stubs.StubServer

/** Job 15: the shorts tab's catalogue from the start. */
class ShortsCatalogTest : AppTest() {
    /**
     * True only when exactly one player exists, it is playing, and its current item's URI equals
     * url; with no player or with several, the condition is false.
     */
    private fun plays(url: String) = await("$url playing") {
        players().singleOrNull()?.let { it.isPlaying && it.currentMediaItem?.localConfiguration?.uri.toString() == url } == true
    }

    /**
     * Counts log lines that contain part anywhere, so a part without " -> 200" also counts
     * requests that got another status.
     */
    private fun requests(part: String) = StubServer.get().requestLog().count { it.contains(part) }

    /** The lazy grid that holds the item keyed [key]. */
    private fun grids(key: Any) = compose.onAllNodes(hasScrollToKeyAction() and SemanticsMatcher("holds $key") {
        (it.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke(key) ?: -1) >= 0
    }, useUnmergedTree = true)

    /**
     * Several lazy containers can hold the same key, so this takes the first in semantics order.
     */
    private fun grid(key: Any) = grids(key).onFirst()

    /**
     * The catalogue is the base screen, where the navigation stack is empty.
     */
    private fun close() {
        back()
        await("back on the catalogue") { Nav.stack.isEmpty() }
    }

    @Test
    fun bannersGenresGridPagesAndTheResumeCard() {
        enter()
        tap("قىسقا فىلىم")
        waitFor("تولۇق قىسمى")
        tap("تېخىمۇ كۆپ")
        waitFor("سۈزگۈچ")

        // The banner (the server's shorts channel) opens its drama in the player.
        await("the banners") { ShortsStore.banners.map { it.id } == listOf("401", "402") }
        // The first horizontally scrolling node is taken as the banner carousel; clicking its
        // centre opens the banner shown first, 401, whose first episode has id 401 * 1000 + 1 =
        // 401001.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange), useUnmergedTree = true)
            .onFirst().performClick()
        plays("https://cc.host.example/media/play/401/401001.mp4")
        close()

        // A genre card opens its list: here the ranking, the server's short dramas by views.
        tap("تىزىملىك")
        // The ranking screen sits one level above the catalogue, hence a stack size of exactly 1.
        await("the ranking") { Nav.stack.size == 1 && grids("401").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, requests("/v5/catalog/lists?page=1&sort=hot&type=2 -> 200"))
        // IndexForKey maps a key to its position, so mapping 401, 402 and 403 to 0, 1, 2 checks
        // the ranking order.
        val rank = grid("401").fetchSemanticsNode().config[SemanticsProperties.IndexForKey]
        assertEquals(listOf(0, 1, 2), listOf("401", "402", "403").map(rank))
        close()

        // The waterfall grid pages on too.
        assertEquals(0, requests("/v5/catalog/lists?page=2&type=2"))
        // The assertion above shows page 2 was not requested yet; scrolling near the end of page 1
        // should fetch it, and m-422 only exists once that page has arrived.
        grid("genres").performScrollToKey("m-420")
        await("the grid's second page") { requests("/v5/catalog/lists?page=2&type=2 -> 200") == 1 && grids("m-422").fetchSemanticsNodes().isNotEmpty() }
        grid("genres").performScrollToKey("m-422")
        waitFor("ئوت يۈرەك")

        // A member's catalogue has no resume card until a drama was watched; after one, a refresh shows it.
        signIn("13900000015")
        // The member's catalogue load is marked by its one history request; the settle gives it
        // time to render before the resume card's absence is checked.
        await("the member's catalogue") { requests("GET gazir-api.example /api/v1/member/history -> 200") == 1 }
        settle(500)
        assertFalse(shown("داۋاملىق كۆرۈش"))
        // The grid is still scrolled to m-422 and has to return to the top first.
        grid("genres").performScrollToIndex(0)
        tap("ئاخىرقى پۇرسەت")
        plays("https://cc.host.example/media/play/403/403001.mp4")
        back()
        await("the progress saved") { requests("POST gazir-api.example /api/v1/play/progress -> 200") == 1 }
        // A downward drag from 30% to 80% of the height, which this flow uses to refresh the
        // catalogue so that the saved progress shows as the resume card.
        compose.onRoot().performTouchInput { swipe(Offset(centerX, height * 0.3f), Offset(centerX, height * 0.8f), 400) }
        waitFor("1/40 قىسىم كۆرۈلگەن")
        tap("داۋاملىق كۆرۈش")
        plays("https://cc.host.example/media/play/403/403001.mp4")
    }
}
