package cn.ixvalia.nikap.ui.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.errorText

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CancellationException

/**
 * Agent panel state: the server's answer for the current account scope,
 * with loading, error and loaded flags.
 *
 * A signed-out member is answered before anything is fetched, and the
 * account scope is checked again before every result is written back, so a
 * slower read never overwrites the data of a different account.
 */
internal object AgentStore {
    var data: Map<String, Any?>? by mutableStateOf<Map<String, Any?>?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var scope by mutableStateOf("")
        private set
    var loaded by mutableStateOf(false)
        private set

    private var ticket = 0
    private var inflight: Pair<String, CompletableDeferred<Unit>>? = null

    /**
     * A second call waits for the in-flight request within the same scope
     * instead of issuing a duplicate.
     */
    suspend fun load() {
        val requested = Account.scope
        inflight?.let { (scopeInflight, deferred) ->
            if (scopeInflight == requested) {
                deferred.await()
                return
            }
        }
        val deferred = CompletableDeferred<Unit>()
        inflight = requested to deferred
        try {
            fetch()
        } finally {
            // Clear only our own entry: a request for another scope may have replaced it, and its
            // waiters must still join that one.
            if (inflight?.second === deferred) inflight = null
            // Completed in finally so waiters wake even when the fetch throws; they return
            // normally and do not see the failure.
            deferred.complete(Unit)
        }
    }

    private suspend fun fetch() {
        val requestScope = Account.scope
        // Each fetch takes a new ticket, and only the latest one may write results or clear
        // loading.
        val ticket = ++this.ticket
        // Drop the previous account's data before fetching, so it is never shown under the new
        // scope.
        if (scope != requestScope) {
            data = null
            loaded = false
            scope = requestScope
        }
        error = null
        if (!Account.isLoggedIn()) {
            data = null
            loading = false
            loaded = true
            return
        }
        loading = true
        try {
            val result = JsonValue.obj(Account.request("member/agent"))
            // An answer without a withdrawals list and non-null referrals is treated as a failed
            // read.
            if (result["withdrawals"] !is List<*> || result["referrals"] == null) {
                throw ServiceFailure(0, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
            }
            if (Account.scope == requestScope && ticket == this.ticket) {
                data = result
                loaded = true
            }
        } catch (failure: CancellationException) {
            // Rethrown so a cancelled fetch is never shown as an error.
            throw failure
        } catch (failure: Exception) {
            if (Account.scope == requestScope && ticket == this.ticket) {
                // 401, 403 and 404 count as having no data rather than as an error.
                if (failure is ServiceFailure && failure.status in setOf(401, 403, 404)) {
                    data = null
                    loaded = true
                    error = null
                } else {
                    error = errorText(failure)
                }
            }
        } finally {
            if (ticket == this.ticket) loading = false
        }
    }

    /**
     * Requests a withdrawal and replaces the panel data with the server's
     * answer while the account scope is unchanged.
     */
    suspend fun withdraw() {
        val requestScope = Account.scope
        val result = JsonValue.obj(Account.request("member/agent/withdraw", emptyMap()))
        if (result.isEmpty()) {
            throw ServiceFailure(0, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
        }
        // A scope change during the request discards the answer.
        if (Account.scope == requestScope && scope == requestScope) data = result
    }
}
