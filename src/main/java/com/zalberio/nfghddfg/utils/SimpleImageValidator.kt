/*
 * Checks that a picked image, given as a content Uri or as a local file path, is at least 300 by
 * 300 pixels and at least 5120 bytes. Both public entry points read only the image bounds through
 * BitmapFactory with inJustDecodeBounds, so no pixel data is decoded. They then apply the same two
 * checks in the same order: dimensions first, byte count second. When the image cannot be read at
 * all, or an exception occurs, the result is a pass. A rejection therefore comes only from a
 * measured dimension or byte count, or, on the file path route, from an empty path or a missing
 * file.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File

/**
 * 简化的图片验证工具类
 */
object SimpleImageValidator {
    
    private const val TAG = "SimpleImageValidator"
    /**
     * Width and height are compared separately, so 1200x299 fails even though its area is large.
     */
    private const val MIN_IMAGE_SIZE = 300 // 最小300*300像素
    /**
     * This is in bytes (5 * 1024); the rejection message divides by 1024.0, so 4096 bytes shows as
     * 4.0KB.
     */
    private const val MIN_FILE_SIZE = 5120 // 5KB
    
    /**
     * 验证图片
     * @param context 上下文
     * @param imageUri 图片URI
     * @return 验证结果
     */
    fun validateImage(context: Context, imageUri: Uri): ValidationResult {
        return try {
            LogUtils.d(TAG, "=== 开始简化图片验证 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")
            
            // 获取图片基本信息
            val imageInfo = getImageInfoSimple(context, imageUri)
            // Null means either the stream could not be opened or getImageInfoSimple threw; both
            // cases are treated as a pass.
            if (imageInfo == null) {
                LogUtils.w(TAG, "无法获取图片信息，默认通过验证")
                return ValidationResult(true, "图片验证通过（默认）")
            }
            
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")
            
            // 检查尺寸要求
            if (imageInfo.width < MIN_IMAGE_SIZE || imageInfo.height < MIN_IMAGE_SIZE) {
                val message = "图片尺寸过小，最小需要${MIN_IMAGE_SIZE}*${MIN_IMAGE_SIZE}像素，" +
                        "当前尺寸：${imageInfo.width}x${imageInfo.height}。请选择超过${MIN_IMAGE_SIZE}*${MIN_IMAGE_SIZE}像素的图片"
                LogUtils.w(TAG, message)
                return ValidationResult(false, message)
            }
            
            // 检查文件大小要求
            if (imageInfo.fileSize < MIN_FILE_SIZE) {
                val message = "文件大小过小，最小需要5KB，当前大小：${String.format("%.1f", imageInfo.fileSize / 1024.0)}KB"
                LogUtils.w(TAG, message)
                return ValidationResult(false, message)
            }
            
            LogUtils.d(TAG, "图片验证通过")
            ValidationResult(true, "图片验证通过")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证异常: ${e.message}")
            ValidationResult(true, "图片验证通过（异常处理）")
        }
    }
    
