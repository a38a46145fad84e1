package cn.ixvalia.nikap

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Notices (job 28): two pages, mark one read (twice), a movie link, a web link, read all; the badge follows the server. */
class NoticesTest : AppTest() {
    private val server = StubServer.get()

    init {
        // A movie link, a web link and 20 plain notices: with the welcome notice, 23 over two pages of 20.
        server.setSite("notices", listOf(
            mapOf("id" to 1, "title" to "يېڭى كىنو: قەشقەر ناخشىسى", "content" to "", "link_type" to "movie", "link_value" to "106", "days_ago" to 0),
            mapOf("id" to 2, "title" to "ئەزالىق ئېتىبارى", "content" to "", "link_type" to "url", "link_value" to "https://cc.app.example/vip", "days_ago" to 1),
        ) + (3..22).map { mapOf("id" to it, "title" to "ئۇقتۇرۇش $it", "content" to "", "link_type" to "", "link_value" to "", "days_ago" to it - 1) })
    }

    private fun reads() = server.requestLog().count { it.contains("POST gazir-api.example /api/v1/member/notices/read -> 200") }

    /** Back on the "me" page, the notices row shows [badge] (or, with [present] false, no longer). */
    private fun profileBadge(badge: String, present: Boolean = true) {
        back()
        waitFor("تەڭشەك")
        waitFor(badge, present)
    }

    @Test
    fun notices() {
        enter()
        signIn("13900000281")
        tap("مېنىڭ")
        waitFor("23")

        // Two pages: the end of the first loads the second.
        tap("ئۇقتۇرۇش")
        waitFor("خۇش كەلدىڭىز!")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("ئۇقتۇرۇش 19"))
        await("the second page") {
            server.requestLog().any { it.contains("/member/notices?page=2&page_size=20 -> 200") } &&
                runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("ئۇقتۇرۇش 22")) }.isSuccess
        }

        // One read; tapped again, it is already read and nothing is sent.
        tap("ئۇقتۇرۇش 22")
        await("the notice marked read") { reads() == 1 }
        tap("ئۇقتۇرۇش 22")
        settle(1_000)
        assertEquals(1, reads())
        profileBadge("22")

        // A movie link opens the title; a web link opens the browser. Both are read.
        tap("ئۇقتۇرۇش")
        waitFor("يېڭى كىنو: قەشقەر ناخشىسى")
        tap("يېڭى كىنو: قەشقەر ناخشىسى")
        waitFor("كونا شەھەردىكى مۇزىكانتنىڭ مۇھەببىتى.")
        back()
        waitFor("ئەزالىق ئېتىبارى")
        tap("ئەزالىق ئېتىبارى")
        var opened: Intent? = null
        await("the web link opening") { shadowOf(compose.activity.application).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("https://cc.app.example/vip", opened.dataString)
        await("both marked read") { reads() == 3 }
        profileBadge("20")

        // Read all: the server has none unread, the badge goes.
        tap("ئۇقتۇرۇش")
        waitFor("ھەممىسىنى ئوقۇلدى قىلىش")
        tap("ھەممىسىنى ئوقۇلدى قىلىش")
        await("all marked read") { reads() == 4 }
        profileBadge("20", present = false)
    }
}
