/*
 * Commands arrive as Intent actions through onStartCommand. Each update action first stores its
 * value in the companion and then applies it to the live view, if there is one. A show builds a
 * fresh view from the stored values, sizes and positions it with place, and adds it to the window
 * manager. updateLayout reuses the same LayoutParams to move or resize that window. isShowing
 * reads the static instance, so it is false before onCreate, after onDestroy, and whenever addView
 * has failed.
 */
package com.pridenex.hynzz.addapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

/**
 * Shows one CrosshairView as an overlay that takes no touches and no focus, centred on the chosen
 * screen position. Size, colour, transparency and position live in the companion, so they outlast
 * the service: updates may come while nothing is shown, and the panel stops the service before
 * each show.
 */
class CrosshairFloatingService : Service() {

    /**
     * Set in onCreate and used by every add, update and remove.
     */
    private var windowManager: WindowManager? = null
    /**
     * Non-null only after a successful addView and until hideCrosshair, so it tells whether an
     * overlay is on screen.
     */
    private var crosshairView: CrosshairView? = null
    /**
     * Kept from the last show so updateLayout can move the window without building new params.
     */
    private var layoutParams: WindowManager.LayoutParams? = null

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy; isShowing depends on it.
         */
        private var instance: CrosshairFloatingService? = null
        private var type = 0
        /**
         * Width and height of the overlay window in px, passed as is to CrosshairView.
         */
        private var size = 500
        private var color = Color.WHITE
        /**
         * Passed unchanged to CrosshairView; the service does not interpret it.
         */
        private var transparency = 100
        // -1 means the screen's centre.
        private var x = -1
        /**
         * The check in place is y < 0, so any negative value centres the crosshair, not only -1.
         */
        private var y = -1

        /**
         * startService creates the service if it is not running, so the crosshair can be shown
         * from a stopped state.
         */
        fun showSimpleCrosshair(context: Context, type: Int) {
            val intent = Intent(context, CrosshairFloatingService::class.java)
            intent.action = "SHOW_CROSSHAIR"
            intent.putExtra("type", type)
            context.startService(intent)
        }

        /**
         * A failed addView leaves crosshairView null, so this stays false even while the service
         * runs.
         */
        fun isShowing(): Boolean = instance?.crosshairView != null

        /** Shows the last chosen type with the current settings. */
        fun testCrosshairDisplay(context: Context) {
            showSimpleCrosshair(context, type)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The static reference lets isShowing inspect this instance from outside.
        instance = this
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action changes nothing.
        when (intent?.action) {
            "SHOW_CROSSHAIR" -> {
                // A missing extra keeps the previous type, which lets testCrosshairDisplay resend
                // the stored type.
                type = intent.getIntExtra("type", type)
                showCrosshair()
            }
            "HIDE_CROSSHAIR" -> hideCrosshair()
            "UPDATE_CROSSHAIR_SIZE" -> {
                size = intent.getIntExtra("size", size)
                // With nothing shown, only the stored size changes, and the next show uses it.
                crosshairView?.updateSize(size)
                updateLayout()
            }
            "UPDATE_CROSSHAIR_COLOR" -> {
                color = intent.getIntExtra("color", color)
                // Colour changes only repaint the view; the window layout stays the same.
                crosshairView?.updateColor(color)
            }
            "UPDATE_CROSSHAIR_TRANSPARENCY" -> {
                transparency = intent.getIntExtra("transparency", transparency)
                crosshairView?.updateTransparency(transparency)
            }
            "UPDATE_CROSSHAIR_POSITION" -> {
                x = intent.getIntExtra("x", x)
                // Each coordinate falls back to its stored value on its own, so a single-axis
                // update leaves the other axis alone.
                y = intent.getIntExtra("y", y)
                updateLayout()
            }
        }
        // The system will not recreate the service after killing it; the stored settings last only
        // as long as the process.
        return START_NOT_STICKY
    }

    private fun showCrosshair() {
        // Removes any earlier overlay first, so repeated shows never stack two crosshair windows.
        hideCrosshair()
        val view = CrosshairView(this, type, size, color, transparency)
        val params = WindowManager.LayoutParams().apply {
            // From API 26, overlays must use TYPE_APPLICATION_OVERLAY; older releases take
            // TYPE_PHONE.
            this.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.TRANSLUCENT
            // Touches pass through to whatever is underneath, and the overlay never takes keyboard
            // focus.
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            // With top-start gravity, params.x and params.y are offsets from the top-left corner,
            // which is what place computes.
            gravity = Gravity.TOP or Gravity.START
        }
        layoutParams = params
        place(params)
        // crosshairView is set only after addView succeeds, so a rejected add, for example without
        // overlay permission, leaves isShowing false.
        try {
            windowManager?.addView(view, params)
            crosshairView = view
        } catch (e: Exception) {
            Log.e("CrosshairFloatingService", "Failed to show crosshair: ${e.message}")
        }
    }

    /** A window of size × size px whose centre is the chosen position. */
    private fun place(params: WindowManager.LayoutParams) {
        val metrics = resources.displayMetrics
        // Worked example: x = 400, size = 120 gives centreX 400 and params.x = 400 - 60 = 340; x =
        // -1 on a 1080 px wide screen gives 540 - 60 = 480.
        val centreX = if (x < 0) metrics.widthPixels / 2 else x
        val centreY = if (y < 0) metrics.heightPixels / 2 else y
        params.width = size
        params.height = size
        // size / 2 is integer division, so an odd size such as 121 puts the centre half a pixel
        // off (121 / 2 = 60).
        params.x = centreX - size / 2
        params.y = centreY - size / 2
    }

    private fun updateLayout() {
        // Nothing is shown, so only the stored values change until the next show.
        val view = crosshairView ?: return
        val params = layoutParams ?: return
        place(params)
        windowManager?.updateViewLayout(view, params)
    }

    private fun hideCrosshair() {
        crosshairView?.let { view ->
            try {
                // removeView can throw if the view is no longer attached; the field is cleared
                // below either way.
                windowManager?.removeView(view)
            } catch (e: Exception) {
                Log.e("CrosshairFloatingService", "Failed to hide crosshair: ${e.message}")
            }
        }
        crosshairView = null
    }

    override fun onDestroy() {
        // Removes the overlay before the service goes away and clears instance, so isShowing turns
        // false.
        hideCrosshair()
        instance = null
        super.onDestroy()
    }
}
