/*
 * Turns loosely typed JSON values into display strings for the agent screens. decimal parses the
 * value's text as a BigDecimal, and amount, fen and rate build on it. Unparsable input gives a
 * dash or null.
 */
package cn.ixvalia.nikap.ui.agent

import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Tiny display helpers shared by the agent screens. */
internal object AgentFormat {
    /**
     * Surrounding whitespace is trimmed first; blank or non-numeric text yields null.
     */
    fun decimal(v: Any?): BigDecimal? = JsonValue.text(v).trim().toBigDecimalOrNull()

    /** value → "12345.67" without locale surprises (decimal arithmetic, never binary) */
    fun amount(v: Any?): String = decimal(v)?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: "—"

    /** fen (÷100) → yuan display */
    fun fen(v: Any?): String? = decimal(v)?.divide(BigDecimal(100))?.toPlainString()?.let(::amount)

    /** fraction (e.g. 0.005) → "0.5%" */
    fun rate(v: Any?): String =
        decimal(v)?.multiply(BigDecimal(100))?.stripTrailingZeros()?.toPlainString()?.let { "$it%" } ?: "—"

    /**
     * Any code other than "0" or "1" gets the generic fallback label.
     */
    fun status(s: String): String = when (s) {
        "0" -> tr("بىر تەرەپ قىلىنىۋاتىدۇ")
        "1" -> tr("پۇل بېرىلگەن")
        else -> tr("ھالەتنى تەكشۈرۈڭ")
    }

    /**
     * Takes Unix seconds, possibly fractional; 1.5 becomes 1500 ms. Zero, negative or non-numeric
     * input returns null.
     */
    fun date(v: Any?): String? = JsonValue.text(v).toDoubleOrNull()
        ?.takeUnless { it <= 0 }
        ?.let { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date((it * 1000).toLong())) }
}
