/*
 * Drives the feature panel overlay and the crosshair service it controls inside one Robolectric
 * process. Robolectric does not run the services an app starts; it queues their intents, so tests
 * pull them with nextService and hand them to a CrosshairFloatingService controller themselves.
 * Overlays are read straight from the shadow window manager's list of added views. centreColour
 * renders a view off screen to check the colour drawn at its centre. The tests cover tabs,
 * minimize, maximize, hide and close, and every crosshair control down to the resulting window
 * params. They also check that crosshair settings sent while nothing is shown apply at the next
 * show, and they cover the beautification and strategy sections.
 */
package com.pridenex.hynzz.addapp

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.WindowManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.pridenex.hynzz.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppFeaturesFloatingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val windowManager = app.getSystemService(WindowManager::class.java)

    @Before
    fun setUp() {
        // Every test starts with overlay permission granted.
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Holds every view added and not yet removed, in the order it was added.
     */
    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(windowManager).views

    private fun showPanel(controller: ServiceController<AppFeaturesFloatingService>? = null): ServiceController<AppFeaturesFloatingService> {
        val intent = Intent(app, AppFeaturesFloatingService::class.java)
            .setAction("SHOW_APP_FEATURES_FLOATING")
            .putExtra("appInfo", AppInfo("Demo", null, "com.example.demo"))
        // Passing the controller sends a second show to the same service instance; otherwise a new
        // service is built and created. Each start uses flags 0 and startId 1.
        return (controller?.withIntent(intent) ?: Robolectric.buildService(AppFeaturesFloatingService::class.java, intent).create())
            .startCommand(0, 1)
    }

    /**
     * single fails when no overlay, or more than one, holds tvAppName, so the panel is found even
     * while a crosshair overlay is also present.
     */
    private fun panel(): View = overlays().single { it.findViewById<View>(R.id.tvAppName) != null }

    /** The next intent that the app sent to a service with this action; earlier ones are passed over. */
    private fun nextService(action: String): Intent {
        // Intents are popped in send order and the ones with other actions are dropped, so a test
        // must ask for actions in the order the app sends them.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: throw AssertionError("no $action sent")
            if (intent.action == action) return intent
        }
    }

    /**
     * Looks in the current panel each time, so after a hide and re-show it finds the new panel's
     * views.
     */
    private fun <T : View> id(id: Int): T = panel().findViewById(id)

    /** Red, green and blue at the centre of the view drawn at 300×300. */
    private fun centreColour(view: View): List<Int> {
        // Exact 300 px measure specs fix the size whatever the view's own layout params say, so
        // the centre is always the pixel at (150, 150).
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 300, 300)
        val picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val centre = picture.getPixel(150, 150)
        return listOf(Color.red(centre), Color.green(centre), Color.blue(centre))
    }

    @Test
    fun panelShowsTheAppAndItsSectionsAndClosesToTheFloatingIcon() {
        val controller = showPanel()
        assertEquals("Demo", id<TextView>(R.id.tvAppName).text.toString())
        // The panel runs as a foreground service, so a notification must have been posted.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        val sections = listOf(R.id.layoutAiming, R.id.layoutBeautification, R.id.layoutStrategy, R.id.layoutAnnouncement)
        // Each tab must show its own section and hide the other three; the expected list is built
        // by comparing each section with the one at the tab's index.
        listOf(R.id.tvAiming, R.id.tvBeautification, R.id.tvStrategy, R.id.tvAnnouncement).forEachIndexed { i, tab ->
            id<TextView>(tab).performClick()
            assertEquals(sections.map { if (it == sections[i]) View.VISIBLE else View.GONE }, sections.map { id<View>(it).visibility })
        }

        // A fake settings activity lets the permission intent resolve, which it needs for the
        // package-scheme data the panel attaches.
        val settings = ComponentName("com.android.settings", "com.android.settings.Overlay")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("package")
        })
        val notice = id<TextView>(R.id.tv_content)
        (notice.text as Spanned).getSpans(0, notice.text.length, ClickableSpan::class.java).single().onClick(notice)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        controller.withIntent(Intent("MINIMIZE_APP_FEATURES_FLOATING")).startCommand(0, 2)
        val params = panel().layoutParams as WindowManager.LayoutParams
        // Minimizing shrinks the panel window to 200 by 60 px.
        assertEquals(200 to 60, params.width to params.height)
        controller.withIntent(Intent("MAXIMIZE_APP_FEATURES_FLOATING")).startCommand(0, 3)
        // Maximizing sets the width to 90% of the screen; for example, a 320 px wide display gives
        // 288.
        assertEquals((app.resources.displayMetrics.widthPixels * 0.9).toInt(), (panel().layoutParams as WindowManager.LayoutParams).width)
        controller.withIntent(Intent("HIDE_APP_FEATURES_FLOATING")).startCommand(0, 4)
        // Hiding removes every overlay, the panel included.
        assertEquals(emptyList<View>(), overlays())

        // The same service instance is shown again so that the close button can be tested.
        showPanel(controller)
        // Close removes the panel and sends SHOW_FLOATING_WINDOW carrying the same app.
        id<View>(R.id.ivClose).performClick()
        assertEquals(emptyList<View>(), overlays())
        val icon = nextService("SHOW_FLOATING_WINDOW")
        assertEquals("Demo", icon.getParcelableExtra<AppInfo>("appInfo")!!.name)
        // Feeding that intent to FloatingWindowService must leave its logo as the only overlay.
        Robolectric.buildService(FloatingWindowService::class.java, icon).create().startCommand(0, 1)
        assertNotNull(overlays().single().findViewById(R.id.ivFloatingLogo))
    }

    @Test
    fun crosshairControlsDriveTheCrosshairOverlay() {
        showPanel()
        // Created without an intent; each command is then delivered to this one instance, so
        // stored settings and the shown view carry over.
        val crosshair = Robolectric.buildService(CrosshairFloatingService::class.java).create()
        fun deliver(action: String) = crosshair.withIntent(nextService(action)).startCommand(0, 1)
        fun shown() = overlays().filterIsInstance<CrosshairView>().single()

        id<View>(R.id.btnCrosshair2).performClick()
        // The chosen type button gets a solid #FF404040 background, while the other one does not.
        assertEquals(Color.parseColor("#FF404040"), (id<View>(R.id.btnCrosshair2).background as ColorDrawable).color)
        assertFalse(id<View>(R.id.btnCrosshair1).background is ColorDrawable)
        // The type extra matches the pressed button, here 2.
        assertEquals(2, nextService("SHOW_CROSSHAIR").also { crosshair.withIntent(it).startCommand(0, 1) }.getIntExtra("type", -1))
        assertTrue(CrosshairFloatingService.isShowing())
        // While the crosshair shows, the start button is disabled and its text changes.
        assertFalse(id<Button>(R.id.btnStartZX).isEnabled)
        assertEquals("准星已开启", id<Button>(R.id.btnStartZX).text.toString())

        // Progress 30 shows "30px", yet the window is 300 px wide, so the size sent is progress
        // times 10.
        id<SeekBar>(R.id.seekBarCrosshairSize).progress = 30
        assertEquals("30px", id<TextView>(R.id.tvCrosshairSize).text.toString())
        deliver("UPDATE_CROSSHAIR_SIZE")
        assertEquals(300, shown().layoutParams.width)

        // Only delivery is checked for transparency; no pixel is compared.
        id<SeekBar>(R.id.seekBarCrosshairTransparency).progress = 40
        assertEquals("40%", id<TextView>(R.id.tvCrosshairTransparency).text.toString())
        deliver("UPDATE_CROSSHAIR_TRANSPARENCY")

        // X progress 25 sends a quarter of the screen width. With size 300 the window's left edge
        // is then 150 px to the left of that point.
        id<SeekBar>(R.id.seekBarCrosshairX).progress = 25
        val position = nextService("UPDATE_CROSSHAIR_POSITION")
        assertEquals(app.resources.displayMetrics.widthPixels / 4, position.getIntExtra("x", -1))
        crosshair.withIntent(position).startCommand(0, 1)
        assertEquals(app.resources.displayMetrics.widthPixels / 4 - 150, (shown().layoutParams as WindowManager.LayoutParams).x)

        // The colour row opens the picker; choosing red closes it and updates the label.
        id<View>(R.id.tvCrosshairColor).performClick()
        assertEquals(View.VISIBLE, id<View>(R.id.layoutColorSelection).visibility)
        id<View>(R.id.btnColorRed).performClick()
        assertEquals("红色 >", id<TextView>(R.id.tvCrosshairColor).text.toString())
        assertEquals(View.GONE, id<View>(R.id.layoutColorSelection).visibility)
        deliver("UPDATE_CROSSHAIR_COLOR")
        // The crosshair must draw pure red at its centre.
        assertEquals(listOf(255, 0, 0), centreColour(shown()))

        // btnColectZX sends HIDE_CROSSHAIR, re-enables the start button and changes its own text.
        id<Button>(R.id.btnColectZX).performClick()
        deliver("HIDE_CROSSHAIR")
        assertFalse(CrosshairFloatingService.isShowing())
        assertTrue(id<Button>(R.id.btnStartZX).isEnabled)
        assertEquals("准星已关闭", id<Button>(R.id.btnColectZX).text.toString())

        // The test button shows the crosshair again with the stored settings.
        id<Button>(R.id.btnTestCrosshair).performClick()
        deliver("SHOW_CROSSHAIR")
        assertTrue(CrosshairFloatingService.isShowing())
        // Destroying the service must remove its overlay and clear isShowing.
        crosshair.destroy()
        assertFalse(CrosshairFloatingService.isShowing())
        assertEquals(emptyList<CrosshairView>(), overlays().filterIsInstance<CrosshairView>())
    }

    @Test
    fun crosshairKeepsSettingsSentWhileHiddenForTheNextShow() {
        // Each send builds, creates and starts a new service instance; the values survive each
        // destroy because they live in the companion.
        fun send(intent: Intent) = Robolectric.buildService(CrosshairFloatingService::class.java, intent).create().startCommand(0, 1)
        send(Intent("UPDATE_CROSSHAIR_SIZE").putExtra("size", 120)).destroy()
        send(Intent("UPDATE_CROSSHAIR_POSITION").putExtra("x", 400).putExtra("y", 500)).destroy()
        send(Intent("UPDATE_CROSSHAIR_COLOR").putExtra("color", Color.GREEN)).destroy()
        send(Intent("SHOW_CROSSHAIR").putExtra("type", 4))
        val view = overlays().filterIsInstance<CrosshairView>().single()
        val params = view.layoutParams as WindowManager.LayoutParams
        // Size 120 at (400, 500) puts the top-left at 400 - 60 = 340 and 500 - 60 = 440.
        assertEquals(listOf(120, 120, 340, 440), listOf(params.width, params.height, params.x, params.y))
        // The window must let touches pass through to the screen underneath.
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
        // The colour sent while hidden, green, is the one drawn.
        assertEquals(listOf(0, 255, 0), centreColour(view))
    }

    @Test
    fun beautificationRunsAndReportsSuccess() {
        showPanel()
        id<View>(R.id.tvBeautification).performClick()
        // The resolution and frame-rate spinners default to 1080P and 60 FPS.
        assertEquals("1080P", id<Spinner>(R.id.spinnerResolution).selectedItem)
        assertEquals("60 FPS", id<Spinner>(R.id.spinnerFrameRate).selectedItem)
        // Each quality and sharpening step shows its own level label.
        id<SeekBar>(R.id.seekBarQuality).progress = 2
        assertEquals("高", id<TextView>(R.id.tvQualityLevel).text.toString())
        id<SeekBar>(R.id.seekBarSharpening).progress = 1
        assertEquals("中", id<TextView>(R.id.tvSharpeningLevel).text.toString())

        val start = id<Button>(R.id.btnStartbea)
        start.performClick()
        assertEquals("美化中...", start.text.toString())
        assertFalse(start.isEnabled)
        // Running the main looper forward 2 seconds lets the delayed finish run, which shows the
        // success toast and restores the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("美化成功！", ShadowToast.getTextOfLatestToast())
        assertTrue(start.isEnabled)
        assertEquals("开始美化", start.text.toString())
    }

    @Test
    fun strategyTitleOpensItsArticleAndCollapseReturns() {
        showPanel()
        id<View>(R.id.tvStrategy).performClick()
        // Opening the third title hides the title list and shows the article with a collapse
        // button; the article must begin with that title's text.
        id<View>(R.id.ll_title3).performClick()
        assertEquals(View.GONE, id<View>(R.id.ll_gonglue).visibility)
        assertEquals(View.VISIBLE, id<View>(R.id.ll_gonglue1).visibility)
        assertEquals(View.VISIBLE, id<View>(R.id.btnCollapse).visibility)
        assertTrue(id<TextView>(R.id.tv_gonglue).text.startsWith("跑圈转移"))

        // Collapse restores the title list and hides both the article and the button.
        id<View>(R.id.btnCollapse).performClick()
        assertEquals(View.VISIBLE, id<View>(R.id.ll_gonglue).visibility)
        assertEquals(View.GONE, id<View>(R.id.ll_gonglue1).visibility)
        assertEquals(View.GONE, id<View>(R.id.btnCollapse).visibility)
    }
}
