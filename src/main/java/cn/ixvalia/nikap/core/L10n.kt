package cn.ixvalia.nikap.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** A reactive in-app string catalog (assets/l10n.json). Uyghur (UG) text is the key; other languages look it up in their tables. */
object L10n {
    private const val STORE_KEY = "app.language"

    /**
     * Compose state, so readers recompose when set() changes it.
     */
    var language: AppLanguage by mutableStateOf(AppLanguage.UG)
        private set

    private var tables: Map<String, Map<String, String>> = emptyMap()

    fun init(context: Context) {
        language = AppLanguage.of(Prefs.string(STORE_KEY).orEmpty())
        // Any read or parse failure, including a language entry that is not an object, leaves
        // every table empty, so all text falls back to the UG keys.
        tables = try {
            val text = context.assets.open("l10n.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(text)
            root.keys().asSequence().associateWith { lang ->
                val inner = root.getJSONObject(lang)
                inner.keys().asSequence().associateWith { inner.getString(it) }
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun set(lang: AppLanguage) {
        language = lang
        Prefs.put(STORE_KEY, lang.code)
    }

    /** Translate `key`; `{0}`, `{1}`, … substitute the positional `args` (null becomes empty). */
    fun tr(key: String, vararg args: Any?): String {
        // UG, a missing table or a missing key all yield the key itself.
        var s = if (language != AppLanguage.UG) tables[language.code]?.get(key) ?: key else key
        args.forEachIndexed { i, v -> s = s.replace("{$i}", v?.toString() ?: "") }
        return s
    }
}

/** Shorthand for [L10n.tr]. */
fun tr(key: String, vararg args: Any?): String = L10n.tr(key, *args)
