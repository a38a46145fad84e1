package cn.ixvalia.nikap.ui.party

// Default content type for lazy items: always null.
private object RoomPanelNoKey : (Any?) -> Any? {
    /**
     * One shared instance gives every item the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
