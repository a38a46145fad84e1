package cn.ixvalia.nikap

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

/** My comments (job 29): the list, a comment's replies, delete after a cancelled try, a comment gone elsewhere. */
class MyCommentsTest : AppTest() {
    private val server = StubServer.get()

    /** Posts a comment as the signed-in member (as the comment bar does); returns its id. */
    private fun post(movie: String, content: String, parent: String? = null): String = runBlocking {
        val body = mapOf("movie_id" to movie, "content" to content) + (parent?.let { mapOf("parent_id" to it) } ?: emptyMap())
        JsonValue.text(JsonValue.obj(Account.request("member/comments", body))["id"])
    }

    private fun deletes() = server.requestLog().filter { it.contains(Regex("/member/comments/\\d+/delete")) }

    @Test
    fun myComments() {
        enter()
        // The member comments on a film; another member replies; the member replies to a comment of someone else.
        signIn("13900000291")
        val own = post("106", "ناخشىلىرى ئېسىمدە قالدى")
        signIn("13900000292")
        post("106", "مەنمۇ ياقتۇردۇم", own)
        signIn("13900000291")
        val reply = post("201", "توغرا دەيسىز", "1")

        tap("مېنىڭ")
        waitFor("ئىنكاسلىرىم")
        tap("ئىنكاسلىرىم")
        waitFor("ناخشىلىرى ئېسىمدە قالدى")
        assertTrue(shown("توغرا دەيسىز") && shown("جاۋاب: ئابدۇللا") && shown("1 جاۋاب"))
        assertTrue(shown("قەشقەر ناخشىسى") && shown("يىپەك يولى ھېكايىسى"))

        // The replies of the member's comment.
        tap("1 جاۋاب")
        waitFor("مەنمۇ ياقتۇردۇم")
        tap("تاقاش")
        waitFor("مەنمۇ ياقتۇردۇم", present = false)

        // Delete (the newest, the reply): cancelled first, nothing sent; then confirmed, the server drops it.
        tap("ئۆچۈرۈش")
        waitFor("بۇ ئىنكاسنى ئۆچۈرەمسىز؟")
        tap("بىكار قىلىش")
        waitFor("بۇ ئىنكاسنى ئۆچۈرەمسىز؟", present = false)
        assertEquals(emptyList<String>(), deletes())
        tap("ئۆچۈرۈش")
        waitFor("بۇ ئىنكاسنى ئۆچۈرەمسىز؟")
        compose.onAllNodesWithText("ئۆچۈرۈش", useUnmergedTree = true).onLast().performClick()
        waitFor("توغرا دەيسىز", present = false)
        assertEquals(listOf("POST gazir-api.example /api/v1/member/comments/$reply/delete -> 200"), deletes())

        // The other comment is deleted on another device: deleting it here shows the server's error.
        runBlocking { Account.request("member/comments/$own/delete", emptyMap()) }
        tap("ئۆچۈرۈش")
        waitFor("ئۆچۈرگەندىن كېيىن ئاستىدىكى جاۋابلارمۇ بىللە ئۆچۈرۈلىدۇ، ئەسلىگە كەلتۈرگىلى بولمايدۇ.")
        compose.onAllNodesWithText("ئۆچۈرۈش", useUnmergedTree = true).onLast().performClick()
        waitFor("ئۆچۈرەلمىدى")
        assertTrue(shown("ئىنكاس تېپىلمىدى"))
        tap("بىلدىم")
        waitFor("ئۆچۈرەلمىدى", present = false)
        assertTrue(deletes().last().endsWith("/member/comments/$own/delete -> 404"))
    }
}
