/*
 * Opens each home shortcut's list page in turn, sets its filters, and checks what it shows. Each
 * expected list comes from the same catalogue or artist query made directly over HTTP. The app's
 * catalogue titles are picked out of the screen with the shared all set, and each section returns
 * home with leave() before the next one starts.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.allTitles
import cn.ixvalia.nikap.ui.leave
import cn.ixvalia.nikap.ui.pageTexts
import cn.ixvalia.nikap.ui.pageTitles
import cn.ixvalia.nikap.ui.requests
import cn.ixvalia.nikap.ui.tapLast
import cn.ixvalia.nikap.ui.titles
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 9: the home shortcuts' list pages, from MainActivity against the replacement server. */
class ListPagesTest : AppTest() {
    /**
     * The catalogue is fetched once, on first use, and shared by every pageTitles check.
     */
    private val all by lazy { allTitles() }

    /** Names of the actors public/artists answers for [query]. */
    private fun actors(query: String) = JSONObject(URL("https://gazir-api.example/api/v1/public/artists?page_size=30&$query").readText())
        .getJSONObject("data").getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    /** Until the page on top shows exactly [expected] among the catalogue's titles. */
    private fun showsOnly(what: String, expected: Collection<String>) =
        await(what) { pageTitles(all) == expected.toSet() }

    @Test
    fun listPagesFilterAndOpenTheirItems() {
        // An empty query lists every actor, which is later used to pick actor names out of the
        // page's texts.
        val everyActor = actors("")
        enter()
        waitFor("تەۋسىيە كىنولار")

        // All movies, by two filter combinations; the second matches nothing.
        tap("بارلىق")
        await("the filters") { pageTexts().containsAll(listOf("كىنو", "ھەرىكەت")) }
        tapLast("كىنو")
        // The language and the category stay selected together, so the list matches both.
        tapLast("ھەرىكەت")
        showsOnly("kino action films", titles("catalog/lists", "mov_lang" to "كىنو", "mov_cate" to "ھەرىكەت"))
        // Switching the language keeps the action category. Waiting for that exact request
        // matters, since an empty page could otherwise just be the page before it loads.
        tapLast("تىياتىر")
        await("no theatre action piece") {
            requests().any { "catalog/lists?mov_cate=ھەرىكەت&mov_lang=تىياتىر&page=1 -> 200" in it } && pageTitles(all).isEmpty()
        }
        // The server itself has no such title, so the empty page is not a load failure.
        assertEquals(emptyList<String>(), titles("catalog/lists", "mov_lang" to "تىياتىر", "mov_cate" to "ھەرىكەت"))
        leave()

        // Today's updates: the shortcut's badge counts them; the page lists them, then one category's.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // With Locale.US the date has ASCII digits whatever the device's locale.
        val updated = titles("index/update", "date" to today, "page_size" to "100")
        // The badge is text equal to the count, inside a clickable node that also holds "بۈگۈن".
        // For example, 3 updates gives "3".
        val badge = hasText(updated.size.toString()) and hasAnyAncestor(hasClickAction() and hasAnyDescendant(hasText("بۈگۈن")))
        await("the badge") { compose.onAllNodes(badge, true).fetchSemanticsNodes().isNotEmpty() }
        tap("بۈگۈن")
        // This is a subset check: the page must be non-empty, hold only today's titles, and
        // include the first.
        await("today's updates") { pageTitles(all).isNotEmpty() && pageTitles(all).all { it in updated } && updated.first() in pageTexts() }
        tapLast("قىسىملىق")
        showsOnly("today's series", titles("index/update", "date" to today, "mov_lang" to "قىسىملىق"))
        leave()

        // Actors by region, then by name (typed with stray spaces), and an actor's works.
        tap("ئارتىس")
        await("the actors") { pageTexts().containsAll(everyActor.take(4)) }
        tapLast("تۈركىيە")
        val turkish = actors("region=" + URLEncoder.encode("تۈركىيە", "UTF-8"))
        // This is a list equality, so the Turkish actors must appear in the server's order.
        await("the Turkish actors") { pageTexts().filter { it in everyActor } == turkish }
        tapLast("بارلىق")
        // The stray spaces are trimmed. The logged request carries q=Kim, with region and sex left
        // empty after "بارلىق" was tapped.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(" Kim ")
        compose.onAllNodes(hasSetTextAction()).onLast().performImeAction()
        val kim = actors("q=Kim")
        await("the actor found by name") { requests().any { "q=Kim&region=&sex= -> 200" in it } && pageTexts().filter { it in everyActor } == kim }
        // single() fails unless exactly one actor matches.
        tapLast(kim.single())
        // The first match's id is the actor filter for the works list.
        val works = JSONObject(URL("https://gazir-api.example/api/v1/public/artists?q=Kim").readText()).getJSONObject("data")
            .getJSONArray("items").getJSONObject(0).getLong("id")
        showsOnly("the actor's works", titles("catalog/lists", "actor" to works.toString()))
        // Back closes the works list; leave then returns home.
        back()
        leave()

        // Collections, and one collection's movies.
        tap("≡")
        tapLast("توپلام")
        // This is the first page of 10 collections, and every title on it must show.
        val groups = JSONObject(URL("https://cc.movies.example/v5/index/groups?page=1&page_size=10").readText()).getJSONObject("data").getJSONArray("items")
        val first = groups.getJSONObject(0)
        await("the collections") { pageTexts().containsAll((0 until groups.length()).map { groups.getJSONObject(it).getString("title") }) }
        tapLast(first.getString("title"))
        showsOnly("the collection's movies", titles("catalog/lists", "group" to first.getString("id")))
        back()
        leave()

        // The free library: no VIP title; by category.
        tap("ھەقسىز")
        // Non-VIP titles, up to 100, which the page's titles must all belong to.
        val free = titles("catalog/lists", "is_vip" to "0", "page_size" to "100")
        await("the free movies") { pageTitles(all).isNotEmpty() && pageTitles(all).all { it in free } }
        tapLast("كارتۇن")
        showsOnly("free cartoons", titles("catalog/lists", "is_vip" to "0", "mov_lang" to "كارتۇن"))
        // The category tab keeps is_vip=0 beside mov_lang.
        assertTrue(requests().any { "catalog/lists?is_vip=0&mov_lang=كارتۇن&page=1 -> 200" in it })
        leave()
    }
}
