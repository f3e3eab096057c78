package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/**
 * 鸿蒙系统专用图片处理工具类
 * 针对鸿蒙系统的图片处理优化
 */
object HarmonyOSImageProcessor {
    
    /**
     * Log tag passed to every LogUtils call in this object.
     */
    private const val TAG = "HarmonyOSImageProcessor"
    
    // 鸿蒙系统特定的图片大小规范
    private const val HARMONY_MAX_IMAGE_SIZE = 3000 // 3000x3000像素
    /**
     * Byte limit used by every path except the standard one; 5 * 1024 * 1024 = 5,242,880 bytes. It
     * is compared with ImageInfo.fileSize, which is 0 when the provider reports no size, so such
     * an image passes on size alone.
     */
    private const val HARMONY_MAX_FILE_SIZE = 5 * 1024 * 1024 // 5MB
    /**
     * JPEG quality on the 0–100 scale of Bitmap.compress, passed by the Harmony, OPPO and
     * custom-ROM compression paths.
     */
    private const val HARMONY_COMPRESSION_QUALITY = 95
    
    // 标准Android处理参数
    private const val STANDARD_MAX_IMAGE_SIZE = 2000 // 2000x2000像素
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; only processStandardImage uses it, so it applies only to
     * system types that fall to the else branch of the dispatch.
     */
    private const val STANDARD_MAX_FILE_SIZE = 2 * 1024 * 1024 // 2MB
    /**
     * Quality used only by compressWithStandardStrategy.
     */
    private const val STANDARD_COMPRESSION_QUALITY = 85

