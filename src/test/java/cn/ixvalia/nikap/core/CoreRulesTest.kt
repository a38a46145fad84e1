/*
 * Checks under Robolectric the rules the app's core rests on: how JsonValue reads loose server
 * values, how Movie.from falls back across field names and drops duplicates, how tr falls back to
 * the Uyghur key, and how session tokens round-trip through Prefs. Some tests switch the language
 * or leave tokens stored, so the After hook sets Uyghur again and invalidates the session, letting
 * the tests run in any order.
 */
package cn.ixvalia.nikap.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reading, translation and session rules every request and screen rests on (NikapApp has run). */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @After
    fun reset() {
        L10n.set(AppLanguage.UG)
        Account.invalidate()
    }

    @Test
    fun jsonValueReadsLooseServerValues() {
        assertEquals(mapOf("a" to listOf(1, null)), JsonValue.parse("""{"a":[1,null]}"""))
        assertNull(JsonValue.parse("\"text\""))
        assertNull(JsonValue.parse("{broken"))
        // Whole-number doubles lose their ".0" (200.0 gives "200", while 2.5 stays "2.5"), and
        // true reads as "1".
        assertEquals("200", JsonValue.text(200.0))
        assertEquals("2.5", JsonValue.text(2.5))
        assertEquals("1", JsonValue.text(true))
        // The fraction is dropped rather than rounded ("3.7" gives 3), and text that is not a
        // number gives null.
        assertEquals(3, JsonValue.int("3.7"))
        assertNull(JsonValue.int("x"))
        assertTrue(listOf(true, 1, "1", "TRUE", "yes").all(JsonValue::bool))
        assertFalse(listOf(false, 0, "no", null).any(JsonValue::bool))
        // Protocol-relative addresses get https, and absolute or bare paths resolve against the
        // cc.host.example host; other schemes and blank text give null.
        assertEquals("https://cdn.example/p.jpg", JsonValue.url("//cdn.example/p.jpg"))
        assertEquals("https://cc.host.example/a/b.jpg", JsonValue.url("/a/b.jpg"))
        assertEquals("https://cc.host.example/b.jpg", JsonValue.url("b.jpg"))
        assertNull(JsonValue.url("ftp://x/y"))
        assertNull(JsonValue.url(" "))
    }

    @Test
    fun movieFromFallsBackAcrossFieldNames() {
        val m = Movie.from(mapOf("id" to 7.0, "mov_title" to "ug", "title_zh" to "中", "poster" to "p.jpg",
            "score" to " 8.46 ", "type" to "2", "resume_episode_id" to 12, "episode_count" to "5"))
        assertEquals("7", m.id)
        assertEquals("ug", m.title)
        assertEquals("p.jpg", m.image)
        // The score is trimmed and rounded to one decimal: " 8.46 " becomes "8.5".
        assertEquals("8.5", m.score)
        assertEquals(2, m.type)
        assertNull(m.resumeEpisodeId)
        // Under ZH, title_zh wins over title.
        L10n.set(AppLanguage.ZH)
        assertEquals("中", Movie.from(mapOf("id" to "1", "title" to "ug", "title_zh" to "中")).title)
        // The entry with an empty id is dropped, and of the two with id "1" only the first is
        // kept, so just "a" remains.
        val list = JsonValue.movies(listOf(mapOf("id" to ""), mapOf("id" to "1", "title" to "a"), mapOf("id" to "1", "title" to "b")))
        assertEquals(listOf("a"), list.map { it.title })
    }

    @Test
    fun trFallsBackToTheUyghurKey() {
        assertEquals("باش بەت", tr("باش بەت"))
        assertEquals("قالغان 3 / x", tr("قالغان {0} / {1}", 3, "x"))
        // A key with no English entry comes back as the Uyghur text itself, and choosing a
        // language also stores its code under app.language.
        L10n.set(AppLanguage.EN)
        assertEquals("Home", tr("باش بەت"))
        assertEquals("يوق", tr("يوق"))
        assertEquals("en", Prefs.string("app.language"))
    }

    @Test
    fun sessionTokensRestoreFromPrefsAndInvalidateClearsThem() {
        // The access and refresh tokens are stored as one value split by a newline; a value
        // without both parts restores no session.
        Prefs.put("gazir.session.tokens", "access-1\nrefresh-1")
        Account.restoreTokens()
        assertEquals("access-1", Account.accessToken)
        assertTrue(Account.isLoggedIn())
        Account.invalidate()
        assertFalse(Account.isLoggedIn())
        assertNull(Prefs.string("gazir.session.tokens"))
        Prefs.put("gazir.session.tokens", "only-one-part")
        Account.restoreTokens()
        assertFalse(Account.isLoggedIn())
    }
}
