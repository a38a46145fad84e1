/*
 * Submits a movie report, sending plain fields when there are no images and a multipart upload
 * through CommentUpload otherwise. On success it shows a toast and calls onClose. On any other
 * exception it toasts the error text and leaves onClose uncalled. busy is cleared whether the call
 * succeeds, fails or is cancelled.
 */
package cn.ixvalia.nikap.ui.comments

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.errorText
import cn.ixvalia.nikap.ui.account.toast

import java.util.concurrent.CancellationException

/** Files a report against the movie. With no images it sends plain `reason`/`detail` fields;
 *  with images it uploads multipart, each image as `images[]`. */
internal suspend fun submitMovieReport(
    movieId: String,
    images: List<ByteArray>,
    detail: String,
    code: String,
    context: Context,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    val path = "member/movies/$movieId/report"
    try {
        if (images.isEmpty()) {
            val fields = if (detail.isEmpty()) mapOf("reason" to code) else mapOf("reason" to code, "detail" to detail)
            Account.request(path, fields)
        } else {
            val fields = buildMap {
                put("reason", code)
                if (detail.isNotEmpty()) put("detail", detail)
            }
            // Names use 1-based positions, so two images become report-1.jpg and report-2.jpg,
            // both under the repeated images[] field.
            val files = images.mapIndexed { i, bytes -> Triple("images[]", "report-${i + 1}.jpg", bytes) }
            CommentUpload.post(path, fields, files)
        }
        toast(context, tr("مەلۇم قىلغىنىڭىزغا رەھمەت، بىز تەكشۈرىمىز."))
        onClose()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being caught below and shown as
        // an error toast.
        throw e
    } catch (e: Exception) {
        toast(context, errorText(e))
    } finally {
        busy.value = false
    }
}
