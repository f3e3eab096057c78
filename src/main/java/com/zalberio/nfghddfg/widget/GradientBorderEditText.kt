/*
 * Draws a rounded border over an AppCompatEditText: four straight edges painted with linear
 * gradients and four quarter-circle corners painted in solid colors. onSizeChanged builds the
 * gradients from the view's current size and keeps them in fields. onDraw runs after the normal
 * EditText drawing and hands each gradient to a paint just before that edge is stroked. The corner
 * colors are also the gradient end colors, so each arc uses the color both neighbouring edges head
 * toward. Stroke width, corner radius and colors are fixed raw pixel and color values.
 */
package com.zalberio.nfghddfg.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/**
 * defStyleAttr defaults to the platform editTextStyle attribute, so an instance created from code
 * or from XML without a style still gets the usual EditText styling.
 */
class GradientBorderEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Shared by the right, bottom and left edges. onDraw swaps its shader before each of those
     * three lines, so every draw must set the shader first or it reuses the previous edge's
     * gradient.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND  // 圆头端点
        strokeJoin = Paint.Join.ROUND  // 圆形连接处
    }
    
    // 上边框专用画笔
    private val topBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Null until onSizeChanged sees a positive size; a null shader makes the paint fall back to
     * its plain color.
     */
    private var topBorderGradient: LinearGradient? = null
    private var rightGradient: LinearGradient? = null
    private var bottomGradient: LinearGradient? = null
    private var leftGradient: LinearGradient? = null
    
    // 圆角半径
    private val cornerRadius = 24f
    
    // 渐变色定义
    // 上边框：#D86F74 -> #83494D
    // 右边框：#83494D -> #1C1C1E
    // 下边框：#533437 -> #1C1C1E
    // 左边框：#D86F74 -> #533437
    
    private val topLeftColor = Color.parseColor("#D86F74")
    /**
     * Each corner color is reused as the start or end of both gradients that meet at that corner.
     * For example, topRightColor ends the top gradient and starts the right one.
     */
    private val bottomLeftColor = Color.parseColor("#533437")
    private val topRightColor = Color.parseColor("#83494D")
    private val bottomRightColor = Color.parseColor("#1C1C1E")

    // 四个角的固定画笔
    private val topLeftPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = topLeftColor
    }
    private val bottomLeftPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = bottomLeftColor
    }
    private val topRightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = topRightColor
    }
    private val bottomRightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = bottomRightColor
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val width = w.toFloat()
        val height = h.toFloat()

        // Skipping zero sizes keeps the previous gradients rather than building ones with no
        // length.
        if (w > 0 && h > 0) {
            // 上边框：横向渐变
            topBorderGradient = LinearGradient(
                0f, 0f, width, 0f,
                intArrayOf(topLeftColor, topRightColor),
                null,
                Shader.TileMode.CLAMP
            )
            
            // 右边框：纵向渐变
            rightGradient = LinearGradient(
                width, 0f, width, height,
                intArrayOf(topRightColor, bottomRightColor),
                null,
                Shader.TileMode.CLAMP
            )
            
            // 下边框：横向渐变
            bottomGradient = LinearGradient(
                0f, height, width, height,
                intArrayOf(bottomLeftColor, bottomRightColor),
                null,
                Shader.TileMode.CLAMP
            )
            
            // 左边框：纵向渐变
            leftGradient = LinearGradient(
                0f, 0f, 0f, height,
                intArrayOf(topLeftColor, bottomLeftColor),
                null,
                Shader.TileMode.CLAMP
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val strokeWidth = borderPaint.strokeWidth
        // This is half the stroke, 2 with the 4f width, so every stroke centered on these
        // coordinates stays inside the view bounds.
        val offset = strokeWidth / 2f

        val width = this.width.toFloat()
        val height = this.height.toFloat()
        val radius = cornerRadius
        
        // 上边线：左起点向右
        topBorderPaint.shader = topBorderGradient
        // Each edge stops radius + offset from the corners to leave room for the arcs. At width
        // 200 the top edge runs from x 26 to 174 at y 2, while its gradient spans 0 to 200, so its
        // ends sample colors slightly inside the corner colors.
        canvas.drawLine(radius + offset, offset, width - radius - offset, offset, topBorderPaint)

        // 右边线：上起点向下
        borderPaint.shader = rightGradient
        canvas.drawLine(width - offset, radius + offset, width - offset, height - radius - offset, borderPaint)

        // 下边线：右起点向左
        borderPaint.shader = bottomGradient
        canvas.drawLine(width - radius - offset, height - offset, radius + offset, height - offset, borderPaint)

        // 左边线：下起点向上
        borderPaint.shader = leftGradient
        // Each corner arc sits in a 48-pixel square inset by offset and sweeps 90 degrees
        // clockwise from the three o'clock angle origin. The top-left arc starts at 180 and runs
        // from (2, 26) to (26, 2), exactly meeting the ends of the left and top edges.
        canvas.drawLine(offset, height - radius - offset, offset, radius + offset, borderPaint)
        
        // 绘制四个圆角：使用标准画笔但不旋转
        val arcSize = radius * 2f

        // 左上角：圆心左上，接左边线顶与上边线左
        canvas.drawArc(
            RectF(
                offset,
                offset,
                offset + arcSize,
                offset + arcSize
            ), 180f, 90f, false, topLeftPaint
        )
        // 右上角：圆心右上，接上边线右与右边线顶
        canvas.drawArc(
            RectF(
                width - offset - arcSize,
                offset,
                width - offset,
                offset + arcSize
            ),
            270f, 90f, false, topRightPaint
        )
        // 右下角：圆心右下，接右边线底与下边线右
        canvas.drawArc(
            RectF(
                width - offset - arcSize,
                height - offset - arcSize,
                width - offset,
                height - offset
            ),
            0f, 90f, false, bottomRightPaint
        )
        // 左下角：圆心左下，接下边线左与左边线底
        canvas.drawArc(
            RectF(
                offset,
                height - offset - arcSize,
                offset + arcSize,
                height - offset
            ),
            90f, 90f, false, bottomLeftPaint
        )
    }
}
