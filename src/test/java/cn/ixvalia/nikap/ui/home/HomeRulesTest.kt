package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HomeRulesTest {
    private val fallback = "\u0643\u0627\u0631\u062a\u06c7\u0646"

    @Test
    fun cartoonShelfUsesTheCodeOfTheCartoonCategory() {
        // The title is matched after trimming; the code is the category's mov_lang.
        val categories = listOf("x" to "1", " \u0643\u0627\u0631\u062a\u0648\u0646 " to "7")
        assertEquals("7", cartoonCode(categories, fallback))
        // Before index/home has answered (or with no cartoon category) the fallback code is used.
        assertEquals(fallback, cartoonCode(emptyList(), fallback))
        assertEquals(fallback, cartoonCode(listOf("x" to "1"), fallback))
    }

    @Test
    fun freeListAsksForNonVipMoviesOfTheChosenCategory() {
        assertEquals(mapOf("is_vip" to "0"), freeMovieListScreenParams(mutableStateOf("")))
        assertEquals(mapOf("is_vip" to "0", "mov_lang" to "a"), freeMovieListScreenParams(mutableStateOf("a")))
    }
}
