/*
 * Checks that the site config the stub server hands out shapes the running app. The config is set
 * while the test object is built, before the activity rule launches MainActivity. The one test
 * then walks the tab bar, the "me" page, the customer-service link and the checkout sheet, and
 * asserts that each follows those settings.
 */
package cn.ixvalia.nikap

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** App config (job 3): what `public/config` sends decides the tabs, the agent row, customer service and checkout. */
class ConfigTest : AppTest() {
    /**
     * Runs after AppTest's init has started the stub server and before any rule launches the
     * activity, so the app's first start already meets these values.
     */
    init {
        val server = StubServer.get()
        server.setSite("config.features.tab_shorts", false)
        server.setSite("config.features.agent", false)
        server.setSite("config.customer_service.url", "https://cc.app.example/help/ug")
        // A single payment method, so checkout must list it and no other.
        server.setSite("config.payment_methods", listOf(mapOf("id" to "alipay", "title" to "ئالىپاي", "channel" to "alipay")))
    }

    @Test
    fun theServersConfigDecides() {
        enter()
        waitFor("قىزىق نۇقتا")
        assertFalse(shown("قىسقا فىلىم"))
        tap("مېنىڭ")
        waitFor("خېرىدارلار مۇلازىمىتى")
        assertFalse(shown("ۋاكالەتچى مەركىزى"))
        assertTrue(shown("ھەمبەھىرلەش"))

        tap("خېرىدارلار مۇلازىمىتى")
        val app = shadowOf(compose.activity.application)
        var opened: Intent? = null
        // The help address opens outside the app, so it shows up as a started activity on the
        // shadow application, not on screen; the await polls until one is recorded.
        await("the customer-service page opening") { app.nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("https://cc.app.example/help/ug", opened!!.dataString)

        signIn("13900000031")
        waitFor("ID ${StubServer.get().memberIdByPhone("13900000031")}")
        tap("ئەزالىق ئېچىش")
        waitFor("ئايلىق ئەزا")
        // Once the plan page is open, this label matches more than one node; the last match is
        // taken as the page's own button.
        compose.onAllNodesWithText("ئەزالىق ئېچىش", useUnmergedTree = true).onLast().performClick()
        waitFor("تۆلەش")
        assertTrue(shown("ئالىپاي"))
        // A method absent from the config must not be offered.
        assertFalse(shown("ئۈندىدار"))
    }
}
