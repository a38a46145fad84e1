package cn.ixvalia.nikap.ui.comments

import androidx.compose.runtime.MutableState

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.tr

import java.util.concurrent.CancellationException

/** Files a report against [comment] using the chosen reason's [Pair.second] text as the report detail,
 *  then clears [busy] and shows the outcome in [notice]. */
internal suspend fun submitCommentReport(
    comment: Comment,
    reasons: List<Pair<String, String>>,
    index: Int,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    notice.value = try {
        Account.request("member/comments/${comment.id}/report", mapOf("detail" to reasons[index].second))
        tr("مەلۇم قىلغىنىڭىزغا رەھمەت، بىز تەكشۈرىمىز.")
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        commentError(e)
    } finally {
        // Runs on success, failure and cancellation, so the busy flag is always released.
        busy.value = false
    }
}
