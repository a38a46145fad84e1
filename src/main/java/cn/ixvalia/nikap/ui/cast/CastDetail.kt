/*
 * Collects a snapshot of device, network and cast-receiver details as a string map, running on the
 * IO dispatcher. collect first fills every entry in keys with an empty string. It then runs
 * independent probes, each wrapped in runCatching or safe, so a failing probe only leaves its own
 * keys empty. The network type is worked out first and then reused: WiFi details are read only
 * when that type is "wifi". Receiver fields come from the control URL and the DLNA device when
 * these are given.
 */
package cn.ixvalia.nikap.ui.cast

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.telephony.TelephonyManager
import java.io.File
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

/**
 * 投屏时采集的设备与网络详情。
 *
 * detail 的 key：
 *   - network_type:  wifi / cellular / ethernet / none / unknown
 *   - cellular_type: 不填充，保持空串
 *   - carrier:       运营商名（networkOperatorName，空时取 simOperatorName）
 *   - wifi_rssi/wifi_frequency/wifi_link_speed  WiFi 网络详情（仅 wifi 时填）
 *   - wifi_ssid/wifi_bssid: 不填充，保持空串
 *   - local_ip     当前设备 LAN IP（IPv4）
 *   - screen:      "{短边}x{长边}"（物理像素）
 *   - battery_level/charging: 0-100 / 0-1
 *   - locale:      "{lang}_{country}"（取 Locale.getDefault()）
 *   - timezone:    时区 ID
 *   - jailbroken:  0/1（su / magisk 路径探测）
 *   - vpn:         0/1（NetworkCapabilities 含 TRANSPORT_VPN 即认为开启）
 *   - receiver_*:  投屏目标设备的详情（IP / 端口 / DLNA UDN / model / manufacturer URL）
 *
 * 所有 key 由 [collect] 填充，读不到的项为空串。
 */
object CastDetail {
    /** detail 里本类维护的所有 key。 */
    val keys = listOf(
        "network_type", "cellular_type",
        "carrier", "wifi_ssid", "wifi_bssid", "wifi_rssi", "wifi_frequency", "wifi_link_speed", "local_ip",
        "receiver_ip", "receiver_port", "receiver_udn", "receiver_model_number", "receiver_manufacturer_url",
        "battery_level", "charging", "screen", "locale", "timezone",
        "jailbroken", "vpn",
    )

    /** 在 IO 线程采集一份当前设备的指标。各项读取都包了 try/catch，读不到就保留空串。 */
    suspend fun collect(
        context: Context,
        device: DlnaDevice? = null,
        control: HttpUrl? = null,
    ): Map<String, String> = withContext(Dispatchers.IO) {
        val out = LinkedHashMap<String, String>()
        // Seeding every key means the result always holds the full key set. toMutableMap copies
        // into a LinkedHashMap, so the entries keep the order of keys.
        keys.forEach { out[it] = "" }
        val map = out.toMutableMap()

        val ctx = context.applicationContext
        var networkType = "unknown"
        var vpnOn = false

        runCatching {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the type becomes "none". If capabilities are null or the
            // block throws, the type stays "unknown" and vpn stays off.
            val active = cm.activeNetwork ?: run { networkType = "none"; return@runCatching }
            val caps = cm.getNetworkCapabilities(active) ?: return@runCatching
            vpnOn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            // The checks run in order, so a network that reports several transports is labelled
            // wifi first, then ethernet, then cellular.
            networkType = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "unknown"
            }
        }
        // These lines sit outside runCatching, so they still write "unknown" and "0" after a
        // failure.
        map["network_type"] = networkType
        map["vpn"] = if (vpnOn) "1" else "0"

        // 运营商
        val tm = runCatching { ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager }.getOrNull()
        // If the TelephonyManager lookup failed, tm is null and the lambda returns null, which
        // safe stores as an empty string.
        safe(map, "carrier") {
            // 优先 networkOperatorName（已驻网的运营商），为空时用 SIM operator name 兜底
            tm?.networkOperatorName?.takeIf { it.isNotBlank() }
                ?: tm?.simOperatorName
        }

