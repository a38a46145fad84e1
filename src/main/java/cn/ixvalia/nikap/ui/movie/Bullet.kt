package cn.ixvalia.nikap.ui.movie

/** 一条弹幕：文本、所在泳道、起始时间，own 表示自己发出。*/
internal class Bullet(val id: Long, val text: String, val lane: Int, val start: Long, val own: Boolean)
