package cn.ixvalia.nikap.ui.cast

import android.content.Context

/** 取一份投屏用的详情。 */
internal suspend fun dlnaCastDetail(app: Context, device: DlnaDevice): Map<String, String> =
    CastDetail.collect(app, device)
