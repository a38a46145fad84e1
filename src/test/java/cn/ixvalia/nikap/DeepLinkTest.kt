package cn.ixvalia.nikap

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.platform.app.InstrumentationRegistry
import cn.ixvalia.nikap.core.invite.InviteBinder
import cn.ixvalia.nikap.ui.Nav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Deep links (job 5): a cold start opens its title after consent, warm links push theirs, bad ones are ignored. */
class DeepLinkTest : AppTest() {
    // A short drama by its id alone, at its third episode.
    override val startIntent get() = Intent(Intent.ACTION_VIEW, Uri.parse("nikap://movie?id=401&episode=401003"))

    /** A link arriving while the app runs, delivered to the single-top activity as the system does. */
    private fun open(link: String) = compose.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setClassName(compose.activity.packageName, MainActivity::class.java.name))
    }

    @Test
    fun linksOpenTheirTitlesAndKeepTheirCode() {
        enter()
        // The short-drama player, as a poster tap opens it: the asked-for episode plays.
        waitFor("3-قىسىم")
        assertTrue(compose.onAllNodesWithContentDescription("قىسقا فىلىم تىزىملىكىگە قايتىش").fetchSemanticsNodes().isNotEmpty())
        assertEquals(listOf("401", "401003"), playsAuthorizedVideo())
        assertEquals(1, Nav.stack.size)

        open("nikap://movie?id=101&code=AB12CD")
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.")
        assertEquals(2, Nav.stack.size)
        assertEquals("AB12CD", InviteBinder.pendingCode)

        open("nikap://movie?id=10x&code=bad-code!")
        open("nikap://movie?id=102&episode=../1")
        settle(1_000)
        assertEquals(2, Nav.stack.size)
        assertEquals("AB12CD", InviteBinder.pendingCode)
    }
}
