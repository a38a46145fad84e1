/*
 * Lists the supported languages with code, native name and text direction.
 */
package cn.ixvalia.nikap.core

/**
 * 微端支持的语言。[isRtl] 标记从右到左书写的语言。
 */
enum class AppLanguage(val code: String, val nativeName: String, val isRtl: Boolean) {
    UG("ug", "ئۇيغۇرچە", true),
    ZH("zh", "简体中文", false),
    EN("en", "English", false),
    KK("kk", "قازاقشا", true);

    /**
     * Matching is exact and case-sensitive, so "ZH" or "zh-CN" fall back to UG.
     */
    companion object { fun of(code: String): AppLanguage = entries.firstOrNull { it.code == code } ?: UG }
}
