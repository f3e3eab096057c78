/*
 * Checks a picked image, given as a content Uri or as a local file path, against pixel and byte
 * limits, and writes a downscaled JPEG copy to the app cache when the image is too large. Both
 * public entry points take the same route. They read two device flags (isOPPO and isOPPOR11s), get
 * an ImageInfo through a chain of fallbacks chosen by those flags, reject images below the
 * minimums, and send oversized ones to the compression pipeline. Compression works out a target
 * size that keeps the aspect ratio, decodes with a power-of-two sample size, scales the rest of
 * the way and saves through saveCompressedImage. Both entry points turn any Exception into an
 * invalid ValidationResult instead of throwing.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Holds no mutable state. Every value, including decoded bitmaps and streams, lives in the locals
 * of a single call, so calls do not depend on one another.
 */
object OPPOImageValidationUtils {
    private const val TAG = "OPPOImageValidationUtils"

    // OPPO设备严格限制
    private const val MIN_IMAGE_SIZE = 300 // 最小图片尺寸（像素）
    /**
     * An image wider or taller than 2000 px is not rejected; it is sent to compression instead.
     * compressImage and compressImageFile repeat 2000 as a literal, so changing this constant
     * alone does not move the compression target.
     */
    private const val MAX_IMAGE_SIZE = 2000 // 最大图片尺寸（像素）
    /**
     * 50 * 1024 = 51200 bytes. When isOPPOR11s is set, the validators use 30 * 1024 = 30720 bytes
     * instead of this constant.
     */
    private const val MIN_FILE_SIZE = 50 * 1024 // 最小文件大小（50KB）
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. A larger file triggers compression even when both sides
     * are within 2000 px; in that case only the JPEG re-encode at quality 85 shrinks it.
     */
    private const val MAX_FILE_SIZE = 2 * 1024 * 1024 // 最大文件大小（2MB）

    /**
     * isValid is true on exactly two paths: the plain pass and a successful compression.
     * compressedImagePath is non-null only on the compression path, where it names the cached JPEG
     * to use in place of the original input.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String,
        val compressedImagePath: String? = null
    )

    /**
     * Checks are made in a fixed order: pixel minimum, then byte minimum, then the compression
     * test. An image that breaks several rules reports only the first one it fails.
     */
    fun validateOPPOImage(context: Context, imageUri: Uri): ValidationResult {
        return try {
            LogUtils.d(TAG, "=== 开始OPPO设备图片验证 ===")
            
            // 检查是否为OPPO设备
            val isOPPO = OPPOCompatibilityUtils.isOPPODevice()
            LogUtils.d(TAG, "是否为OPPO设备: $isOPPO")
            
            // 检查是否为OPPO R11s设备
            val isOPPOR11s = isOPPOR11sDevice()
            LogUtils.d(TAG, "是否为OPPO R11s: $isOPPOR11s")
            
            // 获取图片信息
            val imageInfo = getImageInfoOptimized(context, imageUri, isOPPO, isOPPOR11s) ?: return ValidationResult(
                isValid = false,
                message = "无法获取图片信息"
            )

            // At this point imageInfo may hold an Exif-reported size, an eight-times sampled
            // estimate or the fixed 800x600 fallback on the isOPPOR11s path. On the other path it
            // may hold -1 sides left by a failed bounds decode.
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

            // 根据设备类型调整验证规则
            val minSize = if (isOPPOR11s) MIN_IMAGE_SIZE / 2 else MIN_IMAGE_SIZE
            // With isOPPOR11s the minimums relax to 300 / 2 = 150 px per side and 30720 bytes;
            // otherwise they are 300 px and 51200 bytes. Example: a 200x400 image of 40 KB passes
            // the relaxed rules but fails the pixel check under the normal ones.
            val minFileSize = if (isOPPOR11s) 30 * 1024 else MIN_FILE_SIZE

            LogUtils.d(TAG, "使用验证规则: 最小尺寸=${minSize}x${minSize}, 最小文件大小=${minFileSize / 1024}KB")

            // 验证图片尺寸（最小边长必须超过指定尺寸）
            if (imageInfo.width < minSize || imageInfo.height < minSize) {
                // Both sides must reach minSize. A 0 side, or a -1 side from a failed bounds
                // decode, always ends here.
                val message = "请选择一张清晰的照片后重试，图片最小边长需要超过300像素"
                LogUtils.w(TAG, message)
                return ValidationResult(
                    isValid = false,
                    message = message
                )
            }

            // 验证文件大小
            if (imageInfo.fileSize < minFileSize) {
                // The limit is shown with integer division and the current size with one decimal.
                // For example, 20480 bytes reads as 20.0KB against a 50KB minimum.
                val message = "文件大小过小，最小需要${minFileSize / 1024}KB，当前大小：${String.format("%.1f", imageInfo.fileSize / 1024.0)}KB"
                LogUtils.w(TAG, message)
                return ValidationResult(
                    isValid = false,
                    message = message
                )
            }

            // 检查是否需要压缩
            val needsCompression = imageInfo.width > MAX_IMAGE_SIZE ||
                    imageInfo.height > MAX_IMAGE_SIZE ||
                    imageInfo.fileSize > MAX_FILE_SIZE

            // True when either side exceeds 2000 or the byte size exceeds 2,097,152. For example,
            // a 2001x1000 image of 300 KB qualifies on width alone.
            if (needsCompression) {
                LogUtils.d(TAG, "图片尺寸或文件大小超过限制，开始自动压缩")
                // A null path means the decode, scale or save failed. The image is then reported
                // invalid rather than passed through uncompressed.
                val compressedPath = compressImage(context, imageUri, imageInfo)
                if (compressedPath != null) {
                    LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                    return ValidationResult(
                        isValid = true,
                        message = "图片已自动压缩",
                        compressedImagePath = compressedPath
                    )
                } else {
                    LogUtils.e(TAG, "图片压缩失败")
                    return ValidationResult(
                        isValid = false,
                        message = "图片尺寸或文件大小超过限制，且自动压缩失败"
                    )
                }
            }

            LogUtils.d(TAG, "图片验证通过")
            // An image within every limit is accepted without a copy, so compressedImagePath stays
            // null.
            return ValidationResult(
                isValid = true,
                message = "图片验证通过"
            )
        } catch (e: Exception) {
            // Only Exception is caught here. An Error such as OutOfMemoryError from a full-size
            // decode further down is not turned into a result.
            LogUtils.e(TAG, "图片验证失败: ${e.message}")
            ValidationResult(
                isValid = false,
                message = "图片验证失败: ${e.message}"
            )
        }
    }

