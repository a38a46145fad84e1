/*
 * Turns the player's video tracks and two admin-supplied maps into a list of selectable quality
 * choices, applies a choice to an ExoPlayer, and shows a picker overlay. parseQualityTiers and
 * parseQualityBind normalise raw config into tier-to-tag and tier-to-target maps. variants groups
 * supported video tracks by height, and qualityChoices either flags every variant above the lowest
 * or, when tags exist, fills bound tiers first, then qualityBucket buckets, dropping "off" ones.
 * QualityPickerSheet keeps the track list and playing height in state fed by a player listener,
 * rebuilds the choices on each composition, and on tap either calls applyQuality or opens
 * membership.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.tap

import kotlin.math.abs

/**
 * Matches labels such as "720p" or "1080P" and captures the digits; it is used only to read a tier
 * from a track label, not for config keys.
 */
private val tierName = Regex("^(\\d{3,4})p$", RegexOption.IGNORE_CASE)

/** 后台清晰度配置：档位 → "open" | "vip" | "off"，其他值忽略。 */
fun parseQualityTiers(raw: Any?): Map<Int, String> {
    val o = JsonValue.obj(raw)
    // Keys must be plain integers after trimming, so "720p" is dropped; tags are trimmed and
    // lowercased, e.g. {"720": " VIP", "1080": "free"} yields {720: "vip"}. If two keys trim to
    // the same number, toMap keeps the later one.
    return o.mapNotNull { (k, v) ->
        val p = k.trim().toIntOrNull()
            ?: return@mapNotNull null
        val tag = JsonValue.text(v).trim().lowercase()
        if (tag !in setOf("open", "vip", "off")) return@mapNotNull null
        p to tag
    }.toMap()
}

/** Admin bind: quality tier → target track tier (only positive targets are kept). */
fun parseQualityBind(raw: Any?): Map<Int, Int> {
    val o = JsonValue.obj(raw)
    return o.mapNotNull { (k, v) ->
        val p = k.trim().toIntOrNull() ?: return@mapNotNull null
        // Entries whose value has no int reading, or a zero or negative target, are dropped; e.g.
        // {"1080": 720, "2160": 0} yields {1080: 720}.
        val target = JsonValue.int(v) ?: return@mapNotNull null
        if (target <= 0) return@mapNotNull null
        p to target
    }.toMap()
}

/** 清晰度显示标签：2K / 4K 用常见叫法，其余「N P」。 */
private fun labelFor(tier: Int): String = when {
    // Checked top-down, so 2160 gives "4K", 1440 gives "2K", 576 gives "540P" and 720 gives
    // "720P"; anything from 1300 to 1999 is also "2K".
    tier >= 2000 -> "4K"
    tier >= 1300 -> "2K"
    tier in 500..600 -> "540P"   // 500–600 统一显示为 540P
    else -> "${tier}P"
}

/** 把视频轨按高度分组并按档位、高度排序；高度不足 100 的轨被过滤。 */
private fun variants(tracks: Tracks): List<Variant> {
    // Keyed by height across all video groups; the first group that offers a height keeps it, and
    // later groups with the same height are ignored.
    val byHeight = LinkedHashMap<Int, Variant>()
    for (group in tracks.groups) {
        if (group.type != C.TRACK_TYPE_VIDEO) continue
        val media = group.mediaTrackGroup
        // Per group, track indices sharing a height are bundled, so one variant may cover several
        // tracks of equal height.
        val buckets = LinkedHashMap<Int, MutableList<Int>>()
        val labelTiers = HashMap<Int, Int>()
        for (i in 0 until group.length) {
            // Tracks the device cannot play are skipped as well as short ones.
            if (!group.isTrackSupported(i)) continue
            val f = group.getTrackFormat(i)
            if (f.height < 100) continue
            buckets.getOrPut(f.height) { mutableListOf() }.add(i)
            // 记住显式标签档（如 "720P" → 720）；无则按高度。
            f.label?.trim()?.let { l -> tierName.find(l)?.groupValues?.get(1)?.toIntOrNull()?.let { t -> labelTiers[f.height] = t } }
        }
        for ((h, idx) in buckets) {
            // A label tier overrides the height, e.g. a 718-px track labelled "720p" gets tier
            // 720; if several tracks of one height carry labels, the last parsed one wins.
            if (h !in byHeight) byHeight[h] = Variant(h, labelTiers[h] ?: h, media, idx)
        }
    }
    // Tier decides order first, so labelled tiers can reorder tracks; equal tiers fall back to
    // height.
    return byHeight.values.sortedWith(compareBy({ it.tier }, { it.height }))
}

