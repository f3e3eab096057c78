/*
 * Each public entry reads the image through the content resolver and opens a fresh stream for
 * every pass: one for the size, one for the pixels and one for the EXIF tag. compressAndSaveImage
 * subsamples while decoding, then rotates, scales down and writes the JPEG. The file-path variant
 * only wraps the path in a file Uri, and correctOrientationIfNeeded only rotates. Any exception is
 * logged and becomes null.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Upload copies of picked images: upright (EXIF rotation applied), the longer side at most
 * 2000 px, JPEG 85 in the cache folder. Every method returns the copy's path, or null.
 */
object ImageCompressionUtils {

    private const val TAG = "ImageCompressionUtils"
    private const val MAX_SIDE = 2000
    private const val QUALITY = 85

    @JvmStatic
    fun compressAndSaveImage(context: Context, imageUri: Uri): String? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // The sample doubles while one more halving still leaves the longer side at 2000 or more.
        // For 9000x6000 the sample becomes 4 and the decode gives about 2250x1500, which scaleDown
        // then brings to 2000x1333. Zero or negative bounds leave the sample at 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it, null, options) }
        // A missing stream or an image that cannot be decoded gives null here.
        bitmap?.let { save(context, scaleDown(rotate(it, degrees(context, imageUri)))) }
    } catch (e: Exception) {
        LogUtils.e(TAG, "压缩失败: ${e.message}")
        null
    }

    @JvmStatic
    fun compressAndSaveImageFile(context: Context, imagePath: String): String? =
        compressAndSaveImage(context, Uri.fromFile(File(imagePath)))

    /** null also when the image is already upright */
    @JvmStatic
    fun correctOrientationIfNeeded(context: Context, imageUri: Uri): String? = try {
        val degrees = degrees(context, imageUri)
        if (degrees == 0) null
        else context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }
            ?.let { save(context, rotate(it, degrees)) }
    } catch (e: Exception) {
        LogUtils.e(TAG, "方向矫正失败: ${e.message}")
        null
    }

    internal fun degrees(context: Context, uri: Uri): Int =
        context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0

    internal fun rotate(bitmap: Bitmap, degrees: Int): Bitmap = if (degrees == 0) bitmap
        else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val side = maxOf(bitmap.width, bitmap.height)
        if (side <= MAX_SIDE) return bitmap
        val f = MAX_SIDE.toFloat() / side
        // Each side is floored at 1 px, so a 4000x1 strip becomes 2000x1 instead of having zero
        // height.
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * f).toInt().coerceAtLeast(1), (bitmap.height * f).toInt().coerceAtLeast(1), true)
    }

    private fun save(context: Context, bitmap: Bitmap): String {
        val dir = File(context.cacheDir, "compressed_images").apply { mkdirs() }
        val file = File(dir, "img_${System.currentTimeMillis()}_${bitmap.hashCode()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return file.absolutePath
    }
}
