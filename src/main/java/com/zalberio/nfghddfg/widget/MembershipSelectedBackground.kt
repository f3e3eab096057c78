/*
 * Paints a fixed rounded-rectangle background in three layers: a dark fill over the whole bounds,
 * then a filled rounded block over the left third in the border color, then a 1.5-pixel stroke
 * around the whole shape. Alpha and color filter calls are forwarded to its three paints.
 */
package com.zalberio.nfghddfg.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class MembershipSelectedBackground(private val context: Context) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val leftAreaPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    
    init {
        borderPaint.style = Paint.Style.STROKE
        // The stroke is centered on an outline at the bounds' edge, so half of its width lies
        // outside the bounds.
        borderPaint.strokeWidth = 1.5f
        borderPaint.color = Color.parseColor("#C6C6EC")
        
        leftAreaPaint.style = Paint.Style.FILL
        leftAreaPaint.color = Color.parseColor("#C6C6EC")
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        val cornerRadius = 12f
        
        // 绘制背景 (#1A1A1A)
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#1A1A1A")
        // Order matters here: the left block and the border paint over this fill. The block is its
        // own round rect, so its right corners are rounded too; with bounds 300 wide it covers x 0
        // to 100.
        canvas.drawRoundRect(0f, 0f, width, height, cornerRadius, cornerRadius, paint)
        
        // 绘制左侧区域，带圆角，从左边缘到宽度1/3的位置
        canvas.drawRoundRect(
            RectF(0f, 0f, width / 3, height),
            cornerRadius,
            cornerRadius,
            leftAreaPaint
        )
        
        // 绘制边框 (#C6C6EC)
        canvas.drawRoundRect(0f, 0f, width, height, cornerRadius, cornerRadius, borderPaint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        borderPaint.alpha = alpha
        leftAreaPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        borderPaint.colorFilter = colorFilter
        leftAreaPaint.colorFilter = colorFilter
    }

    /**
     * Reported as translucent because the pixels outside the rounded corners are left undrawn.
     */
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
