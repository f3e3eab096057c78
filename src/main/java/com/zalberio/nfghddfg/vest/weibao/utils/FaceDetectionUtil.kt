/*
 * Checks whether a photo, given as a file path or a content Uri, contains a face, and reports a
 * DetectionResult and a message through FaceDetectionCallback. Both detectFaceInImage overloads
 * load the image scaled down toward 1024 pixels and turned upright from its EXIF orientation. They
 * reject the image if either side is under 100 pixels, then pass it to detectWithMLKit. That
 * method runs a new ML Kit detector, and a background thread waits up to 20 seconds on a latch
 * that the task listeners release, then posts the verdict to the main thread. Loading and size
 * failures call back at once on the caller's thread.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 人脸检测工具类（使用 ML Kit Face Detection）
 */
class FaceDetectionUtil {

    /**
     * Holds all the logic, so callers use the two detectFaceInImage overloads without creating an
     * instance; no state other than TAG is kept between calls.
     */
    companion object {
        private const val TAG = "FaceDetectionUtil"

        /**
         * 获取 ML Kit 人脸检测器
         * @param useAccurateMode 是否使用高精度模式
         */
        private fun getFaceDetector(useAccurateMode: Boolean = false): FaceDetector {
            // A new detector is built on each call, and detectWithMLKit uses the default false, so
            // detection always runs in FAST mode.
            val mode = if (useAccurateMode) "ACCURATE" else "FAST"
            LogUtils.d(TAG, "创建ML Kit人脸检测器（$mode 模式）")

            // Classification and landmarks are enabled so validateFaces can log eye-open and smile
            // probabilities and eye positions. setMinFaceSize takes the ratio of head width to
            // image width, so in a 1000-pixel-wide image, heads narrower than about 100 pixels are
            // skipped.
            val options = FaceDetectorOptions.Builder()
                // 性能模式：FAST=快速，ACCURATE=高精度
                .setPerformanceMode(
                    if (useAccurateMode) FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE
                    else FaceDetectorOptions.PERFORMANCE_MODE_FAST
                )
                // 不检测轮廓
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                // 启用分类（睁眼、微笑概率）
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                // 检测关键点
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                // 设置最小人脸大小为图片的 10%
                .setMinFaceSize(0.1f)
                // 启用面部跟踪
                .enableTracking()
                .build()

            LogUtils.d(TAG, "配置: $mode 模式, minFaceSize=10%, 启用分类和关键点")
            // The caller owns the returned client and closes it once its task is finished.
            return FaceDetection.getClient(options)
        }

        /**
         * 检测图片中是否有人脸（使用文件路径）
         */
        fun detectFaceInImage(
            context: Context,
            imagePath: String,
            callback: FaceDetectionCallback
        ) {
            // Loading and the size check run on the calling thread, so large files are decoded
            // there. A null bitmap or a too-small image gets its callback before this method
            // returns. A successful hand-off gets its callback later, on the main thread.
            LogUtils.d(TAG, "开始检测人脸（文件路径）: $imagePath")

            try {
                // 使用带EXIF的方法加载图片
                val bitmap = loadBitmapFromPath(imagePath)
                // Null covers an unreadable path and any data BitmapFactory cannot decode; it is
                // reported as NETWORK_ERROR, the same result used for detector failures and
                // timeouts.
                if (bitmap == null) {
                    LogUtils.e(TAG, "❌ 无法加载图片")
                    callback.onFaceDetectionResult(
                        DetectionResult.NETWORK_ERROR,
                        "无法加载图片"
                    )
                    return
                }

                LogUtils.d(TAG, "✓ 图片加载成功: ${bitmap.width}x${bitmap.height}")

                // 基础检查：只检查尺寸
                if (!performBasicChecks(bitmap)) {
                    // An image that is too small is reported as IMAGE_TOO_SMALL, separate from an
                    // image where detection found nothing.
                    callback.onFaceDetectionResult(
                        DetectionResult.IMAGE_TOO_SMALL,
                        "图片不符合基本要求"
                    )
                    return
                }

                // From here the outcome arrives asynchronously, and this method returns before
                // detection finishes.
                detectWithMLKit(bitmap, callback)

            } catch (e: Exception) {
                // loadBitmapFromPath already turns its own exceptions into null, so this branch is
                // reached only by exceptions raised after loading.
                LogUtils.e(TAG, "❌ 检测异常: ${e.message}")
                e.printStackTrace()
                callback.onFaceDetectionResult(
                    DetectionResult.NETWORK_ERROR,
                    "检测失败: ${e.message}"
                )
            }
        }

        /**
         * 检测图片中是否有人脸（使用Uri）
         */
        fun detectFaceInImage(
            context: Context,
            imageUri: Uri,
            callback: FaceDetectionCallback
        ) {
            // Same flow as the path overload, except that loading goes through the
            // ContentResolver, which is why the Context is used here.
            LogUtils.d(TAG, "开始检测人脸（Uri）: $imageUri")

            try {
                // 使用带EXIF的方法加载图片
                val bitmap = loadBitmapFromUri(context, imageUri)
                // Null here also covers a Uri that the ContentResolver could not open.
                if (bitmap == null) {
                    LogUtils.e(TAG, "❌ 无法加载图片")
                    callback.onFaceDetectionResult(
                        DetectionResult.NETWORK_ERROR,
                        "无法加载图片"
                    )
                    return
                }

                LogUtils.d(TAG, "✓ 图片加载成功: ${bitmap.width}x${bitmap.height}")

                // 基础检查：只检查尺寸
                if (!performBasicChecks(bitmap)) {
                    callback.onFaceDetectionResult(
                        DetectionResult.IMAGE_TOO_SMALL,
                        "图片不符合基本要求"
                    )
                    return
                }

                detectWithMLKit(bitmap, callback)

            } catch (e: Exception) {
                LogUtils.e(TAG, "❌ 检测异常: ${e.message}")
                e.printStackTrace()
                callback.onFaceDetectionResult(
                    DetectionResult.NETWORK_ERROR,
                    "检测失败: ${e.message}"
                )
            }
        }

        /**
         * 基础检查：只检查图片尺寸（≥100x100），其余完全交给 ML Kit
         */
        private fun performBasicChecks(bitmap: Bitmap): Boolean {
            // Both sides are measured after downsampling and EXIF rotation and must be at least
            // 100 pixels: 100x100 passes and 99x400 fails; colour and detail are not examined.
            LogUtils.d(TAG, "========== 基础检查（极度宽松模式） ==========")

            // 检查图片尺寸（唯一检查项）
            val minSize = 100
            if (bitmap.width < minSize || bitmap.height < minSize) {
                LogUtils.w(TAG, "❌ 图片太小: ${bitmap.width}x${bitmap.height} (要求≥${minSize}x${minSize})")
                return false
            }
            LogUtils.d(TAG, "✓ 尺寸OK: ${bitmap.width}x${bitmap.height}")

            LogUtils.d(TAG, "✓ 跳过其他检查，完全依赖ML Kit")
            LogUtils.d(TAG, "========== 基础检查通过 ==========")
            return true
        }

        /**
         * 使用 ML Kit 进行人脸检测
         */
        private fun detectWithMLKit(bitmap: Bitmap, callback: FaceDetectionCallback) {
            // The outer try covers only the setup up to starting the waiting thread; anything that
            // fails later is reported by that thread.
            try {
                LogUtils.d(TAG, "========== 开始 ML Kit 人脸检测 ==========")

                val detector = getFaceDetector()
                // Rotation is passed as 0 because the loaders have already turned the bitmap
                // upright from its EXIF tag.
                val inputImage = InputImage.fromBitmap(bitmap, 0)

                // 用于线程间传递结果
                var hasFace = false
                // The listeners write hasFace and errorMessage, and the waiting thread reads them.
                // The countDown before a successful await gives a happens-before edge, so the
                // written values are visible once await reports completion.
                var errorMessage = ""
                // Count 1: whichever listener runs, success or failure, releases the waiting
                // thread.
                val latch = CountDownLatch(1)

                // Listeners added to the task without an executor run on the main thread.
                detector.process(inputImage)
                    .addOnSuccessListener { faces ->
                        LogUtils.d(TAG, "✓ ML Kit检测完成: 检测到${faces.size}张人脸")
                        LogUtils.d(TAG, "  图片尺寸: ${bitmap.width}x${bitmap.height}")
                        LogUtils.d(TAG, "  配置: minFaceSize=10%, FAST模式")

                        // An empty list leaves errorMessage empty, which later selects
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
                            // 详细输出每张检测到的人脸
                            faces.forEachIndexed { index, face ->
                                LogUtils.d(TAG, "  人脸#${index + 1}: boundingBox=${face.boundingBox.width()}x${face.boundingBox.height()}, landmarks=${face.allLandmarks.size}")
                            }

                            // 验证检测到的人脸
                            hasFace = validateFaces(faces, bitmap)
                        }

                        // Counted down only after hasFace is set, so the waiting thread reads the
                        // final verdict.
                        latch.countDown()
                    }
                    .addOnFailureListener { e ->
                        LogUtils.e(TAG, "❌ ML Kit检测失败: ${e.message}")
                        LogUtils.e(TAG, "  异常类型: ${e.javaClass.simpleName}")
                        e.printStackTrace()
                        // The fallback text keeps errorMessage non-empty even when the exception
                        // has no message, so a completed failure reaches the NETWORK_ERROR branch
                        // below and not NO_FACE_DETECTED.
                        errorMessage = e.message ?: "检测失败"
                        hasFace = false
                        latch.countDown()
                    }
                    .addOnCompleteListener {
                        detector.close()
                    }

                // 在后台线程等待结果（最多20秒超时）
                Thread {
                    // The wait runs on its own thread so the caller's thread is not blocked. If
                    // the caller is the main thread, blocking it here would also keep the
                    // main-thread listeners from running until the timeout.
                    try {
                        // await returns false when 20 seconds pass without a countDown, and true
                        // as soon as one of the listeners counts down.
                        val completed = latch.await(20, TimeUnit.SECONDS)

                        // Each verdict from this thread is posted to the main looper, so these
                        // callbacks run on the main thread.
                        Handler(Looper.getMainLooper()).post {
                            // The order of the branches matters: timeout first, then success, then
                            // a recorded failure, then the empty result. For example, a failure
                            // whose message is X gives NETWORK_ERROR with X, and an empty face
                            // list gives NO_FACE_DETECTED with the default text.
                            if (!completed) {
                                LogUtils.e(TAG, "========== ❌ ML Kit检测超时（20秒） ==========")
                                callback.onFaceDetectionResult(
                                    DetectionResult.NETWORK_ERROR,
                                    "检测超时，请重试"
                                )
                            } else if (hasFace) {
                                LogUtils.d(TAG, "========== ✅ 人脸检测成功 ==========")
                                callback.onFaceDetectionResult(
                                    DetectionResult.SUCCESS,
                                    "检测到人脸"
                                )
                            } else if (errorMessage.isNotEmpty()) {
                                LogUtils.e(TAG, "========== ❌ ML Kit检测失败 ==========")
                                callback.onFaceDetectionResult(
                                    DetectionResult.NETWORK_ERROR,
                                    errorMessage
                                )
                            } else {
                                LogUtils.w(TAG, "========== ❌ 未检测到有效人脸 ==========")
                                // An empty face list ends up here as NO_FACE_DETECTED with the
                                // default text.
                                callback.onFaceDetectionResult(
                                    DetectionResult.NO_FACE_DETECTED,
                                    errorMessage.ifEmpty { "未检测到人脸" }
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Reached mainly when the waiting thread is interrupted during await; the
                        // error is still delivered on the main thread.
                        LogUtils.e(TAG, "❌ 等待结果异常: ${e.message}")
                        e.printStackTrace()
                        Handler(Looper.getMainLooper()).post {
                            callback.onFaceDetectionResult(
                                DetectionResult.NETWORK_ERROR,
                                "检测异常: ${e.message}"
                            )
                        }
                    } finally {
                        detector.close()
                    }
                }.start()

            } catch (e: Exception) {
                LogUtils.e(TAG, "❌ ML Kit异常: ${e.message}")
                e.printStackTrace()
                callback.onFaceDetectionResult(
                    DetectionResult.NETWORK_ERROR,
                    "检测异常: ${e.message}"
                )
            }
        }

        /**
         * 验证ML Kit检测到的人脸
         *
         * 只要ML Kit检测到人脸就直接通过，其余信息只做记录
         */
        private fun validateFaces(
            faces: List<Face>,
            bitmap: Bitmap
        ): Boolean {
            // Any non-empty list passes. The loop returns true at the end of its first pass, so
            // only the first face is logged, and the size, eye, angle and probability checks never
            // reject.
            LogUtils.d(TAG, "--- 开始验证人脸（极度宽松模式） ---")

            if (faces.isEmpty()) {
                LogUtils.w(TAG, "❌ ML Kit未检测到任何人脸")
                return false
            }

            for ((index, face) in faces.withIndex()) {
                LogUtils.d(TAG, "验证第${index + 1}张人脸")

                val boundingBox = face.boundingBox

                // 1. 输出人脸基本信息
                LogUtils.d(TAG, "  TrackingID: ${face.trackingId}")
                LogUtils.d(TAG, "  边界框: ${boundingBox.width()}x${boundingBox.height()}")
                LogUtils.d(TAG, "  位置: (${boundingBox.left}, ${boundingBox.top})")

                val landmarks = face.allLandmarks
                LogUtils.d(TAG, "  关键点: ${landmarks.size}个")

                // 2. 边界框太小只警告，不拦截
                if (boundingBox.width() >= 10 && boundingBox.height() >= 10) {
                    LogUtils.d(TAG, "  ✓ 边界框OK")
                } else {
                    LogUtils.w(TAG, "  ⚠️ 边界框太小: ${boundingBox.width()}x${boundingBox.height()}，但继续检查")
                }
                LogUtils.d(TAG, "  ✓ 边界框位置合理")

                // 3. 关键点数量不做限制
                LogUtils.d(TAG, "  ✓ 关键点: ${landmarks.size}个（不做限制）")

                // 4. 检查眼睛（有就记录，没有也不拒绝）
                val leftEye = face.getLandmark(FaceLandmark.LEFT_EYE)
                val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)

                // Either eye alone counts as detected; with neither, the face still passes.
                if (leftEye == null && rightEye == null) {
                    LogUtils.w(TAG, "  ⚠️ 未检测到眼睛，但仍然通过")
                } else {
                    LogUtils.d(TAG, "  ✓ 检测到眼睛")
                }

                // 5. 头部朝向（只记录，不拦截）
                val eulerX = face.headEulerAngleX  // 上下点头
                val eulerY = face.headEulerAngleY  // 左右转头
                val eulerZ = face.headEulerAngleZ  // 侧向倾斜

                // The three Euler angles are in degrees and are printed to one decimal place.
                LogUtils.d(TAG, "  头部角度: X=${String.format("%.1f", eulerX)}°, Y=${String.format("%.1f", eulerY)}°, Z=${String.format("%.1f", eulerZ)}°")

                // 6. 眼睛状态（只记录，不拦截）
                val leftEyeOpen = face.leftEyeOpenProbability ?: 0f
                // Missing probabilities default to 0, but the log line is written only when both
                // are present, so those defaults never show.
                val rightEyeOpen = face.rightEyeOpenProbability ?: 0f

                if (face.leftEyeOpenProbability != null && face.rightEyeOpenProbability != null) {
                    LogUtils.d(TAG, "  眼睛睁开: 左=${String.format("%.1f%%", leftEyeOpen * 100)}, 右=${String.format("%.1f%%", rightEyeOpen * 100)}")
                }

                // 7. 微笑概率（只记录）
                if (face.smilingProbability != null) {
                    val smiling = face.smilingProbability ?: 0f
                    // Probabilities lie in 0..1 and are multiplied by 100 for display, so 0.734
                    // logs as 73.4%.
                    LogUtils.d(TAG, "  微笑概率: ${String.format("%.1f%%", smiling * 100)}")
                }

                // 只要ML Kit检测到人脸就直接通过
                LogUtils.d(TAG, "  ✅✅✅ ML Kit检测到人脸，直接通过！")
                return true
            }

            LogUtils.w(TAG, "❌ 所有检测到的人脸边界框都严重超出范围")
            return false
        }

        /**
         * 从文件路径加载Bitmap（带EXIF方向校正）
         */
        private fun loadBitmapFromPath(imagePath: String): Bitmap? {
            // Decodes twice: first with inJustDecodeBounds to read outWidth and outHeight without
            // allocating pixels, then with the computed inSampleSize. An undecodable file gives
            // null from the second decode, which applyExifOrientation passes through, and any
            // exception also becomes null.
            return try {
                // 1. 读取文件的EXIF方向
                val exif = ExifInterface(imagePath)
                // A missing orientation tag defaults to ORIENTATION_NORMAL, which leaves the
                // bitmap unrotated.
                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )

                // 2. 先获取图片尺寸
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imagePath, options)

                // 3. 计算压缩比例
                options.inSampleSize = calculateInSampleSize(options, 1024, 1024)

                // 4. 实际加载图片
                options.inJustDecodeBounds = false
                // The orientation comes from the original file, and it still applies after
                // downsampling because scaling does not change which way the image faces.
                val bitmap = BitmapFactory.decodeFile(imagePath, options)

                // 5. 根据EXIF方向旋转图片
                applyExifOrientation(bitmap, orientation)
            } catch (e: Exception) {
                LogUtils.e(TAG, "加载图片失败: ${e.message}")
                null
            }
        }

