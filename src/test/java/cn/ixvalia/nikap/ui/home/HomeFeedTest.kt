package cn.ixvalia.nikap.ui.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.allTitles
import cn.ixvalia.nikap.ui.pageTitles
import cn.ixvalia.nikap.ui.requests
import cn.ixvalia.nikap.ui.tapInRow
import cn.ixvalia.nikap.ui.tapLast
import cn.ixvalia.nikap.ui.titles
import java.net.URL
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 8: the home feed, from MainActivity against the replacement server. */
class HomeFeedTest : AppTest() {
    private val vertical = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
    private val horizontal = SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)
    private fun list() = compose.onNode(hasScrollToIndexAction() and vertical)
    /** Drags the home list up by half a screen, clear of the bars over it. */
    private fun scrollDown() = list().performTouchInput { swipeUp(startY = height * 0.75f, endY = height * 0.25f) }
    private fun count(part: String) = requests().count { part in it }

    /** Taps the banner on show (the 2.2:1 box in view) and waits for the movie it names to open. */
    private fun openBanner(id: String) {
        list().performScrollToIndex(0)
        val width = compose.onRoot().fetchSemanticsNode().boundsInRoot.width
        fun banner() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick), true).fetchSemanticsNodes()
            .firstOrNull { val b = it.boundsInRoot; b.left >= 0 && b.right <= width && b.width > width * 0.8f && abs(b.width / b.height - 2.2f) < 0.1f }
        await("a banner") { banner() != null }
        val shownId = banner()!!.id
        compose.onNode(SemanticsMatcher("banner") { it.id == shownId }, true).performClick()
        await("movie $id opening") { Nav.stack.size == 1 && requests().any { "/catalog/detail?id=$id -> 200" in it } }
        back()
        await("back home") { Nav.stack.isEmpty() }
    }

    @Test
    fun homeFeedLoadsTabsBannersShelvesPagesAndRefreshes() {
        val banners = JSONObject(URL("https://media.example/api/v1/public/banners").readText()).getJSONArray("data")
        fun firstBanner(channel: Int) = (0 until banners.length()).map { banners.getJSONObject(it) }
            .first { it.getInt("channel") == channel && it.getString("jump_type") == "1" }.getString("content")
        val all = allTitles()
        // The actor carousel scrolls frame by frame without end: the clock moves only as settle/await step it.
        compose.mainClock.autoAdvance = false
        enter()
        waitFor("تەۋسىيە كىنولار")
        waitFor("ئەڭ يېڭى")
        // Category tabs from catalog/categories: the home's own languages, not the short-drama or theatre ones.
        waitFor("كارتۇن")
        assertFalse(shown("تىياتىر"))

        // The recommend tab shows channel 1's banners; its first opens its movie.
        openBanner(firstBanner(1))

        // Pull to refresh reloads the config and the home sections.
        val homes = count("/v5/index/home -> 200")
        val configs = count("/public/config -> 200")
        list().performTouchInput { swipeDown() }
        await("a refresh") { count("/v5/index/home -> 200") > homes && count("/public/config -> 200") > configs }

        // The kino tab: its own banners (channel 3) and its own latest movies, no series.
        tapLast("كىنو")
        val kino = titles("catalog/lists", "mov_lang" to "كىنو", "page" to "1", "page_size" to "9")
        val series = titles("catalog/lists", "mov_lang" to "قىسىملىق", "page" to "1", "page_size" to "9")
        await("the kino tab") { shown(kino.first()) }
        series.forEach { assertFalse(it, shown(it)) }
        openBanner(firstBanner(3))
        tapLast("تەۋسىيە")
        waitFor("تەۋسىيە كىنولار")

        // Shelves after the newest section; the short-drama shelf's cards open their drama.
        await("the shelves") { shown("خەتلىك فىلىملەر") || false.also { scrollDown() } }
        listOf("ئارتىسلار", "توپلام", "قىسقا فىلىملەر", "كارتون فىلىملەر").forEach { waitFor(it) }
        val dramas = titles("catalog/lists", "mov_lang" to "خەتلىك فىلىم", "page" to "1", "page_size" to "10")
        val card = hasText(dramas.first()) and hasAnyAncestor(horizontal)
        await("the short-drama cards") { compose.onAllNodes(card, true).fetchSemanticsNodes().isNotEmpty() }
        val authorized = count("/authorize -> ")
        compose.onAllNodes(card, true)[0].performClick()
        await("the drama playing") { Nav.stack.size == 1 && count("/authorize -> ") > authorized }
        back()
        await("back home") { Nav.stack.isEmpty() }
        // Its "more" link opens the short dramas alone.
        tapInRow("خەتلىك فىلىملەر", "بارلىق")
        await("the short-drama list") { pageTitles(all).isNotEmpty() && dramas.first() in pageTitles(all) }
        assertTrue(pageTitles(all).all { it in titles("catalog/lists", "mov_lang" to "خەتلىك فىلىم", "page_size" to "100") })
        back()
        await("back home") { Nav.stack.isEmpty() }

        // The "all" grid asks for its second page at its end and shows it.
        await("the second page") {
            scrollDown()
            requests().any { "/v5/catalog/lists?page=2&page_size=12 -> 200" in it }
        }
        val second = titles("catalog/lists", "page" to "2", "page_size" to "12")
        // On a slow host the loader may run on to the last page: the page-2 rows are then above.
        await("a second-page title") { second.any { shown(it) } || false.also { list().performTouchInput { swipeDown(startY = height * 0.25f, endY = height * 0.75f) } } }
    }
}
