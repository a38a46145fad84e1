package cn.ixvalia.nikap.ui.movie

/** 外部画质状态。 */
class QualityState(
    val choices: List<QualityChoice>,
    val selected: QualityChoice?,
    val label: String?
)
