/*
 * Checks a picked image, given as a content Uri or a local file path, against pixel and byte
 * limits, and when a side is too long writes a downscaled JPEG copy into the app cache. Each
 * public entry first chooses one of two rule sets from the device brand and model strings (the
 * model-matched rules or the standard rules), then reads only the image header and byte size, then
 * applies the chosen rules. Only the oversize branch decodes pixels, applies the EXIF rotation,
 * rescales and saves. The result carries a pass flag, a readable message and, only after a
 * successful compression, the copy's absolute path, which callers should use instead of the input.
 * Exceptions inside the validation methods yield a passing result with no path, while a failed
 * compression yields a rejection.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * OPPO X Find系列图片验证工具
 */
object OPPOXFindImageValidator {

    private const val TAG = "OPPOXFindImageValidator"

    // 图片尺寸与文件大小限制
    private const val MIN_IMAGE_SIZE = 300  // 最小300px
    private const val MIN_FILE_SIZE = 1024  // 最小1KB（至少1024 bytes）
    /**
     * Each side is limited separately, not the area, so 2000x2000 passes unchanged while 2001x1500
     * triggers compression; the compressor also uses this value as the target length of the longer
     * side.
     */
    private const val MAX_IMAGE_SIZE = 2000  // 最大2000px

    /**
     * Width and height come from the stored image header before any EXIF rotation, and may be the
     * 800x600 placeholder when the header could not be read; fileSize is in bytes.
     */
    data class ImageInfo(
        val width: Int,
        val height: Int,
        val fileSize: Long
    )

