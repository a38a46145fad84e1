/*
 * Notifier mirrors whether notifications can be shown into the observable `enabled` flag, asks for
 * POST_NOTIFICATIONS through a one-off activity result registration, and posts notifications after
 * a delay on its own main-thread scope. Each schedule call first goes through requestIfNeeded,
 * which calls refresh, so the permission check always comes before any channel or notification is
 * built. Remote messages take the same schedule path. Every notification is posted under TAG,
 * which is what lets clearBadge remove only these notifications later.
 */
package cn.ixvalia.nikap.core.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.ixvalia.nikap.MainActivity
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.ui.cast.Pip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import kotlin.coroutines.resume

/**
 * 通知能力门面。两桩做同一件事：
 *
 *  1. **本地推送**：申请权限 → 排一条延时的系统通知 → 点击回到应用。
 *  2. **远程推送渲染**（收到远程消息时）。与本地通知共用同一条发通知通道。
 *
 * Android 13+ 必须真正弹出系统权限框（`POST_NOTIFICATIONS`），不能只查不弹。
 */
object Notifier {
    /**
     * This is the id of the channel that schedule creates the first time it runs on API 26+. TAG
     * is shared by notify and the clearBadge filter, so the two must keep the same value.
     */
    private const val CHANNEL = "nikap_default"
    private const val TAG = "nikap.local"

    /**
     * SupervisorJob keeps one failed delayed post from cancelling the other pending ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * 系统通知开关的镜像，供设置页同步开关状态。
     */
    var enabled by mutableStateOf(false)
        private set

    /**
     * 查询通知权限与系统通知开关并刷新 [enabled]。
     */
    fun refresh(context: Context): Boolean {
        // Below Android 13 there is no runtime permission, so this part is true and only the app
        // switch decides.
        val perm =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat
                    .checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        enabled = perm && NotificationManagerCompat.from(context).areNotificationsEnabled()
        return enabled
    }

    /**
     * 已授权直接放行；否则在 Android 13+ 上真正弹出系统权限框。
     * 低于 Android 13、找不到 Activity 或用户拒绝时返回 false。
     */
    suspend fun requestIfNeeded(context: Context): Boolean {
        // When permission is already granted, no dialog is shown.
        if (refresh(context)) return true
        // Below 13 the only thing that can block is the user's app switch, and no dialog can
        // change it, so this returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        val activity = Pip.findActivity(context) ?: return false
        // Refresh runs again because a granted permission can still leave the app-level switch
        // off.
        return request(activity) && refresh(context)
    }

    private suspend fun request(activity: ComponentActivity): Boolean =
        suspendCancellableCoroutine { cont ->
            lateinit var launcher: ActivityResultLauncher<String>
            launcher =
                activity.activityResultRegistry.register(
                    "nikap.notify.${UUID.randomUUID()}",
                    ActivityResultContracts.RequestPermission(),
                ) { granted ->
                    launcher.unregister()
                    // The isActive guard stops a late result from resuming a coroutine that was
                    // already cancelled.
                    if (cont.isActive) cont.resume(granted)
                }
            // Cancelling the wait also frees the registration, so the callback is not left in the
            // registry.
            cont.invokeOnCancellation { launcher.unregister() }
            try {
                // If launch throws, the launcher is released and the request reports false instead
                // of hanging.
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } catch (_: Exception) {
                launcher.unregister()
                if (cont.isActive) cont.resume(false)
            }
        }

    /**
     * 直接打开系统应用设置的“通知”分页。
     */
    fun openSettings(context: Context) {
        // API 26 以下没有应用级通知设置页，退到本应用详情页
        val intent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                )
            }
        // A failure to start the settings screen is ignored and nothing is reported to the caller.
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
    }

    /**
     * 排一条本地通知，[afterSeconds] 秒后弹出（至少 1 秒）。用应用级 [scope]，不绑页面生命周期。
     *
     * [badge] 非空时通过 `setNumber` 一并设置通知角标数。
     *
     * 先申请系统通知权限；权限没拿到时返回 false，否则返回 true。
     */
    suspend fun schedule(
        context: Context,
        title: String,
        body: String,
        afterSeconds: Long = 3,
        badge: Int? = 1,
    ): Boolean {
        if (!requestIfNeeded(context)) return false
        val app = context.applicationContext
        // The application context is used so the delayed post holds no reference to an Activity.
        val manager = app.getSystemService(NotificationManager::class.java) ?: return false
        // The channel is created only when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(CHANNEL) == null
        ) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Nikap", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { setShowBadge(true) },
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent. SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of
        // stacking a new one.
        val openApp =
            PendingIntent.getActivity(
                app,
                0,
                Intent(app, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val notification =
            NotificationCompat
                .Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_nikap)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .apply { if (badge != null) setNumber(badge) }
                .build()
        // Masking to 31 bits keeps the id non-negative. Two calls in the same millisecond get the
        // same id, so the later one replaces the earlier one.
        val id = (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
        scope.launch {
            // For example, afterSeconds of 0 or -5 becomes 1 s (1000 ms), and 3 becomes 3000 ms.
            // schedule has already returned true by the time this delay runs.
            delay(maxOf(afterSeconds, 1L) * 1000)
            try {
                // If permission is revoked during the delay, this post is silently dropped.
                manager.notify(TAG, id, notification)
            } catch (_: SecurityException) {
            }
        }
        return true
    }

    /**
     * 清掉本应用此前排过的本地系统通知。
     *
     * 按 [TAG] 过滤而不 `cancelAll`：不带此 tag 的通知不受影响。
     */
    fun clearBadge(context: Context) {
        // Only notifications carrying TAG are cancelled, so notifications from other sources stay.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        try {
            manager.activeNotifications
                .filter { it.tag == TAG }
                .forEach { manager.cancel(it.tag, it.id) }
        } catch (_: Exception) {
        }
    }

    /**
     * 收到远程消息时渲染一条系统通知。
     */
    fun onRemoteMessage(
        context: Context,
        title: String,
        body: String,
    ) {
        // schedule suspends, so it runs in scope and its result is dropped. Without permission the
        // message is not shown, and a permission dialog may open if an activity is found.
        scope.launch { schedule(context, title, body, afterSeconds = 1) }
    }
}
