package cn.ixvalia.nikap.ui.agent

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Builds QR code bitmaps for the posters.
 */
internal object QrCode {

    /** Encodes the text as a QR bitmap; null if the text is empty or encoding fails. */
    fun bitmap(text: String, size: Int): Bitmap? = runCatching {
        // Returns from bitmap itself, not only from the runCatching block.
        if (text.isEmpty()) return null
        // Medium error correction, a one-module quiet zone, UTF-8 content.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // Encoding errors become null via runCatching. Width and height are read back from the
        // matrix rather than assumed to equal size.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val pixels = IntArray(matrix.width * matrix.height)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width)
            // Row-major: at width 400, module (3, 2) lands at index 803.
            pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }.getOrNull()
}