    /**
     * compressedImagePath is non-null only when an oversized image was recompressed and saved;
     * message is set for both passing and failing results.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String,
        val compressedImagePath: String?
    )

    /**
     * 验证图片是否适合OPPO X Find系列设备（URI方式）
     */
    fun validateImage(context: Context, imageUri: Uri): ValidationResult {
        /**
         * Both sub-methods catch their own exceptions, so this outer catch only sees failures in
         * the logging or in the brand and model lookup, and it also passes the image.
         */
        return try {
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")

            // 检查是否为OPPO X Find设备
            val isOPPOXFind = isOPPOXFindDevice()
            LogUtils.d(TAG, "是否为OPPO X Find: $isOPPOXFind")

            if (isOPPOXFind) {
                validateForOPPOXFind(context, imageUri)
            } else {
                // 其他设备使用标准验证
                validateStandard(context, imageUri)
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证异常: ${e.message}")
            // 验证异常时，默认通过
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * 验证本地文件路径的图片（文件路径方式）
     */
    fun validateImageFile(context: Context, imagePath: String): ValidationResult {
        return try {
            LogUtils.d(TAG, "=== 开始OPPO X Find本地文件图片验证 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")

            // The empty-path and missing-file checks run before the rule set is chosen, unlike the
            // Uri entry, which leaves readability to the chosen sub-method.
            if (imagePath.isEmpty()) {
                return ValidationResult(false, "图片路径为空", null)
            }

            // 检查文件是否存在
            val file = File(imagePath)
            if (!file.exists()) {
                return ValidationResult(false, "图片文件不存在", null)
            }

            // 检查是否为OPPO X Find设备
            val isOPPOXFind = isOPPOXFindDevice()
            LogUtils.d(TAG, "是否为OPPO X Find: $isOPPOXFind")

            if (isOPPOXFind) {
                validateFileForOPPOXFind(context, imagePath)
            } else {
                // 其他设备使用标准验证
                validateFileStandard(context, imagePath)
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证异常: ${e.message}")
            // 验证异常时，默认通过
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * OPPO X Find专用验证 - URI方式
     */
    private fun validateForOPPOXFind(context: Context, imageUri: Uri): ValidationResult {
        return try {
            LogUtils.d(TAG, "使用OPPO X Find专用验证方法")

            // 首先检查URI是否可访问
            val inputStream = context.contentResolver.openInputStream(imageUri)
            // The stream is opened only to prove the Uri is readable and is closed at once;
            // ContentResolver.openInputStream usually throws FileNotFoundException instead of
            // returning null, and that exception reaches the catch below, which passes the image.
            if (inputStream == null) {
                LogUtils.w(TAG, "无法读取图片文件")
                return ValidationResult(false, "无法读取图片文件", null)
            }
            inputStream.close()

            // 获取图片信息
            val imageInfo = getImageInfoForOPPOXFind(context, imageUri)
            // Null comes only from an exception inside the info reader and counts as a pass; an
            // unreadable header gives the 800x600 placeholder instead, which clears both pixel
            // rules.
            if (imageInfo == null) {
                LogUtils.w(TAG, "无法获取图片信息，默认通过验证")
                return ValidationResult(true, "图片验证通过（默认）", null)
            }

            // The branches are tested in order: a too-short side rejects before the max check, so
            // 250x3000 is rejected rather than compressed, and an oversized image never reaches
            // the byte-size rule.
            LogUtils.d(TAG, "OPPO X Find图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

            // OPPO X Find的验证规则
            when {
                // 检查图片尺寸是否过小
                imageInfo.width < MIN_IMAGE_SIZE || imageInfo.height < MIN_IMAGE_SIZE -> {
                    val message = "请选择一张清晰的照片后重试，图片最小边长需要超过${MIN_IMAGE_SIZE}像素"
                    LogUtils.w(TAG, message)
                    ValidationResult(false, message, null)
                }
                // 检查图片尺寸是否过大
                imageInfo.width > MAX_IMAGE_SIZE || imageInfo.height > MAX_IMAGE_SIZE -> {
                    LogUtils.d(TAG, "图片尺寸过大（${imageInfo.width}x${imageInfo.height}），开始压缩到${MAX_IMAGE_SIZE}x${MAX_IMAGE_SIZE}")

                    // 压缩图片
                    val compressedPath = compressImageToMaxSize(context, imageUri, MAX_IMAGE_SIZE)

                    // Any failure inside compression, whether decoding, rotating or saving, ends
                    // here and is reported with the max-side message.
                    if (compressedPath != null) {
                        LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                        ValidationResult(true, "图片验证通过（已压缩）", compressedPath)
                    } else {
                        val message = "请选择一张清晰的照片后重试。图片最大边长不能超过${MAX_IMAGE_SIZE}像素"
                        LogUtils.w(TAG, message)
                        ValidationResult(false, message, null)
                    }
                }
                // 检查文件大小是否过小 - 至少1024 bytes
                imageInfo.fileSize < MIN_FILE_SIZE -> {
                    // Example: 700 bytes gives 700 / 1024.0 ≈ 0.68, printed as 0.7 using the
                    // default locale's decimal separator.
                    val fileSizeKB = imageInfo.fileSize / 1024.0
                    val message = "文件大小过小，最小需要1KB，当前大小：${String.format("%.1f", fileSizeKB)}KB"
                    LogUtils.w(TAG, message)
                    ValidationResult(false, message, null)
                }
                else -> {
                    LogUtils.d(TAG, "OPPO X Find图片验证通过")
                    ValidationResult(true, "图片验证通过", null)
                }
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO X Find验证失败: ${e.message}")
            // Any exception here, including a FileNotFoundException from openInputStream, ends in
            // a pass with no compressed path.
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * OPPO X Find专用本地文件验证
     */
    private fun validateFileForOPPOXFind(context: Context, imagePath: String): ValidationResult {
        return try {
            LogUtils.d(TAG, "使用OPPO X Find专用本地文件验证方法")

            // 检查文件是否可读
            val file = File(imagePath)
            // Existence was already checked by the caller; this adds the read-permission check.
            if (!file.canRead()) {
                LogUtils.w(TAG, "无法读取图片文件")
                return ValidationResult(false, "无法读取图片文件", null)
            }

            // 获取图片信息
            val imageInfo = getImageInfoFromFileForOPPOXFind(imagePath)
            // As in the Uri variant, only an exception in the reader gives null, and the image
            // then passes.
            if (imageInfo == null) {
                LogUtils.w(TAG, "无法获取图片信息，默认通过验证")
                return ValidationResult(true, "图片验证通过（默认）", null)
            }

            LogUtils.d(TAG, "OPPO X Find本地文件图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

            // OPPO X Find的验证规则
            when {
                // 检查图片尺寸是否过小
                imageInfo.width < MIN_IMAGE_SIZE || imageInfo.height < MIN_IMAGE_SIZE -> {
                    val message = "请选择一张清晰的照片后重试，图片最小边长需要超过${MIN_IMAGE_SIZE}像素"
                    LogUtils.w(TAG, message)
                    ValidationResult(false, message, null)
                }
                // 检查图片尺寸是否过大
                imageInfo.width > MAX_IMAGE_SIZE || imageInfo.height > MAX_IMAGE_SIZE -> {
                    LogUtils.d(TAG, "图片尺寸过大（${imageInfo.width}x${imageInfo.height}），开始压缩到${MAX_IMAGE_SIZE}x${MAX_IMAGE_SIZE}")

                    // 压缩图片
                    val compressedPath = compressImageFileToMaxSize(context, imagePath, MAX_IMAGE_SIZE)

                    if (compressedPath != null) {
                        LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                        ValidationResult(true, "图片验证通过（已压缩）", compressedPath)
                    } else {
                        val message = "请选择一张清晰的照片后重试。图片最大边长不能超过${MAX_IMAGE_SIZE}像素"
                        LogUtils.w(TAG, message)
                        ValidationResult(false, message, null)
                    }
                }
                // 检查文件大小是否过小 - 至少1024 bytes
                imageInfo.fileSize < MIN_FILE_SIZE -> {
                    val fileSizeKB = imageInfo.fileSize / 1024.0
                    val message = "文件大小过小，最小需要1KB，当前大小：${String.format("%.1f", fileSizeKB)}KB"
                    LogUtils.w(TAG, message)
                    ValidationResult(false, message, null)
                }
                else -> {
                    LogUtils.d(TAG, "OPPO X Find本地文件图片验证通过")
                    ValidationResult(true, "图片验证通过", null)
                }
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO X Find本地文件验证失败: ${e.message}")
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * 标准验证（URI方式）
     */
    private fun validateStandard(context: Context, imageUri: Uri): ValidationResult {
        return try {
            LogUtils.d(TAG, "使用标准验证方法")

            // 检查URI是否可访问
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.w(TAG, "无法读取图片文件")
                return ValidationResult(false, "无法读取图片文件", null)
            }
            inputStream.close()

            // 标准的图片验证逻辑 - 获取图片尺寸
            val imageInfo = getImageInfoForOPPOXFind(context, imageUri)
            // Unlike the model-matched rules, a null info passes silently here and there is no
            // byte-size rule, so a size of 0 never causes a rejection.
            if (imageInfo != null) {
                LogUtils.d(TAG, "标准验证图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

                // This uses a literal 300 equal to MIN_IMAGE_SIZE, so changing the constant does
                // not change this check.
                if (imageInfo.width < 300 || imageInfo.height < 300) {
                    val message = "图片尺寸过小，最小需要300*300像素，当前尺寸：${imageInfo.width}x${imageInfo.height}。请选择超过300*300像素的图片"
                    LogUtils.w(TAG, message)
                    return ValidationResult(false, message, null)
                }

                // 检查图片尺寸是否过大（标准设备也需要检查）
                if (imageInfo.width > MAX_IMAGE_SIZE || imageInfo.height > MAX_IMAGE_SIZE) {
                    LogUtils.d(TAG, "图片尺寸过大（${imageInfo.width}x${imageInfo.height}），开始压缩到${MAX_IMAGE_SIZE}x${MAX_IMAGE_SIZE}")

                    // 压缩图片
                    val compressedPath = compressImageToMaxSize(context, imageUri, MAX_IMAGE_SIZE)

                    if (compressedPath != null) {
                        LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                        return ValidationResult(true, "图片验证通过（已压缩）", compressedPath)
                    } else {
                        val message = "请选择一张清晰的照片后重试。图片最大边长不能超过${MAX_IMAGE_SIZE}像素"
                        LogUtils.w(TAG, message)
                        return ValidationResult(false, message, null)
                    }
                }
            }

            // Reached when the info is null or both sides lie within 300..2000 pixels.
            ValidationResult(true, "图片验证通过", null)

        } catch (e: Exception) {
            LogUtils.e(TAG, "标准验证失败: ${e.message}")
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * 标准本地文件验证
     */
    private fun validateFileStandard(context: Context, imagePath: String): ValidationResult {
        return try {
            LogUtils.d(TAG, "使用标准本地文件验证方法")

            // 检查文件是否可读
            val file = File(imagePath)
            if (!file.canRead()) {
                LogUtils.w(TAG, "无法读取图片文件")
                return ValidationResult(false, "无法读取图片文件", null)
            }

            // 获取图片尺寸
            val imageInfo = getImageInfoFromFileForOPPOXFind(imagePath)
            if (imageInfo != null) {
                LogUtils.d(TAG, "标准验证本地文件图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")

                // The same literal 300 as the Uri variant, independent of MIN_IMAGE_SIZE.
                if (imageInfo.width < 300 || imageInfo.height < 300) {
                    val message = "图片尺寸过小，最小需要300*300像素，当前尺寸：${imageInfo.width}x${imageInfo.height}。请选择超过300*300像素的图片"
                    LogUtils.w(TAG, message)
                    return ValidationResult(false, message, null)
                }

                // 检查图片尺寸是否过大（标准设备也需要检查）
                if (imageInfo.width > MAX_IMAGE_SIZE || imageInfo.height > MAX_IMAGE_SIZE) {
                    LogUtils.d(TAG, "图片尺寸过大（${imageInfo.width}x${imageInfo.height}），开始压缩到${MAX_IMAGE_SIZE}x${MAX_IMAGE_SIZE}")

                    // 压缩图片
                    val compressedPath = compressImageFileToMaxSize(context, imagePath, MAX_IMAGE_SIZE)

                    if (compressedPath != null) {
                        LogUtils.d(TAG, "图片压缩成功，压缩后路径: $compressedPath")
                        return ValidationResult(true, "图片验证通过（已压缩）", compressedPath)
                    } else {
                        val message = "请选择一张清晰的照片后重试。图片最大边长不能超过${MAX_IMAGE_SIZE}像素"
                        LogUtils.w(TAG, message)
                        return ValidationResult(false, message, null)
                    }
                }
            }

            ValidationResult(true, "图片验证通过", null)

        } catch (e: Exception) {
            LogUtils.e(TAG, "标准本地文件验证失败: ${e.message}")
            ValidationResult(true, "图片验证通过（异常处理）", null)
        }
    }

    /**
     * 获取图片信息（OPPO X Find专用，URI方式）
     */
    private fun getImageInfoForOPPOXFind(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            // 首先获取图片尺寸（不加载到内存）
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds only the header is parsed: decodeStream returns no bitmap
            // and fills outWidth and outHeight, which stay -1 when decoding fails.
            options.inJustDecodeBounds = true

            // Every helper opens its own stream, so one Uri validation that compresses opens the
            // Uri several times; the Uri's source must allow repeated reads.
            val input = context.contentResolver.openInputStream(imageUri) ?: return null
            BitmapFactory.decodeStream(input, null, options)
            input.close()

            val width = options.outWidth
            val height = options.outHeight
            // Without a "_size" column the size is read from the file descriptor. It is 0 only when
            // that fails too; on the OPPO X Find path 0 is below MIN_FILE_SIZE and is rejected, and
            // the standard path never checks size.
            val fileSize = getFileSizeForOPPOXFind(context, imageUri)

            // A non-positive side, such as -1 from a failed decode, becomes 800x600, which is
            // inside both pixel limits, so under the model-matched rules only the byte rule can
            // still reject such a file.
            if (width > 0 && height > 0) {
                ImageInfo(width, height, fileSize)
            } else {
                // 如果无法获取尺寸，使用默认值
                ImageInfo(800, 600, fileSize)
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "获取OPPO X Find图片信息失败: ${e.message}")
            null
        }
    }

    /**
     * 获取图片信息（OPPO X Find专用，文件路径方式）
     */
    private fun getImageInfoFromFileForOPPOXFind(imagePath: String): ImageInfo? {
        return try {
            // 首先获取图片尺寸（不加载到内存）
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            BitmapFactory.decodeFile(imagePath, options)

            val width = options.outWidth
            val height = options.outHeight
            val file = File(imagePath)
            // The byte size comes straight from the file system; no ContentResolver lookup is
            // needed for a path.
            val fileSize = file.length()

            if (width > 0 && height > 0) {
                ImageInfo(width, height, fileSize)
            } else {
                // 如果无法获取尺寸，使用默认值
                ImageInfo(800, 600, fileSize)
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "获取OPPO X Find本地文件图片信息失败: ${e.message}")
            null
        }
    }

    /**
     * 获取文件大小（OPPO X Find专用）
     */
    private fun getFileSizeForOPPOXFind(context: Context, uri: Uri): Long {
        return try {
            // 通过ContentResolver查询文件大小
            context.contentResolver.query(uri, arrayOf("_size"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndex gives -1 when the provider left the column out, and an empty
                    // or null cursor skips this block too; in all those cases the descriptor
                    // lookup below runs.
                    val sizeIndex = cursor.getColumnIndex("_size")
                    if (sizeIndex != -1) {
                        // This non-local return leaves the whole function from inside use, which
                        // still closes the cursor.
                        return cursor.getLong(sizeIndex)
                    }
                }
            }
            // Without a "_size" column, as for a file URI, the size is read from the file itself.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { maxOf(it.statSize, 0L) } ?: 0L
        } catch (e: Exception) {
            LogUtils.w(TAG, "获取OPPO X Find文件大小失败: ${e.message}")
            0L
        }
    }

    /**
     * 检查是否为OPPO X Find系列设备
     */
    private fun isOPPOXFindDevice(): Boolean {
        return try {
            // Lowercasing makes every match case-insensitive, and a null string becomes empty,
            // which matches nothing.
            val model = Build.MODEL?.lowercase() ?: ""
            // The last clause below is wide: for a matching brand, a model containing the letter x
            // anywhere, or "find", is enough.
            val brand = Build.BRAND?.lowercase() ?: ""

            // OPPO X Find系列的型号特征
            model.contains("x find") ||
                    model.contains("xfind") ||
                    model.contains("findx") ||
                    model.contains("find x") ||
                    (brand.contains("oppo") && (model.contains("x") || model.contains("find")))

        } catch (e: Exception) {
            LogUtils.e(TAG, "OPPO X Find设备检测失败: ${e.message}")
            false
        }
    }

    /**
     * 压缩图片到最大尺寸 - 支持URI
     */
    private fun compressImageToMaxSize(context: Context, imageUri: Uri, maxSize: Int): String? {
        return try {
            LogUtils.d(TAG, "开始压缩图片到最大尺寸: ${maxSize}x${maxSize}")

            // 首先获取原始尺寸
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件")
                return null
            }

            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()

            // These are stored dimensions before EXIF rotation; the targets are computed in the
            // same frame and swapped later if the rotation turns the bitmap.
            val originalWidth = options.outWidth
            val originalHeight = options.outHeight

            // 计算目标尺寸（保持宽高比）
            val aspectRatio = originalWidth.toFloat() / originalHeight.toFloat()
            val targetWidth: Int
            val targetHeight: Int

            // Examples: 4000x2000 has ratio 2.0 and target 2000x1000; portrait 1500x2500 has ratio
            // 0.6 and target 1200x2000; a square goes to the else branch and gets 2000x2000.
            if (originalWidth > originalHeight) {
                targetWidth = maxSize
                targetHeight = (maxSize / aspectRatio).toInt()
            } else {
                targetHeight = maxSize
                targetWidth = (maxSize * aspectRatio).toInt()
            }

            LogUtils.d(TAG, "原始尺寸: ${originalWidth}x${originalHeight}, 目标尺寸: ${targetWidth}x${targetHeight}")

            // 计算压缩比例
            val sampleSize = calculateInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight)

            // 解码缩略图
            options.inJustDecodeBounds = false
            // inSampleSize shrinks only by powers of two, so the decoded bitmap is usually still
            // at or above the target, and the exact fit comes from createScaledBitmap below.
            options.inSampleSize = sampleSize
            // ARGB_8888 takes 4 bytes per pixel, so the unsampled 1500x2500 decode from the
            // example holds about 15 MB.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888

            // A fresh stream is needed because the header pass has already consumed the first one.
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

            // 旋转图片（如果需要）
            val rotatedBitmap = applyExifOrientation(context, imageUri, bitmap)
            // Example: stored 4000x2000 with EXIF rotate-90 decodes to 2000x1000 and rotates to
            // 1000x2000; the landscape flags differ, so the scale box becomes 1000x2000 and no
            // further scaling happens. A square never counts as swapped.
            val swapped = (rotatedBitmap.width > rotatedBitmap.height) != (originalWidth > originalHeight)
            val scaleWidth = if (swapped) targetHeight else targetWidth
            val scaleHeight = if (swapped) targetWidth else targetHeight

            // 进一步缩放到精确尺寸
            val finalBitmap = if (rotatedBitmap.width > scaleWidth || rotatedBitmap.height > scaleHeight) {
                // The box keeps the source ratio apart from the toInt rounding, so stretching to
                // it exactly does not visibly distort the image.
                val scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, scaleWidth, scaleHeight, true)
                // createScaledBitmap can return the same instance, which must not be recycled
                // because it is saved next.
                if (scaledBitmap != rotatedBitmap) {
                    rotatedBitmap.recycle()
                }
                scaledBitmap
            } else {
                rotatedBitmap
            }

            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, finalBitmap)

            // The bitmap is recycled after saving whether or not the save worked; the caller only
            // ever gets the path.
            finalBitmap.recycle()

            compressedPath

        } catch (e: Exception) {
            LogUtils.e(TAG, "压缩图片失败: ${e.message}")
            null
        }
    }

    /**
     * 压缩图片到最大尺寸 - 支持文件路径
     */
    private fun compressImageFileToMaxSize(context: Context, imagePath: String, maxSize: Int): String? {
        return try {
            LogUtils.d(TAG, "开始压缩本地文件图片到最大尺寸: ${maxSize}x${maxSize}")

            // 首先获取原始尺寸
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            // decodeFile reads the path directly, so unlike the Uri variant the second decode
            // needs no reopened stream.
            BitmapFactory.decodeFile(imagePath, options)

            val originalWidth = options.outWidth
            val originalHeight = options.outHeight

            // 计算目标尺寸（保持宽高比）
            val aspectRatio = originalWidth.toFloat() / originalHeight.toFloat()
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

            // 计算压缩比例
            val sampleSize = calculateInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight)

            // 解码缩略图
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            options.inPreferredConfig = Bitmap.Config.ARGB_8888

            val bitmap = BitmapFactory.decodeFile(imagePath, options)

            if (bitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片")
                return null
            }

            // 旋转图片（如果需要）
            val rotatedBitmap = applyExifOrientationForFile(imagePath, bitmap)
            val swapped = (rotatedBitmap.width > rotatedBitmap.height) != (originalWidth > originalHeight)
            val scaleWidth = if (swapped) targetHeight else targetWidth
            val scaleHeight = if (swapped) targetWidth else targetHeight

            // 进一步缩放到精确尺寸
            val finalBitmap = if (rotatedBitmap.width > scaleWidth || rotatedBitmap.height > scaleHeight) {
                val scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, scaleWidth, scaleHeight, true)
                if (scaledBitmap != rotatedBitmap) {
                    rotatedBitmap.recycle()
                }
                scaledBitmap
            } else {
                rotatedBitmap
            }

            // 保存压缩后的图片
            val compressedPath = saveCompressedImage(context, finalBitmap)

            finalBitmap.recycle()

            compressedPath

        } catch (e: Exception) {
            LogUtils.e(TAG, "压缩本地文件图片失败: ${e.message}")
            null
        }
    }

    /**
     * 计算采样大小
     */
    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        // The factor doubles while both halved sides, divided by the current factor, still meet
        // the request, which gives the largest power of two that keeps the decode at or above the
        // target. Example: 4000x2000 to 2000x1000 gives 2; 1500x2500 to 1200x2000 stays 1 because
        // 1250 is below 2000.
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // 计算最大的inSampleSize值，该值是2的幂，并且保持高度和宽度都大于或等于请求的值
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * 保存压缩图片
     */
    private fun saveCompressedImage(context: Context, bitmap: Bitmap): String? {
        return try {
            val cacheDir = File(context.cacheDir, "compressed_images")
            if (!cacheDir.exists()) {
                // The result of mkdirs is not used; if the directory still does not exist,
                // FileOutputStream throws and the catch returns null.
                cacheDir.mkdirs()
            }

            // The name comes from the current millisecond, so calls made at different times write
            // different files.
            val outputFile = File(cacheDir, "compressed_${System.currentTimeMillis()}.jpg")
            val outputStream = FileOutputStream(outputFile)

            // JPEG at quality 85 drops any alpha channel and carries no orientation tag, so the
            // rotation applied earlier is baked into the pixels.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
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
     * 应用EXIF方向信息 - 支持URI
     */
    private fun applyExifOrientation(context: Context, uri: Uri, bitmap: Bitmap): Bitmap {
        return try {
            // This is yet another separate stream, and use closes it once ExifInterface has parsed
            // the tags; a null stream or unreadable EXIF returns the bitmap unrotated.
            val input = context.contentResolver.openInputStream(uri) ?: return bitmap
            val exif = input.use { ExifInterface(it) }

            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            rotateBitmapIfNeeded(bitmap, orientation)

        } catch (e: Exception) {
            LogUtils.e(TAG, "读取EXIF失败: ${e.message}")
            bitmap
        }
    }

    /**
     * 应用EXIF方向信息 - 支持文件路径
     */
    private fun applyExifOrientationForFile(imagePath: String, bitmap: Bitmap): Bitmap {
        return try {
            // ExifInterface reads the tags from the path itself, with no stream handling here.
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            rotateBitmapIfNeeded(bitmap, orientation)

        } catch (e: Exception) {
            LogUtils.e(TAG, "读取EXIF失败: ${e.message}")
            bitmap
        }
    }

    /**
     * 旋转图片（如果需要）
     */
    private fun rotateBitmapIfNeeded(bitmap: Bitmap, orientation: Int): Bitmap {
        // Only the three pure rotations are handled; mirrored orientations such as FLIP_HORIZONTAL
        // or TRANSPOSE map to 0 and leave the bitmap as decoded.
        val rotationDegrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

        if (rotationDegrees != 0) {
            val matrix = Matrix()
            matrix.postRotate(rotationDegrees.toFloat())

            // For 90 or 270 degrees the new bitmap has width and height swapped, which the
            // compressors detect through their swapped check; true turns on filtering.
            val rotatedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )

            // The input is recycled once a new bitmap exists, so callers must use only the
            // returned bitmap afterwards.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            return rotatedBitmap
        }

        return bitmap
    }
}
