package com.pridenex.hynzz.splash

object SerialConfig {
    /** Rewarded ads to watch before the app is activated. */
    const val adNum = 3
}
