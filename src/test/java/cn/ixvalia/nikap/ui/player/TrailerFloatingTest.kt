package cn.ixvalia.nikap.ui.player

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.movie.openSilkRoad
import cn.ixvalia.nikap.ui.movie.playingEpisode
import cn.ixvalia.nikap.ui.movie.tapTop
import cn.ixvalia.nikap.ui.movie.viewPlayers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 18: the trailer overlay, the floating window and the media session, from MainActivity. */
class TrailerFloatingTest : AppTest() {
    private fun described(label: String) = compose.onAllNodesWithContentDescription(label, useUnmergedTree = true)

    private fun floating() = described("لەيلىمە ئېكران ھالىتىدە").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun trailerFloatingWindowAndMediaSession() {
        // While a video plays the movie page's danmaku layer asks for every frame: the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        enter()
        openSilkRoad()
        assertEquals("201001", playingEpisode())
        val episode = players().single()

        // The trailer plays over the page and pauses the episode; back closes it.
        tapTop("تەشۋىقات فىلىمى")
        await("the trailer playing") { viewPlayers().any { it.isPlaying } }
        assertEquals("https://cc.host.example/media/trailer/201.mp4", viewPlayers().single { it.isPlaying }.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertFalse(episode.isPlaying)
        back()
        await("the trailer closing") { viewPlayers().none { it.currentMediaItem?.localConfiguration?.uri.toString().contains("/trailer/") } }

        // Leaving while the episode is paused opens no floating window and stops it.
        back()
        waitFor("قىسىملار (12)", present = false)
        settle(1000)
        assertFalse(floating())
        assertTrue(players().isEmpty())

        // Back again, the episode plays; leaving now hands it to the floating window, and the media session names it.
        openSilkRoad()
        assertEquals("201001", playingEpisode())
        back()
        waitFor("قىسىملار (12)", present = false)
        await("the floating window") { floating() }
        val window = players().single()
        assertTrue(window.isPlaying)
        val session = NowPlaying.activeSession!!.player.mediaMetadata
        assertEquals("يىپەك يولى ھېكايىسى", session.title.toString())
        assertEquals("1-قىسىم", session.artist.toString())

        // The window's pause button pauses it; restore reopens the page on that episode.
        described("توختىتىش").onFirst().performClick()
        await("the window paused") { !window.isPlaying && described("قويۇش").fetchSemanticsNodes().isNotEmpty() }
        described("ئەسلىگە قايتۇرۇش").onFirst().performClick()
        waitFor("قىسىملار (12)")
        assertFalse(floating())
        assertEquals("201001", playingEpisode())
    }
}
