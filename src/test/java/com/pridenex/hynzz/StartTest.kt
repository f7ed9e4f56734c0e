/*
 * Native graphics mode makes drawing produce real pixels, so the saved picture shows the screen as
 * rendered. The test never names the start activity up front: it takes the class the manifest
 * registers for the launcher intent and only then checks that it is SplashAdActivity.
 */
package com.pridenex.hynzz

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.pridenex.hynzz.ad.SplashAdActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: does the phone's part. It resolves the manifest's launcher activity through the
 * package manager, launches it, prints it and writes a picture of its window to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun launcherOpensTheActivationGate() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single fails when the package declares no launcher activity or more than one.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<Activity>
        // setup drives the activity through create, start, resume and visible, so its window is
        // laid out before it is drawn.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("Started ${activity.javaClass.name}")

        val decor = activity.window.decorView
        // createBitmap throws for a zero width or height, so this step also fails if the decor
        // view was never laid out.
        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        val file = File("target/screens/start.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${file.absolutePath}")

        // The class check comes after the picture is written, so a screenshot exists even when the
        // wrong activity launches.
        assertEquals(SplashAdActivity::class.java, activity.javaClass)
        assertTrue(file.length() > 0)
    }
}
