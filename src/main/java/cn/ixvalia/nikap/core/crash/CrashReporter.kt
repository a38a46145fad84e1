/*
 * Collects crash, ANR and abnormal-exit reports as JSON files under filesDir/CrashReports/pending.
 * start installs a default uncaught-exception handler, which writes uncaught.json on the crashing
 * thread and then hands over to the previous handler. On the IO scope, start then harvests the
 * previous run's leftovers before writing a fresh session.json snapshot of app, device and live
 * state. Activity start, resume and stop refresh only the state part of that snapshot. On the next
 * start, collectPrevious merges each leftover report with the old session and, on API 30+, adds
 * system process-exit records newer than a stored watermark. save keeps the pending directory to
 * the newest 30 files, and start must run before anything else because every helper reads app.
 */
package cn.ixvalia.nikap.core.crash

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import androidx.annotation.RequiresApi
import cn.ixvalia.nikap.core.DeviceInfo
import cn.ixvalia.nikap.core.Prefs
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

// 收集崩溃 / ANR / 异常退出报告，落到本地待发目录。
object CrashReporter {

    /**
     * Size cap for stack and payload, applied as a character cut by take when a crash is captured
     * and as a UTF-8 byte cut by clip in save.
     */
    private const val FIELD_LIMIT = 200_000
    private const val BATCH_LIMIT = 1_500_000

