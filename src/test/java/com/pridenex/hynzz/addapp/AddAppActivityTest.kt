/*
 * Registers fake launcher apps in the shadow package manager, then opens the picker and reads its
 * rows. The expected order, Alpha, Zeta, beta, beta, then the app's own launcher entry labelled
 * hynzz, shows that capitals sort before lower case. It also shows one row per launcher activity,
 * not per package. A tap with overlay permission denied must only send the user to the permission
 * screen. The same tap with permission granted must save the app, write its icon, show a toast and
 * start the feature panel service with the app in a Parcel.
 */
package com.pridenex.hynzz.addapp

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import com.pridenex.hynzz.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AddAppActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun install(packageName: String, label: String, vararg activities: String) {
        val pm = shadowOf(app.packageManager)
        for (name in activities) {
            val component = ComponentName(packageName, name)
            // The nonLocalizedLabel is the name the picker row shows.
            pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
            // Without a MAIN/LAUNCHER filter the activity would not be found by a launcher query,
            // so it would not be listed.
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Before
    fun setUp() {
        // Two activities under one package produce the two beta rows.
        install("com.example.beta", "beta", "com.example.beta.Main", "com.example.beta.Second")
        install("com.example.alpha", "Alpha", "com.example.alpha.Main")
        install("com.example.zeta", "Zeta", "com.example.zeta.Main")
    }

    private fun openPicker(): Pair<AddAppActivity, androidx.recyclerview.widget.RecyclerView> {
        val activity = Robolectric.buildActivity(AddAppActivity::class.java).setup().get()
        // Runs queued main-looper work so the list is filled and laid out before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.binding.recyclerView
    }

    @Test
    fun pickerListsLauncherAppsAndSavesThePickedOne() {
        val manager = freshAppDataManager()
        val (activity, list) = openPicker()
        // Only attached children are read; all five rows fit on screen, so none are missing.
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_app_name).text.toString() }
        assertEquals(listOf("Alpha", "Zeta", "beta", "beta", "hynzz"), names)

        ShadowSettings.setCanDrawOverlays(false)
        // Row 1 is Zeta; without permission the tap opens the overlay settings and saves and
        // starts nothing.
        list.getChildAt(1).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertEquals(emptyList<SavedAppInfo>(), manager.loadApps())
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        list.getChildAt(1).performClick()
        assertTrue(ShadowToast.showedToast("应用已添加到本地"))
        // single fails if the earlier denied tap had saved a row as well.
        val saved = manager.loadApps().single()
        assertEquals("com.example.zeta", saved.packageName)
        assertTrue(File(app.filesDir, "added_apps.json").readText().contains("com.example.zeta"))
        assertNotNull(manager.loadAppIcon(saved.iconFileName))
        val started = shadowOf(app).nextStartedService
        assertEquals(AppFeaturesFloatingService::class.java.name, started.component!!.className)
        assertEquals("SHOW_APP_FEATURES_FLOATING", started.action)
        // Only the name is checked because the icon does not survive the Parcel.
        assertEquals("Zeta", started.getParcelableExtra<AppInfo>("appInfo")!!.name)
    }

    @Test
    fun backClosesThePicker() {
        val (activity, _) = openPicker()
        // The back view closes the picker by finishing the activity.
        activity.binding.ivBack.performClick()
        assertTrue(activity.isFinishing)
    }
}
