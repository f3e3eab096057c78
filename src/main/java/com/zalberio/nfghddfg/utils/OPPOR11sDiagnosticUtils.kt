/*
 * Builds plain-text diagnostic reports about image handling on the running device.
 * generateDiagnosticReport collects Build fields, some system properties read through getprop
 * child processes, a model-based device check and optional details of an image given by content
 * URI, by file path, or both, then adds fixed rule and advice text. The URI and path branches each
 * build their own text, using bounds-only decoders that return a width-height pair or null.
 * testImageValidation passes the same inputs to OPPOImageValidationUtils and prints the result
 * fields. Apart from the log tag the object keeps no state, so calls may come in any order.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

/**
 * OPPO R11s设备诊断工具
 * 专门用于诊断OPPO R11s设备的图片问题
 */
object OPPOR11sDiagnosticUtils {
    
    /**
     * Log tag passed to LogUtils.e by the device check and both dimension readers.
     */
    private const val TAG = "OPPOR11sDiagnosticUtils"
    
    /**
     * 生成完整的OPPO R11s诊断报告
     */
    fun generateDiagnosticReport(
        context: Context,
        imageUri: Uri? = null,
        imagePath: String? = null
    ): String {
        // The report is built in order, section by section, and returned as one string; sections 1
        // to 3 and 5 to 7 always appear, section 4 only with an image.
        val report = StringBuilder()
        
        report.appendLine("=== OPPO R11s 图片检测诊断报告 ===")
        // The timestamp is taken when the report is built and formatted with the default locale.
        report.appendLine("生成时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}")
        report.appendLine()
        
        // 1. 设备信息检查
        report.appendLine("1. 设备信息:")
        report.appendLine("   Brand: ${Build.BRAND}")
        report.appendLine("   Model: ${Build.MODEL}")
        report.appendLine("   Manufacturer: ${Build.MANUFACTURER}")
        report.appendLine("   Android Version: ${Build.VERSION.RELEASE}")
        report.appendLine("   SDK Level: ${Build.VERSION.SDK_INT}")
        report.appendLine("   Build Number: ${Build.DISPLAY}")
        report.appendLine()
        
        // 2. 系统属性检查
        report.appendLine("2. 系统属性:")
        try {
            // Each name in this list is read separately, so one failed read only drops that line
            // and does not end the loop.
            val properties = listOf(
                "ro.build.version.opporom",
                "ro.build.version.release",
                "ro.build.version.sdk",
                "ro.product.brand",
                "ro.product.model",
                "ro.product.manufacturer",
                "ro.build.characteristics",
                "ro.build.type"
            )
            
            for (prop in properties) {
                try {
                    // Runs one getprop child process per property and keeps only the first line it
                    // prints.
                    val process = Runtime.getRuntime().exec("getprop $prop")
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    // A missing output line becomes the text "null" and is skipped below; an empty
                    // line is still appended with an empty value.
                    val value = reader.readLine() ?: "null"
                    reader.close()
                    // The reader is closed and the process destroyed before the next property, so
                    // processes do not pile up across the loop.
                    process.destroy()
                    if (value != "null") {
                        report.appendLine("   $prop: $value")
                    }
                } catch (e: Exception) {
                    // 忽略读取失败的属性
                }
            }
        } catch (e: Exception) {
            report.appendLine("   系统属性获取失败: ${e.message}")
        }
        report.appendLine()
        
        // 3. OPPO R11s特殊检查
        report.appendLine("3. OPPO R11s检测:")
        // Computed once here and reused by sections 3, 5 and 6 so the three sections always agree.
        val isOPPOR11s = isOPPOR11sDevice()
        report.appendLine("   是否为OPPO R11s: $isOPPOR11s")
        if (isOPPOR11s) {
            report.appendLine("   ✓ 检测到OPPO R11s设备，将使用特殊优化策略")
        } else {
            report.appendLine("   ✗ 未检测到OPPO R11s设备，使用标准策略")
        }
        report.appendLine()
        
        // 4. 图片信息检查
        if (imageUri != null || imagePath != null) {
            report.appendLine("4. 图片信息检测:")
            
            // URI and path are checked on their own, so passing both prints both analyses one
            // after the other.
            if (imageUri != null) {
                report.appendLine("   图片URI: $imageUri")
                report.append(analyzeImageUri(context, imageUri))
            }
            
            if (imagePath != null) {
                report.appendLine("   图片路径: $imagePath")
                report.append(analyzeImagePath(imagePath))
            }
            report.appendLine()
        }
        
        // 5. 验证规则检查
        report.appendLine("5. 当前验证规则:")
        // These limits are fixed text chosen only by the device check; nothing here reads them
        // from the validation code.
        if (isOPPOR11s) {
            report.appendLine("   OPPO R11s特殊规则:")
            report.appendLine("   - 最小尺寸: 150x150像素")
            report.appendLine("   - 最小文件大小: 30KB")
            report.appendLine("   - 最大尺寸: 2000x2000像素")
            report.appendLine("   - 最大文件大小: 2MB")
        } else {
            report.appendLine("   标准规则:")
            report.appendLine("   - 最小尺寸: 200x200像素")
            report.appendLine("   - 最小文件大小: 50KB")
            report.appendLine("   - 最大尺寸: 2000x2000像素")
            report.appendLine("   - 最大文件大小: 2MB")
        }
        report.appendLine()
        
        // 6. 建议和解决方案
        report.appendLine("6. 建议和解决方案:")
        if (isOPPOR11s) {
            report.appendLine("   ✓ 已启用OPPO R11s特殊优化")
            report.appendLine("   ✓ 使用更宽松的验证规则")
            report.appendLine("   ✓ 多种图片信息获取策略")
            report.appendLine("   ✓ 自动降级到默认值")
        } else {
            report.appendLine("   ⚠ 建议检查设备型号识别")
            report.appendLine("   ⚠ 可能需要手动调整验证规则")
        }
        report.appendLine()
        
        // 7. 测试建议
        report.appendLine("7. 测试建议:")
        report.appendLine("   - 尝试不同尺寸的图片")
        report.appendLine("   - 检查图片格式（JPEG/PNG）")
        report.appendLine("   - 验证图片文件完整性")
        report.appendLine("   - 查看详细日志输出")
        report.appendLine()
        
        report.appendLine("=== 诊断报告结束 ===")
        
        return report.toString()
    }
    
