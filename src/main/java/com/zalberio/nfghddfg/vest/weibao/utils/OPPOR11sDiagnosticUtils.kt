/*
 * Builds plain-text diagnostic reports about the running device and, optionally, one image given
 * as a content URI and/or a file path. generateDiagnosticReport appends numbered sections in a
 * fixed order: Build fields, values read by running getprop, the result of isOPPOR11sDevice, image
 * details from analyzeImageUri/analyzeImagePath, and fixed rule and advice text chosen by that
 * same device check. The two analyze helpers each call a bounds-only decode helper for the pixel
 * size. testImageValidation is separate: it passes the inputs to OPPOImageValidationUtils and
 * formats what comes back. Nothing is shared between calls except TAG, and most failures become
 * report lines or null rather than exceptions.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date

/**
 * OPPO R11s诊断工具类
 * 用于诊断和调试OPPO R11s设备上的图片检测问题
 */
object OPPOR11sDiagnosticUtils {
    
    /**
     * Log tag used only by the LogUtils.e calls in device detection and the two dimension helpers.
     */
    private const val TAG = "OPPOR11sDiagnosticUtils"
    
    /**
     * 生成OPPO R11s设备诊断报告
     */
    fun generateDiagnosticReport(
        context: Context,
        imageUri: Uri? = null,
        imagePath: String? = null
    ): String {
        // Sections are numbered 1 to 7, but section 4 appears only when a URI or path is given, so
        // without an image the numbering jumps from 3 to 5.
        val report = StringBuilder()
        
        report.appendLine("=== OPPO R11s 图片检测诊断报告 ===")
        // A new SimpleDateFormat is built on each call and uses the default locale and time zone.
        report.appendLine("生成时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}")
        report.appendLine("")
        
        // 设备信息
        report.appendLine("1. 设备信息:")
        report.appendLine("   Brand: ${Build.BRAND}")
        report.appendLine("   Model: ${Build.MODEL}")
        report.appendLine("   Manufacturer: ${Build.MANUFACTURER}")
        report.appendLine("   Android Version: ${Build.VERSION.RELEASE}")
        report.appendLine("   SDK Level: ${Build.VERSION.SDK_INT}")
        report.appendLine("   Build Number: ${Build.DISPLAY}")
        report.appendLine("")
        
        // 系统属性
        report.appendLine("2. 系统属性:")
        try {
            val commonProps = listOf(
                "ro.build.version.opporom",
                "ro.build.version.release",
                "ro.build.version.sdk",
                "ro.product.brand",
                "ro.product.model",
                "ro.product.manufacturer",
                "ro.build.characteristics",
                "ro.build.type"
            )
            
            for (prop in commonProps) {
                // The inner try lets one failing property be skipped while the loop goes on; the
                // outer catch only sees failures outside the per-property block.
                try {
                    // Each property starts its own getprop process, and only the first line of its
                    // output is read; a missing line becomes the string "null", which the check
                    // below then leaves out.
                    val process = Runtime.getRuntime().exec("getprop $prop")
                    val reader = BufferedReader(InputStreamReader(process.inputStream))
                    val value = reader.readLine() ?: "null"
                    reader.close()
                    process.destroy()
                    if (value != "null") {
                        report.appendLine("   $prop: $value")
                    }
                } catch (e: Exception) {
                    // 忽略单个属性读取失败
                }
            }
        } catch (e: Exception) {
            report.appendLine("   系统属性获取失败: ${e.message}")
        }
        report.appendLine("")
        
        // OPPO R11s特殊检测
        report.appendLine("3. OPPO R11s检测:")
        // Detection runs once here, and the result is reused by sections 3, 5 and 6, so those
        // sections always agree.
        val isOPPOR11s = isOPPOR11sDevice()
        report.appendLine("   是否为OPPO R11s: $isOPPOR11s")
        
        if (isOPPOR11s) {
            report.appendLine("   ✓ 检测到OPPO R11s设备，将使用特殊优化策略")
        } else {
            report.appendLine("   ✗ 未检测到OPPO R11s设备，使用标准策略")
        }
        report.appendLine("")
        
        // 图片信息（如果提供）
        if (imageUri != null || imagePath != null) {
            report.appendLine("4. 图片信息检测:")
            
            if (imageUri != null) {
                report.appendLine("   图片URI: $imageUri")
                // The helper returns lines that already end in newlines, so plain append is
                // enough.
                report.append(analyzeImageUri(context, imageUri))
            }
            
            if (imagePath != null) {
                report.appendLine("   图片路径: $imagePath")
                report.append(analyzeImagePath(imagePath))
            }
            report.appendLine("")
        }
        
        // 验证规则信息
        report.appendLine("5. 当前验证规则:")
        // These limits are only printed text and are not checked here; the two sets share the same
        // maximums and differ only in their minimum size and file size.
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
        report.appendLine("")
        
        // 建议和解决方案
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
        report.appendLine("")
        
        // 测试建议
        report.appendLine("7. 测试建议:")
        report.appendLine("   - 尝试不同尺寸的图片")
        report.appendLine("   - 检查图片格式（JPEG/PNG）")
        report.appendLine("   - 验证图片文件完整性")
        report.appendLine("   - 查看详细日志输出")
        report.appendLine("")
        
        report.appendLine("=== 诊断报告结束 ===")
        
        return report.toString()
    }
    
