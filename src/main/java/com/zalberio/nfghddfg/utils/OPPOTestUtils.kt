/*
 * Builds two readable test reports about image handling on OPPO devices, each returned as one
 * string. testOPPOImageValidation creates JPEG test images in a cache subdirectory, runs each
 * through OPPOImageValidationUtils, checks three sample error messages with OPPOErrorHandler and
 * then deletes the images. Each step's outcome is appended to a StringBuilder.
 * testOPPOCompatibility prints Build fields next to the results of OPPOCompatibilityUtils and
 * SystemDetectionUtils and creates no test files itself. Neither method keeps state between calls.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import java.io.File
import java.io.FileOutputStream

/**
 * OPPO设备测试工具类
 * 用于测试OPPO设备图片验证功能
 */
object OPPOTestUtils {
    
    /**
     * Used only as the log tag when creating a test image fails.
     */
    private const val TAG = "OPPOTestUtils"
    
    /**
     * 测试OPPO设备图片验证功能
     * @param context 上下文
     * @return 测试结果
     */
    fun testOPPOImageValidation(context: Context): String {
        val result = StringBuilder()
        result.appendLine("=== OPPO设备图片验证测试 ===")
        
        // 1. 检测是否为OPPO设备
        result.appendLine("1. 设备检测测试:")
        val isOPPO = OPPOCompatibilityUtils.isOPPODevice()
        result.appendLine("  是否为OPPO设备: $isOPPO")
        // The ColorOS version is read only when the device is detected as OPPO.
        if (isOPPO) {
            val version = OPPOCompatibilityUtils.getColorOSVersion()
            result.appendLine("  ColorOS版本: $version")
        }
        
        // 2. 创建测试图片
        result.appendLine("2. 创建测试图片:")
        // Sizes whose image could not be created are dropped, so this list may hold fewer than six
        // entries, and the later steps cover only the images actually written.
        val testImages = createTestImages(context)
        testImages.forEach { image ->
            result.appendLine("  测试图片: ${image.name}, 尺寸: ${image.width}x${image.height}, 大小: ${image.fileSize} bytes")
        }
        
        // 3. 测试图片验证
        result.appendLine("3. 图片验证测试:")
        // Validation opens each file by its absolute path, so it must run before the deletion in
        // step 6.
        testImages.forEach { image ->
            val validationResult = OPPOImageValidationUtils.validateOPPOImageFile(context, image.absolutePath)
            val status = if (validationResult.isValid) "通过" else "失败 - ${validationResult.message}"
            result.appendLine("  ${image.name}: $status")
        }
        
        // 4. 测试系统检测
        result.appendLine("4. 系统检测测试:")
        val systemType = SystemDetectionUtils.detectSystemType()
        result.appendLine("  系统类型: $systemType")
        val systemInfo = SystemDetectionUtils.getSystemInfo()
        result.appendLine("  品牌: ${systemInfo.brand}")
        result.appendLine("  型号: ${systemInfo.model}")
        result.appendLine("  制造商: ${systemInfo.manufacturer}")
        
        // 5. 测试OPPO特定错误处理
        result.appendLine("5. 错误处理测试:")
        // These messages are only passed to the classifier and its answer is printed. Nothing is
        // compared against an expected result.
        val testErrors = listOf(
            "OPPO设备检测到图片尺寸过小，最小边长需要100像素，当前尺寸：50x50。建议重新拍照或从相册选择更高分辨率的照片。",
            "OPPO设备检测到文件大小过小，最小需要10KB，当前大小：5.0KB。建议重新拍照或从相册选择更高质量的照片。",
            "图片尺寸过小，最小边长需要200像素，当前尺寸：150x150"
        )
        
        testErrors.forEach { error ->
            val isOPPOError = OPPOErrorHandler.isOPPOSpecificError(error)
            // The message is cut to its first 50 characters, and "..." is added even when the
            // message is shorter than that.
            result.appendLine("  错误消息: ${error.take(50)}...")
            result.appendLine("  是否为OPPO特定错误: $isOPPOError")
        }
        
        // 6. 清理测试文件
        result.appendLine("6. 清理测试文件:")
        // A failed delete is reported as false and is not thrown. The oppo_test_images directory
        // itself is left in place.
        testImages.forEach { image ->
            val deleted = File(image.absolutePath).delete()
            result.appendLine("  删除 ${image.name}: $deleted")
        }
        
        result.appendLine("=== 测试完成 ===")
        return result.toString()
    }
    
