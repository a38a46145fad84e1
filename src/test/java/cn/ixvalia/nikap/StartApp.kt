package cn.ixvalia.nikap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DlnaRenderer
import stubs.StubServer
import java.io.File

/**
 * The start command (README): starts the replacement server, launches MainActivity as a user's start
 * would, lets the first screen settle, prints the texts on screen and saves target/start.png.
 * Not a test (surefire's default pattern skips it); run with `-Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    init {
        // Native graphics caches its JNI classes on first use; doing that here, on the main thread,
        // keeps Coil's first decode on a worker thread from failing to find them.
        java.io.File("stubs/media/poster.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        StubServer.start()
        System.setProperty("nikap.dlna.ssdp", "127.0.0.1:${DlnaRenderer.start()}")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(4_000)
        compose.waitForIdle()
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("== On screen:")
        texts(root).forEach { println("  $it") }
        val png = File("target/start.png")
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${png.absolutePath}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