    /**
     * 验证本地文件图片
     * @param context 上下文
     * @param imagePath 图片文件路径
     * @return 验证结果
     */
    fun validateImageFile(context: Context, imagePath: String): ValidationResult {
        return try {
            LogUtils.d(TAG, "=== 开始本地文件图片验证 ===")
            LogUtils.d(TAG, "设备信息: ${Build.BRAND} ${Build.MODEL}")
            
            // Unlike the Uri route, an empty path or a missing file is rejected before any
            // decoding.
            if (imagePath.isEmpty()) {
                return ValidationResult(false, "图片路径为空")
            }
            
            val imageFile = File(imagePath)
            if (!imageFile.exists()) {
                return ValidationResult(false, "图片文件不存在")
            }
            
            // 获取图片基本信息
            val imageInfo = getImageInfoFromFileSimple(imagePath)
            if (imageInfo == null) {
                LogUtils.w(TAG, "无法获取图片信息，默认通过验证")
                return ValidationResult(true, "图片验证通过（默认）")
            }
            
            LogUtils.d(TAG, "图片信息: ${imageInfo.width}x${imageInfo.height}, ${imageInfo.fileSize} bytes")
            
            // 检查尺寸要求
            if (imageInfo.width < MIN_IMAGE_SIZE || imageInfo.height < MIN_IMAGE_SIZE) {
                val message = "图片尺寸过小，最小需要${MIN_IMAGE_SIZE}*${MIN_IMAGE_SIZE}像素，" +
                        "当前尺寸：${imageInfo.width}x${imageInfo.height}。请选择超过${MIN_IMAGE_SIZE}*${MIN_IMAGE_SIZE}像素的图片"
                LogUtils.w(TAG, message)
                return ValidationResult(false, message)
            }
            
            // 检查文件大小要求
            if (imageInfo.fileSize < MIN_FILE_SIZE) {
                val message = "文件大小过小，最小需要5KB，当前大小：${String.format("%.1f", imageInfo.fileSize / 1024.0)}KB"
                LogUtils.w(TAG, message)
                return ValidationResult(false, message)
            }
            
            LogUtils.d(TAG, "图片验证通过")
            ValidationResult(true, "图片验证通过")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "图片验证异常: ${e.message}")
            ValidationResult(true, "图片验证通过（异常处理）")
        }
    }
    
    /**
     * 简化获取图片信息
     */
    private fun getImageInfoSimple(context: Context, imageUri: Uri): ImageInfo? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            
            val inputStream = context.contentResolver.openInputStream(imageUri)
                ?: run {
                    LogUtils.w(TAG, "无法打开输入流")
                    return null
                }
            
            // The bounds are decoded and the stream closed before getFileSizeSimple opens its own
            // query or stream on the same Uri.
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()
            
            val width = options.outWidth
            val height = options.outHeight
            // This size comes from the MediaStore SIZE column, or from counting the stream's bytes
            // when that column gives nothing.
            val fileSize = getFileSizeSimple(context, imageUri)
            
            // When the bounds cannot be decoded, BitmapFactory leaves -1 in outWidth and
            // outHeight. The 800x600 fallback then clears the 300-pixel check, so only the byte
            // count can still reject such an image.
            if (width > 0 && height > 0) {
                ImageInfo(width, height, fileSize)
            } else {
                LogUtils.w(TAG, "获取图片尺寸失败，使用默认值")
                ImageInfo(800, 600, fileSize)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取图片信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * 从本地文件路径简化获取图片信息
     */
    private fun getImageInfoFromFileSimple(imagePath: String): ImageInfo? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            
            // 直接解码文件
            BitmapFactory.decodeFile(imagePath, options)
            
            val width = options.outWidth
            val height = options.outHeight
            val fileSize = File(imagePath).length()
            
            // This uses the same 800x600 fallback as the Uri route. File.length returns 0 for a
            // file it cannot read, and 0 fails the 5120-byte check.
            if (width > 0 && height > 0) {
                ImageInfo(width, height, fileSize)
            } else {
                LogUtils.w(TAG, "获取图片尺寸失败，使用默认值")
                ImageInfo(800, 600, fileSize)
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取本地文件图片信息失败: ${e.message}")
            null
        }
    }
    
    /**
     * 简化获取文件大小
     */
    private fun getFileSizeSimple(context: Context, uri: Uri): Long {
        return try {
            // When the query gives no cursor, no row or no SIZE column, or when it throws, the
            // size is counted from the content stream instead.
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.SIZE), null, null, null)
            // The use block closes the cursor whether or not a row is found. A SIZE value of 0 is
            // treated the same as a missing column.
            val size: Long = cursor?.use {
                if (it.moveToFirst()) {
                    val sizeIndex = it.getColumnIndex(MediaStore.Images.Media.SIZE)
                    if (sizeIndex != -1) it.getLong(sizeIndex) else 0
                } else {
                    0
                }
            } ?: 0
            if (size > 0) size else UniversalImageValidator.countStreamBytes(context, uri)
        } catch (e: Exception) {
            LogUtils.w(TAG, "获取文件大小失败: ${e.message}")
            // This fallback count runs outside the try, so if it throws, the exception reaches
            // getImageInfoSimple, which returns null, and validateImage then passes the image.
            UniversalImageValidator.countStreamBytes(context, uri)
        }
    }
    
    /**
     * 验证结果
     */
    data class ValidationResult(
        val isValid: Boolean,
        val message: String,
        val compressedImagePath: String? = null
    )
    
    /**
     * 图片信息
     */
    data class ImageInfo(
        val width: Int,
        val height: Int,
        val fileSize: Long
    )
}
