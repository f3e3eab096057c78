/*
 * Turns a bitmap into a color-graded copy by building one ColorMatrix per preset and drawing the
 * source through it with a ColorMatrixColorFilter. A UI can list getFilterNames, then either map a
 * chosen position through getFilterType or pass the name itself to applyFilterByName; both paths
 * end in applyFilter. The enum order, the name list and the name lookup are kept aligned by hand,
 * so a new preset must go in the same position in all three. The object holds no state between
 * calls.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint

object FilterUtils {

    enum class FilterType {
        ORIGINAL, VIVID, VIVID_WARM, VIVID_COOL, DRAMATIC, DRAMATIC_WARM, DRAMATIC_COOL, MONO, SILVERTONE, NOIR
    }

    /**
     * Position i in this list names the preset that getFilterType(i) returns, and
     * applyFilterByName compares against these exact strings.
     */
    fun getFilterNames(): List<String> {
        return listOf("原片", "鲜明", "鲜暖色", "鲜冷色", "反差色", "反差暖色", "反差冷色", "单色", "银色调", "黑白")
    }

    /**
     * Any index outside 0..9, negatives included, falls back to ORIGINAL, which makes applyFilter
     * hand back its input untouched.
     */
    fun getFilterType(index: Int): FilterType {
        return when (index) {
            0 -> FilterType.ORIGINAL
            1 -> FilterType.VIVID
            2 -> FilterType.VIVID_WARM
            3 -> FilterType.VIVID_COOL
            4 -> FilterType.DRAMATIC
            5 -> FilterType.DRAMATIC_WARM
            6 -> FilterType.DRAMATIC_COOL
            7 -> FilterType.MONO
            8 -> FilterType.SILVERTONE
            9 -> FilterType.NOIR
            else -> FilterType.ORIGINAL
        }
    }

    /**
     * Except for ORIGINAL, returns a new bitmap of the same size, with the preset drawn through a
     * single combined color matrix.
     */
    fun applyFilter(bitmap: Bitmap, filterType: FilterType): Bitmap {
        if (filterType == FilterType.ORIGINAL) {
            // The caller gets the same instance here, not a copy, so recycling or drawing on the
            // result also changes the source.
            return bitmap
        }

        // Keeps the source's config, and uses ARGB_8888 when the source reports none.
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val matrix = android.graphics.Matrix()
        canvas.setMatrix(matrix)
        val paint = Paint()

        // Each postConcat runs its argument after what the matrix already holds, so steps take
        // effect in written order. Because they fold into one matrix, intermediate values are not
        // clamped; only the final output is.
        val colorMatrix = when (filterType) {
            FilterType.ORIGINAL -> ColorMatrix()
            FilterType.VIVID -> ColorMatrix().apply {
                setSaturation(1.3f)
                val scale = 1.1f
                postConcat(ColorMatrix().apply { setScale(scale, scale, scale, 1f) })
                val contrast = 1.2f
                // Contrast pivots on 128. With 1.2 the offset is (-0.6+0.5)*256 = -25.6, so v
                // becomes 1.2v - 25.6: 128 stays 128 and 200 becomes 214.4. The order is
                // saturation, then a 10% scale, then contrast.
                val translate = (-.5f * contrast + .5f) * 256f
                postConcat(ColorMatrix(floatArrayOf(
                    contrast, 0f, 0f, 0f, translate,
                    0f, contrast, 0f, 0f, translate,
                    0f, 0f, contrast, 0f, translate,
                    0f, 0f, 0f, 1f, 0f
                )))
            }
            FilterType.VIVID_WARM -> ColorMatrix().apply {
                setSaturation(1.3f)
                // Warm tint: red is scaled by 1.15, green by 1.05 and blue by 0.95. Contrast 1.15
                // then gives an offset of -19.2.
                postConcat(ColorMatrix().apply { setScale(1.15f, 1.05f, 0.95f, 1f) })
                val contrast = 1.15f
                val translate = (-.5f * contrast + .5f) * 256f
                postConcat(ColorMatrix(floatArrayOf(
                    contrast, 0f, 0f, 0f, translate,
                    0f, contrast, 0f, 0f, translate,
                    0f, 0f, contrast, 0f, translate,
                    0f, 0f, 0f, 1f, 0f
                )))
            }
            FilterType.VIVID_COOL -> ColorMatrix().apply {
                setSaturation(1.3f)
                // Mirror of the warm preset, with red and blue factors swapped, so the image gets
                // a blue cast.
                postConcat(ColorMatrix().apply { setScale(0.95f, 1.05f, 1.15f, 1f) })
                val contrast = 1.15f
                val translate = (-.5f * contrast + .5f) * 256f
                postConcat(ColorMatrix(floatArrayOf(
                    contrast, 0f, 0f, 0f, translate,
                    0f, contrast, 0f, 0f, translate,
                    0f, 0f, contrast, 0f, translate,
                    0f, 0f, 0f, 1f, 0f
                )))
            }
            FilterType.DRAMATIC -> ColorMatrix().apply {
                val contrast = 1.5f
                // set replaces the identity, so contrast runs first here and saturation after it.
                // With 1.5 the offset is -64, so 200 maps to 236 and 128 stays 128.
                val translate = (-.5f * contrast + .5f) * 256f
                set(floatArrayOf(
                    contrast, 0f, 0f, 0f, translate,
                    0f, contrast, 0f, 0f, translate,
                    0f, 0f, contrast, 0f, translate,
                    0f, 0f, 0f, 1f, 0f
                ))
                postConcat(ColorMatrix().apply { setSaturation(1.1f) })
            }
            FilterType.DRAMATIC_WARM -> ColorMatrix().apply {
                val contrast = 1.5f
                val translate = (-.5f * contrast + .5f) * 256f
                set(floatArrayOf(
                    contrast, 0f, 0f, 0f, translate,
                    0f, contrast, 0f, 0f, translate,
                    0f, 0f, contrast, 0f, translate,
                    0f, 0f, 0f, 1f, 0f
                ))
                // Unlike the vivid presets, the tint comes after contrast, so it scales values
                // that are already stretched.
                postConcat(ColorMatrix().apply { setScale(1.2f, 1.05f, 0.9f, 1f) })
                postConcat(ColorMatrix().apply { setSaturation(1.1f) })
            }
            FilterType.DRAMATIC_COOL -> ColorMatrix().apply {
                val contrast = 1.5f
                val translate = (-.5f * contrast + .5f) * 256f
                set(floatArrayOf(
                    contrast, 0f, 0f, 0f, translate,
                    0f, contrast, 0f, 0f, translate,
                    0f, 0f, contrast, 0f, translate,
                    0f, 0f, 0f, 1f, 0f
                ))
                postConcat(ColorMatrix().apply { setScale(0.9f, 1.05f, 1.2f, 1f) })
                postConcat(ColorMatrix().apply { setSaturation(1.1f) })
            }
            FilterType.MONO -> ColorMatrix().apply {
                // Gray, then contrast 1.8 (offset -102.4), then 0.9v - 10. A gray of 200 gives
                // 1.8*200 - 102.4 = 257.6, then 0.9*257.6 - 10 = 221.84.
                setSaturation(0f)
                val contrast = 1.8f
                val translate = (-.5f * contrast + .5f) * 256f
                postConcat(ColorMatrix(floatArrayOf(
                    contrast, 0f, 0f, 0f, translate,
                    0f, contrast, 0f, 0f, translate,
                    0f, 0f, contrast, 0f, translate,
                    0f, 0f, 0f, 1f, 0f
                )))
                val brightness = -10f
                val brightnessMatrix = ColorMatrix(floatArrayOf(
                    0.9f, 0f, 0f, 0f, brightness,
                    0f, 0.9f, 0f, 0f, brightness,
                    0f, 0f, 0.9f, 0f, brightness,
                    0f, 0f, 0f, 1f, 0f
                ))
                postConcat(brightnessMatrix)
            }
            FilterType.SILVERTONE -> ColorMatrix().apply {
                // Gray, then a cool scale, then offsets. A gray of 100 ends with red at 1.1*90 +
                // 10 = 109 and blue at 1.15*110 + 15 = 141.5.
                setSaturation(0f)
                postConcat(ColorMatrix().apply { setScale(0.9f, 0.95f, 1.1f, 1f) })
                val brightness = 15f
                postConcat(ColorMatrix(floatArrayOf(
                    1.1f, 0f, 0f, 0f, 10f,
                    0f, 1.1f, 0f, 0f, 10f,
                    0f, 0f, 1.15f, 0f, brightness,
                    0f, 0f, 0f, 1f, 0f
                )))
            }
            FilterType.NOIR -> ColorMatrix().apply {
                // Only removes saturation, so the output is plain grayscale with no contrast
                // change or tint.
                setSaturation(0f)
            }
        }

        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        // Drawn at the origin onto a canvas of the same size, so the filtered source covers the
        // whole result.
        canvas.drawBitmap(bitmap, 0f, 0f, paint)

        return result
    }

    /**
     * Any string not matched exactly, such as one with extra spaces, falls back to ORIGINAL and
     * returns the input bitmap itself.
     */
    fun applyFilterByName(bitmap: Bitmap, filterName: String): Bitmap {
        val filterType = when (filterName) {
            "原片" -> FilterType.ORIGINAL
            "鲜明" -> FilterType.VIVID
            "鲜暖色" -> FilterType.VIVID_WARM
            "鲜冷色" -> FilterType.VIVID_COOL
            "反差色" -> FilterType.DRAMATIC
            "反差暖色" -> FilterType.DRAMATIC_WARM
            "反差冷色" -> FilterType.DRAMATIC_COOL
            "单色" -> FilterType.MONO
            "银色调" -> FilterType.SILVERTONE
            "黑白" -> FilterType.NOIR
            else -> FilterType.ORIGINAL
        }
        return applyFilter(bitmap, filterType)
    }
}
