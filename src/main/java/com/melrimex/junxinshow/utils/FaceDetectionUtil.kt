/*
 * Checks whether an image, given as a content Uri or a file path, contains a face, and reports a
 * DetectionResult and a Chinese message through FaceDetectionCallback. Both entry points follow
 * the same steps. They decode a bitmap downsampled by a power of two toward 1024 px, correct it
 * for its EXIF orientation, reject it if either side is under 100 px, and pass it to an on-device
 * face detector that is built anew on each call. The detector's success and failure listeners
 * write shared local variables and release a CountDownLatch. A separate thread waits up to 20
 * seconds on that latch and posts the outcome to the main looper.
 */
package com.melrimex.junxinshow.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.sqrt

import unnamed.BackgroundExecutor
import unnamed.DefaultFaceDetectorClient
import unnamed.DetectedFace
import unnamed.DetectionImage
import unnamed.DetectorTask
import unnamed.DetectorType
import unnamed.EventType
import unnamed.ExifReader
import unnamed.FaceDetectorClient
import unnamed.FaceDetectorFactory
import unnamed.FaceDetectorSettings
import unnamed.FaceDetectorUtils
import unnamed.FaceOptionsBuilder
import unnamed.FaceOptionsLog
import unnamed.Intrinsics
import unnamed.LogEvent
import unnamed.LogEventBuilder
import unnamed.LogEventRunnable
import unnamed.Logger
import unnamed.MlContext
import unnamed.TaskCallbackExecutors
import unnamed.TaskExecutorHolder
import unnamed.TaskListenerEntry

/**
 * Holds only nested types and stateless companion functions, so callers use the companion methods
 * without creating an instance.
 */
class FaceDetectionUtil {

    // 检测到人脸的回调接口
    interface FaceDetectionCallback {
        /**
         * Results for load failures, the size check and exceptions thrown during setup are
         * delivered on the calling thread, while detector outcomes are posted to the main looper.
         */
        fun onFaceDetectionResult(result: DetectionResult, message: String)
    }

    // 检测结果枚举
    enum class DetectionResult {
        SUCCESS,           // 检测到人脸
        NO_FACE_DETECTED,  // 未检测到人脸
        STORAGE_FULL,      // 存储空间不足
        /**
         * In this file this code is returned for every load failure, caught exception, detector
         * error and timeout, not only for network problems.
         */
        NETWORK_ERROR,     // 网络错误
        IMAGE_TOO_SMALL    // 图片太小无法检测
    }

