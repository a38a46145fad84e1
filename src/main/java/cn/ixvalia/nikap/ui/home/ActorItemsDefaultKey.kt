package cn.ixvalia.nikap.ui.home

// 网格 items(...) 的默认参数：对任意列表项都返回 null。

object ActorItemsDefaultKey : (Any?) -> Any? {
    /**
     * A null key lets the grid fall back to keying items by position.
     */
    override fun invoke(item: Any?) = null
}
