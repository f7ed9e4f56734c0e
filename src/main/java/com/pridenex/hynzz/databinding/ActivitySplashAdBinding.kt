/*
 * The activity_splash_ad root is a FrameLayout that serves as both root and layout; any other root
 * type fails the cast.
 */
package com.pridenex.hynzz.databinding

import android.view.View
import android.widget.FrameLayout

/** View binding of layout activity_splash_ad. */
class ActivitySplashAdBinding private constructor(val root: FrameLayout, val layout: FrameLayout) {
    companion object {
        @JvmStatic
        fun bind(view: View): ActivitySplashAdBinding = ActivitySplashAdBinding(view as FrameLayout, view)
    }
}
