package cn.ixvalia.nikap.ui.agent

// Default content type: every item maps to null.
internal object AgentMoviePickerNullKey : Function1<Any?, Any?> {
    /**
     * One shared stateless instance serves every caller.
     */
    override fun invoke(item: Any?): Any? = null
}
