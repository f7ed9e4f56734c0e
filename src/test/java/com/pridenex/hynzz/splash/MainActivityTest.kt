/*
 * Robolectric test of MainActivity's saved-apps list. Two apps are saved before launch. The list
 * must show the add tile first and then the apps in the order they were saved. Tapping the tile
 * opens AddAppActivity, and tapping an app starts AppFeaturesFloatingService with that app's
 * AppInfo. After a stop and restart, an app saved while the activity was stopped must appear, so
 * the list is reloaded on return.
 */
package com.pridenex.hynzz.splash

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridenex.hynzz.R
import com.pridenex.hynzz.addapp.AddAppActivity
import com.pridenex.hynzz.addapp.AppFeaturesFloatingService
import com.pridenex.hynzz.addapp.AppInfo
import com.pridenex.hynzz.addapp.freshAppDataManager
import com.pridenex.hynzz.addapp.iconOfSize
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Reads only laid-out child rows, so the looper must be idled first for the list to be
     * populated.
     */
    private fun RecyclerView.names() = (0 until childCount).map {
        getChildAt(it).findViewById<TextView>(R.id.tv_app_name).text.toString()
    }

    @Test
    fun homeListsTheAddTileAndTheSavedApps() {
        val manager = freshAppDataManager()
        manager.saveApp(AppInfo("Alpha", iconOfSize(30, 30), "com.example.alpha"))
        manager.saveApp(AppInfo("Beta", iconOfSize(40, 40), "com.example.beta"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.binding.recyclerViewSavedApps
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("添加应用", "Alpha", "Beta"), list.names())
        // Child 2 is Beta because child 0 is the add tile; its 40 px icon width shows the right
        // bitmap reached the row.
        val icon = list.getChildAt(2).findViewById<ImageView>(R.id.iv_app_icon).drawable as BitmapDrawable
        assertEquals(40, icon.bitmap.width)

        list.getChildAt(0).performClick()
        assertEquals(AddAppActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Child 1 is Alpha, the first saved app.
        list.getChildAt(1).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AppFeaturesFloatingService::class.java.name, started.component!!.className)
        assertEquals("SHOW_APP_FEATURES_FLOATING", started.action)
        assertEquals("Alpha", started.getParcelableExtra<AppInfo>("appInfo")!!.name)

        // Gamma is saved while the activity is stopped and has no icon. Once the activity restarts
        // and resumes, it must be listed last.
        controller.pause().stop()
        manager.saveApp(AppInfo("Gamma", null, "com.example.gamma"))
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("添加应用", "Alpha", "Beta", "Gamma"), list.names())
    }
}
