package com.tormerix.sja.ui.viewmodel

/**
 * Hours never wrap at 24; for example, 3725 seconds gives "01:02:05".
 */
fun Long.toTimerString(): String {
    val h = this / 3600
    val m = (this % 3600) / 60
    val s = this % 60
    return "%02d:%02d:%02d".format(h, m, s)
}
