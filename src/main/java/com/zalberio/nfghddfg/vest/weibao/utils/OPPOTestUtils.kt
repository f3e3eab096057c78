/*
 * Builds human-readable diagnostic reports for OPPO-related checks by calling the
 * OPPOCompatibilityUtils, OPPOImageValidationUtils, SystemDetectionUtils and OPPOErrorHandler
 * helpers and appending each outcome to a StringBuilder. testOPPOImageValidation writes six
 * striped JPEGs to the app cache through createTestImages and createTestImage. It runs each one
 * through the image validator, adds system and error-classification results, and then deletes the
 * files. testOPPOCompatibility is read-only: it reports Build fields, the detection result, a few
 * directory-access entries and a truncated media-save diagnosis. The object keeps no state between
 * calls, so the two reports can run in any order.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileOutputStream

/**
 * OPPO设备测试工具类
 * 用于测试和验证OPPO设备相关的功能
 */
object OPPOTestUtils {
    
    /**
     * Used only as the log tag when creating a test image fails.
     */
    private const val TAG = "OPPOTestUtils"
    
    /**
     * 测试OPPO设备图片验证功能
     */
    fun testOPPOImageValidation(context: Context): String {
        val result = StringBuilder()
        
        result.appendLine("=== OPPO设备图片验证测试 ===")
        
        // 1. 测试设备检测
        result.appendLine("1. 设备检测测试:")
        val isOPPO = OPPOCompatibilityUtils.isOPPODevice()
        result.appendLine("  是否为OPPO设备: $isOPPO")
        
        // The ColorOS version is queried and printed only when device detection returns true.
        if (isOPPO) {
            val version = OPPOCompatibilityUtils.getColorOSVersion()
            result.appendLine("  ColorOS版本: $version")
        }
        
        // 2. 创建测试图片
        result.appendLine("2. 创建测试图片:")
        // Images that failed to be created are absent from this list, so the size, validation and
        // cleanup steps cover only the files that were actually written, which may be fewer than
        // six.
        val testImages = createTestImages(context)
        for (testImage in testImages) {
            result.appendLine("  测试图片: ${testImage.name}, 尺寸: ${testImage.width}x${testImage.height}, 大小: ${testImage.fileSize} bytes")
        }
        
        // 3. 测试OPPO图片验证
        result.appendLine("3. 图片验证测试:")
        for (testImage in testImages) {
            // Each file is validated on its own, and a failure prints the validator's message next
            // to the file name.
            val validationResult = OPPOImageValidationUtils.validateOPPOImageFile(context, testImage.absolutePath)
            result.appendLine("  ${testImage.name}: ${if (validationResult.isValid) "通过" else "失败 - ${validationResult.message}"}")
        }
        
        // 4. 测试系统检测
        result.appendLine("4. 系统检测测试:")
        val systemType = SystemDetectionUtils.detectSystemType()
        result.appendLine("  系统类型: $systemType")
        
        val systemInfo = SystemDetectionUtils.getSystemInfo()
        result.appendLine("  品牌: ${systemInfo.brand}")
        result.appendLine("  型号: ${systemInfo.model}")
        result.appendLine("  制造商: ${systemInfo.manufacturer}")
        
        // 5. 测试错误处理
        result.appendLine("5. 错误处理测试:")
        // The first two samples carry the OPPO device wording and the third is a generic size
        // message, so the output shows how the classifier treats both kinds.
        val errorMessages = listOf(
            "OPPO设备检测到图片尺寸过小，最小边长需要100像素，当前尺寸：50x50。建议重新拍照或从相册选择更高分辨率的照片。",
            "OPPO设备检测到文件大小过小，最小需要10KB，当前大小：5.0KB。建议重新拍照或从相册选择更高质量的照片。",
            "图片尺寸过小，最小边长需要200像素，当前尺寸：150x150"
        )
        
        for (errorMessage in errorMessages) {
            val isOPPOSpecific = OPPOErrorHandler.isOPPOSpecificError(errorMessage)
            // Only the first 50 characters are printed, and the ellipsis is appended whatever the
            // message length.
            result.appendLine("  错误消息: ${errorMessage.take(50)}...")
            result.appendLine("  是否为OPPO特定错误: $isOPPOSpecific")
        }
        
        // 6. 清理测试文件
        result.appendLine("6. 清理测试文件:")
        for (testImage in testImages) {
            // delete() returns false if the file is already gone; the oppo_test_images directory
            // itself is left in place.
            val deleted = File(testImage.absolutePath).delete()
            result.appendLine("  删除 ${testImage.name}: $deleted")
        }
        
        result.appendLine("=== 测试完成 ===")
        return result.toString()
    }
    
