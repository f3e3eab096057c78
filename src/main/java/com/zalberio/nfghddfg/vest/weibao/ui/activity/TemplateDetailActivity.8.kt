package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File

/**
 * Screen for one template. Three request codes come back through onActivityResult: 1001 from
 * PhotoSelectionActivity, 2001 from the camera and 2002 from the gallery.
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var selectedSide = "left" // 默认选中左侧
    private var currentPhotoFile: File? = null // 当前拍照文件
    private val permissionManager = XPermissionManager.getInstance()
    private var isNavigatingToCreationProgress = false
    /**
     * When true, the next onResume waits 1000 ms before reloading the face library and then clears
     * this flag. When false, the reload happens at once.
     */
    private var isJustAddedNewFace = false // 标记是否刚添加了新人脸
    
    // 处理开始制作
    private fun handleStartCreate() {
        LogUtils.d("TemplateDetailActivity", "=== 开始处理相册选择 ===")
        
        // 按需申请存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.w("TemplateDetailActivity", "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // A partial grant does nothing here, and the gallery stays closed.
                    if (allGranted) {
                        handleStartCreateWithPermission()
                    }
                }
                
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    // A denial that can still be asked again shows nothing. The toast only appears
                    // once the system will stop prompting.
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailActivity, "存储权限被拒绝，请在设置中手动开启")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailActivity", "已有存储权限，直接打开相册")
            handleStartCreateWithPermission()
        }
        // This runs right after the permission request is sent, so the gallery may still be
        // unopened at this point. In that case it opens later, from onGranted.
        LogUtils.d("TemplateDetailActivity", "=== 处理相册选择流程结束 ===")
    }
    
    private fun handleStartCreateWithPermission() {
        try {
            LogUtils.d("TemplateDetailActivity", "开始执行相册选择")
            val intent = permissionManager.openGallery(this)
            // 2002 must match the gallery branch in onActivityResult.
            startActivityForResult(intent, 2002)
            LogUtils.d("TemplateDetailActivity", "打开相册成功")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "打开相册失败: ${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()
        
        LogUtils.d("TemplateDetailActivity", "onResume - 恢复视频播放")
        
        // 重置导航标志，允许后续导航
        isNavigatingToCreationProgress = false
        
        // 检查是否有待处理的弹窗（会员界面关闭后）
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                LogUtils.d("TemplateDetailActivity", "检查是否有待处理的弹窗（会员界面关闭后）")
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200) // 延迟200ms
        
        // 恢复视频播放
        if (templateDetail?.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
            LogUtils.d("TemplateDetailActivity", "检测到视频类型，恢复视频播放")
            resumeVideoPlayback()
            restoreVideoPlayerLayout()
        }
        
        // 检查是否需要刷新人脸库（双人脸模板）
        if (templateDetail?.faceNum != null && templateDetail!!.faceNum!! > 1L) {
            LogUtils.d("TemplateDetailActivity", "双人脸模板，检查是否需要刷新人脸库")
            if (isJustAddedNewFace) {
                LogUtils.d("TemplateDetailActivity", "刚添加了新人脸，延迟3秒后刷新人脸库")
                LogUtils.d("TemplateDetailActivity", "延迟前isJustAddedNewFace: $isJustAddedNewFace")
                // 延迟1秒后刷新人脸库
                Handler(Looper.getMainLooper()).postDelayed({
                    LogUtils.d("TemplateDetailActivity", "延迟结束，开始刷新人脸库")
                    LogUtils.d("TemplateDetailActivity", "延迟后isJustAddedNewFace: $isJustAddedNewFace")
                    loadFaceLibrary()
                    isJustAddedNewFace = false // 重置标志
                    LogUtils.d("TemplateDetailActivity", "标志位已重置: $isJustAddedNewFace")
                }, 1000) // 延迟1000ms
            } else {
                LogUtils.d("TemplateDetailActivity", "刷新人脸库列表")
                loadFaceLibrary()
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "onResume完成，当前isJustAddedNewFace: $isJustAddedNewFace")
        
        // 恢复选中状态
        if (selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "恢复选中状态: $selectedSide")
            selectSide(selectedSide)
        }
        
        // 重新计算RecyclerView宽度
        adjustRecyclerViewWidth()
    }
    
    override fun onPause() {
        super.onPause()
        
        LogUtils.d("TemplateDetailActivity", "onPause - 暂停视频播放")
        
        // 暂停视频播放
        if (templateDetail?.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
            LogUtils.d("TemplateDetailActivity", "检测到视频类型，暂停视频播放")
            pauseVideoPlayback()
        }
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        try {
            // Calling start on a player that is already playing is skipped.
            if (binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailActivity", "视频正在播放，无需恢复")
                return
            }
            
            LogUtils.d("TemplateDetailActivity", "尝试恢复视频播放")
            
            // 只尝试恢复播放，不重置布局
            binding.videoPlayer.start()
            LogUtils.d("TemplateDetailActivity", "视频播放已恢复")
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "恢复视频播放失败: ${e.message}")
            // 如果恢复失败，重新设置视频内容
            setupVideoContent(templateDetail)
        }
    }
    
    /**
     * 暂停视频播放
     */
    private fun pauseVideoPlayback() {
        try {
            if (!binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailActivity", "视频未在播放，无需暂停")
                return
            }
            
            LogUtils.d("TemplateDetailActivity", "暂停视频播放")
            binding.videoPlayer.pause()
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "暂停视频播放失败: ${e.message}")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        LogUtils.d("TemplateDetailActivity", "=== onActivityResult ===")
        LogUtils.d("TemplateDetailActivity", "requestCode: $requestCode")
        LogUtils.d("TemplateDetailActivity", "resultCode: $resultCode")
        LogUtils.d("TemplateDetailActivity", "data: $data")
        LogUtils.d("TemplateDetailActivity", "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        LogUtils.d("TemplateDetailActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}")
        LogUtils.d("TemplateDetailActivity", "鸿蒙2.0: ${XPermissionManager.isHarmonyOS2()}")
        
        // 处理PhotoSelectionActivity的返回结果
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            LogUtils.d("TemplateDetailActivity", "=== 收到PhotoSelectionActivity返回结果 ===")
            
            // 检查是否是双人脸模式
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailActivity", "检测到双人脸模式返回结果")
                handleDualFaceModeResult(data)
                return
            } else {
                LogUtils.d("TemplateDetailActivity", "检测到单人脸模式返回结果")
                handleSingleFaceModeResult(data)
                return
            }
        }
        
        // 处理其他请求码下的双人脸模式返回结果
        if (resultCode == RESULT_OK && data != null) {
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailActivity", "=== 处理双人脸模式返回结果 ===")
                handleDualFaceModeResult(data)
                return
            }
        }
        
        // A RESULT_OK with a request code other than 2001 or 2002 falls through here without any
        // action.
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    2001 -> {
                        // 拍照返回
                        LogUtils.d("TemplateDetailActivity", "=== 拍照完成 ===")
                        LogUtils.d("TemplateDetailActivity", "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                        
                        // currentPhotoFile has to be set before the camera is launched. The file
                        // must exist on disk, because the camera writes to it.
                        if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                            val photoPath = currentPhotoFile!!.absolutePath
                            LogUtils.d("TemplateDetailActivity", "照片路径: $photoPath")
                            LogUtils.d("TemplateDetailActivity", "照片大小: ${currentPhotoFile!!.length()} bytes")
                            LogUtils.d("TemplateDetailActivity", "照片权限: ${currentPhotoFile!!.canRead()}")
                            LogUtils.d("TemplateDetailActivity", "=== 拍照完成结束 ===")
                            
                            // 进行OPPO X Find图片验证（和相册选择一样）
                            LogUtils.d("TemplateDetailActivity", "=== 开始OPPO X Find图片验证 ===")
                            // The camera branch validates by file path, and the gallery branch
                            // further down validates by URI.
                            val validationResult = OPPOXFindImageValidator.validateImageFile(this, photoPath)
                            if (!validationResult.isValid) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${validationResult.message}")
                                // 显示错误弹窗，阻止继续操作
                                val errorMessage = validationResult.message
                                showImageValidationErrorDialog(errorMessage)
                                return
                            }
                            
                            // 鸿蒙系统图片处理验证（进行压缩和调整）
                            val harmonyOSResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(File(photoPath)))
                            if (!harmonyOSResult.success) {
                                LogUtils.e("TemplateDetailActivity", "鸿蒙系统图片处理失败: ${harmonyOSResult.message}")
                                val errorMessage = harmonyOSResult.message
                                showImageValidationErrorDialog(errorMessage)
                                return
                            }
                            
                            // 使用压缩后的图片路径，如果没有压缩则使用原始路径
                            val finalPhotoPath = harmonyOSResult.compressedPath ?: photoPath
                            val finalPhotoUri = harmonyOSResult.finalUri ?: Uri.fromFile(File(photoPath))
                            
                            LogUtils.d("TemplateDetailActivity", "鸿蒙系统图片处理成功: ${harmonyOSResult.message}")
                            LogUtils.d("TemplateDetailActivity", "最终图片路径: $finalPhotoPath")
                            LogUtils.d("TemplateDetailActivity", "最终图片URI: $finalPhotoUri")
                            
                            // 跳转到图片选择页面，与相册选择保持一致
                            navigateToPhotoSelection(finalPhotoUri)
                        } else {
                            LogUtils.w("TemplateDetailActivity", "拍照失败，文件不存在")
                            LogUtils.w("TemplateDetailActivity", "currentPhotoFile: $currentPhotoFile")
                            if (currentPhotoFile != null) {
                                LogUtils.w("TemplateDetailActivity", "文件路径: ${currentPhotoFile!!.absolutePath}")
                                LogUtils.w("TemplateDetailActivity", "文件存在: ${currentPhotoFile!!.exists()}")
                                LogUtils.w("TemplateDetailActivity", "文件可读: ${currentPhotoFile!!.canRead()}")
                            }
                            
                            // 针对鸿蒙2.0系统的特殊处理
                            if (XPermissionManager.isHarmonyOS2()) {
                                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0系统，尝试查找照片文件")
                                handleHarmony2PhotoSearch()
                            } else {
                                ToastUtil.show(this, "拍照失败，照片文件不存在")
                            }
                        }
                    }
                    2002 -> {
                        // 相册选择返回
                        LogUtils.d("TemplateDetailActivity", "=== 相册选择完成 ===")
                        // data can be null here. Earlier blocks only required it to be non-null
                        // for the dual-face routing.
                        val imageUri = data?.data
                        if (imageUri != null) {
                            // 根据系统类型选择不同的复制策略
                            val imagePath = if (SystemDetectionUtils.isMIUI()) {
                                LogUtils.d("TemplateDetailActivity", "检测到MIUI系统，复制图片到私有目录")
                                ImagePathAdapter.copyImageToPrivateDir(this, imageUri)
                            } else {
                                // 其他系统直接获取图片路径
                                permissionManager.getImagePath(this, imageUri)
                            }
                            
                            LogUtils.d("TemplateDetailActivity", "图片URI: $imageUri")
                            LogUtils.d("TemplateDetailActivity", "图片路径: $imagePath")
                            LogUtils.d("TemplateDetailActivity", "=== 相册选择完成结束 ===")
                            
                            // 进行OPPO X Find图片验证
                            LogUtils.d("TemplateDetailActivity", "=== 开始OPPO X Find图片验证 ===")
                            val validationResult = OPPOXFindImageValidator.validateImage(this, imageUri)
                            if (!validationResult.isValid) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${validationResult.message}")
                                // 显示错误弹窗，阻止继续操作
                                val errorMessage = validationResult.message
                                showImageValidationErrorDialog(errorMessage)
                                return
                            }
                            
                            // 鸿蒙系统图片处理验证（进行压缩和调整）
                            val harmonyOSResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, imageUri)
                            
                            if (!harmonyOSResult.success) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${harmonyOSResult.message}")
                                // 显示错误弹窗，阻止继续操作
                                val errorMessage = harmonyOSResult.message
                                showImageValidationErrorDialog(errorMessage)
                                return
                            }
                            
                            // 使用处理后的图片URI
                            val finalImageUri = harmonyOSResult.finalUri ?: imageUri
                            
                            LogUtils.d("TemplateDetailActivity", "鸿蒙系统图片处理成功: ${harmonyOSResult.message}")
                            if (harmonyOSResult.compressedPath != null) {
                                LogUtils.d("TemplateDetailActivity", "使用压缩后的图片: ${harmonyOSResult.compressedPath}")
                            } else {
                                LogUtils.d("TemplateDetailActivity", "使用原始图片")
                            }
                            
                            // 跳转到图片选择页面
                            navigateToPhotoSelection(finalImageUri)
                        } else {
                            LogUtils.w("TemplateDetailActivity", "相册选择失败，图片URI为空")
                            ToastUtil.show(this, "相册选择失败，请重试")
                        }
                    }
                }
            }
            RESULT_CANCELED -> {
                LogUtils.d("TemplateDetailActivity", "用户取消了操作")
            }
            else -> {
                LogUtils.w("TemplateDetailActivity", "操作失败，resultCode: $resultCode")
            }
        }
    }
}
