package cn.ixvalia.nikap.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import cn.ixvalia.nikap.core.Consent
import cn.ixvalia.nikap.core.crash.CrashReporter
import cn.ixvalia.nikap.core.invite.InviteAttribution

import android.content.Intent

import kotlinx.coroutines.launch

/** Uygulama açılış/yeni-intent yaşam döngüsü bağlantıları. */
object AppLinks {
    /** Crash raporlayıcı rızalı kullanıcılarda başlar; intent'teki link işlenir. */
    fun onCreate(activity: ComponentActivity) {
        if (Consent.agreed) CrashReporter.start(activity)
        handle(activity, activity.intent)
    }

    /** Intent'te gelen nikap:// linkini işler. */
    fun handle(activity: ComponentActivity, intent: Intent?) {
        val data = intent?.data ?: return
        // The scheme is compared case-insensitively, and links with any other scheme keep their
        // data on the intent.
        if (data.scheme?.lowercase() == "nikap") {
            intent.data = null   // aynı linkin tekrar işlenmesini önle
            // This uses the copy captured before clearing, and the job is tied to the activity's
            // lifecycle.
            activity.lifecycleScope.launch { InviteAttribution.handleLink(data) }
        }
    }
}
