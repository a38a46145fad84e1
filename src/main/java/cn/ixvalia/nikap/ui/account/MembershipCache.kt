/*
 * Holds the membership plans as Compose state and derives the lowest price from them. load fetches
 * the plans from the server and caches a non-empty result. prefetch loads only when nothing is
 * cached and no load is running.
 */
package cn.ixvalia.nikap.ui.account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue

import java.util.Locale

/**
 * 会员套餐的内存缓存，并由此给出起步价。
 */
object MembershipCache {
    var plans: List<Map<String, Any?>> by mutableStateOf(emptyList())
        private set

    val startingPrice: String?
        get() {
            // Plans whose vips_nprice (or price when that is absent) does not parse as a number
            // are skipped; ["9.9","abc","31"] gives 9.9.
            val prices = plans.mapNotNull { JsonValue.text(it["vips_nprice"] ?: it["price"]).toDoubleOrNull() }
            val min = prices.minOrNull() ?: return null
            // 整数去掉小数点（31.0 → "31"），有小数（9.9）时保留一位
            return if (min == Math.rint(min)) min.toLong().toString() else String.format(Locale.US, "%.1f", min)
        }

    /** 拉套餐全集（普通 vip 优先，无则 plans 兜底），非空时缓存。 */
    suspend fun load(): List<Map<String, Any?>> {
        val response = JsonValue.obj(Account.request("v5/vip/index"))
        val loaded = JsonValue.list(response["vip"]).ifEmpty { JsonValue.list(response["plans"]) }
        // An empty response leaves earlier plans in place.
        if (loaded.isNotEmpty()) plans = loaded
        return loaded
    }

    /** 预取：套餐缓存已在则不动，并发防抖。 */
    private var loading = false
    suspend fun prefetch() {
        if (plans.isNotEmpty() || loading) return
        loading = true
        // The finally block clears the flag even if the call throws, so a later prefetch can run
        // again.
        try { attempt { load() } } finally { loading = false }
    }
}
