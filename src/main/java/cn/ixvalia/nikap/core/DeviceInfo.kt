package cn.ixvalia.nikap.core

import android.os.Build
import java.util.UUID

// Stable client fingerprint, persisted in `Prefs`.
object DeviceInfo {
    /** Installation UUID, generated once and stored in Prefs. */
    val id: String by lazy {
        // Generated and stored on first read; later reads and restarts return the stored value.
        Prefs.string("gazir.installationID")
            ?: UUID.randomUUID().toString().uppercase().also {
                Prefs.put("gazir.installationID", it)
            }
    }

    /** Build.MANUFACTURER + Build.MODEL, de-duplicated when the model already starts with the manufacturer. */
    val model: String
        get() {
            val manufacturer = Build.MANUFACTURER.let {
                if (it.isEmpty()) it else it[0].uppercase() + it.substring(1)
            }
            // An empty manufacturer matches any model, so only the model is returned; "google"
            // with "Pixel 7" gives "Google Pixel 7".
            return if (Build.MODEL.startsWith(manufacturer, ignoreCase = true)) Build.MODEL
            else "$manufacturer ${Build.MODEL}"
        }

    val os: String get() = "Android ${Build.VERSION.RELEASE}"

    const val APP_VERSION = "1.0.0"

    /** User-Agent sent with requests. */
    const val USER_AGENT = "Gazir-Android/$APP_VERSION"
}
