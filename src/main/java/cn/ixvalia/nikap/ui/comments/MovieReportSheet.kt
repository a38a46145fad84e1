/*
 * Shows a bottom sheet over a dimmed backdrop where the user picks one of five report reasons,
 * writes an optional note of up to 500 characters and attaches pictures. The picker's URIs go in a
 * coroutine to pickReportImages, which also receives the shared images list; tapping a thumbnail
 * removes it from that list. Submitting sends the movie id, each picked image's data, the trimmed
 * note and the reason's code to submitMovieReport. It also hands over the busy flag, which this
 * sheet sets before launching so that a second tap does nothing. Back presses and taps on the
 * backdrop both call onClose.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Copyright
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.UyghurFont
import cn.ixvalia.nikap.ui.tap
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/** Report sheet for a movie: a reason, an optional note and up to three pictures. */
@Composable
fun MovieReportSheet(movieId: String, onClose: () -> Unit) {
    val c = Cinema.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each reason pairs the code that is sent with a translated title and an icon; only the code
    // reaches submitMovieReport.
    val reasons = listOf(
        ReportReason("playback", tr("قويۇلمايدۇ"), Icons.Outlined.BrokenImage),
        ReportReason("subtitle", tr("خەت ياكى ئاۋاز خاتا"), Icons.Outlined.Subtitles),
        ReportReason("content", tr("ناچار مەزمۇن"), Icons.Outlined.Block),
        ReportReason("copyright", tr("نەشر ھوقۇقى"), Icons.Outlined.Copyright),
        ReportReason("other", tr("باشقا"), Icons.Outlined.MoreHoriz),
    )
    // Stays null until a row is tapped, and the send button does nothing while it is null.
    var chosen by remember { mutableStateOf<ReportReason?>(null) }
    var detail by remember { mutableStateOf("") }
    val images = remember { mutableStateListOf<PickedImage>() }
    // Kept as a state holder rather than a delegated var, so the same object can be handed to
    // submitMovieReport along with the other arguments.
    val busy = remember { mutableStateOf(false) }
    // The system picker is limited to three items per launch, and its result is processed in this
    // screen's coroutine scope rather than on the callback.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        scope.launch { pickReportImages(uris, images, context) }
    }
    BackHandler(onBack = onClose)
    // A tap anywhere on the dimmed backdrop closes the sheet, the same as the back button.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).tap(onClose), contentAlignment = Alignment.BottomCenter) {
        // The empty tap on the sheet takes touches for itself, so taps inside the sheet do not
        // reach the backdrop's close handler.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(c.background).tap { }.navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(tr("مەلۇم قىلىش"), color = c.foreground, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Tapping a row makes it the single chosen reason, replacing any earlier choice; the
            // chosen row gets the tinted background and accent icon.
            reasons.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 40.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (chosen == r) c.accent.copy(alpha = 0.15f) else Color.Transparent)
                        .tap { chosen = r }.padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(r.icon, null, Modifier.size(20.dp), tint = if (chosen == r) c.accent else c.secondary)
                    Text(r.title, color = c.foreground, fontSize = 14.sp)
                }
            }
            Box(Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(RoundedCornerShape(10.dp)).background(c.panel).padding(10.dp)) {
                // The hint is drawn in the same box beneath the field and only while the note is
                // empty, so it acts as a placeholder.
                if (detail.isEmpty()) Text(tr("تەپسىلاتى (ئىختىيارى)"), color = c.secondary, fontSize = 13.sp)
                // Input is cut to its first 500 characters, so pasting 520 characters keeps only
                // the first 500.
                BasicTextField(
                    detail, { detail = it.take(500) }, Modifier.fillMaxWidth(),
                    textStyle = TextStyle(c.foreground, 13.sp, fontFamily = UyghurFont), cursorBrush = SolidColor(c.accent),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each thumbnail is also its delete button: tapping it removes that image from the
                // list.
                images.forEach { img ->
                    AsyncImage(img.uri, null, Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).tap { images.remove(img) }, contentScale = ContentScale.Crop)
                }
                // The add slot disappears once three images are attached, and it comes back when
                // one is removed.
                if (images.size < 3) {
                    Box(
                        Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)).background(c.panel)
                            .tap { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Outlined.AddPhotoAlternate, tr("رەسىم"), tint = c.secondary) }
                }
            }
            // Only decides the button's colours; the tap handler checks the same conditions again
            // on its own.
            val ready = chosen != null && !busy.value
            Text(
                tr("يوللاش"),
                Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(if (ready) c.accent else c.ink.copy(alpha = 0.12f))
                    .tap {
                        val r = chosen ?: return@tap
                        if (busy.value) return@tap
                        // Set before the coroutine starts, so a second tap arriving before the
                        // send finishes returns at the check above.
                        busy.value = true
                        // Image data and the trimmed note are read at tap time, so later edits do
                        // not change a report already being sent.
                        scope.launch { submitMovieReport(movieId, images.map { it.data }, detail.trim(), r.code, context, onClose, busy) }
                    }
                    .padding(vertical = 12.dp),
                color = if (ready) Color.White else c.secondary, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
    }
}
