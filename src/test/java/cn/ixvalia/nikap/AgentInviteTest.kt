package cn.ixvalia.nikap

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import cn.ixvalia.nikap.ui.Nav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Agent centre and invite (job 30): the agent row as the config and the server set it, "coming soon", each member's own invite link. */
class AgentInviteTest : AppTest() {
    private val server = StubServer.get()

    /** Pulls the "me" page down to refresh it. */
    private fun pull() {
        compose.onAllNodes(hasScrollAction(), useUnmergedTree = true).onFirst().performTouchInput { swipeDown(durationMillis = 600) }
        settle(1_000)
    }

    /** Taps share and returns the text the share sheet gets. */
    private fun shared(): String {
        tap("ھەمبەھىرلەش")
        var chooser: Intent? = null
        await("the share sheet") { shadowOf(compose.activity.application).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun ownLink(phone: String) = Regex("https://invite\\.app\\.example/i/${server.inviteCode(phone)}\\?t=\\d+")

    @Test
    fun agentAndInvite() {
        enter()
        signIn("13900000301")
        tap("مېنىڭ")
        waitFor("ID ${server.memberIdByPhone("13900000301")}")

        // The config shows the row; the member is no agent, so no balance. Made an agent, a refresh shows it.
        assertTrue(shown("ۋاكالەتچى مەركىزى"))
        assertFalse(shown("¥0.00"))
        server.makeAgent("13900000301")
        pull()
        waitFor("¥0.00")

        // The centre itself closes as "coming soon".
        tap("ۋاكالەتچى مەركىزى")
        waitFor("بۇ ئىقتىدار تەييارلىنىۋاتىدۇ، پات ئارىدا ئېچىلىدۇ.")
        tap("بىلدىم")
        waitFor("بۇ ئىقتىدار تەييارلىنىۋاتىدۇ، پات ئارىدا ئېچىلىدۇ.", present = false)
        assertTrue(Nav.stack.isEmpty())

        // Share carries the member's own invite link.
        val text = shared()
        assertTrue(text, ownLink("13900000301").containsMatchIn(text))

        // The member copies that link and comes back to the app: the own code is not bound.
        compose.activity.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        settle(1_500)
        settle(1_500)
        assertFalse(server.requestLog().any { it.contains("/member/invite/bind") })

        // Another member: no agent balance, and a link of their own.
        signIn("13900000302")
        waitFor("ID ${server.memberIdByPhone("13900000302")}")
        waitFor("¥0.00", present = false)
        val other = shared()
        assertTrue(other, ownLink("13900000302").containsMatchIn(other))

        // The config turns the agent entry off: a refresh hides the row.
        server.setSite("config.features.agent", false)
        pull()
        waitFor("ۋاكالەتچى مەركىزى", present = false)
    }
}
