package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSCompatUtils
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOImageValidationUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import java.io.File

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    // 模板详情数据
    internal var templateDetail: SzkjModuleRespAPPVO? = null
    private var currentPhotoFile: File? = null // 当前拍照文件引用
    /**
     * Used until a template sets it; getOptimizedTemplateType decides the value actually sent.
     */
    private var templateType: Int = 3 // 默认模板类型
    private var templateId: String = ""
    private var templateTitle: String = "作品名称"
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""
    /**
     * Guards performNavigateToCreationProgressWithFace against repeated calls.
     */
    private var isNavigatingToCreationProgress = false // 防止重复跳转的标志
    
    // 制作前检测管理器
    private val preCheckManager = CreationPreCheckManager(this)
    
    // 双人脸相关数据
    internal var selectedSide: String = "left"
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    internal var leftFaceId: String = ""
    internal var rightFaceId: String = ""


    /**
     * 鸿蒙2.0照片文件查找和处理
     */
    private fun handleHarmony2PhotoSearch() {
        try {
            LogUtils.d("TemplateDetailActivity", "开始鸿蒙2.0照片文件查找")
            
            // 查找拍摄的照片文件
            val latestPhotoFile = HarmonyOSCompatUtils.findHarmony2PhotoFile(this, "JPEG_")
            
            // A null result means no matching photo was found. The user is asked to shoot again.
            if (latestPhotoFile != null) {
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0找到照片文件，继续处理")
                // 保存文件引用
                currentPhotoFile = latestPhotoFile
                
                // 处理照片文件
                val fileUri = Uri.fromFile(latestPhotoFile)
                
                // OPPO设备图片有效性验证
                LogUtils.d("TemplateDetailActivity", "=== 鸿蒙2.0照片文件处理 ===")
                // The file is validated before any HarmonyOS processing. A failure shows the error
                // and stops, so no navigation happens.
                val imageValidationResult = OPPOImageValidationUtils.validateOPPOImageFile(this, latestPhotoFile.absolutePath)
                if (!imageValidationResult.isValid) {
                    LogUtils.e("TemplateDetailActivity", "OPPO图片验证失败: ${imageValidationResult.message}")
                    OPPOErrorHandler.showOPPOImageValidationError(this, imageValidationResult.message)
                    return
                }
                
                // 鸿蒙图片处理
                val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, fileUri)
                
                if (harmonyResult.success) {
                    // A successful result with no final URI falls back to the file URI of the
                    // photo found on disk.
                    val finalUri = harmonyResult.finalUri ?: fileUri
                    LogUtils.d("TemplateDetailActivity", "鸿蒙2.0照片处理成功: ${harmonyResult.message}")
                    // 跳转到图片选择展示页面
                    navigateToPhotoSelection(finalUri)
                } else {
                    LogUtils.e("TemplateDetailActivity", "鸿蒙2.0照片处理失败: ${harmonyResult.message}")
                    ToastUtil.show(this, "照片处理失败: ${harmonyResult.message}")
                }
            } else {
                LogUtils.w("TemplateDetailActivity", "鸿蒙2.0未找到照片文件")
                ToastUtil.show(this, "未找到照片文件，请重试拍照")
            }
            
        } catch (e: Exception) {
            // Any exception during lookup, validation or processing ends here as a log line and a
            // toast, and the flow stops without navigating.
            LogUtils.e("TemplateDetailActivity", "鸿蒙2.0照片查找失败: ${e.message}")
            ToastUtil.show(this, "照片查找失败: ${e.message}")
        }
    }
    
    /**
     * 跳转到图片选择展示页面
     */
    private fun navigateToPhotoSelection(imageUri: Uri) {
        LogUtils.d("TemplateDetailActivity", "跳转到图片选择展示页面")
        LogUtils.d("TemplateDetailActivity", "图片URI: $imageUri")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        
        // 优化模板类型
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailActivity", "优化后的模板类型: $optimizedTemplateType")
        
        // 视频模板时查找对应的视频链接
        val videoUrl = if (optimizedTemplateType == 1) {
            findBestVideoUrl(templateDetail)
        } else {
            ""
        }
        
        LogUtils.d("TemplateDetailActivity", "跳转到PhotoSelectionActivity，模板类型: $optimizedTemplateType, 视频URL: $videoUrl")
        
        val intent = Intent(this, QZPhotoSelectionActivity::class.java).apply {
            putExtra("image_uri", imageUri.toString())
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType) // 使用优化后的模板类型
            putExtra("face_num", templateDetail?.faceNum ?: 0L) // 人脸数量
            putExtra("template_cover_url", templateDetail?.cover ?: "") // 模板封面URL
            putExtra("make_time", templateDetail?.makeTime ?: 0L) // 制作时间
            putExtra("template_points", templateDetail?.points ?: 0L) // 积分消费
            putExtra("is_free_template", templateDetail?.isFree ?: false) // 模板是否免费
            
            // 传递视频URL
            if (videoUrl.isNotEmpty()) {
                putExtra("template_video_url", videoUrl)
            }
            
            // 传递双人脸数据
            if ((templateDetail?.faceNum ?: 1L) > 1L) {
                putExtra("is_dual_face_mode", true)
                putExtra("current_selected_side", selectedSide)
                putExtra("left_face_id", leftFaceId)
                putExtra("right_face_id", rightFaceId)
            }
        }
        // The selection screen reports back under request code 1001.
        startActivityForResult(intent, 1001)
    }
    
    /**
     * 跳转到QWA制作界面（使用人脸库中选中的人脸）
     */
    private fun navigateToCreationProgressWithFace() {
        LogUtils.d("TemplateDetailActivity", "直接跳转到制作界面（使用选中的人脸）")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId")
        
        // 在跳转制作界面前进行检测
        preCheckManager.startPreCheck(
            "",
            0,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    performNavigateToCreationProgressWithFace()
                }
                
                override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                    LogUtils.e("TemplateDetailActivity", "检测失败: $errorType, $message")
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            showStorageFullDialog()
                        }
                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            showNetworkErrorDialog()
                        }
                        // A too-small image or no detected face does not block creation here. The
                        // flow goes on as if the check had passed. Any error type not listed in
                        // this when is only logged, and nothing further happens.
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            // 直接继续
                            performNavigateToCreationProgressWithFace()
                        }
                        // Same rule as IMAGE_TOO_SMALL: the face-library image is sent on despite
                        // the check result.
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            // 直接继续
                            performNavigateToCreationProgressWithFace()
                        }
                        else -> {
                            // 其他错误不处理
                        }
                    }
                }
            }
        )
    }
    
    /**
     * 执行人脸库制作界面跳转
     */
    private fun performNavigateToCreationProgressWithFace() {
        // 防止重复跳转
        if (isNavigatingToCreationProgress) {
            LogUtils.w("TemplateDetailActivity", "已在跳转到制作中界面，忽略重复跳转请求")
            return
        }
        
        // Set before the intent is built so that a second success callback, or a retry from an
        // error dialog, returns early instead of opening the progress screen twice. It is not
        // cleared in this method.
        isNavigatingToCreationProgress = true
        
        // A missing template gives 0, which takes the single-face branch below, the same as
        // faceNum 1.
        val faceCount = templateDetail?.faceNum ?: 0L
        val imgIds = mutableListOf<Long>()
        
        // Dual-face mode. IDs are added left first, then right. An empty or non-numeric ID is
        // skipped silently, so imgIds may hold 0, 1 or 2 entries. For example, left "12" and right
        // "abc" gives [12].
        if (faceCount > 1L) {
            // 人脸数大于1时传递左右两边的人脸ID
            if (leftFaceId.isNotEmpty()) {
                leftFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            LogUtils.d("TemplateDetailActivity", "双人脸模式，imgIds: $imgIds")
        } else {
            // 人脸数小于等于1时传递选中的人脸ID
            if (selectedFaceId.isNotEmpty()) {
                selectedFaceId.toLongOrNull()?.let { imgIds.add(it) }
                LogUtils.d("TemplateDetailActivity", "单人脸模式：使用选中的人脸ID: $selectedFaceId")
            } else {
                LogUtils.d("TemplateDetailActivity", "单人脸模式：未选择人脸，imgIds为空")
            }
            LogUtils.d("TemplateDetailActivity", "单人脸模式，imgIds: $imgIds")
        }
        
        // 优化模板类型
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailActivity", "优化后的模板类型: $optimizedTemplateType")
        
        // 根据人脸数量决定使用哪个图片URL
        val processingImageUrl = if (faceCount > 1L) {
            // 双人脸模式：使用左边或右边的人脸图片
            when {
                leftFaceUrl.isNotEmpty() -> leftFaceUrl
                rightFaceUrl.isNotEmpty() -> rightFaceUrl
                else -> selectedFaceUrl
            }
        } else {
            // 单人脸模式：使用选中的人脸图片
            selectedFaceUrl
        }
        
        // 打印所有制作参数
        LogUtils.d("TemplateDetailActivity", "=== 制作参数准备 ===")
        LogUtils.d("TemplateDetailActivity", "人脸数量: $faceCount")
        LogUtils.d("TemplateDetailActivity", "左边人脸URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailActivity", "选中人脸URL: $selectedFaceUrl")
        LogUtils.d("TemplateDetailActivity", "最终使用的图片URL: $processingImageUrl")
        LogUtils.d("TemplateDetailActivity", "制作时间: ${templateDetail?.makeTime}")
        LogUtils.d("TemplateDetailActivity", "=== 制作参数准备结束 ===")
        
        // 根据优化后的模板类型查找对应的视频链接
        val videoUrl = if (optimizedTemplateType == 1) {
            findBestVideoUrl(templateDetail)
        } else {
            ""
        }
        
        LogUtils.d("TemplateDetailActivity", "模板类型: $optimizedTemplateType, 视频URL: $videoUrl")
        
        // 检查审核模式
        val isAuditMode = PayPopManager.getInstance().getViewType() == 0
        LogUtils.d("TemplateDetailActivity", "是否审核模式: $isAuditMode")
        
        // 根据审核模式选择制作进度界面
        val targetActivity = if (isAuditMode) {
        QWACreationProgressVestActivity::class.java
        } else {
            QWACreationProgressActivity::class.java
        }
        
        val intent = Intent(this, targetActivity).apply {
            putExtra("processing_image_url", processingImageUrl)
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType) // 使用优化后的模板类型
            putExtra("is_using_face_library", true) // 标识使用人脸库图片
            putExtra("face_num", faceCount) // 人脸数量
            // The selected face ID string is sent in both modes, even when imgIds was built from
            // the left and right IDs.
            putExtra("face_id", selectedFaceId) // 人脸ID
            putExtra("make_time", templateDetail?.makeTime ?: 0L) // 制作时间
            // May be an empty array when no valid face ID was parsed.
            putExtra("img_ids", imgIds.toLongArray()) // 人脸ID列表
            putExtra("template_cover_url", templateDetail?.cover ?: "") // 模板封面URL
            
            // 传递视频URL
            if (videoUrl.isNotEmpty()) {
                putExtra("template_video_url", videoUrl)
            }
            
            // 添加resultcover_time参数
            putExtra("resultcover_time", templateDetail?.resultcoverTime ?: 0L)
            
            // 传递积分消费和免费标识
            putExtra("template_points", templateDetail?.points ?: 0L)
            putExtra("is_free_template", templateDetail?.isFree ?: false)
        }
        startActivity(intent)
    }
    
    /**
     * 显示存储空间不足对话框
     */
    private fun showStorageFullDialog() {
        LogUtils.d("TemplateDetailActivity", "显示存储空间不足的错误对话框")
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.STORAGE_FULL,
            {
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击清理存储按钮")
                preCheckManager.openStorageSettings()
            },
            {
                // Retry runs the whole pre-check again instead of navigating directly.
                LogUtils.d("TemplateDetailActivity", "用户点击重试按钮")
                // 重试当前操作
                navigateToCreationProgressWithFace()
            }
        )
    }
    
    /**
     * 显示网络错误对话框
     */
    private fun showNetworkErrorDialog() {
        LogUtils.d("TemplateDetailActivity", "显示网络错误的错误对话框")
        preCheckManager.showErrorDialog(
            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
            {
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击网络设置按钮")
                preCheckManager.openNetworkSettings()
            },
            {
                // Retry runs the whole pre-check again instead of navigating directly.
                LogUtils.d("TemplateDetailActivity", "用户点击重试按钮")
                // 重试当前操作
                navigateToCreationProgressWithFace()
            }
        )
    }

}
