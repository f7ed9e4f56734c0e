package com.pridenex.hynzz.base

import android.os.SystemClock
import android.view.View

/**
 * Runs block on a click, and ignores a click that comes within interval ms of the last one run.
 */
fun View.throttleClick(interval: Long = 500, block: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= interval) {
            lastClick = now
            block(it)
        }
    }
}
