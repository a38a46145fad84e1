/*
 * Drives Account, MovieApi, AppConfig and MovieFeed against StubServer. The stub's member, token
 * and site state are reset before each test, and the local session is invalidated after each, so
 * no test sees another's login. login() takes the SMS path, reading back the code the stub
 * recorded for the phone. failure() runs a block and returns the ServiceFailure it throws, or
 * fails the test if none is thrown, so tests can assert on its status and message.
 */
package cn.ixvalia.nikap.core

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The core request paths (Account, MovieApi, AppConfig, MovieFeed) against the replacement server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServerRequestsTest {
    private val server = StubServer.start()
    private val phone = "13900000009"

    @Before
    fun fresh() = server.reset()

    @After
    fun signOut() = Account.invalidate()

    private fun login() = runBlocking {
        Account.sendCode(phone)
        Account.login(phone, server.lastSmsCode(phone))
    }

    private inline fun failure(block: () -> Unit): ServiceFailure {
        try { block() } catch (e: ServiceFailure) { return e }
        // fail always throws; the throw after it only gives the compiler a value on every path.
        fail("expected a ServiceFailure"); throw AssertionError()
    }

    @Test
    fun smsLoginLoadsTheMemberAndKeepsTheMaskedPhone() {
        login()
        assertTrue(Account.isLoggedIn())
        assertEquals(server.memberIdByPhone(phone), Account.memberId)
        // The middle four digits are masked: 13900000009 is kept as 139****0009.
        assertEquals("139****0009", Account.boundPhone)
        // The first line of the stored tokens is the current access token.
        assertEquals("${Account.accessToken}", Prefs.string("gazir.session.tokens")?.substringBefore('\n'))
        val wrong = failure { runBlocking { Account.login(phone, "0000") } }
        assertTrue(wrong.status in 400..499)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetried() = runBlocking {
        login()
        val old = Account.accessToken!!
        // Only the access token is expired, so the stored refresh token gets a new one, the same
        // call is retried and returns this member's id, and the new token is one the server
        // accepts.
        server.expireAccessToken(old)
        assertEquals(Account.memberId, JsonValue.text(JsonValue.obj(Account.request("auth/me"))["id"]))
        assertNotEquals(old, Account.accessToken)
        assertTrue(server.isAccessTokenValid(Account.accessToken))
    }

    @Test
    fun aRejectedRefreshSignsOut() {
        login()
        // Resetting the stub forgets every token it issued, so the refresh is refused too: the
        // call fails with 401, and Account drops the session and its stored tokens.
        server.reset()
        assertEquals(401, failure { runBlocking { Account.request("auth/me") } }.status)
        assertFalse(Account.isLoggedIn())
        assertEquals(null, Prefs.string("gazir.session.tokens"))
    }

    @Test
    fun logoutRevokesTheSession() = runBlocking {
        login()
        val token = Account.accessToken
        Account.logout()
        assertFalse(Account.isLoggedIn())
        // The old token no longer passes on the server, so logout reached it and did not only
        // clear local state.
        assertFalse(server.isAccessTokenValid(token))
    }

    @Test
    fun movieApiReturnsDataAndTurnsErrorsIntoServiceFailures() = runBlocking {
        val lists = JsonValue.obj(MovieApi.request("catalog/lists", mapOf("type" to "2", "page_size" to "50")))
        val items = JsonValue.movies(lists["items"])
        assertTrue(items.isNotEmpty() && items.all { it.type == 2 })
        val missing = failure { runBlocking { MovieApi.request("catalog/detail", mapOf("id" to "999999")) } }
        // An unknown id and an unknown path both arrive as a ServiceFailure with status 404, the
        // first with a readable message.
        assertEquals(404, missing.status)
        assertTrue(missing.message.isNotBlank())
        assertEquals(404, failure { runBlocking { MovieApi.request("no/such/path") } }.status)
    }

    @Test
    fun appConfigIsFailOpenAndKeepsItsStateWhenALoadFails() = runBlocking {
        // A flag the config sends as false.
        server.setSite("config.features.checkin", false)
        AppConfig.load(force = true)
        assertTrue(AppConfig.ready)
        assertFalse(AppConfig.show("checkin"))
        // Fail-open: a flag the config never sent shows, and only a flag sent as false hides.
        assertTrue(AppConfig.show("a_flag_the_server_never_sent"))
        assertEquals(setOf("home", "shorts", "browse", "profile"), AppConfig.visibleTabs)
        assertEquals("https://cc.app.example/help", AppConfig.customerServiceUrl)
        // The stub is resumed in finally, so a load that throws still leaves the server up for
        // later tests. The failed load sets loadFailed but keeps ready and the earlier flags, so
        // checkin stays hidden.
        server.stop()
        try {
            AppConfig.load(force = true)
        } finally {
            server.resume()
        }
        assertTrue(AppConfig.loadFailed)
        assertTrue(AppConfig.ready)
        assertFalse(AppConfig.show("checkin"))
    }

    @Test
    fun movieFeedPagesUntilTheServerHasNoMore() = runBlocking {
        val feed = MovieFeed()
        feed.load("catalog/lists", mapOf("page_size" to "5"))
        assertEquals(5, feed.movies.size)
        assertTrue(feed.hasMore)
        // Paging until hasMore is false must collect exactly the server's total with distinct ids,
        // so pages neither skip nor repeat a movie.
        while (feed.hasMore) feed.more()
        val total = JsonValue.int(JsonValue.obj(MovieApi.request("catalog/lists", mapOf("page_size" to "5")))["total"])
        assertEquals(total, feed.movies.size)
        assertEquals(feed.movies.size, feed.movies.map { it.id }.toSet().size)
        // Search answers in the flat {data, has_more} shape.
        feed.load("search/index", mapOf("keyword" to "ق", "page_size" to "2"))
        assertEquals(2, feed.movies.size)
        assertTrue(feed.hasMore)
        feed.more()
        assertTrue(feed.movies.size > 2)
        feed.load("search/index", mapOf("keyword" to "zzzz-nothing"))
        // A search with no match gives an empty list, no more pages and no error.
        assertTrue(feed.movies.isEmpty() && !feed.hasMore && feed.error == null)
    }
}
