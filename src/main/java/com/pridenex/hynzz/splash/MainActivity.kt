/*
 * The home behind the activation gate: an add tile followed by the saved apps. The tile opens
 * AddAppActivity, and a saved app opens its feature panel. The list is read again on every resume.
 */
package com.pridenex.hynzz.splash

import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.pridenex.hynzz.R
import com.pridenex.hynzz.addapp.AddAppActivity
import com.pridenex.hynzz.addapp.AppDataManager
import com.pridenex.hynzz.addapp.AppFeaturesFloatingService
import com.pridenex.hynzz.addapp.AppInfo
import com.pridenex.hynzz.addapp.MixedAppsAdapter
import com.pridenex.hynzz.addapp.SavedAppInfo
import com.pridenex.hynzz.base.EngineActivity
import com.pridenex.hynzz.databinding.ActivityMainBinding

class MainActivity : EngineActivity<ActivityMainBinding>(R.layout.activity_main) {
    private val appDataManager by lazy { AppDataManager.getInstance(this) }

    override fun initView() {
        binding.recyclerViewSavedApps.layoutManager = LinearLayoutManager(this)
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        // The String entry renders as the add tile.
        val items: List<Any> = listOf<Any>("add") + appDataManager.loadApps()
        binding.recyclerViewSavedApps.adapter = MixedAppsAdapter(items, {
            startActivity(Intent(this, AddAppActivity::class.java))
        }, { app -> showAppFeatures(app) }).apply { setAppDataManager(appDataManager) }
    }

    private fun showAppFeatures(app: SavedAppInfo) {
        val appInfo = AppInfo(app.name, appDataManager.loadAppIcon(app.iconFileName), app.packageName)
        val intent = Intent(this, AppFeaturesFloatingService::class.java)
        intent.action = "SHOW_APP_FEATURES_FLOATING"
        intent.putExtra("appInfo", appInfo)
        ContextCompat.startForegroundService(this, intent)
    }
}
