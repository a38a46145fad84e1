package cn.ixvalia.nikap

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertTrue
import org.junit.Test

/** Youth mode (job 27): the guardian PIN, the server's youth catalogue, the time and night locks, unlock, off. */
class YouthModeTest : AppTest() {
    // The lock screen's texts, as the code writes them.
    private val timeLock = "\u0628\u06c8\u06af\u06c8\u0646\u0643\u0649 \u0626\u0649\u0634\u0644\u0649\u062a\u0649\u0634 \u06cb\u0627\u0642\u062a\u0649 \u062a\u0648\u0634\u062a\u0649"
    private val nightLock = "\u06be\u0627\u0632\u0649\u0631 \u062f\u06d5\u0645 \u0626\u06d0\u0644\u0649\u0634 \u06cb\u0627\u0642\u062a\u0649"
    private val extend = "\u06cb\u06d5\u0633\u0649\u064a \u067e\u0627\u0631\u0648\u0644\u0649 \u0628\u0649\u0644\u06d5\u0646 {0} \u0645\u0649\u0646\u06c7\u062a \u0626\u06c7\u0632\u0627\u0631\u062a\u0649\u0634".replace("{0}", "30")

    /** Sets the phone's time zone so that its clock now reads [hour]:30. */
    private fun clockAt(hour: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
        var offset = Math.floorMod(hour * 60 + 30 - now, 1440)
        if (offset > 720) offset -= 1440
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)))
    }

    init { clockAt(12) }

    private fun pin(digits: String) {
        compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true).onLast().performTextInput(digits)
        settle(500)
    }

    @Test
    fun youthMode() {
        enter()
        tap("مېنىڭ")
        waitFor("تەڭشەك")
        tap("تەڭشەك")
        waitFor("تاقاق")
        tap("ئۆسمۈرلەر ھالىتى")
        waitFor("4 خانىلىق ۋەسىي پارولى بەلگىلەڭ")

        // A PIN with a letter in it is three digits: not taken. Mismatched twice: asked again. Then set.
        pin("25a")
        assertTrue(shown("4 خانىلىق ۋەسىي پارولى بەلگىلەڭ"))
        pin("80")
        waitFor("پارولنى قايتا كىرگۈزۈڭ")
        pin("2581")
        waitFor("ئىككى قېتىم كىرگۈزگەن پارول ئوخشاش ئەمەس")
        assertTrue(shown("4 خانىلىق ۋەسىي پارولى بەلگىلەڭ"))
        pin("2580")
        waitFor("پارولنى قايتا كىرگۈزۈڭ")
        pin("2580")
        waitFor("ئۆسمۈرلەر ھالىتى ئوچۇق")

        // Requests carry the youth header: the server has no short drama for youth.
        back()
        waitFor("ئوچۇق")
        back()
        waitFor("ئوچۇق", present = false)
        tap("قىسقا فىلىم")
        waitFor("ھازىرچە مەزمۇن يوق")

        // 40 minutes of use today lock the app; at night the night lock shows instead.
        tap("مېنىڭ")
        waitFor("تەڭشەك")
        compose.mainClock.advanceTimeBy(2_400_000)
        waitFor(timeLock)
        clockAt(23)
        compose.mainClock.advanceTimeBy(15_000)
        waitFor(nightLock)
        back()
        assertTrue(shown(nightLock))

        // A wrong guardian PIN is refused; the right one gives 30 minutes.
        tap(extend)
        waitFor("\u06cb\u06d5\u0633\u0649\u064a \u067e\u0627\u0631\u0648\u0644\u0649\u0646\u0649 \u0643\u0649\u0631\u06af\u06c8\u0632\u06c8\u06ad")
        pin("1111")
        waitFor("پارول خاتا")
        assertTrue(shown(nightLock))
        pin("2580")
        waitFor(nightLock, present = false)

        // Turning it off takes the PIN too; then the short dramas are there again.
        tap("تەڭشەك")
        waitFor("ئوچۇق")
        tap("ئۆسمۈرلەر ھالىتى")
        waitFor("تاقاش ئۈچۈن ۋەسىي پارولىنى كىرگۈزۈڭ")
        pin("0000")
        waitFor("پارول خاتا")
        pin("2580")
        waitFor("ئۆسمۈرلەر ھالىتى تاقاق")
        back()
        waitFor("تاقاق")
        back()
        waitFor("تاقاق", present = false)
        tap("قىسقا فىلىم")
        waitFor("تولۇق قىسمى")
    }
}
