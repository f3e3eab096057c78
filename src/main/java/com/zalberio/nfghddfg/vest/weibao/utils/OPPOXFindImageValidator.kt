/*
 * Validates a picked image, given either as a content Uri or as a local file path, and shrinks it
 * when either side is over 2000 pixels. Each public entry point uses isOPPOXFindDevice to pick one
 * of two validation paths. Both paths read the dimensions and byte size from the header without
 * decoding pixels, and both reject images whose shorter side is under 300. An oversized image goes
 * to a compress routine that decodes with a sample size, applies the EXIF rotation, scales, and
 * writes a JPEG into the cache directory. Exceptions in the validators become passing results, and
 * in most helpers they become null, 0 or the unchanged bitmap.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * OPPO X Find 专用图片验证工具
 */
object OPPOXFindImageValidator {
    private const val TAG = "OPPOXFindImageValidator"

    // 图片验证常量
    private const val MIN_IMAGE_SIZE = 300 // 最小尺寸300像素
    /**
     * Either side above this triggers compression, and the longer side of the output is scaled to
     * this value; the standard paths use the literals 300 and 2000 instead of these constants, so
     * changing a constant affects only the device-specific paths.
     */
    private const val MAX_IMAGE_SIZE = 2000 // 最大尺寸2000像素，超过则压缩
    /**
     * Checked only in the device-specific paths, and only when no compression happened, because
     * the oversize branch returns before the size check.
     */
    private const val MIN_FILE_SIZE = 1024 // 1KB

    /**
     * Header-derived facts about an image. fileSize is in bytes and is 0 when the Uri path cannot
     * determine it.
     */
    data class ImageInfo(
        val width: Int,
        val height: Int,
        val fileSize: Long
    )

