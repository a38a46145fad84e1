package cn.ixvalia.nikap.core.wechat

/** 接入失败。没有 message 时以 reason 作为异常消息。 */
class WechatException(val reason: String, message: String? = null) : Exception(message ?: reason)
