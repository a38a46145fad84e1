/*
 * Has Dlna.sendQueries send on all sockets, with the flag true only at ticks 0 and 50.
 */
package cn.ixvalia.nikap.ui.cast

import java.net.DatagramSocket

@Suppress("CONTEXTUAL")
suspend fun dlnaSearchQueries(sockets: List<Pair<DatagramSocket, Dlna.LocalInterface>>, tick: Int): Int = Dlna.sendQueries(sockets, tick == 0 || tick == 50)