    /**
     * compressedImagePath is non-null only when a compressed copy was written, and callers then
     * upload that file instead of the original. A true isValid can also mean an exception or
     * unreadable metadata was tolerated.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String,
        val compressedImagePath: String?
    )

    /**
     * OPPO X Find专用图片验证
     */
    fun validateImage(context: Context, imageUri: Uri): ValidationResult {
        /**
         * Device detection and dispatch run inside this try, so any exception that escapes the
         * chosen path still yields a passing result rather than a crash.
         */
        return try {
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")
            
            // 检查是否为OPPO X Find设备
            val isOPPOXFind = isOPPOXFindDevice()
            LogUtils.d(TAG, "是否为OPPO X Find: $isOPPOXFind")
            
            // The device path additionally enforces MIN_FILE_SIZE and rejects when metadata is
            // missing only via the size checks. The standard path skips every check when metadata
            // is null.
            if (isOPPOXFind) {
                // OPPO X Find专用验证
                validateForOPPOXFind(context, imageUri)
            } else {
                // 其他设备使用标准验证
                validateStandard(context, imageUri)
            }
        } catch (e: Exception) {
            // Returns isValid true with no compressed path, so the caller proceeds with the
            // original Uri.
            LogUtils.e(TAG, "图片验证异常: ${e.message}")
            // 异常时默认通过验证
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * 本地文件图片验证 - OPPO X Find专用
     */
    fun validateImageFile(context: Context, imagePath: String): ValidationResult {
        // The empty-path and missing-file checks run before dispatch and are the only failures
        // decided outside the two file validators.
        return try {
            LogUtils.d(TAG, "=== 开始OPPO X Find本地文件图片验证 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")

            // An early return inside try still returns normally; only thrown exceptions reach the
            // catch.
            if (imagePath.isEmpty()) {
                return ValidationResult(false, "图片路径为空", null)
            }

            val file = File(imagePath)
            if (!file.exists()) {
                return ValidationResult(false, "图片文件不存在", null)
            }

            // 检查是否为OPPO X Find设备
            val isOPPOXFind = isOPPOXFindDevice()
            LogUtils.d(TAG, "是否为OPPO X Find: $isOPPOXFind")

            // Both file paths rely on the existence check above, so the branches only test
            // readability.
            if (isOPPOXFind) {
                // OPPO X Find专用验证
                validateFileForOPPOXFind(context, imagePath)
            } else {
                // 其他设备使用标准验证
                validateFileStandard(context, imagePath)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证异常: ${e.message}")
            // 异常时默认通过验证
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * OPPO X Find验证 - 过大图片进行压缩
     */
    private fun validateForOPPOXFind(context: Context, imageUri: Uri): ValidationResult {
        // Checks run in a fixed order: readability, metadata, minimum side, maximum side
        // (compress), then file size. The first failing check decides the message.
        return try {
            LogUtils.d(TAG, "使用OPPO X Find专用验证方法")

            // 1. 基本可读性检查 - 只检查是否能读取
            val inputStream = context.contentResolver.openInputStream(imageUri)
            // Only a null stream yields this failure. If openInputStream throws instead, control
            // goes to the catch at the end, which returns a passing result.
            if (inputStream == null) {
                LogUtils.w(TAG, "无法读取图片文件")
                return ValidationResult(false, "无法读取图片文件", null)
            }
            // The stream is opened only as a readability probe; getImageInfoForOPPOXFind opens its
            // own.
            inputStream.close()

            // 2. 尝试获取图片信息，但失败时不阻止
            val imageInfo = getImageInfoForOPPOXFind(context, imageUri)
            // getImageInfoForOPPOXFind returns null only when it throws, since undecodable headers
            // already map to 800x600.
            if (imageInfo == null) {
                LogUtils.w(TAG, "无法获取图片信息，默认通过验证")
                return ValidationResult(true, "图片验证通过（默认）", null)
            }

            LogUtils.d(TAG, "OPPO X Find图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

            // 3. 图片尺寸不能过小（小于300像素才阻止）
            val minDimension = minOf(imageInfo.width, imageInfo.height)
            // Uses the shorter side, so 2500x299 is rejected here before the oversize branch is
            // reached.
            if (minDimension < MIN_IMAGE_SIZE) {
                LogUtils.w(TAG, "请选择一张清晰的照片后重试，图片最小边长需要超过${MIN_IMAGE_SIZE}像素")
                return ValidationResult(false, "请选择一张清晰的照片后重试，图片最小边长需要超过${MIN_IMAGE_SIZE}像素", null)
            }

            // 4. 图片尺寸过大时进行压缩，而不是阻止
            if (imageInfo.width > MAX_IMAGE_SIZE || imageInfo.height > MAX_IMAGE_SIZE) {
                // A successful compression returns at once, so the file-size check below never
                // runs for oversized images.
                LogUtils.d(TAG, "图片尺寸过大（${imageInfo.width}x${imageInfo.height}），开始压缩到${MAX_IMAGE_SIZE}x${MAX_IMAGE_SIZE}")
                val compressedPath = compressImageToMaxSize(context, imageUri, MAX_IMAGE_SIZE)
                if (compressedPath != null) {
                    LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                    return ValidationResult(true, "图片验证通过（已压缩）", compressedPath)
                } else {
                    LogUtils.w(TAG, "请选择一张清晰的照片后重试。图片最大边长不能超过${MAX_IMAGE_SIZE}像素")
                    return ValidationResult(false, "请选择一张清晰的照片后重试。图片最大边长不能超过${MAX_IMAGE_SIZE}像素", null)
                }
            }

            // 5. 文件大小检查
            if (imageInfo.fileSize < MIN_FILE_SIZE) {
                // Formatted with the default locale: for example, 512 bytes gives "0.5" under a
                // locale whose decimal separator is a dot. A Uri whose size was unknown reports 0
                // and therefore fails here with 0.0KB.
                val fileSizeKB = String.format("%.1f", imageInfo.fileSize / 1024.0)
                val errorMsg = "文件大小过小，最小需要1KB，当前大小：${fileSizeKB}KB"
                LogUtils.w(TAG, errorMsg)
                return ValidationResult(false, errorMsg, null)
            }

            LogUtils.d(TAG, "OPPO X Find图片验证通过")
            ValidationResult(true, "图片验证通过", null)

        } catch (e: Exception) {
            // Any exception, including one from opening the stream, ends as a passing result with
            // no compressed path.
            LogUtils.e(TAG, "OPPO X Find验证失败: ${e.message}")
            // 异常时完全绕过验证
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * OPPO X Find本地文件验证 - 过大图片进行压缩
     */
    private fun validateFileForOPPOXFind(context: Context, imagePath: String): ValidationResult {
        // Same order of checks as validateForOPPOXFind, but reading from the path. File.length
        // supplies a size even when header decoding fails.
        return try {
            LogUtils.d(TAG, "使用OPPO X Find专用本地文件验证方法")

            val file = File(imagePath)
            // canRead is false for a file the process may not read, which turns into a clean
            // failure instead of a decode exception.
            if (!file.canRead()) {
                LogUtils.w(TAG, "无法读取图片文件")
                return ValidationResult(false, "无法读取图片文件", null)
            }

            // 尝试获取图片信息，但失败时不阻止
            val imageInfo = getImageInfoFromFileForOPPOXFind(imagePath)
            // Reached only if getImageInfoFromFileForOPPOXFind threw.
            if (imageInfo == null) {
                LogUtils.w(TAG, "无法获取图片信息，默认通过验证")
                return ValidationResult(true, "图片验证通过（默认）", null)
            }

            LogUtils.d(TAG, "OPPO X Find本地文件图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

            // 图片尺寸不能过小（小于300像素才阻止）
            val minDimension = minOf(imageInfo.width, imageInfo.height)
            if (minDimension < MIN_IMAGE_SIZE) {
                LogUtils.w(TAG, "请选择一张清晰的照片后重试，图片最小边长需要超过${MIN_IMAGE_SIZE}像素")
                return ValidationResult(false, "请选择一张清晰的照片后重试，图片最小边长需要超过${MIN_IMAGE_SIZE}像素", null)
            }

            // 图片尺寸过大时进行压缩，而不是阻止
            if (imageInfo.width > MAX_IMAGE_SIZE || imageInfo.height > MAX_IMAGE_SIZE) {
                // compressImageFileToMaxSize decodes from the path. The original file is left
                // untouched, and the new copy goes under the cache directory.
                LogUtils.d(TAG, "图片尺寸过大（${imageInfo.width}x${imageInfo.height}），开始压缩到${MAX_IMAGE_SIZE}x${MAX_IMAGE_SIZE}")
                val compressedPath = compressImageFileToMaxSize(context, imagePath, MAX_IMAGE_SIZE)
                if (compressedPath != null) {
                    LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                    return ValidationResult(true, "图片验证通过（已压缩）", compressedPath)
                } else {
                    LogUtils.w(TAG, "请选择一张清晰的照片后重试。图片最大边长不能超过${MAX_IMAGE_SIZE}像素")
                    return ValidationResult(false, "请选择一张清晰的照片后重试。图片最大边长不能超过${MAX_IMAGE_SIZE}像素", null)
                }
            }

            // 文件大小检查
            if (imageInfo.fileSize < MIN_FILE_SIZE) {
                val fileSizeKB = String.format("%.1f", imageInfo.fileSize / 1024.0)
                val errorMsg = "文件大小过小，最小需要1KB，当前大小：${fileSizeKB}KB"
                LogUtils.w(TAG, errorMsg)
                return ValidationResult(false, errorMsg, null)
            }

            LogUtils.d(TAG, "OPPO X Find本地文件图片验证通过")
            ValidationResult(true, "图片验证通过", null)

        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO X Find本地文件验证失败: ${e.message}")
            // 异常时完全绕过验证
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * 标准验证方法 - 用于非OPPO X Find设备
     */
    private fun validateStandard(context: Context, imageUri: Uri): ValidationResult {
        // Same readability probe and metadata read as the device path, but with no file-size
        // check. A null ImageInfo skips all dimension checks and passes.
        return try {
            LogUtils.d(TAG, "使用标准验证方法")

            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.w(TAG, "无法读取图片文件")
                return ValidationResult(false, "无法读取图片文件", null)
            }
            inputStream.close()

            val imageInfo = getImageInfoForOPPOXFind(context, imageUri)
            // The 300 and 2000 literals here mirror MIN_IMAGE_SIZE and MAX_IMAGE_SIZE. Rejecting
            // when either side is under 300 is the same condition as the shorter side being under
            // 300.
            if (imageInfo != null) {
                LogUtils.d(TAG, "标准验证图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

                // 检查图片尺寸是否小于300*300
                if (imageInfo.width < 300 || imageInfo.height < 300) {
                    val errorMsg = "图片尺寸过小，最小需要300*300像素，当前尺寸：${imageInfo.width}x${imageInfo.height}。请选择超过300*300像素的图片"
                    LogUtils.w(TAG, errorMsg)
                    return ValidationResult(false, errorMsg, null)
                }

                // 如果图片尺寸超过2000，进行压缩
                if (imageInfo.width > 2000 || imageInfo.height > 2000) {
                    LogUtils.d(TAG, "图片尺寸过大（${imageInfo.width}x${imageInfo.height}），开始压缩到2000x2000")
                    val compressedPath = compressImageToMaxSize(context, imageUri, 2000)
                    if (compressedPath != null) {
                        LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                        return ValidationResult(true, "图片验证通过（已压缩）", compressedPath)
                    } else {
                        LogUtils.w(TAG, "请选择一张清晰的照片后重试。图片最大边长不能超过2000像素")
                        return ValidationResult(false, "请选择一张清晰的照片后重试。图片最大边长不能超过2000像素", null)
                    }
                }
            }

            // Reached when metadata is null or the size falls within the range 300 to 2000 on both
            // sides.
            ValidationResult(true, "图片验证通过", null)

        } catch (e: Exception) {
            LogUtils.e(TAG, "标准验证失败: ${e.message}")
            // 异常时默认通过验证
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * 标准本地文件验证方法 - 用于非OPPO X Find设备
     */
    private fun validateFileStandard(context: Context, imagePath: String): ValidationResult {
        // File counterpart of validateStandard, which likewise skips the file-size check.
        return try {
            LogUtils.d(TAG, "使用标准本地文件验证方法")

            val file = File(imagePath)
            if (!file.canRead()) {
                LogUtils.w(TAG, "无法读取图片文件")
                return ValidationResult(false, "无法读取图片文件", null)
            }

            // A null result skips all checks below and passes.
            val imageInfo = getImageInfoFromFileForOPPOXFind(imagePath)
            if (imageInfo != null) {
                LogUtils.d(TAG, "标准验证本地文件图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

                // 检查图片尺寸是否小于300*300
                if (imageInfo.width < 300 || imageInfo.height < 300) {
                    val errorMsg = "图片尺寸过小，最小需要300*300像素，当前尺寸：${imageInfo.width}x${imageInfo.height}。请选择超过300*300像素的图片"
                    LogUtils.w(TAG, errorMsg)
                    return ValidationResult(false, errorMsg, null)
                }

                // 如果图片尺寸超过2000，进行压缩
                if (imageInfo.width > 2000 || imageInfo.height > 2000) {
                    LogUtils.d(TAG, "图片尺寸过大（${imageInfo.width}x${imageInfo.height}），开始压缩到2000x2000")
                    val compressedPath = compressImageFileToMaxSize(context, imagePath, 2000)
                    if (compressedPath != null) {
                        LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                        return ValidationResult(true, "图片验证通过（已压缩）", compressedPath)
                    } else {
                        LogUtils.w(TAG, "请选择一张清晰的照片后重试。图片最大边长不能超过2000像素")
                        return ValidationResult(false, "请选择一张清晰的照片后重试。图片最大边长不能超过2000像素", null)
                    }
                }
            }

            // Passing result without a compressed path, so the caller keeps imagePath.
            ValidationResult(true, "图片验证通过", null)

        } catch (e: Exception) {
            LogUtils.e(TAG, "标准本地文件验证失败: ${e.message}")
            // 异常时默认通过验证
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * 获取图片信息 - OPPO X Find安全版本
     */
    private fun getImageInfoForOPPOXFind(context: Context, imageUri: Uri): ImageInfo? {
        // Opens the Uri once for bounds, then queries the size separately. It returns null only on
        // exceptions or when the stream cannot be opened.
        return try {
            // 获取图片尺寸
            val options = BitmapFactory.Options().apply {
                // Only outWidth and outHeight are filled and no pixel memory is allocated, so even
                // very large images are cheap to inspect.
                inJustDecodeBounds = true
            }

            // A null stream returns null directly, which the validators treat as "metadata
            // unavailable".
            val inputStream = context.contentResolver.openInputStream(imageUri) ?: return null
            inputStream.use {
                BitmapFactory.decodeStream(it, null, options)
            }

            // BitmapFactory leaves these at -1 when the header cannot be decoded, which the check
            // below catches.
            val width = options.outWidth
            val height = options.outHeight

            // 获取文件大小
            val fileSize = getFileSizeForOPPOXFind(context, imageUri)

            // 如果无法获取尺寸，返回默认值
            if (width <= 0 || height <= 0) {
                // An unreadable header becomes 800x600. That passes the 300 minimum and stays
                // under 2000, so only the file-size check can still reject it.
                ImageInfo(800, 600, fileSize)
            } else {
                ImageInfo(width, height, fileSize)
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "获取OPPO X Find图片信息失败: ${e.message}")
            null
        }
    }

    /**
     * 从本地文件获取图片信息 - OPPO X Find安全版本
     */
    private fun getImageInfoFromFileForOPPOXFind(imagePath: String): ImageInfo? {
        // Path-based twin of getImageInfoForOPPOXFind. decodeFile returns null rather than
        // throwing on bad data, so most failures reach the 800x600 fallback.
        return try {
            // 获取图片尺寸
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFile(imagePath, options)

            val width = options.outWidth
            val height = options.outHeight

            // 获取文件大小
            val file = File(imagePath)
            // File.length returns 0 for a missing file, which the device path then rejects as
            // under 1KB.
            val fileSize = file.length()

            // 如果无法获取尺寸，返回默认值
            if (width <= 0 || height <= 0) {
                // Same fallback as the Uri variant; for example, a non-image file of 50KB yields
                // ImageInfo(800, 600, 51200) and passes.
                ImageInfo(800, 600, fileSize)
            } else {
                ImageInfo(width, height, fileSize)
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "获取OPPO X Find本地文件图片信息失败: ${e.message}")
            null
        }
    }

    /**
     * 获取文件大小 - OPPO X Find安全版本
     */
    private fun getFileSizeForOPPOXFind(context: Context, uri: Uri): Long {
        // Returns the size in bytes, or 0 when unknown or on error, and never a negative value.
        return try {
            var size = 0L
            // Content providers report OpenableColumns.SIZE. When the cursor is null, empty or lacks
            // the column, as for a file URI, the size is read from the file descriptor.
            val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex != -1) {
                        size = it.getLong(sizeIndex)
                    }
                }
            }
            // statSize is -1 for descriptors that are not regular files, so maxOf clamps it to 0.
            if (size <= 0) size = context.contentResolver.openFileDescriptor(uri, "r")?.use { maxOf(it.statSize, 0L) } ?: 0L
            size
        } catch (e: Exception) {
            LogUtils.w(TAG, "获取OPPO X Find文件大小失败: ${e.message}")
            0L
        }
    }

    /**
     * 检查是否为OPPO X Find设备
     */
    private fun isOPPOXFindDevice(): Boolean {
        // Matching is by lowercase substring on Build.MODEL and Build.BRAND. In Kotlin && binds
        // tighter than ||, so the brand term applies only to the final clause: a matching brand
        // with any model containing the letter x or "find" is accepted.
        return try {
            // The elvis fallbacks to an empty string make every contains call false for a missing
            // value, so detection returns false instead of throwing.
            val model = Build.MODEL?.lowercase() ?: ""
            val brand = Build.BRAND?.lowercase() ?: ""

            // 检查X Find相关设备
            model.contains("x find") ||
            model.contains("xfind") ||
            model.contains("find x") ||
            model.contains("findx") ||
            brand.contains("oppo") && (model.contains("x") || model.contains("find"))

        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO X Find设备检测失败: ${e.message}")
            false
        }
    }

    /**
     * 压缩图片到指定最大尺寸
     */
    private fun compressImageToMaxSize(context: Context, imageUri: Uri, maxSize: Int): String? {
        // Two decodes from two separately opened streams: first bounds only, then pixels at a
        // power-of-two sample size. After that comes the EXIF rotation, an exact scale to the
        // target, and a JPEG save. It returns the saved path, or null on any failure.
        return try {
            LogUtils.d(TAG, "开始压缩图片到最大尺寸: ${maxSize}x${maxSize}")

            // 首先获取原始图片尺寸
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            // Returning null here makes the caller report the oversize rejection message.
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件")
                return null
            }
            // The stream is consumed by this decode and closed by use, so the pixel decode below
            // must open a new one.
            inputStream.use {
                BitmapFactory.decodeStream(it, null, options)
            }

            // These are raw stored dimensions, before any EXIF rotation.
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight

            // 按宽高比计算目标尺寸，长边为maxSize
            val aspectRatio = originalWidth.toFloat() / originalHeight

            val targetWidth: Int
            val targetHeight: Int
            // The longer side becomes maxSize. For example, 4000x3000 gives 2000x1500 and
            // 3000x4000 gives 1500x2000. A square such as 3000x3000 takes the else branch and
            // gives 2000x2000.
            if (originalWidth > originalHeight) {
                targetWidth = maxSize
                targetHeight = (maxSize / aspectRatio).toInt()
            } else {
                targetHeight = maxSize
                targetWidth = (maxSize * aspectRatio).toInt()
            }

            // For example, 6000x4500 gets a sample size of 2, so it decodes to 3000x2250 and is
            // then scaled to 2000x1500. 8000x6000 gets 4 and decodes straight to 2000x1500, so no
            // further scaling is needed.
            LogUtils.d(TAG, "原始尺寸: ${originalWidth}x${originalHeight}, 目标尺寸: ${targetWidth}x${targetHeight}")

            // 计算采样率
            val sampleSize = calculateInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight)

            // 使用采样率解码图片
            options.apply {
                // The same Options object is reused, so inJustDecodeBounds must be turned off here
                // or the second decode would again return no bitmap.
                inJustDecodeBounds = false
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            // Reopened because the first stream was closed after the bounds pass.
            val newInputStream = context.contentResolver.openInputStream(imageUri)
            if (newInputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件进行压缩")
                return null
            }
            val originalBitmap = newInputStream.use {
                BitmapFactory.decodeStream(it, null, options)
            }

            // A null result means the decoder rejected the data, and the caller reports the
            // oversize message.
            if (originalBitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }

            // 处理图片方向
            val rotatedBitmap = applyExifOrientation(context, imageUri, originalBitmap)
            // A 90 or 270 degree EXIF rotation flips the orientation. For example, a landscape
            // 2000x1500 decode becomes 1500x2000, so the target is swapped to 1500x2000 to avoid
            // stretching.
            val swapped = (rotatedBitmap.width > rotatedBitmap.height) != (originalWidth > originalHeight)
            val scaleWidth = if (swapped) targetHeight else targetWidth
            val scaleHeight = if (swapped) targetWidth else targetHeight

            // 缩放到目标尺寸
            val scaledBitmap = if (rotatedBitmap.width > scaleWidth || rotatedBitmap.height > scaleHeight) {
                // Scales only when the bitmap is larger than the target. A bitmap that is already
                // small enough, such as one sampled exactly to 2000x1500, is kept as is.
                val scaled = Bitmap.createScaledBitmap(rotatedBitmap, scaleWidth, scaleHeight, true)
                // createScaledBitmap can return the same instance when the size is unchanged, and
                // recycling it then would destroy the result.
                if (scaled != rotatedBitmap) {
                    rotatedBitmap.recycle()
                }
                scaled
            } else {
                rotatedBitmap
            }

            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, scaledBitmap)
            // The bitmap is freed right after saving, so only the file path leaves this method.
            scaledBitmap.recycle()

            compressedPath

        } catch (e: Exception) {
            LogUtils.e(TAG, "压缩图片失败: ${e.message}")
            null
        }
    }

    /**
     * 压缩本地文件图片到指定最大尺寸
     */
    private fun compressImageFileToMaxSize(context: Context, imagePath: String, maxSize: Int): String? {
        // Mirrors compressImageToMaxSize, but decodes twice from the path instead of reopening a
        // stream, and reads EXIF from the file.
        return try {
            LogUtils.d(TAG, "开始压缩本地文件图片到最大尺寸: ${maxSize}x${maxSize}")

            // 首先获取原始图片尺寸
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            // Bounds-only decode, so outWidth and outHeight hold the stored size and no bitmap is
            // returned.
            BitmapFactory.decodeFile(imagePath, options)

            val originalWidth = options.outWidth
            val originalHeight = options.outHeight

            // 按宽高比计算目标尺寸，长边为maxSize
            val aspectRatio = originalWidth.toFloat() / originalHeight

            val targetWidth: Int
            val targetHeight: Int
            if (originalWidth > originalHeight) {
                targetWidth = maxSize
                targetHeight = (maxSize / aspectRatio).toInt()
            } else {
                targetHeight = maxSize
                targetWidth = (maxSize * aspectRatio).toInt()
            }

            LogUtils.d(TAG, "原始尺寸: ${originalWidth}x${originalHeight}, 目标尺寸: ${targetWidth}x${targetHeight}")

            // 计算采样率
            val sampleSize = calculateInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight)

            // 使用采样率解码图片
            options.apply {
                inJustDecodeBounds = false
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }

            // Decodes at the computed sample size, for example a 6000x4500 file at 2 gives
            // 3000x2250.
            val originalBitmap = BitmapFactory.decodeFile(imagePath, options)

            if (originalBitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }

            // 处理图片方向
            val rotatedBitmap = applyExifOrientationForFile(imagePath, originalBitmap)
            // Same orientation-swap logic as in the Uri variant, comparing the decoded shape after
            // rotation with the stored shape.
            val swapped = (rotatedBitmap.width > rotatedBitmap.height) != (originalWidth > originalHeight)
            val scaleWidth = if (swapped) targetHeight else targetWidth
            val scaleHeight = if (swapped) targetWidth else targetHeight

            // 缩放到目标尺寸
            val scaledBitmap = if (rotatedBitmap.width > scaleWidth || rotatedBitmap.height > scaleHeight) {
                val scaled = Bitmap.createScaledBitmap(rotatedBitmap, scaleWidth, scaleHeight, true)
                if (scaled != rotatedBitmap) {
                    rotatedBitmap.recycle()
                }
                scaled
            } else {
                rotatedBitmap
            }

            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, scaledBitmap)
            // Frees the last bitmap still held, after which only the saved path remains.
            scaledBitmap.recycle()

            compressedPath

        } catch (e: Exception) {
            LogUtils.e(TAG, "压缩本地文件图片失败: ${e.message}")
            null
        }
    }

    /**
     * 计算采样率
     */
    private fun calculateInSampleSize(
        originalWidth: Int,
        originalHeight: Int,
        targetWidth: Int,
        targetHeight: Int
    ): Int {
        // Returns the largest power of two that keeps both halved sides at or above the target.
        // This keeps the decoded bitmap at least as large as the target, and the exact scale
        // afterwards brings it down.
        var inSampleSize = 1

        // When the image already fits, the size stays 1 and the full image is decoded.
        if (originalHeight > targetHeight || originalWidth > targetWidth) {
            val halfHeight = originalHeight / 2
            val halfWidth = originalWidth / 2

            // Worked through 8000x6000 with target 2000x1500: the halves are 4000x3000, so 1
            // becomes 2 and 2 becomes 4. At 4, 3000/4 is 750, below 1500, so the result is 4.
            while (halfHeight / inSampleSize >= targetHeight && halfWidth / inSampleSize >= targetWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * 保存压缩后的图片
     */
    private fun saveCompressedImage(context: Context, bitmap: Bitmap): String? {
        // Writes the bitmap as JPEG at quality 85 into the cache directory, which the system may
        // clear, and returns its absolute path. It returns null if creating the stream or writing
        // throws.
        return try {
            // mkdirs failure is not checked here; a missing directory would make FileOutputStream
            // throw, which leads to null.
            val cacheDir = File(context.cacheDir, "compressed_images")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // Names are unique only per millisecond, so two saves in the same millisecond share a
            // name and the later one replaces the earlier file.
            val fileName = "compressed_${System.currentTimeMillis()}.jpg"
            val file = File(cacheDir, fileName)

            val outputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream) // 85%质量
            outputStream.flush()
            outputStream.close()

            LogUtils.d(TAG, "压缩图片已保存: ${file.absolutePath}")
            LogUtils.d(TAG, "压缩后文件大小: ${file.length()} bytes")

            // This path is what ValidationResult.compressedImagePath carries back to callers.
            file.absolutePath

        } catch (e: Exception) {
            LogUtils.e(TAG, "保存压缩图片失败: ${e.message}")
            null
        }
    }

    /**
     * 应用EXIF方向信息
     */
    private fun applyExifOrientation(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        // Opens a third stream solely for EXIF, because the decode streams are already closed. If
        // the stream is null or reading throws, the bitmap comes back unrotated.
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream != null) {
                // ExifInterface reads tags from the stream, and use closes it before rotation
                // starts.
                val exif = inputStream.use { ExifInterface(it) }

                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )

                rotateBitmapIfNeeded(bitmap, orientation)
            } else {
                // No stream means no orientation data, so the decoded bitmap is returned as is.
                bitmap
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "读取EXIF失败: ${e.message}")
            bitmap
        }
    }

    /**
     * 应用EXIF方向信息到本地文件
     */
    private fun applyExifOrientationForFile(imagePath: String, bitmap: Bitmap): Bitmap {
        return try {
            // Reads tags from the file path. A file without EXIF yields ORIENTATION_NORMAL below
            // and no rotation.
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            rotateBitmapIfNeeded(bitmap, orientation)
        } catch (e: Exception) {
            LogUtils.e(TAG, "读取EXIF失败: ${e.message}")
            bitmap
        }
    }

    /**
     * 根据EXIF方向信息旋转图片
     */
    private fun rotateBitmapIfNeeded(bitmap: Bitmap, orientation: Int): Bitmap {
        // Handles only the three pure rotations. The mirrored orientations (flip, transpose,
        // transverse) fall into the else branch and come back unchanged.
        val matrix = Matrix()
        var needRotate = true

        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> needRotate = false
        }

        return if (needRotate) {
            // The filter flag true smooths the pixels during the transform, and the output width
            // and height are exchanged for 90 and 270 degrees.
            val rotatedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            // The input is recycled only when a new bitmap was produced, so callers must stop
            // using the bitmap they passed in and use the return value instead.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            rotatedBitmap
        } else {
            bitmap
        }
    }
}