/**
 * 清晰度列表。未配置档位规则时所有可用清晰度都显示，除最低档外都标为 VIP；
 * 配置了规则时按绑定与档位桶过滤，并按后台标记 open / vip / off 处理。
 */
fun qualityChoices(
    tracks: Tracks,
    tiers: Map<Int, String>,
    bind: Map<Int, Int>,
    isVip: Boolean,
): List<QualityChoice> {
    val vs = variants(tracks)
    if (vs.isEmpty()) return emptyList()
    // 未配置档位规则：除最低档外都按 VIP 处理，非会员锁定。
    if (tiers.isEmpty()) {
        // Index 0 is the lowest tier after sorting, so it is the only choice left unflagged; the
        // lock applies only when the user is not a VIP.
        return vs.mapIndexed { i, v ->
            val locked = i > 0
            QualityChoice(labelFor(v.tier), v.height, v.tier, locked, locked && !isVip, v.group, v.indices)
        }
    }
    val resolved = HashMap<Int, Variant>()
    val usedHeights = HashSet<Int>()
    // Binds run in ascending hidden-tier order; each takes the tallest not-yet-used variant whose
    // tier equals the target, e.g. bind {1080: 720} with 720-tier variants at heights 718 and 720
    // assigns height 720 to key 1080. A bind with no match is skipped.
    for ((hiddenTier, target) in bind.toSortedMap()) {
        val match = vs
            .filter { it.tier == target && it.height !in usedHeights }
            .maxByOrNull { it.height } ?: continue
        resolved[hiddenTier] = match
        usedHeights.add(match.height)
    }
    val boundTiers = resolved.keys.toSet()
    // 其余轨按档位桶归档；同一桶内保留档位最接近桶值的一条，已绑定的桶不再覆盖。
    for (v in vs.sortedBy { it.height }) {
        // Variants already taken by a bind are not reused.
        if (v.height in usedHeights) continue
        val bucket = qualityBucket(v.tier)
        if (bucket in boundTiers) continue
        val existing = resolved[bucket]
        // The tier closest to the bucket wins, and ties keep the earlier, shorter variant because
        // the comparison is strict. E.g. tiers 480 then 540 both fall in bucket 540: 480 is stored
        // first, then 540 replaces it with distance 0.
        if (existing == null || abs(existing.tier - bucket) > abs(v.tier - bucket)) {
            resolved[bucket] = v
        }
    }
    // Keys come from both bind hidden tiers and buckets; a key missing from tiers counts as
    // "open", and "off" removes it. The label still shows the track's own tier, so key 1080 bound
    // to a 720 track reads "720P".
    return resolved.keys.sorted().mapNotNull { bucket ->
        val tag = tiers[bucket] ?: "open"
        val v = resolved[bucket]
        if (tag == "off" || v == null) return@mapNotNull null
        val vip = tag == "vip"
        QualityChoice(labelFor(v.tier), v.height, bucket, vip, vip && !isVip, v.group, v.indices)
    }
}

/** 把选择实施到播放器：取消强制最低码率并锁定到指定视频轨。 */
fun applyQuality(player: ExoPlayer, choice: QualityChoice) {
    // Replaces any existing video override with the chosen group and indices, and turns forced
    // lowest bitrate off.
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setForceLowestBitrate(false)
        .setOverrideForType(
            TrackSelectionOverride(choice.group, choice.trackIndices),
        )
        .build()
}