    /**
     * 鸿蒙系统专用图片处理
     */
    fun processHarmonyOSImage(context: Context, imageUri: Uri): ProcessingResult {
        // The handlers catch their own exceptions, so this outer catch gets what escapes around
        // them, such as failures in system detection or in reading image info.
        return try {
            LogUtils.d(TAG, "=== 开始处理鸿蒙系统图片 ===")
            
            // 检测系统类型
            val systemType = SystemDetectionUtils.detectSystemType()
            // systemInfo is used only for the log line below and does not affect the choice of
            // strategy.
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            
            LogUtils.d(TAG, "系统检测: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            
            // 获取图片信息
            val imageInfo = getImageInfo(context, imageUri)
            // Stop here without choosing a strategy, because every compression path later divides
            // by the height and needs positive bounds.
            if (imageInfo == null) {
                return ProcessingResult(
                    success = false,
                    message = "无法获取图片信息",
                    compressedPath = null,
                    finalUri = null
                )
            }
            
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")
            
            // 根据系统类型选择处理策略
            when (systemType) {
                // HARMONY_OS_2 and HARMONY_OS use the same limits (3000 px, 5 MB, quality 95) and
                // differ only in log text and result messages.
                SystemDetectionUtils.SystemType.HARMONY_OS_2 -> {
                    // 鸿蒙2.0专用处理策略
                    processHarmony2Image(context, imageUri, imageInfo)
                }
                SystemDetectionUtils.SystemType.HARMONY_OS -> {
                    // 鸿蒙系统优化处理
                    processHarmonyImage(context, imageUri, imageInfo)
                }
                // These seven ROM types go to processCustomRomImage, which switches on the same
                // systemType a second time.
                SystemDetectionUtils.SystemType.MIUI,
                SystemDetectionUtils.SystemType.EMUI,
                SystemDetectionUtils.SystemType.COLOROS,
                SystemDetectionUtils.SystemType.FLYME,
                SystemDetectionUtils.SystemType.ONEUI,
                SystemDetectionUtils.SystemType.ORIGINOS,
                SystemDetectionUtils.SystemType.SMARTISAN -> {
                    // 定制ROM系统兼容性处理
                    LogUtils.d(TAG, "检测到定制ROM系统($systemType)，使用兼容性图片处理")
                    processCustomRomImage(context, imageUri, imageInfo, systemType)
                }
                else -> {
                    // 标准Android处理
                    processStandardImage(context, imageUri, imageInfo)
                }
            }
            
        } catch (e: Exception) {
            // Only e.message is logged and returned; a null message appears in the string as
            // "null".
            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${e.message}")
            ProcessingResult(
                success = false,
                message = "图片处理失败: ${e.message}",
                compressedPath = null,
                finalUri = null
            )
        }
    }

    /**
     * 鸿蒙2.0专用图片处理策略
     */
    private fun processHarmony2Image(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        LogUtils.d(TAG, "使用鸿蒙2.0专用处理策略")
        
        // All three limits must hold for the image to be left unchanged. For example, 2800x2100 at
        // 4 MB passes, while 3200x2400 at 1 MB fails on width and goes to compression.
        if (imageInfo.fileSize <= HARMONY_MAX_FILE_SIZE && 
            imageInfo.width <= HARMONY_MAX_IMAGE_SIZE && 
            imageInfo.height <= HARMONY_MAX_IMAGE_SIZE) {
            
            LogUtils.d(TAG, "鸿蒙2.0: 图片符合要求，无需压缩")
            
            // 方向矫正
            val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
            val finalUri = if (correctedPath != null) {
                Uri.fromFile(File(correctedPath))
            } else {
                imageUri
            }
            
            return ProcessingResult(
                success = true,
                message = if (correctedPath != null) "已方向矫正" else "无需压缩",
                compressedPath = correctedPath,
                finalUri = finalUri
            )
        }
        
        // 鸿蒙2.0压缩策略
        LogUtils.d(TAG, "鸿蒙2.0: 图片需要压缩，使用优化策略")
        // A failure inside compression comes back as success=false, and the original Uri is not
        // returned as a fallback.
        return compressWithHarmony2Strategy(context, imageUri, imageInfo)
    }

    /**
     * 鸿蒙系统优化处理策略
     */
    private fun processHarmonyImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        LogUtils.d(TAG, "使用鸿蒙系统优化策略")
        
        // Same fit test and same follow-up as processHarmony2Image.
        if (imageInfo.fileSize <= HARMONY_MAX_FILE_SIZE && 
            imageInfo.width <= HARMONY_MAX_IMAGE_SIZE && 
            imageInfo.height <= HARMONY_MAX_IMAGE_SIZE) {
            
            LogUtils.d(TAG, "鸿蒙系统: 图片符合要求，无需压缩")
            
            // 方向矫正
            val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
            val finalUri = if (correctedPath != null) {
                Uri.fromFile(File(correctedPath))
            } else {
                imageUri
            }
            
            return ProcessingResult(
                success = true,
                message = if (correctedPath != null) "已方向矫正" else "无需压缩",
                compressedPath = correctedPath,
                finalUri = finalUri
            )
        }
        
        // 鸿蒙系统压缩策略
        return compressWithHarmonyStrategy(context, imageUri, imageInfo)
    }

    /**
     * 标准Android处理策略
     */
    private fun processStandardImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        LogUtils.d(TAG, "使用标准Android处理策略")
        
        // Tighter limits than the Harmony paths. A 2500x1500 image at 1 MB is compressed here
        // because its width exceeds 2000, while a Harmony path would return it as is.
        if (imageInfo.fileSize <= STANDARD_MAX_FILE_SIZE && 
            imageInfo.width <= STANDARD_MAX_IMAGE_SIZE && 
            imageInfo.height <= STANDARD_MAX_IMAGE_SIZE) {
            
            LogUtils.d(TAG, "标准系统: 图片符合要求，无需压缩")
            
            // 方向矫正
            val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
            val finalUri = if (correctedPath != null) {
                Uri.fromFile(File(correctedPath))
            } else {
                imageUri
            }
            
            return ProcessingResult(
                success = true,
                message = if (correctedPath != null) "已方向矫正" else "无需压缩",
                compressedPath = correctedPath,
                finalUri = finalUri
            )
        }
        
