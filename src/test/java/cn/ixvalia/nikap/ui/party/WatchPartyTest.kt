package cn.ixvalia.nikap.ui.party

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.core.Account
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Job 21: a watch party on a series' page, the app as host and then as guest, a second member through the server's API. */
class WatchPartyTest : AppTest() {
    private val title = "ئائىلە ئىشلىرى"
    private val guest = "13900000121"

    /** The second member: signed in by SMS over the server's API; [call] answers the HTTP status and the reply's data. */
    private inner class Member(phone: String) {
        private val http = OkHttpClient()
        private var token = ""
        val nickname: String

        init {
            call("auth/sms/send", mapOf("phone" to phone))
            token = call("auth/sms-login", mapOf("phone" to phone, "code" to StubServer.get().lastSmsCode(phone))).second.getString("access_token")
            nickname = call("auth/me").second.getString("nickname")
        }

        fun call(path: String, body: Map<String, Any>? = null): Pair<Int, JSONObject> {
            val request = Request.Builder().url("https://gazir-api.example/api/v1/$path")
                .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }
                .apply { if (body != null) post(JSONObject(body).toString().toRequestBody("application/json".toMediaType())) }
                .build()
            return http.newCall(request).execute().use { r ->
                r.code to (JSONObject(r.body!!.string()).optJSONObject("data") ?: JSONObject())
            }
        }

        fun room(code: String) = call("member/watch/rooms/$code/poll?after=0")
    }

    /** Steps the app's clocks (the room's poll and sync loops run on the main looper) until [done] holds. */
    private fun within(what: String, done: () -> Boolean) = await(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        holdPlayers()
        done()
    }

    private fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()), useUnmergedTree = true)

    private fun openParty() {
        compose.onAllNodesWithContentDescription("بىللە كۆرۈش").onFirst().performClick()
        waitFor("دوستلىرىڭىز بىلەن ئوخشاش ۋاقىتتا كۆرۈڭ، ئەڭ كۆپ 6 كىشى.")
    }

    private fun phoneEpisode() = players().mapNotNull { it.currentMediaItem?.localConfiguration?.uri?.path }
        .firstNotNullOfOrNull { Regex("/media/play/202/(\\d+).mp4").matchEntire(it)?.groupValues?.get(1) }

    private fun joins() = StubServer.get().requestLog().count { it.contains("/join -> ") }

    @Test
    fun hostsAndJoinsAWatchParty() {
        enter()
        signIn("13900000021")
        tap(title)
        within("episode 1 on the phone") { phoneEpisode() == "202001" }

        // Not a member yet: creating a room opens the membership panel, and no room is made.
        openParty()
        assertFalse(shown("ئەزالىق ئېچىش"))
        tap("ئەزا بولۇپ ئۆي ئېچىش")
        waitFor("ئەزالىق ئېچىش")
        compose.onAllNodesWithContentDescription("تاقاش").onFirst().performClick()
        waitFor("ئەزالىق ئېچىش", present = false)
        assertFalse(StubServer.get().requestLog().any { it.contains("member/watch/rooms") })

        // As a member (VIP), the app opens a room for the episode it plays.
        StubServer.get().grantVip("13900000021", 30)
        runBlocking { Account.loadProfile() }
        waitFor("ئۆي ئېچىش")
        tap("ئۆي ئېچىش")
        within("the room") { WatchParty.room != null && shown("ئۆي نومۇرى: ${WatchParty.room!!.code}") }
        val code = WatchParty.room!!.code
        assertTrue(shown("1/6"))

        // A second member joins through the server's API, says something; the app shows both.
        val friend = Member(guest)
        assertEquals(200, friend.call("member/watch/rooms/$code/join", emptyMap()).first)
        within("the guest in the room") { shown("2/6") && shown("مېھمان") && shown("{0} \u0643\u0649\u0631\u062f\u0649".replace("{0}", friend.nickname)) }
        friend.call("member/watch/rooms/$code/messages", mapOf("content" to "ياخشىمۇسىز"))
        within("the guest's message") { shown("ياخشىمۇسىز") }

        // The host's blank line is not sent; a real one reaches the guest.
        dialogField().performTextReplacement("   ")
        dialogField().performImeAction()
        settle()
        dialogField().performTextReplacement("ياخشى، رەھمەت")
        dialogField().performImeAction()
        within("the host's message") { shown("ياخشى، رەھمەت") }
        // Two lines in the room: the friend's and the host's real one.
        assertEquals(2, StubServer.get().requestLog().count { it.startsWith("POST gazir-api.example /api/v1/member/watch/rooms/$code/messages") })
        val seen = friend.room(code).second
        assertTrue(seen.toString(), seen.getJSONArray("messages").toString().contains("ياخشى، رەھمەت"))
        // The room plays the host's episode.
        assertEquals("202001", seen.getString("episode_id"))

        // The host closes the room: it ends for the guest.
        tap("\u0626\u06c6\u064a\u0646\u0649 \u062a\u0627\u0642\u0627\u0634")
        within("the room closing") { WatchParty.room == null }
        assertEquals(410, friend.room(code).first)

        // The friend, a member too, opens a room on episode 3 paused at 4 s; the app joins it by code.
        StubServer.get().grantVip(guest, 30)
        val second = friend.call("member/watch/rooms", mapOf("movie_id" to "202", "episode_id" to "202003", "position" to 4.0)).second.getString("code")
        openParty()
        val joined = joins()
        dialogField().performTextReplacement("ab")
        tap("كىرىش")
        settle()
        assertEquals(joined, joins())
        dialogField().performTextReplacement("zzzz99")
        tap("كىرىش")
        waitFor("ئۆي تېپىلمىدى")
        dialogField().performTextReplacement(second.lowercase())
        tap("كىرىش")
        within("the app in the friend's room") { WatchParty.room?.code == second && shown("ئۆي ئىگىسى قويۇشنى باشقۇرىدۇ، سىز ئاپتوماتىك ئەگىشىسىز") }

        // The guest follows the host's episode and position.
        within("the phone on the room's episode and position") {
            phoneEpisode() == "202003" && players().any { !it.playWhenReady && abs(it.currentPosition - 4_000) < 1_000 }
        }

        // The app leaves; the friend's room goes on without it.
        tap("\u0626\u06c6\u064a\u062f\u0649\u0646 \u0686\u0649\u0642\u0649\u0634")
        within("the app out of the room") { WatchParty.room == null }
        val left = friend.room(second).second
        assertEquals(1, left.getJSONArray("members").length())
        assertTrue(left.getJSONArray("messages").toString().contains("\"kind\":\"leave\""))
    }
}
