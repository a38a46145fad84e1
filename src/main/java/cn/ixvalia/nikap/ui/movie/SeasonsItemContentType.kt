/*
 * Every season item gets the same null content type. The items[index] read still throws for an
 * index outside the list.
 */
package cn.ixvalia.nikap.ui.movie

// 季列表的 contentType：读取该下标的季，类型恒为 null。
internal class SeasonsItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
