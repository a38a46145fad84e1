package cn.ixvalia.nikap.ui.account

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tapLast
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Job 23: the account page — copy ID, name, avatar, WeChat and phone binding, log out, delete — against the replacement server. */
class AccountPageTest : AppTest() {
    private val server get() = StubServer.get()

    private fun fields() = compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true)


    private fun openAccountPage() {
        tap("ID ${Account.memberId}")
        waitFor("ئابونت ئۇچۇرى")
    }

    @Test
    fun accountPageChangesTheMemberOnTheServer() {
        val phone = "13900000031"
        val app = compose.activity.application
        enter()
        signIn(phone)
        val id = server.memberIdByPhone(phone)
        tap("مېنىڭ")
        waitFor("ID $id")
        openAccountPage()

        // Copy ID (the page's own line: the "me" page under it keeps one too).
        tapLast("ID $id")
        waitFor("ID كۆچۈرۈلدى")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Change name: a blank name is refused by the server, a real one is kept.
        tap("ئابونت نامى")
        await("the name dialog") { fields().fetchSemanticsNodes().isNotEmpty() }
        fields()[0].performTextReplacement("   ")
        tap("ساقلاش")
        waitFor("ئىسىم 1-20 ھەرپ بولسۇن")
        tap("ئابونت نامى")
        await("the name dialog") { fields().fetchSemanticsNodes().isNotEmpty() }
        fields()[0].performTextReplacement("نۇربەك")
        tap("ساقلاش")
        waitFor("نۇربەك")
        assertEquals("نۇربەك", Account.username)

        // Change avatar: the picked image is uploaded and becomes the member's avatar on the server.
        val picked = File("stubs/media/poster.png").readBytes()
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/31")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(picked))
        val side = with(compose.density) { 96.dp.roundToPx() }
        val tappable = compose.onAllNodes(hasClickAction(), useUnmergedTree = true)
        tappable[tappable.fetchSemanticsNodes().indexOfFirst { it.size.width == side && it.size.height == side }].performClick()
        settle()
        val pick = shadowOf(compose.activity).nextStartedActivityForResult.intent
        shadowOf(compose.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        await("the avatar uploaded") { Account.avatarUrl.contains("/uploads/avatar-$id-") }
        assertArrayEquals(picked, URL(Account.avatarUrl).readBytes())

        // Bind WeChat: WeChat's answer binds its account on the server.
        WechatApp.install(app)
        tap("ئۈندىدار")
        settle(500)
        val request = SendAuth.Req(checkNotNull(WechatApp.request(app)) { "no request reached WeChat" })
        WechatApp.answer(app, SendAuth.Resp().apply { errCode = 0; this.code = "bind-5521"; state = request.state })
        waitFor("WeChat 5521")

        // Log out, then sign in again.
        tap("چېكىنىش")
        waitFor("چېكىنەمسىز؟")
        tapLast("چېكىنىش")
        await("logged out") { !Account.isLoggedIn() }
        back()
        waitFor("كىرىش")
        signIn(phone)
        waitFor("ID $id")
        openAccountPage()

        // Delete account: the button waits for the rules to be read, then the server deletes the member.
        tap("注销账号")
        waitFor("ھېساباتنى ئەمەلدىن قالدۇرۇشتىن بۇرۇن تۆۋەندىكىلەرنى ئوقۇڭ:")
        tapLast("注销账号")
        settle(500)
        assertFalse(shown("راستىنلا ئەمەلدىن قالدۇرامسىز؟"))
        tap("يۇقىرىقى مەزمۇنلارنى ئوقۇدۇم ۋە چۈشەندىم")
        tapLast("注销账号")
        waitFor("راستىنلا ئەمەلدىن قالدۇرامسىز؟")
        tap("ئەمەلدىن قالدۇرۇش")
        await("the account deleted") { !Account.isLoggedIn() && Nav.stack.isEmpty() }
        assertNull(server.memberIdByPhone(phone))

        // The same WeChat now signs in a new member, whose phone row binds the freed number.
        runBlocking { Account.loginWechat("bind-5521") }
        assertNotEquals(id, Account.memberId)
        tap("مېنىڭ")
        waitFor("WeChat 5521")
        openAccountPage()
        tap("تېلېفون نومۇرى")
        waitFor("تېلېفون نومۇرىنى باغلاش")
        fields()[0].performTextReplacement(phone)
        tap("كود ئەۋەتىش")
        await("the code field") { fields().fetchSemanticsNodes().size == 2 }
        val code = server.lastSmsCode(phone)
        fields()[1].performTextReplacement(code.dropLast(1) + ((code.last() - '0' + 1) % 10))
        tap("باغلاش")
        waitFor("دەلىللەش كودى خاتا")
        fields()[1].performTextReplacement(code)
        tap("باغلاش")
        await("the phone bound") { server.memberIdByPhone(phone) == Account.memberId }
        back()
        waitFor("139****0031")
    }
}
