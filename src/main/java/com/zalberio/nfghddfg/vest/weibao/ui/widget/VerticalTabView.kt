/*
 * Draws a tab label vertically, one character per line, centred in the view. setSelected switches
 * both the text colour and the background drawable between two resources, then redraws. setText
 * only redraws, so the view's size must come from its layout because onMeasure is not overridden.
 * Until setSelected is first called, the text is white and no background is set here.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zalberio.nfghddfg.R

/**
 * 竖向Tab自定义视图
 * 实现文字竖排显示，选中/未选中状态对应不同背景图片和文字颜色
 */
class VerticalTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var text: String = ""
    /**
     * setSelected stores the state in this field and never calls super.setSelected, so the
     * framework's own selected state is not updated.
     */
    private var isSelected: Boolean = false
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textBounds = Rect()

    init {
        // 初始化文字画笔
        textPaint.apply {
            // scaledDensity includes the user's font scale, so the size follows sp, not dp.
            textSize = 14f * resources.displayMetrics.scaledDensity // 14sp
            color = ContextCompat.getColor(context, R.color.white)
            textAlign = Paint.Align.CENTER
        }
    }

    /**
     * 设置文本内容
     */
    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    /**
     * 设置选中状态
     */
    override fun setSelected(selected: Boolean) {
        this.isSelected = selected
        updateTextColor()
        updateBackground()
        invalidate()
    }

    /**
     * 更新文字颜色
     */
    private fun updateTextColor() {
        textPaint.color = if (isSelected) {
            ContextCompat.getColor(context, R.color.gold)
        } else {
            ContextCompat.getColor(context, R.color.white)
        }
    }

    /**
     * 更新背景
     */
    private fun updateBackground() {
        // Assigning background replaces any background set in XML.
        background = if (isSelected) {
            ContextCompat.getDrawable(context, R.mipmap.icon_tab_ver_sel)
        } else {
            ContextCompat.getDrawable(context, R.mipmap.icon_tab_ver_nor)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // With empty text only the background is drawn.
        if (text.isEmpty()) return
        
        val centerX = width / 2f
        val centerY = height / 2f
        
        // 计算每个字符的位置，实现竖排
        val textSize = textPaint.textSize
        
        // 计算总高度
        val totalTextHeight = text.length * textSize
        
        // 计算起始Y坐标，使文字竖直居中
        val startY = centerY - totalTextHeight / 2f + textSize
        
        // 逐字符绘制
        for (i in text.indices) {
            val char = text[i].toString()
            // Each baseline sits one textSize below the one before it. For 3 characters, textSize
            // 40 and height 200, the total is 120 and startY = 100 - 60 + 40 = 80, giving
            // baselines at 80, 120 and 160. The extra textSize moves the first baseline to the
            // bottom of its slot.
            val y = startY + i * textSize // 使用字体大小作为行间距，避免重叠
            canvas.drawText(char, centerX, y, textPaint)
        }
    }
}
