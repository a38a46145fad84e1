/*
 * Closes every search socket, ignoring each close failure so the rest still close.
 */
package cn.ixvalia.nikap.ui.cast

import java.net.DatagramSocket

@Suppress("CONTEXTUAL")
suspend fun dlnaSearchClose(sockets: List<Pair<DatagramSocket, Dlna.LocalInterface>>) { sockets.forEach { runCatching { it.first.close() } } }
