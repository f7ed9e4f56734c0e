/*
 * Persists the apps a user picked. Names and package names go into a JSON array file in internal
 * storage, and each icon is written as a PNG in a sibling folder and referenced by its file name.
 * Every save or removal reads the whole list through loadApps, changes it in memory and rewrites
 * the file through saveAppsToFile. Reads never throw: a missing or unparsable file yields an empty
 * list, and icon loading yields null on any problem. There is one instance per process, reached
 * through getInstance.
 */
package com.pridenex.hynzz.addapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

class AppDataManager private constructor(private val context: Context) {
    
    companion object {
        /**
         * Volatile, so the double-checked locking in getInstance publishes a fully built instance
         * to other threads.
         */
        @Volatile
        private var instance: AppDataManager? = null
        
        fun getInstance(context: Context): AppDataManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // Keeps the application context, so the long-lived singleton never holds
                        // on to the Activity that was passed in.
                        instance = AppDataManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }
    
    private val appsFile by lazy { File(context.filesDir, "added_apps.json") }
    /**
     * Created on first use. Every icon read, write or delete touches this property, so the folder
     * exists before any file in it is opened.
     */
    private val iconsFolder by lazy { 
        val folder = File(context.filesDir, "app_icons")
        if (!folder.exists()) {
            folder.mkdirs()
        }
        folder
    }
    
    /**
     * 保存应用到本地
     */
    fun saveApp(appInfo: AppInfo): Boolean {
        return try {
            android.util.Log.d("AppDataManager", "Saving app: ${appInfo.name} (${appInfo.packageName})")
            
            // 保存应用图标
            val iconFileName = saveAppIcon(appInfo)
            android.util.Log.d("AppDataManager", "Icon saved with filename: $iconFileName")
            
            // 获取现有应用列表
            val existingApps = loadApps().toMutableList()
            // existingApps is empty both when the file is missing and when it cannot be parsed, so
            // a save after a parse failure rewrites the file with only this app.
            android.util.Log.d("AppDataManager", "Found ${existingApps.size} existing apps")
            
            // 检查是否已存在，如果存在则更新
            val existingIndex = existingApps.indexOfFirst { it.packageName == appInfo.packageName }
            // iconFileName is null when the icon could not be written; the entry is still saved,
            // just without an icon.
            val newAppData = SavedAppInfo(
                name = appInfo.name,
                packageName = appInfo.packageName,
                iconFileName = iconFileName
            )
            
            // Package name is the key. Saving a package that is already listed replaces that entry
            // in place and keeps its position, so this method never adds a duplicate; the old
            // icon file is deleted.
            if (existingIndex >= 0) {
                existingApps[existingIndex].iconFileName?.takeIf { it != iconFileName }?.let { File(iconsFolder, it).delete() }
                existingApps[existingIndex] = newAppData
                android.util.Log.d("AppDataManager", "Updated existing app: ${appInfo.name}")
            } else {
                existingApps.add(newAppData)
                android.util.Log.d("AppDataManager", "Added new app: ${appInfo.name}")
            }
            
            // 保存到文件
            saveAppsToFile(existingApps)
            android.util.Log.d("AppDataManager", "Successfully saved app: ${appInfo.name}")
            
            true
        } catch (e: Exception) {
            android.util.Log.e("AppDataManager", "Failed to save app: ${e.message}", e)
            false
        }
    }
    
