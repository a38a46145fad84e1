package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.ui.movie.MovieDebug
import kotlinx.coroutines.delay

// Debug entry point: "login" opens the login panel after a short delay, "1" shows the sheet
// with sample values; the demo accepts only the code "1234".
@Composable
fun VerifyCodeDemo() {
    // Remembered, so the property is read once and the mode stays fixed.
    val mode = remember { MovieDebug.prop("debug.nikap.verifydemo").trim() }
    // Keyed on Unit, so this runs once; leaving composition cancels the delay and the panel stays
    // closed.
    LaunchedEffect(Unit) {
        if (mode == "login") {
            delay(1500L)
            LoginPanel.shown = true
        }
    }
    var show by remember { mutableStateOf(mode == "1") }
    if (!show) return
    // Not remembered, so each recomposition computes a new deadline 60000 ms (60 s) from that
    // moment.
    val expireAt = System.currentTimeMillis() + 60000L
    VerifyCodeSheet(
        "13800000000",
        expireAt,
        { System.currentTimeMillis() + 60000L },
        { code ->
            delay(500L)
            if (code != "1234") {
                throw IllegalStateException("\u062f\u06d5\u0644\u0649\u0644\u0644\u06d5\u0634 \u0643\u0648\u062f\u0649 \u062e\u0627\u062a\u0627")
            }
        },
        { show = false },
        { show = false },
    )
}
