/*
 * Checks whether an image, given as a content Uri or a local file path, meets minimum dimensions
 * and a byte-size window. Each public entry point builds an ImageInfo through a chain of fallbacks
 * and hands it to performBasicValidation, which applies the limits. The chain tries a bounds-only
 * decode, then a decode subsampled by 8 whose dimensions are scaled back up, then a fixed 800x600
 * guess. For Uris the byte size comes from a MediaStore SIZE query, with a full stream count as
 * backup. The object holds no mutable state, and an exception during validation yields a passing
 * result.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import java.io.File

/**
 * 通用图片验证器
 * 使用 BitmapFactory 等基础方法获取图片信息
 */
object UniversalImageValidator {
    
    private const val TAG = "UniversalImageValidator"
    
    // 验证参数
    private const val MIN_IMAGE_SIZE = 300
    /**
     * Files below 10 * 1024 = 10240 bytes are rejected. The comparison is strict, so a file of
     * exactly 10240 bytes passes.
     */
    private const val MIN_FILE_SIZE = 10 * 1024 // 10KB
    /**
     * Upper bound of 10485760 bytes. A file of exactly this size passes because the check uses >.
     */
    private const val MAX_FILE_SIZE = 10 * 1024 * 1024 // 10MB
    
    /**
     * 验证图片
     */
    fun validateImage(context: Context, imageUri: Uri): ValidationResult {
        // Only a failed limit check returns isValid=false. Unreadable info and thrown exceptions
        // both return isValid=true, with a message naming which path passed. Every result built
        // here carries a null compressedImagePath.
        return try {
            LogUtils.d(TAG, "=== 开始通用图片验证 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")
            
            // 1. 获取图片基本信息
            val imageInfo = getImageInfoBasic(context, imageUri)
            // getImageInfoBasic falls back to 800x600 whenever its decoders fail, so it returns
            // null only when that chain itself throws. Such an image then passes with no size
            // check at all.
            if (imageInfo == null) {
                LogUtils.w(TAG, "无法获取图片信息，使用默认验证")
                return ValidationResult(true, "图片验证通过（默认）", null)
            }
            
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")
            
            // 2. 基础验证
            val basicValidation = performBasicValidation(imageInfo)
            if (!basicValidation.isValid) {
                LogUtils.w(TAG, "基础验证失败: ${basicValidation.message}")
                // Returned unchanged so the caller receives the specific dimension or size message
                // built by performBasicValidation.
                return basicValidation
            }
            
            LogUtils.d(TAG, "图片验证通过")
            ValidationResult(true, "图片验证通过", null)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证异常: ${e.message}")
            // 异常时默认通过
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }
    
    /**
     * 验证本地文件图片
     */
    fun validateImageFile(context: Context, imagePath: String): ValidationResult {
        return try {
            LogUtils.d(TAG, "=== 开始本地文件图片验证 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")
            
            // Unlike the Uri path, an empty path or a missing file fails validation outright
            // instead of falling through to a default pass.
            if (imagePath.isEmpty()) {
                return ValidationResult(false, "图片路径为空", null)
            }
            
            val file = File(imagePath)
            if (!file.exists()) {
                return ValidationResult(false, "图片文件不存在", null)
            }
            
            // 获取图片基本信息
            val imageInfo = getImageInfoFromFileBasic(imagePath)
            // As on the Uri path, null appears only if the fallback chain throws, and it is
            // treated as a pass.
            if (imageInfo == null) {
                LogUtils.w(TAG, "无法获取图片信息，使用默认验证")
                return ValidationResult(true, "图片验证通过（默认）", null)
            }
            
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")
            
            // 基础验证
            val basicValidation = performBasicValidation(imageInfo)
            if (!basicValidation.isValid) {
                LogUtils.w(TAG, "基础验证失败: ${basicValidation.message}")
                return basicValidation
            }
            
            LogUtils.d(TAG, "图片验证通过")
            ValidationResult(true, "图片验证通过", null)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证异常: ${e.message}")
            // 异常时默认通过
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }
    
    /**
     * 使用基础方法获取图片信息
     */
    private fun getImageInfoBasic(context: Context, imageUri: Uri): ImageInfo? {
        // Cheaper methods come first. The bounds-only read allocates no pixels, and the subsampled
        // decode runs only when that read yields no positive dimensions. A result is accepted only
        // if both its width and height are positive.
        return try {
            LogUtils.d(TAG, "使用基础方法获取图片信息")
            
            // 方法1: 使用 BitmapFactory 只测量边界
            val streamResult = getImageInfoFromStream(context, imageUri)
            if (streamResult != null && streamResult.width > 0 && streamResult.height > 0) {
                LogUtils.d(TAG, "Stream方法成功: ${streamResult.width}x${streamResult.height}")
                return streamResult
            }
            
            // 方法2: 直接解码估算尺寸
            val directDecodeResult = getImageInfoFromDirectDecode(context, imageUri)
            if (directDecodeResult != null && directDecodeResult.width > 0 && directDecodeResult.height > 0) {
                LogUtils.d(TAG, "直接解码方法成功: ${directDecodeResult.width}x${directDecodeResult.height}")
                return directDecodeResult
            }
            
            // 方法3: 如果都失败，使用默认值
            LogUtils.w(TAG, "所有方法都失败，使用默认值")
            val defaultFileSize = getFileSizeBasic(context, imageUri)
            // The 800x600 fallback clears the 300-pixel minimum, so the file size alone decides
            // the outcome.
            return ImageInfo(800, 600, defaultFileSize)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取图片信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * 使用基础方法获取本地文件图片信息
     */
    private fun getImageInfoFromFileBasic(imagePath: String): ImageInfo? {
        // Mirrors the Uri chain, but every size here comes from File.length() instead of a
        // MediaStore query.
        return try {
            LogUtils.d(TAG, "使用基础方法获取本地文件图片信息")
            
            // 方法1: 使用 BitmapFactory 只测量边界
            val fileResult = getImageInfoFromFile(imagePath)
            if (fileResult != null && fileResult.width > 0 && fileResult.height > 0) {
                LogUtils.d(TAG, "File方法成功: ${fileResult.width}x${fileResult.height}")
                return fileResult
            }
            
                    // 方法2: 直接解码估算尺寸
        val directDecodeResult = getImageInfoFromFileDirectDecode(imagePath)
        if (directDecodeResult != null && directDecodeResult.width > 0 && directDecodeResult.height > 0) {
            LogUtils.d(TAG, "文件直接解码方法成功: ${directDecodeResult.width}x${directDecodeResult.height}")
            return directDecodeResult
        }
        
        // 方法3: 如果都失败，使用默认值
        LogUtils.w(TAG, "所有方法都失败，使用默认值")
        // File.length() returns 0 for a path that does not exist, so this fallback would then fail
        // the 10KB minimum.
        val fileSize = File(imagePath).length()
        return ImageInfo(800, 600, fileSize)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取本地文件图片信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * 基础方法1: 从输入流获取
     */
    private fun getImageInfoFromStream(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            
            // A null stream from the resolver ends this method with null, which lets the caller
            // move on to the subsampled decode.
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.w(TAG, "无法打开输入流")
                return null
            }
            // With inJustDecodeBounds set, decodeStream allocates no bitmap and only fills
            // outWidth and outHeight. For that reason its return value is ignored and the
            // dimensions are read from options.
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            // The decoder leaves outWidth and outHeight at -1 when it cannot read the data, and
            // the positive check below turns that into null.
            val width = options.outWidth
            val height = options.outHeight
            // The size comes from a MediaStore query, and is counted from a fresh stream when the
            // provider does not expose SIZE.
            val fileSize = getFileSizeBasic(context, imageUri)
            
            if (width > 0 && height > 0) {
                ImageInfo(width, height, fileSize)
            } else {
                null
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "Stream方法失败: ${e.message}")
            null
        }
    }
    
    /**
     * 基础方法2: 从本地文件获取
     */
    private fun getImageInfoFromFile(imagePath: String): ImageInfo? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            
            // Same bounds-only read as the stream variant. Dimensions come from options, and -1
            // means the file could not be decoded.
            BitmapFactory.decodeFile(imagePath, options)
            val width = options.outWidth
            val height = options.outHeight
            val fileSize = File(imagePath).length()
            
            if (width > 0 && height > 0) {
                ImageInfo(width, height, fileSize)
            } else {
                null
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "File方法失败: ${e.message}")
            null
        }
    }
    
    /**
     * 基础方法3: 直接解码估算尺寸
     */
    private fun getImageInfoFromDirectDecode(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.w(TAG, "无法打开输入流进行直接解码")
                return null
            }
            // 直接解码图片
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = false
            // A sample size of 8 returns about one eighth of each side, cutting pixel memory
            // roughly 64-fold. RGB_565 uses 2 bytes per pixel instead of 4, halving it again.
            options.inSampleSize = 8 // 缩小8倍
            options.inPreferredConfig = Bitmap.Config.RGB_565
            
            val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            if (bitmap != null) {
                // 按采样倍数估算原始尺寸
                val realWidth = bitmap.width * 8
                // The estimate is always a multiple of 8. A decoded width of 40 becomes 320 and
                // clears the 300 minimum, while 37 becomes 296 and fails.
                val realHeight = bitmap.height * 8
                val fileSize = getFileSizeBasic(context, imageUri)
                
                // 释放bitmap
                bitmap.recycle()
                
                ImageInfo(realWidth, realHeight, fileSize)
            } else {
                null
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "直接解码方法失败: ${e.message}")
            null
        }
    }
    
