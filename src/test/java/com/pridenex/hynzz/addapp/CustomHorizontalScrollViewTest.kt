/*
 * Robolectric tests of how CustomHorizontalScrollView decides to take over a touch gesture.
 * scroller() builds a fresh 400×400 scroller, registers its SeekBar through setSeekBars, then
 * measures and lays it out so touch coordinates land on real child bounds. intercepts() sends one
 * synthetic event straight to onInterceptTouchEvent. Every case starts with a new scroller and
 * sends DOWN before MOVE, so no earlier gesture carries over. The last test goes through
 * dispatchTouchEvent instead, so the whole touch path decides whether the content scrolls when the
 * drag begins on a clickable child.
 */
package com.pridenex.hynzz.addapp

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CustomHorizontalScrollViewTest {

    /** A 400×400 scroller whose SeekBar covers its top 50 px; a clickable view 800 px wide fills the rest. */
    private fun scroller(): CustomHorizontalScrollView {
        val context = RuntimeEnvironment.getApplication()
        val scroller = CustomHorizontalScrollView(context)
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val seekBar = SeekBar(context)
        column.addView(seekBar, LinearLayout.LayoutParams(400, 50))
        column.addView(View(context).apply { isClickable = true }, LinearLayout.LayoutParams(800, 350))
        scroller.addView(column)
        // Registering the SeekBar is what the first case relies on: a drag that starts inside its
        // bounds must not be intercepted.
        scroller.setSeekBars(listOf(seekBar))
        // Without measure and layout every child has zero size and no touch would hit the SeekBar
        // or the clickable view. The 800 px child in a 400 px viewport leaves 400 px to scroll.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        scroller.layout(0, 0, 400, 400)
        return scroller
    }

    private fun CustomHorizontalScrollView.intercepts(action: Int, x: Float, y: Float): Boolean {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are equal and metaState is 0; only action and position vary.
        return onInterceptTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun takesOnlyAClearHorizontalDragOutsideItsSeekBars() {
        val onSeekBar = scroller()
        // (20, 20) lies in the SeekBar's top 50 px. The following move of 70 px right and 2 px
        // down is clearly horizontal, yet it is still not taken.
        assertFalse(onSeekBar.intercepts(MotionEvent.ACTION_DOWN, 20f, 20f))
        assertFalse(onSeekBar.intercepts(MotionEvent.ACTION_MOVE, 90f, 22f))

        val vertical = scroller()
        // This start at y = 200 is below the SeekBar. The move of 4 px across and 60 px down is
        // vertical, so it is refused.
        assertFalse(vertical.intercepts(MotionEvent.ACTION_DOWN, 20f, 200f))
        assertFalse(vertical.intercepts(MotionEvent.ACTION_MOVE, 24f, 260f))

        val horizontal = scroller()
        // The same start, then 60 px across and 4 px down, is a clear horizontal drag outside any
        // SeekBar, so the MOVE is intercepted.
        assertFalse(horizontal.intercepts(MotionEvent.ACTION_DOWN, 20f, 200f))
        assertTrue(horizontal.intercepts(MotionEvent.ACTION_MOVE, 80f, 204f))
    }

    @Test
    fun scrollsWhenTheDragStartsOnAClickableChild() {
        val scroller = scroller()
        val now = SystemClock.uptimeMillis()
        // The finger goes x = 300 → 250 → 150 → 100 at y = 200: a 200 px leftward drag that starts
        // on the clickable view.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 100f)
            .forEach { (action, x) -> scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 200f, 0)) }
        // Only the sign is checked, so the exact distance moved does not matter.
        assertTrue(scroller.scrollX > 0)
    }
}
