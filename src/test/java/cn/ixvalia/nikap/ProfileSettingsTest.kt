package cn.ixvalia.nikap

import android.content.Intent
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The "me" page and settings (job 26): customer service, share, account row, language, appearance, logout. */
class ProfileSettingsTest : AppTest() {
    private val server = StubServer.get()

    init {
        server.setSite("config.customer_service.url", "")
    }

    private fun started(what: String): Intent {
        var intent: Intent? = null
        await(what) { shadowOf(compose.activity.application).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** Whether [text] sits on the right half of the screen, as a row title does right to left. */
    private fun onRight(text: String): Boolean {
        val node = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().first()
        return node.boundsInRoot.center.x > compose.onRoot().fetchSemanticsNode().size.width / 2
    }

    /** Whether the page's background (its left edge, half way down) is dark. */
    private fun darkPage(): Boolean {
        val image = compose.onRoot().captureToImage().asAndroidBitmap()
        val pixel = image.getPixel(2, image.height / 2)
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 3 * 128
    }

    @Test
    fun profileAndSettings() {
        enter()
        tap("مېنىڭ")
        waitFor("خېرىدارلار مۇلازىمىتى")
        assertTrue(shown("كىرىش"))

        // Customer service: no address in the config, a fresh config is fetched, still none; then the server sets one.
        val configs = { server.requestLog().count { it.contains("/public/config -> 200") } }
        val before = configs()
        tap("خېرىدارلار مۇلازىمىتى")
        await("the missing address toast") { ShadowToast.getTextOfLatestToast() == "مۇلازىمەت ئادرېسى ھازىرچە تەڭشەلمىگەن." }
        assertEquals(before + 1, configs())
        server.setSite("config.customer_service.url", "https://cc.app.example/help/live")
        tap("خېرىدارلار مۇلازىمىتى")
        val service = started("the customer-service page opening")
        assertEquals(Intent.ACTION_VIEW, service.action)
        assertEquals("https://cc.app.example/help/live", service.dataString)

        // Share as a guest: no invite to fetch, the share sheet gets the app's own address.
        tap("ھەمبەھىرلەش")
        val chooser = started("the share sheet")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://share.app.example", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertFalse(server.requestLog().any { it.contains("/member/invite ") })

        // Settings: the account row sends a guest to the login panel.
        tap("تەڭشەك")
        waitFor("ھېسابات ھەققىدە")
        assertFalse(shown("چېكىنىش"))
        tap("ھېسابات ھەققىدە")
        waitFor("كود ئەۋەتىش")
        back()
        waitFor("كود ئەۋەتىش", present = false)

        // Language: English turns the page's texts and its direction, Uyghur turns them back.
        assertTrue(onRight("نەشرى"))
        tap("تىل")
        waitFor("English")
        tap("English")
        waitFor("Language")
        back()
        waitFor("Settings")
        assertTrue(shown("Version") && shown("Appearance") && shown("Youth mode") && shown("Privacy policy"))
        assertFalse(shown("نەشرى"))
        assertFalse(onRight("Version"))
        tap("Language")
        waitFor("ئۇيغۇرچە")
        tap("ئۇيغۇرچە")
        waitFor("تىل")
        back()
        waitFor("نەشرى")
        assertTrue(onRight("نەشرى"))

        // Appearance cycles system -> light -> dark -> system.
        waitFor("سىستېمىغا ئەگىشىش")
        tap("سىستېمىغا ئەگىشىش")
        waitFor("يورۇق")
        assertFalse(darkPage())
        tap("يورۇق")
        waitFor("قاراڭغۇ")
        assertTrue(darkPage())
        tap("قاراڭغۇ")
        waitFor("سىستېمىغا ئەگىشىش")

        // A member: the account row opens the account page with the server's id.
        signIn("13900000261")
        val id = server.memberIdByPhone("13900000261")
        waitFor("چېكىنىش")
        tap("ھېسابات ھەققىدە")
        waitFor("ئابونت ئۇچۇرى")
        assertTrue(shown("ID $id"))
        back()
        waitFor("نەشرى")

        // Logout asks first: cancelled, the member stays; confirmed, the server ends the session.
        tap("چېكىنىش")
        waitFor("چېكىنەمسىز؟")
        tap("ۋاز كېچىش")
        waitFor("چېكىنەمسىز؟", present = false)
        assertTrue(shown("چېكىنىش"))
        assertFalse(server.requestLog().any { it.contains("/auth/logout") })
        tap("چېكىنىش")
        waitFor("چېكىنەمسىز؟")
        compose.onAllNodesWithText("چېكىنىش", useUnmergedTree = true).onLast().performClick()
        await("the server's logout") { server.requestLog().any { it.contains("/auth/logout -> 200") } }
        waitFor("چېكىنىش", present = false)
    }
}
