/*
 * Keeps server configuration in Compose snapshot state, so UI that reads these properties
 * recomposes when load replaces them. load fetches public/config through Account.request, parses
 * it with JsonValue helpers, writes each property, and then marks ready and records the time. A
 * call made while another is running returns at once. Once ready, a non-forced call within 30
 * seconds is skipped. A failure only sets loadFailed, so earlier values stay in place.
 */
package cn.ixvalia.nikap.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 全局配置：从 `public/config` 拉取，供全局消费方使用。
 *
 * 设计基调：**fail-open**——某开关没下发即视为开（见 [show]）。
 */
object AppConfig {
    /** 后台开关 key -> 是否展示。见 [show]。 */
    var flags by mutableStateOf<Map<String, Boolean>>(emptyMap())
        private set

    /** Agent 入口是否可用（features.agent），未下发默认 true。 */
    var agentAvailable by mutableStateOf(true)
        private set

    /** 后台可见的底部 Tab 集合（默认全显）。 */
    var visibleTabs by mutableStateOf<Set<String>>(setOf("home", "shorts", "browse", "profile"))
        private set

    /** 后台下发的充值方式（config.payment_methods）。空表示暂无可用方式。 */
    var paymentMethods by mutableStateOf<List<Map<String, Any?>>>(emptyList())
        private set

    /** 图片替换配置（config.images）：键 = 占位位，值 = 该位指定的图片地址。 */
    var images by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** 客服入口地址（config.customer_service.url，无则回退 offical_url）。仅在开启且为 http(s) 链接时有值。 */
    var customerServiceUrl by mutableStateOf<String?>(null)
        private set

    /** 首页顶部轮播样式（config.banner_style）。默认 1。 */
    var bannerStyle by mutableIntStateOf(1)
        private set

    /** 弹窗广告配置（config.popup_ad）。默认空。 */
    var popupAd by mutableStateOf<Map<String, Any?>>(emptyMap())
        private set

    /** 是否已至少成功拉到过一次配置。 */
    var ready by mutableStateOf(false)
        private set

    /** 最近一次拉取是否失败。 */
    var loadFailed by mutableStateOf(false)
        private set

    /**
     * These two fields are plain vars, not state, so UI never observes them; they only gate load.
     */
    private var lastLoadAt = 0L
    private var loading = false

    /** 全局开关。未定义 = 开；显式 false 才关。 */
    fun show(key: String): Boolean = flags[key] ?: true

    suspend fun load(force: Boolean = false) {
        // Returns without waiting, so a caller may see values from before the running load
        // finishes.
        if (loading) return
        // 30s 内已拉过就不重拉；force=true 绕过。
        if (!force && ready && System.currentTimeMillis() - lastLoadAt < 30_000) return
        loading = true
        try {
            // If request or parsing throws partway through, properties already assigned keep their
            // new values and later ones keep their old values.
            val root = JsonValue.obj(Account.request("public/config"))
            val features = JsonValue.obj(root["features"])
            // A missing agent key gives true, and a present one is parsed with JsonValue.bool.
            agentAvailable = features["agent"]?.let(JsonValue::bool) ?: true
            // The whole map is replaced by every features entry, agent included, so keys dropped
            // by the server revert to shown through show.
            flags = features.mapValues { JsonValue.bool(it.value) }
            // 底部 tab 按 tab_<id> 开关过滤；全关时回落全显。
            val visible = listOf("home", "shorts", "browse", "profile").filter { show("tab_$it") }.toSet()
            visibleTabs = if (visible.isEmpty()) setOf("home", "shorts", "browse", "profile") else visible
            paymentMethods = JsonValue.list(root["payment_methods"])
            bannerStyle = JsonValue.int(root["banner_style"]) ?: 1
            images = JsonValue.obj(root["images"]).mapValues { JsonValue.text(it.value) }
            popupAd = JsonValue.obj(root["popup_ad"])
            val customerService = JsonValue.obj(root["customer_service"])
            // A url key under customer_service wins even if its text is empty; offical_url is read
            // only when that key is absent.
            val serviceUrl = JsonValue.text(customerService["url"] ?: root["offical_url"]).trim()   // 新字段优先,回退老字段
            // Without an explicit enabled value, the entry counts as enabled whenever the trimmed
            // url is non-empty.
            val csEnabled = customerService["enabled"]?.let(JsonValue::bool) ?: serviceUrl.isNotEmpty()
            customerServiceUrl = if (csEnabled && (serviceUrl.startsWith("https://") || serviceUrl.startsWith("http://"))) serviceUrl else null
            ready = true; loadFailed = false
            lastLoadAt = System.currentTimeMillis()
        } catch (_: Exception) {
            loadFailed = true   // 不清 ready：已加载过就保留旧状态
        } finally { loading = false }
    }
}