    /**
     * The SupervisorJob keeps one failing launch from cancelling the scope, so later state
     * refreshes and harvests still run.
     */
    internal val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards start against a second call and stops uploadPending from acting before start has run.
     */
    private var started = false
    /**
     * Set by uploadPending and cleared inside the coroutine it launches, so a call made while that
     * coroutine is still pending returns early.
     */
    internal var uploading = false
    /**
     * Base for session_seconds in state(); reset in start so the count runs from start rather than
     * from object creation, and elapsedRealtime ignores wall-clock changes.
     */
    private var launchedAt = SystemClock.elapsedRealtime()
    /**
     * Every file and system-service helper reads this, so calling any of them before start throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var app: Context

    /** 启动时调一次，装好同步异常闸。 */
    fun start(context: Context) {
        // Repeated calls return here, so the handler is installed and the lifecycle callbacks are
        // registered at most once.
        if (started) return
        started = true
        app = context.applicationContext
        launchedAt = SystemClock.elapsedRealtime()
        // Installed synchronously, before the harvest coroutine starts, so a crash during early
        // startup is still recorded.
        installHandler()
        // 先收割上次的会话，再写本次的，免得旧报告带上新会话的数据。
        io.launch { collectPrevious(); writeSession() }
        (app as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            // Each of these visibility changes rewrites the state block on the IO scope, so
            // session.json holds the most recent foreground flag and memory figures when the
            // process dies.
            override fun onActivityStarted(activity: Activity) { io.launch { updateState() } }
            override fun onActivityResumed(activity: Activity) { io.launch { updateState() } }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) { io.launch { updateState() } }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    // ------ 1) 在线异常 ------

    private fun installHandler() {
        // Kept so the usual crash handling still runs after the report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // printStackTrace into a StringWriter yields the whole trace, including causes, as
                // one string.
                val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
                val latest = JSONObject()
                    .put("kind", "exception").put("source", "uncaught")
                    .put("title", "${throwable.javaClass.name}: ${throwable.message ?: ""}".take(250))
                    .put("reason", (throwable.message ?: "").take(60_000))
                    .put("stack", "thread: ${thread.name}\n$trace".take(FIELD_LIMIT))
                    .put("occurred_at", System.currentTimeMillis() / 1000)
                    .put("state", JSONObject(state()))
                // Goes to uncaught.json rather than pending so the next launch can pair it with
                // this run's session; the file is overwritten, so only the last uncaught crash
                // survives.
                uncaughtFile().writeText(latest.toString())  // 写完才放行
            } catch (_: Throwable) {}
            // Failures above are swallowed so this line is still reached; when no previous handler
            // was set, nothing further is called.
            previous?.uncaughtException(thread, throwable)
        }
    }

    // ------ 2) 会话快照（journal）------

    internal fun root() = File(app.filesDir, "CrashReports").apply { mkdirs() }
    /**
     * Holds one <report_id>.json per report; mkdirs on every call means callers never need to
     * check that the directory exists.
     */
    internal fun pendingDir() = File(root(), "pending").apply { mkdirs() }
    private fun sessionFile() = File(root(), "session.json")
    private fun uncaughtFile() = File(root(), "uncaught.json")

    internal fun writeSession() {
        // Epoch seconds of the first launch are stored once and then reused; any stored value that
        // is not positive is replaced with the current time.
        val firstLaunch = Prefs.long("gazir.crash.firstLaunch").takeIf { it > 0 }
            ?: (System.currentTimeMillis() / 1000).also { Prefs.putLong("gazir.crash.firstLaunch", it) }
        // Rises by one for each writeSession, so a stored 4 becomes 5 for this run.
        val launches = Prefs.long("gazir.crash.launchCount") + 1
        Prefs.putLong("gazir.crash.launchCount", launches)
        val session = JSONObject()
            .put("session_id", UUID.randomUUID().toString().uppercase())
            .put("started_at", System.currentTimeMillis() / 1000)
            .put("app", JSONObject(appInfo() + mapOf(
                "device_id" to DeviceInfo.id,
                "first_launch_at" to firstLaunch, "launch_count" to launches)))
            .put("device", JSONObject(device()))
            .put("state", JSONObject(state()))
        // Shares the lock with updateState so a state refresh cannot interleave with this full
        // rewrite.
        synchronized(this) { sessionFile().writeText(session.toString()) }
    }

    internal fun updateState() {
        synchronized(this) {
            // With no readable session.json there is nothing to update; only writeSession creates
            // the file.
            val session = sessionFile().readJson() ?: return
            session.put("state", JSONObject(state()))
            sessionFile().writeText(session.toString())
        }
    }

    // ------ 3) 启动时收割上次残留（在线遗症 + 死亡证明）------

    internal fun collectPrevious() {
        // Still the previous run's session, because writeSession runs after this in the same
        // coroutine.
        val session = sessionFile().readJson()
        // Seconds of the recorded uncaught crash, or 0 when there is none; exitReports uses it to
        // drop the matching system record.
        var deathAt = 0L
        uncaughtFile().readJson()?.let { latest ->
            deathAt = latest.optLong("occurred_at", 0)
            // Crash-time state is taken out of the report so save can lay it over the session's
            // last snapshot instead of sending it twice.
            val live = latest.optJSONObject("state")
            latest.remove("state")
            save(latest, session, live)
        }
        // Deleted even when unreadable, so the same leftover is never harvested again.
        uncaughtFile().delete()
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 同一个 deathAt 只允许 take 一次：已被 uncaught 占用时，系统证明保持静默。
            for (report in exitReports(deathAt)) {
                val live = report.optJSONObject("state")
                report.remove("state")
                save(report, session, live)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun exitReports(deathAt: Long): List<JSONObject> {
        // Millisecond timestamp of the newest exit record already handled; 0 means this has never
        // run.
        val lastSeen = Prefs.long("gazir.crash.lastExit")
        val firstRun = lastSeen == 0L
        var newest = lastSeen
        val am = app.getSystemService(ActivityManager::class.java) ?: return emptyList()
        // Pid 0 asks for every process of this package, up to 10 records; on failure the watermark
        // is left unchanged.
        val exits = try { am.getHistoricalProcessExitReasons(app.packageName, 0, 10) }
                    catch (_: Exception) { return emptyList() }

        val out = mutableListOf<JSONObject>()
        for (info in exits) {
            if (info.timestamp <= lastSeen) continue
            // The watermark advances even on the first run and for skipped reasons, so those
            // records are not revisited.
            newest = maxOf(newest, info.timestamp)
            if (firstRun) continue  // 首次接入吃掉陈年旧账，不发
            // Converted to seconds to match occurred_at and deathAt.
            val stamp = info.timestamp / 1000
            val (kind, head) = when (info.reason) {
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "signal" to ""
                ApplicationExitInfo.REASON_ANR -> "anr" to ""
                ApplicationExitInfo.REASON_LOW_MEMORY -> "abnormal_exit" to ""
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "abnormal_exit" to "启动初始化失败"
                ApplicationExitInfo.REASON_CRASH -> {
                    // A Java crash within 10 s of the uncaught time is the same death: with
                    // deathAt 1000, stamp 1004 gives 4 < 10 and is skipped, while 1012 is kept.
                    if (deathAt > 0 && abs(stamp - deathAt) < 10) continue
                    "exception" to ""
                }
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "abnormal_exit" to "资源占用过高被系统终止"
                else -> continue
            }
            // Only ANR records have their trace read; all other kinds get an empty stack.
            val trace = if (info.reason == ApplicationExitInfo.REASON_ANR)
                try { info.traceInputStream?.bufferedReader()?.use { it.readText() } ?: "" }
                catch (_: Exception) { "" } else ""
            // The title joins head and description with two spaces and trims, so an empty head
            // leaves only the description; pss and rss are divided from KB to MB.
            out.add(JSONObject()
                .put("kind", kind).put("source", "exit_info")
                .put("title", "$head  ${info.description ?: ""}".trim().take(250))
                .put("reason", "reason=${info.reason} status=${info.status} importance=${info.importance} pss=${info.pss / 1024} rss=${info.rss / 1024} ${info.description ?: ""}")
                .put("stack", trace.take(FIELD_LIMIT))
                .put("occurred_at", stamp)
                .put("state", JSONObject().put("foreground", info.importance
                    <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)))
        }
        // When no record has ever been seen, the watermark becomes now, so the next run is not
        // treated as a first run.
        Prefs.putLong("gazir.crash.lastExit", if (newest == 0L) System.currentTimeMillis() else newest)
        return out
    }

    /**
     * Gives the report an id, caps its sizes, attaches app and device from the dead run's session,
     * and writes it to pending.
     */
    private fun save(report: JSONObject, session: JSONObject?, liveState: JSONObject?) {
        val id = UUID.randomUUID().toString().uppercase()
        report.put("report_id", id)
        // A byte cut after the earlier character cut; a missing payload becomes an empty string.
        report.put("stack", report.optString("stack").clip(FIELD_LIMIT))
        report.put("payload", report.optString("payload").clip(FIELD_LIMIT))
        // Without an old session, the current app and device info is used, which describes this
        // run rather than the crashed one.
        report.put("app", session?.optJSONObject("app") ?: JSONObject(appInfo()))
        report.put("device", session?.optJSONObject("device") ?: JSONObject(device()))
        val state = session?.optJSONObject("state") ?: JSONObject()
        // Keys in the crash-time state win: session foreground=true with exit-record
        // foreground=false gives false, and the other session keys stay.
        liveState?.keys()?.forEach { state.put(it, liveState.get(it)) }  // 活状态压老状态
        report.put("state", state)
        File(pendingDir(), "$id.json").writeText(report.toString())

        // 只留最新 30 张
        pendingDir().listFiles { f -> f.extension == "json" }
            ?.sortedBy { it.lastModified() }
            ?.dropLast(30)?.forEach { it.delete() }
    }

    // ------ 4) 上传 ------

    /** 已启动且没有上传在进行时才触发一轮。 */
    fun uploadPending() {
        if (!started || uploading) return
        uploading = true
        io.launch { uploading = false }
    }

    // ------ 工具 ------

    internal fun File.readJson(): JSONObject? = try { if (exists()) JSONObject(readText()) else null } catch (_: Exception) { null }

    /**
     * Cuts the UTF-8 bytes at the limit and decodes them; a multi-byte character split at the end
     * decodes to U+FFFD, which is trimmed. For example, "好" is 3 bytes, so a limit of 2 gives "".
     */
    private fun String.clip(bytes: Int): String {
        val b = this.toByteArray()
        if (b.size <= bytes) return this
        return String(b, 0, bytes).trimEnd('\uFFFD')
    }

    private fun appInfo(): Map<String, Any> {
        val pi = app.packageManager.getPackageInfo(app.packageName, 0)
        // longVersionCode exists from API 28; older versions widen the int code.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                   else @Suppress("DEPRECATION") pi.versionCode.toLong()
        val installer = try {
            // A null installer, from no source or a failed lookup, is reported as "sideload".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName
            else @Suppress("DEPRECATION") app.packageManager.getInstallerPackageName(app.packageName)
        } catch (_: Exception) { null }
        val debug = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return mapOf(
            "version" to (pi.versionName ?: ""), "build" to code.toString(),
            "bundle_id" to app.packageName,
            "display_name" to app.applicationInfo.loadLabel(app.packageManager).toString(),
            "build_config" to (if (debug) "debug" else "release"),
            "install_type" to (installer ?: "sideload")
        )
    }

    private fun device(): Map<String, Any> {
        // getMemoryInfo fills mi in place; if the service is missing, the fields stay 0.
        val mi = ActivityManager.MemoryInfo().also { app.getSystemService(ActivityManager::class.java)?.getMemoryInfo(it) }
        val dm = app.resources.displayMetrics
        val loc = Locale.getDefault()
        // If StatFs fails, both disk fields fall back to 0.
        val fs = try { StatFs(app.filesDir.path) } catch (_: Exception) { null }
        // Heuristic emulator check based on the build fingerprint and hardware name.
        val sim = Build.FINGERPRINT.contains("generic") || Build.HARDWARE.contains("ranchu")
        return mapOf(
            "model_id" to Build.MODEL, "model_name" to DeviceInfo.model, "manufacturer" to Build.MANUFACTURER,
            "os_name" to "Android", "os_version" to Build.VERSION.RELEASE, "os_build" to Build.DISPLAY,
            "sdk_int" to Build.VERSION.SDK_INT, "platform" to "android", "idiom" to "phone",
            "is_simulator" to sim, "cpu_arch" to (Build.SUPPORTED_ABIS.firstOrNull() ?: ""),
            "cpu_cores" to Runtime.getRuntime().availableProcessors(),
            "memory_total_mb" to mi.totalMem / (1024 * 1024),
            "screen" to "${dm.widthPixels}x${dm.heightPixels}", "scale" to dm.density,
            "locale" to loc.toString(), "language" to loc.language, "region" to loc.country,
            "timezone" to TimeZone.getDefault().id,
            "disk_total_mb" to (if (fs != null) fs.totalBytes / (1024 * 1024) else 0L),
            "disk_free_mb" to (if (fs != null) fs.availableBytes / (1024 * 1024) else 0L)
        )
    }

    @Suppress("DEPRECATION")
    private fun state(): Map<String, Any> {
        val mi = ActivityManager.MemoryInfo().also { app.getSystemService(ActivityManager::class.java)?.getMemoryInfo(it) }
        // A null receiver returns the sticky battery intent without registering anything.
        val bat = try { app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) } catch (_: Exception) { null }
        val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        // Level is scaled to a percentage, so 45 of 50 gives 90; a missing level or a zero scale
        // gives -1.
        val scale = bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val charging = bat?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val pm = app.getSystemService(PowerManager::class.java)
        // Thermal status exists from API 29; the else branch maps critical, emergency and shutdown
        // to "critical".
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            when (pm?.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_LIGHT -> "nominal"
                PowerManager.THERMAL_STATUS_MODERATE -> "fair"
                PowerManager.THERMAL_STATUS_SEVERE -> "serious"
                null -> "unknown"; else -> "critical"
            } else "unknown"
        val rt = Runtime.getRuntime()
        // session_seconds counts from start, and memory_footprint_mb is the used JVM heap.
        return mapOf(
            "snapshot_at" to System.currentTimeMillis() / 1000,
            "foreground" to isForeground(),
            "session_seconds" to (SystemClock.elapsedRealtime() - launchedAt) / 1000,
            "memory_footprint_mb" to (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024),
            "memory_available_mb" to mi.availMem / (1024 * 1024),
            "low_memory" to mi.lowMemory,
            "battery_level" to if (level >= 0 && scale > 0) level * 100 / scale else -1,
            "battery_state" to when (charging) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                // Both discharging and not-charging map to "unplugged".
                BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "unplugged"
                else -> "unknown"
            },
            "low_power" to (pm?.isPowerSaveMode == true),
            "thermal_state" to thermal,
            "network" to network()
        )
    }

    /**
     * Reads this process's own importance; if the call fails, the app is reported as foreground.
     */
    private fun isForeground(): Boolean = try {
        ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
            .importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    } catch (_: Exception) { true }

    /**
     * When several transports are present, Wi-Fi is checked first, then cellular; a metered
     * network adds a suffix, as in "cellular,expensive".
     */
    private fun network(): String = try {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val net = cm?.getNetworkCapabilities(cm.activeNetwork)
        when {
            cm == null -> "unknown"
            // A null capability object means there is no active network.
            net == null -> "none"
            else -> when {
                net.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                net.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                net.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
                else -> "other"
            } + if (cm.isActiveNetworkMetered) ",expensive" else ""
        }
    } catch (_: Exception) { "unknown" }
}
