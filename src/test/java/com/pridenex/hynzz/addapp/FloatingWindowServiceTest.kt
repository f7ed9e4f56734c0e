/*
 * Robolectric test that drives FloatingWindowService through its start intents. It tracks the
 * overlay windows it adds, read from ShadowWindowManagerImpl's list of views. A SHOW intent
 * carrying an AppInfo adds one icon. Dragging the icon moves its WindowManager.LayoutParams and
 * clamps them at 0. A small tap removes the icon and starts AppFeaturesFloatingService with the
 * same AppInfo. Sending SHOW again to the same service adds exactly one icon, and HIDE removes it.
 */
package com.pridenex.hynzz.addapp

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import android.widget.ImageView
import com.pridenex.hynzz.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FloatingWindowServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val windowManager = app.getSystemService(WindowManager::class.java)

    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views

    private fun View.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun iconDragsInsideTheScreenAndATapOpensThePanel() {
        ShadowSettings.setCanDrawOverlays(true)
        val show = Intent(app, FloatingWindowService::class.java)
            .setAction("SHOW_FLOATING_WINDOW")
            .putExtra("appInfo", AppInfo("Self", null, app.packageName))
        // create() then startCommand with flags 0 and start id 1 delivers the SHOW intent once.
        val controller = Robolectric.buildService(FloatingWindowService::class.java, show).create().startCommand(0, 1)
        val icon = overlays().single()
        assertNotNull(icon.findViewById<ImageView>(R.id.ivFloatingLogo).drawable)
        val params = icon.layoutParams as WindowManager.LayoutParams

        // A drag of 100 px across and 200 px down moves the icon to (100, 300).
        icon.touch(MotionEvent.ACTION_DOWN, 50f, 50f)
        icon.touch(MotionEvent.ACTION_MOVE, 150f, 250f)
        assertEquals(100 to 300, params.x to params.y)
        // A move far off screen must stop the position at (0, 0) rather than go negative.
        icon.touch(MotionEvent.ACTION_MOVE, -5000f, -5000f)
        assertEquals(0 to 0, params.x to params.y)
        // Lifting after a drag keeps the icon, so a drag is not treated as a tap.
        icon.touch(MotionEvent.ACTION_UP, -5000f, -5000f)
        assertEquals(listOf(icon), overlays())

        // A 2 by 3 px move between down and up counts as a tap. It removes the icon and starts the
        // panel service.
        icon.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        icon.touch(MotionEvent.ACTION_UP, 12f, 13f)
        assertEquals(emptyList<View>(), overlays())
        val panel = shadowOf(app).nextStartedService
        assertEquals(AppFeaturesFloatingService::class.java.name, panel.component!!.className)
        assertEquals("SHOW_APP_FEATURES_FLOATING", panel.action)
        assertEquals("Self", panel.getParcelableExtra<AppInfo>("appInfo")!!.name)

        // withIntent reuses the same service instance, so the check is that a second SHOW leaves
        // exactly one overlay.
        controller.withIntent(show).startCommand(0, 2)
        assertEquals(1, overlays().size)
        // The HIDE intent has no component; only its action is used.
        controller.withIntent(Intent("HIDE_FLOATING_WINDOW")).startCommand(0, 3)
        assertEquals(emptyList<View>(), overlays())
    }
}
