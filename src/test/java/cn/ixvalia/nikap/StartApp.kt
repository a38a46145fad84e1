package cn.ixvalia.nikap

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test

/**
 * The start command (README): on the shared host ([AppTest]: the replacement server, the stand-in TV),
 * launches MainActivity as a user's start would, lets the first screen settle, prints the texts on
 * screen and saves target/start.png. Not a test (surefire's default pattern skips it); run with `-Dtest=StartApp`.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        settle(4_000)
        println("== On screen:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  ${it.text}") }
        val png = File("target/start.png")
        screenshot(png)
        println("== Screenshot: ${png.absolutePath}")
    }
}
