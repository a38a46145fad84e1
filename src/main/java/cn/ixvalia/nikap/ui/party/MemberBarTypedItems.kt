/*
 * Maps a list index to the content type computed for that element.
 */
package cn.ixvalia.nikap.ui.party

private class MemberBarTypedItems(val contentType: (item: Any?) -> Any?, val theList: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(theList[index])
}