    /**
     * Applies the same rules in the same order as validateOPPOImage, but reads a filesystem path
     * with BitmapFactory.decodeFile and File.length. It adds two early rejections, for an empty
     * path and for a missing file, both made before any device check or decode.
     */
    fun validateOPPOImageFile(context: Context, imagePath: String): ValidationResult {
        return try {
            LogUtils.d(TAG, "=== 开始OPPO设备本地图片验证 ===")
            
            if (imagePath.isEmpty()) {
                return ValidationResult(
                    isValid = false,
                    message = "图片路径为空"
                )
            }

            val file = File(imagePath)
            // File.exists() is checked before the device flags and decoders run, so the later
            // File.length() calls measure a file that was present at this point.
            if (!file.exists()) {
                return ValidationResult(
                    isValid = false,
                    message = "图片文件不存在"
                )
            }

            // 检查是否为OPPO设备
            val isOPPO = OPPOCompatibilityUtils.isOPPODevice()
            LogUtils.d(TAG, "是否为OPPO设备: $isOPPO")
            
            // 检查是否为OPPO R11s设备
            val isOPPOR11s = isOPPOR11sDevice()
            LogUtils.d(TAG, "是否为OPPO R11s: $isOPPOR11s")
            
            // 获取图片信息
            val imageInfo = getImageInfoFromFileOptimized(imagePath, isOPPO, isOPPOR11s) ?: return ValidationResult(
                isValid = false,
                message = "无法获取图片信息"
            )

            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

            // 根据设备类型调整验证规则
            val minSize = if (isOPPOR11s) MIN_IMAGE_SIZE / 2 else MIN_IMAGE_SIZE
            // Same relaxed pair as the Uri path: 150 px per side and 30720 bytes when isOPPOR11s
            // is set.
            val minFileSize = if (isOPPOR11s) 30 * 1024 else MIN_FILE_SIZE

            LogUtils.d(TAG, "使用验证规则: 最小尺寸=${minSize}x${minSize}, 最小文件大小=${minFileSize / 1024}KB")

            // 验证图片尺寸（最小边长必须超过指定尺寸）
            if (imageInfo.width < minSize || imageInfo.height < minSize) {
                val message = "请选择一张清晰的照片后重试，图片最小边长需要超过300像素"
                LogUtils.w(TAG, message)
                return ValidationResult(
                    isValid = false,
                    message = message
                )
            }

            // 验证文件大小
            if (imageInfo.fileSize < minFileSize) {
                val message = "文件大小过小，最小需要${minFileSize / 1024}KB，当前大小：${String.format("%.1f", imageInfo.fileSize / 1024.0)}KB"
                LogUtils.w(TAG, message)
                return ValidationResult(
                    isValid = false,
                    message = message
                )
            }

            // 检查是否需要压缩
            val needsCompression = imageInfo.width > MAX_IMAGE_SIZE ||
                    imageInfo.height > MAX_IMAGE_SIZE ||
                    imageInfo.fileSize > MAX_FILE_SIZE

            if (needsCompression) {
                LogUtils.d(TAG, "图片尺寸或文件大小超过限制，开始自动压缩")
                // The compression step reads the file again by path. The copy lands in the cache
                // directory and the source file is not written.
                val compressedPath = compressImageFile(context, imagePath, imageInfo)
                if (compressedPath != null) {
                    LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                    return ValidationResult(
                        isValid = true,
                        message = "图片已自动压缩",
                        compressedImagePath = compressedPath
                    )
                } else {
                    LogUtils.e(TAG, "图片压缩失败")
                    return ValidationResult(
                        isValid = false,
                        message = "图片尺寸或文件大小超过限制，且自动压缩失败"
                    )
                }
            }

            LogUtils.d(TAG, "图片验证通过")
            return ValidationResult(
                isValid = true,
                message = "图片验证通过"
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证失败: ${e.message}")
            ValidationResult(
                isValid = false,
                message = "图片验证失败: ${e.message}"
            )
        }
    }

    /**
     * On the normal path a bounds-only decode reads width and height without allocating pixels.
     * When that decode fails, BitmapFactory leaves outWidth and outHeight at -1. Only when isOPPO
     * is set is a second, full decode tried; otherwise the -1 values go straight into ImageInfo
     * and the validator rejects them.
     */
    private fun getImageInfoOptimized(context: Context, imageUri: Uri, isOPPO: Boolean, isOPPOR11s: Boolean): ImageInfo? {
        return try {
            LogUtils.d(TAG, "开始获取图片信息，OPPO设备: $isOPPO, OPPO R11s: $isOPPOR11s")
            
            // 对于OPPO R11s设备，使用专门的优化策略
            if (isOPPOR11s) {
                // The isOPPOR11s branch skips this method's own decode entirely. Whatever it
                // returns, including its fixed fallback, is used as is.
                return getImageInfoForOPPOR11s(context, imageUri)
            }
            
            // 首先尝试标准方法
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            // Each openInputStream call gives a fresh stream, and a stream consumed by a decode
            // cannot be rewound. That is why every later decode here opens the Uri again.
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件")
                return null
            }

            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()

            var width = options.outWidth
            var height = options.outHeight

            // OPPO设备特殊处理：如果标准方法失败，尝试其他方法
            if (isOPPO && (width <= 0 || height <= 0)) {
                LogUtils.d(TAG, "OPPO设备图片尺寸异常，尝试重新解码")
                
                // 尝试重新打开文件流
                val retryStream = context.contentResolver.openInputStream(imageUri)
                if (retryStream != null) {
                    val retryOptions = BitmapFactory.Options().apply {
                        // This decode allocates the full-resolution bitmap only to read its
                        // dimensions. The bitmap is recycled as soon as width and height are
                        // copied.
                        inJustDecodeBounds = false
                        inSampleSize = 1
                    }
                    
                    val bitmap = BitmapFactory.decodeStream(retryStream, null, retryOptions)
                    retryStream.close()
                    
                    if (bitmap != null) {
                        width = bitmap.width
                        height = bitmap.height
                        LogUtils.d(TAG, "OPPO设备重新解码成功: ${width}x${height}")
                        bitmap.recycle()
                    }
                }
            }

            // The byte size is fetched separately through getFileSize, so a decodable image whose
            // provider reports no size still yields an ImageInfo, with fileSize 0.
            val fileSize = getFileSize(context, imageUri)

            ImageInfo(width, height, fileSize)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取图片信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * Tries three sources in order: Exif tags, BitmapFactory, then a sampled decode. It accepts
     * the first result with both sides positive. If all three fail it returns 800x600 with the
     * real byte size, which clears the 150 px minimum and stays under 2000, so the image is then
     * judged only by its byte size.
     */
    private fun getImageInfoForOPPOR11s(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            LogUtils.d(TAG, "使用OPPO R11s专用图片信息获取方法")
            
            // 方法1: 尝试使用Exif信息
            try {
                // getImageInfoFromExif catches its own exceptions and returns null, so a failure
                // there normally falls through to the next source.
                val exifInfo = getImageInfoFromExif(context, imageUri)
                if (exifInfo != null && exifInfo.width > 0 && exifInfo.height > 0) {
                    LogUtils.d(TAG, "OPPO R11s Exif获取成功: ${exifInfo.width}x${exifInfo.height}")
                    return exifInfo
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "OPPO R11s Exif获取失败: ${e.message}")
            }
            
            // 方法2: 使用BitmapFactory（标准方法）
            val bitmapInfo = getImageInfoFromBitmapFactory(context, imageUri)
            if (bitmapInfo != null && bitmapInfo.width > 0 && bitmapInfo.height > 0) {
                LogUtils.d(TAG, "OPPO R11s BitmapFactory获取成功: ${bitmapInfo.width}x${bitmapInfo.height}")
                return bitmapInfo
            }
            
            // 方法3: 直接解码
            val directInfo = getImageInfoFromDirectDecode(context, imageUri)
            if (directInfo != null && directInfo.width > 0 && directInfo.height > 0) {
                LogUtils.d(TAG, "OPPO R11s 直接解码获取成功: ${directInfo.width}x${directInfo.height}")
                return directInfo
            }
            
            // 如果所有方法都失败，返回默认值
            LogUtils.w(TAG, "OPPO R11s 所有获取方法都失败，使用默认值")
            // Example: if nothing can be decoded and the provider reports no size, fileSize is 0
            // and the validator rejects the image on the 30720-byte minimum. An undecodable 3 MB
            // file instead goes to compression, which decodes again and returns null when the
            // decoder still cannot read it.
            val fileSize = getFileSize(context, imageUri)
            ImageInfo(800, 600, fileSize) // 默认值
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO R11s图片信息获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * Reads the pixel size from the Exif ImageWidth and ImageLength tags. A missing tag reads as
     * the default 0, which gives null. Closing the stream through use before reading tags works
     * because ExifInterface parses the stream inside its constructor.
     */
    private fun getImageInfoFromExif(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream != null) {
                val exif = inputStream.use { ExifInterface(it) }
                
                val width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                val height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                
                if (width > 0 && height > 0) {
                    val fileSize = getFileSize(context, imageUri)
                    return ImageInfo(width, height, fileSize)
                }
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "Exif获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * Runs a bounds decode first. If that gives no size, it tries a full RGB_565 decode at sample
     * 1, which uses 2 bytes per pixel instead of the 4 of ARGB_8888. For example, a 4000x3000
     * image needs about 24 MB rather than 48 MB.
     */
    private fun getImageInfoFromBitmapFactory(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream != null) {
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
                
                var width = options.outWidth
                var height = options.outHeight
                
                // 如果第一次失败，尝试不同的配置
                if (width <= 0 || height <= 0) {
                    LogUtils.d(TAG, "OPPO R11s 第一次BitmapFactory失败，尝试不同配置")
                    
                    val newInputStream = context.contentResolver.openInputStream(imageUri)
                    if (newInputStream != null) {
                        val bitmapOptions = BitmapFactory.Options().apply {
                            inJustDecodeBounds = false
                            inSampleSize = 1
                            inPreferredConfig = Bitmap.Config.RGB_565
                        }
                        
                        val bitmap = BitmapFactory.decodeStream(newInputStream, null, bitmapOptions)
                        newInputStream.close()
                        
                        if (bitmap != null) {
                            width = bitmap.width
                            height = bitmap.height
                            LogUtils.d(TAG, "OPPO R11s 第二次BitmapFactory成功: ${width}x${height}")
                            bitmap.recycle()
                        }
                    }
                }
                
                // Returns null rather than non-positive sides, so the caller's positive-size check
                // moves on to the sampled decode.
                if (width > 0 && height > 0) {
                    val fileSize = getFileSize(context, imageUri)
                    return ImageInfo(width, height, fileSize)
                }
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "BitmapFactory获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * Decodes at about one eighth per side in RGB_565 and multiplies back by 8. The result is an
     * estimate that is always a multiple of 8; for example, a decoded 500x375 bitmap reports
     * 4000x3000. It can differ from the true size by the decoder's rounding of the sampled
     * dimensions.
     */
    private fun getImageInfoFromDirectDecode(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream != null) {
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = false
                    inSampleSize = 8 // 使用较大的采样率减少内存使用
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
                
                if (bitmap != null) {
                    val width = bitmap.width * 8 // 根据采样率计算实际尺寸
                    val height = bitmap.height * 8
                    val fileSize = getFileSize(context, imageUri)
                    
                    bitmap.recycle()
                    return ImageInfo(width, height, fileSize)
                }
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "直接解码获取失败: ${e.message}")
            null
        }
    }

    /**
     * Path counterpart of getImageInfoOptimized. decodeFile needs no stream handling, and the byte
     * size comes from File.length() rather than the ContentResolver.
     */
    private fun getImageInfoFromFileOptimized(imagePath: String, isOPPO: Boolean, isOPPOR11s: Boolean): ImageInfo? {
        return try {
            LogUtils.d(TAG, "开始获取本地文件图片信息，OPPO设备: $isOPPO, OPPO R11s: $isOPPOR11s")
            
            // 对于OPPO R11s设备，使用专门的优化策略
            if (isOPPOR11s) {
                return getImageInfoFromFileForOPPOR11s(imagePath)
            }
            
            // 首先尝试标准方法
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFile(imagePath, options)

            var width = options.outWidth
            var height = options.outHeight

            // OPPO设备特殊处理：如果标准方法失败，尝试其他方法
            if (isOPPO && (width <= 0 || height <= 0)) {
                // Reached only when isOPPO is set. Other devices keep the -1 sides from the failed
                // bounds decode, and the validator rejects them.
                LogUtils.d(TAG, "OPPO设备本地文件图片尺寸异常，尝试重新解码")
                
                val bitmapOptions = BitmapFactory.Options().apply {
                    inJustDecodeBounds = false
                    inSampleSize = 1
                }
                
                val bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions)
                if (bitmap != null) {
                    width = bitmap.width
                    height = bitmap.height
                    LogUtils.d(TAG, "OPPO设备本地文件重新解码成功: ${width}x${height}")
                    bitmap.recycle()
                }
            }

            val file = File(imagePath)
            // File.length() returns 0 for a file it cannot read, and the byte minimum then rejects
            // the image.
            val fileSize = file.length()

            ImageInfo(width, height, fileSize)
        } catch (e: Exception) {
            LogUtils.e(TAG, "从文件获取图片信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * Uses the same three-step chain and 800x600 fallback as getImageInfoForOPPOR11s, but on a
     * path. validateOPPOImageFile has already checked that the file exists, so the fallback's
     * file.length() gives the file's size. Traced through the validator, an undecodable file
     * between 30720 bytes and 2 MB is therefore accepted without compression.
     */
    private fun getImageInfoFromFileForOPPOR11s(imagePath: String): ImageInfo? {
        return try {
            LogUtils.d(TAG, "使用OPPO R11s专用本地文件图片信息获取方法")
            
            // 方法1: 尝试使用Exif信息
            try {
                val exifInfo = getImageInfoFromFileExif(imagePath)
                if (exifInfo != null && exifInfo.width > 0 && exifInfo.height > 0) {
                    LogUtils.d(TAG, "OPPO R11s 本地文件Exif获取成功: ${exifInfo.width}x${exifInfo.height}")
                    return exifInfo
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "OPPO R11s 本地文件Exif获取失败: ${e.message}")
            }
            
            // 方法2: 使用BitmapFactory（标准方法）
            val bitmapInfo = getImageInfoFromFileBitmapFactory(imagePath)
            if (bitmapInfo != null && bitmapInfo.width > 0 && bitmapInfo.height > 0) {
                LogUtils.d(TAG, "OPPO R11s 本地文件BitmapFactory获取成功: ${bitmapInfo.width}x${bitmapInfo.height}")
                return bitmapInfo
            }
            
            // 方法3: 直接解码
            val directInfo = getImageInfoFromFileDirectDecode(imagePath)
            if (directInfo != null && directInfo.width > 0 && directInfo.height > 0) {
                LogUtils.d(TAG, "OPPO R11s 本地文件直接解码获取成功: ${directInfo.width}x${directInfo.height}")
                return directInfo
            }
            
            // 如果所有方法都失败，返回默认值
            LogUtils.w(TAG, "OPPO R11s 本地文件所有获取方法都失败，使用默认值")
            val file = File(imagePath)
            ImageInfo(800, 600, file.length()) // 默认值
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO R11s本地文件图片信息获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * ExifInterface opens the path itself here. An unreadable file, or one without these tags,
     * leads to 0 values or an exception, and both end in null.
     */
    private fun getImageInfoFromFileExif(imagePath: String): ImageInfo? {
        return try {
            val exif = ExifInterface(imagePath)
            val width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
            val height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
            
            if (width > 0 && height > 0) {
                val file = File(imagePath)
                val fileSize = file.length()
                return ImageInfo(width, height, fileSize)
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "本地文件Exif获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * Path version of getImageInfoFromBitmapFactory. It has the same bounds-then-RGB_565 retry and
     * returns null whenever either side is not positive.
     */
    private fun getImageInfoFromFileBitmapFactory(imagePath: String): ImageInfo? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            BitmapFactory.decodeFile(imagePath, options)
            
            var width = options.outWidth
            var height = options.outHeight
            
            // 如果第一次失败，尝试不同的配置
            if (width <= 0 || height <= 0) {
                LogUtils.d(TAG, "OPPO R11s 本地文件第一次BitmapFactory失败，尝试不同配置")
                
                val bitmapOptions = BitmapFactory.Options().apply {
                    inJustDecodeBounds = false
                    inSampleSize = 1
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                
                val bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions)
                if (bitmap != null) {
                    width = bitmap.width
                    height = bitmap.height
                    LogUtils.d(TAG, "OPPO R11s 本地文件第二次BitmapFactory成功: ${width}x${height}")
                    bitmap.recycle()
                }
            }
            
            if (width > 0 && height > 0) {
                val file = File(imagePath)
                val fileSize = file.length()
                return ImageInfo(width, height, fileSize)
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "本地文件BitmapFactory获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * Gives the same one-eighth sampled estimate as getImageInfoFromDirectDecode. The bitmap is
     * recycled only after its dimensions have been read.
     */
    private fun getImageInfoFromFileDirectDecode(imagePath: String): ImageInfo? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inSampleSize = 8 // 使用较大的采样率减少内存使用
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            
            val bitmap = BitmapFactory.decodeFile(imagePath, options)
            if (bitmap != null) {
                val width = bitmap.width * 8 // 根据采样率计算实际尺寸
                val height = bitmap.height * 8
                
                val file = File(imagePath)
                val fileSize = file.length()
                
                bitmap.recycle()
                return ImageInfo(width, height, fileSize)
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "本地文件直接解码获取失败: ${e.message}")
            null
        }
    }

    /**
     * Reads OpenableColumns.SIZE, or the file descriptor's size when the query returns no row or
     * lacks the column. The result stays 0 when both fail, and a size of 0 always fails the
     * minimum file size check in the validators.
     */
    private fun getFileSize(context: Context, uri: Uri): Long {
        var size = 0L
        try {
            val cursor = context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val sizeIndex = it.getColumnIndex(android.provider.OpenableColumns.SIZE)
                    if (sizeIndex != -1) {
                        size = it.getLong(sizeIndex)
                    }
                }
            }
            // statSize is -1 when the descriptor does not refer to a regular file. maxOf clamps
            // that to 0, so the fallback never yields a negative size.
            if (size <= 0) size = context.contentResolver.openFileDescriptor(uri, "r")?.use { maxOf(it.statSize, 0L) } ?: 0L
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取文件大小失败: ${e.message}")
        }

        return size
    }

    /**
     * Finds the largest box that keeps the aspect ratio and fits within min(side, 2000) on each
     * axis, then re-encodes at JPEG quality 85. Examples: 4000x3000 gives targets 2000 and 2000,
     * and 2000 / 1.333 = 1500 fits, so the result is 2000x1500. For 3000x4000, 2000 / 0.75 = 2666
     * exceeds 2000, so height becomes 2000 and width 1500. A 1500x1000 file over 2 MB keeps
     * 1500x1000 and shrinks only through re-encoding.
     */
    private fun compressImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): String? {
        return try {
            LogUtils.d(TAG, "开始压缩图片")
            
            // 计算目标尺寸（保持宽高比，最大不超过2000px）
            val targetWidth = minOf(imageInfo.width.toLong(), 2000L)
            val targetHeight = minOf(imageInfo.height.toLong(), 2000L)

            // The validator has already required height to be at least minSize, which is positive,
            // so this never divides by zero or a negative.
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height
            val finalWidth: Long
            val finalHeight: Long

            if (targetWidth / aspectRatio <= targetHeight) {
                finalWidth = targetWidth
                // toLong truncates, so a fractional result loses part of a pixel. For example,
                // 2001x1000 gives 2000 / 2.001 = 999.5, which becomes a height of 999.
                finalHeight = (targetWidth / aspectRatio).toLong()
            } else {
                finalHeight = targetHeight
                finalWidth = (targetHeight * aspectRatio).toLong()
            }

            LogUtils.d(TAG, "目标尺寸: ${finalWidth}x${finalHeight}")

            // 使用高质量压缩
            compressImageWithQuality(context, imageUri, finalWidth, finalHeight, 85)
        } catch (e: Exception) {
            LogUtils.e(TAG, "压缩图片失败: ${e.message}")
            null
        }
    }

    /**
     * Uses the same target computation as compressImage, then feeds the path-based pipeline. It
     * shares that method's truncation and 2000 px cap.
     */
    private fun compressImageFile(context: Context, imagePath: String, imageInfo: ImageInfo): String? {
        return try {
            LogUtils.d(TAG, "开始压缩本地图片文件")
            
            // 计算目标尺寸（保持宽高比，最大不超过2000px）
            val targetWidth = minOf(imageInfo.width.toLong(), 2000L)
            val targetHeight = minOf(imageInfo.height.toLong(), 2000L)

            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height
            val finalWidth: Long
            val finalHeight: Long

            if (targetWidth / aspectRatio <= targetHeight) {
                finalWidth = targetWidth
                finalHeight = (targetWidth / aspectRatio).toLong()
            } else {
                finalHeight = targetHeight
                finalWidth = (targetHeight * aspectRatio).toLong()
            }

            LogUtils.d(TAG, "目标尺寸: ${finalWidth}x${finalHeight}")

            // 使用高质量压缩
            compressImageFileWithQuality(context, imagePath, finalWidth, finalHeight, 85)
        } catch (e: Exception) {
            LogUtils.e(TAG, "压缩本地图片文件失败: ${e.message}")
            null
        }
    }

    /**
     * Runs two decodes: a bounds pass to pick a power-of-two sample size, then a full ARGB_8888
     * decode at that sample. The sample keeps the decode at or above the target on both sides.
     * createScaledBitmap then resizes to exactly targetWidth x targetHeight whenever the sampled
     * bitmap is still larger on either side. Sample size comes from the real decoded bounds, while
     * the target comes from imageInfo.
     */
    private fun compressImageWithQuality(context: Context, imageUri: Uri, targetWidth: Long, targetHeight: Long, quality: Int): String? {
        return try {
            LogUtils.d(TAG, "开始高质量压缩: ${targetWidth}x${targetHeight}, 质量: $quality")
            
            // 首先获取原始图片尺寸
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件")
                return null
            }

            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()

            // 计算采样比例
            val sampleSize = calculateOptimalInSampleSize(
                options.outWidth, options.outHeight,
                targetWidth, targetHeight
            )

            LogUtils.d(TAG, "采样比例: $sampleSize")

            // 重新读取图片进行压缩
            val compressOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            // The bounds pass consumed the first stream, so the pixel decode needs a new one from
            // the same Uri.
            val retryInputStream = context.contentResolver.openInputStream(imageUri)
            if (retryInputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件进行压缩")
                return null
            }

            val originalBitmap = BitmapFactory.decodeStream(retryInputStream, null, compressOptions)
            retryInputStream.close()
            if (originalBitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }

            // 调整到目标尺寸
            val scaledBitmap = if (originalBitmap.width > targetWidth || originalBitmap.height > targetHeight) {
                LogUtils.d(TAG, "进一步压缩到目标尺寸")
                val resized = Bitmap.createScaledBitmap(originalBitmap, targetWidth.toInt(), targetHeight.toInt(), true)
                // createScaledBitmap can return its source when the size already matches. The
                // original is therefore recycled only when a distinct bitmap came back.
                if (resized != originalBitmap) {
                    originalBitmap.recycle()
                }
                resized
            } else {
                originalBitmap
            }

            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, scaledBitmap, quality)

            // Only a bitmap created by scaling is recycled here. In that case the original was
            // already recycled above, so each bitmap is recycled at most once.
            if (scaledBitmap != originalBitmap) {
                scaledBitmap.recycle()
            }

            compressedPath
        } catch (e: Exception) {
            LogUtils.e(TAG, "高质量压缩失败: ${e.message}")
            null
        }
    }

    /**
     * Path counterpart of compressImageWithQuality. decodeFile replaces the two stream openings,
     * and the same sample, scale and save steps follow.
     */
    private fun compressImageFileWithQuality(context: Context, imagePath: String, targetWidth: Long, targetHeight: Long, quality: Int): String? {
        return try {
            LogUtils.d(TAG, "开始高质量本地文件压缩: ${targetWidth}x${targetHeight}, 质量: $quality")
            
            // 首先获取原始图片尺寸
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFile(imagePath, options)

            // 计算采样比例
            val sampleSize = calculateOptimalInSampleSize(
                options.outWidth, options.outHeight,
                targetWidth, targetHeight
            )

            LogUtils.d(TAG, "采样比例: $sampleSize")

            // 重新读取图片进行压缩
            val compressOptions = BitmapFactory.Options().apply {
                inJustDecodeBounds = false
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            val originalBitmap = BitmapFactory.decodeFile(imagePath, compressOptions)
            if (originalBitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }

            // 调整到目标尺寸
            val scaledBitmap = if (originalBitmap.width > targetWidth || originalBitmap.height > targetHeight) {
                LogUtils.d(TAG, "进一步压缩到目标尺寸")
                val resized = Bitmap.createScaledBitmap(originalBitmap, targetWidth.toInt(), targetHeight.toInt(), true)
                if (resized != originalBitmap) {
                    originalBitmap.recycle()
                }
                resized
            } else {
                originalBitmap
            }

            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, scaledBitmap, quality)

            if (scaledBitmap != originalBitmap) {
                scaledBitmap.recycle()
            }

            compressedPath
        } catch (e: Exception) {
            LogUtils.e(TAG, "高质量本地文件压缩失败: ${e.message}")
            null
        }
    }

    /**
     * Keeps doubling the sample while half the source divided by it still reaches the target on
     * both sides, so the decoded size never drops below the target. Example: 5000x3000 to
     * 2000x1200 uses halves 2500 and 1500; both hold at 1, so the sample becomes 2. At 2, 1250 is
     * below 2000, so the loop stops at 2. That gives a 2500x1500 decode, which is then scaled to
     * 2000x1200.
     */
    private fun calculateOptimalInSampleSize(originalWidth: Int, originalHeight: Int, targetWidth: Long, targetHeight: Long): Int {
        var inSampleSize = 1

        // If the bounds decode failed, both sides are -1. This test is then false and the result
        // stays 1.
        if (originalHeight > targetHeight || originalWidth > targetWidth) {
            val halfHeight = originalHeight / 2
            val halfWidth = originalWidth / 2

            // Targets never exceed 2000 here, so toInt keeps their exact value.
            while (halfHeight / inSampleSize >= targetHeight.toInt() && halfWidth / inSampleSize >= targetWidth.toInt()) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Writes into the oppo_compressed_images folder under the app cache, names the file after the
     * current millisecond, and returns its absolute path. Both callers pass quality 85. The bitmap
     * is not recycled here; the caller decides that afterwards.
     */
    private fun saveCompressedImage(context: Context, bitmap: Bitmap, quality: Int): String? {
        return try {
            val cacheDir = File(context.cacheDir, "oppo_compressed_images")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            val timestamp = System.currentTimeMillis()
            val fileName = "oppo_compressed_$timestamp.jpg"
            val outputFile = File(cacheDir, fileName)

            val outputStream = FileOutputStream(outputFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.flush()
            outputStream.close()

            LogUtils.d(TAG, "压缩图片已保存: ${outputFile.absolutePath}")
            LogUtils.d(TAG, "压缩后文件大小: ${outputFile.length()} bytes")
            
            outputFile.absolutePath
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存压缩图片失败: ${e.message}")
            null
        }
    }

    /**
     * Lowercases Build.MODEL and Build.BRAND. It returns true whenever the model contains r11,
     * which also covers r11s, whatever the brand; the brand term only matches models the first two
     * terms already accept.
     */
    private fun isOPPOR11sDevice(): Boolean {
        return try {
            val model = Build.MODEL?.lowercase() ?: ""
            val brand = Build.BRAND?.lowercase() ?: ""
            model.contains("r11s") || model.contains("r11") || (brand.contains("oppo") && (model.contains("r11") || model.contains("r11s")))
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO R11s设备检测失败: ${e.message}")
            false
        }
    }

    /**
     * width and height are in pixels and fileSize is in bytes. Sides may be Exif values,
     * eight-times estimates, the 800x600 fallback, or -1 from a failed bounds decode. fileSize is
     * 0 when unknown.
     */
    data class ImageInfo(
        val width: Int,
        val height: Int,
        val fileSize: Long
    )
}
