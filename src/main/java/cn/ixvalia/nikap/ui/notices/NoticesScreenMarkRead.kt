package cn.ixvalia.nikap.ui.notices

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue

/** 标记一条消息为已读。 */
internal suspend fun noticesScreenMarkRead(item: NoticeItem) =
    JsonValue.obj(
        Account.request("member/notices/read", mapOf("id" to (item.id.toIntOrNull() ?: 0))),
    )
