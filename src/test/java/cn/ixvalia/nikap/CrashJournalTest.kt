/*
 * Exercises the on-disk crash journal under filesDir/CrashReports across consent and a restart. A
 * crash before the privacy agreement leaves no journal at all, and after enter() a session.json
 * appears. An uncaught exception and a system-recorded ANR then both become pending JSON reports
 * on the next start. In between, the test checks that resuming the activity clears the app's own
 * scheduled notification while one posted on a foreign channel stays. The reporter's private
 * started flag is reset by reflection so that restart() behaves like a fresh process.
 */
package cn.ixvalia.nikap

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import cn.ixvalia.nikap.core.crash.CrashReporter
import cn.ixvalia.nikap.core.notify.Notifier
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

/** The crash journal (job 7) and the notifications cleared on coming back to the app. */
class CrashJournalTest : AppTest() {
    /**
     * Throws on a new thread and joins it, so whatever handles the uncaught exception has finished
     * before the caller checks the journal.
     */
    private fun crash(message: String) = Thread { throw IllegalStateException(message) }.run { start(); join() }

    @Test
    fun crashesAndAnrsBecomePendingReportsAfterConsent() {
        waitFor("个人信息保护提示")
        val app = compose.activity.application
        val journal = File(app.filesDir, "CrashReports")
        crash("before consent")
        settle(1_000)
        // No consent yet, so the directory must not even exist.
        assertFalse(journal.exists())

        enter()
        await("the session journal") { File(journal, "session.json").exists() }

        // Coming back to the app clears the app's own notifications, not another's.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertTrue(runBlocking { Notifier.schedule(app, "يېڭى قىسىم", "مىليونېر كۈيئوغۇل 31-قىسىم", afterSeconds = 1) })
        // Moves the main looper's clock 2 seconds, past the 1-second delay, so the scheduled
        // notification gets posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        manager.createNotificationChannel(NotificationChannel("other", "other", NotificationManager.IMPORTANCE_LOW))
        manager.notify(7, Notification.Builder(app, "other").setSmallIcon(android.R.drawable.ic_media_play).build())
        // The app's scheduled notification plus the foreign one with id 7.
        assertEquals(2, manager.activeNotifications.size)
        // Going to CREATED and back to RESUMED stands in for leaving the app and returning to it.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        await("the app's own notification cleared") { manager.activeNotifications.map { it.id } == listOf(7) }

        // The process dies of an uncaught exception, and the system records an ANR of it.
        crash("ئويناتقۇچ بۇزۇلدى")
        // Checked right after the join, so the file must be written on the crashing thread itself.
        assertTrue(File(journal, "uncaught.json").exists())
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
                .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis() + 1_000)
                .setDescription("Input dispatching timed out").build(),
        )
        // The next start is a new process: its reporter starts afresh.
        CrashReporter::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(CrashReporter, false)
        restart()
        val pending = File(journal, "pending")
        // listFiles() is null while the directory is missing, which counts as 0; exactly one
        // exception report and one ANR report are expected.
        await("two pending reports") { (pending.listFiles()?.size ?: 0) == 2 }
        val reports = pending.listFiles()!!.map { JSONObject(it.readText()) }.associateBy { it.getString("kind") }
        assertEquals(setOf("exception", "anr"), reports.keys)
        assertTrue(reports.getValue("exception").getString("title").contains("ئويناتقۇچ بۇزۇلدى"))
        // The ANR report must come from the exit-info record added above.
        assertEquals("exit_info", reports.getValue("anr").getString("source"))
        assertTrue(reports.getValue("anr").getString("reason").contains("Input dispatching timed out"))
        // The restart must turn uncaught.json into a pending report rather than leave it behind.
        assertFalse(File(journal, "uncaught.json").exists())
    }
}
