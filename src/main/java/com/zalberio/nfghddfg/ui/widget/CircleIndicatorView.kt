/*
 * Draws a row of rounded-bar page indicators, one per item, with the selected bar in white and the
 * others in a muted tint. setCount sets the number of bars and hides the view when there are zero
 * or one items, and setSelected only triggers a repaint. onMeasure and onDraw use the same bar
 * width, height and gap, so the measured size matches the row that is painted from the left edge.
 */
package com.zalberio.nfghddfg.ui.widget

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

    private var count = 0
    private var selected = 0

    private val paintNormal = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE0C6D1.toInt()  // 普通色
        style = Paint.Style.FILL
    }

    private val paintSelected = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()  // 白色突出
        style = Paint.Style.FILL
    }

    // 宽扁的圆角矩形指示器
    private val indicatorWidth = 24f * resources.displayMetrics.density
    private val indicatorHeight = 8f * resources.displayMetrics.density
    private val cornerRadius = 4f * resources.displayMetrics.density // 圆边
    private val gap = 12f * resources.displayMetrics.density

    fun setCount(count: Int) {
        this.count = count
        visibility = if (count <= 1) View.GONE else View.VISIBLE
        // The measured width depends on count, so a new layout pass is needed in addition to the
        // redraw.
        requestLayout()
        invalidate()
    }

    fun setSelected(position: Int) {
        // The position is not range-checked, so a value outside 0 until count leaves every bar in
        // the normal colour.
        selected = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (count <= 1) {
            setMeasuredDimension(0, 0)
            return
        }
        // The parent's measure specs are ignored. For example, with 3 items at density 2 the row
        // is 3*48 + 2*24 = 192 px wide and 16 px high.
        val totalWidth = count * indicatorWidth + (count - 1) * gap
        setMeasuredDimension(totalWidth.toInt(), indicatorHeight.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count <= 1) return

        var left = 0f
        for (i in 0 until count) {
            val right = left + indicatorWidth
            val rect = RectF(left, 0f, right, indicatorHeight)
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, if (i == selected) paintSelected else paintNormal)
            left = right + gap
        }
    }
}
