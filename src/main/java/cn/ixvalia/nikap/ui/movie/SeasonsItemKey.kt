/*
 * The key comes directly from the supplied function, so whether keys are unique depends entirely
 * on that function.
 */
package cn.ixvalia.nikap.ui.movie

// 季列表的 key：按下标取出该季，连同下标交给调用方的 key 函数。
internal class SeasonsItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