    companion object {
        private const val TAG = "FaceDetectionUtil"
        
        /**
         * 检测图片中是否包含人脸
         * 
         * @param context 应用上下文
         * @param imageUri 图片URI
         * @param callback 检测结果回调
         */
        fun detectFaceInImage(
            context: Context,
            imageUri: Uri,
            callback: FaceDetectionCallback
        ) {
            // The steps run in a fixed order (load, size check, detection), and any early failure
            // returns before the detector is created.
            Logger.log(TAG)
            
            try {
                // 加载图片为Bitmap
                val bitmap = loadBitmapFromUri(context, imageUri)
                // A null bitmap covers an unreadable Uri, undecodable data and any exception
                // inside loading, because loadBitmapFromUri catches its own exceptions and returns
                // null.
                if (bitmap == null) {
                    Logger.log(TAG)
                    callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "无法加载图片")
                    return
                }
                
                Logger.log(TAG)
                
                // 执行基本的图像质量检查
                val basicQualityCheck = performBasicChecks(bitmap)
                // Images under 100 px on either side are reported as IMAGE_TOO_SMALL.
                if (!basicQualityCheck) {
                    callback.onFaceDetectionResult(DetectionResult.IMAGE_TOO_SMALL, "图片不符合基本要求")
                    return
                }
                
                // 使用ML Kit进行人脸检测
                detectWithMLKit(bitmap, callback)
                
            } catch (e: Exception) {
                // This catch handles only exceptions thrown synchronously on this thread; results
                // that the detector delivers later never pass through here.
                Logger.log(TAG)
                e.printStackTrace()
                callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "检测失败: ${e.message}")
            }
        }
        
        /**
         * 检测图片中是否包含人脸
         * 
         * @param context 应用上下文
         * @param imagePath 图片路径
         * @param callback 检测结果回调
         */
        fun detectFaceInImage(
            context: Context,
            imagePath: String,
            callback: FaceDetectionCallback
        ) {
            // Runs the same sequence as the Uri overload but decodes directly from the file path.
            Logger.log(TAG)
            
            try {
                // 加载图片为Bitmap
                val bitmap = loadBitmapFromPath(imagePath)
                if (bitmap == null) {
                    Logger.log(TAG)
                    callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "无法加载图片")
                    return
                }
                
                Logger.log(TAG)
                
                // 执行基本的图像质量检查
                val basicQualityCheck = performBasicChecks(bitmap)
                if (!basicQualityCheck) {
                    callback.onFaceDetectionResult(DetectionResult.IMAGE_TOO_SMALL, "图片不符合基本要求")
                    return
                }
                
                // 使用ML Kit进行人脸检测
                detectWithMLKit(bitmap, callback)
                
            } catch (e: Exception) {
                Logger.log(TAG)
                e.printStackTrace()
                callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "检测失败: ${e.message}")
            }
        }
        
        /**
         * 从文件路径加载Bitmap
         */
        private fun loadBitmapFromPath(imagePath: String): Bitmap? {
            return try {
                // 首先读取EXIF信息获取方向
                val exif = ExifReader(imagePath)
                // Unlike the Uri loader, an exception while reading EXIF here is not caught
                // separately, so it makes the whole load return null.
                val orientation = exif.getInt(1, "Orientation")
                
                // 读取原始图像
                val options = BitmapFactory.Options().apply {
                    // 先获取图像信息而不加载
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds set, this returns no pixels and only fills outWidth and
                // outHeight; if the file cannot be decoded they stay -1, which gives a sample size
                // of 1 and a null second decode.
                BitmapFactory.decodeFile(imagePath, options)
                
                // 计算采样率
                options.inSampleSize = calculateInSampleSize(options, 1024, 1024)
                // This must be reset, otherwise the second decode would also produce only bounds
                // and return null.
                options.inJustDecodeBounds = false
                
                val bitmap = BitmapFactory.decodeFile(imagePath, options)
                
                // 应用EXIF方向校正
                applyExifOrientation(bitmap, orientation)
                
            } catch (e: Exception) {
                Logger.log(TAG)
                null
            }
        }
        
        /**
         * 从URI加载Bitmap
         */
        private fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {
            // The Uri is opened three times (for EXIF, for bounds and for pixels) because each
            // read consumes the stream and it cannot be rewound.
            var inputStream: InputStream? = null
            return try {
                // 首先尝试获取EXIF信息
                var orientation = 1
                
                // An EXIF failure is only logged, orientation stays 1 (no correction), and
                // decoding continues.
                try {
                    inputStream = context.contentResolver.openInputStream(uri)
                    if (inputStream != null) {
                        val exif = ExifReader(inputStream)
                        orientation = exif.getInt(1, "Orientation")
                        inputStream.close()
                        // Setting the variable to null after closing means the catch and finally
                        // blocks only ever close the stream that is currently open.
                        inputStream = null
                    }
                } catch (e: Exception) {
                    Logger.log(TAG)
                    inputStream?.close()
                }
                
                // 重新打开输入流用于实际读取图像
                inputStream = context.contentResolver.openInputStream(uri) ?: return null
                
                // 先获取图像信息而不加载到内存
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // This fills options.outWidth and outHeight without allocating pixels, so the
                // sample size can be chosen before the full decode.
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
                inputStream = null
                
                // 重新打开输入流
                inputStream = context.contentResolver.openInputStream(uri) ?: return null
                
                // 计算采样率
                options.inSampleSize = calculateInSampleSize(options, 1024, 1024)
                options.inJustDecodeBounds = false
                
                // Returns null if the data is not a decodable image; applyExifOrientation passes
                // that null through to the caller.
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                
                // 应用EXIF方向校正
                applyExifOrientation(bitmap, orientation)
                
            } catch (e: Exception) {
                Logger.log(TAG)
                null
            } finally {
                // This also runs on the early `?: return null` exits inside the try, so the last
                // opened stream is always closed.
                inputStream?.close()
            }
        }
        
        /**
         * 计算采样率
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Example: for a 4000x3000 image, the halves are 2000x1500; at 1 both are at least
            // 1024, so the size doubles to 2; at 2 the width is 1000 < 1024, so the result is 2
            // and the decode is 2000x1500.
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height > reqHeight || width > reqWidth) {
                val halfHeight = height / 2
                val halfWidth = width / 2

                // The loop doubles only while both halved sides stay at or above the target. A
                // 1500x1200 image has halves of 750x600, so it stays at 1 and decodes at full
                // size.
                while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }
        
        /**
         * 应用EXIF方向校正
         */
        private fun applyExifOrientation(bitmap: Bitmap?, orientation: Int): Bitmap? {
            // A failed decode is passed through as null so that callers need only one null check.
            if (bitmap == null) return null
            
            val matrix = Matrix()
            
            // 仅处理水平翻转、旋转180、垂直翻转、旋转90和旋转270，其余方向保持原图
            when (orientation) {
                // These are the standard EXIF orientation codes. Value 1, the transposed codes 5
                // and 7, and any unknown value take the else branch and return the bitmap
                // unchanged.
                2 -> matrix.postScale(-1f, 1f)
                3 -> matrix.postRotate(180f)
                4 -> matrix.postScale(1f, -1f)
                6 -> matrix.postRotate(90f)
                8 -> matrix.postRotate(270f)
                else -> return bitmap
            }
            
            return try {
                // The matrix is applied with filtering enabled; for 90 and 270 degrees the width
                // and height of the result are swapped.
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                // The source is recycled only when a new bitmap was created, since createBitmap
                // may return its input; after this the caller owns only the returned bitmap.
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle()
                }
                rotatedBitmap
            } catch (e: Exception) {
                Logger.log(TAG)
                // If the transform fails, the uncorrected original is returned rather than null,
                // so detection still runs on it.
                bitmap
            }
        }
        
        /**
         * 执行基本的图像质量检查
         */
        private fun performBasicChecks(bitmap: Bitmap): Boolean {
            Logger.log(TAG)
            
            // 检查图片尺寸是否足够大
            if (bitmap.width < 100 || bitmap.height < 100) {
                Logger.log(TAG)
                return false
            }
            
            Logger.log(TAG)
            Logger.log(TAG)
            Logger.log(TAG)
            
            return true
        }
        
        /**
         * 使用ML Kit进行人脸检测
         */
        private fun detectWithMLKit(bitmap: Bitmap, callback: FaceDetectionCallback) {
            // Sets up an asynchronous detection and returns immediately; the callback fires later
            // from the waiting thread or, on a setup exception, from the catch below.
            try {
                Logger.log(TAG)
                
                // 创建人脸检测器
                val detector = getFaceDetector()
                
                val startTime = SystemClock.elapsedRealtime()
                
                // 准备输入图像
                val image = DetectionImage(bitmap)
                DetectionImage.logCreation(
                    -1,
                    1,
                    bitmap.height,
                    bitmap.width,
                    bitmap.allocationByteCount,
                    0,
                    startTime
                )
                
                // 检测结果与错误信息，由检测回调写入
                var hasFace = false
                var errorMessage = ""
                // The count is 1, so whichever listener fires first releases the waiter; a second
                // countDown on a latch already at zero has no effect.
                val resultLatch = CountDownLatch(1)

                // 执行检测
                val task = (detector as DefaultFaceDetectorClient).process(image)
                // This listener runs on the main thread, which is why the waiting below happens on
                // its own thread and not on the main thread.
                task.listeners.add(TaskListenerEntry(TaskCallbackExecutors.MAIN_THREAD) { faces: List<DetectedFace> ->
                    Logger.log(TAG)
                    
                    // 分析检测结果
                    Logger.log(TAG)
                    
                    // 输出图像信息
                    Logger.log(TAG)
                    
                    if (faces.isEmpty()) {
                        Logger.log(TAG)
                        Logger.log(TAG)
                        Logger.log(TAG)
                        Logger.log(TAG)
                        Logger.log(TAG)
                        Logger.log(TAG)
                        
                        hasFace = false
                    } else {
                        // 检测到人脸，验证有效性
                        for (face in faces) {
                            Logger.log(TAG)
                        }
                        
                        // Because validateFaces returns true for any non-empty list, hasFace is
                        // true whenever the detector returned at least one face.
                        hasFace = validateFaces(faces, bitmap)
                    }
                    
                    resultLatch.countDown()
                })
                task.flushIfComplete()
                // A failure records the exception message, or a fixed text when it is null, so the
                // final branch can tell an error apart from a plain miss.
                task.addOnFailureListener { e ->
                    Logger.log(TAG)
                    Logger.log(TAG)
                    e.printStackTrace()
                    errorMessage = e.message ?: "检测失败"
                    hasFace = false
                    resultLatch.countDown()
                }

                // 在后台线程等待检测结果，再切回主线程回调
                Thread {
                    try {
                        // Returning from await also makes the listener's writes to hasFace and
                        // errorMessage visible to this thread, because countDown happens before a
                        // successful await.
                        val completed = resultLatch.await(20, TimeUnit.SECONDS) // 设置20秒超时
                        
                        Handler(Looper.getMainLooper()).post {
                            // The outcomes are checked in this order: timeout, then face found,
                            // then recorded error, then no face. For example, a timeout wins even
                            // if a listener fires just after the 20 seconds.
                            if (!completed) {
                                // 检测超时（超过20秒）
                                Logger.log(TAG)
                                callback.onFaceDetectionResult(
                                    DetectionResult.NETWORK_ERROR, 
                                    "检测超时，请重试"
                                )
                            } else if (hasFace) {
                                Logger.log(TAG)
                                callback.onFaceDetectionResult(DetectionResult.SUCCESS, "检测到人脸")
                            } else if (errorMessage.isNotEmpty()) {
                                Logger.log(TAG)
                                callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, errorMessage)
                            } else {
                                Logger.log(TAG)
                                // The task succeeded with no valid face.
                                callback.onFaceDetectionResult(
                                    DetectionResult.NO_FACE_DETECTED, 
                                    errorMessage.ifEmpty { "未检测到人脸" }
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // This mainly catches an interruption of await; the error is still posted
                        // to the main looper so that callback threading stays the same.
                        Logger.log(TAG)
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
                // Covers exceptions from creating the detector, building the image or calling
                // process before the waiting thread starts.
                Logger.log(TAG)
                e.printStackTrace()
                callback.onFaceDetectionResult(DetectionResult.NETWORK_ERROR, "检测异常: ${e.message}")
            }
        }
        
        /**
         * 获取人脸检测器
         */
        private fun getFaceDetector(isAccurateMode: Boolean = false): FaceDetectorClient {
            // Builds a new DefaultFaceDetectorClient on every call from settings, a cached task
            // and an executor. It also schedules a creation log event in the background.
            Logger.log(TAG)
            
            // Callers in this file use the default false, so the performance mode is always 1
            // here.
            val performanceMode = if (isAccurateMode) 2 else 1
            val options = FaceDetectorSettings(2, 1, 2, performanceMode, true, 0.1f)
                
            Logger.log(TAG)
            
            // The factory comes from the shared MlContext; the detector task is looked up by the
            // settings object, and the executor comes from the factory's provider.
            val factory = MlContext.getInstance().get(FaceDetectorFactory::class.java) as FaceDetectorFactory
            val detectorTask = factory.detectorCache.get(options) as DetectorTask
            val executor = factory.executorSelector.executorProvider.get() as Executor
            val eventLogger = Intrinsics.createEventLogger(
                if (!FaceDetectorUtils.isThickClient()) "play-services-mlkit-face-detection" else "face-detection"
            )
            // Because this concrete type is always the one returned, the cast in detectWithMLKit
            // holds.
            val detector = DefaultFaceDetectorClient(detectorTask, executor)
            val logEventBuilder = LogEventBuilder()
            // The detector type in the log event follows FaceDetectorUtils.isThickClient(), as
            // does the logger name chosen above.
            logEventBuilder.detectorType = if (FaceDetectorUtils.isThickClient()) DetectorType.TYPE_THICK else DetectorType.TYPE_THIN
            val optionsBuilder = FaceOptionsBuilder()
            optionsBuilder.options = FaceDetectorUtils.toOptionsProto(options)
            logEventBuilder.faceOptions = FaceOptionsLog(optionsBuilder)
            val logEvent = LogEvent(logEventBuilder, 1)
            val eventType = EventType.ON_DEVICE_FACE_CREATE
            val loggerId = eventLogger.currentId()
            // 触发类初始化
            TaskExecutorHolder.INSTANCE
            // The creation event is sent on BackgroundExecutor, so building the detector does not
            // wait for logging.
            BackgroundExecutor.INSTANCE.execute(LogEventRunnable(
                eventLogger,
                logEvent,
                eventType,
                loggerId,
                3
            ))
            
            return detector
        }
        
        /**
         * 验证检测到的人脸是否有效
         */
        private fun validateFaces(faces: List<DetectedFace>, bitmap: Bitmap): Boolean {
            // Validation here only affects logging, and the result depends only on whether the
            // list is empty.
            Logger.log(TAG)
            
            if (faces.isEmpty()) {
                Logger.log(TAG)
                return false
            }
            
            // 只检查第一张人脸
            for (face in faces) {
                Logger.log(TAG)
                val bounds = face.boundingBox
                Logger.log(TAG)
                Logger.log(TAG)
                Logger.log(TAG)
                Logger.log(TAG)
                
                // 如果检测到有人脸，即使边界框非常小，我们也认为是有效的
                // 但我们仍记录日志用于调试
                if (bounds.width() < 10 || bounds.height() < 10) {
                    // A face box under 10 px on either side is still accepted; the two branches
                    // differ only in what they log.
                    Logger.log(TAG)
                } else {
                    Logger.log(TAG)
                }
                
                // 记录人脸关键点信息
                Logger.log(TAG)
                Logger.log(TAG)
                
                // 记录眼睛信息
                val leftEye = face.landmarks.get(4)
                val rightEye = face.landmarks.get(10)
                
                if (leftEye != null || rightEye != null) {
                    Logger.log(TAG)
                } else {
                    Logger.log(TAG)
                }
                
                // 记录角度信息
                val rotY = "%.1f".format(face.eulerY)
                val rotZ = "%.1f".format(face.eulerZ)
                val rotX = "%.1f".format(face.eulerX)
                Logger.log(TAG)
                
                // 记录分类概率
                val smilingValue = face.smilingProbability
                // A probability outside 0..1 is treated as unavailable and becomes null, so its
                // log block is skipped.
                val smilingProb = if (smilingValue < 0f || smilingValue > 1f) null else smilingValue
                val leftEyeProb = face.leftEyeOpenProbability.let { if (it < 0f || it > 1f) null else it }
                val rightEyeValue = face.rightEyeOpenProbability
                val rightEyeProb = if (rightEyeValue < 0f || rightEyeValue > 1f) null else rightEyeValue
                
                // 检查并记录睁眼程度
                if (leftEyeProb != null && rightEyeProb != null) {
                    // Example: a probability of 0.873 becomes 87.3 and is formatted as "87.3%".
                    val leftEyeOpenPercentage = leftEyeProb * 100
                    val rightEyeOpenPercentage = rightEyeProb * 100
                    val leftEyeOpenStr = "%.1f%%".format(leftEyeOpenPercentage)
                    val rightEyeOpenStr = "%.1f%%".format(rightEyeOpenPercentage)
                    Logger.log(TAG)
                }
                
                // 检查并记录微笑程度
                if (smilingProb != null) {
                    val smilingPercentage = smilingProb * 100
                    val smilingPercentageStr = "%.1f%%".format(smilingPercentage)
                    Logger.log(TAG)
                }
                
                Logger.log(TAG)
                // Returning inside the loop means that only the first face is examined.
                return true
            }
            
            Logger.log(TAG)
            return false
        }
        
        /**
         * 检测图像是否为单色（全黑或全白等），这通常意味着图像质量有问题
         */
        private fun isMonochromeImage(bitmap: Bitmap): Boolean {
            // Decides that an image is near-uniform when the mean of the per-channel standard
            // deviations over sampled pixels is below 10 on the 0..255 scale.
            val width = bitmap.width
            val height = bitmap.height
            
            // 为了提高检测效率，只采样部分像素，而不是检查每一个像素
            val sampleStep = 20  // 每20个像素采样一个
            // Example: a 1000x800 bitmap gives 50 * 40 = 2000 samples, one every 20 px in each
            // direction. Each side must be at least 20 px, or the count is 0 and the means below
            // divide by zero.
            val samplePixels = (width / sampleStep) * (height / sampleStep)
            
            // 存储采样点的RGB值
            val pixels = IntArray(samplePixels)
            var index = 0
            
            // 采样图像的像素点
            for (y in 0 until height step sampleStep) {
                for (x in 0 until width step sampleStep) {
                    // The channels are read from the packed ARGB int: bits 16..23 are red, bits
                    // 8..15 are green, bits 0..7 are blue, and alpha is ignored.
                    pixels[index++] = bitmap.getPixel(x, y)
                }
            }
            
            // 计算RGB值的平均值
            var sumR = 0L
            var sumG = 0L
            var sumB = 0L
            
            for (i in 0 until samplePixels) {
                sumR += (pixels[i] shr 16) and 0xFF
                sumG += (pixels[i] shr 8) and 0xFF
                sumB += pixels[i] and 0xFF
            }
            
            // This is Long integer division, so each mean is truncated; for example, a sum of 2999
            // over 2000 samples gives 1, not 1.4995.
            val meanR = sumR / samplePixels
            val meanG = sumG / samplePixels
            val meanB = sumB / samplePixels
            
            // 计算方差
            var varR = 0.0
            var varG = 0.0
            var varB = 0.0
            
            for (i in 0 until samplePixels) {
                val r = (pixels[i] shr 16) and 0xFF
                val g = (pixels[i] shr 8) and 0xFF
                val b = pixels[i] and 0xFF
                
                varR += (r - meanR).toDouble().pow(2)
                varG += (g - meanG).toDouble().pow(2)
                varB += (b - meanB).toDouble().pow(2)
            }
            
            // This turns each channel's sum of squared deviations into a population variance over
            // the sampled pixels.
            varR /= samplePixels
            varG /= samplePixels
            varB /= samplePixels
            
            // 计算标准差的平均值
            val avgStdDev = (sqrt(varR) + sqrt(varG) + sqrt(varB)) / 3
            
            // 如果标准差非常小，说明图像接近单色
            val isMonochrome = avgStdDev < 10.0
            
            return isMonochrome
        }
        
        /**
         * 检查图像细节程度，检测模糊图像
         */
        private fun hasSufficientDetail(bitmap: Bitmap): Boolean {
            // Estimates detail from the colour variance of pixels sampled every 30 px and returns
            // true when it is above 100.
            val width = bitmap.width
            val height = bitmap.height
            
            // 采样步长
            val sampleStep = 30
            // Example: a 900x600 bitmap gives 30 * 20 = 600 samples. Each side needs at least 30
            // px for the count to be above zero.
            val samplePixels = (width / sampleStep) * (height / sampleStep)
            
            // 用于存储采样点亮度的变量
            val pixels = IntArray(samplePixels)
            var index = 0
            
            // 采样图像像素点
            for (y in 0 until height step sampleStep) {
                for (x in 0 until width step sampleStep) {
                    pixels[index++] = bitmap.getPixel(x, y)
                }
            }
            
            // 计算RGB通道的均值
            var sumR: Long = 0
            var sumG: Long = 0
            var sumB: Long = 0
            
            for (i in 0 until samplePixels) {
                sumR += (pixels[i] shr 16) and 0xFF
                sumG += (pixels[i] shr 8) and 0xFF
                sumB += pixels[i] and 0xFF
            }
            
            // As in isMonochromeImage, the means are truncated Long divisions of the channel sums.
            val meanR = sumR / samplePixels
            val meanG = sumG / samplePixels
            val meanB = sumB / samplePixels
            
            // 计算通道方差，这是一种简单的图像锐度估算
            var varianceR = 0.0
            var varianceG = 0.0
            var varianceB = 0.0
            
            for (i in 0 until samplePixels) {
                val pixelR = (pixels[i] shr 16) and 0xFF
                val pixelG = (pixels[i] shr 8) and 0xFF
                val pixelB = pixels[i] and 0xFF
                
                // The squared deviations of the three channels are kept apart here and combined
                // only after the loop.
                varianceR += (pixelR - meanR).toDouble().pow(2.0)
                varianceG += (pixelG - meanG).toDouble().pow(2.0)
                // Dividing the combined sum by the sample count once gives the sum of the three
                // channel variances, not their mean. For example, a standard deviation of 6 in
                // each channel gives 36 * 3 = 108, which passes the threshold of 100.
                varianceB += (pixelB - meanB).toDouble().pow(2.0)
            }
            
            // 计算平均方差
            val averageVariance = (varianceR + varianceG + varianceB) / samplePixels.toDouble()
            
            // 根据经验值判断图像是否过于模糊
            // 注意：这个阈值可能需要根据实际应用场景调整
            return averageVariance > 100.0
        }
    }
}
