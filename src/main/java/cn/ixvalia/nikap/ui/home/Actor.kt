package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.core.JsonValue

/**
 * An actor row from the actors list.
 */
data class Actor(
    val id: String,
    val name: String,
    val avatar: String,
    val region: String,
    val description: String,
    val sex: Int,
) {
    companion object {
        /**
         * Parses a list of actor rows, dropping rows whose `id` is not a positive integer or whose
         * trimmed `name` is empty, and keeping only the first row per `id`. `name` and `region`
         * are trimmed; a missing `sex` defaults to 0.
         */
        fun parse(v: Any?): List<Actor> {
            val seen = HashSet<String>()
            return JsonValue.list(v).mapNotNull { a ->
                val id = JsonValue.text(a["id"])
                val name = JsonValue.text(a["name"]).trim()
                // seen.add runs last, so a row rejected for its id or name never claims that id,
                // and a later valid duplicate is still kept. Ids compare as text, so "07" and "7"
                // both pass. Non-numeric or overflowing ids become 0 and drop.
                val keep = (id.toIntOrNull() ?: 0) > 0 && name.isNotEmpty() && seen.add(id)
                if (!keep) null
                else Actor(
                    id = id, name = name,
                    avatar = JsonValue.text(a["avatar_url"]),
                    region = JsonValue.text(a["region"]).trim(),
                    description = JsonValue.text(a["description"]),
                    sex = JsonValue.int(a["sex"]) ?: 0,
                )
            }
        }
    }
}