/** 默认清晰度：第一个未锁定的档，否则第一个。 */
fun defaultQuality(choices: List<QualityChoice>): QualityChoice? =
    choices.firstOrNull { !it.locked } ?: choices.firstOrNull()

/** 状态盒：看当前播放轨跟踪变化，避免弹窗里读到旧引用。 */
@Composable
fun QualityPickerSheet(
    player: ExoPlayer,
    tiers: Map<Int, String>,
    bind: Map<Int, Int>,
    onClose: () -> Unit,
) {
    // Both states are re-created when the player instance changes, seeded from its current tracks
    // and video height, or 0 when there is no format yet.
    var tracks by remember(player) { mutableStateOf(player.currentTracks) }
    var heightNow by remember(player) { mutableStateOf(player.videoFormat?.height ?: 0) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(t: Tracks) {
                tracks = t
                // A null video format leaves the previous height in place instead of resetting it.
                heightNow = player.videoFormat?.height ?: heightNow
            }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                heightNow = player.videoFormat?.height ?: heightNow
            }
        }
        player.addListener(listener)
        // Removing the listener on dispose stops it writing into state after the sheet leaves
        // composition.
        onDispose { player.removeListener(listener) }
    }

    // Recomputed on every recomposition, so track changes update the list; the VIP status is read
    // at that moment.
    val choices = qualityChoices(tracks, tiers, bind, Account.vipNow)
    // 当前高亮：显式视频 override 优先，其次按当前播放高度。
    val pinned = player.trackSelectionParameters.overrides.values.firstOrNull { it.type == C.TRACK_TYPE_VIDEO }
    // A video override highlights the choice with the same group that shares any index; without
    // one, the choice whose height equals the playing height is used, and nothing is highlighted
    // if neither matches.
    val current = choices.firstOrNull { c ->
        pinned != null && c.group == pinned.mediaTrackGroup && c.trackIndices.any { it in pinned.trackIndices }
    } ?: choices.firstOrNull { it.height == heightNow }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x88000000))
            .tap(onClose),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xEE1C1C1E))
                .padding(vertical = 8.dp)
                .width(200.dp),
        ) {
            Note(tr("ئېنىقلىق"), Color.White.copy(alpha = 0.55f), 12, Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
            // With zero or one choice only a notice is shown, so there is nothing to pick.
            if (choices.size <= 1) {
                Note(tr("بۇ سىننىڭ پەقەت بىرلا ئېنىقلىقى بار"), Color.White, 13, Modifier.padding(16.dp))
            }
            if (choices.size > 1) {
                choices.forEach { opt ->
                    val selected = opt == current
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .tap {
                                // Locked choices close the sheet and go to membership without
                                // changing tracks; unlocked ones are applied first, then the sheet
                                // closes.
                                if (opt.locked) {
                                    onClose(); Nav.openMembership()
                                } else {
                                    applyQuality(player, opt); onClose()
                                }
                            }
                            .padding(horizontal = 18.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            opt.label,
                            color = if (selected) Color(0xFF58A9FF) else Color.White,
                            fontSize = 15.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f),
                        )
                        // The badge depends only on the vip flag, not on the lock.
                        if (opt.vip) Text("VIP", color = Color(0xFFFFD36B), fontSize = 11.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
    }
}

@Composable
private fun Note(text: String, color: Color, size: Int, modifier: Modifier) {
    // The size arrives as an Int and is converted to sp here.
    Text(text, color = color, fontSize = size.sp, modifier = modifier)
}

/** 档位桶：≤540 → 540，≤1080 → 1080，≤1440 → 1440，其余 2160。 */
fun qualityBucket(tier: Int): Int = when {
    // E.g. 480 maps to 540, 720 to 1080, 1440 to 1440 and 1441 to 2160; zero and negative tiers
    // also land in 540.
    tier <= 540 -> 540
    tier <= 1080 -> 1080
    tier <= 1440 -> 1440
    else -> 2160
}
