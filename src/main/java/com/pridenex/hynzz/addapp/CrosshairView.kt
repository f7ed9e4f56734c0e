/*
 * Loads one of five mipmap images chosen by an integer type and draws it in the middle of the
 * view, tinted by a colour filter and faded by an alpha taken from a percentage. The constructor
 * loads the bitmap first and then applies the starting colour, so the paint is ready before the
 * first draw. The size, colour and transparency can change later through the update methods. Each
 * one stores the new value, adjusts the shared paint where needed, and calls invalidate so that
 * onDraw redraws with it.
 */
package com.pridenex.hynzz.addapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.Log
import android.view.View

/**
 * Draws one mipmap image picked by type, scaled so its longer side is size pixels and centred in
 * the view. Colour and transparency go through the shared paint, the constructor's colour too.
 */
class CrosshairView(
    context: Context,
    private var type: Int,
    private var size: Int,
    private var color: Int,
    private var transparency: Int
) : View(context) {
    
    /**
     * The percentage becomes an alpha in integer arithmetic, multiplying before dividing. For
     * example, 50 gives 12750 / 100 = 127, 100 gives 255 and 0 gives 0.
     */
    private val paint = Paint().apply {
        isAntiAlias = true
        alpha = (255 * transparency / 100)
    }
    
    /**
     * Stays null if no resource matches or decoding throws, and onDraw then only logs.
     */
    private var crosshairBitmap: Bitmap? = null
    
    /**
     * updateColor comes after loading and also calls invalidate, which is harmless before the view
     * is attached.
     */
    init {
        // 设置背景透明
        setBackgroundColor(Color.TRANSPARENT)
        
        // 加载准星图片
        loadCrosshairImage()
        updateColor(color)
    }
    
    private fun loadCrosshairImage() {
        try {
            // Types 0 to 4 map to zx1 to zx5, and any other value falls back to zx1. getIdentifier
            // returns 0 when no resource of that name exists.
            val resourceId = when (type) {
                0 -> context.resources.getIdentifier("zx1", "mipmap", context.packageName)
                1 -> context.resources.getIdentifier("zx2", "mipmap", context.packageName)
                2 -> context.resources.getIdentifier("zx3", "mipmap", context.packageName)
                3 -> context.resources.getIdentifier("zx4", "mipmap", context.packageName)
                4 -> context.resources.getIdentifier("zx5", "mipmap", context.packageName)
                else -> context.resources.getIdentifier("zx1", "mipmap", context.packageName)
            }
            
            if (resourceId != 0) {
                // The bitmap keeps its natural pixel size here, and onDraw does all the scaling.
                crosshairBitmap = BitmapFactory.decodeResource(context.resources, resourceId)
                Log.d("CrosshairView", "Loaded crosshair image for type=$type, resourceId=$resourceId")
            } else {
                Log.e("CrosshairView", "Failed to find resource for type=$type")
            }
        } catch (e: Exception) {
            Log.e("CrosshairView", "Failed to load crosshair image: ${e.message}")
            e.printStackTrace()
        }
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        Log.d("CrosshairView", "onDraw called - width=$width, height=$height, type=$type, size=$size")
        
        // Before layout both dimensions are 0, so there is no centre to draw around yet.
        if (width <= 0 || height <= 0) {
            Log.e("CrosshairView", "Invalid dimensions: width=$width, height=$height")
            return
        }
        
        val centerX = width / 2f
        val centerY = height / 2f
        
        // 绘制准星图片
        crosshairBitmap?.let { bitmap ->
            // 计算缩放比例
            val bitmapSize = maxOf(bitmap.width, bitmap.height)
            // The image is scaled by its longer side. For example, a 200x100 bitmap with size 60
            // gives scale 0.3 and a 60x30 image. In a 300x300 view that image lands at left 120,
            // top 135.
            val scale = size.toFloat() / bitmapSize
            
            // 计算绘制位置（居中）
            val drawWidth = bitmap.width * scale
            val drawHeight = bitmap.height * scale
            val left = centerX - drawWidth / 2
            val top = centerY - drawHeight / 2
            
            Log.d("CrosshairView", "Drawing crosshair image: type=$type, size=$size, scale=$scale, bitmapSize=${bitmap.width}x${bitmap.height}, scaledSize=${drawWidth}x${drawHeight}, position=($left, $top)")
            
            // 设置透明度
            paint.alpha = (255 * transparency / 100)
            
            // 绘制图片
            val dstRect = RectF(left, top, left + drawWidth, top + drawHeight)
            
            // 设置抗锯齿和滤镜
            paint.isFilterBitmap = true
            
            // 验证颜色过滤器是否正确设置
            val colorFilter = paint.colorFilter
            if (colorFilter != null) {
                Log.d("CrosshairView", "Applying color filter: $colorFilter")
            }
            
            // A null source rect draws the whole bitmap stretched into dstRect. The paint supplies
            // the alpha and whatever colour filter updateColor last set.
            canvas.drawBitmap(bitmap, null, dstRect, paint)
        } ?: run {
            Log.e("CrosshairView", "Crosshair bitmap is null for type=$type")
        }
        
        Log.d("CrosshairView", "Finished drawing crosshair")
    }
    
    /**
     * Only the drawn image changes, not the view's measured size, so an image larger than the view
     * is cut off at its edges.
     */
    fun updateSize(newSize: Int) {
        size = newSize
        invalidate()
    }
    
    /**
     * White removes the filter, so the image shows its own colours. Any other colour goes through
     * SRC_ATOP, which paints that colour wherever the image has pixels and keeps the image's own
     * alpha, so transparent areas stay clear. The MULTIPLY and ColorMatrix branches run only if
     * the step before them throws.
     */
    fun updateColor(newColor: Int) {
        color = newColor
        Log.d("CrosshairView", "Updating color to: $newColor")
        // 应用颜色滤镜到图片
        try {
            if (newColor == Color.WHITE) {
                // 白色时清除颜色滤镜
                paint.colorFilter = null
                Log.d("CrosshairView", "Cleared color filter for white")
            } else {
                // 使用 SRC_ATOP 模式，这样只会改变图片的颜色部分，保留透明区域
                paint.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_ATOP)
                Log.d("CrosshairView", "Applied color filter: $newColor")
            }
            
            // 强制刷新视图
            invalidate()
            Log.d("CrosshairView", "Color updated successfully")
        } catch (e: Exception) {
            Log.e("CrosshairView", "Failed to update color: ${e.message}")
            e.printStackTrace()
            // 如果 SRC_ATOP 失败，尝试使用 MULTIPLY 模式作为后备方案
            try {
                paint.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.MULTIPLY)
                invalidate()
                Log.d("CrosshairView", "Applied fallback color filter with MULTIPLY mode")
            } catch (e2: Exception) {
                Log.e("CrosshairView", "Fallback color update also failed: ${e2.message}")
                // 如果两种模式都失败，尝试使用 ColorMatrix 方式
                try {
                    val colorMatrix = ColorMatrix()
                    val red = Color.red(newColor) / 255f
                    val green = Color.green(newColor) / 255f
                    val blue = Color.blue(newColor) / 255f
                    
                    // Each output channel is the input channel times the colour's component. For
                    // example, a colour with red 255 and green 128 keeps red at full strength and
                    // scales green by about 0.5. Alpha passes through unchanged.
                    colorMatrix.set(floatArrayOf(
                        red, 0f, 0f, 0f, 0f,
                        0f, green, 0f, 0f, 0f,
                        0f, 0f, blue, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f
                    ))
                    paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
                    invalidate()
                    Log.d("CrosshairView", "Applied ColorMatrix fallback")
                } catch (e3: Exception) {
                    Log.e("CrosshairView", "ColorMatrix fallback also failed: ${e3.message}")
                }
            }
        }
    }
    
    fun updateTransparency(newTransparency: Int) {
        transparency = newTransparency
        // Sets the paint at once; onDraw would set the same value again anyway.
        paint.alpha = (255 * transparency / 100)
        invalidate()
    }
}
