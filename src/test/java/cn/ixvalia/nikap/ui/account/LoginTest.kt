package cn.ixvalia.nikap.ui.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.core.Account
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import stubs.StubServer

/** Job 22: the login panel from the "me" header — SMS code, password and WeChat — against the replacement server. */
class LoginTest : AppTest() {
    private val server get() = StubServer.get()

    private fun calls(path: String) = server.requestLog().count { it.contains("/api/v1/$path -> 200") }

    private fun fields() = compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true)

    private fun openPanel() {
        tap("كىرىش")
        waitFor("ئۈندىدار ئارقىلىق كىرىش")
    }

    /** Types the code into the code sheet's field (the last field on screen). */
    private fun typeCode(code: String) {
        await("the code sheet") { fields().fetchSemanticsNodes().size == 2 }
        settle(400)
        fields()[1].performTextReplacement(code)
    }

    private fun smsLogin(phone: String) {
        fields()[0].performTextReplacement(phone)
        val sent = calls("auth/sms/send")
        tap("كود ئەۋەتىش")
        await("the code sent to $phone") { calls("auth/sms/send") == sent + 1 }
        typeCode(server.lastSmsCode(phone))
        await("$phone signed in") { Account.memberId == server.memberIdByPhone(phone) }
        waitFor("ئۈندىدار ئارقىلىق كىرىش", present = false)
    }

    /** Logs out from the account page, as a user does, back on the "me" page. */
    private fun logOut() {
        tap("ID ${Account.memberId}")
        waitFor("ئابونت ئۇچۇرى")
        tap("چېكىنىش")
        waitFor("چېكىنەمسىز؟")
        compose.onAllNodesWithText("چېكىنىش", useUnmergedTree = true).onLast().performClick()
        await("logged out") { !Account.isLoggedIn() }
        back()
        waitFor("كىرىش")
    }

    @Test
    fun smsPasswordAndWechatLoginSignInTheServersMembers() {
        enter()
        tap("مېنىڭ")
        waitFor("ساقلىغانلىرىم")
        openPanel()

        // SMS: an empty, then a short phone keeps "send" off.
        tap("كود ئەۋەتىش")
        fields()[0].performTextReplacement("1390000")
        tap("كود ئەۋەتىش")
        settle(500)
        assertEquals(0, calls("auth/sms/send"))

        // A wrong code is refused and the right one signs the phone's member in.
        val first = "13900000021"
        fields()[0].performTextReplacement(first)
        tap("كود ئەۋەتىش")
        await("the code sent") { calls("auth/sms/send") == 1 }
        val code = server.lastSmsCode(first)
        typeCode(code.dropLast(1) + ((code.last() - '0' + 1) % 10))
        waitFor("دەلىللەش كودى خاتا")
        assertFalse(Account.isLoggedIn())
        settle(1000)
        fields()[1].performTextReplacement(code)
        await("the first phone signed in") { Account.memberId == server.memberIdByPhone(first) }
        waitFor("ئەزا0021")

        // A second phone signs in as its own member.
        logOut()
        openPanel()
        smsLogin("13900000022")
        waitFor("ئەزا0022")

        // Password: a wrong one is refused, the right one signs the seeded member in.
        logOut()
        openPanel()
        tap("پارول بىلەن كىرىش")
        await("the password field") { fields().fetchSemanticsNodes().size == 2 }
        fields()[0].performTextReplacement("13800000001")
        fields()[1].performTextReplacement("wrong-password")
        compose.onAllNodesWithText("كىرىش", useUnmergedTree = true).onLast().performClick()
        waitFor("تېلېفون نومۇرى ياكى پارول خاتا")
        assertFalse(Account.isLoggedIn())
        fields()[1].performTextReplacement("nikap123")
        compose.onAllNodesWithText("كىرىش", useUnmergedTree = true).onLast().performClick()
        await("the seeded member signed in") { Account.memberId == "10001" }
        waitFor("VIP سىناق")

        // WeChat: the app asks WeChat for a code; WeChat's answer signs in the member the server keeps for it.
        logOut()
        val app = compose.activity.application
        WechatApp.install(app)
        openPanel()
        tap("ئۈندىدار ئارقىلىق كىرىش")
        settle(500)
        val request = SendAuth.Req(checkNotNull(WechatApp.request(app)) { "no request reached WeChat" })
        assertEquals("snsapi_userinfo", request.scope)
        WechatApp.answer(app, SendAuth.Resp().apply { errCode = 0; this.code = "host-7781"; state = request.state })
        await("the WeChat member signed in") { Account.isLoggedIn() && Account.memberId.isNotEmpty() }
        assertEquals(1, calls("auth/wechat/app-login"))
        waitFor("WeChat 7781")
        assertEquals("WeChat 7781", Account.username)
    }
}
