package cn.ixvalia.nikap.ui.comments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.ixvalia.nikap.AppTest
import cn.ixvalia.nikap.ui.movie.openSilkRoad
import cn.ixvalia.nikap.ui.movie.playingEpisode
import cn.ixvalia.nikap.ui.movie.posted
import cn.ixvalia.nikap.ui.movie.scrollTo
import cn.ixvalia.nikap.ui.movie.showControls
import cn.ixvalia.nikap.ui.movie.tapTop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File

/** Job 19: comments under a movie and in the short-drama player's sheet, from MainActivity. */
class CommentsTest : AppTest() {
    /** Top of the comment whose text is [content]. */
    private fun rowTop(content: String) = compose.onAllNodesWithText(content, useUnmergedTree = true).fetchSemanticsNodes().last().boundsInRoot.top

    /** Clicks the first node [matcher] finds below the comment [content] (a row's reply, like and menu come after its text). */
    private fun clickBelow(content: String, matcher: SemanticsMatcher) {
        scrollTo(content)
        val top = rowTop(content)
        val index = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes()
            .withIndex().filter { it.value.boundsInRoot.top > top }.minBy { it.value.boundsInRoot.top }.index
        compose.onAllNodes(matcher, useUnmergedTree = true)[index].performClick()
    }

    private val reply = hasText("جاۋاب")
    private val like = hasContentDescription("ياقتۇرۇش")
    /** A row's "more" button: a bare clickable icon, with neither text nor description. */
    private val menu = SemanticsMatcher("menu button") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && it.children.isEmpty()
    }

    /** Taps [item] in a comment's open menu (beside its "block this user" item). */
    private fun menuItem(item: String) {
        waitFor("بۇ ئىشلەتكۈچىنى چەكلەش")
        compose.onAllNodes(hasText(item) and hasAnyAncestor(hasAnyDescendant(hasText("بۇ ئىشلەتكۈچىنى چەكلەش"))), useUnmergedTree = true)
            .onFirst().performClick()
    }

    private fun log(prefix: String) = StubServer.get().requestLog().count { it.startsWith(prefix) }

    @Test
    fun commentsListRepliesPostLikeReportBlock() {
        // While a video plays the movie page's danmaku layer asks for every frame: the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        enter()
        openSilkRoad()
        // Danmaku off, so the comments' texts fly no more over the video.
        playingEpisode()
        showControls()
        tap("بەرگۈ ئېتىش")

        // The list and a comment's replies.
        scrollTo("ئىنكاسلار")
        waitFor("ناھايىتى ياخشى تارىخىي دراما!")
        waitFor("ئۈچىنچى قىسىم ئەڭ ياخشى.")
        tapTop("1 جاۋابنى كۆرۈش")
        waitFor("مەنمۇ شۇنداق ئويلايمەن.")

        // A member: an empty comment can't be sent; a quick phrase with a picked image is posted and listed.
        signIn("13900150019")
        waitFor("ئىنكاس يېزىڭ…  (2)")
        tapTop("ئىنكاس يېزىڭ…  (2)")
        waitFor("داۋامىنى كۈتىمەن")
        tapTop("يوللاش")
        settle(500)
        assertEquals(0, log("POST comments.example /api/v1/member/comments") + posted("member/comments"))
        tapTop("داۋامىنى كۈتىمەن")
        compose.onAllNodesWithContentDescription("رەسىم", useUnmergedTree = true).onLast().performClick()
        settle(500)
        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000")
        compose.runOnUiThread {
            shadowOf(compose.activity.contentResolver).registerInputStream(picked, File("stubs/media/poster.png").inputStream())
            val shadow = shadowOf(compose.activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        await("the picked image") { compose.onAllNodesWithContentDescription("ئۆچۈرۈش", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Comments closed on the server: the post fails, the draft stays, and the reason shows.
        StubServer.get().setSite("config.features.comment", false)
        tapTop("يوللاش")
        waitFor("ئىنكاس ئىقتىدارى تاقالغان")
        StubServer.get().setSite("config.features.comment", true)
        tapTop("يوللاش")
        await("the comment posted") { log("POST comments.example /api/v1/member/comments -> 200") == 1 }
        await("the comment listed with its image") {
            compose.onAllNodes(hasText("داۋامىنى كۈتىمەن") and hasSetTextAction().not(), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() &&
                log("GET cc.host.example /uploads/comment-") > 0
        }

        // A reply to a comment joins its replies.
        clickBelow("ناھايىتى ياخشى تارىخىي دراما!", reply)
        waitFor("@ئابدۇللا غا جاۋاب")
        compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput("مەنمۇ قوشۇلىمەن")
        StubServer.get().setSite("config.features.comment", false)
        tapTop("يوللاش")
        waitFor("ئىنكاس ئىقتىدارى تاقالغان")
        StubServer.get().setSite("config.features.comment", true)
        tapTop("يوللاش")
        await("the reply posted") { posted("member/comments") == 1 }
        waitFor("@ئابدۇللا غا جاۋاب", present = false)
        waitFor("مەنمۇ قوشۇلىمەن")

        // Like a comment: the server's count shows.
        clickBelow("ئۈچىنچى قىسىم ئەڭ ياخشى.", like)
        await("the like") { posted("member/comments/2/like") == 1 }
        waitFor(" 4")

        // Report it from its menu with a reason.
        clickBelow("ئۈچىنچى قىسىم ئەڭ ياخشى.", menu)
        menuItem("مەلۇم قىلىش")
        waitFor("ئېلان ياكى ئەخلەت ئۇچۇر")
        tapTop("ئېلان ياكى ئەخلەت ئۇچۇر")
        await("the report") { posted("member/comments/2/report") == 1 }
        waitFor("مەلۇم قىلغىنىڭىزغا رەھمەت، بىز تەكشۈرىمىز.")
        tapTop("تاقاش")
        waitFor("مەلۇم قىلغىنىڭىزغا رەھمەت، بىز تەكشۈرىمىز.", present = false)

        // The short-drama player's comments sheet.
        back()
        waitFor("قىسىملار (12)", present = false)
        tap("قىسقا فىلىم")
        waitFor("تولۇق قىسمى")
        compose.onAllNodesWithContentDescription("ئىنكاس", useUnmergedTree = true).onLast().performClick()
        waitFor("كۈيئوغۇل بەك كۈچلۈك ئىكەن")

        // Block the author from the comment's menu: their comment leaves the sheet, and the server hears of it.
        clickBelow("كۈيئوغۇل بەك كۈچلۈك ئىكەن", menu)
        menuItem("بۇ ئىشلەتكۈچىنى چەكلەش")
        waitFor("چەكلەنگەندىن كېيىن، بۇ ئىشلەتكۈچىنىڭ ئىنكاس ۋە جاۋابلىرىنى كۆرمەيسىز.")
        tapTop("چەكلەش")
        waitFor("كۈيئوغۇل بەك كۈچلۈك ئىكەن", present = false)
        await("the block reported") { posted("member/comments/4/report") == 1 }

        // The blocked-users page lists them; unblocking empties it, and their comment is back in the sheet.
        compose.onAllNodesWithContentDescription("چەكلەنگەن ئىشلەتكۈچىلەر (1)", useUnmergedTree = true).onFirst().performClick()
        waitFor("چەكلەنگەن ئىشلەتكۈچىلەر (1)")
        assertTrue(shown("Ayşe"))
        tapTop("چەكلەشنى بىكار قىلىش")
        waitFor("چەكلەنگەن ئىشلەتكۈچىلەر (0)")
        waitFor("ھازىرچە مەزمۇن يوق")
        back()
        waitFor("كۈيئوغۇل بەك كۈچلۈك ئىكەن")
    }
}
