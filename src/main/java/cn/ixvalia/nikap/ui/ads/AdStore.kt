package cn.ixvalia.nikap.ui.ads

import androidx.compose.runtime.mutableStateOf
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.Prefs
import java.util.Calendar
import kotlinx.coroutines.CompletableDeferred

/**
 * Advertisement manager. Marketing slots (banner / splash / popup) live here.
 *
 * Public API:
 *   - [load] refresh from network (repeat calls inside a short window
 *     are skipped, concurrent calls wait on the running load).
 *   - [items] ready ads for a slot, in render order.
 *   - [nextToShow] ad that should display right now (frequency aware).
 *   - [markShown] record that this ad was just shown.
 *   - [action] resolve the link target the user taps.
 *
 * Frequency rules:
 *   - `always`  every time, every call site.
 *   - `session` once per process lifetime (memory-only flag, cleared on
 *               app restart).
 *   - `once`    once ever — stored in [Prefs].
 *   - anything else is treated as daily: once per local day — stored in
 *               [Prefs] as a wall-clock timestamp; "is today" checks
 *               compare to current date.
 */
object AdStore {

    private val slotsState = mutableStateOf<Map<String, List<AdItem>>>(emptyMap())
    val slots: Map<String, List<AdItem>> get() = slotsState.value

    /** When set, a mock ad list stored in [Prefs] replaces the server response. */
    internal var debuggable: Boolean = false

    /** Per-process set of keys that already showed at least once. */
    private val shownThisRun = HashSet<String>()

    /** Cooldown — avoid hammering the backend on every screen replay. */
    private var lastLoad = 0L

    /** Load currently running; concurrent callers wait on it instead of fetching again. */
    private var inflight: CompletableDeferred<Unit>? = null

    /**
     * Pull the current ad list from the backend. Honours a 60-second
     * cooldown unless [force] is set.
     */
    suspend fun load(force: Boolean = false) {
        // Any call made while a load is running waits for that load and returns without fetching,
        // even when force is set.
        inflight?.let { it.await(); return }
        val now = System.currentTimeMillis()
        // lastLoad stays 0 until a fetch succeeds, so a failed or empty response is retried on the
        // next call.
        if (!force && lastLoad > 0 && now - lastLoad < 60_000) return
        val loadDone = CompletableDeferred<Unit>()
        inflight = loadDone
        try {
            fetch()
        } finally {
            // Cleared in finally so a thrown fetch cannot leave later callers waiting forever.
            inflight = null
            loadDone.complete(Unit)
        }
    }

    private suspend fun fetch() {
        // A network error gives a null root, and the existing slots are kept.
        var root = runCatching { JsonValue.obj(Account.request("public/ads")) }.getOrNull()
        if (debuggable) {
            // In debug mode a mock that parses replaces even a good server response.
            Prefs.string("GazirMockAds")?.let { JsonValue.parse(it) }?.let { root = JsonValue.obj(it) }
        }
        val ads = root?.let { JsonValue.obj(it["ads"]) } ?: return
        val newSlots = mutableMapOf<String, MutableList<AdItem>>()
        // Slots absent from the response disappear, and items AdItem.from rejects are skipped.
        ads.forEach { (slot, list) ->
            val parsed = JsonValue.list(list).mapNotNull { AdItem.from(it) }
            newSlots[slot] = parsed.toMutableList()
        }
        // One assignment, so Compose readers see the complete new map.
        slotsState.value = newSlots
        lastLoad = System.currentTimeMillis()
    }

    /** All ads in a slot; VIP users only get ads flagged to show for VIPs. */
    fun items(slot: String): List<AdItem> {
        val vip = Account.vipNow
        return slots[slot].orEmpty().filter { !vip || it.vipShow }
    }

    /** First frequency-eligible ad, or null. */
    fun nextToShow(slot: String): AdItem? =
        items(slot).firstOrNull { allowed(it.seenKey, it.frequency) }

    /**
     * Check order matters: the in-run flag blocks once and daily ads before Prefs are read, and
     * unknown frequencies fall through to daily.
     */
    fun allowed(key: String, frequency: String): Boolean {
        if (frequency == "always") return true
        if (key in shownThisRun) return false
        if (frequency == "session") return true
        val last = Prefs.long(key, 0L)
        // No stored timestamp means the ad was never shown.
        if (last <= 0L) return true
        if (frequency == "once") return false
        // "daily" — allow if shown some other day.
        return !isToday(last)
    }

    fun markShown(key: String) {
        shownThisRun += key
        Prefs.putLong(key, System.currentTimeMillis())
    }

    /** Resolve the tap action for an ad. */
    fun action(ad: AdItem): AdAction = when (ad.linkType) {
        "url"   -> if (ad.linkValue.startsWith("https://", true) ||
                       ad.linkValue.startsWith("http://", true)) AdAction.Url(ad.linkValue)
                   else AdAction.None
        "movie" -> {
            // A non-numeric or non-positive id gives no action.
            val id = ad.linkValue.toIntOrNull() ?: 0
            if (id > 0) AdAction.OpenMovie(
                Movie.from(mapOf("id" to ad.linkValue, "title" to ad.title, "image" to ad.image))
            ) else AdAction.None
        }
        "vip"   -> AdAction.Membership
        else    -> AdAction.None
    }

    /**
     * Uses the default time zone, so 23:59 and 00:01 count as different days.
     */
    private fun isToday(ms: Long): Boolean {
        val shownAt = Calendar.getInstance().apply { timeInMillis = ms }
        val now = Calendar.getInstance()
        return shownAt[Calendar.YEAR] == now[Calendar.YEAR] && shownAt[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR]
    }
}