        // WiFi 详情（仅 WIFI 网络有效；非 WIFI 给空）
        runCatching {
            val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION") val info: WifiInfo? = wm.connectionInfo
            // This must run after the network probe because it reads networkType; on any other
            // type the three WiFi keys stay empty.
            if (info != null && networkType == "wifi") {
                // SSID 不取
                safe(map, "wifi_rssi") { info.rssi.takeIf { it in -126..-1 }?.toString() ?: "" }
                // Readings outside the accepted range become empty. For example, an RSSI of -55 is
                // kept while 0 is dropped, and a frequency or link speed of 0 or less is dropped.
                safe(map, "wifi_frequency") { info.frequency.takeIf { it > 0 }?.toString() ?: "" }
                safe(map, "wifi_link_speed") { info.linkSpeed.takeIf { it > 0 }?.toString() ?: "" }
            }
        }

        // 本机 LAN IP（IPv4, [Dlna.localInterfaces] 已计算）
        safe(map, "local_ip") { Dlna.localInterfaces().firstOrNull()?.address?.hostAddress }

        // 投屏目标设备（DLNA 控制 URL 上的 host）
        val castTarget = control ?: device?.control
        // An explicit control URL takes precedence over device.control. HttpUrl.port falls back to
        // the scheme default, such as 80 for http, when the URL has no port.
        castTarget?.let { url ->
            map["receiver_ip"] = url.host
            map["receiver_port"] = url.port.toString()
        }
        // 投屏目标设备身份（UDN / 型号 / 厂商主页）
        device?.let { d ->
            map["receiver_udn"] = d.udn.take(120)
            // These values bypass safe, so they are capped at 120 characters but not trimmed.
            map["receiver_model_number"] = d.modelNumber.take(120)
            map["receiver_manufacturer_url"] = d.manufacturerUrl.take(120)
        }

        // 屏幕分辨率（最小边 x 较大边，方便人阅读）
        safe(map, "screen") {
            val dm = ctx.resources.displayMetrics
            // Sorting the sides gives the same value in both orientations, for example 1080x2400.
            // A width of 0 yields an empty string.
            if (dm.widthPixels > 0) "${min(dm.widthPixels, dm.heightPixels)}x${max(dm.widthPixels, dm.heightPixels)}" else ""
        }

        // locale + timezone
        safe(map, "locale") {
            val loc = Locale.getDefault()
            // This gives "zh_CN" when a country is set, or only the language, such as "en", when
            // it is not.
            loc.country.takeIf { it.isNotEmpty() }?.let { "${loc.language}_${loc.country}" } ?: loc.language
        }
        safe(map, "timezone") { TimeZone.getDefault().id }

        // root 探测：常见 su / magisk 路径的存在性检查
        safe(map, "jailbroken") {
            // Any single existing path yields "1". An exception from exists() is caught by safe
            // and leaves the value empty.
            val pathHits = listOf(
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                "/system/app/Superuser.apk", "/data/adb/magisk"
            ).any { File(it).exists() }
            if (pathHits) "1" else "0"
        }

        // 电池电量
        runCatching {
            val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            val pct: Int = run {
                // A capacity outside 0..100, such as the -1 used when bm is null, switches to the
                // sticky ACTION_BATTERY_CHANGED broadcast. A null receiver only reads that
                // broadcast and registers nothing.
                val cap = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                if (cap in 0..100) cap else run {
                    // 兜底：取 ACTION_BATTERY_CHANGED 的 EXTRA_LEVEL/EXTRA_SCALE
                    val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                    val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                    // Level is scaled to a percentage, for example 45 of 50 gives 90. A missing
                    // extra or a scale of 0 gives -1.
                    if (level >= 0 && scale > 0) (level * 100 / scale) else -1
                }
            }
            // When both sources fail, battery_level stays empty.
            if (pct in 0..100) map["battery_level"] = pct.toString()
            // 充电状态（拿不到 BatteryManager 时保留空串）
            bm?.let { map["charging"] = if (it.isCharging) "1" else "0" }
        }

        map
    }

    /** 安全 put：lambda 抛异常或返回 null 都填成空串，结果去首尾空白并截断到 120 字符。 */
    private inline fun safe(map: MutableMap<String, String>, key: String, block: () -> String?) {
        // Catching Throwable turns any error inside the block into an empty string instead of
        // aborting collect.
        val v = try { block()?.trim().orEmpty().take(120) } catch (_: Throwable) { "" }
        map[key] = v
    }
}
