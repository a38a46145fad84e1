package cn.ixvalia.nikap.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.PageTopBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal val SystemRed = Color(0xFFFF3B30)

@Composable
fun BindPhoneScreen() {
    val colors = Cinema.colors
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var sentPhone by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var countdown by remember { mutableIntStateOf(0) }
    // Each decrement changes the key and restarts this effect, so it ticks once per second;
    // starting from 60 it reaches 0 after about 60 seconds and then stops.
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown -= 1 }
    }
    // Only an 11-digit string starting with "1" passes; the input filter below already limits it
    // to digits and 11 characters.
    val phoneValid = phone.length == 11 && phone.startsWith("1")

    fun sendCode() {
        // agreed stays true while a request is in flight, so repeated taps cannot start a second
        // send until the result arrives.
        if (!phoneValid || agreed) return
        agreed = true; error = null
        // On success the number is fixed in sentPhone, any old code is cleared and the 60-second
        // countdown starts; agreed is reset after either result.
        scope.launch { when (val r = AccountApi.sendSms(phone, "bind_phone")) { is NkResult.Ok -> { sentPhone = phone; code = ""; countdown = 60 }; is NkResult.Err -> error = r.message }; agreed = false }
    }
    fun bind() {
        agreed = true; error = null
        // Binds sentPhone rather than phone, so edits to the field after sending do not change
        // which number is bound.
        scope.launch { when (val r = AccountApi.bindPhone(sentPhone, code)) { is NkResult.Ok -> { AuthManager.setPhone(r.data); error = null }; is NkResult.Err -> error = r.message }; agreed = false }
    }

    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("تېلېفون باغلاش"))
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(tr("تېلېفون نومۇرىنى باغلاش"), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.foreground)
            Text(tr("باغلىغاندىن كېيىن تېلېفون نومۇرى بىلەنمۇ كىرەلەيسىز."), fontSize = 14.sp, color = colors.foreground.copy(alpha = 0.55f))
            // phone + code, forced LTR
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(phone, {
                        phone = it.filter { c -> c.isDigit() }.take(11); error = null
                    }, placeholder = { Text(tr("تېلېفون نومۇرى"), fontFamily = FontFamily.SansSerif) },
                        prefix = { Text(tr("1"), color = colors.foreground, fontSize = 16.sp) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth())
                    // The code field appears only after a successful send and keeps at most 6
                    // digits.
                    if (sentPhone.isNotEmpty()) OutlinedTextField(code, { code = it.filter { c -> c.isDigit() }.take(6) },
                        placeholder = { Text(tr("تەستىقلاش كودى")) },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.fillMaxWidth())
                }
            }
            error?.let { Text(it, color = SystemRed, fontSize = 14.sp) }
            // Hidden while the countdown runs; shown before the first send and again once it
            // reaches 0.
            if (sentPhone.isEmpty() || countdown == 0) {
                SecondaryButton(if (countdown > 0) tr("قايتا ئەۋەتىش ({0})", countdown) else if (sentPhone.isEmpty()) tr("كود ئەۋەتىش") else tr("قايتا ئەۋەتىش"), onClick = ::sendCode)
            }
            if (sentPhone.isNotEmpty()) {
                // Enabled from 4 digits on, with the field capping input at 6.
                PrimaryButton(tr("باغلاش"), enabled = code.length >= 4, agreed = agreed, onClick = ::bind)
            }
        }
    }
}