    /**
     * 检测是否为OPPO R11s设备
     */
    fun isOPPOR11sDevice(): Boolean {
        // Compares the lowercased model and brand; a null field is treated as an empty string,
        // which matches nothing.
        return try {
            val model = Build.MODEL?.lowercase() ?: ""
            val brand = Build.BRAND?.lowercase() ?: ""
            
            // OPPO R11s的特征识别策略
            model.contains("r11s") || 
            model.contains("r11") || 
            (brand.contains("oppo") && (model.contains("r11") || model.contains("r11s")))
        } catch (e: Exception) {
            // Any exception is logged and treated as not matching.
            LogUtils.e(TAG, "OPPO R11s设备检测失败: ${e.message}")
            false
        }
    }
    
    /**
     * 分析图片URI信息
     */
    private fun analyzeImageUri(context: Context, imageUri: Uri): String {
        // Collects lines for section 4 in its own builder, so a failure only adds one error line
        // to the report.
        val info = StringBuilder()
        
        try {
            info.appendLine("   URI类型: ${imageUri.scheme}")
            info.appendLine("   URI路径: ${imageUri.path}")
            
            // 尝试获取文件信息
            val cursor = context.contentResolver.query(imageUri, null, null, null, null)
            // use closes the cursor even if a column read throws.
            cursor?.use { c ->
                if (c.moveToFirst()) {
                    val nameColumn = c.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)
                    val sizeColumn = c.getColumnIndex(android.provider.MediaStore.MediaColumns.SIZE)
                    val mimeColumn = c.getColumnIndex(android.provider.MediaStore.MediaColumns.MIME_TYPE)
                    
                    // getColumnIndex returns -1 when the provider lacks the column, so each field
                    // is printed only if present.
                    if (nameColumn != -1) {
                        info.appendLine("   文件名: ${c.getString(nameColumn)}")
                    }
                    if (sizeColumn != -1) {
                        val size = c.getLong(sizeColumn)
                        // Bytes are shown both raw and in KB with one decimal, for example 51200
                        // bytes gives 50.0KB; the decimal mark follows the default locale.
                        info.appendLine("   文件大小: $size bytes (${String.format("%.1f", size / 1024.0)}KB)")
                    }
                    if (mimeColumn != -1) {
                        info.appendLine("   MIME类型: ${c.getString(mimeColumn)}")
                    }
                }
            }
            
            // 尝试获取图片尺寸
            val dimensions = getImageDimensionsFromUri(context, imageUri)
            if (dimensions != null) {
                info.appendLine("   图片尺寸: ${dimensions.first}x${dimensions.second}")
            } else {
                info.appendLine("   图片尺寸: 无法获取")
            }
            
        } catch (e: Exception) {
            info.appendLine("   URI分析失败: ${e.message}")
        }
        
