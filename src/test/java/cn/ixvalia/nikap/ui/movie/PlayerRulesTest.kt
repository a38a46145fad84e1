/*
 * Checks two helpers: nextEpisode returns the next playable episode after the current one, or
 * null, and dropLastGrapheme removes one whole grapheme.
 */
package cn.ixvalia.nikap.ui.movie

import cn.ixvalia.nikap.ui.comments.dropLastGrapheme
import cn.ixvalia.nikap.ui.shorts.ShortEpisode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the movie player and the comment bar rest on. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    private fun ep(id: String, available: Boolean = true) = ShortEpisode(id, id, available, available, "", false)

    @Test
    fun nextEpisodeSkipsUnavailableOnesAndStopsAtTheEnd() {
        val list = listOf(ep("1"), ep("2", available = false), ep("3"))
        // Episode 2 is unavailable, so from episode 1 the result skips to 3.
        assertEquals("3", nextEpisode(list, list[0])?.id)
        // From the last episode there is no next one, so the result is null.
        assertNull(nextEpisode(list, list[2]))
        assertNull(nextEpisode(list, null))
    }

    @Test
    fun deleteKeyDropsOneWholeEmoji() {
        assertEquals("ab", dropLastGrapheme("ab👍"))
        // The heart is two code points, the symbol and a variation selector, and both go at once.
        assertEquals("a", dropLastGrapheme("a❤️"))
        assertEquals("", dropLastGrapheme(""))
    }
}
