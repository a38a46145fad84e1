package cn.ixvalia.nikap.ui.purchase

/** Agent gate — shut. */
object AgentGate { const val OPEN = false }
