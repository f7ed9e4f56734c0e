/*
 * Runs a foreground service that shows a large tabbed overlay window above other apps and passes
 * the user's crosshair choices to CrosshairFloatingService as intents or static calls.
 * onStartCommand maps four action strings to show, hide, minimize and maximize. Showing inflates
 * the layout, binds each view into a lateinit field, wires listeners and fills the spinners, in
 * that order, before adding the window. The strategy tab swaps between a title list and text held
 * in a map. windowManager, floatingView, layoutParams and isMinimized are the window state that
 * show, hide, minimize and maximize read and reset.
 */
package com.pridenex.hynzz.addapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.pridenex.hynzz.R
import com.pridenex.hynzz.base.throttleClick

class AppFeaturesFloatingService : Service() {

    /**
     * Set on each show and kept after a hide. The hide, minimize and maximize paths reach it
     * through safe calls, so they make no window manager calls before the first show.
     */
    private var windowManager: WindowManager? = null
    /**
     * Root of the inflated overlay, non-null while a window has been built. hideFloatingWindow
     * clears it even when removeView throws. initViews dereferences it with !!, so it may only run
     * after inflation.
     */
    private var floatingView: View? = null
    private var appInfo: AppInfo? = null
    /**
     * The same params object that was passed to addView. Minimize and maximize change its width
     * and height in place and hand it back to updateViewLayout, so the window keeps its type,
     * flags and gravity.
     */
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Lets minimize and maximize act only on a real change of state. hideFloatingWindow resets it,
     * so the flag matches the full-size window that a later show creates.
     */
    private var isMinimized = false
    
    // 界面元素引用
    private lateinit var tvAppName: TextView
    private lateinit var ivClose: View
    /**
     * The four tab headers pair one-to-one with the four layout panels below; selectFeature and
     * updateMenuSelection both depend on that pairing.
     */
    private lateinit var tvAiming: TextView
    private lateinit var tvBeautification: TextView
    private lateinit var tvStrategy: TextView
    private lateinit var tvAnnouncement: TextView
    private lateinit var layoutAiming: View
    private lateinit var layoutBeautification: View
    private lateinit var layoutStrategy: View
    private lateinit var layoutAnnouncement: View
    
    // 准星功能相关元素
    private lateinit var seekBarCrosshairSize: SeekBar
    private lateinit var tvCrosshairSize: TextView
    private lateinit var btnCrosshair0: RelativeLayout
    private lateinit var btnCrosshair1: RelativeLayout
    private lateinit var btnCrosshair2: RelativeLayout
    private lateinit var btnCrosshair3: RelativeLayout
    private lateinit var btnCrosshair4: RelativeLayout
    private lateinit var btnTestCrosshair: Button
    private lateinit var btnStartZX:Button
    private lateinit var btnColectZX:Button
    private lateinit var btnStartbea:Button
    private lateinit var tvCrosshairColor: TextView
    private lateinit var seekBarCrosshairTransparency: SeekBar
    private lateinit var tvCrosshairTransparency: TextView
    private lateinit var seekBarCrosshairX: SeekBar
    private lateinit var seekBarCrosshairY: SeekBar
    /**
     * Index 0 to 4 of the last crosshair button pressed. It lives on the service rather than on
     * the view, so it survives window rebuilds, and startCrosshair uses it, with 0 if no button
     * was ever pressed.
     */
    private var selectedCrosshairType = 0
    
    // 美化功能相关元素
    private lateinit var switchAutoOptimize: Switch
    private lateinit var spinnerResolution: Spinner
    private lateinit var spinnerFrameRate: Spinner
    private lateinit var switchAntiAliasing: Switch
    private lateinit var switchShadowEffect: Switch
    private lateinit var switchGPUOptimize: Switch
    private lateinit var seekBarQuality: SeekBar
    private lateinit var tvQualityLevel: TextView
    private lateinit var seekBarSharpening: SeekBar
    private lateinit var tvSharpeningLevel: TextView
    private lateinit var seekBarEffect: SeekBar
    private lateinit var tvEffectQuality: TextView
    
    // 颜色选择相关元素
    private lateinit var layoutColorSelection: View
    private lateinit var btnColorWhite: View
    private lateinit var btnColorRed: View
    private lateinit var btnColorGreen: View
    private lateinit var btnColorBlue: View
    private lateinit var btnColorYellow: View
    private lateinit var btnColorPurple: View
    private lateinit var btnColorCyan: View
    
