/*
 * Leaves the current room first, then calls onDone to close.
 */
package cn.ixvalia.nikap.ui.party

private suspend fun leaveRoomThenClose(onDone: () -> Unit) {
    WatchParty.leave()
    onDone()
}
