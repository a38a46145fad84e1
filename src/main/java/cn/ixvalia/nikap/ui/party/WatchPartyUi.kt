package cn.ixvalia.nikap.ui.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.ui.Nav

/** İzleme partisi açılışının UI bayrakları. Buton `open(movieId)` çağırır; görünüm bu bayraklara bakar. */
object WatchPartyUi {
    var menu by mutableStateOf(false)       // Oluştur/Katıl seçeneği
    var codePrompt by mutableStateOf(false) // katılmak için oda kodu girişi
    var vipPrompt by mutableStateOf(false)  // izleme özelliği → VIP kapısı
    var room by mutableStateOf(false)       // oda/lobi açık

    /** Parti butonuna basınca: önce giriş denetlenir; oda zaten aktifse lobiye, değilse kapıları sırayla denetle. */
    fun open(movieId: String) {
        // Login is checked first, so a signed-out user is sent to login and no party flag is set.
        if (!Account.isLoggedIn()) { Nav.openLogin(); return }
        // This runs before the VIP gate, so a user already in this movie's room reaches the lobby
        // without VIP.
        if (WatchParty.isActive(movieId)) { room = true; return }   // bu film odasına zaten bağlısın
        if (!Account.vipNow) { vipPrompt = true; return }           // FREE → VIP paywall
        // While WatchParty.busy, the tap does nothing.
        if (!WatchParty.busy) menu = true
    }
}