    /**
     * 保存应用图标
     */
    private fun saveAppIcon(appInfo: AppInfo): String? {
        return try {
            android.util.Log.d("AppDataManager", "Saving icon for app: ${appInfo.name}")
            
            val drawable = appInfo.icon
            if (drawable == null) {
                android.util.Log.w("AppDataManager", "App icon is null for: ${appInfo.name}")
                return null
            }
            
            // Names take the form <package>_<millis>.png, so each save of the same app writes a
            // new file rather than overwriting the previous one.
            val iconFileName = "${appInfo.packageName}_${System.currentTimeMillis()}.png"
            val iconFile = File(iconsFolder, iconFileName)
            android.util.Log.d("AppDataManager", "Icon file path: ${iconFile.absolutePath}")
            
            val bitmap = drawableToBitmap(drawable)
            android.util.Log.d("AppDataManager", "Converted to bitmap: ${bitmap.width}x${bitmap.height}")
            
            val outputStream = FileOutputStream(iconFile)
            // Lossless PNG; compress returns false when the bitmap cannot be encoded, which
            // becomes a null file name.
            val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            outputStream.close()
            
            if (success) {
                android.util.Log.d("AppDataManager", "Icon saved successfully: $iconFileName")
                iconFileName
            } else {
                android.util.Log.w("AppDataManager", "Failed to compress bitmap to file: $iconFileName")
                android.util.Log.w("AppDataManager", "App icon is null for: ${appInfo.name}")
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("AppDataManager", "Failed to save icon: ${e.message}", e)
            null
        }
    }
    
    /**
     * 加载所有应用
     */
    fun loadApps(): List<SavedAppInfo> {
        return try {
            android.util.Log.d("AppDataManager", "Loading apps from file: ${appsFile.absolutePath}")
            
            if (!appsFile.exists()) {
                android.util.Log.d("AppDataManager", "Apps file does not exist, returning empty list")
                return emptyList()
            }
            
            val jsonString = appsFile.readText()
            android.util.Log.d("AppDataManager", "Read JSON string: $jsonString")
            
            val jsonArray = JSONArray(jsonString)
            val apps = mutableListOf<SavedAppInfo>()
            
            // A single element missing name or packageName throws, and the catch below then
            // discards the whole list.
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                // A null iconFileName written by saveAppsToFile leaves the key out, because
                // JSONObject.put with null removes it. optString then returns the null fallback,
                // and an empty string is also turned into null.
                val app = SavedAppInfo(
                    name = jsonObject.getString("name"),
                    packageName = jsonObject.getString("packageName"),
                    iconFileName = jsonObject.optString("iconFileName", null)?.takeIf { it.isNotEmpty() }
                )
                apps.add(app)
                android.util.Log.d("AppDataManager", "Loaded app: ${app.name} (${app.packageName})")
            }
            
            android.util.Log.d("AppDataManager", "Loaded ${apps.size} apps total")
            apps
        } catch (e: Exception) {
            android.util.Log.e("AppDataManager", "Failed to load apps: ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * 加载应用图标
     */
    fun loadAppIcon(iconFileName: String?): Drawable? {
        return try {
            android.util.Log.d("AppDataManager", "Loading icon: $iconFileName")
            
            if (iconFileName == null) {
                android.util.Log.w("AppDataManager", "Icon filename is null")
                return null
            }
            
            // Resolved inside the icons folder; an unknown name or a deleted file returns null
            // instead of throwing.
            val iconFile = File(iconsFolder, iconFileName)
            android.util.Log.d("AppDataManager", "Icon file path: ${iconFile.absolutePath}")
            android.util.Log.d("AppDataManager", "Icon file exists: ${iconFile.exists()}")
            
            if (!iconFile.exists()) {
                android.util.Log.w("AppDataManager", "Icon file does not exist: $iconFileName")
                return null
            }
            
            // decodeFile returns null for unreadable or non-image content, which the else branch
            // handles.
            val bitmap = BitmapFactory.decodeFile(iconFile.absolutePath)
            if (bitmap != null) {
                android.util.Log.d("AppDataManager", "Icon loaded successfully: ${bitmap.width}x${bitmap.height}")
                BitmapDrawable(context.resources, bitmap)
            } else {
                android.util.Log.w("AppDataManager", "Failed to decode bitmap from file: $iconFileName")
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("AppDataManager", "Failed to load icon: ${e.message}", e)
            null
        }
    }
    
    /**
     * 删除应用
     */
    fun removeApp(packageName: String): Boolean {
        return try {
            val apps = loadApps().toMutableList()
            // find takes the first match only to delete its icon; removeAll then drops every entry
            // with this package.
            val app = apps.find { it.packageName == packageName }
            
            if (app != null) {
                // 删除图标文件
                if (app.iconFileName != null) {
                    val iconFile = File(iconsFolder, app.iconFileName)
                    if (iconFile.exists()) {
                        iconFile.delete()
                    }
                }
                
                // 从列表中移除
                apps.removeAll { it.packageName == packageName }
                saveAppsToFile(apps)
                
                android.util.Log.d("AppDataManager", "Removed app: $packageName")
                true
            } else {
                android.util.Log.w("AppDataManager", "App not found: $packageName")
                // false means the package was not in the list, and nothing is written.
                false
            }
        } catch (e: Exception) {
            android.util.Log.e("AppDataManager", "Failed to remove app: ${e.message}", e)
            false
        }
    }
    
    /**
     * 保存应用列表到文件
     */
    private fun saveAppsToFile(apps: List<SavedAppInfo>) {
        // Not wrapped in try, so IO or JSON errors propagate to saveApp or removeApp, which turn
        // them into false.
        val jsonArray = JSONArray()
        apps.forEach { app ->
            val jsonObject = JSONObject().apply {
                put("name", app.name)
                put("packageName", app.packageName)
                put("iconFileName", app.iconFileName)
            }
            jsonArray.put(jsonObject)
        }
        val jsonString = jsonArray.toString()
        android.util.Log.d("AppDataManager", "Saving JSON to file: $jsonString")
        // writeText replaces the whole file in UTF-8, matching readText in loadApps.
        appsFile.writeText(jsonString)
        android.util.Log.d("AppDataManager", "Saved ${apps.size} apps to file: ${appsFile.absolutePath}")
    }
    
    /**
     * Drawable转Bitmap
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Drawables without an intrinsic size report -1, which makes createBitmap throw; the catch
        // in saveAppIcon then returns null.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Bounds span the whole bitmap, so the drawable is scaled to fill it.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
