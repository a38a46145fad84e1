package cn.ixvalia.nikap

import cn.ixvalia.nikap.core.Consent
import cn.ixvalia.nikap.core.Prefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer

/** Privacy consent (job 2): the legal pages from the dialog, refusing twice leaves, agreeing stores the version. */
class ConsentTest : AppTest() {
    @Test
    fun refusingTwiceLeavesAndAgreeingStoresTheVersion() {
        waitFor("个人信息保护提示")
        tap("查看《用户协议》")
        waitFor("欢迎使用 Nikap。注册或登录即表示你同意本协议。")
        tap("تاقاش")
        waitFor("《用户协议》", present = false)
        tap("查看《隐私政策》")
        waitFor("我们只在你同意本政策后收集信息。")
        back()
        waitFor("《隐私政策》", present = false)
        assertTrue(shown("个人信息保护提示"))

        val first = compose.activity
        tap("不允许")
        waitFor("温馨提示")
        assertFalse(first.isFinishing)
        tap("不允许")
        await("the app closing") { first.isFinishing }
        assertEquals(0L, Prefs.long("gazir.privacy.agreedVersion"))
        assertFalse(File(first.filesDir, "CrashReports").exists())
        assertTrue(StubServer.get().requestLog().none { it.contains("invite/claim") })

        // The next start asks again; a first refusal only warns, and agreeing there stores the version.
        restart()
        waitFor("个人信息保护提示")
        tap("不允许")
        waitFor("温馨提示")
        tap("允许")
        waitFor("温馨提示", present = false)
        assertEquals(Consent.VERSION, Prefs.long("gazir.privacy.agreedVersion"))
        assertTrue(Consent.agreed)
    }
}
