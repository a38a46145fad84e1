/*
 * Holds the movie player's control-bar UI state as Compose snapshot state, so composables that
 * read these fields recompose when they change. Both show() and poke() bump revision, so code
 * watching it can tell one interaction from the next.
 */
package cn.ixvalia.nikap.ui.movie

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 控制条状态：显隐/seek/手势联动/锁屏/填充/音频/弹幕/速度长按。*/
class ControlsState {
    var visible by mutableStateOf(true)
    /** 交互计数：每次 show/poke +1 */
    var revision by mutableIntStateOf(0)
    var seeking by mutableStateOf(false)
    var seekSeconds by mutableStateOf(0.0)
    var swipeSeeking by mutableStateOf(false)
    var swipeStart by mutableStateOf(0.0)
    var speedOpen by mutableStateOf(false)
    var qualityOpen by mutableStateOf(false)
    var composing by mutableStateOf(false)
    var levelOpen by mutableStateOf<String?>(null)
    var locked by mutableStateOf(false)
    var fillMode by mutableStateOf(false)
    var audioOnly by mutableStateOf(false)
    var danmakuOn by mutableStateOf(true)
    var speed by mutableFloatStateOf(1f)
    var holdRate by mutableStateOf<Float?>(null)
    var toast by mutableStateOf<String?>(null)

    /**
     * This also bumps revision when the bar is already visible, so a repeated call still counts as
     * a new interaction.
     */
    fun show() {
        visible = true; revision++
    }

    fun poke() {
        revision++
    }
}
