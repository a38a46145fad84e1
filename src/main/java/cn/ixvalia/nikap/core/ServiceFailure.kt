package cn.ixvalia.nikap.core

/** A failed service call: the HTTP status (0 when the reply itself was unusable) and a message for the user. */
class ServiceFailure(val status: Int, override val message: String) : Exception(message)
