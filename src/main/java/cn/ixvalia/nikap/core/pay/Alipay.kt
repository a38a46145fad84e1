/*
 * Wraps the Alipay SDK and plain intent launching. pay finds the Activity behind a context, runs
 * PayTask.payV2 off the main thread and maps its resultStatus to an AlipayResult. isInstalled
 * probes the package manager, and openUrl fires an ACTION_VIEW intent. Exceptions become return
 * values rather than being thrown.
 */
package cn.ixvalia.nikap.core.pay

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 支付宝 App 支付 + 拉起判定。 */
object Alipay {
  const val PACKAGE = "com.eg.android.AlipayGphone"

  /**
   * 由 orderString 拉起支付宝收银台，并把 resultStatus 映射为 [AlipayResult]。
   */
  suspend fun pay(context: Context, orderString: String): AlipayResult {
    // payV2 needs an Activity, so without one the call fails at once with status "no_activity" and
    // an empty memo.
    val activity = context.findActivity() ?: return AlipayResult.Failed("no_activity", "")
    // payV2 blocks until the cashier returns, so it runs on the IO dispatcher.
    val result: Map<String, String> = withContext(Dispatchers.IO) {
      try {
        PayTask(activity).payV2(orderString, true)
      } catch (e: Exception) {
        // An SDK exception is turned into status "4000" with the exception message as memo, which
        // ends in Failed.
        mapOf("resultStatus" to "4000", "memo" to (e.message ?: ""))
      }
    }
    // For example, "8000" or "6004" gives Processing, and a missing status gives Failed("", memo).
    return when (result["resultStatus"].orEmpty()) {
      "9000" -> AlipayResult.Success
      "8000", "6004" -> AlipayResult.Processing
      "6001" -> AlipayResult.Cancelled
      else -> AlipayResult.Failed(result["resultStatus"].orEmpty(), result["memo"].orEmpty())
    }
  }

  /**
   * Any exception from the lookup, including package-not-found, counts as not installed.
   */
  fun isInstalled(context: Context): Boolean = try {
    context.packageManager.getPackageInfo(PACKAGE, 0)
    true
  } catch (e: Exception) {
    false
  }

  /**
   * 通用 deep link / https 的外部拉起。
   * 返回系统是否成功发起意图。
   */
  fun openUrl(context: Context, url: String): Boolean = try {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    /* A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. */
    if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
    true
  } catch (e: Exception) {
    false
  }
}

/** The Activity behind a (possibly wrapped) context. */
fun Context.findActivity(): Activity? {
  var c: Context? = this
  // Unwraps the baseContext chain and returns null once it reaches a context that is not a
  // ContextWrapper.
  while (c is ContextWrapper) {
    if (c is Activity) return c
    c = c.baseContext
  }
  return null
}
