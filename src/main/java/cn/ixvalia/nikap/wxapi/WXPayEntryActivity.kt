package cn.ixvalia.nikap.wxapi

/** WeChat opens this with the answer to a payment; handled as [WXEntryActivity] does. */
class WXPayEntryActivity : WXEntryActivity()
