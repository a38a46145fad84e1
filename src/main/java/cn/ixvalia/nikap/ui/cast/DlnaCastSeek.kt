/*
 * Resends a relative-time Seek to the connected device after a delay, and tries once more later
 * only if the first send throws.
 */
package cn.ixvalia.nikap.ui.cast

import kotlinx.coroutines.delay

/** 接管成功后补 Seek 到接力的播放位置。分两轮错开补发，设备已断开或换了设备就不再发，
 * 任一轮发送成功即停止。 */
internal suspend fun dlnaCastSeek(device: DlnaDevice, startAt: Double) {
    // The delays add up, so the second try comes about 6.5 seconds after the call.
    for (waitMs in listOf(2_500L, 4_000L)) {
        delay(waitMs)
        if (Dlna.connected?.id != device.id) return
        val result = runCatching {
            DlnaSoap.send(
                device.control, device.service, "Seek",
                "<Unit>REL_TIME</Unit><Target>${DlnaSoap.clock(startAt)}</Target>"
            )
        }
        if (result.isSuccess) return
    }
}
