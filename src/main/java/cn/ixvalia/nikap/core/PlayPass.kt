package cn.ixvalia.nikap.core

// Play pass: 9 to 12 decimal digits, '.', then 32 lowercase hex chars.
// Sent as the "X-Vod-Pass" header.
object PlayPass {
    private val pattern = Regex("^\\d{9,12}\\.[0-9a-f]{32}$")

    fun of(data: Map<String, Any?>): String? {
        // Whitespace is trimmed; any value not matching the pattern yields null.
        val candidate = JsonValue.text(data["play_pass"]).trim()
        return if (pattern.matches(candidate)) candidate else null
    }

    /**
     * A null pass adds no header.
     */
    fun headers(pass: String?): Map<String, String> =
        pass?.let { mapOf("X-Vod-Pass" to it) } ?: emptyMap()
}
