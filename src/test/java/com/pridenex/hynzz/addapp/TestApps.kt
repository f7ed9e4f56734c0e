package com.pridenex.hynzz.addapp

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import org.robolectric.RuntimeEnvironment

/**
 * AppDataManager keeps one instance per process, which would outlive each test's application and
 * its files folder; tests start from a fresh one.
 */
fun freshAppDataManager(): AppDataManager {
    AppDataManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return AppDataManager.getInstance(RuntimeEnvironment.getApplication())
}

fun iconOfSize(width: Int, height: Int) =
    BitmapDrawable(RuntimeEnvironment.getApplication().resources, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
