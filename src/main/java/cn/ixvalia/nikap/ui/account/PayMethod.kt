/*
 * Holds one payment option: identifier, display title, channel and optional icon.
 */
package cn.ixvalia.nikap.ui.account

data class PayMethod(val id: String, val title: String, val channel: String, val icon: String?)
