/*
 * A horizontal scroll container that decides when to take a touch gesture away from its children.
 * Callers register SeekBars and ScrollViews. A touch whose current point lies inside any of them
 * is left to that child, both on the first down and on every later move. Other gestures are taken
 * once horizontal travel from the down point beats the vertical travel and exceeds 10 px. Scroll
 * position changes are passed to an optional listener after the base class handles them.
 */
package com.pridenex.hynzz.addapp

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.SeekBar

class CustomHorizontalScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {
    
    /**
     * Both lists are empty until the setters run, so until then only the movement test decides.
     * The setters keep the list reference they are given.
     */
    private var seekBars: List<SeekBar> = emptyList()
    private var scrollViews: List<ScrollView> = emptyList()
    /**
     * Written on ACTION_DOWN and read on each ACTION_MOVE, so the distances are measured from the
     * first touch point and not from the previous move.
     */
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    
    fun setSeekBars(seekBars: List<SeekBar>) {
        this.seekBars = seekBars
    }
    
    fun setScrollViews(scrollViews: List<ScrollView>) {
        this.scrollViews = scrollViews
    }
    
    // 添加滚动监听器
    private var onScrollChangedListener: OnScrollChangedListener? = null
    
    interface OnScrollChangedListener {
        fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
    }
    
    fun setOnScrollChangedListener(listener: OnScrollChangedListener?) {
        this.onScrollChangedListener = listener
    }
    
    /**
     * Returning true takes the rest of the gesture for this view's own scrolling. Returning false
     * lets the child keep it, and the checks run again on the next event. So the ScrollView and
     * SeekBar tests are repeated for moves as well as downs.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Lets HorizontalScrollView note the pointer too, so it can scroll once it takes over.
                super.onInterceptTouchEvent(ev)
                // 记录初始触摸位置
                initialTouchX = ev.x
                initialTouchY = ev.y
                Log.d("CustomHorizontalScrollView", "Touch started at: ($initialTouchX, $initialTouchY)")
                
                // 首先检查是否在ScrollView上
                for (scrollView in scrollViews) {
                    if (isPointInView(scrollView, ev.x, ev.y)) {
                        Log.d("CustomHorizontalScrollView", "Touch in ScrollView, not intercepting")
                        return false
                    }
                }
                
                // 检查是否在任何SeekBar上
                for (seekBar in seekBars) {
                    if (isPointInView(seekBar, ev.x, ev.y)) {
                        Log.d("CustomHorizontalScrollView", "Touch in SeekBar, not intercepting")
                        return false
                    }
                }
            }
            
            MotionEvent.ACTION_MOVE -> {
                // These are distances from the down point, so they grow across several small moves
                // until a threshold is reached.
                val deltaX = Math.abs(ev.x - initialTouchX)
                val deltaY = Math.abs(ev.y - initialTouchY)
                
                // 如果移动距离太小，不拦截
                if (deltaX < 3f && deltaY < 3f) {
                    return false
                }
                
                // 首先检查是否在ScrollView上
                for (scrollView in scrollViews) {
                    if (isPointInView(scrollView, ev.x, ev.y)) {
                        Log.d("CustomHorizontalScrollView", "Move in ScrollView, not intercepting")
                        return false
                    }
                }
                
                // 检查是否在任何SeekBar上
                for (seekBar in seekBars) {
                    if (isPointInView(seekBar, ev.x, ev.y)) {
                        Log.d("CustomHorizontalScrollView", "Move in SeekBar, not intercepting")
                        return false
                    }
                }
                
                // 优先检测水平滚动
                if (deltaX > deltaY && deltaX > 10f) {
                    Log.d("CustomHorizontalScrollView", "Horizontal scroll detected, intercepting")
                    return true
                }
                
                // 如果垂直移动更明显，不拦截
                if (deltaY > deltaX && deltaY > 10f) {
                    Log.d("CustomHorizontalScrollView", "Vertical scroll detected, not intercepting")
                    return false
                }
            }
            
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                Log.d("CustomHorizontalScrollView", "Touch ended")
                return false
            }
        }
        
        return false
    }
    
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Runs after super, so the listener sees the scroll already applied.
        onScrollChangedListener?.onScrollChanged(l, t, oldl, oldt)
    }
    
    /**
     * The touch point is relative to this view and the child's position is relative to the window,
     * so both are brought into window coordinates first. The bounds are inclusive on every side.
     * For example, with this view at window (0,200) a touch at (50,30) becomes (50,230). A SeekBar
     * at (20,220) that is 100x40 covers 20 to 120 and 220 to 260, so the touch counts as inside.
     */
    private fun isPointInView(view: View, x: Float, y: Float): Boolean {
        try {
            // 触摸坐标相对于本视图，转换为窗口坐标后再与子视图比较
            val ownLocation = IntArray(2)
            getLocationInWindow(ownLocation)
            val windowX = x + ownLocation[0]
            val windowY = y + ownLocation[1]
            
            val location = IntArray(2)
            view.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            val right = left + view.width
            val bottom = top + view.height
            
            val inView = windowX >= left && windowX <= right && windowY >= top && windowY <= bottom
            Log.d("CustomHorizontalScrollView", "Point ($windowX, $windowY) in view ${view.javaClass.simpleName}: $inView (bounds: $left,$top,$right,$bottom)")
            return inView
        } catch (e: Exception) {
            Log.e("CustomHorizontalScrollView", "Error checking point in view: ${e.message}")
            
            // 替代方法：使用getHitRect
            try {
                // getHitRect gives the child's bounds in its parent's coordinates, and these are
                // compared with the untranslated touch point.
                val rect = Rect()
                view.getHitRect(rect)
                return rect.contains(x.toInt(), y.toInt())
            } catch (e2: Exception) {
                Log.e("CustomHorizontalScrollView", "Fallback hit test failed: ${e2.message}")
                return false
            }
        }
    }
}
