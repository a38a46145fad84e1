package cn.ixvalia.nikap

import android.content.ClipData
import android.content.ClipboardManager
import androidx.lifecycle.Lifecycle
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.invite.InviteBinder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.StubServer

/** Invites (job 6): a link on the clipboard is claimed and bound at sign-in; an expired one is left alone. */
class InviteTest : AppTest() {
    private val server = StubServer.get()

    private fun clipboard() = compose.activity.getSystemService(ClipboardManager::class.java)!!
    private fun copy(text: String) = clipboard().setPrimaryClip(ClipData.newPlainText("", text))
    private fun link(code: String, ageSeconds: Long) =
        "Nikap دا بىللە كۆرەيلى: https://invite.app.example/i/$code?t=${System.currentTimeMillis() / 1000 - ageSeconds}"
    private fun binds() = server.requestLog().count { it.contains("/member/invite/bind -> 200") }

    /** The user leaves the app and comes back to it. */
    private fun foreground() = compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)

    @Test
    fun clipboardInvitesAreClaimedAndBound() {
        val agent = server.inviteCode("13800000002")
        waitFor("个人信息保护提示")
        copy(link(agent, 60))
        enter()
        await("the install claim") { server.requestLog().any { it.contains("POST gazir-api.example /api/v1/public/invite/claim -> 200") } }
        assertEquals(agent, InviteBinder.pendingCode)
        assertFalse(clipboard().hasPrimaryClip())

        signIn("13900000041")
        await("the pending code bound") { binds() == 1 && InviteBinder.bound }
        assertNull(InviteBinder.pendingCode)

        // Another member: an expired link is left on the clipboard when the app comes back; a fresh one is bound.
        runBlocking { Account.logout() }
        signIn("13900000042")
        await("the member's own invite") { InviteBinder.code == server.inviteCode("13900000042") && !InviteBinder.bound }
        val expired = link(agent, 8 * 86_400)
        copy(expired)
        foreground()
        settle(1_500)
        settle(1_500)
        assertEquals(1, binds())
        assertEquals(expired, clipboard().primaryClip!!.getItemAt(0).text.toString())
        copy(link(agent, 60))
        foreground()
        await("the fresh link bound") { binds() == 2 && InviteBinder.bound }
    }
}
