/*
 * Pins down AppDataManager's storage rules. Saving a package that is already stored replaces its
 * entry where it stands and returns true. removeApp reports whether the package was stored. A
 * truncated JSON file reads as an empty list instead of throwing. Icons are stored as PNG files in
 * app_icons and keep their pixel size. A missing or unreadable icon file loads as null.
 */
package com.pridenex.hynzz.addapp

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppDataManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savingAPackageAgainReplacesItInPlaceAndRemoveTellsWhetherItWasThere() {
        val manager = freshAppDataManager()
        assertEquals(emptyList<SavedAppInfo>(), manager.loadApps())
        manager.saveApp(AppInfo("One", null, "com.example.one"))
        manager.saveApp(AppInfo("Two", null, "com.example.two"))
        // "One again" takes the first position that "One" held, instead of moving to the end.
        assertTrue(manager.saveApp(AppInfo("One again", null, "com.example.one")))
        assertEquals(listOf("One again", "Two"), manager.loadApps().map { it.name })

        // Removing an absent package returns false and leaves the list unchanged.
        assertFalse(manager.removeApp("com.example.absent"))
        assertTrue(manager.removeApp("com.example.one"))
        assertEquals(listOf("Two"), manager.loadApps().map { it.name })
    }

    @Test
    fun aCorruptFileLoadsAsAnEmptyList() {
        val manager = freshAppDataManager()
        // Cuts the JSON off mid-object, so parsing fails partway.
        File(app.filesDir, "added_apps.json").writeText("[{\"name\": ")
        assertEquals(emptyList<SavedAppInfo>(), manager.loadApps())
    }

    @Test
    fun iconsAreKeptAsPngFilesAndUnknownOrUndecodableOnesLoadAsNull() {
        val manager = freshAppDataManager()
        // A 24 by 16 icon shows that width and height survive the round trip separately.
        manager.saveApp(AppInfo("Pic", iconOfSize(24, 16), "com.example.pic"))
        val fileName = manager.loadApps().single().iconFileName!!
        assertTrue(fileName.endsWith(".png"))
        val icon = manager.loadAppIcon(fileName)!!
        assertEquals(24, icon.intrinsicWidth)
        assertEquals(16, icon.intrinsicHeight)

        assertNull(manager.loadAppIcon("missing.png"))
        // Non-image bytes go into the same app_icons directory that loadAppIcon reads from.
        File(File(app.filesDir, "app_icons"), "broken.png").writeText("not an image")
        assertNull(manager.loadAppIcon("broken.png"))
    }
}
