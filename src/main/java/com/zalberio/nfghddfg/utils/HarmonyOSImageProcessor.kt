/*
 * Decides whether a picked image must be shrunk and, if so, writes a resized JPEG into the app
 * cache. processHarmonyOSImage reads the image's pixel bounds and MediaStore size once. It then
 * routes by the detected system type to a per-platform check. An image within that path's pixel
 * and byte limits is only orientation-corrected; otherwise a compress* method works out
 * aspect-preserving target dimensions and hands them to compressImageWithQuality, which samples,
 * scales, rotates and saves. Exceptions are caught and returned as a failed ProcessingResult, and
 * saveCompressedImage and clearCompressedImageCache share one cache subdirectory, so clearing
 * removes files that earlier results point to.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * 鸿蒙系统专用图片处理工具类
 * 针对鸿蒙系统的图片处理策略进行优化
 */
object HarmonyOSImageProcessor {
    
    private const val TAG = "HarmonyOSImageProcessor"
    
    // 鸿蒙系统大图限制策略
    private const val HARMONY_MAX_IMAGE_SIZE = 3000    // 3000像素视为大图
    /**
     * Used by processHarmonyImage, processColorOSImageOptimized and
     * processCustomRomImageWithAdapter: a file larger than this is compressed even when both sides
     * are within HARMONY_MAX_IMAGE_SIZE.
     */
    private const val HARMONY_MAX_FILE_SIZE = 5 * 1024 * 1024L  // 5MB文件大小限制
    /**
     * JPEG quality given to compressImageWithQuality by compressWithHarmonyStrategy and
     * compressWithOPPOStrategy; the HarmonyOS 2 path writes the same 95 as a literal, so changing
     * this constant does not reach it.
     */
    private const val HARMONY_COMPRESSION_QUALITY = 95   // 95%质量
    
    // 标准系统限制
    private const val STANDARD_MAX_IMAGE_SIZE = 2000
    /**
     * The standard limits apply only through processStandardImage, which handles any type outside
     * the two HarmonyOS values and the seven custom-ROM values.
     */
    private const val STANDARD_MAX_FILE_SIZE = 2 * 1024 * 1024L  // 2MB
    private const val STANDARD_COMPRESSION_QUALITY = 85
    
    /**
     * 图片处理结果
     */
    data class ProcessingResult(
        val success: Boolean,
        val message: String,
        val compressedPath: String?,
        val finalUri: Uri?
    )
    
