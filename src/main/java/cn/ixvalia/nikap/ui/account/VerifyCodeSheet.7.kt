package cn.ixvalia.nikap.ui.account

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.IosText

// Shows a red error caption with an icon that animates in and out.
@Composable
private fun ErrorLine(error: String?) {
    // The 22dp minimum holds the slot open while hidden, so content below doesn't jump when a
    // one-line error appears or leaves.
    Box(Modifier.heightIn(min = 22.dp), contentAlignment = Alignment.TopCenter) {
        AnimatedVisibility(error != null,
            enter = fadeIn() + expandVertically(expandFrom = Alignment.Top),
            exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Top)) {
            Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
                // Null description marks the icon as decorative; the text carries the message.
                Icon(Icons.Outlined.ErrorOutline, null,
                    Modifier.size(13.dp), tint = Color.Red)
                Spacer(Modifier.size(4.dp))
                // The exit animation keeps composing this row after error turns null, so the
                // fallback keeps Text valid; the caption goes blank while it fades.
                Text(error ?: "", style = IosText.caption, color = Color.Red,
                    textAlign = TextAlign.Center)
            }
        }
    }
}
