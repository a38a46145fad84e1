package cn.ixvalia.nikap.ui.ads

import cn.ixvalia.nikap.core.JsonValue

/** 广告条目：版本号、媒体类型、链接方式。 */
data class AdItem(
	val id: Int,
	val version: String,
	val title: String,
	val isVideo: Boolean,
	val image: String,
	val videoUrl: String,
	val linkType: String,
	val linkValue: String,
	val duration: Int,
	val skippable: Boolean,
	val vipShow: Boolean,
	val frequency: String,
) {
	/**
	 * Version is part of the key, so each version of one id gets its own key.
	 */
	val seenKey get() = "gazir.ad.$id.$version"

	companion object {
		fun from(j: kotlin.collections.Map<String, Any?>): AdItem? {
			// An entry without an id is dropped as null. A missing duration becomes 0, and only
			// "video" marks a video.
			val id = JsonValue.int(j["id"]) ?: return null
			return AdItem(
				id = id,
				version = JsonValue.text(j["version"]),
				title = JsonValue.text(j["title"]),
				isVideo = JsonValue.text(j["media_type"]) == "video",
				image = JsonValue.text(j["image"]),
				videoUrl = JsonValue.text(j["video_url"]),
				linkType = JsonValue.text(j["link_type"]),
				linkValue = JsonValue.text(j["link_value"]),
				duration = JsonValue.int(j["duration"]) ?: 0,
				skippable = JsonValue.bool(j["skippable"]),
				vipShow = JsonValue.bool(j["vip_show"]),
				frequency = JsonValue.text(j["frequency"]),
			)
		}
	}
}
