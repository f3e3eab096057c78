/*
 * Applies preset colour effects to Android bitmaps by building one ColorMatrix per preset and
 * drawing the source through a ColorMatrixColorFilter onto a new bitmap. A caller picks a preset
 * in one of three ways: by list index through getFilterType, by display string through
 * applyFilterByName, or with the enum directly. All three mappings share one order, so the string
 * at position i of getFilterNames resolves to the same preset as index i. An unknown index or
 * string falls back to ORIGINAL, which returns the input bitmap as is.
 */
package com.zalberio.nfghddfg.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint

/**
 * 滤镜处理工具类，提供各种图像滤镜效果的数学算法实现
 */
object FilterUtils {
    
    /**
     * 滤镜类型枚举
     */
    enum class FilterType {
        ORIGINAL,      // 原片
        VIVID,         // 鲜明
        VIVID_WARM,    // 鲜暖色
        VIVID_COOL,    // 鲜冷色
        DRAMATIC,      // 反差色
        DRAMATIC_WARM, // 反差暖色
        DRAMATIC_COOL, // 反差冷色
        MONO,          // 单色
        SILVERTONE,    // 银色调
        NOIR           // 黑白
    }
    
    /**
     * 获取滤镜名称列表
     */
    fun getFilterNames(): List<String> {
        // Each position here is the index that getFilterType expects, and each string is also a
        // key for applyFilterByName. Reordering one list without the others makes a chosen name
        // apply a different effect.
        return listOf(
            "原片",
            "鲜明",
            "鲜暖色",
            "鲜冷色",
            "反差色",
            "反差暖色",
            "反差冷色",
            "单色",
            "银色调",
            "黑白"
        )
    }
    
