package cn.ixvalia.nikap.ui.ads

/** Holder that pairs an ad with its post-dismiss continuation. */
internal class PopupPayload(
    val key: String,
    val frequency: String,
    val image: String,
    val action: AdAction,
) {
    /**
     * Set after construction and may stay null.
     */
    var afterClose: (() -> Unit)? = null
}
