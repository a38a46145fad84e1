package cn.ixvalia.nikap.ui.account

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import cn.ixvalia.nikap.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The WeChat app's part on the test host: installed as the SDK checks it (package, signing certificate,
 * SDK level, pay entry), it takes the app's requests and answers them through the app's own `wxapi` entry activity.
 */
object WechatApp {
    private const val PACKAGE = "com.tencent.mm"

    fun install(app: Application) {
        // The certificate the SDK compares the installed WeChat's signature with.
        val cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(cert))
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply {
                    putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT)
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
                }
            }
        })
    }

    /** The extras of the last request the app sent to WeChat, or null. */
    fun request(app: Application): Bundle? {
        var last: Intent? = null
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.packageName == PACKAGE) last = next
        }
        return last?.extras
    }

    /** WeChat answers [resp] to the app: the SDK's message to the app's [entry] activity, which handles it. */
    fun answer(app: Application, resp: BaseResp, entry: Class<out WXEntryActivity> = WXEntryActivity::class.java) {
        val wechat = object : ContextWrapper(app) { override fun getPackageName() = PACKAGE }
        val extras = Bundle().apply { resp.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = entry.name
            bundle = extras
        })
        val intent = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(entry, intent).setup()
    }
}
