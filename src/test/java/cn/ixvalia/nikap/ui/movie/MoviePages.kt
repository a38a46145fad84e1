package cn.ixvalia.nikap.ui.movie

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.account.LoginPanel
import org.junit.Assert.assertTrue
import stubs.StubServer

// Steps the movie-page tests share (jobs 17-19).

/** Swipes the screen up until [text] sits in its upper part. */
fun AppTest.scrollTo(text: String) {
    repeat(12) {
        val top = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top
        val height = compose.onRoot().fetchSemanticsNode().size.height
        if (top != null && top > height * 0.1f && top < height * 0.6f) return
        compose.onRoot().performTouchInput { swipe(Offset(centerX, height * 0.7f), Offset(centerX, height * 0.4f), 400) }
        settle(600)
    }
}

/** Taps [text] on the page on top (the tabs under a pushed page come first in the tree). */
fun AppTest.tapTop(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).onLast().performClick()

/** Opens the series "Silk Road Legend" (201) from the home's series tab. */
fun AppTest.openSilkRoad() {
    tap("قىسىملىق")
    scrollTo("يىپەك يولى ھېكايىسى")
    tap("يىپەك يولى ھېكايىسى")
    waitFor("قىسىملار (12)")
}

/** The episode the page's player plays, once it plays; the server authorized its address. */
fun AppTest.playingEpisode(): String {
    await("a video playing") { players().any { it.playbackState == Player.STATE_READY && it.isPlaying } }
    val uri = players().first { it.isPlaying }.currentMediaItem!!.localConfiguration!!.uri.toString()
    val (movie, episode) = Regex("https://cc.host.example/media/play/(\\d+)/(\\d+).mp4").matchEntire(uri)!!.destructured
    assertTrue(StubServer.get().requestLog().any { it.contains("/play/movies/$movie/episodes/$episode/authorize -> 200") })
    return episode
}

/** A tap on the video shows the player's controls. */
fun AppTest.showControls() {
    if (shown("ئېنىقلىق")) return
    compose.onRoot().performTouchInput { click(Offset(60f, 150f)) }
    waitFor("ئېنىقلىق")
}

/** Players of the PlayerViews on screen (the trailer's, whose video is on a SurfaceView). */
fun AppTest.viewPlayers(): List<Player> = views(compose.activity.window.decorView).filterIsInstance<PlayerView>().mapNotNull { it.player }

/** The login panel is up; a tap on the dimmed app above its card closes it. */
fun AppTest.closeLogin() {
    await("the login panel") { LoginPanel.shown }
    settle(1000)
    compose.onRoot().performTouchInput { click(Offset(centerX, 60f)) }
    await("the login panel closing") { !LoginPanel.shown }
    settle(1000)
}

/** How many times the app's POST to gazir-api.example's [path] succeeded. */
fun posted(path: String) = StubServer.get().requestLog().count { it.startsWith("POST gazir-api.example /api/v1/$path -> 200") }