    /**
     * 基础方法4: 从本地文件直接解码估算尺寸
     */
    private fun getImageInfoFromFileDirectDecode(imagePath: String): ImageInfo? {
        return try {
            // 直接解码图片
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = false
            // Same subsampled decode as the Uri variant, reading straight from the path, so no
            // stream needs closing.
            options.inSampleSize = 8 // 缩小8倍
            options.inPreferredConfig = Bitmap.Config.RGB_565
            
            val bitmap = BitmapFactory.decodeFile(imagePath, options)
            if (bitmap != null) {
                // 按采样倍数估算原始尺寸
                val realWidth = bitmap.width * 8
                val realHeight = bitmap.height * 8
                val fileSize = File(imagePath).length()
                
                // 释放bitmap
                bitmap.recycle()
                
                ImageInfo(realWidth, realHeight, fileSize)
            } else {
                null
            }
        } catch (e: Exception) {
            LogUtils.w(TAG, "文件直接解码方法失败: ${e.message}")
            null
        }
    }
    
    /**
     * 基础方法：获取文件大小
     */
    private fun getFileSizeBasic(context: Context, uri: Uri): Long {
        // Requests only the SIZE column and reads it from the first row of the result.
        val size = try {
            // A null cursor, an empty cursor or a missing SIZE column all map to 0, and the size
            // is then counted from the stream.
            context.contentResolver.query(uri, arrayOf(android.provider.MediaStore.Images.Media.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val sizeColumn = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.SIZE)
                        if (sizeColumn != -1) {
                            cursor.getLong(sizeColumn)
                        } else {
                            0L
                        }
                    } else {
                        0L
                    }
                } ?: 0L
        } catch (e: Exception) {
            LogUtils.w(TAG, "获取文件大小失败: ${e.message}")
            0L
        }
        // Any non-positive reported size, including a genuine 0, triggers a full read of the
        // stream. A provider without SIZE therefore costs one extra pass over every byte.
        return if (size > 0) size else countStreamBytes(context, uri)
    }
    
    /**
     * 通过读取输入流统计文件大小，失败时返回 0
     */
    internal fun countStreamBytes(context: Context, uri: Uri): Long {
        // Reads the stream in 8192-byte chunks and sums the counts without keeping any data, and
        // use closes the stream even when reading throws. A null stream or any exception yields 0,
        // which then fails the 10KB minimum.
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(8192)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 only at end of stream. A return of 0 adds nothing and the
                    // loop simply reads again.
                    if (read < 0) break
                    total += read
                }
                total
            } ?: 0L
        } catch (e: Exception) {
            LogUtils.w(TAG, "读取流大小失败: ${e.message}")
            0L
        }
    }
    
    /**
     * 基础验证
     */
    private fun performBasicValidation(imageInfo: ImageInfo): ValidationResult {
        // 分辨率验证
        if (imageInfo.width < MIN_IMAGE_SIZE || imageInfo.height < MIN_IMAGE_SIZE) {
            // The checks run in order: dimensions, minimum size, maximum size, and the first
            // failure wins. For example, 299x4000 fails on width even if its byte size is also out
            // of range.
            val message = "图片尺寸过小，最小需要${MIN_IMAGE_SIZE}*${MIN_IMAGE_SIZE}像素，当前尺寸：${imageInfo.width}x${imageInfo.height}"
            LogUtils.w(TAG, message)
            return ValidationResult(false, message, null)
        }
        
        // 文件大小验证
        if (imageInfo.fileSize < MIN_FILE_SIZE) {
            // Sizes are shown in KB with one decimal, so 8192 bytes prints as 8.0KB. String.format
            // uses the default locale, so the separator may be a comma.
            val message = "文件大小过小，最小需要${MIN_FILE_SIZE/1024}KB，当前大小：${String.format("%.1f", imageInfo.fileSize / 1024.0)}KB"
            LogUtils.w(TAG, message)
            return ValidationResult(false, message, null)
        }
        
        if (imageInfo.fileSize > MAX_FILE_SIZE) {
            // MAX_FILE_SIZE/1024/1024 is integer division giving 10. A file of 15728640 bytes
            // prints as 15.0MB.
            val message = "文件大小过大，最大允许${MAX_FILE_SIZE/1024/1024}MB，当前大小：${String.format("%.1f", imageInfo.fileSize / 1024.0 / 1024.0)}MB"
            LogUtils.w(TAG, message)
            return ValidationResult(false, message, null)
        }
        
        // Both callers use this result only when it fails, and on success they return their own
        // message.
        return ValidationResult(true, "验证通过", null)
    }
    
    /**
     * 图片信息数据类
     */
    data class ImageInfo(
        val width: Int,
        val height: Int,
        val fileSize: Long
    )
    
    /**
     * 验证结果
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String,
        val compressedImagePath: String?
    )
}
