/*
 * Robolectric test of SavedAppsAdapter over apps loaded from a fresh AppDataManager. It checks
 * that a bound row shows the app's name, package and icon, and that tapping the row hands its
 * SavedAppInfo to the click callback. The remove button must delete the app from the manager given
 * to setAppDataManager, drop it from the adapter and send one removal notice at position 0.
 */
package com.pridenex.hynzz.addapp

import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridenex.hynzz.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedAppsAdapterTest {

    @Test
    fun rowsShowTheAppAndRemoveDeletesIt() {
        // Starts from an empty store so apps saved by other tests cannot appear.
        val manager = freshAppDataManager()
        manager.saveApp(AppInfo("Notes", iconOfSize(10, 10), "com.example.notes"))
        val clicked = mutableListOf<SavedAppInfo>()
        val adapter = SavedAppsAdapter(manager.loadApps()) { clicked.add(it) }
        adapter.setAppDataManager(manager)
        // The FrameLayout only serves as a parent for inflation; view type 0.
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, 0)
        val row = holder.itemView

        assertEquals("Notes", row.findViewById<TextView>(R.id.tv_app_name).text.toString())
        assertEquals("com.example.notes", row.findViewById<TextView>(R.id.tv_package_name).text.toString())
        // A width of 10 shows the saved icon survived save and load.
        assertEquals(10, (row.findViewById<ImageView>(R.id.iv_app_icon).drawable as BitmapDrawable).bitmap.width)
        row.performClick()
        assertEquals(listOf("com.example.notes"), clicked.map { it.packageName })

        val removedRows = mutableListOf<Int>()
        // Records the start position of every removal the adapter reports.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                removedRows.add(positionStart)
            }
        })
        row.findViewById<TextView>(R.id.btn_remove).performClick()
        assertEquals(emptyList<SavedAppInfo>(), manager.loadApps())
        assertEquals(0, adapter.itemCount)
        // Exactly one removal, at row 0.
        assertEquals(listOf(0), removedRows)
    }
}
