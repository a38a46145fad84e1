package cn.ixvalia.nikap

import androidx.media3.common.Player
import cn.ixvalia.nikap.core.Consent
import cn.ixvalia.nikap.ui.Nav
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

/** The app from MainActivity, driven as a user does, against the replacement server. */
class AppStartTest : AppTest() {
    /** The one player on screen, once it plays; its address is the one the server authorized. */
    private fun playsAuthorizedVideo() {
        await("a video playing") { players().any { it.playbackState == Player.STATE_READY && it.isPlaying } }
        val uri = players().first { it.isPlaying }.currentMediaItem!!.localConfiguration!!.uri.toString()
        val (movie, episode) = Regex("https://cc.host.example/media/play/(\\d+)/(\\d+).mp4").matchEntire(uri)!!.destructured
        assertTrue(StubServer.get().requestLog().any { it.contains("/play/movies/$movie/episodes/$episode/authorize -> 200") })
    }

    @Test
    fun firstStartAsksForConsentThenShowsEachTab() {
        waitFor("个人信息保护提示")
        assertFalse(Consent.agreed)
        enter()
        assertTrue(Consent.agreed)
        waitFor("قۇملۇق بۈركۈتى")

        tap("قىزىق نۇقتا")
        waitFor("ھەممەيلەن كۆرۈۋاتىدۇ")
        tap("تەۋسىيە")
        playsAuthorizedVideo()
        tap("قىسقا فىلىم")
        waitFor("تولۇق قىسمى")
        playsAuthorizedVideo()
        tap("مېنىڭ")
        waitFor("ساقلىغانلىرىم")
        assertEquals(emptyList<Player>(), players().filter { it.isPlaying })
        tap("باش بەت")
        waitFor("تەۋسىيە كىنولار")

        tap("قۇملۇق بۈركۈتى")
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.")
        back()
        waitFor("قۇملۇقتا يول ئازغان ئۇچقۇچىنىڭ قۇتۇلۇش ھېكايىسى.", present = false)
        assertTrue(Nav.stack.isEmpty())
        assertTrue(shown("تەۋسىيە كىنولار"))
    }
}
