package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File
import org.json.JSONObject

/**
 * Template detail screen that gets a photo from the camera (request 2001), the gallery (2002) or
 * the photo selection screen (1001), checks and processes it, then passes its URI on to photo
 * selection.
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {
    private val permissionManager = XPermissionManager.getInstance()


    private var currentPhotoFile: File? = null

    private var isJustAddedNewFace = false




    /**
     * 处理标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "使用标准拍照方法")
            // currentPhotoFile must be set before this call. If it is null, the resulting
            // exception is caught below and shown as a "拍照失败" toast. The same file is checked for
            // existence when request 2001 returns.
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                // 2001 must match the camera branch in onActivityResult.
                startActivityForResult(intent, 2001)
                LogUtils.d("TemplateDetailVestActivity", "标准相机启动成功")
            } else {
                LogUtils.e("TemplateDetailVestActivity", "标准相机启动失败")
                ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "标准拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 打开相册
     */
    private fun handlePickFromGallery() {
        LogUtils.d("TemplateDetailVestActivity", "打开相册")
        val context = this
        if (permissionManager.hasStoragePermission(context)) {
            LogUtils.d("TemplateDetailVestActivity", "存储权限已获取，直接打开相册")
            try {
                val intent = permissionManager.openGallery(context)
                // 2002 must match the gallery branch in onActivityResult.
                startActivityForResult(intent, 2002)
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailVestActivity", "打开相册失败: ${e.message}")
                ToastUtil.show(context, "打开相册失败")
            }
        } else {
            permissionManager.requestStoragePermission(context, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // When only some permissions are granted, nothing opens and no toast is shown.
                    // Only onDenied informs the user.
                    if (allGranted) {
                        try {
                            val intent = permissionManager.openGallery(context)
                            startActivityForResult(intent, 2002)
                        } catch (e: Exception) {
                            LogUtils.e("TemplateDetailVestActivity", "打开相册失败: ${e.message}")
                            ToastUtil.show(context, "打开相册失败")
                        }
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    ToastUtil.show(context, "需要存储权限才能选择图片")
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        LogUtils.d("TemplateDetailVestActivity", "=== onActivityResult ===")
        LogUtils.d("TemplateDetailVestActivity", "requestCode: $requestCode")
        LogUtils.d("TemplateDetailVestActivity", "resultCode: $resultCode")
        LogUtils.d("TemplateDetailVestActivity", "data: $data")
        LogUtils.d("TemplateDetailVestActivity", "系统信息: ${Build.BRAND} ${Build.MODEL}")
        LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}")
        LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0: ${XPermissionManager.isHarmonyOS2()}")

        // 检查是否是从PhotoSelectionActivity返回的结果
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            LogUtils.d("TemplateDetailVestActivity", "=== 收到PhotoSelectionActivity返回结果 ===")

            // A 1001 result is routed by this flag alone, and the method returns, so it never
            // reaches the 2001/2002 handling below.
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailVestActivity", "检测到双人脸模式返回结果")
                handleDualFaceModeResult(data)
            } else {
                LogUtils.d("TemplateDetailVestActivity", "检测到单人脸模式返回结果")
                handleSingleFaceModeResult(data)
            }
            return
        }

        // The dual-face flag is checked before requestCode. Any successful result carrying it goes
        // to the dual-face handler, whatever its request code. Unknown request codes without the
        // flag fall through the when and are ignored.
        if (resultCode == RESULT_OK) {
            // 处理双人脸模式的返回结果
            if (data?.getBooleanExtra("is_dual_face_mode", false) == true) {
                LogUtils.d("TemplateDetailVestActivity", "=== 处理双人脸模式返回结果 ===")
                handleDualFaceModeResult(data)
                return
            }
            
            when (requestCode) {
                2001 -> { // 拍照
                    LogUtils.d("TemplateDetailVestActivity", "=== 拍照完成 ===")
                    LogUtils.d("TemplateDetailVestActivity", "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                    
                    // 检查照片文件是否存在
                    if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                        // Only a file that exists after capture is processed. A missing or null
                        // file goes to the else branch.
                        val photoPath = currentPhotoFile!!.absolutePath
                        LogUtils.d("TemplateDetailVestActivity", "照片路径: $photoPath")
                        LogUtils.d("TemplateDetailVestActivity", "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d("TemplateDetailVestActivity", "照片权限: ${currentPhotoFile!!.canRead()}")
                        
                        LogUtils.d("TemplateDetailVestActivity", "=== 拍照完成结束 ===")
                        
                        // OPPO X Find图片验证
                        LogUtils.d("TemplateDetailVestActivity", "=== 开始OPPO X Find图片验证 ===")
                        // Validation runs before HarmonyOS processing. A failure shows a dialog
                        // and stops, so nothing is navigated to.
                        val oppoValidationResult = OPPOXFindImageValidator.validateImageFile(this, photoPath)
                        if (!oppoValidationResult.isValid) {
                            LogUtils.e("TemplateDetailVestActivity", "图片验证失败: ${oppoValidationResult.message}")
                            showImageValidationErrorDialog(oppoValidationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片处理
                        val photoUri = Uri.fromFile(File(photoPath))
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, photoUri)
                        
                        if (!harmonyResult.success) {
                            LogUtils.e("TemplateDetailVestActivity", "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                            showImageValidationErrorDialog(harmonyResult.message)
                            return
                        }
                        
                        // Falls back to the original path when nothing was compressed. This value
                        // is only logged; navigation uses finalPhotoUri.
                        val finalPhotoPath = harmonyResult.compressedPath ?: photoPath
                        val finalPhotoUri = harmonyResult.finalUri ?: Uri.fromFile(File(photoPath))
                        
                        LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                        LogUtils.d("TemplateDetailVestActivity", "最终图片路径: $finalPhotoPath")
                        LogUtils.d("TemplateDetailVestActivity", "最终图片URI: $finalPhotoUri")
                        
                        // 跳转到编辑页面
                        navigateToPhotoSelection(finalPhotoUri)
                    } else {
                        LogUtils.w("TemplateDetailVestActivity", "拍照失败，文件不存在")
                        LogUtils.w("TemplateDetailVestActivity", "currentPhotoFile: $currentPhotoFile")
                        if (currentPhotoFile != null) {
                            LogUtils.w("TemplateDetailVestActivity", "文件路径: ${currentPhotoFile!!.absolutePath}")
                            LogUtils.w("TemplateDetailVestActivity", "文件存在: ${currentPhotoFile!!.exists()}")
                            LogUtils.w("TemplateDetailVestActivity", "文件可读: ${currentPhotoFile!!.canRead()}")
                        }
                        
                        // 针对鸿蒙2.0系统，尝试查找照片文件
                        if (XPermissionManager.isHarmonyOS2()) {
                            LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0系统，尝试查找照片文件")
                            // On HarmonyOS 2 a missing file triggers a search instead of the
                            // failure toast.
                            handleHarmony2PhotoSearch()
                        } else {
                            ToastUtil.show(this, "拍照失败，照片文件不存在")
                        }
                    }
                }
                
                2002 -> { // 相册
                    LogUtils.d("TemplateDetailVestActivity", "=== 相册选择完成 ===")
                    // A null Intent or null data both lead to the "相册选择失败" toast below.
                    var imageUri = data?.data
                    if (imageUri != null) {
                        // 获取图片路径
                        val imagePath = when {
                            // On MIUI the picked image is copied into a private directory.
                            // Elsewhere the path is resolved from the URI. Validation and
                            // processing below still use imageUri.
                            SystemDetectionUtils.isMIUI() -> {
                                // MIUI系统需要复制图片到私有目录
                                LogUtils.d("TemplateDetailVestActivity", "检测到MIUI系统，复制图片到私有目录")
                                ImagePathAdapter.copyImageToPrivateDir(this, imageUri)
                            }
                            else -> {
                                // 其他系统直接使用XPermissionManager获取路径
                                permissionManager.getImagePath(this, imageUri)
                            }
                        }
                        
                        LogUtils.d("TemplateDetailVestActivity", "图片URI: $imageUri")
                        LogUtils.d("TemplateDetailVestActivity", "图片路径: $imagePath")
                        LogUtils.d("TemplateDetailVestActivity", "=== 相册选择完成结束 ===")
                        
                        // OPPO X Find图片验证
                        LogUtils.d("TemplateDetailVestActivity", "=== 开始OPPO X Find图片验证 ===")
                        // Gallery images are validated by URI, camera photos by file path
                        // (validateImageFile).
                        val validationResult = OPPOXFindImageValidator.validateImage(this, imageUri)
                        if (!validationResult.isValid) {
                            LogUtils.e("TemplateDetailVestActivity", "图片验证失败: ${validationResult.message}")
                            showImageValidationErrorDialog(validationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片处理
                        val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, imageUri)
                        
                        if (!harmonyResult.success) {
                            LogUtils.e("TemplateDetailVestActivity", "图片验证失败: ${harmonyResult.message}")
                            showImageValidationErrorDialog(harmonyResult.message)
                            return
                        }
                        
                        // Uses the processor's URI if it produced one, otherwise the picked URI.
                        val processedImageUri = harmonyResult.finalUri ?: imageUri
                        LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统图片处理成功: ${harmonyResult.message}")
                        if (harmonyResult.compressedPath != null) {
                            LogUtils.d("TemplateDetailVestActivity", "使用压缩后的图片: ${harmonyResult.compressedPath}")
                        } else {
                            LogUtils.d("TemplateDetailVestActivity", "使用原始图片")
                        }
                        
                        navigateToPhotoSelection(processedImageUri)
                    } else {
                        LogUtils.w("TemplateDetailVestActivity", "相册选择失败，图片URI为空")
                        ToastUtil.show(this, "相册选择失败，请重试")
                    }
                }
                
            }
        } else if (resultCode == RESULT_CANCELED) {
            LogUtils.d("TemplateDetailVestActivity", "用户取消了操作")
        } else {
            LogUtils.w("TemplateDetailVestActivity", "操作失败，resultCode: $resultCode")
        }
    }
    

    /**
     * 解析图片URL响应
     */
    private fun parseImageUrl(response: String): String {
        return try {
            LogUtils.d("TemplateDetailVestActivity", "开始解析图片URL，响应: $response")
            
            // 尝试解析JSON响应
            val jsonObject = JSONObject(response)
            
            // 检查code字段
            val code = jsonObject.optInt("code", -1)
            // A missing or non-numeric code reads as -1 and fails the success check below.
            val msg = jsonObject.optString("msg", "")
            // A missing data field reads as "" and is rejected below even when the code is a
            // success.
            val data = jsonObject.optString("data", "")
            
            LogUtils.d("TemplateDetailVestActivity", "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 只有0和200视为成功
            if (code != 0 && code != 200) {
                LogUtils.e("TemplateDetailVestActivity", "服务器返回错误，code: $code, msg: $msg")
                return ""
            }
            LogUtils.d("TemplateDetailVestActivity", "服务器返回成功，code: $code")
            
            // 检查data字段是否包含有效的图片URL
            if (data.isNotEmpty() && isValidImageUrl(data)) {
                LogUtils.d("TemplateDetailVestActivity", "提取到有效的图片URL: $data")
                return data
            }
            
            // 如果data字段无效，返回空字符串
            LogUtils.e("TemplateDetailVestActivity", "成功响应但data字段无效: $data")
            return ""
            
        } catch (e: Exception) {
            // Reached for any body that is not a JSON object, so a bare URL string is accepted
            // here.
            LogUtils.e("TemplateDetailVestActivity", "解析图片URL失败: ${e.message}")
            
            // 如果JSON解析失败，检查响应是否直接是URL
            if (isValidImageUrl(response)) {
                LogUtils.d("TemplateDetailVestActivity", "JSON解析失败，但响应是有效URL: $response")
                return response
            }
            
            LogUtils.e("TemplateDetailVestActivity", "JSON解析失败且响应不是有效URL: $response")
            return ""
        }
    }
    
    /**
     * 检查URL是否有效
     */
    private fun isValidImageUrl(url: String): Boolean {
        return when {
            // 检查是否包含错误代码
            url.contains("1008007004") -> false
            url.contains("1008007001") -> false
            // 检查是否包含中文错误信息
            url.contains("违规") -> false
            // 检查URL格式
            url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") -> true
            else -> false
        }
    }
    
    /**
     * 添加图片到人脸库并填充到选中边
     */
    private fun addImageToFaceLibraryAndFill(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理新人脸填充 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        
        // 设置标志位，表示刚刚添加了新人脸
        isJustAddedNewFace = true
        // Set before the delayed refresh, so it is already true while the refresh is pending.
        // Nothing in this method resets it.
        LogUtils.d("TemplateDetailVestActivity", "设置标志位: isJustAddedNewFace=$isJustAddedNewFace")
        
        // 延迟后刷新人脸库并处理填充切换
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs on the main thread 1000 ms after the call. The face list is reloaded before the
            // new face is looked up.
            LogUtils.d("TemplateDetailVestActivity", "延迟结束，开始刷新人脸库并处理填充切换")
            // 重新加载人脸列表并执行填充切换
            loadFaceLibraryWithCallback {
                LogUtils.d("TemplateDetailVestActivity", "=== 人脸库刷新完成回调开始 ===")
                // 找到新添加的人脸
                val newFaceIndex = mModel?.getFaceList(mContext!!)?.indexOfFirst { it.ifAddBack == true }
                LogUtils.d("TemplateDetailVestActivity", "找到新添加的人脸索引: $newFaceIndex")
                
                if (newFaceIndex != -1) {
                    LogUtils.d("TemplateDetailVestActivity", "切换到新添加的人脸")
                    // The selection moves to the new face before the fill switch runs for the same
                    // side.
                    mAdapter?.setSelectedPosition(newFaceIndex!!)
                    // 执行填充切换
                    LogUtils.d("TemplateDetailVestActivity", "开始执行人脸填充切换")
                    performFaceFillSwitch(selectedSide, "face")
                    LogUtils.d("TemplateDetailVestActivity", "人脸填充切换调用完成")
                } else {
                    LogUtils.w("TemplateDetailVestActivity", "未找到新添加的人脸")
                }
                LogUtils.d("TemplateDetailVestActivity", "=== 人脸库刷新完成回调结束 ===")
            }
        }, 1000) // 延迟1秒
    }
    
    
}
