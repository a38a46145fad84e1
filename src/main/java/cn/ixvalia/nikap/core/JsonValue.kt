/*
 * Turns JSON text into plain Kotlin maps, lists and scalars, then offers lenient readers that
 * coerce those loose values into strings, flags, numbers, movie lists and absolute URLs. Each
 * reader returns an empty or null value instead of throwing on bad input.
 */
package cn.ixvalia.nikap.core

import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

object JsonValue {
    fun parse(text: String): Any? {
        return try {
            // Only text whose first non-blank character is a brace or bracket is parsed; other
            // text or a parse error yields null.
            when (text.trimStart().firstOrNull()) {
                '{' -> unwrap(JSONObject(text))
                '[' -> unwrap(JSONArray(text))
                else -> null
            }
        } catch (_: Exception) { null }
    }

    fun unwrap(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    fun text(value: Any?): String = when (value) {
        null -> ""
        is String -> value
        is Double -> if (value == floor(value) && !value.isInfinite() && abs(value) < 1e15) value.toLong().toString() else value.toString()
        is Float -> text(value.toDouble())
        is Number -> value.toString()
        is Boolean -> if (value) "1" else "0"
        else -> ""
    }

    fun bool(value: Any?): Boolean = text(value).lowercase() in setOf("1", "true", "yes")
    /**
     * Decimal strings are truncated, e.g. "7.9" fails the integer parse and gives 7.
     */
    fun int(value: Any?): Int? = text(value).toIntOrNull() ?: text(value).toDoubleOrNull()?.toInt()
    fun obj(value: Any?): Map<String, Any?> = value as? Map<String, Any?> ?: emptyMap()
    fun list(value: Any?): List<Map<String, Any?>> = (value as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

    fun movies(value: Any?): List<Movie> {
        val seen = HashSet<String>()
        return list(value).map(Movie::from).filter { it.id.isNotEmpty() && seen.add(it.id) }
    }

    fun url(value: String): String? {
        if (value.isBlank()) return null
        val text = if (value.startsWith("//")) "https:$value" else value
        if (text.startsWith("https://") || text.startsWith("http://")) return text
        if (text.startsWith("/")) return "https://cc.host.example$text"
        return if ("://" in text) null else "https://cc.host.example/$text"
    }
}
