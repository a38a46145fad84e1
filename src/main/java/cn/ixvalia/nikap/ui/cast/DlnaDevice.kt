package cn.ixvalia.nikap.ui.cast

import okhttp3.HttpUrl

/** A renderer found by [Dlna.search]: its description and the AVTransport service to control. */
data class DlnaDevice(
    val id: String,
    val name: String,
    val brand: String,
    val model: String,
    val control: HttpUrl,
    val service: String,
    val udn: String,
    val modelNumber: String,
    val manufacturerUrl: String,
)
