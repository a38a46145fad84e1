package cn.ixvalia.nikap.ui.account

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tapLast

/** Opens a film as a user does: the home tab's film channel, scrolled until its card is above the tab bar, then tapped; returns once its page has loaded. */
fun AppTest.openFilm(title: String) {
    tap("باش بەت")
    waitFor("كىنو")
    tapLast("كىنو") // the category bar's title, drawn over the content's texts of that name
    val cards = compose.onAllNodesWithText(title, useUnmergedTree = true)
    val bottom = compose.onRoot().fetchSemanticsNode().boundsInRoot.bottom - with(compose.density) { 120.dp.toPx() }
    fun onScreen() = cards.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.width > 0f && it.boundsInRoot.top > 0f && it.boundsInRoot.bottom < bottom }
    await("$title on screen") {
        onScreen() >= 0 || false.also { compose.onRoot().performTouchInput { swipeUp(centerY + 150f, centerY - 150f) } }
    }
    cards[onScreen()].performClick()
    // Loaded: the page's info line names the film's language (a tap before that could be undone by the load).
    await("$title's page") { Nav.stack.isNotEmpty() && compose.onAllNodesWithText(" · كىنو", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
}
