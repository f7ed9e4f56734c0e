/*
 * Each row is built from item_app_list and filled by AppViewHolder.bind, which reads the icon and
 * name and routes taps to the callback. getItemCount and onBindViewHolder use the same list, so
 * positions always index within it.
 */
package com.pridenex.hynzz.addapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridenex.hynzz.R

/**
 * Binds installed apps to rows with their icon and name, and passes every row tap to onAppClick.
 */
class AppListAdapter(
    private val apps: List<AppInfo>,
    private val onAppClick: (AppInfo) -> Unit
) : RecyclerView.Adapter<AppListAdapter.AppViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params resolve against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_list, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bind(apps[position], onAppClick)
    }

    override fun getItemCount(): Int = apps.size

    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAppIcon: ImageView = itemView.findViewById(R.id.iv_app_icon)
        private val tvAppName: TextView = itemView.findViewById(R.id.tv_app_name)

        fun bind(app: AppInfo, onAppClick: (AppInfo) -> Unit) {
            // A null icon, as after a Parcel round trip, clears the image, so a reused row never
            // keeps the previous app's icon.
            ivAppIcon.setImageDrawable(app.icon)
            tvAppName.text = app.name
            // The listener is replaced on every bind, so a recycled row reports the app it now
            // shows, not the one it was first bound to.
            itemView.setOnClickListener {
                onAppClick(app)
            }
        }
    }
}
