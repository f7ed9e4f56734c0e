/*
 * Shows a draggable floating icon for one app on top of other apps, and removes it when asked.
 * Each start intent first makes the service a foreground service, then its action picks show or
 * hide. Showing reads the AppInfo extra, builds the icon view, attaches a touch listener and adds
 * the view to the WindowManager. A tap removes the icon and starts AppFeaturesFloatingService with
 * the same AppInfo, while a drag moves the window and keeps it on screen. The window, view, layout
 * params, drag origin and AppInfo are shared fields, and the static instance lets other code
 * replace the AppInfo while the service is alive.
 */
package com.pridenex.hynzz.addapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.pridenex.hynzz.R

class FloatingWindowService : Service() {
    
    /**
     * Fetched again on every show, and null until the first show.
     */
    private var windowManager: WindowManager? = null
    /**
     * Non-null from inflation until hideFloatingWindow, so showFloatingWindow can detect an
     * existing overlay and remove it first.
     */
    private var floatingView: View? = null
    /**
     * Rebuilt on every show, so each new overlay starts at (0, 100); drags change x and y in place
     * and pass the same object to updateViewLayout.
     */
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Supplies the icon and is forwarded to the features service. It is set either from the intent
     * extra or through the companion setAppInfo.
     */
    private var appInfo: AppInfo? = null
    
    // 拖动起点
    private var initialX = 0
    private var initialY = 0
    /**
     * Raw screen coordinates are used so that offsets are not skewed when the window moves under
     * the finger.
     */
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    
    // 悬浮窗点击监听器
    private var onFloatingViewClickListener: (() -> Unit)? = null
    
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it refers to a live service or is null.
         */
        private var instance: FloatingWindowService? = null
        
