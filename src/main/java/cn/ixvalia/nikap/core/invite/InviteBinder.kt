package cn.ixvalia.nikap.core.invite

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Prefs

/**
 * Auto-binds a pending invite code once the user is logged in. The code is persisted (even before login)
 * and POSTed to member/invite/bind on the next load.
 */
object InviteBinder {
    private const val PENDING = "gazir.invite.pending"
    private const val PENDING_AT = "gazir.invite.pendingAt"

    var code: String = ""; private set
    var bound: Boolean = false; private set
    private var loadedScope: String = ""

    var pendingCode: String?
        get() {
            // expire after 7 days
            val at = Prefs.long(PENDING_AT)
            // Seconds since the code was stored; 604,800 = 7 × 86,400. A zero timestamp never
            // expires.
            if (at > 0 && System.currentTimeMillis() / 1000 - at > 604_800) return null
            return Prefs.string(PENDING)
        }
        set(v) {
            Prefs.put(PENDING, v)
            // Every new code restarts the expiry window; clearing resets the timestamp to 0.
            Prefs.putLong(PENDING_AT, if (v == null) 0L else System.currentTimeMillis() / 1000)
        }

    suspend fun load(force: Boolean = false) {
        if (!Account.isLoggedIn()) { code = ""; bound = false; loadedScope = ""; return }
        // A cached load still retries any pending bind.
        if (!force && loadedScope == Account.scope && code.isNotEmpty()) { bindPendingIfNeeded(); return }
        val scope = Account.scope
        val response = runCatching { JsonValue.obj(Account.request("member/invite")) }.getOrNull() ?: return
        // The account may have changed while the request was in flight; a late response is dropped
        // so it never lands on another account's state.
        if (scope != Account.scope) return
        applyInviteState(response)
        loadedScope = scope
        bindPendingIfNeeded()
    }

    /** Keeps a received invite code until a logged-in account can bind it. */
    suspend fun receive(code: String) {
        pendingCode = code
        if (Account.isLoggedIn()) load(force = true)
    }

    private suspend fun bindPendingIfNeeded() {
        val pending = pendingCode
        if (pending.isNullOrEmpty() || bound || pending == code) {
            if (bound || pending == code) pendingCode = null  // already bound / own code: discard
            return
        }
        runCatching {
            val response = JsonValue.obj(Account.request("member/invite/bind", mapOf("code" to pending.trim())))
            applyInviteState(response)
        }
        // discard the pending code once attempted, whether or not the bind succeeded
        pendingCode = null
    }

    private fun applyInviteState(response: Map<String, Any?>) {
        // A response without "code" leaves the current code untouched, while "bound" is always
        // overwritten.
        if (response.containsKey("code")) code = JsonValue.text(response["code"])
        bound = JsonValue.bool(response["bound"])
    }
}