    /**
     * 创建测试图片
     */
    private fun createTestImages(context: Context): List<TestImageInfo> {
        val testImages = mutableListOf<TestImageInfo>()
        
        // 创建不同尺寸的测试图片
        val testSizes = listOf(
            TestSize("tiny", 50, 50),
            TestSize("small", 100, 100),
            TestSize("medium", 500, 500),
            TestSize("large", 2000, 2000),
            TestSize("wide", 100, 2000),
            TestSize("tall", 2000, 100)
        )
        
        // Each size is tried on its own, so one failure does not stop the others.
        testSizes.forEach { size ->
            val image = createTestImage(context, size)
            if (image != null) {
                testImages.add(image)
            }
        }
        
        return testImages
    }
    
    /**
     * 创建单个测试图片
     */
    private fun createTestImage(context: Context, testSize: TestSize): TestImageInfo? {
        // Any Exception raised while creating the directory, drawing the bitmap or writing the
        // file is logged, and the method returns null.
        return try {
            // 创建临时目录
            val tempDir = File(context.cacheDir, "oppo_test_images")
            // The result of mkdirs is not checked. If the directory cannot be created, opening the
            // output stream throws and the catch returns null.
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            
            // 创建测试图片
            val bitmap = Bitmap.createBitmap(testSize.width, testSize.height, Bitmap.Config.ARGB_8888)
            
            // 填充测试图案
            for (x in 0 until testSize.width) {
                for (y in 0 until testSize.height) {
                    // The image is split into three vertical stripes by column. For width 50, 50/3
                    // = 16 and 50*2/3 = 33, so columns 0–15 are red, 16–32 are green and 33–49 are
                    // blue. Pixels are set one at a time, which means 4,000,000 calls for the
                    // 2000x2000 image.
                    val color = when {
                        x < testSize.width / 3 -> Color.RED
                        x < testSize.width * 2 / 3 -> Color.GREEN
                        else -> Color.BLUE
                    }
                    bitmap.setPixel(x, y, color)
                }
            }
            
            // 保存到文件
            val fileName = "test_${testSize.name}_${testSize.width}x${testSize.height}.jpg"
            // The name depends only on the size, so a file left from an earlier run is
            // overwritten.
            val file = File(tempDir, fileName)
            
            FileOutputStream(file).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            }
            
            // The bitmap's pixels are freed once the JPEG is written. The width and height
            // reported below come from testSize, not from decoding the file.
            bitmap.recycle()
            
            // file.length() is read after use has closed the stream, so it gives the size of the
            // finished JPEG.
            TestImageInfo(
                name = fileName,
                absolutePath = file.absolutePath,
                width = testSize.width,
                height = testSize.height,
                fileSize = file.length()
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "创建测试图片失败: ${e.message}")
            null
        }
    }
    
    /**
     * 测试OPPO设备兼容性
     * @param context 上下文
     * @return 测试结果
     */
    fun testOPPOCompatibility(context: Context): String {
        val result = StringBuilder()
        result.appendLine("=== OPPO设备兼容性测试 ===")
        
        // 1. 设备信息
        result.appendLine("1. 设备信息:")
        // These are raw Build values, printed without the brand logic in the detection utilities.
        result.appendLine("  Brand: ${Build.BRAND}")
        result.appendLine("  Model: ${Build.MODEL}")
        result.appendLine("  Manufacturer: ${Build.MANUFACTURER}")
        result.appendLine("  Android Version: ${Build.VERSION.RELEASE}")
        result.appendLine("  SDK Level: ${Build.VERSION.SDK_INT}")
        
        // 2. OPPO特定检测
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
        val directoryResults = OPPOCompatibilityUtils.checkOPPODirectoryAccess()
        // Only the first five directory entries reach the report.
        directoryResults.take(5).forEach { dir ->  // 只显示前5个
            result.appendLine("  ${dir.path}: 存在=${dir.exists}, 可写=${dir.canWrite}")
        }
        
        // 5. 媒体保存诊断
        result.appendLine("5. 媒体保存诊断:")
        val diagnosis = OPPOCompatibilityUtils.diagnoseMediaSave(context)
        // The first ten lines of the diagnosis are joined with a newline and extra indent, so the
        // continuation lines sit under the label.
        result.appendLine("  诊断结果: ${diagnosis.lines().take(10).joinToString("\n    ")}")  // 只显示前10行
        
        result.appendLine("=== 兼容性测试完成 ===")
        return result.toString()
    }
    
    /**
     * 测试图片信息
     */
    data class TestImageInfo(
        val name: String,
        val absolutePath: String,
        val width: Int,
        val height: Int,
        val fileSize: Long
    )
    
    /**
     * 测试尺寸
     */
    private data class TestSize(
        val name: String,
        val width: Int,
        val height: Int
    )
}
