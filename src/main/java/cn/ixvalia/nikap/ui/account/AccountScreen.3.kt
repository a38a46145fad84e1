package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.profile.IosAlertButton
import cn.ixvalia.nikap.ui.profile.IosSystemAlert
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.launch

private val SystemRed = Color(0xFFFF3B30)

@Composable
fun AccountDeletionScreen() {
    val c = Cinema.colors
    val scope = rememberCoroutineScope()
    // These states use remember rather than rememberSaveable, so they reset to their initial
    // values when the activity is recreated.
    var agreed by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val rules = listOf(
        tr("ھېسابات ئۇچۇرى، باش سۈرەت ۋە تەخەللۇس ئۆچۈرۈلىدۇ، ئەسلىگە كەلتۈرگىلى بولمايدۇ."),
        tr("ئىشلىتىلمىگەن ئەزالىق ۋاقتى، نومۇر ۋە تەشۋىق كىرىمى بىكار بولىدۇ."),
        tr("كۆرۈش خاتىرىسى، ساقلىغانلار ۋە باغلانغان تېلېفون نومۇرى، ئۈندىدار ئۈزۈلىدۇ."),
        tr("زاكاز خاتىرىسى قانۇن بويىچە ساقلىنىدۇ، لېكىن سىزگە باغلانمايدۇ."),
        tr("ئوخشاش تېلېفون نومۇرى ياكى ئۈندىدار بىلەن قايتا كىرسىڭىز، يېڭى ھېسابات قۇرۇلىدۇ."),
    )

    // The top bar stays outside the scrolling column, so only the content below it scrolls.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PageTopBar("注销账号")
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(tr("ھېساباتنى ئەمەلدىن قالدۇرۇشتىن بۇرۇن تۆۋەندىكىلەرنى ئوقۇڭ:"), color = c.foreground, fontSize = 17.sp, fontWeight = FontWeight.Bold)

            GroupCard {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    for (rule in rules) {
                        Row(verticalAlignment = Alignment.Top) {
                            // With the row top-aligned, the 8dp top offset places the 6dp dot
                            // beside the first text line instead of the row's top edge.
                            Box(Modifier.padding(top = 8.dp).size(6.dp).clip(CircleShape).background(c.accent))
                            Spacer(Modifier.width(8.dp))
                            Text(rule, color = c.foreground, fontSize = 14.sp)
                        }
                    }
                }
            }

            // The whole row toggles agreed, so tapping the label text works like tapping the
            // checkbox.
            Row(
                Modifier.fillMaxWidth().tap { agreed = !agreed },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = agreed, onCheckedChange = { agreed = it }, colors = CheckboxDefaults.colors(checkedColor = c.accent))
                Text(tr("يۇقىرىقى مەزمۇنلارنى ئوقۇدۇم ۋە چۈشەندىم"), color = c.foreground, fontSize = 14.sp)
            }

            error?.let { Text(it, color = SystemRed, fontSize = 13.sp) }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.panel)
                    .then(if (agreed && !submitted) Modifier.tap { confirming = true } else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The label alpha follows agreed only, dropping to 0.45 until the box is checked.
                Text("注销账号", color = SystemRed.copy(if (agreed) 1f else 0.45f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }

    if (confirming) {
        IosSystemAlert(
            title = tr("راستىنلا ئەمەلدىن قالدۇرامسىز؟"),
            message = tr("بۇ مەشغۇلاتنى ئەسلىگە قايتۇرغىلى بولمايدۇ."),
            buttons = listOf(
                IosAlertButton(tr("ۋاز كېچىش"), 1),
                IosAlertButton(tr("ئەمەلدىن قالدۇرۇش"), 2) {
                    // Confirming sets submitted, which removes the delete button's tap handler,
                    // and clears any earlier error message.
                    scope.launch {
                        submitted = true
                        error = null
                    }
                },
            ),
            onDismiss = { confirming = false },
        )
    }
}
