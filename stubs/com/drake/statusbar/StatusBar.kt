/*
 * Stand-in for the status-bar library (com.drake.statusbar), which no registry here serves. Only
 * the members the app calls, done on the activity's window.
 */
package com.drake.statusbar

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Lays the content under a status bar of color (0 is transparent), with dark or light icons. */
fun Activity.immersive(color: Int = 0, darkMode: Boolean? = null) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    statusBarColor(color)
    darkMode?.let { darkMode(it) }
}

fun Activity.statusBarColor(color: Int) {
    window.statusBarColor = color
}

/** Dark status bar icons when darkMode is true, light ones when false. */
fun Activity.darkMode(darkMode: Boolean = true) {
    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = darkMode
}
