/*
 * Renders share posters as fixed-size ARGB_8888 bitmaps by drawing directly onto a Canvas, and
 * separately fetches remote images over HTTP. Both poster builders use the shared helpers the same
 * way: font() picks the typeface, paint() builds a TextPaint, text() lays out and places each
 * string, and drawQr() delegates to QrCode.bitmap for the code and its white backing. All
 * coordinates are absolute pixels for the fixed bitmap sizes, so changing a size means moving
 * every hard-coded position.
 */
package cn.ixvalia.nikap.ui.agent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.res.ResourcesCompat

import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.Http
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr

import kotlin.math.max

import okhttp3.Request

/**
 * Draws shareable posters (invite and movie) onto an off-screen canvas.
 */
internal object PosterRenderer {

    /** App font for poster text; falls back to the default bold typeface if it cannot be loaded. */
    private fun font(context: Context): Typeface =
        runCatching { ResourcesCompat.getFont(context, R.font.ukij_tor) }.getOrNull()
            ?: Typeface.DEFAULT_BOLD

    /** Downloads an image and decodes it; null on a bad URL, failed request, oversized body or any error. */
    fun download(source: String): Bitmap? {
        // A source that JsonValue.url rejects ends the download before any request is made.
        val url = JsonValue.url(source) ?: return null
        return runCatching {
            // execute() is OkHttp's blocking call, so download runs on the calling thread; use
            // closes the response on every path, including the early return below.
            Http.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return null
                // Bodies larger than 20 MiB are not decoded.
                response.body?.bytes()?.takeIf { it.size <= 20 * 1024 * 1024 }?.let { b ->
                    android.graphics.BitmapFactory.decodeByteArray(b, 0, b.size)
                }
            }
        }.getOrNull()
    }

    /**
     * Lays out s in a StaticLayout of the given width and draws it with its top-left corner at (x,
     * y); text past maxLines is cut with an ellipsis at the end.
     */
    private fun text(
        canvas: Canvas, s: String, paint: TextPaint, x: Float, y: Float, width: Int,
        center: Boolean = false, rtl: Boolean = false, maxLines: Int = 1,
    ) {
        if (s.isEmpty()) return
        // With rtl set the paragraph is forced right-to-left; otherwise the first strong character
        // decides, falling back to left-to-right.
        val direction = if (rtl) TextDirectionHeuristics.RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR
        val layout = StaticLayout.Builder.obtain(s, 0, s.length, paint, width)
            .setAlignment(if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL)
            .setTextDirection(direction)
            .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).build()
        // save/restore keeps the translation from shifting anything drawn afterwards.
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore()
    }

    private fun paint(size: Float, color: Int, typeface: Typeface): TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color; this.typeface = typeface }

    /** Draws a QR code inside the box on a white rounded background. */
    private fun drawQr(canvas: Canvas, link: String, box: RectF, radius: Float, inset: Float) {
        // The code is sized to the box minus both insets, e.g. 460 − 2·30 = 400 px on the invite
        // poster; if encoding fails, neither the code nor its white background is drawn.
        val qr = QrCode.bitmap(link, (box.width() - inset * 2).toInt()) ?: return
        canvas.drawRoundRect(box, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
        canvas.drawBitmap(qr, null, RectF(box.left + inset, box.top + inset, box.right - inset, box.bottom - inset), Paint())
    }

    /** Invite poster (900×1350). */
    fun invite(context: Context, link: String): Bitmap {
        val width = 900
        val bitmap = Bitmap.createBitmap(width, 1350, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val font = font(context)

        canvas.drawColor(Color.rgb(18, 23, 36))
        val glow = Paint()
        // Soft blue glow from the top centre.
        glow.shader = RadialGradient(450f, 0f, 780f, Color.argb(90, 97, 176, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), 1350f, glow)

        // App logo, skipped if it cannot be decoded.
        BitmapFactory.decodeResource(context.resources, R.drawable.app_logo)?.let {
            canvas.drawBitmap(it, null, RectF(380f, 110f, 520f, 250f), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }

        val display = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val title = paint(84f, Color.WHITE, display).apply {
            shader = LinearGradient(0f, 280f, 0f, 380f, intArrayOf(Color.rgb(148, 209, 255), Color.rgb(46, 128, 230)), null, Shader.TileMode.CLAMP)
        }
        text(canvas, "Nikap", title, 0f, 275f, width, center = true)
        text(canvas, tr("بىرلىكتە فىلىم كۆرەيلى"), paint(42f, Color.argb(200, 255, 255, 255), font), 40f, 400f, 820, center = true)

        // The 460 px square spans 220 to 680, so its centre sits at x = 450, the middle of the 900
        // px width.
        drawQr(canvas, link, RectF(220f, 520f, 680f, 980f), 40f, 30f)
        text(canvas, tr("سىكانېرلاپ تىزىملىتىڭ"), paint(36f, Color.argb(140, 255, 255, 255), font), 40f, 1040f, 820, center = true)

        // Rounded border.
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.argb(90, 97, 176, 255) }
        // Inset 6 px from each edge (894 = 900 − 6, 1344 = 1350 − 6) so the 4 px stroke is not
        // clipped by the bitmap bounds.
        canvas.drawRoundRect(RectF(6f, 6f, 894f, 1344f), 60f, 60f, border)
        return bitmap
    }

    /** Movie poster (750×1250) with cover image, title, score and QR code. */
    fun movie(
        context: Context, title: String, source: Bitmap?, score: String, subtitle: String, link: String,
    ): Bitmap {
        val w = 750; val h = 1250
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val font = font(context)
        // This Paint is shared by several fills below; each use sets its colour through apply
        // right before drawing, so that order must be kept.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        canvas.drawColor(Color.rgb(11, 14, 20))
        val display = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text(canvas, "Nikap", paint(46f, Color.rgb(148, 209, 255), display), 0f, 36f, w, center = true)

        // Poster card, drawn horizontally centred.
        val cardWidth = 560f; val cardHeight = 780f
        // The left edge is (750 − 560) / 2 = 95 and the right edge is 655; the card runs from y
        // 120 to 900.
        val box = RectF((w - cardWidth) / 2f, 120f, (w + cardWidth) / 2f, 120f + cardHeight)
        // A white frame 14 px wider than the card on every side, drawn before the clip so it stays
        // visible.
        canvas.drawRoundRect(RectF(box.left - 14, box.top - 14, box.right + 14, box.bottom + 14), 34f, 34f,
            paint.apply { color = Color.WHITE })

        canvas.save()
        // Clipping to the rounded card trims cover overflow and corners; restore() below removes
        // the clip before text is drawn.
        canvas.clipPath(Path().apply { addRoundRect(box, 24f, 24f, Path.Direction.CW) })
        // Zero width or height would divide by zero in the scale, so such bitmaps get the grey
        // fill instead.
        if (source != null && source.width > 0 && source.height > 0) {
            // Centre-crop the cover into the card.
            val scale = max(box.width() / source.width, box.height() / source.height)
            val dw = source.width * scale; val dh = source.height * scale
            canvas.drawBitmap(source, null,
                RectF(box.centerX() - dw / 2f, box.centerY() - dh / 2f, box.centerX() + dw / 2f, box.centerY() + dh / 2f),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } else {
            canvas.drawRect(box, paint.apply { color = Color.rgb(51, 51, 51) })
        }
        canvas.restore()

        // With a score, text starts 20 px right of the badge, which spans 60 to 156. Text width is
        // then 690 − 176 = 514 px, or 630 px without a score.
        val textLeft = if (score.isNotEmpty()) 176f else 60f
        // With rtl, ALIGN_NORMAL lines the title up against the right edge at x = 690.
        text(canvas, title, paint(34f, Color.WHITE, font), textLeft, 940f, (690f - textLeft).toInt(), rtl = true)
        if (subtitle.isNotEmpty())
            text(canvas, subtitle, paint(24f, Color.rgb(178, 178, 178), font), textLeft, 996f, (690f - textLeft).toInt(), rtl = true)

        if (score.isNotEmpty()) {
            val scoreBadge = RectF(60f, 940f, 156f, 1020f)
            canvas.drawRoundRect(scoreBadge, 14f, 14f, paint.apply { color = Color.rgb(242, 115, 38) })
            text(canvas, score, paint(36f, Color.WHITE, Typeface.create(Typeface.DEFAULT, Typeface.BOLD)), scoreBadge.left, scoreBadge.top + 16f, scoreBadge.width().toInt(), center = true)
        }

        // A 160 px box with a 10 px inset yields a 140 px code.
        drawQr(canvas, link, RectF(60f, 1060f, 220f, 1220f), 14f, 10f)
        // The caption sits right of the QR box (from x 250 to 690) and may wrap onto a second line
        // before it is ellipsized.
        text(canvas, tr("QR كودنى سىكانېرلاپ فىلىمنى كۆرۈڭ"), paint(26f, Color.rgb(217, 217, 217), font), 250f, 1100f, 440, rtl = true, maxLines = 2)
        return bitmap
    }
}
