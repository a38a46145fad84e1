package cn.ixvalia.nikap.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.ixvalia.nikap.core.wechat.Wechat
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** WeChat opens this with the answer to a login or share request; it hands it to [Wechat.deliver] and closes. */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    // An intent that is not WeChat's answer has nothing to deliver.
    private fun handle(intent: Intent) {
        if (!Wechat.api(this).handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq) = finish()

    override fun onResp(resp: BaseResp) {
        Wechat.deliver(resp)
        finish()
    }
}
