/*
 * Stand-in for the rewarded-video ad service, which is not rebuilt here. No ad network is
 * reachable, so every request reports onFailure (no ad filled), and nothing makes one succeed.
 */
package com.pridenex.hynzz.ad

import android.app.Activity

object AdUtil {

    interface AdListener {
        fun onSuccess()
        fun onFailure()
    }

    fun requestRewardAd(activity: Activity, listener: AdListener) {
        listener.onFailure()
    }
}
