package cn.ixvalia.nikap.ui.cast

// Wi-Fi interfaces ("wlan*") sort before all others.
@Suppress("CONTEXTUAL")
class DlnaLocalInterfaceOrder : Comparator<Dlna.LocalInterface> { override fun compare(a: Dlna.LocalInterface, b: Dlna.LocalInterface) = compareValues(if (a.name.startsWith("wlan")) 0 else 1, if (b.name.startsWith("wlan")) 0 else 1) }