    /**
     * 鸿蒙系统图片处理
     * 主要功能：检查图片并进行必要的压缩处理
     */
    fun processHarmonyOSImage(context: Context, imageUri: Uri): ProcessingResult {
        /**
         * processHarmony2Image, processHarmonyImage and processStandardImage have no try of their
         * own, so an exception from correctOrientationIfNeeded in their no-compression branch also
         * ends up in this handler.
         */
        return try {
            LogUtils.d(TAG, "=== 开始处理鸿蒙系统图片 ===")
            
            // 检测系统类型
            val systemType = SystemDetectionUtils.detectSystemType()
            // Used only for the log line below; it does not affect which strategy runs.
            val systemInfo = SystemDetectionUtils.getSystemInfo()
            
            LogUtils.d(TAG, "系统检测: $systemType")
            LogUtils.d(TAG, "系统信息: ${systemInfo.brand} ${systemInfo.model}")
            
            // 获取图片信息
            val imageInfo = getImageInfo(context, imageUri)
            // A null result covers an unopenable URI, undecodable bounds and an exception while
            // reading the header.
            if (imageInfo == null) {
                return ProcessingResult(false, "无法获取图片信息", null, null)
            }
            
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")
            
            // 根据系统类型选择处理策略
            when (systemType) {
                // The when is the value of the try, so each branch's ProcessingResult is returned
                // unchanged to the caller.
                SystemDetectionUtils.SystemType.HARMONY_OS_2 -> {
                    processHarmony2Image(context, imageUri, imageInfo)
                }
                SystemDetectionUtils.SystemType.HARMONY_OS -> {
                    processHarmonyImage(context, imageUri, imageInfo)
                }
                // These seven values go through processCustomRomImage, which switches on the same
                // type again to choose a handler.
                SystemDetectionUtils.SystemType.MIUI,
                SystemDetectionUtils.SystemType.EMUI,
                SystemDetectionUtils.SystemType.COLOROS,
                SystemDetectionUtils.SystemType.FLYME,
                SystemDetectionUtils.SystemType.ONEUI,
                SystemDetectionUtils.SystemType.ORIGINOS,
                SystemDetectionUtils.SystemType.SMARTISAN -> {
                    // 定制ROM系统使用兼容性处理
                    LogUtils.d(TAG, "检测到定制ROM系统($systemType)，使用兼容性图片处理")
                    processCustomRomImage(context, imageUri, imageInfo, systemType)
                }
                else -> {
                    // Any other detected type uses the tighter 2000-pixel / 2 MB limits and
                    // quality 85.
                    processStandardImage(context, imageUri, imageInfo)
                }
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${e.message}")
            // A null exception message is rendered as the text "null" by the string template.
            ProcessingResult(false, "图片处理失败: ${e.message}", null, null)
        }
    }
    
    /**
     * 处理鸿蒙2.0图片
     */
    private fun processHarmony2Image(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        LogUtils.d(TAG, "使用鸿蒙2.0专用处理策略")
        
        // Local copies that equal HARMONY_MAX_IMAGE_SIZE and HARMONY_MAX_FILE_SIZE, so this path
        // currently behaves like processHarmonyImage apart from log text and result messages.
        val harmony2MaxSize = 3000    // 3000像素
        val harmony2MaxFileSize = 5 * 1024 * 1024L  // 5MB
        
        // 检查是否需要处理
        if (imageInfo.fileSize <= harmony2MaxFileSize && 
            imageInfo.width <= harmony2MaxSize && 
            imageInfo.height <= harmony2MaxSize) {
            // All three checks must pass; a file size of 0, meaning unknown, always passes, while
            // a 2500x2000 image of 6 MB still goes to compression.
            LogUtils.d(TAG, "鸿蒙2.0: 图片符合要求，无需压缩")
            // 即使不需要压缩，也要进行方向矫正
            val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
            // correctOrientationIfNeeded yields a path only when it wrote a corrected copy; on
            // null the caller gets the source URI and no compressedPath.
            return if (correctedPath != null) {
                ProcessingResult(true, "已方向矫正", correctedPath, Uri.fromFile(File(correctedPath)))
            } else {
                ProcessingResult(true, "无需压缩", null, imageUri)
            }
        }
        
        LogUtils.d(TAG, "鸿蒙2.0: 图片需要压缩，使用优化策略")
        return compressWithHarmony2Strategy(context, imageUri, imageInfo)
    }
    
    /**
     * 处理鸿蒙图片
     */
    private fun processHarmonyImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        LogUtils.d(TAG, "使用鸿蒙系统优化策略")
        
        // 检查是否需要处理
        if (imageInfo.fileSize <= HARMONY_MAX_FILE_SIZE && 
            imageInfo.width <= HARMONY_MAX_IMAGE_SIZE && 
            imageInfo.height <= HARMONY_MAX_IMAGE_SIZE) {
            LogUtils.d(TAG, "鸿蒙系统: 图片符合要求，无需压缩")
            // 即使不需要压缩，也要进行方向矫正
            val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
            return if (correctedPath != null) {
                ProcessingResult(true, "已方向矫正", correctedPath, Uri.fromFile(File(correctedPath)))
            } else {
                ProcessingResult(true, "无需压缩", null, imageUri)
            }
        }
        
        return compressWithHarmonyStrategy(context, imageUri, imageInfo)
    }
    
    /**
     * 处理标准图片
     */
    private fun processStandardImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        LogUtils.d(TAG, "使用标准Android处理策略")
        
