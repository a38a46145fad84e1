package cn.ixvalia.nikap.ui.search

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.allTitles
import cn.ixvalia.nikap.ui.leave
import cn.ixvalia.nikap.ui.pageTexts
import cn.ixvalia.nikap.ui.pageTitles
import cn.ixvalia.nikap.ui.requests
import cn.ixvalia.nikap.ui.tapInRow
import cn.ixvalia.nikap.ui.tapLast
import cn.ixvalia.nikap.ui.titles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Job 13: search, its rank tabs and its history, from MainActivity against the replacement server. */
class SearchTest : AppTest() {
    private val all by lazy { allTitles() }
    private val history = "ئىزدەش تارىخى"

    /** Opens search from the home drawer, on its idle page. */
    private fun openSearch() {
        tap("≡")
        tapLast("\u0626\u0649\u0632\u062f\u06d5\u0634")
        await("the search page") { "\u0626\u0649\u0632\u062f\u06d5\u0634\u0646\u0649 \u0627\u062c\u0631\u0627 \u0642\u0649\u0644" in pageTexts() }
    }

    /** Types [typed] into the cleared field and searches it. */
    private fun search(typed: String) {
        val field = compose.onAllNodes(hasSetTextAction()).onLast()
        field.performTextClearance()
        field.performTextInput(typed)
        field.performImeAction()
    }

    /** Whether the page shows the first of [expected] and no other title. */
    private fun showsFrom(expected: List<String>) = pageTitles(all).let { it.isNotEmpty() && expected.first() in it && it.all { t -> t in expected } }

    /** Until the results are the server's for [word]. */
    private fun results(word: String) {
        val found = titles("search/index", "keyword" to word)
        await("the results for '$word'") { requests().any { "/v5/search/index?keyword=$word&page=1 -> 200" in it } && showsFrom(found) }
    }

    @Test
    fun searchFindsWordsRanksByTabAndKeepsHistory() {
        enter()
        waitFor("تەۋسىيە كىنولار")
        openSearch()
        assertFalse(history in pageTexts())

        // Rank tabs: the first (kino) and the short dramas' show their own lists.
        val kino = titles("h5api/content/hotSearch", "mov_lang" to "كىنو", "page" to "1", "page_size" to "9")
        await("the kino ranking") { showsFrom(kino) }
        tapLast("خەتلىك فىلىم")
        val dramas = titles("h5api/content/hotSearch", "mov_lang" to "خەتلىك فىلىم", "page" to "1", "page_size" to "9")
        // Its end loads the ranking's next page.
        val more = titles("h5api/content/hotSearch", "mov_lang" to "خەتلىك فىلىم", "page" to "2", "page_size" to "9")
        await("the short-drama ranking") { showsFrom(dramas + more) }
        await("the ranking's second page") {
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performTouchInput { swipeUp() }
            more.first() in pageTexts()
        }

        // Two words give their own results (the second typed with stray spaces); a word with no match gives none.
        search("ئائىلە")
        results("ئائىلە")
        search("  Kim ")
        results("Kim")
        search("zzqx")
        await("no results") { requests().any { "/v5/search/index?keyword=zzqx&page=1 -> 200" in it } && pageTitles(all).isEmpty() }
        assertEquals(emptyList<String>(), titles("search/index", "keyword" to "zzqx"))
        leave()

        // History: newest first, each word once; a tap reruns it.
        openSearch()
        await("the history") { pageTexts().containsAll(listOf(history, "zzqx", "Kim", "ئائىلە")) }
        val texts = pageTexts()
        assertEquals(listOf("zzqx", "Kim", "ئائىلە"), texts.filter { it in setOf("zzqx", "Kim", "ئائىلە", "  Kim ") })
        val before = requests().count { "keyword=ئائىلە&" in it }
        tapLast("ئائىلە")
        await("the search rerun") { requests().count { "keyword=ئائىلە&" in it } > before }
        results("ئائىلە")
        leave()

        // Clearing empties it, also for the next visit.
        openSearch()
        waitFor(history)
        tapInRow(history, null)
        await("the history cleared") { history !in pageTexts() && "Kim" !in pageTexts() }
        leave()
        openSearch()
        settle(1000)
        assertFalse(history in pageTexts())
    }
}
