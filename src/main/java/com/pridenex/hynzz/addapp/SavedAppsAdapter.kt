/*
 * Shows saved apps as RecyclerView rows with name, package name and a stored icon, and lets each
 * row remove its app from storage. The adapter works on its own mutable copy of the list, while an
 * AppDataManager handed in through setAppDataManager supplies the icons and performs removal.
 * Until a manager is set, rows show the launcher icon and remove taps do nothing. When the manager
 * reports a successful removal, the row is dropped from the copy and only that position is
 * notified.
 */
package com.pridenex.hynzz.addapp

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridenex.hynzz.R

/**
 * Binds saved app entries to rows and passes every row tap to onAppClick. Row order and count
 * follow the apps list, less the rows that the remove button takes out.
 */
class SavedAppsAdapter(
    apps: List<SavedAppInfo>,
    private val onAppClick: (SavedAppInfo) -> Unit
) : RecyclerView.Adapter<SavedAppsAdapter.SavedAppViewHolder>() {

    /**
     * toMutableList makes a new list, so removing rows never changes the list the caller passed
     * in.
     */
    private val apps = apps.toMutableList()

    private var appDataManager: AppDataManager? = null

    /**
     * bind reads the manager when a row is bound, so rows bound before this call keep the null
     * manager until they are bound again.
     */
    fun setAppDataManager(manager: AppDataManager) {
        this.appDataManager = manager
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SavedAppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_saved_app, parent, false)
        return SavedAppViewHolder(view)
    }

    override fun onBindViewHolder(holder: SavedAppViewHolder, position: Int) {
        holder.bind(apps[position], appDataManager, onAppClick)
    }

    override fun getItemCount(): Int = apps.size

    inner class SavedAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAppIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        private val tvAppName: TextView = itemView.findViewById(R.id.tv_app_name)
        private val tvPackageName: TextView = itemView.findViewById(R.id.tv_package_name)
        private val btnRemove: TextView = itemView.findViewById(R.id.btn_remove)

        fun bind(app: SavedAppInfo, appDataManager: AppDataManager?, onAppClick: (SavedAppInfo) -> Unit) {
            tvAppName.text = app.name
            tvPackageName.text = app.packageName
            
            // 使用AppDataManager加载存储的图标
            appDataManager?.let { manager ->
                val icon = manager.loadAppIcon(app.iconFileName)
                // A null icon, for example when no stored file is found, falls back to the
                // launcher icon so a recycled row never keeps the previous app's image.
                if (icon != null) {
                    ivAppIcon.setImageDrawable(icon)
                } else {
                    ivAppIcon.setImageResource(R.mipmap.ic_launcher)
                }
            } ?: run {
                ivAppIcon.setImageResource(R.mipmap.ic_launcher)
            }

            // Listeners are set again on every bind because holders are recycled and must point at
            // the app now shown.
            itemView.setOnClickListener {
                onAppClick(app)
            }

            // Remove button functionality
            btnRemove.setOnClickListener {
                appDataManager?.let { manager ->
                    val removed = manager.removeApp(app.packageName)
                    if (removed) {
                        // The position is looked up at tap time because earlier removals shift
                        // rows after this one was bound.
                        val position = apps.indexOf(app)
                        apps.removeAt(position)
                        notifyItemRemoved(position)
                        Log.d("SavedAppsAdapter", "App removed: ${app.name}")
                    } else {
                        Log.w("SavedAppsAdapter", "Failed to remove app: ${app.name}")
                    }
                }
            }
        }
    }
}
