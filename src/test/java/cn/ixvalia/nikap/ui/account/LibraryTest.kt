package cn.ixvalia.nikap.ui.account

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.ui.Nav
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

/** Job 24: favourites from the server, local and cloud watch history, purchased episodes. */
class LibraryTest : AppTest() {
    private val server get() = StubServer.get()

    private fun leave() {
        back()
        await("back on the tabs") { Nav.stack.isEmpty() }
        // A playing film goes on in the floating window; closing it stops the player.
        val floating = compose.onAllNodesWithContentDescription("تاقاش", useUnmergedTree = true)
        if (floating.fetchSemanticsNodes().isNotEmpty()) floating.onFirst().performClick()
    }

    private fun favourite(title: String) {
        openFilm(title)
        waitFor("ساقلاش")
        tap("ساقلاش")
        waitFor("ساقلاندى")
    }

    @Test
    fun libraryShowsServerFavouritesBothHistoriesAndPaidEpisodes() {
        enter()

        // Logged out: a film opened is kept in the local history.
        openFilm("ئۇنتۇلغان خەت")
        waitFor("ساقلاش")
        leave()
        tap("مېنىڭ")
        waitFor("كۆرگەنلىرىم")
        tap("كۆرگەنلىرىم")
        waitFor("ئۇنتۇلغان خەت")
        back()

        signIn("13900000061")

        // Favourites: two kept on the server (a third one taken back again).
        favourite("قۇملۇق بۈركۈتى")
        // Its one episode plays to the end, where the player saves the progress.
        await("the progress the player saved") { server.requestLog().any { it.contains("/api/v1/play/progress -> 200") } }
        leave()
        favourite("تاغ ئارىسىدىكى مەكتەپ")
        leave()
        favourite("يۇلتۇزلار ئارىسىدا")
        tap("ساقلاندى")
        waitFor("ساقلاش")
        leave()
        tap("مېنىڭ")
        tap("ساقلىغانلىرىم")
        waitFor("تاغ ئارىسىدىكى مەكتەپ")
        assertTrue(shown("قۇملۇق بۈركۈتى"))
        assertFalse(shown("يۇلتۇزلار ئارىسىدا"))
        back()

        // History: the cloud's (the progress the player saved) with the local one it lacks.
        val cloud = runBlocking { JsonValue.list(Account.request("member/history")) }
        val played = cloud.single { JsonValue.text(it["movie_id"]) == "101" }
        assertTrue(cloud.toString(), JsonValue.text(played["seconds"]).toInt() >= 9 && cloud.none { JsonValue.text(it["movie_id"]) == "105" })
        tap("كۆرگەنلىرىم")
        waitFor("قۇملۇق بۈركۈتى")
        assertTrue(shown("ئۇنتۇلغان خەت"))
        back()

        // Purchased episodes: only the order the test marks paid is listed.
        fun order(episode: String) = runBlocking {
            JsonValue.text(JsonValue.obj(Account.request("orders", mapOf("kind" to "episode", "product_id" to episode, "request_key" to "library-$episode", "channel" to "qr")))["number"])
        }
        val paid = order("104001")
        order("204005")
        assertTrue(server.markOrderPaid(paid))
        tap("زاكازلىرىم")
        waitFor("ئىستانبۇل كېچىلىرى")
        assertTrue(shown("1-قىسىم") && shown("سېتىۋېلىندى"))
        assertFalse(shown("كۆك ئاسمان"))
        assertEquals(1, Nav.stack.size)
    }
}
