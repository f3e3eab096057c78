/*
 * Checks a picked image, given as a content URI or a file path, against minimum and maximum edge
 * length and byte size, and writes a downscaled JPEG copy to the app cache when the image is too
 * large. Each public entry point first detects the device. It then reads width, height and byte
 * size through a chain of readers. On a device matched as R11s, that chain falls back from EXIF
 * tags, to bounds decoding, to full decoding, to an 8x sampled decode, and finally to a fixed
 * 800x600. The size tests run in a fixed order: lower bounds first, then maximums. Only an image
 * that passes the lower bounds but exceeds a maximum goes through target-size fitting,
 * power-of-two sampled decoding, exact rescaling and JPEG saving. On success, a null
 * compressedImagePath means the original needs no change.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.min

/**
 * OPPO设备专用图片验证工具类
 * 包括自动压缩功能，并对OPPO R11s设备的图片处理做了单独处理
 */
object OPPOImageValidationUtils {
    
    /**
     * Log tag shared by every LogUtils call in this object.
     */
    private const val TAG = "OPPOImageValidationUtils"
    
    // 默认验证规则
    private const val MIN_IMAGE_SIZE = 300
    /**
     * 50 * 1024 = 51200 bytes. This lower bound and MIN_IMAGE_SIZE apply to every device not
     * matched as R11s.
     */
    private const val MIN_FILE_SIZE = 50 * 1024 // 50KB
    /**
     * Limit for both edges. An image above it is compressed, and it is also the edge of the square
     * box that compressImage fits the image into.
     */
    private const val MAX_IMAGE_SIZE = 2000
    /**
     * 2 * 1024 * 1024 = 2097152 bytes. Exceeding it triggers compression even when both edges fit,
     * and then only the JPEG re-encode shrinks the file.
     */
    private const val MAX_FILE_SIZE = 2 * 1024 * 1024 // 2MB
    