        /**
         * 从Uri加载Bitmap（带EXIF方向校正）
         */
        private fun loadBitmapFromUri(context: Context, imageUri: Uri): Bitmap? {
            // Holds the most recently opened stream so that the outer catch can close it.
            var inputStream: InputStream? = null
            return try {
                // 1. 先读取EXIF方向信息
                var orientation = ExifInterface.ORIENTATION_NORMAL
                // EXIF errors are handled separately: a failure only logs and keeps
                // ORIENTATION_NORMAL, so loading still goes ahead.
                try {
                    // A content stream cannot be rewound, so the Uri is opened afresh for the EXIF
                    // read, for the bounds pass and for the pixel decode, three opens in all.
                    inputStream = context.contentResolver.openInputStream(imageUri)
                    inputStream?.use {
                        val exif = ExifInterface(it)
                        orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                        )
                        it.close()
                    }
                } catch (e: Exception) {
                    LogUtils.w(TAG, "读取EXIF失败: ${e.message}")
                }

                // 2. 第一次：获取图片尺寸
                inputStream = context.contentResolver.openInputStream(imageUri)
                if (inputStream == null) {
                    return null
                }

                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                // With inJustDecodeBounds set, decodeStream returns null and only fills outWidth
                // and outHeight in options.
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()

                // 3. 第二次：实际加载图片
                inputStream = context.contentResolver.openInputStream(imageUri)
                if (inputStream == null) {
                    return null
                }

                // The same options object is reused, so the sizes from the bounds pass feed
                // calculateInSampleSize.
                options.inSampleSize = calculateInSampleSize(options, 1024, 1024)
                options.inJustDecodeBounds = false

                // If the image is unreadable, this returns null, and applyExifOrientation passes
                // that null through.
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()

                // 4. 根据EXIF方向旋转图片
                applyExifOrientation(bitmap, orientation)
            } catch (e: Exception) {
                LogUtils.e(TAG, "加载图片失败: ${e.message}")
                inputStream?.close()
                null
            }
        }

        /**
         * 计算合适的压缩比例
         */
        private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
        ): Int {
            // Doubles the factor while both halved sides, divided by it, stay at least the
            // requested size, so the result is a power of two. Example: 4000x3000 against
            // 1024x1024 gives halves 2000 and 1500. Factor 1 passes, factor 2 gives 1000 and 750,
            // which fail, so the result is 2 and the decode is about 2000x1500.
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            // Images that fit the target on both sides, or whose bounds are unknown (-1 after a
            // failed decode), keep factor 1. A 1500x1000 image enters the branch, but its halves
            // 750 and 500 are already below 1024, so it also stays at 1.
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
         * 根据EXIF方向信息旋转Bitmap
         * @param bitmap 原始Bitmap
         * @param orientation EXIF方向值
         * @return 旋转后的Bitmap
         */
        private fun applyExifOrientation(bitmap: Bitmap?, orientation: Int): Bitmap? {
            // A null bitmap from a failed decode is passed straight back, so callers see a single
            // null for any load failure.
            if (bitmap == null) return null

            val matrix = Matrix()

            // Five orientation values are handled here; NORMAL and any other value, including the
            // transpose and transverse tags, return the input unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_NORMAL -> {
                    // 正常方向,不需要旋转
                    return bitmap
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                    // 水平翻转
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    // 旋转180度
                    matrix.postRotate(180f)
                }
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    // 垂直翻转
                    matrix.postScale(1f, -1f)
                }
                // 90 and 270 swap the dimensions, so a 4000x3000 bitmap becomes 3000x4000.
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    // 旋转90度(顺时针)
                    matrix.postRotate(90f)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    // 旋转270度(顺时针)
                    matrix.postRotate(270f)
                }
                else -> {
                    // 其他方向不处理
                    return bitmap
                }
            }

            // 执行旋转
            return try {
                // With filter set to true, the bitmap is smoothed while it is transformed, and the
                // result has the transformed size.
                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )

                // 如果不是同一个对象,释放原始bitmap
                if (rotatedBitmap != bitmap) {
                    // The input is recycled when a new bitmap was made, so callers must use only
                    // the returned reference.
                    bitmap.recycle()
                }

                rotatedBitmap
            } catch (e: Exception) {
                LogUtils.e(TAG, "旋转图片失败: ${e.message}")
                // On failure, the input is returned unrotated, so detection goes ahead on the
                // image as stored.
                bitmap
            }
        }

        /**
         * 检测图片是否为单色
         * 通过采样像素颜色的标准差来判断
         */
        private fun isMonochromeImage(bitmap: Bitmap): Boolean {
            val width = bitmap.width
            val height = bitmap.height
            val sampleStep = 20  // 每20像素采样一次
            val sampleCount = width / sampleStep * (height / sampleStep)
            val samples = IntArray(sampleCount)

            // 收集样本像素
            var index = 0
            for (y in 0 until height step sampleStep) {
                for (x in 0 until width step sampleStep) {
                    samples[index++] = bitmap.getPixel(x, y)
                }
            }

            // 计算RGB平均值
            var sumR = 0L
            var sumG = 0L
            var sumB = 0L
            for (pixel in samples) {
                sumR += ((pixel shr 16) and 0xFF).toLong()
                sumG += ((pixel shr 8) and 0xFF).toLong()
                sumB += (pixel and 0xFF).toLong()
            }
            val avgR = sumR / sampleCount
            val avgG = sumG / sampleCount
            val avgB = sumB / sampleCount

            // 计算RGB方差
            var varianceR = 0.0
            var varianceG = 0.0
            var varianceB = 0.0
            for (pixel in samples) {
                varianceR += Math.pow((((pixel shr 16) and 0xFF) - avgR).toDouble(), 2.0)
                varianceG += Math.pow((((pixel shr 8) and 0xFF) - avgG).toDouble(), 2.0)
                varianceB += Math.pow(((pixel and 0xFF) - avgB).toDouble(), 2.0)
            }

            val stdDevR = kotlin.math.sqrt(varianceR / sampleCount)
            val stdDevG = kotlin.math.sqrt(varianceG / sampleCount)
            val stdDevB = kotlin.math.sqrt(varianceB / sampleCount)
            val avgStdDev = (stdDevR + stdDevG + stdDevB) / 3

            // 标准差过小,说明图片颜色变化不大,可能是单色
            return avgStdDev < 10.0
        }

        /**
         * 检查图片是否有足够的细节
         * 通过采样像素颜色的方差来判断
         */
        private fun hasSufficientDetail(bitmap: Bitmap): Boolean {
            val width = bitmap.width
            val height = bitmap.height
            val sampleStep = 30  // 每30像素采样一次
            val sampleCount = width / sampleStep * (height / sampleStep)
            val samples = IntArray(sampleCount)

            // 收集样本像素
            var index = 0
            for (y in 0 until height step sampleStep) {
                for (x in 0 until width step sampleStep) {
                    samples[index++] = bitmap.getPixel(x, y)
                }
            }

            // 计算RGB平均值
            var sumR = 0L
            var sumG = 0L
            var sumB = 0L
            for (pixel in samples) {
                sumR += ((pixel shr 16) and 0xFF).toLong()
                sumG += ((pixel shr 8) and 0xFF).toLong()
                sumB += (pixel and 0xFF).toLong()
            }
            val avgR = sumR / sampleCount
            val avgG = sumG / sampleCount
            val avgB = sumB / sampleCount

            // 计算RGB方差之和
            var varianceR = 0.0
            var varianceG = 0.0
            var varianceB = 0.0
            for (pixel in samples) {
                varianceR += Math.pow((((pixel shr 16) and 0xFF) - avgR).toDouble(), 2.0)
                varianceG += Math.pow((((pixel shr 8) and 0xFF) - avgG).toDouble(), 2.0)
                varianceB += Math.pow(((pixel and 0xFF) - avgB).toDouble(), 2.0)
            }

            return (varianceR + varianceG + varianceB) / sampleCount > 100.0
        }

    }

    /**
     * 人脸检测结果枚举
     */
    enum class DetectionResult {
        /**
         * Detection returns SUCCESS, NO_FACE_DETECTED, IMAGE_TOO_SMALL and NETWORK_ERROR.
         * NETWORK_ERROR covers load failures, ML Kit failures, timeouts and exceptions.
         */
        SUCCESS,              // 检测成功,有人脸
        NO_FACE_DETECTED,     // 未检测到人脸
        STORAGE_FULL,         // 存储空间不足
        NETWORK_ERROR,        // 网络错误
        IMAGE_TOO_SMALL      // 图片太小
    }

    /**
     * 人脸检测回调接口
     */
    interface FaceDetectionCallback {
        /**
         * @param result 检测结果
         * @param message 详细信息
         */
        fun onFaceDetectionResult(result: DetectionResult, message: String)
    }
}
