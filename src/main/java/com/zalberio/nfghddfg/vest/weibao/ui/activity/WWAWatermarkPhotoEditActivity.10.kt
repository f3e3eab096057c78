package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity

/**
 * Each draw*Style function paints a two-line caption: the location name on the upper line and the
 * detail address on the lower, both anchored near the bottom edge. The styles share one vertical
 * layout and differ in size, colour, alignment and decoration.
 */
class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    private fun drawModernStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        // All sizes derive from bitmap.height, including the left inset. The caption therefore
        // keeps the same proportions on any photo, and the left and bottom insets are equal in
        // pixels. The canvas must use the bitmap's pixel coordinates for the caption to land at
        // the bottom-left corner.
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        val padding = bitmap.height * 0.02f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E0E0E0")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        // The box width follows the wider of the two lines. Neither line is wrapped, so a long
        // string widens the box with it.
        val maxTextWidth = maxOf(
            mainNamePaint.measureText(locationName),
            detailPaint.measureText(detailAddress)
        )
        
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#80000000")
        }
        
        // The box spans two line spacings above the detail baseline, so it covers the ascent of
        // the name line, plus padding on every side. At a height of 1000 px it runs from left 30
        // to right 50 + maxTextWidth + 20, and from top 1000 - 50 - 117 - 20 = 813 to bottom 970.
        val bgRect = RectF(
            leftMargin - padding,
            bitmap.height - bottomMargin - lineSpacing * 2 - padding,
            leftMargin + maxTextWidth + padding,
            bitmap.height - bottomMargin + padding
        )
        // The background is painted before the text so the text lands on top. Drawing it
        // afterwards would cover both lines with the half-transparent black. The corner radius is
        // a fixed 8 px and does not scale with the bitmap.
        canvas.drawRoundRect(bgRect, 8f, 8f, bgPaint)
        
        // drawText takes the baseline, not the top of the text, so descenders of the detail line
        // fall into the bottom margin. The name baseline sits one lineSpacing above it. At a
        // height of 1000 px, detailY = 950, lineSpacing = 45 * 1.3 = 58.5 and mainNameY = 891.5.
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawMinimalStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#999999")
            textSize = bitmap.height * 0.035f
            typeface = Typeface.DEFAULT
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CCCCCC")
            textSize = bitmap.height * 0.022f
            typeface = Typeface.DEFAULT
        }
        
        // Spacing here is 1.2 times the name size rather than 1.3. At 1000 px that gives 35 * 1.2
        // = 42.
        val lineSpacing = mainNamePaint.textSize * 1.2f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawBoldStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        val padding = bitmap.height * 0.02f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.055f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E0E0E0")
            textSize = bitmap.height * 0.032f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        val maxTextWidth = maxOf(
            mainNamePaint.measureText(locationName),
            detailPaint.measureText(detailAddress)
        )
        
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Same layout as the modern style, with a darker box (alpha 0xCC instead of 0x80) and
            // larger bold text. At a height of 1000 px, lineSpacing = 55 * 1.3 = 71.5 and the box
            // top is at 1000 - 50 - 143 - 20 = 787.
            color = Color.parseColor("#CC000000")
        }
        
        val bgRect = RectF(
            leftMargin - padding,
            bitmap.height - bottomMargin - lineSpacing * 2 - padding,
            leftMargin + maxTextWidth + padding,
            bitmap.height - bottomMargin + padding
        )
        canvas.drawRoundRect(bgRect, 8f, 8f, bgPaint)
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawElegantStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val centerX = bitmap.width / 2f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.04f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = bitmap.height * 0.025f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        // x is where the text starts because the paint keeps its default left alignment.
        // Subtracting half the measured width centres the line on centerX. Setting textAlign to
        // CENTER as well would shift each line left by a further half width.
        val mainNameX = centerX - mainNamePaint.measureText(locationName) / 2f
        canvas.drawText(locationName, mainNameX, mainNameY, mainNamePaint)
        
        val detailX = centerX - detailPaint.measureText(detailAddress) / 2f
        canvas.drawText(detailAddress, detailX, detailY, detailPaint)
    }
    
    private fun drawCasualStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#007AFF")
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF6B6B")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawLargeFontStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.065f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = bitmap.height * 0.04f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawSmallFontStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = bitmap.height * 0.03f
            typeface = Typeface.DEFAULT
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#999999")
            textSize = bitmap.height * 0.02f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawRedColorStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF3B30")
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF6B6B")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawBlueColorStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#007AFF")
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#5AC8FA")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawGreenColorStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#34C759")
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#66D9A3")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawGradientBlueStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        // The gradient runs horizontally in canvas coordinates, from the text's start x to its
        // measured end. It must use the same x and the same string as the drawText call below, or
        // the colours will not line up with the glyphs. CLAMP holds the end colours for any pixels
        // outside that span. No colour is set on the paint because the shader supplies it.
        mainNamePaint.shader = LinearGradient(
            leftMargin, mainNameY,
            leftMargin + mainNamePaint.measureText(locationName), mainNameY,
            Color.parseColor("#007AFF"), Color.parseColor("#AF52DE"),
            Shader.TileMode.CLAMP
        )
        
        detailPaint.shader = LinearGradient(
            leftMargin, detailY,
            leftMargin + detailPaint.measureText(detailAddress), detailY,
            Color.parseColor("#5AC8FA"), Color.parseColor("#FF2D92"),
            Shader.TileMode.CLAMP
        )
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawGradientOrangeStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        // Same gradient scheme as the blue style, with the span tied to the measured width of each
        // line.
        mainNamePaint.shader = LinearGradient(
            leftMargin, mainNameY,
            leftMargin + mainNamePaint.measureText(locationName), mainNameY,
            Color.parseColor("#FF9500"), Color.parseColor("#FF3B30"),
            Shader.TileMode.CLAMP
        )
        
        detailPaint.shader = LinearGradient(
            leftMargin, detailY,
            leftMargin + detailPaint.measureText(detailAddress), detailY,
            Color.parseColor("#FFCC00"), Color.parseColor("#FF6B6B"),
            Shader.TileMode.CLAMP
        )
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawGradientPurpleStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        mainNamePaint.shader = LinearGradient(
            leftMargin, mainNameY,
            leftMargin + mainNamePaint.measureText(locationName), mainNameY,
            Color.parseColor("#AF52DE"), Color.parseColor("#FF2D92"),
            Shader.TileMode.CLAMP
        )
        
        detailPaint.shader = LinearGradient(
            leftMargin, detailY,
            leftMargin + detailPaint.measureText(detailAddress), detailY,
            Color.parseColor("#C77DFF"), Color.parseColor("#FF9FAA"),
            Shader.TileMode.CLAMP
        )
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawWhiteOutlineStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.FILL
        }
        
        val mainNameOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE
            strokeWidth = bitmap.height * 0.003f
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            style = Paint.Style.FILL
        }
        
        val detailOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            style = Paint.Style.STROKE
            strokeWidth = bitmap.height * 0.002f
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        // The stroke pass goes first and the fill is drawn over it, so the fill hides the inner
        // half of the stroke and only the outer half shows as an outline. Swapping the two calls
        // would lay the stroke over the glyphs and thin them. At a height of 1000 px the stroke is
        // 3 px wide, leaving about 1.5 px visible.
        canvas.drawText(locationName, leftMargin, mainNameY, mainNameOutlinePaint)
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        
        canvas.drawText(detailAddress, leftMargin, detailY, detailOutlinePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawBlackOutlineStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.FILL
        }
        
        val mainNameOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            style = Paint.Style.STROKE
            strokeWidth = bitmap.height * 0.003f
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            style = Paint.Style.FILL
        }
        
        val detailOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            style = Paint.Style.STROKE
            strokeWidth = bitmap.height * 0.002f
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        // Same order as the white outline style: the white stroke goes first and the black fill on
        // top, so the fill covers the inner half of the stroke.
        canvas.drawText(locationName, leftMargin, mainNameY, mainNameOutlinePaint)
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        
        canvas.drawText(detailAddress, leftMargin, detailY, detailOutlinePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    private fun drawShadowStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val leftMargin = bitmap.height * 0.05f
        val bottomMargin = bitmap.height * 0.05f
        
        val mainNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
            // Shadow blur and offset scale with the height. At 1000 px the name shadow has radius
            // 8 and sits 3 px right and down; the detail shadow has radius 6 and sits 2 px right
            // and down.
            setShadowLayer(
                bitmap.height * 0.008f,
                bitmap.height * 0.003f,
                bitmap.height * 0.003f,
                Color.parseColor("#80000000")
            )
        }
        
        val detailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E0E0E0")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
            setShadowLayer(
                bitmap.height * 0.006f,
                bitmap.height * 0.002f,
                bitmap.height * 0.002f,
                Color.parseColor("#80000000")
            )
        }
        
        val lineSpacing = mainNamePaint.textSize * 1.3f
        
        val detailY = bitmap.height - bottomMargin
        val mainNameY = detailY - lineSpacing
        
        canvas.drawText(locationName, leftMargin, mainNameY, mainNamePaint)
        canvas.drawText(detailAddress, leftMargin, detailY, detailPaint)
    }
    
    // Splits an address at "·" into a location name and the full address.
    private fun parseAddress(address: String): Pair<String, String> {
        // An empty address yields a fixed placeholder pair instead of two empty strings, so empty
        // input still draws sample text.
        if (address.isEmpty()) {
            return Pair("示例广场A座", "示例市·示例集团·示例广场A座")
        }
        
        if (address.contains("·")) {
            val parts = address.split("·")
            return when {
                parts.size >= 3 -> {
                    // With three or more parts, the first part is dropped and the rest are joined
                    // with no separator and no trimming. For "A·B·C" the result is ("BC",
                    // "A·B·C").
                    val locationName = parts.drop(1).joinToString("")
                    Pair(locationName, address)
                }
                parts.size == 2 -> {
                    // With two parts, the text after the dot, trimmed, becomes the name: "A· B"
                    // gives ("B", "A· B").
                    Pair(parts[1].trim(), address)
                }
                else -> {
                    Pair(parts[0].trim(), address)
                }
            }
        }
        // Without a dot, the whole string serves as both the name and the detail line.
        return Pair(address, address)
    }
    
    private fun toggleWatermarkPanel() {
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and opens the panel.
        if (binding.watermarkPanel.visibility == View.VISIBLE) {
            hideWatermarkPanel()
        } else {
            showWatermarkPanel()
        }
    }
    
    /**
     * The panel and the bottom bar are kept mutually exclusive, and the button's selected state
     * mirrors the panel's visibility. hideWatermarkPanel must undo all three changes together.
     */
    private fun showWatermarkPanel() {
        binding.watermarkPanel.visibility = View.VISIBLE
        binding.bottomBar.visibility = View.GONE
        binding.btnWatermark.isSelected = true
    }
    
    private fun hideWatermarkPanel() {
        binding.watermarkPanel.visibility = View.GONE
        binding.bottomBar.visibility = View.VISIBLE
        binding.btnWatermark.isSelected = false
    }
}
