/*
 * Lists every installed app that has a launcher entry, sorted by label, and on a tap hands the
 * chosen app to a floating-window foreground service. The list is built into appList, which is the
 * data given to the adapter. A tap first requires overlay permission, then stores the app through
 * AppDataManager, then starts the service with the AppInfo as an extra.
 */
package com.pridenex.hynzz.addapp

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.drake.statusbar.darkMode
import com.drake.statusbar.statusBarColor
import com.drake.tooltip.toast
import com.pridenex.hynzz.R
import com.pridenex.hynzz.base.EngineActivity
import com.pridenex.hynzz.databinding.ActivityAddAppBinding

class AddAppActivity : EngineActivity<ActivityAddAppBinding>(R.layout.activity_add_app) {
    private lateinit var appAdapter: AppListAdapter
    /**
     * Filled by initAppList and passed to AppListAdapter as its data.
     */
    private val appList = mutableListOf<AppInfo>()

    override fun initData() {
        initAppList()
    }

    override fun initView() {
        // 设置状态栏
        statusBarColor(ContextCompat.getColor(this, android.R.color.white))
        darkMode(true)

        // 设置返回按钮
        binding.ivBack.setOnClickListener {
            finish()
        }

        setupRecyclerView()
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        android.util.Log.d("AddAppActivity", "onNewIntent called")
        // setIntent makes later getIntent calls return this newest intent instead of the one that
        // first created the activity.
        setIntent(intent)
    }

    // 初始化应用列表
    private fun initAppList() {
        // Cleared first, so a repeated call rebuilds the list rather than appending to it.
        appList.clear()
        val pm = packageManager
        
        // 查询所有具有启动器 Activity 的应用
        val intent = android.content.Intent(android.content.Intent.ACTION_MAIN, null)
        intent.addCategory(android.content.Intent.CATEGORY_LAUNCHER)
        
        // Returns one entry per launcher activity, with the label and icon of that activity, so an
        // app with two launcher activities appears twice.
        val resolveInfoList = pm.queryIntentActivities(intent, 0)
        
        for (resolveInfo in resolveInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            val appName = resolveInfo.loadLabel(pm).toString()
            val icon = resolveInfo.loadIcon(pm)
            
            val appInfo = AppInfo(appName, icon, packageName)
            
            // 只添加可启动的应用
            if (pm.getLaunchIntentForPackage(packageName) != null) {
                appList.add(appInfo)
            }
        }
        
        // 按名称排序
        if (appList.size > 1) {
            // String comparison is case-sensitive, so a label "Zebra" sorts before "apple"; lists
            // of zero or one entries are left as they are.
            appList.sortBy { it.name }
        }
    }

    private fun setupRecyclerView() {
        appAdapter = AppListAdapter(appList) { appInfo ->
            // 在悬浮窗口中显示应用功能
            showAppFeaturesFloating(appInfo)
        }

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(this@AddAppActivity)
            adapter = appAdapter
        }
    }

    private fun showAppFeaturesFloating(appInfo: AppInfo) {
        android.util.Log.d("AddAppActivity", "Creating AppFeaturesFloating for app: ${appInfo.name}")
        
        try {
            // 检查悬浮窗权限
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                val canDrawOverlays = android.provider.Settings.canDrawOverlays(this)
                // Overlay permission only exists from API 23. When it is missing, the user is sent
                // to the settings screen and nothing is saved or started, so the app must be
                // tapped again after granting it.
                if (!canDrawOverlays) {
                    android.util.Log.d("AddAppActivity", "Need overlay permission")
                    toast("需要悬浮窗权限，请先授权")
                    
                    // 直接跳转到设置页面
                    val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    startActivity(intent)
                    return
                }
            }
            
            // 保存应用数据到本地
            val saved = AppDataManager.getInstance(this).saveApp(appInfo)
            // A failed save only shows a message; the floating service is still started.
            if (saved) {
                android.util.Log.d("AddAppActivity", "App data saved successfully: ${appInfo.name}")
                toast("应用已添加到本地")
            } else {
                android.util.Log.w("AddAppActivity", "Failed to save app data: ${appInfo.name}")
                toast("保存应用数据失败")
            }
            
            // 启动悬浮服务
            val intent = android.content.Intent(this, AppFeaturesFloatingService::class.java)
            intent.action = "SHOW_APP_FEATURES_FLOATING"
            intent.putExtra("appInfo", appInfo)
            
            // Uses startForegroundService on API 26 and above, and startService below that.
            androidx.core.content.ContextCompat.startForegroundService(this, intent)
            
            android.util.Log.d("AddAppActivity", "AppFeaturesFloating started successfully")
            toast("悬浮框已显示")
            
        } catch (e: Exception) {
            android.util.Log.e("AddAppActivity", "Failed to show AppFeaturesFloating: ${e.message}")
            e.printStackTrace()
            toast("悬浮框启动失败: ${e.message}")
        }
    }
}
