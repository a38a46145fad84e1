/*
 * Turns an index into the key of the element at that position.
 */
package cn.ixvalia.nikap.ui.party

private class RoomPanelKeyedItems(
    val key: (item: Any?) -> Any,
    val theList: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(theList[index])
}
