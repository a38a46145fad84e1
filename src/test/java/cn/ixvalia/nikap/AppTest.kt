package cn.ixvalia.nikap

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import cn.ixvalia.nikap.core.Account
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DlnaRenderer
import stubs.StubServer

/**
 * The host that the start and every UI test share: MainActivity under Robolectric, run as a phone runs it.
 * - Effects run on a [StandardTestDispatcher]: on the main thread, stepped by the test clock, so a
 *   LaunchedEffect that awaited a request carries on on the main thread (the rule's default is unconfined).
 * - Native graphics is warmed on the main thread before the activity launches (its JNI classes, for the
 *   decodes and copies that follow on other threads).
 * - The replacement server and the stand-in TV run once per JVM; each test class runs in a JVM of its own
 *   (surefire's reuseForks=false), so each starts from the app's fresh state.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    init {
        StubServer.start()
        System.setProperty("nikap.dlna.ssdp", "127.0.0.1:${DlnaRenderer.start()}")
    }

    @get:Rule(order = 0)
    val host = TestRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                warmGraphics()
                IdlingRegistry.getInstance().register(dialogFrames)
                try { base.evaluate() } finally { IdlingRegistry.getInstance().unregister(dialogFrames) }
            }
        }
    }

    /** The intent the test's first start launches (a cold-start deep link), or null for the launcher's. */
    protected open val startIntent: Intent? = null

    /** The activity of the latest [restart], if any. */
    private var restarted: ActivityScenario<MainActivity>? = null

    @get:Rule(order = 1)
    val compose = AndroidComposeTestRule(
        startIntent?.let { ActivityScenarioRule<MainActivity>(it.setClassName("cn.ixvalia.nikap", MainActivity::class.java.name)) }
            ?: ActivityScenarioRule(MainActivity::class.java),
    ) { rule -> var a: MainActivity? = null; (restarted ?: rule.scenario).onActivity { a = it }; a!! }

    @get:Rule(order = 2)
    val restarts = TestRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() = try { base.evaluate() } finally { restarted?.close() }
        }
    }

    /** The app's next start from the launcher: MainActivity closes and a new one starts (the process stays). */
    fun restart() {
        (restarted ?: compose.activityRule.scenario).close()
        restarted = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Robolectric gives a dialog's window no surface, so its frames never draw; a text field in a dialog leaves its
     * placement to that draw pass, and the wait for idle would ask for layout forever. As a phone's frame would, the
     * host completes the pending layout of compose content in the other windows.
     */
    private val dialogFrames = object : IdlingResource {
        override fun getName() = "dialog frames"
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
        override fun isIdleNow(): Boolean {
            val global = Class.forName("android.view.WindowManagerGlobal")
            @Suppress("UNCHECKED_CAST")
            val windows = global.getDeclaredField("mViews").apply { isAccessible = true }
                .get(global.getMethod("getInstance").invoke(null)) as List<View>
            windows.filter { it !== compose.activity.window.decorView }.flatMap(::views)
                .filterIsInstance<ViewRootForTest>().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
            return true
        }
    }

    private fun warmGraphics() {
        val png = File("stubs/media/poster.png").readBytes()
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = ByteBuffer.allocate(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(pixels)
        pixels.rewind()
        bitmap.copyPixelsFromBuffer(pixels)
        bitmap.recycle()
    }

    fun shown(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Steps the clock a bounded amount and lets the servers answer. */
    fun settle(millis: Long = 250) {
        compose.mainClock.advanceTimeBy(millis)
        compose.waitForIdle()
    }

    /** Steps the clock and lets the servers answer until [done] holds (else saves the screen to target/failed.png). */
    fun await(what: String, done: () -> Boolean) {
        repeat(150) {
            settle()
            if (done()) return
            Thread.sleep(100)
        }
        screenshot(File("target/failed.png"))
        fail("$what never happened")
    }

    /** Until [text] is on screen (or gone, with [present] false). */
    fun waitFor(text: String, present: Boolean = true) =
        await("'$text' ${if (present) "showing" else "leaving"}") { shown(text) == present }

    fun tap(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick()

    fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Agrees to the privacy terms, closes the one-time youth-mode prompt and the popup ad, as a new user does. */
    fun enter() {
        waitFor("允许")
        tap("允许")
        waitFor("بىلدىم")
        tap("بىلدىم")
        await("the popup ad") { compose.onAllNodesWithContentDescription("ياپماق").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("ياپماق").onFirst().performClick()
        await("the popup ad closing") { compose.onAllNodesWithContentDescription("ياپماق").fetchSemanticsNodes().isEmpty() }
    }

    /** Signs [phone] in through the app's own account code with the code the server sent, as the login panel does. */
    fun signIn(phone: String) = runBlocking {
        Account.sendCode(phone)
        Account.login(phone, StubServer.get().lastSmsCode(phone))
    }

    /** The players whose video is on screen (each TextureView's listener is its player's). */
    fun players(): List<Player> = views(compose.activity.window.decorView).filterIsInstance<TextureView>().mapNotNull { view ->
        val listener = view.surfaceTextureListener ?: return@mapNotNull null
        listener.javaClass.declaredFields.firstOrNull { Player::class.java.isAssignableFrom(it.type) }
            ?.apply { isAccessible = true }?.get(listener) as Player?
    }

    /** Until a player on screen plays; its address is the one the server authorized (returns its movie and episode). */
    fun playsAuthorizedVideo(): List<String> {
        await("a video playing") { players().any { it.playbackState == Player.STATE_READY && it.isPlaying } }
        val uri = players().first { it.isPlaying }.currentMediaItem!!.localConfiguration!!.uri.toString()
        val (movie, episode) = Regex("https://cc.host.example/media/play/(\\d+)/(\\d+).mp4").matchEntire(uri)!!.destructured
        assertTrue(StubServer.get().requestLog().any { it.contains("/play/movies/$movie/episodes/$episode/authorize -> 200") })
        return listOf(movie, episode)
    }

    private val held = mutableSetOf<Player>()

    /**
     * Keeps the players on screen paused from the moment they would start, as a user pausing them would: on this host
     * a started episode runs through far faster than real time (and a movie page moves on to the next one). Call it
     * in the waits of a test that needs an episode to stay.
     */
    fun holdPlayers() = players().filter { held.add(it) }.forEach { p ->
        p.pause()
        p.addListener(object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { if (playWhenReady) p.pause() }
        })
    }

    /** Saves what is on screen to [file] (PNG). */
    fun screenshot(file: File) =
        file.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }

    /** [view] and every view under it. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
