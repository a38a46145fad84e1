/*
 * Looks up the content type for the element at a given index.
 */
package cn.ixvalia.nikap.ui.party

private class RoomPanelTypedItems(
    val contentType: (item: Any?) -> Any?,
    val theList: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(theList[index])
}
