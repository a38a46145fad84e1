/*
 * Holds the signed-in account's invite code, share link, binding status and inviter name as
 * Compose state. Only this object writes them, through apply. load fetches once per account scope
 * unless forced, while bind submits a code and returns a display message. loadedScope records
 * which account the current values belong to.
 */
package cn.ixvalia.nikap.ui.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr

/** تەكلىپ باغلىنىشى ھالىتى */
object InviteState {
    var code by mutableStateOf("")
        private set
    var link by mutableStateOf("")
        private set
    var bound by mutableStateOf(false)
        private set
    var inviterName by mutableStateOf("")
        private set

    /** تەكلىپ ئۇچۇرى قايسى ھېسابقا يۈكلەنگەنلىكى؛ قايتا سوراشنى توسىدۇ */
    private var loadedScope = ""

    suspend fun load(force: Boolean = false) {
        if (!Account.isLoggedIn()) {
            // Logging out resets every field and loadedScope, so the next login fetches afresh.
            code = ""; link = ""; bound = false; inviterName = ""
            loadedScope = ""
            return
        }
        // Skips the request when already loaded for this scope; an empty code means the next call
        // asks again.
        if (!force && loadedScope == Account.scope && code.isNotEmpty()) return
        // The scope is captured before the suspending request, so a switch during it can be
        // detected.
        val scope = Account.scope
        // ئىلتىماس مەغلۇپ بولسا بار قىممەتلەرنى ئۆزگەرتمەي جىمجىت قايتىدۇ
        val invite = runCatching { JsonValue.obj(Account.request("member/invite")) }.getOrNull()
            ?: return
        // ئىلتىماس جەريانىدا ھېساب ئالماشقان بولسا ئەسكى جاۋابنى يازماڭ
        if (Account.scope != scope || invite.isEmpty()) return
        apply(invite)
        loadedScope = scope
    }

    /** تەكلىپ كودىنى باغلايدۇ ۋە كۆرسىتىشكە بولىدىغان ئۇچۇر قايتۇرىدۇ */
    suspend fun bind(raw: String): String {
        // Unlike load, request errors here propagate to the caller; an empty reply becomes a
        // ServiceFailure with code 0.
        val invite = JsonValue.obj(Account.request("member/invite/bind", mapOf("code" to raw.trim())))
        if (invite.isEmpty()) {
            throw ServiceFailure(0, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
        }
        apply(invite)
        // Marks the current account as loaded, so a later unforced load does not refetch.
        loadedScope = Account.scope
        return if (inviterName.isNotEmpty()) tr("{0} غا باغلاندى", inviterName)
        else tr("تەكلىپ قىلغۇچى باغلاندى")
    }

    private fun apply(invite: Map<String, Any?>) {
        code = JsonValue.text(invite["code"])
        link = JsonValue.text(invite["link"])
        bound = JsonValue.bool(invite["bound"])
        // The inviter name is nested under the inviter object in the reply.
        inviterName = JsonValue.text(JsonValue.obj(invite["inviter"])["name"])
    }

    /** فىلىم ئۇلانمىسى؛ تەكلىپ كودى بولسا ?i= بىلەن قوشۇلىدۇ */
    fun movieLink(movieId: String): String =
        "$ORIGIN/m/$movieId${if (code.isNotEmpty()) "?i=$code" else ""}"
    /**
     * movieLink builds on this base: movieId 42 with code AB12 gives ORIGIN/m/42?i=AB12, and an
     * empty code leaves out the query.
     */
    const val ORIGIN = "https://cc.app.example"
}
