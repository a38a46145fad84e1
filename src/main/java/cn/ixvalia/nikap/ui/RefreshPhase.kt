package cn.ixvalia.nikap.ui

/** 下拉刷新阶段。 */
enum class RefreshPhase { Idle, Refreshing, Finishing }
