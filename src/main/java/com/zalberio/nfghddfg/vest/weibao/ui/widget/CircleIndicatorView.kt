/*
 * Draws a row of rounded bars for a paged view, one bar per page, using the selected paint for the
 * bar at the selected index. setCount stores the page count, hides the view when there is one page
 * or fewer, and asks for a new layout and a redraw. setSelected only redraws. Both onMeasure and
 * onDraw stop early when the count is 1 or less.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CircleIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paintNormal = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE0C6D1.toInt()
        style = Paint.Style.FILL
    }
    private val paintSelected = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        style = Paint.Style.FILL
    }
    
    // 长条形指示点的尺寸
    private val indicatorWidth = 24f * resources.displayMetrics.density
    private val indicatorHeight = 8f * resources.displayMetrics.density
    private val cornerRadius = 4f * resources.displayMetrics.density
    /**
     * All sizes are dp values scaled by screen density, so at density 2 a bar is 48 px wide and
     * the gap is 24 px.
     */
    private val gap = 12f * resources.displayMetrics.density
    private var count = 0
    private var selected = 0

    fun setCount(count: Int) { 
        this.count = count
        // 只有当页面数量大于1时才显示指示器
        visibility = if (count > 1) View.VISIBLE else View.GONE
        requestLayout()
        invalidate() 
    }
    
    /**
     * Position is not range-checked, and a value outside 0 until count highlights no bar.
     */
    fun setSelected(position: Int) { selected = position; invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (count <= 1) {
            setMeasuredDimension(0, 0)
        } else {
            // The size comes only from the count and the parent's measure specs are ignored, so 3
            // pages at density 1 measure 3*24 + 2*12 = 96 px by 8 px.
            val totalWidth = (count * indicatorWidth + (count - 1) * gap).toInt()
            val totalHeight = indicatorHeight.toInt()
            setMeasuredDimension(totalWidth, totalHeight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count <= 1) return
        
        for (i in 0 until count) {
            // Bar i starts one bar-plus-gap step to the right, so at density 1 bar 2 spans x 72 to
            // 96, ending at the measured width.
            val startX = i * (indicatorWidth + gap)
            val rect = RectF(
                startX, 
                0f, 
                startX + indicatorWidth, 
                indicatorHeight
            )
            
            val paint = if (i == selected) paintSelected else paintNormal
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }
    }
}