        // 设置当前服务实例的AppInfo
        fun setAppInfo(appInfo: AppInfo?) {
            // Does nothing when no service exists; when one does, the new value only shows up in
            // the icon at the next show, because the current icon is already drawn.
            instance?.appInfo = appInfo
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        instance = this
    }
    
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    
    /**
     * A null or unknown action only keeps the service running. START_STICKY lets the system
     * recreate the service after it is killed, and that restart may carry a null intent, in which
     * case no window is shown.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 启动前台服务
        startForegroundService()
        
        when (intent?.action) {
            "SHOW_FLOATING_WINDOW" -> {
                // 从Intent中获取AppInfo
                intent.getParcelableExtra<AppInfo>("appInfo")?.let { appInfo ->
                    this.appInfo = appInfo
                    Log.d("FloatingWindowService", "AppInfo set from Intent: $appInfo")
                }
                showFloatingWindow()
            }
            "HIDE_FLOATING_WINDOW" -> hideFloatingWindow()
        }
        return START_STICKY
    }
    
    private fun showFloatingWindow() {
        // Removes the old view first, so repeated show requests never stack overlays.
        if (floatingView != null) {
            hideFloatingWindow()
        }
        
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        
        // 创建悬浮窗视图
        val inflater = LayoutInflater.from(this)
        // Inflated without a parent, so the window's size and position come from layoutParams.
        floatingView = inflater.inflate(R.layout.floating_window, null)
        
        // 设置应用LOGO
        val ivFloatingLogo = floatingView?.findViewById<ImageView>(R.id.ivFloatingLogo)
        ivFloatingLogo?.let { imageView ->
            val packageName = appInfo?.packageName
            // Icon order: the drawable in AppInfo, then the installed package's icon, then the
            // launcher icon.
            if (appInfo?.icon != null) {
                imageView.setImageDrawable(appInfo?.icon)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            } else if (packageName != null) {
                try {
                    // Throws when the package cannot be found; the catch then leaves the ImageView
                    // with whatever image the layout gave it.
                    val packageInfo = packageManager.getApplicationInfo(packageName, 0)
                    val icon = packageManager.getApplicationIcon(packageInfo)
                    imageView.setImageDrawable(icon)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    Log.d("FloatingWindow", "Successfully loaded icon from package: $packageName")
                } catch (e: Exception) {
                    Log.w("FloatingWindow", "Failed to load icon from package $packageName: ${e.message}")
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
            } else {
                imageView.setImageResource(R.mipmap.ic_launcher)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
        
        // 触摸监听器：拖动移动悬浮窗，点击打开功能悬浮窗
        floatingView?.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The window's position at touch-down, or 0 if params are not yet set, is the
                    // origin that MOVE adds offsets to.
                    initialX = layoutParams?.x ?: 0
                    initialY = layoutParams?.y ?: 0
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // 检查是否为点击事件
                    val deltaX = (event.rawX - initialTouchX).toInt()
                    val deltaY = (event.rawY - initialTouchY).toInt()
                    // 使用阈值来区分点击和拖拽
                    val threshold = 10
                    // The deltas are truncated to Int first. For example, a move of (3, 4) gives
                    // distance 5, which counts as a tap, while (6, 8) gives exactly 10, which is
                    // not below the threshold and counts as a drag.
                    val distance = Math.sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())
                    
                    Log.d("FloatingWindowService", "Touch up event - distance: $distance")
                    
                    if (distance < threshold) {
                        // 这是点击事件，直接显示功能悬浮窗服务
                        Log.d("FloatingWindowService", "Click detected, hiding floating window and showing features")
                        // Only the overlay view is removed; the service itself keeps running.
                        hideFloatingWindow()
                        showAppFeaturesFloatingService()
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // The new position is the origin plus the finger's travel: starting at x=0,
                    // moving 150 px right gives x=150 before clamping.
                    val deltaX = (event.rawX - initialTouchX).toInt()
                    val deltaY = (event.rawY - initialTouchY).toInt()
                    
                    // 计算新位置
                    var newX = initialX + deltaX
                    var newY = initialY + deltaY
                    
                    // 获取屏幕尺寸
                    val metrics = resources.displayMetrics
                    val screenWidth = metrics.widthPixels
                    val screenHeight = metrics.heightPixels
                    
                    // 获取悬浮窗实际尺寸
                    val windowWidth = floatingView?.width ?: 64
                    val windowHeight = floatingView?.height ?: 64
                    
                    // 限制新位置在屏幕边界内，确保悬浮窗始终可见
                    newX = newX.coerceIn(0, screenWidth - windowWidth)
                    newY = newY.coerceIn(0, screenHeight - windowHeight)
                    
                    layoutParams?.x = newX
                    layoutParams?.y = newY
                    windowManager?.updateViewLayout(floatingView, layoutParams)
                    true
                }
                else -> false
            }
        }
        
        // 创建布局参数
        layoutParams = WindowManager.LayoutParams().apply {
            // TYPE_APPLICATION_OVERLAY exists from API 26; older versions use TYPE_PHONE.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.TRANSLUCENT
            // Not focusable, so keys and focus stay with the app underneath, while touches on the
            // icon still reach this view.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            // With TOP|START gravity, x and y are offsets from the top-left corner, which matches
            // the 0-based clamp in MOVE.
            gravity = Gravity.TOP or Gravity.START
            // 初始位置在左边缘
            x = 0
            y = 100
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        
        // 添加视图到窗口
        try {
            // addView can throw, for example without overlay permission. The exception is only
            // printed, and floatingView keeps the inflated view.
            windowManager?.addView(floatingView, layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    private fun hideFloatingWindow() {
        // floatingView is cleared even if removeView throws.
        floatingView?.let { view ->
            try {
                windowManager?.removeView(view)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        floatingView = null
    }
    
    private fun showAppFeaturesFloatingService() {
        // 启动功能悬浮窗服务
        val intent = Intent(this, AppFeaturesFloatingService::class.java).apply {
            action = "SHOW_APP_FEATURES_FLOATING"
            // The AppInfo travels as a parcelable extra under "appInfo", the same key
            // onStartCommand reads.
            appInfo?.let { putExtra("appInfo", it) }
        }
        
        try {
            startService(intent)
            Log.d("FloatingWindowService", "Starting AppFeaturesFloatingService")
        } catch (e: Exception) {
            Log.e("FloatingWindowService", "Failed to start AppFeaturesFloatingService: ${e.message}")
            e.printStackTrace()
        }
    }
    
    // 在Android 8.0及以上版本需要前台服务
    private fun startForegroundService() {
        // Below API 26 the service stays a plain started service. Recreating an existing channel
        // with the same id does not duplicate it, and reusing notification id 1 replaces the
        // earlier notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "floating_window_channel"
            val channelName = "悬浮窗服务"
            
            // 创建通知渠道
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "悬浮窗服务通知"
            }
            
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
            
            // 创建通知
            val notification = Notification.Builder(this, channelId)
                .setContentTitle("悬浮窗服务")
                .setContentText("悬浮窗正在运行")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()
            
            startForeground(1, notification)
        }
    }
    
    // 将应用重新置于前台
    private fun wakeUpApp() {
        try {
            Log.d("FloatingWindowService", "Attempting to wake up app from background")
            
            val intent = Intent(this, AddAppActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                       Intent.FLAG_ACTIVITY_CLEAR_TOP or
                       Intent.FLAG_ACTIVITY_SINGLE_TOP or
                       Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                putExtra("wake_from_floating", true)
                putExtra("show_features_dialog", true) // 标记需要显示功能弹窗
                // 传递应用信息
                appInfo?.let {
                    putExtra("app_info", it)
                    Log.d("FloatingWindowService", "Passing app info: ${it.name}")
                }
            }
            
            startActivity(intent)
            Log.d("FloatingWindowService", "App wake up intent sent successfully")
        } catch (e: Exception) {
            Log.e("FloatingWindowService", "Failed to wake up app: ${e.message}")
            e.printStackTrace()
            
            // 尝试备用方法
            try {
                val fallbackIntent = Intent(this, AddAppActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("wake_from_floating", true)
                    putExtra("show_features_dialog", true) // 标记需要显示功能弹窗
                    // 传递应用信息
                    appInfo?.let { putExtra("app_info", it) }
                }
                startActivity(fallbackIntent)
                Log.d("FloatingWindowService", "Fallback wake up successful")
            } catch (e2: Exception) {
                Log.e("FloatingWindowService", "Fallback wake up also failed: ${e2.message}")
            }
        }
    }
    
    override fun onDestroy() {
        // The overlay is removed before the static instance is cleared, so setAppInfo cannot reach
        // a destroyed service.
        hideFloatingWindow()
        instance = null
        super.onDestroy()
    }
}
