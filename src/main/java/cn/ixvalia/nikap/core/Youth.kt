package cn.ixvalia.nikap.core

import cn.ixvalia.nikap.ui.profile.YouthMode

/** Youth mode as the request layer sees it: on while the guardian has turned YouthMode on. */
object Youth {
    fun isOn(): Boolean = YouthMode.enabled
}
