package cn.ixvalia.nikap.ui.account

import android.content.Intent
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tapLast
import cn.ixvalia.nikap.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Job 25: the membership panel's plans, checkout on each pay channel (the billing stand-in keeps orders unpaid), the locked-episode prompt. */
class MembershipTest : AppTest() {
    private val server get() = StubServer.get()


    private fun orders() = server.orderNumbers(Account.memberId)

    /** Pays on the selected channel and waits for the server's answer (a new order, or the retry of the shown one). */
    private fun pay(log: String) {
        val before = server.requestLog().count { it.contains(log) }
        tapLast("تۆلەش")
        await("$log answered") { server.requestLog().count { it.contains(log) } > before }
        settle(500)
    }

    /** The payment request the app last handed to WeChat. */
    private fun sentToWechat(): PayReq {
        var sent: android.os.Bundle? = null
        await("a payment reaching WeChat") { WechatApp.request(compose.activity.application)?.also { sent = it } != null }
        return PayReq().apply { fromBundle(sent) }
    }

    /** The address the app last opened outside itself. */
    private fun opened(): String {
        var url: String? = null
        await("an address opened") {
            url = generateSequence { shadowOf(compose.activity.application).nextStartedActivity }
                .lastOrNull { it.action == Intent.ACTION_VIEW }?.dataString
            url != null
        }
        return url!!
    }

    @Test
    fun checkoutOnEachChannelLeavesOrdersUnpaidAndTheLockedEpisodeSaysComingSoon() {
        val app = compose.activity.application
        enter()
        signIn("13900000051")
        tap("مېنىڭ")
        waitFor("ID ${Account.memberId}")

        // Plans from the server; the chosen one goes to checkout.
        tap("ئەزالىق ئېچىش")
        waitFor("پەسىللىك ئەزا")
        listOf("ئايلىق ئەزا", "¥31", "¥79", "يىللىق ئەزا", "¥249").forEach { assertTrue(it, shown(it)) }
        tap("پەسىللىك ئەزا")
        tapLast("ئەزالىق ئېچىش")
        waitFor("كود سايىلەپ تۆلەش")
        assertTrue(shown("¥79"))

        // Plain text on the checkout page: nothing under it reacts.
        tap("تۆلەش")
        settle(500)
        assertEquals(1, Nav.stack.size)
        assertFalse(shown("ئابونت ئۇچۇرى"))

        // WeChat (first in the list): without the app the payment fails; with it, a retry of the same order reaches
        // WeChat, whose answer leaves the order to the check, and the check finds it unpaid.
        pay("/api/v1/orders -> 200")
        waitFor("تۆلەش مەغلۇپ بولدى.")
        val wechatOrder = orders().single()
        assertTrue(shown(wechatOrder))
        WechatApp.install(app)
        pay("/api/v1/orders/$wechatOrder/retry -> 200")
        val payReq = sentToWechat()
        assertTrue(payReq.prepayId.startsWith("wx$wechatOrder"))
        WechatApp.answer(app, PayResp().apply { errCode = 0; prepayId = payReq.prepayId }, WXPayEntryActivity::class.java)
        waitFor("تۆلىگەندىن كېيىن «تەكشۈرۈش» نى بېسىڭ.")
        tap("تەكشۈرۈش")
        waitFor("تۆلەش تېخى تاماملانمىدى.")

        // Another channel makes a new order, each paid the way its channel is.
        tap("ئالىپاي")
        pay("/api/v1/orders -> 200")
        val alipayOrder = orders().last()
        val cashier = opened()
        assertTrue(cashier, cashier.startsWith("alipays://platformapi/startapp?appId=") && alipayOrder in cashier)
        waitFor("تۆلىگەندىن كېيىن «تەكشۈرۈش» نى بېسىڭ.")
        tap("تور بەتتە تۆلەش")
        pay("/api/v1/orders -> 200")
        val h5Order = orders().last()
        assertTrue(opened().startsWith("https://cc.host.example/pay/$h5Order?"))
        tap("كود سايىلەپ تۆلەش")
        pay("/api/v1/orders -> 200")
        waitFor("ئىككىلىك كودنى سايىلەپ تۆلەڭ.")
        val qrOrder = orders().last()
        assertEquals(4, setOf(wechatOrder, alipayOrder, h5Order, qrOrder).size)

        // Back on WeChat: its own order again, and a cancel in WeChat is said so.
        tap("ئۈندىدار")
        pay("/api/v1/orders -> 200")
        waitFor(wechatOrder)
        assertEquals(4, orders().size)
        val again = sentToWechat()
        WechatApp.answer(app, PayResp().apply { errCode = -2; prepayId = again.prepayId }, WXPayEntryActivity::class.java)
        waitFor("تۆلەش بىكار قىلىندى.")
        assertTrue(orders().all { server.orderStatus(it) == "pending" })
        assertFalse(Account.vipNow)

        // The locked episode (the paid film: one episode, no preview) offers a single purchase beside
        // membership, and says it is coming soon.
        back()
        openFilm("ئىستانبۇل كېچىلىرى")
        waitFor("ئايرىم سېتىۋېلىش")
        assertTrue(shown("ئەزا بولۇش"))
        tap("ئايرىم سېتىۋېلىش")
        waitFor("تۆلەش ئىقتىدارى تەييارلىنىۋاتىدۇ، پات ئارىدا ئېچىلىدۇ.")
        tap("بىلدىم")
        waitFor("تۆلەش ئىقتىدارى تەييارلىنىۋاتىدۇ، پات ئارىدا ئېچىلىدۇ.", present = false)
        assertEquals(4, orders().size)
    }
}
