/*
 * Models one ad built from a JSON map, with a key combining its id and version.
 */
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
	 * Changing only the version yields a new key, so a revised ad with the same id gets a separate
	 * entry.
	 */
	val seenKey get() = "gazir.ad.$id.$version"

	companion object {
		fun from(json: kotlin.collections.Map<String, Any?>): AdItem? {
			// An entry without a usable id yields null; every other field is still filled, with
			// duration defaulting to 0.
			val id = JsonValue.int(json["id"]) ?: return null
			return AdItem(
				id = id,
				version = JsonValue.text(json["version"]),
				title = JsonValue.text(json["title"]),
				isVideo = JsonValue.text(json["media_type"]) == "video",
				image = JsonValue.text(json["image"]),
				videoUrl = JsonValue.text(json["video_url"]),
				linkType = JsonValue.text(json["link_type"]),
				linkValue = JsonValue.text(json["link_value"]),
				duration = JsonValue.int(json["duration"]) ?: 0,
				skippable = JsonValue.bool(json["skippable"]),
				vipShow = JsonValue.bool(json["vip_show"]),
				frequency = JsonValue.text(json["frequency"]),
			)
		}
	}
}