        return info.toString()
    }
    
    /**
     * 分析图片路径信息
     */
    private fun analyzeImagePath(imagePath: String): String {
        val info = StringBuilder()
        
        try {
            // Every file detail, including the size read, is printed only when the path exists;
            // otherwise just the exists flag is printed.
            val file = File(imagePath)
            info.appendLine("   文件存在: ${file.exists()}")
            
            if (file.exists()) {
                info.appendLine("   文件大小: ${file.length()} bytes (${String.format("%.1f", file.length() / 1024.0)}KB)")
                info.appendLine("   文件可读: ${file.canRead()}")
                info.appendLine("   文件可写: ${file.canWrite()}")
                // lastModified is milliseconds since the epoch, formatted the same way as the
                // report timestamp.
                info.appendLine("   最后修改: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(file.lastModified()))}")
                
                // 尝试获取图片尺寸
                val dimensions = getImageDimensionsFromPath(imagePath)
                if (dimensions != null) {
                    info.appendLine("   图片尺寸: ${dimensions.first}x${dimensions.second}")
                } else {
                    info.appendLine("   图片尺寸: 无法获取")
                }
            }
            
        } catch (e: Exception) {
            info.appendLine("   路径分析失败: ${e.message}")
        }
        
        return info.toString()
    }
    
    /**
     * 从URI获取图片尺寸
     */
    private fun getImageDimensionsFromUri(context: Context, imageUri: Uri): Pair<Int, Int>? {
        return try {
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds only the header is read: no bitmap is allocated and just
            // outWidth and outHeight are filled in.
            options.inJustDecodeBounds = true
            
            val inputStream = context.contentResolver.openInputStream(imageUri)
            // A null stream skips decoding, and the options keep their default sizes.
            inputStream?.use { stream ->
                BitmapFactory.decodeStream(stream, null, options)
            }
            
            // Requiring both sides above zero turns an unread size or a failed decode, which
            // leaves a side at zero or -1, into null.
            if (options.outWidth > 0 && options.outHeight > 0) {
                Pair(options.outWidth, options.outHeight)
            } else {
                null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从URI获取图片尺寸失败: ${e.message}")
            null
        }
    }
    
    /**
     * 从路径获取图片尺寸
     */
    private fun getImageDimensionsFromPath(imagePath: String): Pair<Int, Int>? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            
            // The return value is ignored: with bounds-only decoding the size is read from options
            // instead.
            BitmapFactory.decodeFile(imagePath, options)
            
            if (options.outWidth > 0 && options.outHeight > 0) {
                Pair(options.outWidth, options.outHeight)
            } else {
                null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从路径获取图片尺寸失败: ${e.message}")
            null
        }
    }
    
    /**
     * 测试OPPO R11s图片验证
     */
    fun testImageValidation(
        context: Context,
        imageUri: Uri? = null,
        imagePath: String? = null
    ): String {
        // Each given input gets its own block of validation and message lines; with neither input
        // the result is just the header and footer.
        val result = StringBuilder()
        
        result.appendLine("=== OPPO R11s 图片验证测试 ===")
        result.appendLine()
        
        if (imageUri != null) {
            result.appendLine("测试URI图片:")
            // Only isValid, message and compressedImagePath of the returned result are printed.
            val validationResult = OPPOImageValidationUtils.validateOPPOImage(context, imageUri)
            result.appendLine("   验证结果: ${if (validationResult.isValid) "通过" else "失败"}")
            result.appendLine("   消息: ${validationResult.message}")
            // The compressed path line appears only when the result carries one.
            if (validationResult.compressedImagePath != null) {
                result.appendLine("   压缩路径: ${validationResult.compressedImagePath}")
            }
            result.appendLine()
        }
        
        if (imagePath != null) {
            result.appendLine("测试路径图片:")
            // A file path goes through validateOPPOImageFile rather than the URI variant, but is
            // printed the same way.
            val validationResult = OPPOImageValidationUtils.validateOPPOImageFile(context, imagePath)
            result.appendLine("   验证结果: ${if (validationResult.isValid) "通过" else "失败"}")
            result.appendLine("   消息: ${validationResult.message}")
            if (validationResult.compressedImagePath != null) {
                result.appendLine("   压缩路径: ${validationResult.compressedImagePath}")
            }
            result.appendLine()
        }
        
        result.appendLine("=== 测试完成 ===")
        
        return result.toString()
    }
}
