/*
 * The activity_main root is itself the list, so root and recyclerViewSavedApps are one view; a
 * root of any other type fails the cast.
 */
package com.pridenex.hynzz.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** View binding of layout activity_main. */
class ActivityMainBinding private constructor(val root: RecyclerView, val recyclerViewSavedApps: RecyclerView) {
    companion object {
        @JvmStatic
        fun bind(view: View): ActivityMainBinding = ActivityMainBinding(view as RecyclerView, view)
    }
}
