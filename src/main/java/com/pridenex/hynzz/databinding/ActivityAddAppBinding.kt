/*
 * bind expects the inflated activity_add_app root; the cast throws if that root is not a
 * LinearLayout, and both children are looked up by id from it.
 */
package com.pridenex.hynzz.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridenex.hynzz.R

/** View binding of layout activity_add_app. */
class ActivityAddAppBinding private constructor(
    val root: LinearLayout,
    val ivBack: TextView,
    val recyclerView: RecyclerView
) {
    companion object {
        /**
         * JvmStatic makes bind a real static method, which EngineActivity finds with getMethod and
         * invokes with a null receiver.
         */
        @JvmStatic
        fun bind(view: View): ActivityAddAppBinding =
            ActivityAddAppBinding(view as LinearLayout, view.findViewById(R.id.iv_back), view.findViewById(R.id.recycler_view))
    }
}