    /**
     * 创建测试图片
     */
    private fun createTestImages(context: Context): List<TestImageInfo> {
        val testImages = mutableListOf<TestImageInfo>()
        
        // 各种尺寸的测试图片
        val smallSizes = listOf(
            TestSize("tiny", 50, 50),
            TestSize("small", 100, 100),
            TestSize("medium", 500, 500),
            TestSize("large", 2000, 2000),
            TestSize("wide", 100, 2000),
            TestSize("tall", 2000, 100)
        )
        
        // A null from createTestImage means an exception was logged, and that size is skipped.
        for (size in smallSizes) {
            val testImage = createTestImage(context, size)
            if (testImage != null) {
                testImages.add(testImage)
            }
        }
        
        return testImages
    }
    
    /**
     * 创建单个测试图片
     */
    private fun createTestImage(context: Context, testSize: TestSize): TestImageInfo? {
        return try {
            // The mkdirs result is not checked; if the directory cannot be made, FileOutputStream
            // throws and the catch block returns null.
            val cacheDir = File(context.cacheDir, "oppo_test_images")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            
            // 创建测试图片
            val bitmap = Bitmap.createBitmap(testSize.width, testSize.height, Bitmap.Config.ARGB_8888)
            
            // 填充颜色
            for (x in 0 until testSize.width) {
                // Pixels are filled in vertical thirds by column index using integer division. For
                // width 100, x 0–32 is red (100/3 = 33), x 33–65 is green (200/3 = 66), and x
                // 66–99 is blue.
                for (y in 0 until testSize.height) {
                    val color = when {
                        x < testSize.width / 3 -> Color.RED
                        x < testSize.width * 2 / 3 -> Color.GREEN
                        else -> Color.BLUE
                    }
                    // setPixel is called once per pixel, so the 2000x2000 image takes 4,000,000
                    // calls.
                    bitmap.setPixel(x, y, color)
                }
            }
            
            // 保存图片
            val fileName = "test_${testSize.name}_${testSize.width}x${testSize.height}.jpg"
            val file = File(cacheDir, fileName)
            
            // use closes the stream even if compress throws; JPEG quality is 90.
            FileOutputStream(file).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }
            
            // The bitmap is freed once it has been compressed, since only the saved file is used
            // afterwards.
            bitmap.recycle()
            
            TestImageInfo(
                name = fileName,
                absolutePath = file.absolutePath,
                width = testSize.width,
                height = testSize.height,
                fileSize = file.length()
            )
            
        } catch (e: Exception) {
            // Any Exception, including an I/O failure or an invalid size, results in null rather
            // than aborting the whole test.
            LogUtils.e(TAG, "创建测试图片失败: ${e.message}")
            null
        }
    }
    
    /**
     * 测试OPPO兼容性
     */
    fun testOPPOCompatibility(context: Context): String {
        val result = StringBuilder()
        
        result.appendLine("=== OPPO设备兼容性测试 ===")
        
        // 1. 设备信息
        result.appendLine("1. 设备信息:")
        result.appendLine("  Brand: ${android.os.Build.BRAND}")
        result.appendLine("  Model: ${android.os.Build.MODEL}")
        result.appendLine("  Manufacturer: ${android.os.Build.MANUFACTURER}")
        result.appendLine("  Android Version: ${android.os.Build.VERSION.RELEASE}")
        result.appendLine("  SDK Level: ${android.os.Build.VERSION.SDK_INT}")
        
        // 2. OPPO设备检测
        result.appendLine("2. OPPO设备检测:")
        val isOPPO = OPPOCompatibilityUtils.isOPPODevice()
        result.appendLine("  是否为OPPO设备: $isOPPO")
        
        if (isOPPO) {
            val version = OPPOCompatibilityUtils.getColorOSVersion()
            result.appendLine("  ColorOS版本: $version")
        }
        
        // 3. 系统类型检测
        result.appendLine("3. 系统类型检测:")
        val systemType = SystemDetectionUtils.detectSystemType()
        result.appendLine("  检测到的系统类型: $systemType")
        
        // 4. 目录访问测试
        result.appendLine("4. 目录访问测试:")
        val directoryInfos = OPPOCompatibilityUtils.checkOPPODirectoryAccess()
        // Only the first five entries returned by checkOPPODirectoryAccess are reported.
        for (info in directoryInfos.take(5)) { // 只测试前5个目录
            result.appendLine("  ${info.path}: 存在=${info.exists}, 可写=${info.canWrite}")
        }
        
        // 5. 媒体保存诊断
        result.appendLine("5. 媒体保存诊断:")
        val diagnosis = OPPOCompatibilityUtils.diagnoseMediaSave(context)
        // The diagnosis is cut to its first ten lines, and the later lines are indented under the
        // label.
        result.appendLine("  诊断结果: ${diagnosis.lines().take(10).joinToString("\n    ")}")
        
        result.appendLine("=== 兼容性测试完成 ===")
        return result.toString()
    }
    
    /**
     * This is the input spec for one generated image; name becomes part of the file name.
     */
    private data class TestSize(
        val name: String,
        val width: Int,
        val height: Int
    )
    
    /**
     * This holds metadata for a written test image; the dimensions come from the spec, not from
     * decoding the file.
     */
    data class TestImageInfo(
        val name: String,
        val absolutePath: String,
        val width: Int,
        val height: Int,
        val fileSize: Long
    )
}
