/*
 * Robolectric tests of FeaturesPagerAdapter inside a ViewPager2. They check that it supplies six
 * fragments in a fixed order and that each page's view is created once the pager is moved there.
 * They also check that the aiming and agreement pages respond to input, including after the host
 * activity is recreated. Pages are reached by setCurrentItem followed by idling the main looper,
 * which runs the queued fragment work. requireView throws when a fragment has no view, so each
 * successful call proves its page was built.
 */
package com.pridenex.hynzz.addapp

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.pridenex.hynzz.R
import com.pridenex.hynzz.addapp.adapters.FeaturesPagerAdapter
import com.pridenex.hynzz.addapp.fragments.AgreementFragment
import com.pridenex.hynzz.addapp.fragments.AimingFragment
import com.pridenex.hynzz.addapp.fragments.AnnouncementFragment
import com.pridenex.hynzz.addapp.fragments.BeautificationFragment
import com.pridenex.hynzz.addapp.fragments.ScreenRecordFragment
import com.pridenex.hynzz.addapp.fragments.StrategyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A fixed id lets the test find the pager by id. It also lets the recreated activity's pager take
 * the same id as the one it replaces.
 */
private const val PAGER_ID = 0x00FFFF00

/** Builds the pager in onCreate, as a recreated activity does again; its id lies above those that ViewPager2 generates. */
class PagerHostActivity : FragmentActivity() {
    /**
     * Reassigned in every onCreate, so after a recreate this field holds the new activity's
     * adapter.
     */
    lateinit var adapter: FeaturesPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = FeaturesPagerAdapter(this)
        setContentView(ViewPager2(this).also { it.id = PAGER_ID; it.adapter = adapter })
    }
}

@RunWith(RobolectricTestRunner::class)
class FeaturesPagerAdapterTest {

    @Test
    fun sixPagesInOrderWithWorkingAimingAndAgreementPages() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val pager = ViewPager2(activity)
        val adapter = FeaturesPagerAdapter(activity)
        pager.adapter = adapter
        activity.setContentView(pager)
        val expected = listOf(
            ScreenRecordFragment::class.java, AimingFragment::class.java, BeautificationFragment::class.java,
            StrategyFragment::class.java, AnnouncementFragment::class.java, AgreementFragment::class.java
        )
        // Comparing whole lists checks the order and also that itemCount is exactly six.
        assertEquals(expected, (0 until adapter.itemCount).map { adapter.getFragment(it).javaClass })
        // Jumps without smooth scrolling, then idles the looper so the page's fragment is attached
        // before its view is read.
        fun open(page: Int): View {
            pager.setCurrentItem(page, false)
            shadowOf(Looper.getMainLooper()).idle()
            return adapter.getFragment(page).requireView()
        }
        // Visits all six pages in turn; each must yield a view.
        expected.indices.forEach { assertNotNull(open(it)) }

        val aiming = open(1)
        // Setting progress directly must update the label: 40 shows "40px" and, below, 60 shows
        // "60%".
        aiming.findViewById<SeekBar>(R.id.seekBarCrosshairSize).progress = 40
        assertEquals("40px", aiming.findViewById<TextView>(R.id.tvCrosshairSize).text.toString())
        aiming.findViewById<SeekBar>(R.id.seekBarCrosshairTransparency).progress = 60
        assertEquals("60%", aiming.findViewById<TextView>(R.id.tvCrosshairTransparency).text.toString())
        val shapes = listOf(R.id.btnCrosshair1, R.id.btnCrosshair2, R.id.btnCrosshair3, R.id.btnCrosshair4).map { aiming.findViewById<Button>(it) }
        // Selecting shape 1 and then shape 3 must leave only shape 3 highlighted with a #FF404040
        // ColorDrawable. The check on shapes 1, 2 and 4 shows the earlier highlight was cleared,
        // so only one shape is selected at a time.
        shapes[0].performClick()
        shapes[2].performClick()
        assertEquals(Color.parseColor("#FF404040"), (shapes[2].background as ColorDrawable).color)
        listOf(0, 1, 3).forEach { assertFalse(shapes[it].background is ColorDrawable) }

        val agreement = open(5)
        // Each button must show a toast with its own title. The latest toast is read right after
        // each click, so one button's toast cannot pass for another's.
        mapOf(R.id.btnUserAgreement to "用户协议", R.id.btnPrivacyPolicy to "隐私政策", R.id.btnFeedback to "意见反馈", R.id.btnAboutUs to "关于我们")
            .forEach { (id, title) ->
                agreement.findViewById<TextView>(id).performClick()
                assertEquals(title, ShadowToast.getTextOfLatestToast())
            }
    }

    @Test
    fun pagesWorkAgainAfterTheActivityIsRecreated() {
        val controller = Robolectric.buildActivity(PagerHostActivity::class.java).setup()
        // Re-reads controller.get() on every call because recreate replaces the activity, its
        // adapter and its fragments.
        val aiming = { controller.get().adapter.getFragment(1).requireView() }
        controller.get().findViewById<ViewPager2>(PAGER_ID).setCurrentItem(1, false)
        shadowOf(Looper.getMainLooper()).idle()
        aiming().findViewById<SeekBar>(R.id.seekBarCrosshairSize).progress = 40
        // The size was set to 40 before recreating. After it, setting 50 must show "50px", proving
        // the rebuilt aiming page has working listeners on its new view.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        aiming().findViewById<SeekBar>(R.id.seekBarCrosshairSize).progress = 50
        assertEquals("50px", aiming().findViewById<TextView>(R.id.tvCrosshairSize).text.toString())
    }
}
