package cn.ixvalia.nikap.core

/**
 * 隐私协议同意状态。
 *
 * 版本化：协议更新 → 抬高 [VERSION] → 存的旧版本号作废 → [agreed] 回 false → 重新征求同意。
 * 持久化到 [Prefs]。
 */
object Consent {
    /**
     * Renaming this key drops every stored agreement.
     */
    private const val KEY = "gazir.privacy.agreedVersion"

    /** 当前协议版本。 */
    const val VERSION = 2L

    /** 已同意且版本 >= 当前。 */
    val agreed: Boolean get() = Prefs.long(KEY) >= VERSION

    /** 记录已同意当前版本。 */
    fun agree() {
        Prefs.putLong(KEY, VERSION)
    }
}