    /**
     * 获取滤镜类型
     */
    fun getFilterType(index: Int): FilterType {
        // Indices follow the enum's declaration order. A negative index or one above 9 yields
        // ORIGINAL instead of throwing, so a bad index quietly means no effect.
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
     * 应用滤镜效果到位图
     * @param bitmap 原始位图
     * @param filterType 滤镜类型
     * @return 应用滤镜后的位图
     */
    fun applyFilter(bitmap: Bitmap, filterType: FilterType): Bitmap {
        // ORIGINAL skips all work and returns the very same bitmap object, not a copy. A caller
        // that mutates or recycles the result therefore also changes the source.
        if (filterType == FilterType.ORIGINAL) {
            return bitmap
        }
        
        // The output keeps the source's width, height and pixel config. When the source reports no
        // config, ARGB_8888 is used.
        val resultBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(resultBitmap)
        val matrix = Matrix()
        // The identity matrix draws the source at the origin without scaling, so it fills the
        // output exactly.
        canvas.setMatrix(matrix)
        
        val paint = Paint()
        // This starts as identity. Each branch folds its steps into this one 4x5 matrix, which is
        // then applied to every pixel.
        val colorMatrix = ColorMatrix()
        
        when (filterType) {
            FilterType.ORIGINAL -> {
                // 原片，不做处理
            }
            
            // postConcat applies its argument after what colorMatrix already holds, so the order
            // is saturation, then a uniform 1.1 gain, then contrast. The steps are multiplied into
            // one matrix, so no clamping happens between them; only the final result is limited to
            // 0..255. Example with a gray pixel of 100: saturation leaves gray unchanged, the gain
            // gives 110, and contrast gives 1.2*110-25.6=106.4.
            FilterType.VIVID -> {
                // 鲜明
                colorMatrix.setSaturation(1.3f)
                val scale = 1.1f
                colorMatrix.postConcat(ColorMatrix().apply { setScale(scale, scale, scale, 1.0f) })
                
                // 对比度矩阵，叠加在前面的饱和度与缩放设置之后
                val contrastMatrix = ColorMatrix(
                    floatArrayOf(
                        1.2f, 0f, 0f, 0f, -25.600006f,
                        0f, 1.2f, 0f, 0f, -25.600006f,
                        0f, 0f, 1.2f, 0f, -25.600006f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                // The offset is 128*(1-1.2), which keeps 128 fixed and stretches other values away
                // from it. For example, 200 becomes 214.4 and 50 becomes 34.4.
                colorMatrix.postConcat(contrastMatrix)
            }
            
            FilterType.VIVID_WARM -> {
                // 鲜暖色
                colorMatrix.setSaturation(1.3f)
                // Red is raised and blue is lowered before the contrast step. A gray 128 input
                // becomes (147.2, 134.4, 121.6) after the gain, then about (150.1, 135.4, 120.6)
                // after the 1.15 contrast.
                colorMatrix.postConcat(ColorMatrix().apply { setScale(1.15f, 1.05f, 0.95f, 1.0f) })
                
                // 对比度矩阵，叠加在前面的饱和度与缩放设置之后
                val contrastMatrix = ColorMatrix(
                    floatArrayOf(
                        1.15f, 0f, 0f, 0f, -19.199997f,
                        0f, 1.15f, 0f, 0f, -19.199997f,
                        0f, 0f, 1.15f, 0f, -19.199997f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                // Here the offset is 128*(1-1.15), which again pivots on 128.
                colorMatrix.postConcat(contrastMatrix)
            }
            
            FilterType.VIVID_COOL -> {
                // 鲜冷色
                colorMatrix.setSaturation(1.3f)
                // This mirrors the warm case, with blue gain 1.15 and red gain 0.95; the
                // saturation and contrast steps around it are the same.
                colorMatrix.postConcat(ColorMatrix().apply { setScale(0.95f, 1.05f, 1.15f, 1.0f) })
                
                // 对比度矩阵，叠加在前面的饱和度与缩放设置之后
                val contrastMatrix = ColorMatrix(
                    floatArrayOf(
                        1.15f, 0f, 0f, 0f, -19.199997f,
                        0f, 1.15f, 0f, 0f, -19.199997f,
                        0f, 0f, 1.15f, 0f, -19.199997f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                colorMatrix.postConcat(contrastMatrix)
            }
            
            FilterType.DRAMATIC -> {
                // 反差色：高对比度
                val contrastMatrix = ColorMatrix(
                    floatArrayOf(
                        1.5f, 0f, 0f, 0f, -64f,
                        0f, 1.5f, 0f, 0f, -64f,
                        0f, 0f, 1.5f, 0f, -64f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                // set replaces the identity with the contrast values. Saturation is then applied
                // after contrast, the reverse of the vivid order. The offset -64 is 128*(1-1.5),
                // so gray 200 becomes 236 and gray 60 becomes 26.
                colorMatrix.set(contrastMatrix)
                
                // 轻微提高饱和度
                val saturationMatrix = ColorMatrix()
                saturationMatrix.setSaturation(1.1f)
                colorMatrix.postConcat(saturationMatrix)
            }
            
            FilterType.DRAMATIC_WARM -> {
                // 反差暖色：高对比度加暖色调
                val contrastMatrix = ColorMatrix(
                    floatArrayOf(
                        1.5f, 0f, 0f, 0f, -64f,
                        0f, 1.5f, 0f, 0f, -64f,
                        0f, 0f, 1.5f, 0f, -64f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                colorMatrix.set(contrastMatrix)
                
                // 暖色调
                val warmMatrix = ColorMatrix()
                warmMatrix.setScale(1.2f, 1.05f, 0.9f, 1.0f)
                // The tint sits between contrast and saturation, so the saturation step slightly
                // widens the channel imbalance the tint creates. Gray 200 becomes 236 after
                // contrast, then red 283.2, green 247.8 and blue 212.4 after the tint, before
                // saturation and the final clamp.
                colorMatrix.postConcat(warmMatrix)
                
                // 轻微提高饱和度
                val saturationMatrix = ColorMatrix()
                saturationMatrix.setSaturation(1.1f)
                colorMatrix.postConcat(saturationMatrix)
            }
            
            FilterType.DRAMATIC_COOL -> {
                // 反差冷色：高对比度加冷色调
                val contrastMatrix = ColorMatrix(
                    floatArrayOf(
                        1.5f, 0f, 0f, 0f, -64f,
                        0f, 1.5f, 0f, 0f, -64f,
                        0f, 0f, 1.5f, 0f, -64f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                colorMatrix.set(contrastMatrix)
                
                // 冷色调
                val coolMatrix = ColorMatrix()
                // This follows the same pipeline as DRAMATIC_WARM, with the red and blue gains
                // swapped.
                coolMatrix.setScale(0.9f, 1.05f, 1.2f, 1.0f)
                colorMatrix.postConcat(coolMatrix)
                
                // 轻微提高饱和度
                val saturationMatrix = ColorMatrix()
                saturationMatrix.setSaturation(1.1f)
                colorMatrix.postConcat(saturationMatrix)
            }
            
            // Desaturating first makes R, G and B equal, so the later steps act on a single gray
            // value. With no clamp between steps, gray 200 gives 1.8*200-102.4=257.6, then
            // 0.9*257.6-10=221.84; an early clamp at 255 would have given 219.5. Gray 60 gives
            // 5.6, then -4.96, which the final clamp turns into 0.
            FilterType.MONO -> {
                // 单色
                colorMatrix.setSaturation(0f)
                
                // 增强对比度，叠加在前面的饱和度设置之后
                val contrastMatrix = ColorMatrix(
                    floatArrayOf(
                        1.8f, 0f, 0f, 0f, -102.399994f,
                        0f, 1.8f, 0f, 0f, -102.399994f,
                        0f, 0f, 1.8f, 0f, -102.399994f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                // The offset -102.4 is 128*(1-1.8), so 128 maps to itself under this step.
                colorMatrix.postConcat(contrastMatrix)
                
                // 轻微降低亮度
                val brightnessMatrix = ColorMatrix(
                    floatArrayOf(
                        0.9f, 0f, 0f, 0f, -10f,
                        0f, 0.9f, 0f, 0f, -10f,
                        0f, 0f, 0.9f, 0f, -10f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                colorMatrix.postConcat(brightnessMatrix)
            }
            
            FilterType.SILVERTONE -> {
                // 银色调
                
                colorMatrix.setSaturation(0.0f)
                
                // Applying the tint after desaturation gives the gray a cool cast. Gray 100
                // becomes (90, 95, 110) here, then (109, 114.5, 141.5) after the next step.
                colorMatrix.postConcat(ColorMatrix().apply { setScale(0.9f, 0.95f, 1.1f, 1.0f) })
                
                // 提高亮度并偏蓝，叠加在前面的饱和度与缩放设置之后
                val contrastMatrix = ColorMatrix(
                    floatArrayOf(
                        1.1f, 0f, 0f, 0f, 10f,
                        0f, 1.1f, 0f, 0f, 10f,
                        0f, 0f, 1.15f, 0f, 15f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
                // On its own, this step maps an input of 200 to 230 on red and green and 245 on blue.
                colorMatrix.postConcat(contrastMatrix)
            }
            
            // This only desaturates. Unlike MONO, no contrast or brightness change follows.
            FilterType.NOIR -> {
                // 黑白：去色
                colorMatrix.setSaturation(0f)
            }
        }
        
        // The alpha row of every matrix above is identity, so transparency passes through
        // unchanged.
        paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        // The result bitmap was just created empty, so drawing the whole source at the origin sets
        // all of its pixels. The source is only read.
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        
        return resultBitmap
    }
    
    /**
     * 根据滤镜名称应用滤镜效果
     * @param bitmap 原始位图
     * @param filterName 滤镜名称
     * @return 应用滤镜后的位图
     */
    fun applyFilterByName(bitmap: Bitmap, filterName: String): Bitmap {
        // The strings must match getFilterNames exactly. Any other text falls back to ORIGINAL,
        // which returns the input bitmap itself.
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