    // 攻略相关组件
    private lateinit var ll_gonglue: LinearLayout
    /**
     * ll_gonglue holds the title list and ll_gonglue1 holds the text. showStrategyContent and
     * backToStrategyList keep exactly one of them visible.
     */
    private lateinit var ll_gonglue1: LinearLayout
    private lateinit var scrollViewGonglue: ScrollView
    private lateinit var tvTitle1: TextView
    private lateinit var tvTitle2: TextView
    private lateinit var tvTitle3: TextView
    private lateinit var tvTitle4: TextView
    private lateinit var tvTitle5: TextView
    private lateinit var llTitle1: LinearLayout
    private lateinit var llTitle2: LinearLayout
    private lateinit var llTitle3: LinearLayout
    private lateinit var llTitle4: LinearLayout
    private lateinit var llTitle5: LinearLayout
    private lateinit var tvGonglue: TextView
    private lateinit var btnCollapse: TextView
    private lateinit var tvContent: TextView
    

    
    /**
     * Holds the service instance that currently exists, so that other code can reach it without
     * binding. onCreate sets it and onDestroy clears it.
     */
    companion object {
        private var instance: AppFeaturesFloatingService? = null
        
        /**
         * Only affects a running instance; with none, the value is dropped. The title text reads
         * appInfo only in initViews, so a new value appears on the next showFloatingWindow rather
         * than in an open window.
         */
        fun setAppInfo(appInfo: AppInfo?) {
            instance?.appInfo = appInfo
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        instance = this
    }
    
    /**
     * Each start request, including the null intent delivered on a START_STICKY restart, first
     * moves the service to the foreground. An unknown or missing action then does nothing else,
     * leaving only the notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundService()
        
        when (intent?.action) {
            "SHOW_APP_FEATURES_FLOATING" -> {
                // 从Intent中获取AppInfo
                val appInfoFromIntent = intent.getParcelableExtra<AppInfo>("appInfo")
                // A show request without the extra keeps the appInfo from an earlier intent or
                // from setAppInfo instead of clearing it.
                if (appInfoFromIntent != null) {
                    this.appInfo = appInfoFromIntent
                    Log.d("AppFeaturesFloatingService", "AppInfo set from Intent: ${this.appInfo}")
                }
                showFloatingWindow()
            }
            "HIDE_APP_FEATURES_FLOATING" -> {
                hideFloatingWindow()
            }
            "MINIMIZE_APP_FEATURES_FLOATING" -> {
                minimizeFloatingWindow()
            }
            "MAXIMIZE_APP_FEATURES_FLOATING" -> {
                maximizeFloatingWindow()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // delivers no action, so no window returns until a new SHOW request arrives.
        return START_STICKY
    }
    
    /**
     * Rebuilds the overlay from scratch each time, so sliders, switches and tabs go back to their
     * layout defaults plus the values set in initViews and setupSpinners.
     */
    private fun showFloatingWindow() {
        // Removes an existing window first so that the service never adds a second overlay on top
        // of the first.
        if (floatingView != null) {
            hideFloatingWindow()
        }
        
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_app_features, null)
        
        // The order is required: the listener and spinner setup use lateinit fields that are
        // assigned only inside initViews, so calling them first would throw
        // UninitializedPropertyAccessException.
        initViews()
        setupClickListeners()
        setupSpinners()
        
        // From Android O onward, apps may only use TYPE_APPLICATION_OVERLAY for windows over other
        // apps; older releases use TYPE_PHONE.
        val params = WindowManager.LayoutParams().apply {
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.TRANSLUCENT
            // FLAG_NOT_FOCUSABLE leaves key input with the app below and lets touches outside the
            // window reach it. FLAG_LAYOUT_IN_SCREEN positions the window against the whole
            // screen.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                   WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            gravity = Gravity.CENTER
            x = 0
            y = 0
            // 90% of the screen width in pixels. For example, a 1080 px wide display gives (1080 *
            // 0.9).toInt() = 972.
            width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            // 600 dp converted to pixels with the display density. For example, a density of 2.75
            // gives 1650 px.
            height = (600 * resources.displayMetrics.density).toInt() // 固定600dp
        }
        
        // Stored so that minimize and maximize can resize this exact window later.
        layoutParams = params
        
        // A failing addView is only logged, and floatingView keeps the inflated view.
        try {
            windowManager?.addView(floatingView, params)
            Log.d("AppFeaturesFloatingService", "Floating window shown successfully")
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to show floating window: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Looks up each overlay view into its field, attaches the two position slider listeners and
     * then sets starting values. It must run for every new inflation because the fields point into
     * one specific view tree.
     */
    private fun initViews() {
        tvAppName = floatingView!!.findViewById(R.id.tvAppName)
        ivClose = floatingView!!.findViewById(R.id.ivClose)
        tvAiming = floatingView!!.findViewById(R.id.tvAiming)
        tvBeautification = floatingView!!.findViewById(R.id.tvBeautification)
        tvStrategy = floatingView!!.findViewById(R.id.tvStrategy)
        tvAnnouncement = floatingView!!.findViewById(R.id.tvAnnouncement)
        layoutAiming = floatingView!!.findViewById(R.id.layoutAiming)
        layoutBeautification = floatingView!!.findViewById(R.id.layoutBeautification)
        layoutStrategy = floatingView!!.findViewById(R.id.layoutStrategy)
        layoutAnnouncement = floatingView!!.findViewById(R.id.layoutAnnouncement)
        
        // 准星功能相关元素
        seekBarCrosshairSize = floatingView!!.findViewById(R.id.seekBarCrosshairSize)
        tvCrosshairSize = floatingView!!.findViewById(R.id.tvCrosshairSize)
        btnCrosshair0 = floatingView!!.findViewById(R.id.btnCrosshair0)
        btnCrosshair1 = floatingView!!.findViewById(R.id.btnCrosshair1)
        btnCrosshair2 = floatingView!!.findViewById(R.id.btnCrosshair2)
        btnCrosshair3 = floatingView!!.findViewById(R.id.btnCrosshair3)
        btnCrosshair4 = floatingView!!.findViewById(R.id.btnCrosshair4)
        btnTestCrosshair = floatingView!!.findViewById(R.id.btnTestCrosshair)
        tvCrosshairColor = floatingView!!.findViewById(R.id.tvCrosshairColor)
        seekBarCrosshairTransparency = floatingView!!.findViewById(R.id.seekBarCrosshairTransparency)
        tvCrosshairTransparency = floatingView!!.findViewById(R.id.tvCrosshairTransparency)
        seekBarCrosshairX = floatingView!!.findViewById(R.id.seekBarCrosshairX)
        seekBarCrosshairY = floatingView!!.findViewById(R.id.seekBarCrosshairY)
        btnStartZX = floatingView!!.findViewById(R.id.btnStartZX)
        btnColectZX = floatingView!!.findViewById(R.id.btnColectZX)
        btnStartbea=floatingView!!.findViewById(R.id.btnStartbea)
        
        // 为位置控制SeekBar添加滑动监听器，防止与父ScrollView的触摸冲突
        seekBarCrosshairX.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Each move sends a full position, pairing this slider's value with the other slider's
            // current progress, so X and Y always travel together.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateCrosshairPosition(progress, seekBarCrosshairY.progress)
            }
            
            // While the thumb is dragged the parent may not take over the gesture for scrolling;
            // on release the parent gets it back. The other sliders repeat this pattern.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 防止父ScrollView拦截触摸事件
                seekBar?.parent?.requestDisallowInterceptTouchEvent(true)
            }
            
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 允许父ScrollView恢复正常的触摸事件处理
                seekBar?.parent?.requestDisallowInterceptTouchEvent(false)
            }
        })
        
        seekBarCrosshairY.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updateCrosshairPosition(seekBarCrosshairX.progress, progress)
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 防止父ScrollView拦截触摸事件
                seekBar?.parent?.requestDisallowInterceptTouchEvent(true)
            }
            
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 允许父ScrollView恢复正常的触摸事件处理
                seekBar?.parent?.requestDisallowInterceptTouchEvent(false)
            }
        })
        
        // 美化功能相关元素
        switchAutoOptimize = floatingView!!.findViewById(R.id.switchAutoOptimize)
        spinnerResolution = floatingView!!.findViewById(R.id.spinnerResolution)
        spinnerFrameRate = floatingView!!.findViewById(R.id.spinnerFrameRate)
        switchAntiAliasing = floatingView!!.findViewById(R.id.switchAntiAliasing)
        switchShadowEffect = floatingView!!.findViewById(R.id.switchShadowEffect)
        switchGPUOptimize = floatingView!!.findViewById(R.id.switchGPUOptimize)
        seekBarQuality = floatingView!!.findViewById(R.id.seekBarQuality)
        tvQualityLevel = floatingView!!.findViewById(R.id.tvQualityLevel)
        seekBarSharpening = floatingView!!.findViewById(R.id.seekBarSharpening)
        tvSharpeningLevel = floatingView!!.findViewById(R.id.tvSharpeningLevel)
        seekBarEffect = floatingView!!.findViewById(R.id.seekBarEffect)
        tvEffectQuality = floatingView!!.findViewById(R.id.tvEffectQuality)
        
        // 颜色选择元素
        layoutColorSelection = floatingView!!.findViewById(R.id.layoutColorSelection)
        btnColorWhite = floatingView!!.findViewById(R.id.btnColorWhite)
        btnColorRed = floatingView!!.findViewById(R.id.btnColorRed)
        btnColorGreen = floatingView!!.findViewById(R.id.btnColorGreen)
        btnColorBlue = floatingView!!.findViewById(R.id.btnColorBlue)
        btnColorYellow = floatingView!!.findViewById(R.id.btnColorYellow)
        btnColorPurple = floatingView!!.findViewById(R.id.btnColorPurple)
        btnColorCyan = floatingView!!.findViewById(R.id.btnColorCyan)
        
        // 攻略相关组件
        ll_gonglue = floatingView!!.findViewById(R.id.ll_gonglue)
        ll_gonglue1 = floatingView!!.findViewById(R.id.ll_gonglue1)
        scrollViewGonglue = floatingView!!.findViewById(R.id.scrollView_gonglue)
        tvTitle1 = floatingView!!.findViewById(R.id.tv_title1)
        tvTitle2 = floatingView!!.findViewById(R.id.tv_title2)
        tvTitle3 = floatingView!!.findViewById(R.id.tv_title3)
        tvTitle4 = floatingView!!.findViewById(R.id.tv_title4)
        tvTitle5 = floatingView!!.findViewById(R.id.tv_title5)
        llTitle1 = floatingView!!.findViewById(R.id.ll_title1)
        llTitle2 = floatingView!!.findViewById(R.id.ll_title2)
        llTitle3 = floatingView!!.findViewById(R.id.ll_title3)
        llTitle4 = floatingView!!.findViewById(R.id.ll_title4)
        llTitle5 = floatingView!!.findViewById(R.id.ll_title5)
        tvGonglue = floatingView!!.findViewById(R.id.tv_gonglue)
        btnCollapse = floatingView!!.findViewById(R.id.btnCollapse)
        tvContent = floatingView!!.findViewById(R.id.tv_content)
        

        
        // 设置应用名称
        val appName = appInfo?.name ?: "应用功能"
        // Falls back to a fixed label when appInfo or its name is null.
        tvAppName.text = appName
        
        // 初始化X,Y坐标SeekBar的默认值
        seekBarCrosshairX.progress = 50  // 设置为50%，对应屏幕中心
        // The listeners above are already attached, so these assignments call onProgressChanged
        // whenever they change the value. Opening the window therefore sends
        // UPDATE_CROSSHAIR_POSITION for the screen centre, and the X call pairs 50 with whatever Y
        // still holds from the layout.
        seekBarCrosshairY.progress = 50  // 设置为50%，对应屏幕中心
        
        // 初始化按钮状态（准星未开启状态）
        updateCrosshairButtonStates(false)
        
        // 设置content的富文本内容
        setupContentRichText()
    }
    
    /**
     * Fills both spinners from fixed string arrays. startBeautification later reads selectedItem
     * as text, so these labels are the values it logs.
     */
    private fun setupSpinners() {
        // 设置分辨率Spinner
        val resolutions = arrayOf("720P", "1080P", "1440P", "4K")
        val resolutionAdapter = ArrayAdapter(this, R.layout.simple_spinner_item, resolutions)
        resolutionAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        spinnerResolution.adapter = resolutionAdapter
        // Index 1 of the array is "1080P"; the index has to stay below the array size.
        spinnerResolution.setSelection(1) // 默认选择1080P
        
        // 设置帧率Spinner
        val frameRates = arrayOf("30 FPS", "60 FPS", "90 FPS", "120 FPS")
        val frameRateAdapter = ArrayAdapter(this, R.layout.simple_spinner_item, frameRates)
        frameRateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        spinnerFrameRate.adapter = frameRateAdapter
        // Index 1 here is "60 FPS".
        spinnerFrameRate.setSelection(1) // 默认选择60 FPS
    }
    
    /**
     * Wires every control in the overlay. Unlike the position sliders, size and transparency get
     * their listeners only here, after initViews, so nothing is sent for them until the user moves
     * them.
     */
    private fun setupClickListeners() {
        // Closing replaces this overlay with the one from FloatingWindowService and passes appInfo
        // along; this service keeps running.
        ivClose.setOnClickListener {
            hideFloatingWindow()
            showFloatingWindowService()
        }
        
        // 菜单切换
        tvAiming.setOnClickListener { selectFeature("瞄准功能") }
        // These strings are the keys that selectFeature and updateMenuSelection match on, so
        // changing one means changing both when blocks.
        tvBeautification.setOnClickListener { selectFeature("功能美化") }
        tvStrategy.setOnClickListener { selectFeature("攻略查询") }
        tvAnnouncement.setOnClickListener { selectFeature("公告区域") }
        
        // 准星大小调节
        seekBarCrosshairSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The label shows raw progress while the value sent is ten times larger. For example,
            // progress 45 shows "45px" and sends size 450.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvCrosshairSize.text = "${progress}px"
                updateCrosshairSize(progress * 10) // 放大10倍后传给准星服务
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 防止父ScrollView拦截触摸事件
                seekBar?.parent?.requestDisallowInterceptTouchEvent(true)
                Log.d("AppFeaturesFloatingService", "SeekBar touch started, preventing parent intercept")
            }
            
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 允许父ScrollView恢复正常的触摸事件处理
                seekBar?.parent?.requestDisallowInterceptTouchEvent(false)
                Log.d("AppFeaturesFloatingService", "SeekBar touch ended, allowing parent intercept")
            }
        })
        
        // 准星透明度调节
        seekBarCrosshairTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is sent unchanged as the transparency value, and the label shows it as
                // a percentage.
                tvCrosshairTransparency.text = "${progress}%"
                updateCrosshairTransparency(progress)
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 防止父ScrollView拦截触摸事件
                seekBar?.parent?.requestDisallowInterceptTouchEvent(true)
            }
            
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 允许父ScrollView恢复正常的触摸事件处理
                seekBar?.parent?.requestDisallowInterceptTouchEvent(false)
            }
        })
        
        // 准星类型选择
        btnCrosshair0.setOnClickListener { selectCrosshair(0) }
        // Each button passes a fixed index, which selectCrosshair uses both for the highlight and
        // as the crosshair type.
        btnCrosshair1.setOnClickListener { selectCrosshair(1) }
        btnCrosshair2.setOnClickListener { selectCrosshair(2) }
        btnCrosshair3.setOnClickListener { selectCrosshair(3) }
        btnCrosshair4.setOnClickListener { selectCrosshair(4) }
        
        // 测试按钮
        btnTestCrosshair.setOnClickListener {
            Log.d("AppFeaturesFloatingService", "Test crosshair button clicked")
            // Passes only this service as context, with no type or slider values.
            CrosshairFloatingService.testCrosshairDisplay(this)
            android.widget.Toast.makeText(this, "测试准星显示", android.widget.Toast.LENGTH_SHORT).show()
        }
        
        // 开启准星按钮
        btnStartZX.throttleClick {
            // startCrosshair uses selectedCrosshairType, so this button shows the type last picked
            // with the five crosshair buttons.
            Log.d("AppFeaturesFloatingService", "Start crosshair button clicked")
            startCrosshair()
        }
        
        // 关闭准星按钮
        btnColectZX.throttleClick {
            // stopCrosshair sends HIDE_CROSSHAIR rather than stopping the crosshair service.
            Log.d("AppFeaturesFloatingService", "Stop crosshair button clicked")
            stopCrosshair()
        }
        
        // 开始美化按钮
        btnStartbea.throttleClick {
            // The button disables itself until the delayed completion in startBeautification
            // enables it again.
            Log.d("AppFeaturesFloatingService", "Start beautification button clicked")
            startBeautification()
        }
        
        // 颜色选择
        tvCrosshairColor.setOnClickListener { toggleColorSelection() }
        
        // 美化功能SeekBar监听器
        seekBarQuality.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps progress 0, 1 and 2 to the three labels, so the slider's maximum in the
                // layout must not exceed 2 or the lookup throws ArrayIndexOutOfBoundsException.
                val levels = arrayOf("低", "中", "高")
                tvQualityLevel.text = levels[progress]
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 防止父ScrollView拦截触摸事件
                seekBar?.parent?.requestDisallowInterceptTouchEvent(true)
            }
            
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 允许父ScrollView恢复正常的触摸事件处理
                seekBar?.parent?.requestDisallowInterceptTouchEvent(false)
            }
        })
        
        seekBarSharpening.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Uses the same three-level mapping and the same limit of a maximum of 2 as the
            // quality slider; the effect slider below follows it too.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val levels = arrayOf("低", "中", "高")
                tvSharpeningLevel.text = levels[progress]
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 防止父ScrollView拦截触摸事件
                seekBar?.parent?.requestDisallowInterceptTouchEvent(true)
            }
            
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 允许父ScrollView恢复正常的触摸事件处理
                seekBar?.parent?.requestDisallowInterceptTouchEvent(false)
            }
        })
        
        seekBarEffect.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val levels = arrayOf("低", "中", "高")
                tvEffectQuality.text = levels[progress]
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // 防止父ScrollView拦截触摸事件
                seekBar?.parent?.requestDisallowInterceptTouchEvent(true)
            }
            
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 允许父ScrollView恢复正常的触摸事件处理
                seekBar?.parent?.requestDisallowInterceptTouchEvent(false)
            }
        })
        
        // 颜色选择
        btnColorWhite.setOnClickListener { selectColor("白色", Color.WHITE) }
        // Each swatch sends an android.graphics.Color constant with a display name; the purple
        // swatch sends Color.MAGENTA.
        btnColorRed.setOnClickListener { selectColor("红色", Color.RED) }
        btnColorGreen.setOnClickListener { selectColor("绿色", Color.GREEN) }
        btnColorBlue.setOnClickListener { selectColor("蓝色", Color.BLUE) }
        btnColorYellow.setOnClickListener { selectColor("黄色", Color.YELLOW) }
        btnColorPurple.setOnClickListener { selectColor("紫色", Color.MAGENTA) }
        btnColorCyan.setOnClickListener { selectColor("青色", Color.CYAN) }
        
        // 标题点击事件
        llTitle1.setOnClickListener { showStrategyContent(1) }
        // Indexes 1 to 5 match the keys of strategyContents and the name table in
        // showStrategyContent.
        llTitle2.setOnClickListener { showStrategyContent(2) }
        llTitle3.setOnClickListener { showStrategyContent(3) }
        llTitle4.setOnClickListener { showStrategyContent(4) }
        llTitle5.setOnClickListener { showStrategyContent(5) }
        
        // 折叠按钮点击事件
        btnCollapse.setOnClickListener { backToStrategyList() }
    }

    /**
     * Stores the index, highlights the chosen button and shows that crosshair at once, so choosing
     * a type also turns the crosshair on and marks the buttons as active.
     */
    private fun selectCrosshair(index: Int) {
        selectedCrosshairType = index
        
        val btns = arrayOf(
            btnCrosshair0, btnCrosshair1, btnCrosshair2, btnCrosshair3, btnCrosshair4
        )
        // Resets all five buttons to the normal drawable first, so only one carries the highlight
        // colour afterwards.
        btns.forEach { it.setBackgroundResource(R.drawable.btn_bg1) }
        
        // An index outside 0 to 4 leaves all five unhighlighted, but it is still stored and passed
        // on as the type.
        when(index) {
            0 -> btnCrosshair0.setBackgroundColor(Color.parseColor("#FF404040"))
            1 -> btnCrosshair1.setBackgroundColor(Color.parseColor("#FF404040"))
            2 -> btnCrosshair2.setBackgroundColor(Color.parseColor("#FF404040"))
            3 -> btnCrosshair3.setBackgroundColor(Color.parseColor("#FF404040"))
            4 -> btnCrosshair4.setBackgroundColor(Color.parseColor("#FF404040"))
        }
        
        // 显示准星悬浮窗
        showCrosshairFloatingWindow(index)
        
        // 更新按钮状态
        updateCrosshairButtonStates(true)
        

    }
    
    /**
     * Shows exactly one of the four panels. An unknown name falls back to the aiming panel, and
     * updateMenuSelection has the same fallback, so the panel and the highlighted tab agree.
     */
    private fun selectFeature(featureName: String) {
        // 隐藏所有布局
        layoutAiming.visibility = View.GONE
        layoutBeautification.visibility = View.GONE
        layoutStrategy.visibility = View.GONE
        layoutAnnouncement.visibility = View.GONE
        
        // 显示选中的布局
        when (featureName) {
            "瞄准功能" -> layoutAiming.visibility = View.VISIBLE
            "功能美化" -> layoutBeautification.visibility = View.VISIBLE
            "攻略查询" -> layoutStrategy.visibility = View.VISIBLE
            "公告区域" -> layoutAnnouncement.visibility = View.VISIBLE
            else -> layoutAiming.visibility = View.VISIBLE
        }
        
        // 更新菜单选中状态
        updateMenuSelection(featureName)
    }
    
    private fun updateMenuSelection(selectedFeature: String) {
        // 重置所有菜单项的样式
        val menuItems = arrayOf(tvAiming, tvBeautification, tvStrategy, tvAnnouncement)
        // Clears every tab first so that the previously selected tab does not stay marked.
        menuItems.forEach { 
            it.setBackgroundColor(Color.TRANSPARENT)
        }
        
        // 设置选中项的样式
        val selectedView = when (selectedFeature) {
            "瞄准功能" -> tvAiming
            "功能美化" -> tvBeautification
            "攻略查询" -> tvStrategy
            "公告区域" -> tvAnnouncement
            else -> tvAiming
        }
        
        // 添加选中效果动画
        selectedView.animate()
            .setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .withStartAction {
                // The highlight is set in the animator's start action, so it appears when the 200
                // ms animation starts rather than during this call.
                selectedView.setBackgroundColor(Color.parseColor("#FF404040"))
            }
            .start()
            
        Log.d("AppFeaturesFloatingService", "Menu selection updated to: $selectedFeature")
    }
    
    /**
     * Shrinks the window in place to 200 x 60 raw pixels. Position, flags and content stay the
     * same; only the size changes.
     */
    private fun minimizeFloatingWindow() {
        if (isMinimized) return
        
        isMinimized = true
        // apply changes the stored object itself, so the maximize path later starts from these
        // small values.
        val params = layoutParams?.apply {
            width = 200
            height = 60
        }
        windowManager?.updateViewLayout(floatingView, params)
    }
    
    /**
     * Acts only after a minimize. It restores 90% of the width and 80% of the height, computed
     * from the screen rather than the 600 dp used at first show; for example, 1080 x 2400 gives
     * 972 x 1920.
     */
    private fun maximizeFloatingWindow() {
        if (!isMinimized) return
        
        isMinimized = false
        val params = layoutParams?.apply {
            width = (resources.displayMetrics.widthPixels * 0.9).toInt() // 90%屏幕宽度
            height = (resources.displayMetrics.heightPixels * 0.8).toInt() // 80%屏幕高度
        }
        windowManager?.updateViewLayout(floatingView, params)
    }
    
    /**
     * Makes no window manager call when no view exists. It clears the view and the minimized flag
     * whatever removeView does, so the next show always inflates a new view.
     */
    private fun hideFloatingWindow() {
        floatingView?.let { view ->
            try {
                windowManager?.removeView(view)
                Log.d("AppFeaturesFloatingService", "Floating window hidden successfully")
            } catch (e: Exception) {
                Log.e("AppFeaturesFloatingService", "Failed to hide floating window: ${e.message}")
                e.printStackTrace()
            }
        }
        floatingView = null
        isMinimized = false
    }
    
    /**
     * Hands control back to FloatingWindowService with action SHOW_FLOATING_WINDOW and adds
     * appInfo as a Parcelable extra only when it is set.
     */
    private fun showFloatingWindowService() {
        try {
            val intent = Intent(this, FloatingWindowService::class.java)
            intent.action = "SHOW_FLOATING_WINDOW"
            // 传递应用信息到FloatingWindowService
            appInfo?.let {
                intent.putExtra("appInfo", it)
            }
            startService(intent)
            Log.d("AppFeaturesFloatingService", "Starting FloatingWindowService")
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to start FloatingWindowService: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * On Android O and later, creates the notification channel, posts an ongoing notification and
     * moves the service to the foreground. Earlier releases skip all three steps.
     */
    private fun startForegroundService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "app_features_floating_channel",
                "应用功能悬浮窗服务",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "应用功能悬浮窗服务通知"
            }
            
            val notificationManager = getSystemService(NotificationManager::class.java)
            // Creating a channel whose id already exists does not add a second one, so running
            // this on every start command keeps a single channel.
            notificationManager.createNotificationChannel(channel)
            
            val notification = Notification.Builder(this, "app_features_floating_channel")
                .setContentTitle("应用功能悬浮窗")
                .setContentText("悬浮窗正在运行")
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()
            
            // Id 2 identifies this service's notification, and repeated calls with the same id
            // replace it instead of adding another.
            startForeground(2, notification)
        }
    }
    
    /**
     * A start-only service; returning null refuses every bind request.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    
    /**
     * Removes the overlay and asks the crosshair service to hide before clearing the static
     * instance, after which setAppInfo no longer reaches this object.
     */
    override fun onDestroy() {
        hideFloatingWindow()
        // Sent through startService with HIDE_CROSSHAIR, so the request is delivered whether or
        // not the crosshair service is running at that moment.
        hideCrosshairFloatingWindow()
        instance = null
        super.onDestroy()
    }
    
    /**
     * Checks the overlay permission, stops any running crosshair service, then shows the given
     * type through a static call. It also schedules a check one second later that calls
     * testCrosshairDisplay when isShowing reports false.
     */
    private fun showCrosshairFloatingWindow(crosshairType: Int) {
        try {
            Log.d("AppFeaturesFloatingService", "showCrosshairFloatingWindow called with type=$crosshairType")
            
            // Slider progress times ten, raised to at least 500. For example, progress 30 gives
            // 300 and then 500, while progress 80 gives 800.
            val size = (seekBarCrosshairSize.progress * 10).coerceAtLeast(500)
            
            Log.d("AppFeaturesFloatingService", "Starting CrosshairFloatingService with type=$crosshairType, size=$size, transparency=${seekBarCrosshairTransparency.progress}")
            
            // 检查悬浮窗权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) {
                Log.e("AppFeaturesFloatingService", "No overlay permission - requesting permission")
                android.widget.Toast.makeText(this, "需要悬浮窗权限才能显示准星", android.widget.Toast.LENGTH_LONG).show()
                // Without permission the method returns before touching the crosshair service and
                // reports nothing to the caller, which is why startCrosshair checks the same
                // condition again.
                return
            }
            
            Log.d("AppFeaturesFloatingService", "Overlay permission granted")
            
            // 首先停止可能存在的服务
            try {
                val stopIntent = Intent(this, CrosshairFloatingService::class.java)
                // stopService on a service that is not running just returns false, so this catch
                // covers only exceptions the system throws.
                stopService(stopIntent)
                Log.d("AppFeaturesFloatingService", "Stopped previous CrosshairFloatingService")
            } catch (stopException: Exception) {
                Log.d("AppFeaturesFloatingService", "No previous service to stop: ${stopException.message}")
            }
            
            // 使用传入的准星类型
            Log.d("AppFeaturesFloatingService", "Using specified crosshair type: $crosshairType")
            
            // 通过静态方法显示准星
            CrosshairFloatingService.showSimpleCrosshair(this, crosshairType)
            
            // 验证准星是否显示成功
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // Runs on the main looper one second later. Inside the lambda, this refers to the
                // service, so the fallback call gets the service context.
                val isShowing = CrosshairFloatingService.isShowing()
                Log.d("AppFeaturesFloatingService", "Crosshair is showing: $isShowing")
                if (!isShowing) {
                    Log.e("AppFeaturesFloatingService", "Crosshair failed to show after service start")
                    
                    // 尝试直接调用测试方法
                    Log.d("AppFeaturesFloatingService", "Trying direct test call...")
                    CrosshairFloatingService.testCrosshairDisplay(this)
                }
            }, 1000)
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to start CrosshairFloatingService: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Each slider change becomes its own start request with action UPDATE_CROSSHAIR_SIZE and an
     * Int "size" extra, whether or not a crosshair is showing.
     */
    private fun updateCrosshairSize(size: Int) {
        try {
            val intent = Intent(this, CrosshairFloatingService::class.java)
            intent.action = "UPDATE_CROSSHAIR_SIZE"
            intent.putExtra("size", size)
            startService(intent)
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to update crosshair size: ${e.message}")
        }
    }
    
    /**
     * Works the same way for colour: the ARGB Int goes in the "color" extra. For example,
     * Color.RED is 0xFFFF0000.
     */
    private fun updateCrosshairColor(color: Int) {
        try {
            Log.d("AppFeaturesFloatingService", "Updating crosshair color to: $color")
            val intent = Intent(this, CrosshairFloatingService::class.java)
            intent.action = "UPDATE_CROSSHAIR_COLOR"
            intent.putExtra("color", color)
            startService(intent)
            Log.d("AppFeaturesFloatingService", "Color update intent sent successfully")
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to update crosshair color: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Sends the slider progress as "transparency" without any scaling.
     */
    private fun updateCrosshairTransparency(transparency: Int) {
        try {
            val intent = Intent(this, CrosshairFloatingService::class.java)
            intent.action = "UPDATE_CROSSHAIR_TRANSPARENCY"
            intent.putExtra("transparency", transparency)
            startService(intent)
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to update crosshair transparency: ${e.message}")
        }
    }
    
    /**
     * Converts two percentage values into pixel coordinates on the full display and sends them as
     * the "x" and "y" extras.
     */
    private fun updateCrosshairPosition(x: Int, y: Int) {
        try {
            // 将SeekBar的百分比值转换为实际屏幕坐标
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels
            
            // 将百分比转换为实际坐标
            val actualX = ((x * screenWidth) / 100).coerceIn(0, screenWidth)
            // Multiplying before the integer division keeps precision. For example, x = 50 on a
            // 1080 px width gives 50 * 1080 / 100 = 540, and y = 50 on a 2400 px height gives
            // 1200. coerceIn clamps values below 0 or above 100 percent to the screen edges.
            val actualY = ((y * screenHeight) / 100).coerceIn(0, screenHeight)
            
            Log.d("AppFeaturesFloatingService", "Converting position: SeekBar($x, $y) -> Screen($actualX, $actualY)")
            
            val intent = Intent(this, CrosshairFloatingService::class.java)
            intent.action = "UPDATE_CROSSHAIR_POSITION"
            intent.putExtra("x", actualX)
            intent.putExtra("y", actualY)
            startService(intent)
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to update crosshair position: ${e.message}")
        }
    }
    
    /**
     * Sends HIDE_CROSSHAIR the way stopCrosshair does but leaves the buttons alone, since it is
     * called during teardown.
     */
    private fun hideCrosshairFloatingWindow() {
        try {
            val intent = Intent(this, CrosshairFloatingService::class.java)
            intent.action = "HIDE_CROSSHAIR"
            startService(intent)
            Log.d("AppFeaturesFloatingService", "Hiding CrosshairFloatingService")
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to hide CrosshairFloatingService: ${e.message}")
            e.printStackTrace()
        }
    }
    
    private fun toggleColorSelection() {
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and becomes VISIBLE.
        if (layoutColorSelection.visibility == View.VISIBLE) {
            layoutColorSelection.visibility = View.GONE
        } else {
            layoutColorSelection.visibility = View.VISIBLE
        }
    }
    
    /**
     * Sends the colour first, then updates the label, closes the palette and shows a toast. The
     * colour is not stored in this service, so a rebuilt window shows the layout's default label
     * again.
     */
    private fun selectColor(colorName: String, colorValue: Int) {
        // 更新准星颜色
        updateCrosshairColor(colorValue)
        
        // 更新显示文本
        tvCrosshairColor.text = "$colorName >"
        
        // 隐藏颜色选择
        layoutColorSelection.visibility = View.GONE
        
        // 显示选择反馈
        android.widget.Toast.makeText(this, "已选择: $colorName", android.widget.Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Text for the five strategy entries, keyed 1 to 5. trimIndent strips the common leading
     * indentation and the blank first and last lines of each raw string.
     */
    private val strategyContents = mapOf(
        1 to """
        前期发育 航线分析攻略：
        
        1. 开局观察航线走向
        • 分析航线经过的热门区域
        • 选择跳伞时机和地点
        • 避开人多的地方，选择相对安全的区域
        
        2. 跳伞技巧
        • 提前开伞，控制降落速度
        • 选择有掩体的建筑群
        • 注意观察其他玩家的跳伞方向
        
        3. 前期装备收集
        • 优先寻找武器和防具
        • 收集医疗用品和投掷物
        • 注意背包容量管理
        
        4. 安全区预判
        • 观察第一个安全区位置
        • 提前规划转移路线
        • 避免在毒圈边缘逗留
        """.trimIndent(),
        
        2 to """
        枪械使用 配件搭配攻略：
        
        1. 突击步枪选择
        • M416：稳定性好，适合新手
        • AKM：伤害高，需要压枪技巧
        • SCAR-L：平衡性较好
        
        2. 狙击枪使用
        • AWM：伤害最高，一枪爆头
        • M24：伤害较高，射程远
        • 98K：经典狙击枪，容易获得
        
        3. 配件搭配原则
        • 枪口：消音器 > 补偿器 > 消焰器
        • 握把：垂直握把 > 直角握把
        • 弹夹：快速扩容弹夹 > 扩容弹夹
        • 瞄具：6倍镜 > 4倍镜 > 红点
        
        4. 压枪技巧
        • 练习不同距离的压枪
        • 掌握不同武器的后坐力
        • 合理使用单发和连发
        """.trimIndent(),
        
        3 to """
        跑圈转移 提前规划攻略：
        
        1. 安全区分析
        • 观察安全区位置和大小
        • 预判下一个安全区位置
        • 选择最佳转移路线
        
        2. 转移时机
        • 提前2-3分钟开始转移
        • 避免在毒圈刷新时转移
        • 选择有掩体的路线
        
        3. 载具使用
        • 吉普车：防护性好，适合团队
        • 轿车：速度快，适合快速转移
        • 摩托车：灵活，但防护性差
        
        4. 转移策略
        • 避开热门路线
        • 利用地形掩护
        • 注意观察周围敌人
        """.trimIndent(),
        
        4 to """
        团队协作 语音沟通攻略：
        
        1. 团队分工
        • 指挥：负责决策和指挥
        • 突击手：负责正面进攻
        • 狙击手：负责远程支援
        • 医疗兵：负责救援和补给
        
        2. 沟通技巧
        • 及时报告敌人位置
        • 分享装备和物资
        • 协调战术行动
        
        3. 战术配合
        • 交叉火力掩护
        • 包抄和夹击
        • 声东击西战术
        
        4. 团队纪律
        • 听从指挥安排
        • 保持队形
        • 及时支援队友
        """.trimIndent(),
        
        5 to """
        决赛圈 观察敌人攻略：
        
        1. 决赛圈分析
        • 观察剩余敌人数量
        • 分析敌人位置和装备
        • 制定作战计划
        
        2. 位置选择
        • 选择有掩体的位置
        • 避免暴露在开阔地带
        • 利用地形优势
        
        3. 观察技巧
        • 利用倍镜观察敌人
        • 注意听脚步声和枪声
        • 观察烟雾和手雷轨迹
        
        4. 作战策略
        • 先观察后行动
        • 利用投掷物制造混乱
        • 抓住敌人换弹时机
        • 保持冷静，不要慌张
        """.trimIndent()
    )
    

    
    /**
     * Switches the strategy panel from the title list to the text view. An index with no entry in
     * strategyContents leaves the panel unchanged and shows no toast.
     */
    private fun showStrategyContent(index: Int) {
        val content = strategyContents[index]
        if (content != null) {
            // 隐藏标题列表
            ll_gonglue.visibility = View.GONE
            
            // 显示内容TextView
            tvGonglue.text = content
            ll_gonglue1.visibility = View.VISIBLE
            
            // 显示折叠按钮
            btnCollapse.visibility = View.VISIBLE
            
            // 显示选择反馈
            val strategyName = when (index) {
                // These names follow the same 1 to 5 order as the map keys; else is reached only
                // by an index that has text but no name here.
                1 -> "前期发育"
                2 -> "枪械使用"
                3 -> "跑圈转移"
                4 -> "团队协作"
                5 -> "决赛圈"
                else -> "攻略"
            }
            android.widget.Toast.makeText(this, "已选择: $strategyName", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Reverses showStrategyContent: hides the text container and the collapse button, then shows
     * the title list again.
     */
    private fun backToStrategyList() {
        // 隐藏内容
        ll_gonglue1.visibility = View.GONE
        btnCollapse.visibility = View.GONE
        
        // 显示标题列表
        ll_gonglue.visibility = View.VISIBLE
        
        // 显示返回反馈
        android.widget.Toast.makeText(this, "已返回攻略列表", android.widget.Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Builds the permission hint with one phrase styled as a blue, underlined, clickable link that
     * opens the overlay permission settings.
     */
    private fun setupContentRichText() {
        try {
            val fullText = "为了更好的体验软件功能，需要开启\"显示在其他应用上层\"权限。"
            val spannableString = SpannableString(fullText)
            
            // 查找"显示在其他应用上层"的位置
            val targetText = "显示在其他应用上层"
            // indexOf returns -1 when the phrase is missing, and the check below then skips all
            // styling and shows plain text.
            val startIndex = fullText.indexOf(targetText)
            // The phrase starts at index 17 and is 9 characters long, so the end is 26, exclusive
            // as the span methods expect.
            val endIndex = startIndex + targetText.length
            
            if (startIndex >= 0) {
                // 设置蓝色
                spannableString.setSpan(
                    ForegroundColorSpan(Color.BLUE),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                
                // 设置点击事件
                spannableString.setSpan(
                    object : ClickableSpan() {
                        // Runs when the user taps the span; this only works because a movement
                        // method is set on the TextView below.
                        override fun onClick(widget: View) {
                            openPermissionSettings()
                        }
                    },
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                
                // 设置下划线
                spannableString.setSpan(
                    UnderlineSpan(),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            
            tvContent.text = spannableString
            // LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it
            // onClick would never be called.
            tvContent.movementMethod = LinkMovementMethod.getInstance()
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to setup rich text: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Tries the most specific screen first: the overlay permission page for this package, then the
     * app's details page, then the general application settings list.
     */
    private fun openPermissionSettings() {
        try {
            // 显示提示信息
            android.widget.Toast.makeText(this, "正在打开权限设置...", android.widget.Toast.LENGTH_SHORT).show()
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 直接跳转到悬浮窗权限管理页面
                val permissionIntent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                permissionIntent.data = android.net.Uri.parse("package:$packageName")
                // FLAG_ACTIVITY_NEW_TASK is required because a Service context has no task to
                // start an activity into.
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                
                // 检查是否可以跳转到权限管理页面
                if (permissionIntent.resolveActivity(packageManager) != null) {
                    // Returning here stops the fallbacks below from opening a second settings
                    // screen.
                    startActivity(permissionIntent)
                    return
                }
            }
            
            // 无法直接跳转时，尝试打开应用详情设置
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = android.net.Uri.parse("package:$packageName")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            
            // resolveActivity returns null when no installed activity handles the intent, and the
            // code then moves on to the next fallback.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // 最后尝试打开系统设置
                val fallbackIntent = Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS)
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // This last intent is started without a resolve check. If it fails, the outer
                // catch logs the error and shows its message in a toast.
                startActivity(fallbackIntent)
            }
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to open permission settings: ${e.message}")
            android.widget.Toast.makeText(this, "无法打开权限设置: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Stops any running crosshair service first, then reuses showCrosshairFloatingWindow, which
     * performs its own stop as well. Without the overlay permission that method shows no crosshair,
     * and the buttons and the success toast are left as they are.
     */
    private fun startCrosshair() {
        // 首先停止可能存在的服务
        try {
            val stopIntent = Intent(this, CrosshairFloatingService::class.java)
            stopService(stopIntent)
            Log.d("AppFeaturesFloatingService", "Stopped previous crosshair service")
        } catch (stopException: Exception) {
            Log.d("AppFeaturesFloatingService", "No previous service to stop: ${stopException.message}")
        }
        
        // 开启准星功能
        showCrosshairFloatingWindow(selectedCrosshairType)
        // showCrosshairFloatingWindow returns no result, so this line evaluates the same
        // permission condition again to decide whether to mark the crosshair as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(this)) return
        
        // 更新按钮状态
        updateCrosshairButtonStates(true)
        
        // 显示成功反馈
        android.widget.Toast.makeText(this, "准星已开启", android.widget.Toast.LENGTH_SHORT).show()
        Log.d("AppFeaturesFloatingService", "Crosshair started successfully")
    }
    
    /**
     * Hides through an intent rather than stopService, so the crosshair service receives
     * HIDE_CROSSHAIR. The buttons switch to the off state right after sending, without waiting for
     * that service.
     */
    private fun stopCrosshair() {
        try {
            Log.d("AppFeaturesFloatingService", "Stopping crosshair...")
            
            // 停止准星服务
            val intent = Intent(this, CrosshairFloatingService::class.java)
            // Uses the same action as hideCrosshairFloatingWindow; the difference is the button
            // update and toast that follow.
            intent.action = "HIDE_CROSSHAIR"
            startService(intent)
            
            // 更新按钮状态
            updateCrosshairButtonStates(false)
            
            // 显示成功反馈
            android.widget.Toast.makeText(this, "准星已关闭", android.widget.Toast.LENGTH_SHORT).show()
            Log.d("AppFeaturesFloatingService", "Crosshair stopped successfully")
            
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to stop crosshair: ${e.message}")
            e.printStackTrace()
            android.widget.Toast.makeText(this, "准星关闭失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Keeps the start and stop buttons mutually exclusive: one is enabled at full opacity and the
     * other is disabled at half opacity with a status label.
     */
    private fun updateCrosshairButtonStates(isCrosshairActive: Boolean) {
        try {
            if (isCrosshairActive) {
                // 准星已开启 - 禁用开启按钮，启用关闭按钮
                btnStartZX.isEnabled = false
                btnStartZX.alpha = 0.5f
                btnStartZX.text = "准星已开启"
                
                btnColectZX.isEnabled = true
                btnColectZX.alpha = 1.0f
                btnColectZX.text = "关闭准星"
            } else {
                // 准星未开启 - 启用开启按钮，禁用关闭按钮
                btnStartZX.isEnabled = true
                btnStartZX.alpha = 1.0f
                btnStartZX.text = "开启准星"
                
                btnColectZX.isEnabled = false
                btnColectZX.alpha = 0.5f
                btnColectZX.text = "准星已关闭"
            }
            
            Log.d("AppFeaturesFloatingService", "Button states updated - Crosshair active: $isCrosshairActive")
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to update button states: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * Disables the start button, reads every beautification control into locals and logs them.
     * After a random delay on the main looper it re-enables the button and shows a toast.
     */
    private fun startBeautification() {
        try {
            Log.d("AppFeaturesFloatingService", "Starting beautification process...")
            
            // 禁用开始美化按钮，显示美化中状态
            btnStartbea.isEnabled = false
            // Half opacity together with isEnabled = false marks the button as busy; the
            // completion and error paths set both back.
            btnStartbea.alpha = 0.5f
            btnStartbea.text = "美化中..."
            
            // 获取当前美化设置值
            val autoOptimize = switchAutoOptimize.isChecked
            // selectedItem is read as text, for example "1080P" or "60 FPS", and depends on
            // setupSpinners having set the adapters.
            val resolution = spinnerResolution.selectedItem.toString()
            val frameRate = spinnerFrameRate.selectedItem.toString()
            val antiAliasing = switchAntiAliasing.isChecked
            val shadowEffect = switchShadowEffect.isChecked
            val gpuOptimize = switchGPUOptimize.isChecked
            val quality = seekBarQuality.progress
            val sharpening = seekBarSharpening.progress
            
            Log.d("AppFeaturesFloatingService", "Beautification settings - AutoOptimize: $autoOptimize, Resolution: $resolution, FrameRate: $frameRate, AntiAliasing: $antiAliasing, ShadowEffect: $shadowEffect, GPUOptimize: $gpuOptimize, Quality: $quality, Sharpening: $sharpening, Effect: ${seekBarEffect.progress}")
            
            // 模拟美化过程
            val randomDelay = (1000..2000).random().toLong()
            // (1000..2000).random() includes both ends, so the callback runs between 1 and 2
            // seconds later on the main thread, where views may be changed.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                try {
                    // 美化完成
                    Log.d("AppFeaturesFloatingService", "Beautification completed successfully")
                    
                    // 恢复按钮状态
                    btnStartbea.isEnabled = true
                    btnStartbea.alpha = 1.0f
                    btnStartbea.text = "开始美化"
                    
                    // 显示成功提示
                    android.widget.Toast.makeText(this, "美化成功！", android.widget.Toast.LENGTH_SHORT).show()
                    
                } catch (e: Exception) {
                    Log.e("AppFeaturesFloatingService", "Error in beautification completion: ${e.message}")
                    e.printStackTrace()
                    
                    // 发生错误时恢复按钮状态
                    btnStartbea.isEnabled = true
                    // The button restore is repeated in this catch so that it is re-enabled even
                    // when the completion code throws.
                    btnStartbea.alpha = 1.0f
                    btnStartbea.text = "开始美化"
                    
                    android.widget.Toast.makeText(this, "美化失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
                }
            }, randomDelay)
            
        } catch (e: Exception) {
            Log.e("AppFeaturesFloatingService", "Failed to start beautification: ${e.message}")
            e.printStackTrace()
            
            // 恢复按钮状态
            btnStartbea.isEnabled = true
            // An exception thrown before postDelayed leaves no callback to restore the button, so
            // it is restored here directly.
            btnStartbea.alpha = 1.0f
            btnStartbea.text = "开始美化"
            
            android.widget.Toast.makeText(this, "美化启动失败: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
