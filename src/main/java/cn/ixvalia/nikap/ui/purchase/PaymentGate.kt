package cn.ixvalia.nikap.ui.purchase

/** Purchase vertical — shut: charging isn't enabled yet. */
object PaymentGate { const val OPEN = false }
