/*
 * Appearance choices, each paired with the code stored in preferences.
 */
package cn.ixvalia.nikap.ui

/** 外观模式。SYSTEM 表示跟随系统。 */
enum class AppearanceMode(val code: String) {
    LIGHT("light"), DARK("dark"), SYSTEM("system")
}