        // 标准压缩策略
        return compressWithStandardStrategy(context, imageUri, imageInfo)
    }

    /**
     * 鸿蒙2.0专用压缩策略
     */
    private fun compressWithHarmony2Strategy(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return try {
            LogUtils.d(TAG, "鸿蒙2.0: 开始智能压缩")
            
            // 计算目标尺寸
            val targetWidth = minOf(imageInfo.width, HARMONY_MAX_IMAGE_SIZE)
            val targetHeight = minOf(imageInfo.height, HARMONY_MAX_IMAGE_SIZE)
            
            // 保持宽高比
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            val finalWidth: Int
            val finalHeight: Int
            
            // Chooses the side that limits the result. For landscape 4000x3000, ratio 1.333 and
            // 3000/1.333 ≈ 2250 ≤ 3000, so the target is 3000 wide by about 2250 high; toInt
            // truncates, so float error can make it 2249. For portrait 3000x5000, ratio 0.6 and
            // 3000/0.6 = 5000 > 3000, so the height is 3000 and the width is 1800.
            if (targetWidth / aspectRatio <= targetHeight) {
                finalWidth = targetWidth
                finalHeight = (targetWidth / aspectRatio).toInt()
            } else {
                finalHeight = targetHeight
                finalWidth = (targetHeight * aspectRatio).toInt()
            }
            
            LogUtils.d(TAG, "鸿蒙2.0: 目标尺寸 ${finalWidth}x${finalHeight}")
            
            // 执行高质量压缩
            val compressedPath = compressImageWithQuality(context, imageUri, finalWidth, finalHeight, HARMONY_COMPRESSION_QUALITY)
            
            if (compressedPath != null) {
                LogUtils.d(TAG, "鸿蒙2.0: 压缩成功，路径: $compressedPath")
                
                // The result Uri points at the cache copy, not at the caller's content Uri.
                val finalUri = Uri.fromFile(File(compressedPath))
                ProcessingResult(
                    success = true,
                    message = "鸿蒙2.0优化压缩成功",
                    compressedPath = compressedPath,
                    finalUri = finalUri
                )
            } else {
                LogUtils.e(TAG, "鸿蒙2.0: 压缩失败")
                ProcessingResult(
                    success = false,
                    message = "鸿蒙2.0压缩失败",
                    compressedPath = null,
                    finalUri = null
                )
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0压缩策略失败: ${e.message}")
            ProcessingResult(
                success = false,
                message = "鸿蒙2.0压缩失败: ${e.message}",
                compressedPath = null,
                finalUri = null
            )
        }
    }

    /**
     * 鸿蒙系统专用压缩策略
     */
    private fun compressWithHarmonyStrategy(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return try {
            LogUtils.d(TAG, "鸿蒙系统: 开始优化压缩")
            
            // 计算目标尺寸
            val targetWidth = minOf(imageInfo.width, HARMONY_MAX_IMAGE_SIZE)
            val targetHeight = minOf(imageInfo.height, HARMONY_MAX_IMAGE_SIZE)
            
            // 保持宽高比
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            val finalWidth: Int
            val finalHeight: Int
            
            // Same aspect fit as the Harmony 2 strategy. For 1000x4000, ratio 0.25 and 1000/0.25 =
            // 4000 > 3000, so the target is 750x3000.
            if (targetWidth / aspectRatio <= targetHeight) {
                finalWidth = targetWidth
                finalHeight = (targetWidth / aspectRatio).toInt()
            } else {
                finalHeight = targetHeight
                finalWidth = (targetHeight * aspectRatio).toInt()
            }
            
            LogUtils.d(TAG, "鸿蒙系统: 目标尺寸 ${finalWidth}x${finalHeight}")
            
            // 执行高质量压缩
            val compressedPath = compressImageWithQuality(context, imageUri, finalWidth, finalHeight, HARMONY_COMPRESSION_QUALITY)
            
            if (compressedPath != null) {
                LogUtils.d(TAG, "鸿蒙系统: 压缩成功")
                
                val finalUri = Uri.fromFile(File(compressedPath))
                ProcessingResult(
                    success = true,
                    message = "鸿蒙系统优化压缩成功",
                    compressedPath = compressedPath,
                    finalUri = finalUri
                )
            } else {
                LogUtils.e(TAG, "鸿蒙系统: 压缩失败")
                ProcessingResult(
                    success = false,
                    message = "鸿蒙系统压缩失败",
                    compressedPath = null,
                    finalUri = null
                )
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙系统压缩策略失败: ${e.message}")
            ProcessingResult(
                success = false,
                message = "鸿蒙系统压缩失败: ${e.message}",
                compressedPath = null,
                finalUri = null
            )
        }
    }

    /**
     * 标准压缩策略
     */
    private fun compressWithStandardStrategy(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return try {
            LogUtils.d(TAG, "标准系统: 开始标准压缩")
            
            // 计算目标尺寸
            val targetWidth = minOf(imageInfo.width, STANDARD_MAX_IMAGE_SIZE)
            val targetHeight = minOf(imageInfo.height, STANDARD_MAX_IMAGE_SIZE)
            
            // 保持宽高比
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            val finalWidth: Int
            val finalHeight: Int
            
            if (targetWidth / aspectRatio <= targetHeight) {
                finalWidth = targetWidth
                finalHeight = (targetWidth / aspectRatio).toInt()
            } else {
                finalHeight = targetHeight
                finalWidth = (targetHeight * aspectRatio).toInt()
            }
            
            LogUtils.d(TAG, "标准系统: 目标尺寸 ${finalWidth}x${finalHeight}")
            
            // 执行标准压缩
            val compressedPath = compressImageWithQuality(context, imageUri, finalWidth, finalHeight, STANDARD_COMPRESSION_QUALITY)
            
            if (compressedPath != null) {
                LogUtils.d(TAG, "标准系统: 压缩成功")
                
                val finalUri = Uri.fromFile(File(compressedPath))
                ProcessingResult(
                    success = true,
                    message = "标准压缩成功",
                    compressedPath = compressedPath,
                    finalUri = finalUri
                )
            } else {
                LogUtils.e(TAG, "标准系统: 压缩失败")
                ProcessingResult(
                    success = false,
                    message = "标准压缩失败",
                    compressedPath = null,
                    finalUri = null
                )
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准压缩策略失败: ${e.message}")
            ProcessingResult(
                success = false,
                message = "标准压缩失败: ${e.message}",
                compressedPath = null,
                finalUri = null
            )
        }
    }

    /**
     * 带质量参数的图片压缩
     */
    private fun compressImageWithQuality(context: Context, imageUri: Uri, targetWidth: Int, targetHeight: Int, quality: Int): String? {
        return try {
            LogUtils.d(TAG, "开始高质量压缩: ${targetWidth}x${targetHeight}, 质量: $quality")
            
            // 读取原始图片
            val options = BitmapFactory.Options().apply {
                // The first pass reads only header dimensions and allocates no pixel memory.
                inJustDecodeBounds = true
            }
            
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件")
                return null
            }
            
            // If the stream is not an image, outWidth and outHeight stay -1. A decode that throws
            // lands in the catch and returns null.
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            
            // 计算采样率
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight
            // The target dimensions come from the caller's aspect fit, so they never exceed the
            // original size.
            val inSampleSize = calculateOptimalInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight)
            
            LogUtils.d(TAG, "采样比例: $inSampleSize")
            
            // 读取压缩后的图片
            options.apply {
                // The same Options object is reused for the real decode, so these three fields
                // must be reset. The Uri is opened again because the first stream was consumed and
                // closed.
                inJustDecodeBounds = false
                this.inSampleSize = inSampleSize
                // ARGB_8888 takes 4 bytes per pixel; a 2000x1500 decode holds 12,000,000 bytes.
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            
            val newInputStream = context.contentResolver.openInputStream(imageUri)
            if (newInputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件进行压缩")
                return null
            }
            
            val bitmap = BitmapFactory.decodeStream(newInputStream, null, options)
            newInputStream.close()
            
            if (bitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }
            
            // 进一步压缩到目标尺寸
            val finalBitmap = if (bitmap.width > targetWidth || bitmap.height > targetHeight) {
                LogUtils.d(TAG, "进一步压缩到目标尺寸")
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
                // createScaledBitmap can return the same instance when the size already matches.
                // Recycling only a different instance keeps the bitmap that is passed on intact.
                if (scaledBitmap != bitmap) {
                    bitmap.recycle()
                }
                scaledBitmap
            } else {
                bitmap
            }
            
            // 按EXIF方向转正：解码不读EXIF，新JPEG也不带EXIF
            val degrees = context.contentResolver.openInputStream(imageUri)?.use { ExifInterface(it).rotationDegrees } ?: 0
            val uprightBitmap = if (degrees == 0) finalBitmap
                else Bitmap.createBitmap(finalBitmap, 0, 0, finalBitmap.width, finalBitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
            
            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, uprightBitmap, quality)
            
            // When scaling happened, the source was recycled above and the scaled copy is recycled
            // here once it has been written to disk; so is a turned copy.
            if (uprightBitmap != finalBitmap) {
                uprightBitmap.recycle()
            }
            if (finalBitmap != bitmap) {
                finalBitmap.recycle()
            }
            
            // Null here means nothing was written; a non-null value is the absolute path of the
            // new cache file.
            compressedPath
        } catch (e: Exception) {
            LogUtils.e(TAG, "高质量压缩失败: ${e.message}")
            null
        }
    }


    /**
     * 计算最优的inSampleSize
     */
    private fun calculateOptimalInSampleSize(originalWidth: Int, originalHeight: Int, targetWidth: Int, targetHeight: Int): Int {
        // Returns 1 when the original already fits inside the target.
        var inSampleSize = 1
        if (originalHeight > targetHeight || originalWidth > targetWidth) {
            val halfHeight = originalHeight / 2
            val halfWidth = originalWidth / 2
            // Keeps doubling while both halved sides divided by the current factor still reach the
            // target, so the decoded size (about original / factor) stays at or above the target
            // on each side. For 8000x6000 to 2000x1500: factor 1 gives 3000 ≥ 1500 and 4000 ≥
            // 2000, so it becomes 2; then 1500 ≥ 1500 and 2000 ≥ 2000, so it becomes 4; then 750 <
            // 1500 stops the loop at 4, and the decode is about 2000x1500.
            while (halfHeight / inSampleSize >= targetHeight && halfWidth / inSampleSize >= targetWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * 保存压缩后的图片
     */
    private fun saveCompressedImage(context: Context, bitmap: Bitmap, quality: Int): String? {
        return try {
            // The same folder name is used by clearCompressedImageCache, and the two must stay in
            // step.
            val cacheDir = File(context.cacheDir, "harmony_compressed_images")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            
            // The name comes only from the current time in milliseconds.
            val fileName = "harmony_compressed_${System.currentTimeMillis()}.jpg"
            val file = File(cacheDir, fileName)
            
            val outputStream = FileOutputStream(file)
            // The bitmap is written as JPEG at the caller's quality, 95 or 85.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.flush()
            outputStream.close()
            
            LogUtils.d(TAG, "压缩图片已保存: ${file.absolutePath}")
            LogUtils.d(TAG, "压缩后文件大小: ${file.length()} bytes")
            
            file.absolutePath
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存压缩图片失败: ${e.message}")
            null
        }
    }

    /**
     * 获取图片信息
     */
    private fun getImageInfo(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            // Each call opens its own stream, separate from the streams compressImageWithQuality
            // opens later.
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件")
                return null
            }
            
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            
            // BitmapFactory sets these to -1 when the stream cannot be decoded. This function
            // returns null when no stream opens, the bounds cannot be decoded, or an exception is
            // thrown.
            val width = options.outWidth
            val height = options.outHeight
            // The check runs before getFileSize, so an unreadable image never triggers the size
            // query.
            if (width <= 0 || height <= 0) {
                LogUtils.e(TAG, "无法解码图片尺寸")
                return null
            }
            // The size comes from the provider's metadata, not from counting bytes, and is 0 when
            // unknown.
            val fileSize = getFileSize(context, imageUri)
            
            ImageInfo(width, height, fileSize)
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取图片信息失败: ${e.message}")
            null
        }
    }

    /**
     * 获取文件大小
     */
    private fun getFileSize(context: Context, uri: Uri): Long {
        // The size stays 0 when the query returns no cursor, has no row, lacks the column, or
        // throws. Callers' ≤ tests then treat the file as small.
        var size = 0L
        try {
            // use closes the cursor on every exit path, including an exception thrown inside the
            // block.
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex != -1) {
                        size = cursor.getLong(sizeIndex)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取文件大小失败: ${e.message}")
        }
        return size
    }

    /**
     * 清理压缩图片缓存
     */
    fun clearCompressedImageCache(context: Context) {
        // Removes every entry the folder lists, logging only successful deletes; failed deletes
        // are passed over quietly. Compressed results hold paths into this folder, so run it only
        // once those files are no longer read.
        try {
            val cacheDir = File(context.cacheDir, "harmony_compressed_images")
            if (cacheDir.exists()) {
                cacheDir.listFiles()?.forEach { file ->
                    if (file.delete()) {
                        LogUtils.d(TAG, "已删除缓存文件: ${file.name}")
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "清理缓存失败: ${e.message}")
        }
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
     * 处理结果数据类
     */
    data class ProcessingResult(
        val success: Boolean,
        val message: String,
        val compressedPath: String?,
        val finalUri: Uri?
    )
    
    /**
     * 处理定制ROM系统图片 - 兼容性优化版本
     */
    private fun processCustomRomImage(
        context: Context, 
        imageUri: Uri, 
        imageInfo: ImageInfo, 
        systemType: SystemDetectionUtils.SystemType
    ): ProcessingResult {
        /**
         * Errors raised inside the per-ROM handlers are mostly caught there, so this catch covers
         * what escapes the dispatch.
         */
        return try {
            LogUtils.d(TAG, "处理定制ROM系统图片: $systemType")
            
            // 根据不同ROM系统使用不同的处理策略
            when (systemType) {
                SystemDetectionUtils.SystemType.MIUI -> {
                    processMIUIImage(context, imageUri, imageInfo)
                }
                SystemDetectionUtils.SystemType.EMUI -> {
                    processEMUIImage(context, imageUri, imageInfo)
                }
                SystemDetectionUtils.SystemType.COLOROS -> {
                    // ColorOS is the only ROM type that skips processCustomRomImageWithAdapter: it
                    // validates first and needs no file path from ImagePathAdapter.
                    processColorOSImageOptimized(context, imageUri, imageInfo)
                }
                SystemDetectionUtils.SystemType.FLYME -> {
                    processFlymeImage(context, imageUri, imageInfo)
                }
                SystemDetectionUtils.SystemType.ONEUI -> {
                    processOneUIImage(context, imageUri, imageInfo)
                }
                SystemDetectionUtils.SystemType.ORIGINOS -> {
                    processOriginOSImage(context, imageUri, imageInfo)
                }
                SystemDetectionUtils.SystemType.SMARTISAN -> {
                    processSmartisanImage(context, imageUri, imageInfo)
                }
                else -> {
                    // 默认使用标准处理策略
                    processStandardImage(context, imageUri, imageInfo)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "定制ROM系统图片处理失败: ${e.message}")
            ProcessingResult(
                success = false,
                message = "定制ROM系统图片处理失败: ${e.message}",
                compressedPath = null,
                finalUri = null
            )
        }
    }
    
    /**
     * 处理MIUI系统图片
     */
    private fun processMIUIImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // The system name given to the shared handler appears only in log text and result
        // messages.
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "MIUI")
    }
    
    /**
     * 从URI获取文件路径
     */
    private fun getFilePathFromUri(context: Context, uri: Uri): String? {
        // Thin delegation to ImagePathAdapter.
        return ImagePathAdapter.getFilePathFromUri(context, uri)
    }
    
    /**
     * 复制图片到私有目录
     */
    private fun copyImageToPrivateDir(context: Context, uri: Uri): String? {
        // Delegates with the target folder name "Photos".
        return ImagePathAdapter.copyImageToPrivateDir(context, uri, "Photos")
    }
    
    /**
     * 处理EMUI系统图片
     */
    private fun processEMUIImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Same shared handler as MIUI, with a different name for logs and messages.
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "EMUI")
    }
    
    /**
     * 处理ColorOS系统图片
     */
    private fun processColorOSImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "ColorOS")
    }
    
    /**
     * 处理ColorOS系统图片 - OPPO优化版本
     */
    private fun processColorOSImageOptimized(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return try {
            LogUtils.d(TAG, "处理ColorOS系统图片 - OPPO优化版本")
            
            // 1. OPPO图片验证
            val validationResult = OPPOImageValidationUtils.validateOPPOImage(context, imageUri)
            if (!validationResult.isValid) {
                LogUtils.e(TAG, "OPPO图片验证失败: ${validationResult.message}")
                return ProcessingResult(
                    success = false,
                    message = validationResult.message,
                    compressedPath = null,
                    finalUri = null
                )
            }
            
            // 2. 检查是否需要压缩
            if (imageInfo.fileSize <= HARMONY_MAX_FILE_SIZE && 
                imageInfo.width <= HARMONY_MAX_IMAGE_SIZE && 
                imageInfo.height <= HARMONY_MAX_IMAGE_SIZE) {
                
                // From here on, the flow matches the Harmony handlers: 3000 px and 5 MB limits,
                // with only orientation correction when the image fits.
                LogUtils.d(TAG, "ColorOS优化: 图片符合要求，无需压缩")
                
                // 只进行方向矫正
                val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
                val finalUri = if (correctedPath != null) {
                    Uri.fromFile(File(correctedPath))
                } else {
                    imageUri
                }
                
                return ProcessingResult(
                    success = true,
                    message = if (correctedPath != null) "已方向矫正" else "无需压缩",
                    compressedPath = correctedPath,
                    finalUri = finalUri
                )
            }
            
            // 3. 使用OPPO优化的压缩策略
            LogUtils.d(TAG, "ColorOS优化: 图片需要压缩，使用OPPO优化策略")
            // Exceptions from compressWithOPPOStrategy are caught there, so this return gives its
            // result directly.
            return compressWithOPPOStrategy(context, imageUri, imageInfo)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "ColorOS优化图片处理失败: ${e.message}")
            ProcessingResult(
                success = false,
                message = "ColorOS优化图片处理失败: ${e.message}",
                compressedPath = null,
                finalUri = null
            )
        }
    }
    
    /**
     * OPPO优化的压缩策略
     */
    private fun compressWithOPPOStrategy(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return try {
            LogUtils.d(TAG, "OPPO优化: 开始智能压缩")
            
            // 计算目标尺寸
            val targetWidth = minOf(imageInfo.width, HARMONY_MAX_IMAGE_SIZE)
            val targetHeight = minOf(imageInfo.height, HARMONY_MAX_IMAGE_SIZE)
            
            // 保持宽高比
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            val finalWidth: Int
            val finalHeight: Int
            
            // Same aspect fit as the other strategies; for 6000x2000, ratio 3 and 3000/3 = 1000 ≤
            // 3000, so the target is 3000x1000.
            if (targetWidth / aspectRatio <= targetHeight) {
                finalWidth = targetWidth
                finalHeight = (targetWidth / aspectRatio).toInt()
            } else {
                finalHeight = targetHeight
                finalWidth = (targetHeight * aspectRatio).toInt()
            }
            
            LogUtils.d(TAG, "OPPO优化: 目标尺寸 ${finalWidth}x${finalHeight}")
            
            // 执行高质量压缩
            val compressedPath = compressImageWithQuality(context, imageUri, finalWidth, finalHeight, HARMONY_COMPRESSION_QUALITY)
            
            if (compressedPath != null) {
                LogUtils.d(TAG, "OPPO优化: 压缩成功，路径: $compressedPath")
                
                val finalUri = Uri.fromFile(File(compressedPath))
                ProcessingResult(
                    success = true,
                    message = "OPPO优化压缩成功",
                    compressedPath = compressedPath,
                    finalUri = finalUri
                )
            } else {
                LogUtils.e(TAG, "OPPO优化: 压缩失败")
                ProcessingResult(
                    success = false,
                    message = "OPPO优化压缩失败",
                    compressedPath = null,
                    finalUri = null
                )
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO优化压缩策略失败: ${e.message}")
            ProcessingResult(
                success = false,
                message = "OPPO优化压缩失败: ${e.message}",
                compressedPath = null,
                finalUri = null
            )
        }
    }
    
    /**
     * 处理Flyme系统图片
     */
    private fun processFlymeImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Delegates to the shared handler with the name used in logs and messages.
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "Flyme")
    }
    
    /**
     * 处理OneUI系统图片
     */
    private fun processOneUIImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Delegates to the shared handler with the name used in logs and messages.
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "OneUI")
    }
    
    /**
     * 处理OriginOS系统图片
     */
    private fun processOriginOSImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Delegates to the shared handler with the name used in logs and messages.
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "OriginOS")
    }
    
    /**
     * 处理锤子科技系统图片
     */
    private fun processSmartisanImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Delegates to the shared handler with the name used in logs and messages.
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "Smartisan")
    }
    
    /**
     * 使用适配器处理定制ROM系统图片的通用方法
     */
    private fun processCustomRomImageWithAdapter(
        context: Context, 
        imageUri: Uri, 
        imageInfo: ImageInfo, 
        systemName: String
    ): ProcessingResult {
        return try {
            LogUtils.d(TAG, "处理${systemName}系统图片")
            
            // 使用统一的路径适配器获取文件路径
            val filePath = ImagePathAdapter.getUnifiedImagePath(context, imageUri)
            
            if (filePath != null) {
                LogUtils.d(TAG, "${systemName}系统: 获取到文件路径: $filePath")
                
                // 检查文件大小和尺寸
                if (imageInfo.fileSize <= HARMONY_MAX_FILE_SIZE && 
                    imageInfo.width <= HARMONY_MAX_IMAGE_SIZE && 
                    imageInfo.height <= HARMONY_MAX_IMAGE_SIZE) {
                    
                    // An image that fits uses the same 3000 px / 5 MB test as the Harmony
                    // handlers, and is not re-encoded.
                    LogUtils.d(TAG, "${systemName}系统: 图片符合要求，无需压缩")
                    val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
                    val finalUri = if (correctedPath != null) {
                        Uri.fromFile(File(correctedPath))
                    } else {
                        imageUri
                    }
                    
                    // 未做方向矫正时返回适配器得到的文件路径
                    return ProcessingResult(
                        success = true,
                        message = if (correctedPath != null) "已方向矫正" else "无需压缩",
                        compressedPath = correctedPath ?: filePath,
                        finalUri = finalUri
                    )
                }
                
                // 使用定制ROM系统的压缩策略
                LogUtils.d(TAG, "${systemName}系统: 图片需要压缩")
                
                // 使用鸿蒙压缩策略处理
                compressWithHarmonyStrategy(context, imageUri, imageInfo)
            } else {
                // Without a resolved path, nothing is corrected or compressed, and both path
                // fields come back null.
                ProcessingResult(
                    success = false,
                    message = "${systemName}系统图片处理失败: 无法获取文件路径",
                    compressedPath = null,
                    finalUri = null
                )
            }
        } catch (e: Exception) {
            // Catches failures from path resolution or orientation correction; compression
            // failures come back as results instead.
            LogUtils.e(TAG, "${systemName}系统图片处理失败: ${e.message}")
            ProcessingResult(
                success = false,
                message = "${systemName}系统图片处理失败: ${e.message}",
                compressedPath = null,
                finalUri = null
            )
        }
    }
    
}
