package cn.ixvalia.nikap.ui.movie

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The quality choice's VIP gate, from a video's renditions and the tiers its authorization names (the host
 * decodes no video, so the player on the page never offers more than one rendition).
 */
@RunWith(RobolectricTestRunner::class)
class QualityGateTest {
    private val tracks = Tracks(
        listOf(
            Tracks.Group(
                TrackGroup(*listOf(360, 720, 1080, 90).map { Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(it).build() }.toTypedArray()),
                true, IntArray(4) { C.FORMAT_HANDLED }, BooleanArray(4),
            ),
        ),
    )

    private fun offered(tiers: String, bind: String, vip: Boolean) =
        qualityChoices(tracks, parseQualityTiers(JSONObject(tiers).toMap()), parseQualityBind(JSONObject(bind).toMap()), vip)
            .map { "${it.label}${if (it.locked) " locked" else ""}" }

    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { get(it) }

    @Test
    fun vipTiersAreLockedUntilTheMemberIsVip() {
        assertEquals(listOf("360P", "1080P locked"), offered("""{"540":"open","1080":"vip"}""", "{}", vip = false))
        assertEquals(listOf("360P", "1080P"), offered("""{"540":"open","1080":"vip"}""", "{}", vip = true))
        // An "off" tier is not offered at all; a tier bound to a lower rendition keeps its own tag.
        assertEquals(listOf("360P"), offered("""{"1080":"off"}""", "{}", vip = false))
        assertEquals(listOf("360P", "720P locked"), offered("""{"1080":"vip"}""", """{"1080":720}""", vip = false))
    }

    @Test
    fun withoutTiersEveryRenditionAboveTheLowestIsVip() {
        assertEquals(listOf("360P", "720P locked", "1080P locked"), offered("{}", "{}", vip = false))
        assertEquals(listOf("360P", "720P", "1080P"), offered("{}", "{}", vip = true))
    }
}
