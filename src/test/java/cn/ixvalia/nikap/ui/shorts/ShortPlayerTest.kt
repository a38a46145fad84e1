package cn.ixvalia.nikap.ui.shorts

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.account.LoginPanel
import cn.ixvalia.nikap.ui.account.MembershipPanel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Job 16: the short-drama player, opened from the shorts catalogue, as a guest and then as a member. */
class ShortPlayerTest : AppTest() {
    private fun episode(n: Int) = "https://cc.host.example/media/play/405/${405000 + n}.mp4"

    private fun player(): Player = players().single()

    private fun plays(n: Int) = await("episode $n playing") {
        players().singleOrNull()?.let { it.isPlaying && it.currentMediaItem?.localConfiguration?.uri.toString() == episode(n) } == true
    }

    private fun requests(part: String) = StubServer.get().requestLog().count { it.contains(part) }

    private fun rail(label: String) = compose.onAllNodesWithContentDescription(label, useUnmergedTree = true).onFirst().performClick()

    private fun timeLabels() = compose.onAllNodes(SemanticsMatcher("a time label") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("-?\\d\\d:\\d\\d:\\d\\d").matches(it.text) }
    }, useUnmergedTree = true).fetchSemanticsNodes()

    /** Taps the progress bar at [fraction] of the episode (the bar lies under its two time labels), once its length is known. */
    private fun seek(fraction: Float) {
        await("the episode's length") { timeLabels().any { it.config[SemanticsProperties.Text].first().text.let { t -> t.startsWith("-") && t != "-00:00:00" } } }
        val (start, end) = timeLabels().map { it.boundsInRoot }.sortedBy { it.left }
        val px = compose.density.density
        compose.onRoot().performTouchInput { click(Offset(start.left + fraction * (end.right - start.left), end.bottom + 18 * px)) }
        settle()
    }

    private fun close() = compose.onAllNodesWithContentDescription("تاقاش", useUnmergedTree = true).onFirst().performClick()

    private fun pickerShown() = compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 2

    /** Opens the episode picker: a sheet of its own with a cell per episode. */
    private fun episodes() {
        rail("قىسىملار")
        await("the episode picker") { pickerShown() }
        assertTrue((1..8).all { shown("$it") } && !shown("9"))
    }

    private fun server(path: String) = runBlocking { Account.request(path) }

    private fun open() {
        compose.onNode(hasScrollToKeyAction() and SemanticsMatcher("the catalogue") {
            (it.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke("genres") ?: -1) >= 0
        }, useUnmergedTree = true).performScrollToKey("m-405")
        tap("يوشۇرۇن ۋارىس")
    }

    @Test
    fun episodesGatesPaywallRailAndProgress() {
        enter()
        tap("قىسقا فىلىم")
        waitFor("تولۇق قىسمى")
        tap("تېخىمۇ كۆپ")
        waitFor("سۈزگۈچ")

        // A guest plays the first (free) episode; at its end the next one is authorized and plays.
        open()
        plays(1)
        assertEquals(1, requests("/play/movies/405/episodes/405001/authorize -> 200"))
        seek(0.97f)
        plays(2)
        assertEquals(1, requests("/play/movies/405/episodes/405002/authorize -> 200"))

        // The episode list; a guest's pick of a locked episode asks for login and keeps the episode.
        episodes()
        tap("3")
        await("the login panel") { LoginPanel.shown && !pickerShown() }
        assertEquals(0, requests("/episodes/405003/authorize"))
        assertTrue(player().isPlaying)
        compose.onRoot().performTouchInput { click(Offset(centerX, height * 0.2f)) }
        await("the login panel closing") { !LoginPanel.shown }

        // Signed in (no VIP), the picked episode plays as the server's preview, which ends in the paywall.
        signIn("13900000016")
        plays(3)
        seek(0.95f)
        waitFor("ئەزالىق ئېچىش")
        assertFalse(player().isPlaying)
        assertTrue(shown("سىناپ كۆرۈش ۋاقتى توشتى. داۋاملىق كۆرۈش ئۈچۈن سېتىۋېلىڭ ياكى ئەزالىق ئېچىڭ."))
        tap("ئەزالىق ئېچىش")
        await("the membership panel") { MembershipPanel.shown }
        close()
        await("the membership panel closing") { !MembershipPanel.shown }

        // The member picks the first episode again.
        episodes()
        tap("1")
        plays(1)

        // Like and favourite are stored on the server; share hands the title's link to the chooser; comments open.
        rail("ياقتۇرۇش")
        rail("ساقلاش")
        await("like and favourite stored") {
            JsonValue.obj(server("v5/catalog/detail?id=405")).let { JsonValue.bool(it["liked"]) && JsonValue.bool(it["favorite"]) }
        }
        rail("ھەمبەھىرلەش")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("يوشۇرۇن ۋارىس\nhttps://shorts.example/m/405",
            (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.getStringExtra(Intent.EXTRA_TEXT))
        rail("ئىنكاس")
        waitFor("ھازىرچە ئىنكاس يوق")
        assertTrue(shown("ئىنكاسلار"))
        close()
        await("the comments closing") { !shown("ئىنكاسلار") }

        // Progress: leaving mid-episode saves the position on the server; reopening plays on from it.
        seek(0.5f)
        back()
        await("the player closing") { Nav.stack.isEmpty() }
        await("the progress saved") {
            JsonValue.list(server("member/history")).any {
                JsonValue.text(it["episode_id"]) == "405001" && JsonValue.text(it["seconds"]) == "5"
            }
        }
        open()
        plays(1)
        assertTrue(player().currentPosition in 5000L..6000L)

        // A swipe up moves on to the next episode, from its start.
        compose.onRoot().performTouchInput { swipe(Offset(centerX, height * 0.6f), Offset(centerX, height * 0.2f), 250) }
        plays(2)
        assertTrue(player().currentPosition < 1000L)
    }
}
