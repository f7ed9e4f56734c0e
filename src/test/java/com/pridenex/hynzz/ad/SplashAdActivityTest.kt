/*
 * Exercises the activation gate. A tap on binding.layout opens a dialog whose message names how
 * many ads are still needed, and its confirm button asks AdUtil for a rewarded ad. With AdUtil
 * left real, the count must stay at 3, the activity must stay open and nothing may be started.
 * With requestRewardAd mocked to report success, the count drops from 3 to 1, and the third
 * success starts MainActivity and finishes the gate.
 */
package com.pridenex.hynzz.ad

import android.app.AlertDialog
import android.widget.TextView
import com.pridenex.hynzz.R
import com.pridenex.hynzz.splash.MainActivity
import io.mockk.every
import io.mockk.mockkObject
import io.mockk.unmockkObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SplashAdActivityTest {

    @After
    fun tearDown() {
        // Restores the real AdUtil so the mock from one test does not leak into the next test in
        // the same JVM.
        unmockkObject(AdUtil)
    }

    private fun tapGate(activity: SplashAdActivity): AlertDialog {
        activity.binding.layout.performClick()
        // Returns the most recently shown dialog, so each check needs a fresh tap first.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.message() = findViewById<TextView>(R.id.tv_dialog_msg).text.toString()

    @Test
    fun withoutAnAdTheGateStays() {
        val activity = Robolectric.buildActivity(SplashAdActivity::class.java).setup().get()
        val dialog = tapGate(activity)
        assertTrue(dialog.isShowing)
        // The gate dialog must not be cancelable, so back cannot dismiss it without watching.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("您还未激活此产品，观看3个视频即可激活", dialog.message())

        dialog.findViewById<TextView>(R.id.confirm).performClick()

        assertFalse(dialog.isShowing)
        assertEquals("您还未激活此产品，观看3个视频即可激活", tapGate(activity).message())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun eachWatchedAdCountsDownAndTheLastOpensTheHome() {
        mockkObject(AdUtil)
        // The listener passed as the second argument is called at once, so each ad succeeds inside
        // the confirm click.
        every { AdUtil.requestRewardAd(any(), any()) } answers { secondArg<AdUtil.AdListener>().onSuccess() }
        val activity = Robolectric.buildActivity(SplashAdActivity::class.java).setup().get()

        // Three rounds match SerialConfig.adNum; the home opens only after the third confirm.
        for (left in listOf(3, 2, 1)) {
            val dialog = tapGate(activity)
            assertEquals("您还未激活此产品，观看${left}个视频即可激活", dialog.message())
            assertFalse(activity.isFinishing)
            dialog.findViewById<TextView>(R.id.confirm).performClick()
        }

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
