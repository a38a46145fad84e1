/*
 * Defines four quick-entry kinds used by the profile package.
 */
package cn.ixvalia.nikap.ui.profile

enum class QuickKind { FAVORITES, HISTORY, PURCHASES, COMMENTS }
