package cn.ixvalia.nikap.ui.shorts

// Rethrows any throwable unchanged; the return type only lets callers write `throw rethrow(e)`.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // Kotlin has no checked exceptions, so any Throwable passes through unwrapped.
    throw thrown
}
