/*
 * Decides whether a picture, given as a file path or a content Uri, contains at least one face,
 * using ML Kit's on-device detector, and reports the outcome through FaceDetectionCallback. Either
 * entry point first decodes a Bitmap downsampled by a power of two and rotated or flipped to match
 * its EXIF orientation. It then rejects images under 100 px on a side and passes the rest to
 * detectWithMLKit. There, ML Kit's listeners fill per-call local flags and release a
 * CountDownLatch, while a separate thread waits up to 20 seconds and posts the final result to the
 * main thread. Load failures and size rejections are reported synchronously on the caller's
 * thread, so the callback can arrive on either the caller's thread or the main thread.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import java.io.InputStream
import kotlin.math.sqrt

/**
 * 人脸检测工具类
 * 使用 Google ML Kit 进行本地人脸检测
 */
class FaceDetectionUtil {

    /**
     * 人脸检测结果回调接口
     */
    interface FaceDetectionCallback {
        /**
         * The message is a user-facing text chosen by this class, or the exception message when
         * loading or detection throws.
         */
        fun onFaceDetectionResult(result: DetectionResult, message: String)
    }

    /**
     * 检测结果枚举
     */
    enum class DetectionResult {
        SUCCESS,              // 检测成功，有人脸
        NO_FACE_DETECTED,     // 未检测到人脸
        STORAGE_FULL,         // 存储空间不足
        NETWORK_ERROR,        // 加载失败、检测失败或超时
        IMAGE_TOO_SMALL       // 图片太小
    }

    /**
     * Every member lives in the companion object, so callers use
     * FaceDetectionUtil.detectFaceInImage without creating an instance, and no state survives from
     * one detection to the next.
     */
    companion object {
        private const val TAG = "FaceDetectionUtil"

        /**
         * 创建人脸检测器 - 支持动态选择模式
         * @param useAccurateMode true=ACCURATE模式(更准确,较慢), false=FAST模式(默认,快速)
         */
        private fun getFaceDetector(useAccurateMode: Boolean = false): FaceDetector {
            // Builds a new client on every call and hands ownership to the caller, who must close
            // it; detectWithMLKit does this in its completion listener. The only caller passes no
            // argument, so the FAST branch is the one in use.
            val modeDesc = if (useAccurateMode) "ACCURATE" else "FAST"
            LogUtils.d(TAG, "创建ML Kit人脸检测器（$modeDesc 模式）")

            // Classification, landmarks and tracking produce the eye, smile, angle and trackingId
            // values that validateFaces only logs; the pass or fail decision never reads them.
            val options = FaceDetectorOptions.Builder()
                // 性能模式:
                // FAST=快速模式(适合实时相机)
                // ACCURATE=精确模式(适合图片检测,更准确)
                .setPerformanceMode(
                    if (useAccurateMode) FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE 
                    else FaceDetectorOptions.PERFORMANCE_MODE_FAST
                )
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE) // 不检测轮廓,提高性能
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL) // 启用分类(眼睛、微笑)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL) // 检测所有关键点
                .setMinFaceSize(0.1f) // 最小人脸占比10%
                .enableTracking() // 启用追踪
                .build()
            
            LogUtils.d(TAG, "配置: $modeDesc 模式, minFaceSize=10%, 启用分类和关键点")

