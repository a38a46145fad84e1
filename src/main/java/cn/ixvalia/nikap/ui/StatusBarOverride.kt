/*
 * A single object, so every caller shares this one counter.
 */
package cn.ixvalia.nikap.ui

/** 状态栏隐藏覆盖的进程级嵌套深度。 */
internal object StatusBarOverride {
    var depth = 0
}
