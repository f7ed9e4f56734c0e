/*
 * Adapts a fixed mixed list for a RecyclerView, in which String entries render as an "add app"
 * tile and SavedAppInfo entries render as saved-app tiles. getItemViewType picks the type from
 * each item's class, onCreateViewHolder inflates the matching layout, and onBindViewHolder passes
 * each holder its click callback. Icons for saved apps come from an optional AppDataManager, which
 * should be set before rows are bound; without it the launcher icon is shown.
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
 * Only the class of each item matters; the text of String entries is never read.
 */
class MixedAppsAdapter(
    private val items: List<Any>,
    private val onAddAppClick: () -> Unit,
    private val onAppClick: (SavedAppInfo) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    companion object {
        private const val TYPE_ADD_BUTTON = 0
        private const val TYPE_SAVED_APP = 1
    }
    
    /**
     * Rows bound before this is set keep the launcher icon until they are bound again.
     */
    private var appDataManager: AppDataManager? = null
    
    fun setAppDataManager(manager: AppDataManager) {
        this.appDataManager = manager
    }
    
    /**
     * Items that are neither String nor SavedAppInfo also become add-button rows, so only
     * SavedAppInfo items ever reach the saved-app holder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is String -> TYPE_ADD_BUTTON
            is SavedAppInfo -> TYPE_SAVED_APP
            else -> TYPE_ADD_BUTTON
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ADD_BUTTON -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_add_app_button, parent, false)
                AddButtonViewHolder(view)
            }
            TYPE_SAVED_APP -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_saved_app, parent, false)
                SavedAppViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }
    
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AddButtonViewHolder -> {
                holder.bind(onAddAppClick)
            }
            is SavedAppViewHolder -> {
                // The cast holds because this holder type is created only for positions whose item
                // is a SavedAppInfo.
                val savedApp = items[position] as SavedAppInfo
                holder.bind(savedApp, appDataManager, onAppClick)
            }
        }
    }
    
    override fun getItemCount(): Int = items.size
    
    class AddButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAppIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        private val tvAppName: TextView = itemView.findViewById(R.id.tv_app_name)
        
        fun bind(onClick: () -> Unit) {
            // The icon and text are fixed, and are set again on every bind.
            ivAppIcon.setImageResource(R.mipmap.first_add) // 设置为第一次添加图标
            tvAppName.text = "添加应用" // 第一次添加应用文本
            
            // 设置点击事件
            itemView.setOnClickListener {
                onClick()
            }
        }
    }
    
    class SavedAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAppIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        private val tvAppName: TextView = itemView.findViewById(R.id.tv_app_name)
        
        fun bind(app: SavedAppInfo, appDataManager: AppDataManager?, onAppClick: (SavedAppInfo) -> Unit) {
            tvAppName.text = app.name
            
            // 加载应用图标
            appDataManager?.let { manager ->
                val icon = manager.loadAppIcon(app.iconFileName)
                if (icon != null) {
                    ivAppIcon.setImageDrawable(icon)
                    Log.d("MixedAppsAdapter", "Loaded icon for app: ${app.name}")
                } else {
                    ivAppIcon.setImageResource(R.mipmap.ic_launcher)
                    Log.w("MixedAppsAdapter", "Failed to load icon for app: ${app.name}")
                }
            } ?: run {
                ivAppIcon.setImageResource(R.mipmap.ic_launcher)
                Log.w("MixedAppsAdapter", "No app data manager available")
            }
            
            // 设置点击事件
            itemView.setOnClickListener {
                onAppClick(app)
            }
        }
    }
}