            return FaceDetection.getClient(options)
        }

        /**
         * 检测图片中是否包含人脸（从文件路径）
         * @param context Context（未使用）
         * @param imagePath 图片路径
         * @param callback 检测结果回调
         */
        fun detectFaceInImage(
            context: Context,
            imagePath: String,
            callback: FaceDetectionCallback
        ) {
            // For this overload, loadBitmapFromPath reads EXIF straight from the path, and an EXIF
            // read error makes the whole load return null.
            LogUtils.d(TAG, "开始检测人脸（文件路径）: $imagePath")

            // Any exception thrown before detectWithMLKit hands off to its background thread ends
            // here as NETWORK_ERROR, delivered on the caller's thread.
            try {
                // 1. 加载图片
                val bitmap = loadBitmapFromPath(imagePath)

                // Null covers a missing or unreadable file, an EXIF read error and data
                // BitmapFactory cannot decode, because loadBitmapFromPath turns each of these into
                // null.
                if (bitmap == null) {
                    LogUtils.e(TAG, "❌ 无法加载图片")
                    callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "无法加载图片")
                    return
                }

                LogUtils.d(TAG, "✓ 图片加载成功: ${bitmap.width}x${bitmap.height}")

                // 2. 基础检查
                if (!performBasicChecks(bitmap)) {
                    // Images under 100 px on either side are reported as IMAGE_TOO_SMALL.
                    callback.onFaceDetectionResult(DetectionResult.IMAGE_TOO_SMALL, "图片不符合基本要求")
                    return
                }

                // 3. 使用ML Kit检测人脸
                detectWithMLKit(bitmap, callback)

            } catch (e: Exception) {
                LogUtils.e(TAG, "❌ 检测异常: ${e.message}")
                e.printStackTrace()
                callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "检测失败: ${e.message}")
            }
        }

        /**
         * 检测图片中是否包含人脸
         * @param context Context
         * @param imageUri 图片 Uri
         * @param callback 检测结果回调
         */
        fun detectFaceInImage(
            context: Context,
            imageUri: Uri,
            callback: FaceDetectionCallback
        ) {
            // Unlike the path overload, an EXIF read failure is tolerated here: the image is still
            // decoded, just left in its stored orientation.
            LogUtils.d(TAG, "开始检测人脸（Uri）: $imageUri")

            try {
                // 1. 从 Uri 加载图片
                val bitmap = loadBitmapFromUri(context, imageUri)

                // Null here means the content resolver gave no stream, decoding failed, or an
                // exception was caught inside loadBitmapFromUri.
                if (bitmap == null) {
                    LogUtils.e(TAG, "❌ 无法加载图片")
                    callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "无法加载图片")
                    return
                }

                LogUtils.d(TAG, "✓ 图片加载成功: ${bitmap.width}x${bitmap.height}")

                // 2. 基础检查（简化，快速）
                if (!performBasicChecks(bitmap)) {
                    callback.onFaceDetectionResult(DetectionResult.IMAGE_TOO_SMALL, "图片不符合基本要求")
                    return
                }

                // 3. 使用ML Kit检测人脸（异步回调）
                detectWithMLKit(bitmap, callback)

            } catch (e: Exception) {
                LogUtils.e(TAG, "❌ 检测异常: ${e.message}")
                e.printStackTrace()
                callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "检测失败: ${e.message}")
            }
        }

        /**
         * 基础检查：只检查尺寸
         * @return true=通过检查, false=不通过
         */
        private fun performBasicChecks(bitmap: Bitmap): Boolean {
            // The bitmap measured here is already downsampled. Sampling only doubles while both
            // halves stay at least 1024, so a downsampled side stays at least 1024 and never drops
            // under 100; only sources already narrower or shorter than 100 px fail. Example:
            // 120x99 fails on height, while 100x100 passes.
            LogUtils.d(TAG, "========== 基础检查（极度宽松模式） ==========")

            // 只检查基本尺寸，不检查其他
            // 检查1: 尺寸检查
            if (bitmap.width < 100 || bitmap.height < 100) {
                LogUtils.w(TAG, "❌ 图片太小: ${bitmap.width}x${bitmap.height} (要求≥100x100)")
                return false
            }
            LogUtils.d(TAG, "✓ 尺寸OK: ${bitmap.width}x${bitmap.height}")

            // 不做其他检查，完全依赖ML Kit
            LogUtils.d(TAG, "✓ 跳过其他检查，完全依赖ML Kit")
            LogUtils.d(TAG, "========== 基础检查通过 ==========")
            return true
        }

        /**
         * 使用 ML Kit 检测人脸（异步回调，立即返回）
         */
        private fun detectWithMLKit(
            bitmap: Bitmap,
            callback: FaceDetectionCallback
        ) {
            // Returns at once. The result is delivered later from a background wait thread via the
            // main Looper, except when setup throws, which is reported synchronously by the catch
            // at the end.
            try {
                LogUtils.d(TAG, "========== 开始 ML Kit 人脸检测 ==========")

                // A fresh detector is made for each image and closed by the completion listener
                // below, whichever way detection ends.
                val detector = getFaceDetector()  // 使用FAST模式
                // Rotation 0 is passed because the loaders have already turned the pixels upright
                // according to EXIF.
                val image = InputImage.fromBitmap(bitmap, 0)

                // 检测结果由 ML Kit 回调写入
                var hasFace = false
                // hasFace and errorMessage are written in a listener and read on the wait thread.
                // countDown() happening before a successful await() is what makes those writes
                // visible there.
                var errorMessage = ""
                val latch = java.util.concurrent.CountDownLatch(1)

                // Only one of the success and failure listeners runs for a task, and each counts
                // the latch down once, so a count of 1 is enough; the complete listener runs after
                // either.
                detector.process(image)
                    .addOnSuccessListener { faces ->
                        LogUtils.d(TAG, "✓ ML Kit检测完成: 检测到${faces.size}张人脸")
                        LogUtils.d(TAG, "  图片尺寸: ${bitmap.width}x${bitmap.height}")
                        LogUtils.d(TAG, "  配置: minFaceSize=10%, FAST模式")

                        // An empty list leaves errorMessage empty, so the wait thread reports
                        // NO_FACE_DETECTED rather than NETWORK_ERROR.
                        if (faces.isEmpty()) {
                            LogUtils.w(TAG, "❌ ML Kit未检测到任何人脸（faces.isEmpty()）")
                            LogUtils.w(TAG, "  可能原因：")
                            LogUtils.w(TAG, "    1. 图片中确实没有人脸")
                            LogUtils.w(TAG, "    2. 人脸太小（<5%）")
                            LogUtils.w(TAG, "    3. 人脸角度太大")
                            LogUtils.w(TAG, "    4. 图片质量太差")
                            hasFace = false
                        } else {
                            // 输出每张人脸的详细信息
                            faces.forEachIndexed { index, face ->
                                LogUtils.d(TAG, "  人脸#${index + 1}: boundingBox=${face.boundingBox.width()}x${face.boundingBox.height()}, landmarks=${face.allLandmarks.size}")
                            }
                            // validateFaces returns true for any non-empty list, so every
                            // detection with at least one face ends in SUCCESS.
                            hasFace = validateFaces(faces, bitmap)
                        }
                        latch.countDown()
                    }
                    .addOnFailureListener { e ->
                        LogUtils.e(TAG, "❌ ML Kit检测失败: ${e.message}")
                        LogUtils.e(TAG, "  异常类型: ${e.javaClass.simpleName}")
                        e.printStackTrace()
                        // A detector failure ends as NETWORK_ERROR carrying the exception message.
                        errorMessage = e.message ?: "检测失败"
                        hasFace = false
                        latch.countDown()
                    }
                    .addOnCompleteListener {
                        // Closing here releases the detector after both success and failure. If
                        // the task never finishes, it stays open past the timeout.
                        detector.close()
                    }

                // 在后台线程等待结果，但不阻塞主线程
                Thread {
                    // The blocking wait runs on its own thread because Task listeners run on the
                    // main thread by default. Awaiting there would block the very listener that
                    // releases the latch and always end in a timeout.
                    try {
                        // false means neither listener fired within 20 s. A result arriving later
                        // still sets the flags, but nothing reads them.
                        val completed = latch.await(20, java.util.concurrent.TimeUnit.SECONDS)

                        // 回到主线程返回结果
                        Handler(Looper.getMainLooper()).post {
                            // Order matters: timeout wins, then a found face, then a recorded
                            // failure, then no face. Example: a failure with message "X" leaves
                            // hasFace false and errorMessage "X", giving NETWORK_ERROR with "X".
                            if (!completed) {
                                LogUtils.e(TAG, "========== ❌ ML Kit检测超时（20秒） ==========")
                                callback.onFaceDetectionResult(
                                    DetectionResult.NETWORK_ERROR,
                                    "检测超时，请重试"
                                )
                            } else if (hasFace) {
                                LogUtils.d(TAG, "========== ✅ 人脸检测成功 ==========")
                                callback.onFaceDetectionResult(DetectionResult.SUCCESS, "检测到人脸")
                            } else if (errorMessage.isNotEmpty()) {
                                LogUtils.e(TAG, "========== ❌ ML Kit检测失败 ==========")
                                callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, errorMessage)
                            } else {
                                LogUtils.w(TAG, "========== ❌ 未检测到有效人脸 ==========")
                                callback.onFaceDetectionResult(
                                    DetectionResult.NO_FACE_DETECTED,
                                    errorMessage.ifEmpty { "未检测到人脸" }
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Reached if await is interrupted or the Handler cannot be created. The
                        // error is still posted to the main thread so the callback sees one thread
                        // for this path.
                        LogUtils.e(TAG, "❌ 等待结果异常: ${e.message}")
                        e.printStackTrace()
                        Handler(Looper.getMainLooper()).post {
                            callback.onFaceDetectionResult(
                                DetectionResult.NETWORK_ERROR,
                                "检测异常: ${e.message}"
                            )
                        }
                    }
                }.start()

            } catch (e: Exception) {
                // Catches synchronous failures from creating the detector, wrapping the bitmap or
                // starting process(), before any listener or thread exists.
                LogUtils.e(TAG, "❌ ML Kit异常: ${e.message}")
                e.printStackTrace()
                callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "检测异常: ${e.message}")
            }
        }

        /**
         * 验证人脸 - 完全依赖ML Kit，只记录第一张人脸的信息
         */
        private fun validateFaces(faces: List<Face>, bitmap: Bitmap): Boolean {
            // Only faces[0] is ever examined, because the return inside the first loop pass leaves
            // the function. The box-size and eye checks just choose which log line is written.
            LogUtils.d(TAG, "--- 开始验证人脸（极度宽松模式） ---")

            if (faces.isEmpty()) {
                LogUtils.w(TAG, "❌ ML Kit未检测到任何人脸")
                return false
            }

            // 第一张人脸即通过
            faces.forEachIndexed { index, face ->
                LogUtils.d(TAG, "验证第${index + 1}张人脸")

                val boundingBox = face.boundingBox
                LogUtils.d(TAG, "  TrackingID: ${face.trackingId}")
                LogUtils.d(TAG, "  边界框: ${boundingBox.width()}x${boundingBox.height()}")
                LogUtils.d(TAG, "  位置: (${boundingBox.left}, ${boundingBox.top})")
                LogUtils.d(TAG, "  关键点: ${face.allLandmarks.size}个")

                // 检查1：边界框大小（只记录，不影响结果）
                if (boundingBox.width() < 10 || boundingBox.height() < 10) {
                    LogUtils.w(TAG, "  ⚠️ 边界框太小: ${boundingBox.width()}x${boundingBox.height()}，但继续检查")
                } else {
                    LogUtils.d(TAG, "  ✓ 边界框OK")
                }

                LogUtils.d(TAG, "  ✓ 边界框位置合理")

                // 检查3：关键点数量不做限制
                val landmarkCount = face.allLandmarks.size
                LogUtils.d(TAG, "  ✓ 关键点: ${landmarkCount}个（不做限制）")

                // 检查4：眼睛只记录，不影响结果
                val leftEye = face.getLandmark(FaceLandmark.LEFT_EYE)
                val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)

                if (leftEye == null && rightEye == null) {
                    LogUtils.w(TAG, "  ⚠️ 未检测到眼睛，但仍然通过")
                } else {
                    LogUtils.d(TAG, "  ✓ 检测到眼睛")
                }

                // 记录一些有用信息，但不做判断
                val eulerY = face.headEulerAngleY
                val eulerX = face.headEulerAngleX
                val eulerZ = face.headEulerAngleZ
                LogUtils.d(TAG, "  头部角度: X=${"%.1f".format(eulerX)}°, Y=${"%.1f".format(eulerY)}°, Z=${"%.1f".format(eulerZ)}°")

                // 记录眼睛和微笑概率，但不做判断
                val leftEyeOpen = face.leftEyeOpenProbability
                val rightEyeOpen = face.rightEyeOpenProbability
                // These probabilities are null when classification was not computed for the face.
                // They are logged only when both are present.
                if (leftEyeOpen != null && rightEyeOpen != null) {
                    LogUtils.d(TAG, "  眼睛睁开: 左=${"%.1f%%".format(leftEyeOpen * 100)}, 右=${"%.1f%%".format(rightEyeOpen * 100)}")
                }

                val smilingProb = face.smilingProbability
                if (smilingProb != null) {
                    LogUtils.d(TAG, "  微笑概率: ${"%.1f%%".format(smilingProb * 100)}")
                }

                LogUtils.d(TAG, "  ✅✅✅ ML Kit检测到人脸，直接通过！")

                // This is a non-local return from the inline forEachIndexed lambda, so
                // validateFaces ends on the first face with true.
                return true // 找到第一张就通过
            }

            LogUtils.w(TAG, "❌ 所有检测到的人脸边界框都严重超出范围")
            return false
        }

        /**
         * 从文件路径加载 Bitmap
         */
        private fun loadBitmapFromPath(
            imagePath: String
        ): Bitmap? {
            // Two-pass decode. The first pass reads only outWidth and outHeight without allocating
            // pixels, and the second decodes at the computed inSampleSize. Any exception,
            // including ExifInterface failing to open the path, yields null.
            return try {
                // 1. 读取 EXIF 信息获取方向
                val exif = androidx.exifinterface.media.ExifInterface(imagePath)
                val orientation = exif.getAttributeInt(
                    androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                )

                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // In bounds-only mode this call returns null by design, and only the dimension
                // fields of options are filled. For an unreadable file they stay unset, the sample
                // size stays 1 and the next decode returns null.
                BitmapFactory.decodeFile(imagePath, options)

                // 计算采样率（限制最大尺寸以节省内存）
                options.inSampleSize = calculateInSampleSize(options, 1024, 1024)
                // Must be reset before the real decode, or the second call would also return no
                // bitmap.
                options.inJustDecodeBounds = false

                // 2. 加载 Bitmap
                var bitmap = BitmapFactory.decodeFile(imagePath, options)

                // 3. 应用方向矫正
                bitmap = applyExifOrientation(bitmap, orientation)

                // Can be null when the second decode fails; applyExifOrientation passes null
                // through unchanged.
                bitmap
            } catch (e: Exception) {
                LogUtils.e(TAG, "加载图片失败: ${e.message}")
                null
            }
        }

        /**
         * 从 Uri 加载 Bitmap
         */
        private fun loadBitmapFromUri(
            context: Context,
            imageUri: Uri
        ): Bitmap? {
            // Declared outside try so the finally block closes whichever stream was opened last,
            // on normal return and on exceptions.
            var inputStream: InputStream? = null
            return try {
                // 1. 读取 EXIF 信息获取方向
                val exif = try {
                    // EXIF gets its own stream, closed by use, because parsing consumes it and the
                    // decode passes need the data from the start.
                    val tempStream = context.contentResolver.openInputStream(imageUri)
                    if (tempStream != null) tempStream.use {
                        val exifInterface = androidx.exifinterface.media.ExifInterface(tempStream)
                        val orientation = exifInterface.getAttributeInt(
                            androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                            androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                        )
                        orientation
                    } else {
                        // No stream means no EXIF data, so the picture is treated as already
                        // upright.
                        androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                    }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "读取EXIF失败: ${e.message}")
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                }

                // 2. 加载 Bitmap
                inputStream = context.contentResolver.openInputStream(imageUri) ?: return null

                // 只读取图片尺寸
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeStream(inputStream, null, options)
                // A content stream cannot be assumed rewindable once the bounds pass has read it,
                // so it is closed and the Uri is opened again for the pixel decode.
                inputStream.close()

                // 重新打开流并读取实际图片
                inputStream = context.contentResolver.openInputStream(imageUri) ?: return null

                // 计算采样率（限制最大尺寸以节省内存）
                options.inSampleSize = calculateInSampleSize(options, 1024, 1024)
                options.inJustDecodeBounds = false

                // Returns null for data BitmapFactory cannot decode; that null flows through to
                // the caller as a load failure.
                var bitmap = BitmapFactory.decodeStream(inputStream, null, options)

                // 3. 应用方向矫正
                bitmap = applyExifOrientation(bitmap, exif)

                bitmap
            } catch (e: Exception) {
                LogUtils.e(TAG, "加载图片失败: ${e.message}")
                null
            } finally {
                inputStream?.close()
            }
        }

        /**
         * 计算图片采样率
         */
        private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
        ): Int {
            // Picks the largest power of two that keeps both halved dimensions at least the
            // requested size. Example: 4000x3000 with 1024x1024 gives halves 2000x1500; at 1 both
            // are ≥1024 so it doubles to 2; 1000 < 1024 stops it, returning 2 and decoding to
            // 2000x1500. A 1500x1200 source gives halves 750x600 and keeps 1.
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2

                while ((halfHeight / inSampleSize) >= reqHeight &&
                       (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        /**
         * 根据 EXIF 方向矫正图片
         */
        private fun applyExifOrientation(bitmap: Bitmap?, orientation: Int): Bitmap? {
            // Null input, from a failed decode, is passed straight through so both loaders can
            // call this without a check.
            if (bitmap == null) return null

            val matrix = Matrix()
            // Only these five values change the image. Any other orientation value, including
            // normal, undefined and the transpose variants, returns the input unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.postRotate(90f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix.postRotate(180f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.postRotate(270f)
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix.postScale(1f, -1f)
                }
                else -> return bitmap // 不需要矫正
            }

            return try {
                // For 90 and 270 degrees the result has width and height swapped. filter=true
                // smooths the resampled pixels.
                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap,
                    0, 0,
                    bitmap.width, bitmap.height,
                    matrix,
                    true
                )
                // createBitmap may hand back the same instance for some matrices, so the source is
                // recycled only when a new bitmap replaced it; the returned one always stays
                // usable.
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle() // 回收原图
                }
                rotatedBitmap
            } catch (e: Exception) {
                LogUtils.e(TAG, "旋转图片失败: ${e.message}")
                // On failure the original, unrotated bitmap is returned, so detection still
                // proceeds in the stored orientation.
                bitmap
            }
        }

        /**
         * 检测是否为黑白图
         * @param bitmap 图片
         * @return true=黑白图, false=彩色图
         */
        private fun isMonochromeImage(bitmap: Bitmap): Boolean {
            val width = bitmap.width
            val height = bitmap.height
            val sampleStep = 20
            val sampleCount = (width / sampleStep) * (height / sampleStep)

            // 采样像素
            val pixels = IntArray(sampleCount)
            var index = 0
            for (y in 0 until height step sampleStep) {
                for (x in 0 until width step sampleStep) {
                    pixels[index++] = bitmap.getPixel(x, y)
                }
            }

            // 计算 RGB 方差
            var sumR = 0L; var sumG = 0L; var sumB = 0L
            for (pixel in pixels) {
                sumR += (pixel shr 16 and 0xFF).toLong()
                sumG += (pixel shr 8 and 0xFF).toLong()
                sumB += (pixel and 0xFF).toLong()
            }

            val avgR = sumR / sampleCount
            val avgG = sumG / sampleCount
            val avgB = sumB / sampleCount

            var varianceR = 0.0; var varianceG = 0.0; var varianceB = 0.0
            for (pixel in pixels) {
                varianceR += Math.pow(((pixel shr 16 and 0xFF) - avgR).toDouble(), 2.0)
                varianceG += Math.pow(((pixel shr 8 and 0xFF) - avgG).toDouble(), 2.0)
                varianceB += Math.pow(((pixel and 0xFF) - avgB).toDouble(), 2.0)
            }

            // 计算平均差异
            varianceR /= sampleCount
            varianceG /= sampleCount
            varianceB /= sampleCount
            val avgVariance = (sqrt(varianceR) + sqrt(varianceG) + sqrt(varianceB)) / 3.0

            // 阈值: < 10 通常为黑白图
            return avgVariance < 10.0
        }

        /**
         * 检测图片是否具有足够的细节
         * @return true=有足够细节, false=细节不足
         */
        private fun hasSufficientDetail(bitmap: Bitmap): Boolean {
            val width = bitmap.width
            val height = bitmap.height
            val sampleStep = 30
            val sampleCount = (width / sampleStep) * (height / sampleStep)

            val pixels = IntArray(sampleCount)
            var index = 0
            for (y in 0 until height step sampleStep) {
                for (x in 0 until width step sampleStep) {
                    pixels[index++] = bitmap.getPixel(x, y)
                }
            }

            // 计算 RGB 方差
            var sumR = 0L; var sumG = 0L; var sumB = 0L
            for (pixel in pixels) {
                sumR += (pixel shr 16 and 0xFF).toLong()
                sumG += (pixel shr 8 and 0xFF).toLong()
                sumB += (pixel and 0xFF).toLong()
            }

            val avgR = sumR / sampleCount
            val avgG = sumG / sampleCount
            val avgB = sumB / sampleCount

            var varianceR = 0.0; var varianceG = 0.0; var varianceB = 0.0
            for (pixel in pixels) {
                varianceR += Math.pow(((pixel shr 16 and 0xFF) - avgR).toDouble(), 2.0)
                varianceG += Math.pow(((pixel shr 8 and 0xFF) - avgG).toDouble(), 2.0)
                varianceB += Math.pow(((pixel and 0xFF) - avgB).toDouble(), 2.0)
            }

            val totalVariance = (varianceR + varianceG + varianceB) / sampleCount

            // 阈值: > 100 表示有足够的细节
            return totalVariance > 100.0
        }

    }
}
