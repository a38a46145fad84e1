/*
 * Immutable value holding a banner's id, image string and caption.
 */
package cn.ixvalia.nikap.core

data class MovieBanner(val id: String, val image: String, val caption: String)
