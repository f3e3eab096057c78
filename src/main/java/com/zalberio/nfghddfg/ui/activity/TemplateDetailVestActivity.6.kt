package com.zalberio.nfghddfg.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File
import org.json.JSONObject

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {
    
    
    // 拍照相关
    private var currentPhotoFile: File? = null
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    // 新增人脸检测标志
    private var isJustAddedNewFace = false

    
    /**
     * 处理标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d(TAG, "使用标准拍照方法")
            
            // currentPhotoFile!! throws if no file was prepared. The catch below turns that into a
            // toast carrying the exception message. Request code 2001 must match the branch in
            // onActivityResult.
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, 2001)
                LogUtils.d(TAG, "标准相机启动成功")
            } else {
                LogUtils.e(TAG, "标准相机启动失败")
                ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 处理从相册选择图片
     */
    private fun handlePickFromGallery() {
        LogUtils.d(TAG, "打开相册")
        
        // 先检查存储权限
        if (permissionManager.hasStoragePermission(this)) {
            LogUtils.d(TAG, "存储权限已获取，直接打开相册")
            try {
                val intent = permissionManager.openGallery(this)
                // Request code 2002 must match the gallery branch in onActivityResult.
                startActivityForResult(intent, 2002)
            } catch (e: Exception) {
                LogUtils.e(TAG, "打开相册失败: ${e.message}")
                ToastUtil.show(this, "打开相册失败")
            }
        } else {
            // 请求存储权限
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // A partial grant (allGranted false) neither opens the gallery nor shows a
                    // toast. Only onDenied tells the user.
                    if (allGranted) {
                        try {
                            val intent = permissionManager.openGallery(this@TemplateDetailVestActivity)
                            startActivityForResult(intent, 2002)
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "打开相册失败: ${e.message}")
                            ToastUtil.show(this@TemplateDetailVestActivity, "打开相册失败")
                        }
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    ToastUtil.show(this@TemplateDetailVestActivity, "需要存储权限才能选择图片")
                }
            })
        }
    }
    
    /**
     * 处理Activity返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        LogUtils.d(TAG, "=== onActivityResult ===")
        LogUtils.d(TAG, "requestCode: $requestCode")
        LogUtils.d(TAG, "resultCode: $resultCode")
        LogUtils.d(TAG, "data: $data")
        LogUtils.d(TAG, "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        LogUtils.d(TAG, "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}")
        LogUtils.d(TAG, "鸿蒙2.0: ${XPermissionManager.isHarmonyOS2()}")

        // 处理PhotoSelectionActivity返回的换脸结果 - 优先处理
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            LogUtils.d(TAG, "=== 收到PhotoSelectionActivity返回结果 ===")

            // 检查是否是双人脸模式的结果
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d(TAG, "检测到双人脸模式返回结果")
                handleDualFaceModeResult(data)
            } else {
                LogUtils.d(TAG, "检测到单人脸模式返回结果")
                handleSingleFaceModeResult(data)
            }
            return
        }

        // 处理双人脸模式的返回结果（其他情况）
        if (resultCode == Activity.RESULT_OK && data?.getBooleanExtra("is_dual_face_mode", false) == true) {
            LogUtils.d(TAG, "=== 处理双人脸模式返回结果 ===")
            handleDualFaceModeResult(data)
            return
        }

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2001 -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    LogUtils.d(TAG, "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                    // The photo is read from currentPhotoFile, the same file handed to openCamera.
                    // The returned intent is not consulted for the camera result.
                    if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                        val imagePath = currentPhotoFile!!.absolutePath
                        LogUtils.d(TAG, "照片路径: $imagePath")
                        LogUtils.d(TAG, "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d(TAG, "照片权限: ${currentPhotoFile!!.canRead()}")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")
                        
                        // OPPO X Find系统 - 图片验证
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // Validation runs before processing. A rejected image shows the dialog and
                        // returns, so the processor never sees it.
                        val imageValidationResult = OPPOXFindImageValidator.validateImageFile(this, imagePath)
                        if (!imageValidationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${imageValidationResult.message}")
                            showImageValidationErrorDialog(imageValidationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片处理
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(File(imagePath)))
                        if (harmonyResult.success) {
                            // The processor may leave compressedPath or finalUri null, and each
                            // then falls back to the original file. Only the URI is passed on;
                            // finalImagePath is just logged.
                            val finalImagePath = harmonyResult.compressedPath ?: imagePath
                            val finalImageUri = harmonyResult.finalUri ?: Uri.fromFile(File(imagePath))
                            LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                            LogUtils.d(TAG, "最终图片路径: $finalImagePath")
                            LogUtils.d(TAG, "最终图片URI: $finalImageUri")
                            navigateToPhotoSelection(finalImageUri)
                        } else {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                            showImageValidationErrorDialog(harmonyResult.message)
                        }
                    } else {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        LogUtils.w(TAG, "currentPhotoFile: $currentPhotoFile")
                        if (currentPhotoFile != null) {
                            LogUtils.w(TAG, "文件路径: ${currentPhotoFile!!.absolutePath}")
                            LogUtils.w(TAG, "文件存在: ${currentPhotoFile!!.exists()}")
                            LogUtils.w(TAG, "文件可读: ${currentPhotoFile!!.canRead()}")
                        }
                        
                        // 鸿蒙2.0系统特殊处理
                        if (XPermissionManager.isHarmonyOS2()) {
                            LogUtils.d(TAG, "鸿蒙2.0系统，尝试查找照片文件")
                            handleHarmony2PhotoSearch()
                        } else {
                            ToastUtil.show(this, "拍照失败，照片文件不存在")
                        }
                    }
                }

                2002 -> {
                    LogUtils.d(TAG, "=== 相册选择完成 ===")

                    // 获取选择的图片URI
                    val imageUri = data?.data
                    if (imageUri != null) {
                        // 根据系统类型获取图片路径
                        val imagePath = if (SystemDetectionUtils.isMIUI()) {
                            // MIUI系统：复制图片到私有目录，获取应用私有路径
                            LogUtils.d(TAG, "检测到MIUI系统，复制图片到私有目录")
                            ImagePathAdapter.copyImageToPrivateDir(this, imageUri)
                        } else {
                            // 其他系统：使用传统方法获取路径
                            permissionManager.getImagePath(this, imageUri)
                        }

                        LogUtils.d(TAG, "图片URI: $imageUri")
                        LogUtils.d(TAG, "图片路径: $imagePath")
                        LogUtils.d(TAG, "=== 相册选择完成结束 ===")

                        // OPPO X Find系统 - 图片验证
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // The gallery branch validates by Uri, whereas the camera branch validates
                        // by file path with validateImageFile.
                        val imageValidationResult = OPPOXFindImageValidator.validateImage(this, imageUri)
                        if (!imageValidationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${imageValidationResult.message}")
                            showImageValidationErrorDialog(imageValidationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片处理
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, imageUri)
                        if (harmonyResult.success) {
                            // If the processor returns no finalUri, the gallery URI itself is
                            // passed on.
                            val finalImageUri = harmonyResult.finalUri ?: imageUri
                            LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                            if (harmonyResult.compressedPath != null) {
                                LogUtils.d(TAG, "使用压缩后的图片: ${harmonyResult.compressedPath}")
                            } else {
                                LogUtils.d(TAG, "使用原始图片")
                            }
                            navigateToPhotoSelection(finalImageUri)
                        } else {
                            LogUtils.e(TAG, "图片验证失败: ${harmonyResult.message}")
                            showImageValidationErrorDialog(harmonyResult.message)
                        }
                    } else {
                        LogUtils.w(TAG, "相册选择失败，图片URI为空")
                        ToastUtil.show(this, "相册选择失败，请重试")
                    }
                }
            }
        } else {
            // Every non-OK result, cancelled or not, only logs and shows nothing to the user.
            when (resultCode) {
                RESULT_CANCELED -> {
                    LogUtils.d(TAG, "用户取消了操作")
                }
                else -> {
                    LogUtils.w(TAG, "操作失败，resultCode: $resultCode")
                }
            }
        }
    }

    /**
     * 解析上传接口返回的图片URL，失败时返回空字符串
     */
    private fun parseImageUrl(response: String): String {
        try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            val jsonObject = JSONObject(response)
            // A missing code becomes -1 and is treated as an error. Only 0 and 200 count as
            // success.
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")

            if (code != 0 && code != 200) {
                LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                return ""
            }

            LogUtils.d(TAG, "服务器返回成功，code: $code")
            // On success, the data field is returned only if it is non-empty and passes
            // isValidImageUrl. Otherwise the result is "", the same as on error.
            if (data.isNotEmpty() && isValidImageUrl(data)) {
                LogUtils.d(TAG, "提取到有效的图片URL: $data")
                return data
            }
            LogUtils.e(TAG, "成功响应但data字段无效: $data")
            return ""
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            // 响应不是JSON时，检查其本身是否为URL
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                return response
            }
            LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
            return ""
        }
    }

    /**
     * 排除含错误码或违规提示的内容，并要求以 http、https 或 file 协议开头
     */
    private fun isValidImageUrl(url: String): Boolean {
        return !url.contains("1008007004") &&
            !url.contains("1008007001") &&
            !url.contains("违规") &&
            (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))
    }

    /**
     * The sequence is: set the flag, wait 1000 ms, reload the face library, wait another 500 ms,
     * then look up the new face. The flag is reset on both the found and the not-found path.
     */
    private fun addImageToFaceLibraryAndFill(imageUrl: String, selectedSide: String) {
        LogUtils.d(TAG, "=== 开始处理新人脸填充 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        LogUtils.d(TAG, "选中边: $selectedSide")

        // 设置标志位，标记刚刚添加了新人脸
        isJustAddedNewFace = true
        LogUtils.d(TAG, "设置标志位: isJustAddedNewFace=true")

        // 延迟后刷新人脸库并自动处理填充切换
        Handler(Looper.getMainLooper()).postDelayed({
            LogUtils.d(TAG, "延迟结束，开始刷新人脸库并处理填充切换")
            loadFaceLibraryWithCallback {
                LogUtils.d(TAG, "人脸库刷新完成回调")

                // 延迟执行
                Handler(Looper.getMainLooper()).postDelayed({
                    LogUtils.d(TAG, "延迟结束，开始查找新添加的人脸")

                    // 在人脸库中查找刚添加的图片
                    val newFaceData = faceDataList.find { it.face == imageUrl }
                    if (newFaceData != null) {
                        LogUtils.d(TAG, "成功找到新添加的人脸，自动填充对应边")
                        LogUtils.d(TAG, "图片索引: ${faceDataList.indexOf(newFaceData)}")
                        LogUtils.d(TAG, "图片URL: ${newFaceData.face}")
                        LogUtils.d(TAG, "模板ID: ${selectedTemplate?.id}")
                        // 切换到人脸模式
                        switchToFaceModeIfNeeded()

                        // 根据之前点击的哪一边自动应用对应的人脸
                        if (selectedSide == "left") {
                            LogUtils.i("fillOnly", "查看哪里的问题")
                            // 左边点击，只填充左边
                            binding.fillOnlyButton.performClick()
                            LogUtils.d(TAG, "已自动填充新人脸到左边")
                        } else if (selectedSide == "right") {
                            LogUtils.i("swapAndFillReverse", "查看哪里的问题")

                            // 右边点击，只填充右边
                            binding.swapAndFillReverseButton.performClick()
                            LogUtils.d(TAG, "已自动填充新人脸到右边")

                        }

                        // 重置标志位
                        isJustAddedNewFace = false
                        LogUtils.d(TAG, "人脸自动填充完成，重置标志位")
                    } else {
                        LogUtils.e(TAG, "未找到新添加的人脸，无法自动填充")
                        LogUtils.e(TAG, "图片URL: $imageUrl")
                        LogUtils.e(TAG, "人脸库大小: ${faceDataList.size}")

                        // 重置标志位，避免影响后续操作
                        isJustAddedNewFace = false
                        LogUtils.d(TAG, "重置标志位，避免后续操作受影响")

                        // 添加更详细的调试信息
                        LogUtils.d(TAG, "当前人脸库中的所有图片:")
                        faceDataList.forEachIndexed { index, face ->
                            LogUtils.d(TAG, "  [$index] ${face.face}")
                        }

                        // 查找相似的图片
                        val similarFace = faceDataList.find { it.face.contains(imageUrl.substringAfterLast("/")) }
                        if (similarFace != null) {
                            LogUtils.w(TAG, "找到相似的图片: ${similarFace.face}")
                        } else {
                            LogUtils.w(TAG, "未找到相似的图片，可能接口返回数据有问题")
                        }
                    }
                }, 500) // 再延迟500ms
            }
        }, 1000) // 延迟1秒
    }
}