    /**
     * 检查是否为OPPO R11s设备
     */
    fun isOPPOR11sDevice(): Boolean {
        // Because && binds tighter than || and "r11" is part of "r11s", the result is true
        // whenever the lowercased model contains "r11", and the brand never changes it. For
        // example, "R11 Plus" gives true, while brand "OPPO" with model "R9s" gives false.
        return try {
            val model = Build.MODEL?.lowercase() ?: ""
            val brand = Build.BRAND?.lowercase() ?: ""
            
            // 检查是否为R11s或相关OPPO设备
            (model.contains("r11s") || model.contains("r11")) ||
            brand.contains("oppo") && (model.contains("r11") || model.contains("r11s"))
        } catch (e: Exception) {
            // Any exception during detection counts as not detected.
            LogUtils.e(TAG, "OPPO R11s设备检测失败: ${e.message}")
            false
        }
    }
    
    /**
     * 分析图片URI信息
     */
    private fun analyzeImageUri(context: Context, imageUri: Uri): String {
        val info = StringBuilder()
        
        try {
            // The scheme is typically "content" or "file", which shows which provider served the
            // image.
            info.appendLine("   URI类型: ${imageUri.scheme}")
            info.appendLine("   URI路径: ${imageUri.path}")
            
            // 尝试获取文件信息
            context.contentResolver.query(imageUri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    val mimeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
                    
                    // getColumnIndex gives -1 for a column the provider does not expose, so each
                    // field is printed only when present.
                    if (nameIndex != -1) {
                        val fileName = cursor.getString(nameIndex)
                        info.appendLine("   文件名: $fileName")
                    }
                    
                    if (sizeIndex != -1) {
                        val fileSize = cursor.getLong(sizeIndex)
                        // Example: 51200 bytes prints as "51200 bytes (50.0KB)". String.format
                        // uses the default locale, so the decimal separator can differ.
                        info.appendLine("   文件大小: $fileSize bytes (${String.format("%.1f", fileSize / 1024.0)}KB)")
                    }
                    
                    if (mimeIndex != -1) {
                        val mimeType = cursor.getString(mimeIndex)
                        info.appendLine("   MIME类型: $mimeType")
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
            val file = File(imagePath)
            // Creating a File does not touch the disk, so a missing path produces only this one
            // line.
            info.appendLine("   文件存在: ${file.exists()}")
            
            if (file.exists()) {
                info.appendLine("   文件大小: ${file.length()} bytes (${String.format("%.1f", file.length() / 1024.0)}KB)")
                info.appendLine("   文件可读: ${file.canRead()}")
                info.appendLine("   文件可写: ${file.canWrite()}")
                // lastModified returns 0 when the time cannot be read, which would print the epoch
                // date.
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
            // With inJustDecodeBounds set, decoding reads only the image header: no bitmap is
            // returned, but outWidth and outHeight are filled in.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            // openInputStream throws when the URI cannot be opened; that lands in the catch below
            // and gives null.
            val inputStream = context.contentResolver.openInputStream(imageUri)
            if (inputStream != null) {
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
                
                // After a failed decode the out fields stay non-positive, so this check turns an
                // unreadable image into null.
                if (options.outWidth > 0 && options.outHeight > 0) {
                    Pair(options.outWidth, options.outHeight)
                } else null
            } else null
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
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            
            // decodeFile does not throw for a missing or undecodable file; it leaves the out
            // fields unset, and the check below then returns null.
            BitmapFactory.decodeFile(imagePath, options)
            
            if (options.outWidth > 0 && options.outHeight > 0) {
                Pair(options.outWidth, options.outHeight)
            } else null
        } catch (e: Exception) {
            LogUtils.e(TAG, "从路径获取图片尺寸失败: ${e.message}")
            null
        }
    }
    
    /**
     * 测试OPPO R11s图片验证
     */
    fun testImageValidation(context: Context, imageUri: Uri? = null, imagePath: String? = null): String {
        // Runs apart from generateDiagnosticReport; with both inputs null it returns only the
        // header and footer lines.
        val results = StringBuilder()
        results.appendLine("=== OPPO R11s 图片验证测试 ===")
        results.appendLine("")
        
        if (imageUri != null) {
            results.appendLine("测试URI图片:")
            // Only isValid, message and compressedImagePath of the result are read, and the
            // compressed path is printed only when it is non-null.
            val uriResult = OPPOImageValidationUtils.validateOPPOImage(context, imageUri)
            results.appendLine("   验证结果: ${if (uriResult.isValid) "通过" else "失败"}")
            results.appendLine("   消息: ${uriResult.message}")
            if (uriResult.compressedImagePath != null) {
                results.appendLine("   压缩路径: ${uriResult.compressedImagePath}")
            }
            results.appendLine("")
        }
        
        if (imagePath != null) {
            results.appendLine("测试路径图片:")
            val pathResult = OPPOImageValidationUtils.validateOPPOImageFile(context, imagePath)
            results.appendLine("   验证结果: ${if (pathResult.isValid) "通过" else "失败"}")
            results.appendLine("   消息: ${pathResult.message}")
            if (pathResult.compressedImagePath != null) {
                results.appendLine("   压缩路径: ${pathResult.compressedImagePath}")
            }
            results.appendLine("")
        }
        
        results.appendLine("=== 测试完成 ===")
        return results.toString()
    }
}