        // 检查是否需要处理
        if (imageInfo.fileSize <= STANDARD_MAX_FILE_SIZE && 
            imageInfo.width <= STANDARD_MAX_IMAGE_SIZE && 
            imageInfo.height <= STANDARD_MAX_IMAGE_SIZE) {
            LogUtils.d(TAG, "标准系统: 图片符合要求，无需压缩")
            // 即使不需要压缩，也要进行方向矫正
            val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
            return if (correctedPath != null) {
                ProcessingResult(true, "已方向矫正", correctedPath, Uri.fromFile(File(correctedPath)))
            } else {
                ProcessingResult(true, "无需压缩", null, imageUri)
            }
        }
        
        return compressWithStandardStrategy(context, imageUri, imageInfo)
    }
    
    /**
     * 使用鸿蒙2.0专用策略压缩图片
     */
    private fun compressWithHarmony2Strategy(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Caps each side at 3000 on its own, then derives the other side from the aspect ratio so
        // the result fits both caps without distortion.
        return try {
            LogUtils.d(TAG, "鸿蒙2.0: 开始智能压缩")
            
            val targetWidth = minOf(imageInfo.width, 3000)
            val targetHeight = minOf(imageInfo.height, 3000)
            
            // 计算等比例缩放后的尺寸
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            // scaledHeight is the height if the width is pinned to targetWidth, and scaledWidth is
            // the width if the height is pinned to targetHeight.
            val scaledHeight = targetWidth.toFloat() / aspectRatio
            val scaledWidth = targetHeight.toFloat() * aspectRatio
            
            // 以宽度为准，若高度超限则以高度为准
            val finalWidth = if (scaledHeight <= targetHeight) targetWidth else scaledWidth.toInt()
            // Example: 4000x3000 gives targets 3000x3000 and scaledHeight 2250, so 3000x2250;
            // 3000x6000 gives scaledHeight 6000 > 3000, so scaledWidth 1500 and 1500x3000. toInt()
            // truncates, so a side can lose up to one pixel.
            val finalHeight = if (scaledHeight <= targetHeight) scaledHeight.toInt() else targetHeight
            
            LogUtils.d(TAG, "鸿蒙2.0: 目标尺寸 ${finalWidth}x${finalHeight}")
            
            // 执行压缩
            val compressedPath = compressImageWithQuality(
                context, imageUri, finalWidth, finalHeight, 95
            )
            
            // compressImageWithQuality returns null for every failure it logs, so the message here
            // does not say which step failed.
            if (compressedPath != null) {
                LogUtils.d(TAG, "鸿蒙2.0: 压缩成功，路径: $compressedPath")
                ProcessingResult(
                    true, 
                    "鸿蒙2.0优化压缩成功", 
                    compressedPath, 
                    Uri.fromFile(File(compressedPath))
                )
            } else {
                LogUtils.e(TAG, "鸿蒙2.0: 压缩失败")
                ProcessingResult(false, "鸿蒙2.0压缩失败", null, null)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0压缩策略失败: ${e.message}")
            ProcessingResult(false, "鸿蒙2.0压缩失败: ${e.message}", null, null)
        }
    }
    
    /**
     * 使用鸿蒙策略压缩图片
     */
    private fun compressWithHarmonyStrategy(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Also the compression step for every ROM routed through processCustomRomImageWithAdapter.
        return try {
            LogUtils.d(TAG, "鸿蒙系统: 开始优化压缩")
            
            // 计算目标尺寸
            val targetWidth = minOf(imageInfo.width, HARMONY_MAX_IMAGE_SIZE)
            val targetHeight = minOf(imageInfo.height, HARMONY_MAX_IMAGE_SIZE)
            
            // 计算等比例缩放后的尺寸
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            // When only the byte limit was exceeded, e.g. a 2000x1500 image of 6 MB, the targets
            // equal the source and scaledHeight is 1500, so the pixels are kept and the image is
            // only re-encoded at quality 95.
            val scaledHeight = targetWidth.toFloat() / aspectRatio
            val scaledWidth = targetHeight.toFloat() * aspectRatio
            
            // 以宽度为准，若高度超限则以高度为准
            val finalWidth = if (scaledHeight <= targetHeight) targetWidth else scaledWidth.toInt()
            val finalHeight = if (scaledHeight <= targetHeight) scaledHeight.toInt() else targetHeight
            
            LogUtils.d(TAG, "鸿蒙系统: 目标尺寸 ${finalWidth}x${finalHeight}")
            
            // 执行压缩
            val compressedPath = compressImageWithQuality(
                context, imageUri, finalWidth, finalHeight, HARMONY_COMPRESSION_QUALITY
            )
            
            if (compressedPath != null) {
                LogUtils.d(TAG, "鸿蒙系统: 压缩成功")
                ProcessingResult(
                    true, 
                    "鸿蒙系统优化压缩成功", 
                    compressedPath, 
                    Uri.fromFile(File(compressedPath))
                )
            } else {
                LogUtils.e(TAG, "鸿蒙系统: 压缩失败")
                ProcessingResult(false, "鸿蒙系统压缩失败", null, null)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙系统压缩策略失败: ${e.message}")
            ProcessingResult(false, "鸿蒙系统压缩失败: ${e.message}", null, null)
        }
    }
    
    /**
     * 使用标准策略压缩图片
     */
    private fun compressWithStandardStrategy(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return try {
            LogUtils.d(TAG, "标准系统: 开始标准压缩")
            
            // 计算目标尺寸
            val targetWidth = minOf(imageInfo.width, STANDARD_MAX_IMAGE_SIZE)
            // Same sizing as the HarmonyOS strategies but capped at 2000: 4000x3000 gives
            // scaledHeight 1500, so 2000x1500 at quality 85.
            val targetHeight = minOf(imageInfo.height, STANDARD_MAX_IMAGE_SIZE)
            
            // 计算等比例缩放后的尺寸
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            val scaledHeight = targetWidth.toFloat() / aspectRatio
            val scaledWidth = targetHeight.toFloat() * aspectRatio
            
            // 以宽度为准，若高度超限则以高度为准
            val finalWidth = if (scaledHeight <= targetHeight) targetWidth else scaledWidth.toInt()
            val finalHeight = if (scaledHeight <= targetHeight) scaledHeight.toInt() else targetHeight
            
            LogUtils.d(TAG, "标准系统: 目标尺寸 ${finalWidth}x${finalHeight}")
            
            // 执行压缩
            val compressedPath = compressImageWithQuality(
                context, imageUri, finalWidth, finalHeight, STANDARD_COMPRESSION_QUALITY
            )
            
            if (compressedPath != null) {
                LogUtils.d(TAG, "标准系统: 压缩成功")
                ProcessingResult(
                    true, 
                    "标准压缩成功", 
                    compressedPath, 
                    Uri.fromFile(File(compressedPath))
                )
            } else {
                LogUtils.e(TAG, "标准系统: 压缩失败")
                ProcessingResult(false, "标准压缩失败", null, null)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准压缩策略失败: ${e.message}")
            ProcessingResult(false, "标准压缩失败: ${e.message}", null, null)
        }
    }
    
    /**
     * 高质量图片压缩
     */
    private fun compressImageWithQuality(
        context: Context,
        imageUri: Uri,
        targetWidth: Int,
        targetHeight: Int,
        quality: Int
    ): String? {
        // Returns the saved file's absolute path, or null when either stream cannot be opened, the
        // pixel decode fails, saving fails or anything throws.
        return try {
            LogUtils.d(TAG, "开始高质量压缩: ${targetWidth}x${targetHeight}, 质量: $quality")
            
            // 获取输入流
            val inputStream = context.contentResolver.openInputStream(imageUri)
                ?: run {
                    LogUtils.e(TAG, "无法读取图片文件")
                    // The return inside run exits compressImageWithQuality itself with null.
                    return null
                }
            
            // 首先解码图片尺寸信息
            val options = BitmapFactory.Options().apply {
                // The first pass reads only the header, so no pixel memory is allocated and only
                // outWidth and outHeight are filled.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeStream(inputStream, null, options)
            // This stream has been read by the bounds pass, so the pixel decode below opens a
            // second one from the same URI.
            inputStream.close()
            
            // 计算采样比例
            val sampleSize = calculateOptimalInSampleSize(
                options.outWidth, options.outHeight, targetWidth, targetHeight
            )
            
            // Uses the bounds read here, not imageInfo, so the sample size matches what this
            // decode actually sees.
            LogUtils.d(TAG, "采样比例: $sampleSize")
            
            // 重新打开流进行压缩
            val compressOptions = BitmapFactory.Options().apply {
                // Decoding at 1/sampleSize per side limits memory before the exact resize below.
                inSampleSize = sampleSize
                inJustDecodeBounds = false
                // ARGB_8888 keeps full colour at four bytes per pixel.
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            
            val newInputStream = context.contentResolver.openInputStream(imageUri)
                ?: run {
                    LogUtils.e(TAG, "无法读取图片文件进行压缩")
                    return null
                }
            
            // 解码压缩后的图片
            val bitmap = BitmapFactory.decodeStream(newInputStream, null, compressOptions)
            newInputStream.close()
            
            if (bitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }
            
            // 如果还需要进一步缩放
            val finalBitmap = if (bitmap.width > targetWidth || bitmap.height > targetHeight) {
                // Sampling moves only in power-of-two steps, so this exact resize reaches the
                // target; e.g. 4000x3000 to 3000x2250 samples at 1 and is scaled here.
                LogUtils.d(TAG, "进一步压缩到目标尺寸")
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
                // createScaledBitmap can return the same instance when no resize is needed, so the
                // source is recycled only when a new bitmap was made.
                if (scaledBitmap != bitmap) {
                    bitmap.recycle()
                }
                scaledBitmap
            } else {
                bitmap
            }
            
            // 按EXIF方向转正：解码不读EXIF，新JPEG也不带EXIF
            val uprightBitmap = ImageCompressionUtils.rotate(finalBitmap, ImageCompressionUtils.degrees(context, imageUri))
            
            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, uprightBitmap, quality)
            
            // 清理资源
            if (uprightBitmap != finalBitmap) {
                // Bitmaps are recycled only after saveCompressedImage has written the JPEG, and
                // each only when it is a different object from the bitmap it came from.
                uprightBitmap.recycle()
            }
            if (finalBitmap != bitmap) {
                finalBitmap.recycle()
            }
            
            compressedPath
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "高质量压缩失败: ${e.message}")
            null
        }
    }
    
    /**
     * 计算最优的采样比例
     */
    private fun calculateOptimalInSampleSize(
        originalWidth: Int,
        originalHeight: Int,
        targetWidth: Int,
        targetHeight: Int
    ): Int {
        var inSampleSize = 1
        
        // An image already within both targets decodes at full size with a factor of 1.
        if (originalHeight > targetHeight || originalWidth > targetWidth) {
            val halfHeight = originalHeight / 2
            val halfWidth = originalWidth / 2
            
            while ((halfHeight / inSampleSize) >= targetHeight && 
                   (halfWidth / inSampleSize) >= targetWidth) {
                // Doubles while half the original, divided by the current factor, still meets both
                // targets, so each doubling keeps original/inSampleSize at or above the target on
                // both sides. Example: 6000x4000 to 3000x2000 has halves 3000x2000, so the factor
                // goes from 1 to 2 and stops at 1000 < 2000, decoding 3000x2000.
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
            // Same subdirectory name as clearCompressedImageCache; renaming one without the other
            // leaves files the cleaner never deletes.
            val privateDir = File(context.cacheDir, "harmony_compressed_images")
            if (!privateDir.exists()) {
                privateDir.mkdirs()
            }
            
            val fileName = "harmony_compressed_${System.currentTimeMillis()}.jpg"
            val outputFile = File(privateDir, fileName)
            
            val outputStream = FileOutputStream(outputFile)
            // The quality is the 0 to 100 JPEG setting chosen by the calling strategy.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.flush()
            outputStream.close()
            
            LogUtils.d(TAG, "压缩图片已保存: ${outputFile.absolutePath}")
            LogUtils.d(TAG, "压缩后文件大小: ${outputFile.length()} bytes")
            
            // This path becomes compressedPath, and callers wrap it with Uri.fromFile to form
            // finalUri.
            outputFile.absolutePath
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存压缩图片失败: ${e.message}")
            null
        }
    }
    
    /**
     * 获取图片基本信息
     */
    private fun getImageInfo(context: Context, imageUri: Uri): ImageInfo? {
        // The bounds-only decode loads no pixels; the byte size comes from a separate MediaStore
        // query.
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            val inputStream = context.contentResolver.openInputStream(imageUri)
                ?: run {
                    LogUtils.e(TAG, "无法读取图片文件")
                    return null
                }
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            
            // When the bounds cannot be decoded these stay at -1, and no image info is returned.
            val width = options.outWidth
            val height = options.outHeight
            if (width <= 0 || height <= 0) {
                LogUtils.e(TAG, "无法解码图片尺寸")
                return null
            }
            // getFileSize returns 0 when the size is unknown, and 0 passes every byte-limit check,
            // so such images are judged by pixel dimensions alone.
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
        return try {
            // Queries the SIZE column of MediaStore.Images.Media; a null cursor, an empty cursor,
            // a missing column or an exception all yield 0.
            context.contentResolver.query(uri, arrayOf(android.provider.MediaStore.Images.Media.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val sizeIndex = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.SIZE)
                        if (sizeIndex != -1) {
                            cursor.getLong(sizeIndex)
                        } else 0L
                    } else 0L
                } ?: 0L
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取文件大小失败: ${e.message}")
            0L
        }
    }
    
    /**
     * 清理压缩图片缓存
     */
    fun clearCompressedImageCache(context: Context) {
        // Deletes only the direct files of the subdirectory and keeps the directory itself; failed
        // deletions are passed over without a log, and only successes are logged.
        try {
            val cacheDir = File(context.cacheDir, "harmony_compressed_images")
            if (cacheDir.exists()) {
                // listFiles() is null when the directory cannot be listed, and then nothing is
                // deleted.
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
     * 处理定制ROM系统的图片
     */
    private fun processCustomRomImage(
        context: Context,
        imageUri: Uri,
        imageInfo: ImageInfo,
        systemType: SystemDetectionUtils.SystemType
    ): ProcessingResult {
        /**
         * A handler that throws ends here with a custom-ROM failure message instead of reaching
         * the handler in processHarmonyOSImage.
         */
        return try {
            LogUtils.d(TAG, "处理定制ROM系统图片: $systemType")
            
            // 根据不同ROM系统采用不同策略
            when (systemType) {
                // Every case except COLOROS goes to processCustomRomImageWithAdapter with a
                // display name; COLOROS goes through processColorOSImageOptimized, which validates
                // first.
                SystemDetectionUtils.SystemType.MIUI -> processMIUIImage(context, imageUri, imageInfo)
                SystemDetectionUtils.SystemType.EMUI -> processEMUIImage(context, imageUri, imageInfo)
                SystemDetectionUtils.SystemType.COLOROS -> processColorOSImageOptimized(context, imageUri, imageInfo)
                SystemDetectionUtils.SystemType.FLYME -> processFlymeImage(context, imageUri, imageInfo)
                SystemDetectionUtils.SystemType.ONEUI -> processOneUIImage(context, imageUri, imageInfo)
                SystemDetectionUtils.SystemType.ORIGINOS -> processOriginOSImage(context, imageUri, imageInfo)
                SystemDetectionUtils.SystemType.SMARTISAN -> processSmartisanImage(context, imageUri, imageInfo)
                else -> processStandardImage(context, imageUri, imageInfo)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "定制ROM系统图片处理失败: ${e.message}")
            ProcessingResult(false, "定制ROM系统图片处理失败: ${e.message}", null, null)
        }
    }
    
    /**
     * 处理MIUI系统图片
     */
    private fun processMIUIImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "MIUI")
    }
    
    /**
     * 从URI获取文件路径 - 使用图片路径适配工具类
     */
    private fun getFilePathFromUri(context: Context, uri: Uri): String? {
        return ImagePathAdapter.getFilePathFromUri(context, uri)
    }
    
    /**
     * 复制图片到app私有目录 - 使用图片路径适配工具类
     */
    private fun copyImageToPrivateDir(context: Context, uri: Uri): String? {
        return ImagePathAdapter.copyImageToPrivateDir(context, uri, "Photos")
    }
    
    /**
     * 处理EMUI系统图片
     * 主要功能：检查图片尺寸，必要时进行压缩
     */
    private fun processEMUIImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "EMUI")
    }
    
    /**
     * 处理ColorOS系统图片
     */
    private fun processColorOSImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "ColorOS")
    }
    
    /**
     * 处理ColorOS系统图片 - 先使用OPPO专用验证工具校验
     * 主要功能：检查图片尺寸，必要时压缩，尺寸控制在3000*3000内
     */
    private fun processColorOSImageOptimized(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Order matters: validateOPPOImage runs before any size check, and a failed validation
        // returns its own message without orientation correction or compression.
        return try {
            LogUtils.d(TAG, "处理ColorOS系统图片 - OPPO优化版本")
            
            // 预先验证图片
            val validationResult = OPPOImageValidationUtils.validateOPPOImage(context, imageUri)
            if (!validationResult.isValid) {
                LogUtils.e(TAG, "OPPO图片验证失败: ${validationResult.message}")
                return ProcessingResult(false, validationResult.message, null, null)
            }
            
            // 检查是否需要处理
            if (imageInfo.fileSize <= HARMONY_MAX_FILE_SIZE && 
                imageInfo.width <= HARMONY_MAX_IMAGE_SIZE && 
                imageInfo.height <= HARMONY_MAX_IMAGE_SIZE) {
                LogUtils.d(TAG, "ColorOS优化: 图片符合要求，无需压缩")
                // 即使不需要压缩，也要进行方向矫正
                val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
                return if (correctedPath != null) {
                    ProcessingResult(true, "已方向矫正", correctedPath, Uri.fromFile(File(correctedPath)))
                } else {
                    ProcessingResult(true, "无需压缩", null, imageUri)
                }
            }
            
            LogUtils.d(TAG, "ColorOS优化: 图片需要压缩，使用OPPO优化策略")
            return compressWithOPPOStrategy(context, imageUri, imageInfo)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "ColorOS优化图片处理失败: ${e.message}")
            ProcessingResult(false, "ColorOS优化图片处理失败: ${e.message}", null, null)
        }
    }
    
    /**
     * 使用OPPO专用策略压缩图片
     * 尺寸控制在3000*3000内
     */
    private fun compressWithOPPOStrategy(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        // Same 3000-pixel cap, sizing and quality 95 as compressWithHarmonyStrategy; only the log
        // text and result messages differ.
        return try {
            LogUtils.d(TAG, "OPPO优化: 开始智能压缩")
            
            // 计算目标尺寸，确保不超过3000*3000
            val targetWidth = minOf(imageInfo.width, HARMONY_MAX_IMAGE_SIZE)
            val targetHeight = minOf(imageInfo.height, HARMONY_MAX_IMAGE_SIZE)
            
            // 计算等比例缩放后的尺寸
            val aspectRatio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            val scaledHeight = targetWidth.toFloat() / aspectRatio
            val scaledWidth = targetHeight.toFloat() * aspectRatio
            
            // 以宽度为准，若高度超限则以高度为准
            val finalWidth = if (scaledHeight <= targetHeight) targetWidth else scaledWidth.toInt()
            val finalHeight = if (scaledHeight <= targetHeight) scaledHeight.toInt() else targetHeight
            
            LogUtils.d(TAG, "OPPO优化: 目标尺寸 ${finalWidth}x${finalHeight}")
            
            // 执行压缩
            val compressedPath = compressImageWithQuality(
                context, imageUri, finalWidth, finalHeight, HARMONY_COMPRESSION_QUALITY
            )
            
            if (compressedPath != null) {
                LogUtils.d(TAG, "OPPO优化: 压缩成功，路径: $compressedPath")
                ProcessingResult(
                    true, 
                    "OPPO优化压缩成功", 
                    compressedPath, 
                    Uri.fromFile(File(compressedPath))
                )
            } else {
                LogUtils.e(TAG, "OPPO优化: 压缩失败")
                ProcessingResult(false, "OPPO优化压缩失败", null, null)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO优化压缩策略失败: ${e.message}")
            ProcessingResult(false, "OPPO优化压缩失败: ${e.message}", null, null)
        }
    }
    
    /**
     * 处理Flyme系统图片
     */
    private fun processFlymeImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "Flyme")
    }
    
    /**
     * 处理OneUI系统图片
     */
    private fun processOneUIImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "OneUI")
    }
    
    /**
     * 处理OriginOS系统图片
     */
    private fun processOriginOSImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "OriginOS")
    }
    
    /**
     * 处理Smartisan系统图片
     */
    private fun processSmartisanImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): ProcessingResult {
        return processCustomRomImageWithAdapter(context, imageUri, imageInfo, "Smartisan")
    }
    
    /**
     * 使用图片路径适配工具类处理定制ROM图片
     */
    private fun processCustomRomImageWithAdapter(context: Context, imageUri: Uri, imageInfo: ImageInfo, systemName: String): ProcessingResult {
        // getUnifiedImagePath must succeed first; a null path fails the whole call, even for an
        // image that needs no processing.
        return try {
            LogUtils.d(TAG, "处理${systemName}系统图片")
            
            // 使用适配工具类获取文件路径
            val filePath = ImagePathAdapter.getUnifiedImagePath(context, imageUri)
            if (filePath == null) {
                return ProcessingResult(false, "${systemName}系统图片处理失败: 无法获取文件路径", null, null)
            }
            
            LogUtils.d(TAG, "${systemName}系统: 获取到文件路径: $filePath")
            
            // 检查是否需要处理
            if (imageInfo.fileSize <= HARMONY_MAX_FILE_SIZE && 
                imageInfo.width <= HARMONY_MAX_IMAGE_SIZE && 
                imageInfo.height <= HARMONY_MAX_IMAGE_SIZE) {
                LogUtils.d(TAG, "${systemName}系统: 图片符合要求，无需压缩")
                // 即使不需要压缩，也要进行方向矫正
                val correctedPath = ImageCompressionUtils.correctOrientationIfNeeded(context, imageUri)
                return if (correctedPath != null) {
                    ProcessingResult(true, "已方向矫正", correctedPath, Uri.fromFile(File(correctedPath)))
                } else {
                    // Unlike the other no-compression branches, this one returns the adapter's
                    // path as compressedPath next to the original URI, so compressedPath is
                    // non-null although nothing was compressed.
                    ProcessingResult(true, "无需压缩", filePath, imageUri)
                }
            }
            
            // 如果需要压缩，使用鸿蒙策略
            LogUtils.d(TAG, "${systemName}系统: 图片需要压缩")
            // Compression reads from imageUri, not from filePath, and uses the HarmonyOS limits
            // and quality.
            compressWithHarmonyStrategy(context, imageUri, imageInfo)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "${systemName}系统图片处理失败: ${e.message}")
            ProcessingResult(false, "${systemName}系统图片处理失败: ${e.message}", null, null)
        }
    }
}