    /**
     * OPPO设备图片验证结果（包含压缩后的图片信息）
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String,
        val compressedImagePath: String?
    )
    
    /**
     * 验证OPPO设备上的图片是否符合要求（包含自动压缩）
     * @param context 上下文
     * @param imageUri 图片URI
     * @return 验证结果，包含是否通过、错误信息和压缩后的图片路径
     */
    fun validateOPPOImage(context: Context, imageUri: Uri): ValidationResult {
        /**
         * Every Exception thrown below, including one from opening the stream, is turned into an
         * invalid result carrying the exception message.
         */
        return try {
            LogUtils.d(TAG, "=== 开始OPPO设备图片验证 ===")
            
            // 设备检测
            val isOPPODevice = OPPOCompatibilityUtils.isOPPODevice()
            LogUtils.d(TAG, "是否为OPPO设备: $isOPPODevice")
            // R11s detection is separate from the general OPPO check, so both flags can be true.
            // In that case the R11s reader takes priority inside getImageInfoOptimized.
            val isOPPOR11s = isOPPOR11sDevice()
            LogUtils.d(TAG, "是否为OPPO R11s: $isOPPOR11s")
            
            // 获取图片信息（使用优化的方法）
            val imageInfo = getImageInfoOptimized(context, imageUri, isOPPODevice, isOPPOR11s)
                ?: return ValidationResult(false, "无法获取图片信息", null)
            
            // The logged size may be the 800x600 fallback or an 8x estimate when the R11s reader
            // could not read the real edges.
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")
            
            // 获取验证规则（OPPO R11s使用更宽松的规则）
            val (minImageSize, minFileSize) = if (isOPPOR11s) {
                // Looser lower bounds for a device matched as R11s: 150 px per edge and 30 * 1024
                // = 30720 bytes. The maximum limits below are the same for all devices.
                150 to 30 * 1024 // OPPO R11s: 最小150x150，最小30KB
            } else {
                MIN_IMAGE_SIZE to MIN_FILE_SIZE // 其他设备: 最小300x300，最小50KB
            }
            
            LogUtils.d(TAG, "使用验证规则: 最小尺寸=${minImageSize}x${minImageSize}, 最小文件大小=${minFileSize/1024}KB")
            
            // 验证图片尺寸
            if (imageInfo.width < minImageSize || imageInfo.height < minImageSize) {
                // Both edges must reach the minimum. For example, 1200x280 fails at the 300
                // threshold even though its long edge is large. A reader that returned
                // non-positive edges also ends here.
                val errorMessage = "请选择一张清晰的照片后重试，图片最小边长需要超过300像素"
                LogUtils.w(TAG, errorMessage)
                return ValidationResult(false, errorMessage, null)
            }
            
            // 验证文件大小
            if (imageInfo.fileSize < minFileSize) {
                // The current size is bytes / 1024 with one decimal, so 40960 bytes prints as
                // 40.0KB against a 50KB minimum. A size of 0, which getFileSize reports when it
                // cannot tell, fails here.
                val errorMessage = "文件大小过小，最小需要${minFileSize/1024}KB，当前大小：${String.format("%.1f", imageInfo.fileSize / 1024.0)}KB"
                LogUtils.w(TAG, errorMessage)
                return ValidationResult(false, errorMessage, null)
            }
            
            // 验证图片是否需要压缩
            if (imageInfo.width <= MAX_IMAGE_SIZE && 
                imageInfo.height <= MAX_IMAGE_SIZE && 
                imageInfo.fileSize <= MAX_FILE_SIZE) {
                
                // All three limits held, so the original is accepted unchanged and no path is
                // returned. For example, 1800x1200 at 1.5 MB passes, while the same image at 2.5
                // MB goes on to compression.
                LogUtils.d(TAG, "图片验证通过")
                return ValidationResult(true, "图片验证通过", null)
            }
            
            LogUtils.d(TAG, "图片尺寸或文件大小超过限制，开始自动压缩")
            
            // 执行自动压缩
            val compressedImagePath = compressImage(context, imageUri, imageInfo)
            
            // compressImage returns null on any failure inside it. That is reported as a failed
            // validation; the result does not fall back to the original image.
            if (compressedImagePath != null) {
                LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedImagePath")
                // The message tells the caller to use compressedImagePath in place of the original
                // URI.
                return ValidationResult(true, "图片已自动压缩", compressedImagePath)
            } else {
                LogUtils.e(TAG, "图片压缩失败")
                return ValidationResult(false, "图片尺寸或文件大小超过限制，且自动压缩失败", null)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证失败: ${e.message}")
            ValidationResult(false, "图片验证失败: ${e.message}", null)
        }
    }
    
    /**
     * 验证OPPO设备上的本地图片文件（包含自动压缩）
     * @param context 上下文
     * @param imagePath 图片文件路径
     * @return 验证结果，包含是否通过、错误信息和压缩后的图片路径
     */
    fun validateOPPOImageFile(context: Context, imagePath: String): ValidationResult {
        // Same flow as validateOPPOImage, but the source is a filesystem path, and all reads go
        // through File and decodeFile.
        return try {
            LogUtils.d(TAG, "=== 开始OPPO设备本地图片验证 ===")
            
            // The path checks run before device detection, so an empty or missing path gets its
            // own message instead of reaching the decoders.
            if (imagePath.isEmpty()) {
                return ValidationResult(false, "图片路径为空", null)
            }
            
            val file = File(imagePath)
            if (!file.exists()) {
                return ValidationResult(false, "图片文件不存在", null)
            }
            
            // 设备检测
            val isOPPODevice = OPPOCompatibilityUtils.isOPPODevice()
            LogUtils.d(TAG, "是否为OPPO设备: $isOPPODevice")
            val isOPPOR11s = isOPPOR11sDevice()
            LogUtils.d(TAG, "是否为OPPO R11s: $isOPPOR11s")
            
            // 获取图片信息（使用优化的方法）
            val imageInfo = getImageInfoFromFileOptimized(imagePath, isOPPODevice, isOPPOR11s)
                ?: return ValidationResult(false, "无法获取图片信息", null)
            
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")
            
            // 获取验证规则（OPPO R11s使用更宽松的规则）
            val (minImageSize, minFileSize) = if (isOPPOR11s) {
                // Same thresholds as the URI entry point, so both entry points accept and reject
                // the same images.
                150 to 30 * 1024 // OPPO R11s: 最小150x150，最小30KB
            } else {
                MIN_IMAGE_SIZE to MIN_FILE_SIZE // 其他设备: 最小300x300，最小50KB
            }
            
            LogUtils.d(TAG, "使用验证规则: 最小尺寸=${minImageSize}x${minImageSize}, 最小文件大小=${minFileSize/1024}KB")
            
            // 验证图片尺寸
            if (imageInfo.width < minImageSize || imageInfo.height < minImageSize) {
                val errorMessage = "请选择一张清晰的照片后重试，图片最小边长需要超过300像素"
                LogUtils.w(TAG, errorMessage)
                return ValidationResult(false, errorMessage, null)
            }
            
            // 验证文件大小
            if (imageInfo.fileSize < minFileSize) {
                val errorMessage = "文件大小过小，最小需要${minFileSize/1024}KB，当前大小：${String.format("%.1f", imageInfo.fileSize / 1024.0)}KB"
                LogUtils.w(TAG, errorMessage)
                return ValidationResult(false, errorMessage, null)
            }
            
            // 验证图片是否需要压缩
            if (imageInfo.width <= MAX_IMAGE_SIZE && 
                imageInfo.height <= MAX_IMAGE_SIZE && 
                imageInfo.fileSize <= MAX_FILE_SIZE) {
                
                LogUtils.d(TAG, "图片验证通过")
                return ValidationResult(true, "图片验证通过", null)
            }
            
            LogUtils.d(TAG, "图片尺寸或文件大小超过限制，开始自动压缩")
            
            // 执行自动压缩
            val compressedImagePath = compressImageFile(context, imagePath, imageInfo)
            
            // The returned cache path is a new file; the file at imagePath is never modified.
            if (compressedImagePath != null) {
                LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedImagePath")
                return ValidationResult(true, "图片已自动压缩", compressedImagePath)
            } else {
                LogUtils.e(TAG, "图片压缩失败")
                return ValidationResult(false, "图片尺寸或文件大小超过限制，且自动压缩失败", null)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证失败: ${e.message}")
            ValidationResult(false, "图片验证失败: ${e.message}", null)
        }
    }
    
    /**
     * 优化的图片信息获取方法（专门针对OPPO设备优化）
     */
    private fun getImageInfoOptimized(context: Context, imageUri: Uri, isOPPODevice: Boolean, isOPPOR11s: Boolean): ImageInfo? {
        // Reads the dimensions without allocating pixels first. Only when that gives a
        // non-positive size on an OPPO device does it pay for a full decode.
        return try {
            LogUtils.d(TAG, "开始获取图片信息，OPPO设备: $isOPPODevice, OPPO R11s: $isOPPOR11s")
            
            // OPPO R11s特殊处理：使用更保守的方法
            if (isOPPOR11s) {
                // The R11s reader returns its own result, which may be the 800x600 fallback, and
                // none of the code below runs.
                return getImageInfoForOPPOR11s(context, imageUri)
            }
            
            // BitmapFactory解码 - 获取尺寸
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns
            // no bitmap, so only the header is parsed.
            options.inJustDecodeBounds = true
            
            val inputStream: InputStream? = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件")
                return null
            }
            
            // This pass consumes the stream, so the retry below opens a new one from the same URI.
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            
            val width = options.outWidth
            val height = options.outHeight
            
            // OPPO设备特殊处理：如果尺寸为0，尝试重新解码
            if (isOPPODevice && (width <= 0 || height <= 0)) {
                // A full decode at inSampleSize 1 loads every pixel, costing width * height * 4
                // bytes in the default ARGB_8888 config, about 48 MB for 4000x3000. The bitmap is
                // recycled as soon as its size is read.
                LogUtils.d(TAG, "OPPO设备图片尺寸异常，尝试重新解码")
                val newInputStream: InputStream? = context.contentResolver.openInputStream(imageUri)
                if (newInputStream != null) {
                    val bitmapOptions = BitmapFactory.Options()
                    bitmapOptions.inJustDecodeBounds = false
                    bitmapOptions.inSampleSize = 1
                    
                    val bitmap = BitmapFactory.decodeStream(newInputStream, null, bitmapOptions)
                    newInputStream.close()
                    
                    if (bitmap != null) {
                        val actualWidth = bitmap.width
                        val actualHeight = bitmap.height
                        LogUtils.d(TAG, "OPPO设备重新解码成功: ${actualWidth}x${actualHeight}")
                        bitmap.recycle()
                        
                        // 更新尺寸信息
                        val fileSize = getFileSize(context, imageUri)
                        // Returns the decoded size directly. If that decode fails, control falls
                        // through and the original non-positive size is reported.
                        return ImageInfo(actualWidth, actualHeight, fileSize)
                    }
                }
            }
            
            // On a non-OPPO device, a failed bounds decode still yields an ImageInfo with
            // non-positive edges, which the caller rejects at the minimum size test.
            val fileSize = getFileSize(context, imageUri)
            ImageInfo(width, height, fileSize)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取图片信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * OPPO R11s专用图片信息获取方法
     */
    private fun getImageInfoForOPPOR11s(context: Context, imageUri: Uri): ImageInfo? {
        // Four readers are tried in order, and the first one giving positive edges wins, so the
        // cheaper readers are always tried before the costlier ones.
        return try {
            LogUtils.d(TAG, "使用OPPO R11s专用图片信息获取方法")
            
            // 方法1：尝试使用Exif信息
            try {
                // The EXIF image width and length tags are used as stored, with no regard to the
                // orientation tag.
                val exifInfo = getImageInfoFromExif(context, imageUri)
                if (exifInfo != null && exifInfo.width > 0 && exifInfo.height > 0) {
                    LogUtils.d(TAG, "OPPO R11s Exif获取成功: ${exifInfo.width}x${exifInfo.height}")
                    return exifInfo
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "OPPO R11s Exif获取失败: ${e.message}")
            }
            
            // 方法2：使用BitmapFactory但采用不同的配置
            val bitmapFactoryInfo = getImageInfoFromBitmapFactory(context, imageUri)
            // Only reached when EXIF gave no usable size, which happens for images whose EXIF
            // block lacks these tags.
            if (bitmapFactoryInfo != null && bitmapFactoryInfo.width > 0 && bitmapFactoryInfo.height > 0) {
                LogUtils.d(TAG, "OPPO R11s BitmapFactory获取成功: ${bitmapFactoryInfo.width}x${bitmapFactoryInfo.height}")
                return bitmapFactoryInfo
            }
            
            // 方法3：尝试直接解码
            val directInfo = getImageInfoFromDirectDecode(context, imageUri)
            if (directInfo != null && directInfo.width > 0 && directInfo.height > 0) {
                LogUtils.d(TAG, "OPPO R11s 直接解码获取成功: ${directInfo.width}x${directInfo.height}")
                return directInfo
            }
            
            // 方法4：如果所有方法都失败，返回默认尺寸
            LogUtils.w(TAG, "OPPO R11s 所有获取方法都失败，使用默认值")
            // The fallback keeps the real byte size but uses 800x600. Both edges lie within 150 to
            // 2000, so the image then passes or fails on byte size alone.
            val fileSize = getFileSize(context, imageUri)
            return ImageInfo(800, 600, fileSize) // 使用默认尺寸
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO R11s图片信息获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * 从Exif信息获取图片信息
     */
    private fun getImageInfoFromExif(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            // The ExifInterface stream constructor parses the metadata during construction, and
            // use closes the stream even if parsing throws.
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) return null
            
            val exif = inputStream.use { ExifInterface(it) }
            
            // getAttributeInt returns the default 0 when a tag is missing. The positive check
            // below turns that into null, so the caller moves on to the next reader.
            val width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
            val height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
            
            if (width > 0 && height > 0) {
                val fileSize = getFileSize(context, imageUri)
                return ImageInfo(width, height, fileSize)
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "Exif获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * 从BitmapFactory获取图片信息（使用不同的配置）
     */
    private fun getImageInfoFromBitmapFactory(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            
            val inputStream: InputStream? = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) return null
            
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            
            var width = options.outWidth
            var height = options.outHeight
            
            // 如果尺寸为0，尝试使用不同的配置
            if (width <= 0 || height <= 0) {
                // This attempt decodes every pixel in RGB_565, which uses 2 bytes per pixel, half
                // of ARGB_8888: 24 MB for 4000x3000.
                LogUtils.d(TAG, "OPPO R11s 第一次BitmapFactory失败，尝试不同配置")
                
                val newInputStream: InputStream? = context.contentResolver.openInputStream(imageUri)
                if (newInputStream != null) {
                    val bitmapOptions = BitmapFactory.Options()
                    bitmapOptions.inJustDecodeBounds = false
                    bitmapOptions.inSampleSize = 1
                    bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
                    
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
            
            // Whichever attempt produced positive edges is used. If neither did, null sends the
            // caller on to the direct decode.
            if (width > 0 && height > 0) {
                val fileSize = getFileSize(context, imageUri)
                return ImageInfo(width, height, fileSize)
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "BitmapFactory获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * 直接解码获取图片信息
     */
    private fun getImageInfoFromDirectDecode(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) return null
            
            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.inJustDecodeBounds = false
            bitmapOptions.inSampleSize = 8 // 使用较大的采样率节省内存
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
            
            // With inSampleSize 8, the decoder keeps about one pixel in eight per edge, so a
            // 4000x3000 image decodes near 500x375, which is roughly 375 KB in RGB_565.
            val bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions)
            inputStream.close()
            
            if (bitmap != null) {
                // Multiplying back gives a multiple of 8, so the result is an estimate that can
                // differ from the real edge.
                val width = bitmap.width * 8 // 根据采样率计算原始尺寸
                val height = bitmap.height * 8
                val fileSize = getFileSize(context, imageUri)
                bitmap.recycle()
                return ImageInfo(width, height, fileSize)
            }
            null
        } catch (e: Exception) {
            LogUtils.w(TAG, "直接解码获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * 优化的文件图片信息获取方法
     */
    private fun getImageInfoFromFileOptimized(imagePath: String, isOPPODevice: Boolean, isOPPOR11s: Boolean): ImageInfo? {
        // File-path counterpart of getImageInfoOptimized, with the same R11s priority and the same
        // OPPO-only full-decode retry.
        return try {
            LogUtils.d(TAG, "开始获取本地文件图片信息，OPPO设备: $isOPPODevice, OPPO R11s: $isOPPOR11s")
            
            // OPPO R11s特殊处理
            if (isOPPOR11s) {
                return getImageInfoFromFileForOPPOR11s(imagePath)
            }
            
            // BitmapFactory解码 - 获取尺寸
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // decodeFile opens the path itself, so unlike the URI variant there is no stream to
            // reopen between the two decodes.
            BitmapFactory.decodeFile(imagePath, options)
            
            var width = options.outWidth
            var height = options.outHeight
            
            // OPPO设备特殊处理
            if (isOPPODevice && (width <= 0 || height <= 0)) {
                // The retry can only overwrite width and height. If it also fails, the bounds
                // values are kept and reach the caller's minimum size test.
                LogUtils.d(TAG, "OPPO设备本地文件图片尺寸异常，尝试重新解码")
                val bitmapOptions = BitmapFactory.Options()
                bitmapOptions.inJustDecodeBounds = false
                bitmapOptions.inSampleSize = 1
                
                val bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions)
                if (bitmap != null) {
                    width = bitmap.width
                    height = bitmap.height
                    LogUtils.d(TAG, "OPPO设备本地文件重新解码成功: ${width}x${height}")
                    bitmap.recycle()
                }
            }
            
            // File.length gives 0 for a missing or unreadable path, which then fails the minimum
            // file size check.
            val file = File(imagePath)
            val fileSize = file.length()
            
            ImageInfo(width, height, fileSize)
        } catch (e: Exception) {
            LogUtils.e(TAG, "从文件获取图片信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * OPPO R11s专用本地文件图片信息获取方法
     */
    private fun getImageInfoFromFileForOPPOR11s(imagePath: String): ImageInfo? {
        // Same four-step chain as getImageInfoForOPPOR11s, with each step reading the file path
        // instead of a URI.
        return try {
            LogUtils.d(TAG, "使用OPPO R11s专用本地文件图片信息获取方法")
            
            // 方法1：尝试使用Exif信息
            try {
                val exifInfo = getImageInfoFromFileExif(imagePath)
                if (exifInfo != null && exifInfo.width > 0 && exifInfo.height > 0) {
                    LogUtils.d(TAG, "OPPO R11s 本地文件Exif获取成功: ${exifInfo.width}x${exifInfo.height}")
                    return exifInfo
                }
            } catch (e: Exception) {
                LogUtils.w(TAG, "OPPO R11s 本地文件Exif获取失败: ${e.message}")
            }
            
            // 方法2：使用BitmapFactory但采用不同的配置
            val bitmapFactoryInfo = getImageInfoFromFileBitmapFactory(imagePath)
            if (bitmapFactoryInfo != null && bitmapFactoryInfo.width > 0 && bitmapFactoryInfo.height > 0) {
                LogUtils.d(TAG, "OPPO R11s 本地文件BitmapFactory获取成功: ${bitmapFactoryInfo.width}x${bitmapFactoryInfo.height}")
                return bitmapFactoryInfo
            }
            
            // 方法3：尝试直接解码
            val directInfo = getImageInfoFromFileDirectDecode(imagePath)
            if (directInfo != null && directInfo.width > 0 && directInfo.height > 0) {
                LogUtils.d(TAG, "OPPO R11s 本地文件直接解码获取成功: ${directInfo.width}x${directInfo.height}")
                return directInfo
            }
            
            // 方法4：如果所有方法都失败，返回默认尺寸
            LogUtils.w(TAG, "OPPO R11s 本地文件所有获取方法都失败，使用默认值")
            val file = File(imagePath)
            val fileSize = file.length()
            // Same 800x600 fallback as the URI chain, with the real size taken from File.length.
            return ImageInfo(800, 600, fileSize) // 使用默认尺寸
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO R11s本地文件图片信息获取失败: ${e.message}")
            null
        }
    }
    
    /**
     * 从文件Exif信息获取图片信息
     */
    private fun getImageInfoFromFileExif(imagePath: String): ImageInfo? {
        return try {
            // The path constructor parses the metadata at once. An I/O failure is caught below and
            // returned as null.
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
     * 从文件BitmapFactory获取图片信息（使用不同的配置）
     */
    private fun getImageInfoFromFileBitmapFactory(imagePath: String): ImageInfo? {
        // File-path counterpart of getImageInfoFromBitmapFactory: a bounds pass, then an RGB_565
        // full decode only if the bounds were non-positive.
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)
            
            var width = options.outWidth
            var height = options.outHeight
            
            // 如果尺寸为0，尝试使用不同的配置
            if (width <= 0 || height <= 0) {
                LogUtils.d(TAG, "OPPO R11s 本地文件第一次BitmapFactory失败，尝试不同配置")
                
                val bitmapOptions = BitmapFactory.Options()
                bitmapOptions.inJustDecodeBounds = false
                bitmapOptions.inSampleSize = 1
                bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
                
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
     * 直接解码获取本地文件图片信息
     */
    private fun getImageInfoFromFileDirectDecode(imagePath: String): ImageInfo? {
        return try {
            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.inJustDecodeBounds = false
            bitmapOptions.inSampleSize = 8 // 使用较大的采样率节省内存
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
            
            // Same 8x sampling as the URI direct decode, so the returned edges are estimates with
            // the same rounding.
            val bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions)
            if (bitmap != null) {
                val width = bitmap.width * 8 // 根据采样率计算原始尺寸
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
     * 获取文件大小
     */
    private fun getFileSize(context: Context, uri: Uri): Long {
        // Prefers the MediaStore SIZE column, then the descriptor's stat size, and returns 0 when
        // neither gives a positive value.
        return try {
            val projection = arrayOf(MediaStore.Images.Media.SIZE)
            val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
            
            // use closes the cursor after reading at most the first row. A null cursor, or one
            // with no rows, gives 0.
            val size = cursor?.use {
                if (it.moveToFirst()) {
                    val sizeIndex = it.getColumnIndex(MediaStore.Images.Media.SIZE)
                    // Providers that do not expose MediaStore SIZE, or return no row, give no size
                    // here, and it is read from the file descriptor below.
                    if (sizeIndex != -1) it.getLong(sizeIndex) else 0L
                } else {
                    0L
                }
            } ?: 0L
            // statSize is -1 when the size is unknown, for example for a pipe, so maxOf clamps it
            // to 0. A null descriptor also gives 0.
            if (size > 0) size else context.contentResolver.openFileDescriptor(uri, "r")?.use { maxOf(it.statSize, 0L) } ?: 0L
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取文件大小失败: ${e.message}")
            // Returning 0 instead of throwing makes the caller fail the minimum file size check,
            // not the whole validation.
            0L
        }
    }
    
    /**
     * 压缩图片到规定尺寸
     * @param context 上下文
     * @param imageUri 图片URI
     * @param imageInfo 图片信息
     * @return 压缩后的图片路径，失败返回null
     */
    private fun compressImage(context: Context, imageUri: Uri, imageInfo: ImageInfo): String? {
        return try {
                         // Fits the image into a MAX_IMAGE_SIZE square at its own aspect ratio,
                         // then delegates decoding and saving.
                         LogUtils.d(TAG, "开始压缩图片")
            
            // 计算目标尺寸
            val targetWidth = min(imageInfo.width.toLong(), MAX_IMAGE_SIZE.toLong())
            // Each edge is capped on its own first. The ratio test below then shrinks the other
            // edge. Validation has already ensured a height of at least 150, so the ratio has a
            // positive divisor.
            val targetHeight = min(imageInfo.height.toLong(), MAX_IMAGE_SIZE.toLong())
            
            // 保持宽高比
            val ratio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            // Width-bound case: 4000x3000 gives ratio 1.333, and 2000 / 1.333 = 1500 <= 2000, so
            // the result is 2000x1500. Height-bound case: 3000x4000 gives ratio 0.75, and 2000 /
            // 0.75 ≈ 2667 > 2000, so the width is 2000 * 0.75 = 1500 and the height is 2000.
            val finalWidth = if (targetWidth / ratio <= targetHeight) {
                targetWidth
            } else {
                (targetHeight * ratio).toLong()
            }
            
            // Repeats the width's test, so both edges come from the same branch. When only the
            // byte size was too big, as with 1800x1200, the target equals the original size up to
            // float rounding, and only the JPEG re-encode shrinks the file.
            val finalHeight = if (targetWidth / ratio <= targetHeight) {
                (targetWidth / ratio).toLong()
            } else {
                targetHeight
            }
            
            LogUtils.d(TAG, "目标尺寸: ${finalWidth}x${finalHeight}")
            
            // 以质量85压缩
            compressImageWithQuality(context, imageUri, finalWidth, finalHeight, 85)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "压缩图片失败: ${e.message}")
            null
        }
    }
    
    /**
     * 压缩本地图片文件到规定尺寸
     * @param context 上下文
     * @param imagePath 图片文件路径
     * @param imageInfo 图片信息
     * @return 压缩后的图片路径，失败返回null
     */
    private fun compressImageFile(context: Context, imagePath: String, imageInfo: ImageInfo): String? {
        return try {
                         LogUtils.d(TAG, "开始压缩本地图片文件")
            
            // 计算目标尺寸
            val targetWidth = min(imageInfo.width.toLong(), MAX_IMAGE_SIZE.toLong())
            // Same box fit as compressImage. For example, 2500x2500 gives ratio 1 and a target of
            // 2000x2000.
            val targetHeight = min(imageInfo.height.toLong(), MAX_IMAGE_SIZE.toLong())
            
            // 保持宽高比
            val ratio = imageInfo.width.toFloat() / imageInfo.height.toFloat()
            val finalWidth = if (targetWidth / ratio <= targetHeight) {
                targetWidth
            } else {
                (targetHeight * ratio).toLong()
            }
            
            val finalHeight = if (targetWidth / ratio <= targetHeight) {
                (targetWidth / ratio).toLong()
            } else {
                targetHeight
            }
            
            LogUtils.d(TAG, "目标尺寸: ${finalWidth}x${finalHeight}")
            
            // 以质量85压缩
            compressImageFileWithQuality(context, imagePath, finalWidth, finalHeight, 85)
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "压缩本地图片文件失败: ${e.message}")
            null
        }
    }
    
    /**
     * 使用指定质量压缩图片
     */
    private fun compressImageWithQuality(context: Context, imageUri: Uri, targetWidth: Long, targetHeight: Long, quality: Int): String? {
        // Uses a bounds pass, a power-of-two sampled pixel decode, an exact rescale only when the
        // decode is still too large, then a JPEG save, recycling intermediate bitmaps along the
        // way.
        return try {
            LogUtils.d(TAG, "开始高质量压缩: ${targetWidth}x${targetHeight}, 质量: $quality")
            
            // 首先获取原始图片信息
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            
            val inputStream: InputStream? = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件")
                return null
            }
            
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            
            // The bounds are read from the image again rather than taken from ImageInfo, so an
            // 800x600 fallback or an 8x estimate does not affect the sampling.
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight
            
            // 计算采样率
            val inSampleSize = calculateOptimalInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight)
            LogUtils.d(TAG, "采样比例: $inSampleSize")
            
            // 重新解码图片（使用采样率）
            options.inJustDecodeBounds = false
            // The same Options object is reused. Turning inJustDecodeBounds off makes the next
            // decode return pixels at about 1/inSampleSize per edge.
            options.inSampleSize = inSampleSize
            options.inPreferredConfig = Bitmap.Config.ARGB_8888 // 保持高质量
            
            // The bounds pass consumed the first stream, so a fresh one is opened for the pixel
            // decode.
            val newInputStream = context.contentResolver.openInputStream(imageUri)
            if (newInputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件进行压缩")
                return null
            }
            
            val originalBitmap = BitmapFactory.decodeStream(newInputStream, null, options)
            newInputStream.close()
            
            if (originalBitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }
            
            // 精确调整到目标尺寸（只在必要时）
            val finalBitmap = if (originalBitmap.width > targetWidth || originalBitmap.height > targetHeight) {
                // Power-of-two sampling can leave the bitmap larger than the target, so an exact
                // filtered rescale follows. For example, 5000x3750 sampled by 2 gives 2500x1875,
                // which is then scaled to 2000x1500.
                LogUtils.d(TAG, "进一步压缩到目标尺寸")
                val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth.toInt(), targetHeight.toInt(), true)
                // createScaledBitmap can return the source itself when the size already matches,
                // so the source is recycled only when a new bitmap was made.
                if (scaledBitmap != originalBitmap) {
                    originalBitmap.recycle()
                }
                scaledBitmap
            } else {
                originalBitmap
            }
            
            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, finalBitmap, quality)
            
            // 清理资源
            if (finalBitmap != originalBitmap) {
                finalBitmap.recycle()
            }
            
            compressedPath
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "高质量压缩失败: ${e.message}")
            null
        }
    }
    
    /**
     * 使用指定质量压缩本地图片文件
     */
    private fun compressImageFileWithQuality(context: Context, imagePath: String, targetWidth: Long, targetHeight: Long, quality: Int): String? {
        // File-path counterpart of compressImageWithQuality, with the same sampling, rescale and
        // save steps.
        return try {
            LogUtils.d(TAG, "开始高质量本地文件压缩: ${targetWidth}x${targetHeight}, 质量: $quality")
            
            // 首先获取原始图片信息
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // decodeFile reopens the path for each pass, so no stream handling is needed between
            // the bounds pass and the pixel pass.
            BitmapFactory.decodeFile(imagePath, options)
            
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight
            
            // 计算采样率
            val inSampleSize = calculateOptimalInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight)
            LogUtils.d(TAG, "采样比例: $inSampleSize")
            
            // 重新解码图片
            options.inJustDecodeBounds = false
            options.inSampleSize = inSampleSize
            options.inPreferredConfig = Bitmap.Config.ARGB_8888 // 保持高质量
            
            val originalBitmap = BitmapFactory.decodeFile(imagePath, options)
            if (originalBitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }
            
            // 精确调整到目标尺寸（只在必要时）
            val finalBitmap = if (originalBitmap.width > targetWidth || originalBitmap.height > targetHeight) {
                LogUtils.d(TAG, "进一步压缩到目标尺寸")
                val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth.toInt(), targetHeight.toInt(), true)
                if (scaledBitmap != originalBitmap) {
                    originalBitmap.recycle()
                }
                scaledBitmap
            } else {
                originalBitmap
            }
            
            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, finalBitmap, quality)
            
            // 清理资源
            if (finalBitmap != originalBitmap) {
                finalBitmap.recycle()
            }
            
            compressedPath
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "高质量本地文件压缩失败: ${e.message}")
            null
        }
    }
    
    /**
     * 计算采样率
     */
    private fun calculateOptimalInSampleSize(originalWidth: Int, originalHeight: Int, targetWidth: Long, targetHeight: Long): Int {
        // Returns a power of two, starting at 1, that is used as BitmapFactory's inSampleSize.
        var inSampleSize = 1
        
        // When the image already fits inside the target, the loop is skipped and 1 is returned,
        // meaning a full-resolution decode.
        if (originalHeight > targetHeight || originalWidth > targetWidth) {
            val halfHeight = originalHeight / 2
            val halfWidth = originalWidth / 2
            
            // Doubles only while both halved edges divided by the current value stay at or above
            // the target. The sampled bitmap therefore does not fall below the target and is only
            // scaled down afterwards. For 4000x3000 to 2000x1500, the halves 2000x1500 pass once,
            // giving 2; then 1000x750 fails, so the result is 2.
            while ((halfHeight / inSampleSize) >= targetHeight.toInt() && (halfWidth / inSampleSize) >= targetWidth.toInt()) {
                inSampleSize *= 2
            }
        }
        
        return inSampleSize
    }
    
    /**
     * 保存压缩后的图片
     */
    private fun saveCompressedImage(context: Context, bitmap: Bitmap, quality: Int): String? {
        // Writes into a fixed subfolder of cacheDir and returns the absolute path, or null if any
        // step throws.
        return try {
            // 创建保存目录
            val saveDir = File(context.cacheDir, "oppo_compressed_images")
            if (!saveDir.exists()) {
                // The result of mkdirs is not checked. If the folder cannot be made,
                // FileOutputStream throws and null is returned.
                saveDir.mkdirs()
            }
            
            // 生成文件名
            val timestamp = System.currentTimeMillis()
            // The file name is built from the current time in milliseconds with a .jpg suffix.
            val fileName = "oppo_compressed_${timestamp}.jpg"
            val saveFile = File(saveDir, fileName)
            
            // 保存图片
            val outputStream = FileOutputStream(saveFile)
            // JPEG has no alpha channel. The quality is passed in by the callers, who all use 85.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.flush()
            outputStream.close()
            
            LogUtils.d(TAG, "压缩图片已保存: ${saveFile.absolutePath}")
            LogUtils.d(TAG, "压缩后文件大小: ${saveFile.length()} bytes")
            
            // This path becomes ValidationResult.compressedImagePath.
            saveFile.absolutePath
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存压缩图片失败: ${e.message}")
            null
        }
    }
    
    /**
     * 检测是否为OPPO R11s设备
     */
    private fun isOPPOR11sDevice(): Boolean {
        return try {
            // MODEL and BRAND are lowercased, so matching ignores case, and a null field becomes
            // an empty string that contains none of the searched texts. Because "r11s" contains
            // "r11", the second test alone decides the result: any model containing "r11" counts,
            // whatever the brand.
            val model = Build.MODEL?.lowercase() ?: ""
            val brand = Build.BRAND?.lowercase() ?: ""
            
            // 型号包含r11/r11s，或者品牌是OPPO且型号包含r11/r11s
            model.contains("r11s") || 
            model.contains("r11") ||
            (brand.contains("oppo") && (model.contains("r11") || model.contains("r11s")))
        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO R11s设备检测失败: ${e.message}")
            // A failed check counts as not R11s, which selects the stricter 300 px and 50KB
            // bounds.
            false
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
}
