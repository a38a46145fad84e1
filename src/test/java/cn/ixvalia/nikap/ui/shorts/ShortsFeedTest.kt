package cn.ixvalia.nikap.ui.shorts

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.account.LoginPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

/** Job 14: the shorts tab's recommend feed from the start. */
class ShortsFeedTest : AppTest() {
    private fun plays(movie: Int) {
        val url = "https://cc.host.example/media/play/$movie/${movie * 1000 + 1}.mp4"
        await("$url playing") {
            players().singleOrNull()?.let { it.isPlaying && it.currentMediaItem?.localConfiguration?.uri.toString() == url } == true
        }
    }

    private fun authorized(movie: Int) = StubServer.get().requestLog().count { it.contains("/play/movies/$movie/episodes/${movie * 1000 + 1}/authorize -> 200") }

    private fun swipe(from: Float, to: Float) =
        compose.onRoot().performTouchInput { swipe(Offset(centerX, height * from), Offset(centerX, height * to), 250) }

    @Test
    fun swipesBetweenDramasWithTheLoginGateForward() {
        enter()
        tap("قىسقا فىلىم")
        waitFor("تولۇق قىسمى")
        plays(401)
        assertEquals(1, authorized(401))

        // Back from the first drama has nowhere to go: it springs back and plays on.
        swipe(0.3f, 0.6f)
        settle(1000)
        assertEquals(0, ShortsStore.recommendIndex)
        plays(401)

        // A guest swiping forward is asked to sign in and stays on the drama.
        swipe(0.6f, 0.2f)
        await("the login panel") { LoginPanel.shown }
        settle(1000)
        assertEquals(0, ShortsStore.recommendIndex)
        assertEquals(0, authorized(403))
        back()
        await("the login panel closing") { !LoginPanel.shown }

        // Signed in, the feed starts again and a swipe moves to the next drama, which is authorized and plays.
        signIn("13900000014")
        await("the feed again for the member") { authorized(401) == 2 }
        plays(401)
        swipe(0.6f, 0.2f)
        plays(403)
        assertEquals(1, authorized(403))
        assertEquals(1, ShortsStore.recommendIndex)
        assertFalse(LoginPanel.shown)

        // And back.
        swipe(0.3f, 0.7f)
        plays(401)
        assertEquals(0, ShortsStore.recommendIndex)
        assertTrue(shown("مىليونېر كۈيئوغۇل"))
    }
}
