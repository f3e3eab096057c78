/*
 * Custom tab that draws its label one character per line, as a vertical stack centred in the view.
 * Selection changes both the text colour (gold when selected, white otherwise) and the background
 * drawable, then repaints. setText only repaints. The text size is fixed at 14sp, so it follows
 * the user's font scale.
 */
package com.zalberio.nfghddfg.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.zalberio.nfghddfg.R

class VerticalTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var text: String = ""
    private var selectedState: Boolean = false
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textBounds = Rect()

    init {
        // 设置文字样式
        textPaint.textSize = 14f * resources.displayMetrics.scaledDensity  // 14sp
        textPaint.color = ContextCompat.getColor(context, R.color.white)  // 默认白色
        textPaint.textAlign = Paint.Align.CENTER
    }

    // 设置文本内容
    fun setText(text: String) {
        this.text = text
        invalidate()  // 重绘
    }

    /**
     * Keeps the selection in selectedState instead of passing it to super. The text colour and
     * background are both derived from that field.
     */
    override fun setSelected(selected: Boolean) {
        this.selectedState = selected
        updateTextColor()
        updateBackground()
        invalidate()
    }

    private fun updateTextColor() {
        textPaint.color = if (selectedState) {
            ContextCompat.getColor(context, R.color.gold) // 选中金色
        } else {
            ContextCompat.getColor(context, R.color.white) // 默认白色
        }
    }

    private fun updateBackground() {
        background = if (selectedState) {
            ContextCompat.getDrawable(context, R.mipmap.icon_tab_ver_sel)
        } else {
            ContextCompat.getDrawable(context, R.mipmap.icon_tab_ver_nor)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (text.isEmpty()) return

        // Used with Align.CENTER, so each character is centred horizontally on the view's midline.
        val centerX = width / 2f
        val centerY = height / 2f

        // 单字垂直间距等于文字大小
        val textHeight = textPaint.textSize
        val lineSpacing = textHeight

        // 总高度计算（用于从中心开始绘制）
        val totalHeight = (text.length - 1) * lineSpacing + textHeight
        // Each baseline sits one text size below the top of its line. For example, 3 characters at
        // 28 px in a 200 px tall view give a total of 84, so the baselines fall at 86, 114 and
        // 142.
        var startY = centerY - totalHeight / 2f + textHeight  // baseline 起点

        for (i in text.indices) {
            val char = text[i].toString()
            canvas.drawText(char, centerX, startY + i * lineSpacing, textPaint)
        }
    }
}
