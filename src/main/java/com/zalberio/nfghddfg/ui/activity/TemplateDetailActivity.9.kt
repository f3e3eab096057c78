package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.net.Uri
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.HarmonyOSCompatUtils
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOErrorHandler
import com.zalberio.nfghddfg.utils.OPPOImageValidationUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.ToastUtil
import java.io.File

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {

    private var currentPhotoFile: File? = null

    private var templateDetail: SzkjModuleRespAPPVO? = null
    /**
     * This value holds until it is replaced. getOptimizedTemplateType decides the type that is
     * actually sent.
     */
    private var templateType: Int = 3
    private var templateId: String = ""
    private var templateTitle: String = "作品名称" // 默认标题
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""

    // 预检查管理器
    private val preCheckManager: CreationPreCheckManager = CreationPreCheckManager(this)

    // 防重复跳转标志
    private var isNavigatingToCreationProgress = false

    // 双人模板相关变量
    private var selectedSide: String = "left"
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    private var leftFaceId: String = ""
    private var rightFaceId: String = ""

    /**
     * 处理鸿蒙2.0照片查找
     */
    private fun handleHarmony2PhotoSearch() {
        try {
            LogUtils.d("TemplateDetailActivity", "开始鸿蒙2.0照片文件查找")

            val foundPhotoFile = HarmonyOSCompatUtils.findHarmony2PhotoFile(this, "JPEG_")

            if (foundPhotoFile != null) {
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0找到照片文件，继续处理")
                // The file is stored before validation, so it stays set even when validation or
                // processing fails below.
                currentPhotoFile = foundPhotoFile

                // OPPO验证 + HarmonyOS处理 + 跳转到PhotoSelectionActivity
                LogUtils.d("TemplateDetailActivity", "=== 鸿蒙2.0照片文件处理 ===")

                // OPPO设备图片验证
                val oppoValidationResult = OPPOImageValidationUtils.validateOPPOImageFile(this, foundPhotoFile.absolutePath)
                if (!oppoValidationResult.isValid) {
                    LogUtils.e("TemplateDetailActivity", "OPPO图片验证失败: ${oppoValidationResult.message}")
                    OPPOErrorHandler.showOPPOImageValidationError(this, oppoValidationResult.message)
                    // The error handler shows the message itself. Returning here skips HarmonyOS
                    // processing and navigation.
                    return
                }

                // HarmonyOS设备特殊处理
                val harmonyOSResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(foundPhotoFile))
                if (harmonyOSResult.success) {
                    // HarmonyOS处理成功，继续处理
                    val finalUri = harmonyOSResult.finalUri ?: Uri.fromFile(foundPhotoFile)
                    LogUtils.d("TemplateDetailActivity", "鸿蒙2.0照片处理成功: ${harmonyOSResult.message}")
                    navigateToPhotoSelection(finalUri)
                } else {
                    // HarmonyOS处理失败
                    LogUtils.e("TemplateDetailActivity", "鸿蒙2.0照片处理失败: ${harmonyOSResult.message}")
                    ToastUtil.show(this, "照片处理失败: ${harmonyOSResult.message}")
                }
            } else {
                // 未找到照片文件
                LogUtils.w("TemplateDetailActivity", "鸿蒙2.0未找到照片文件")
                ToastUtil.show(this, "未找到照片文件，请重试拍照")
            }
        } catch (e: Exception) {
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

        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailActivity", "优化后的模板类型: $optimizedTemplateType")
        var templateVideoUrl = ""
        // Only type 1 looks for a video URL. If no URL is found, the value stays empty and the
        // extra below is left out.
        if (optimizedTemplateType == 1) { // VIDEO_TEMPLATE
            val bestVideoUrl = findBestVideoUrl(templateDetail)
            if (bestVideoUrl.isNotEmpty()) {
                templateVideoUrl = bestVideoUrl
            }
        }
        LogUtils.d("TemplateDetailActivity", "跳转到PhotoSelectionActivity，模板类型: $optimizedTemplateType, 视频URL: $templateVideoUrl")

        // 跳转到图片选择展示页面
        val intent = android.content.Intent(this, MFCPhotoSelectionActivity::class.java).apply {
            putExtra("image_uri", imageUri.toString())
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType)
            // face_num is always put as a Long, so receivers must read it with getLongExtra.
            putExtra("face_num", templateDetail?.faceNum ?: 0L)
            putExtra("template_cover_url", templateDetail?.cover ?: "")
            // 添加模板制作时间
            putExtra("make_time", templateDetail?.makeTime ?: 0L)
            // 添加模板积分
            putExtra("template_points", templateDetail?.points ?: 0L)
            // 添加是否为免费模板标识
            putExtra("is_free_template", templateDetail?.isFree ?: false)
            // The key is omitted rather than sent empty, so the receiver sees it as absent.
            if (!templateVideoUrl.isNullOrEmpty()) {
                putExtra("template_video_url", templateVideoUrl) // 视频URL传递
            }

            // 双人模板：传递左右人脸的选择状态
            templateDetail?.let { template ->
                val faceNum = template.faceNum ?: 0L
                // The dual-face extras are added only for two or more faces. Single-face receivers
                // never get these keys.
                if (faceNum > 1) {
                    putExtra("is_dual_face_mode", true)
                    putExtra("current_selected_side", selectedSide)
                    putExtra("left_face_id", leftFaceId)
                    putExtra("right_face_id", rightFaceId)
                }
            }
        }
        // The result comes back through onActivityResult with request code 1001.
        startActivityForResult(intent, 1001)
    }

    /**
     * 跳转到制作界面（使用人脸库，不需要用户拍照）
     * 直接使用选中的人脸ID和URL进行制作
     */
    private fun navigateToCreationProgressWithFace() {
        LogUtils.d("TemplateDetailActivity", "直接跳转到制作界面（使用选中的人脸）")
        LogUtils.d("TemplateDetailActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailActivity", "人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId")

        // 先进行检测
        preCheckManager.startPreCheck("", 0, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                // 检测通过，执行跳转
                performNavigateToCreationProgressWithFace()
            }

            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e("TemplateDetailActivity", "检测失败: $errorType, $message")
                // Only storage and network failures show a dialog. IMAGE_TOO_SMALL and
                // NO_FACE_DETECTED still navigate. Any other error type stops here after the log
                // and gives the user no feedback.
                when (errorType) {
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> showStorageFullDialog()
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> showNetworkErrorDialog()
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        // 图片过小，但继续流程，不阻断
                        performNavigateToCreationProgressWithFace()
                    }
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        // 未检测到人脸，但可以继续使用人脸库的图片
                        performNavigateToCreationProgressWithFace()
                    }
                    else -> {
                        // 其他错误不处理
                    }
                }
            }
        })
    }

    /**
     * 执行跳转到制作界面（使用人脸库）
     */
    private fun performNavigateToCreationProgressWithFace() {
        // 检查是否已经在跳转中，防止重复跳转
        if (isNavigatingToCreationProgress) {
            LogUtils.w("TemplateDetailActivity", "已在跳转到制作中界面，忽略重复跳转请求")
            return
        }

        // The flag is set before any extras are built. Once set, every later call returns at the
        // check above, including calls from a retry or a second precheck callback, until something
        // clears it.
        isNavigatingToCreationProgress = true

        // 获取人脸数量
        val faceNum = templateDetail?.faceNum ?: 0L

        // 构建imgIds数组（转换为Long类型）
        val imgIdsList = mutableListOf<Long>()

        // A null faceNum counts as 0, so only templates with two or more faces take the dual
        // branch. Ids that are empty or not numeric are skipped without notice. For example, left
        // "123" and right "" give imgIds [123], so the array can hold 0, 1 or 2 entries.
        if (faceNum > 1) {
            // 双人模式：传入左右人脸ID
            if (leftFaceId.isNotEmpty()) {
                leftFaceId.toLongOrNull()?.let { imgIdsList.add(it) }
            }
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIdsList.add(it) }
            }
            LogUtils.d("TemplateDetailActivity", "双人脸模式，imgIds: $imgIdsList")
        } else {
            // 单人脸模式：只传入选中的人脸ID
            if (selectedFaceId.isNotEmpty()) {
                selectedFaceId.toLongOrNull()?.let { imgIdsList.add(it) }
                LogUtils.d("TemplateDetailActivity", "单人脸模式：使用选中的人脸ID: $selectedFaceId")
            } else {
                LogUtils.d("TemplateDetailActivity", "单人脸模式：未选择人脸，imgIds为空")
            }
            LogUtils.d("TemplateDetailActivity", "单人脸模式，imgIds: $imgIdsList")
        }

        // 添加类型优化逻辑
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailActivity", "优化后的模板类型: $optimizedTemplateType")

        // 确定使用哪个图片URL作为兜底图片
        val optimizedImageUrl = if (faceNum > 1) {
            // 双人模式：优先左边人脸URL，其次右边人脸URL，最后选中的人脸URL
            if (leftFaceUrl.isNotEmpty()) {
                leftFaceUrl
            } else if (rightFaceUrl.isNotEmpty()) {
                rightFaceUrl
            } else {
                selectedFaceUrl
            }
        } else {
            // 单人模式：使用选中的人脸URL作为兜底图片
            selectedFaceUrl
        }

        // 详细的参数日志（包含两张图片信息）
        LogUtils.d("TemplateDetailActivity", "=== 制作参数准备 ===")
        LogUtils.d("TemplateDetailActivity", "人脸数量: $faceNum")
        LogUtils.d("TemplateDetailActivity", "左边人脸URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailActivity", "选中人脸URL: $selectedFaceUrl")
        LogUtils.d("TemplateDetailActivity", "最终使用的图片URL: $optimizedImageUrl")
        LogUtils.d("TemplateDetailActivity", "制作时间: ${templateDetail?.makeTime}")
        LogUtils.d("TemplateDetailActivity", "=== 制作参数准备结束 ===")

        var templateVideoUrl = ""
        if (optimizedTemplateType == 1) { // VIDEO_TEMPLATE
            val bestVideoUrl = findBestVideoUrl(templateDetail)
            if (bestVideoUrl.isNotEmpty()) {
                templateVideoUrl = bestVideoUrl
            }
        }
        LogUtils.d("TemplateDetailActivity", "模板类型: $optimizedTemplateType, 视频URL: $templateVideoUrl")

        // 根据是否审核模式跳转到相应的创作界面
        val isReviewMode = PayPopManager.getInstance().viewType == 0
        LogUtils.d("TemplateDetailActivity", "是否审核模式: $isReviewMode")
        val intent = if (isReviewMode) {
            // 审核模式：跳转到Vest版本
            Intent(this, MFCCreationProgressVestActivity::class.java)
        } else {
            // 正常模式：跳转到普通版本
            Intent(this, MFCCreationProgressActivity::class.java)
        }
        intent.apply {
            // 使用优化后的图片URL作为处理图片
            putExtra("processing_image_url", optimizedImageUrl)
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType)
            // 标记使用人脸库
            putExtra("is_using_face_library", true)
            // 传入人脸信息
            putExtra("face_num", faceNum)
            // face_id is sent in dual mode as well, even though imgIds there comes from the left
            // and right ids.
            putExtra("face_id", selectedFaceId)  // 选中的人脸ID
            // 传入制作时间
            putExtra("make_time", templateDetail?.makeTime ?: 0L)
            // 传入imgIds数组（Long类型）
            putExtra("img_ids", imgIdsList.toLongArray())
            // 模板封面地址
            putExtra("template_cover_url", templateDetail?.cover ?: "")
            if (!templateVideoUrl.isNullOrEmpty()) {
                putExtra("template_video_url", templateVideoUrl) // 添加视频URL参数
            }
            // 添加视频ResultTime参数
            putExtra("resultcover_time", templateDetail?.resultcoverTime ?: 0L)
            // 传入模板积分
            putExtra("template_points", templateDetail?.points ?: 0L)
            // 传入是否为免费模板标识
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
                LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
                // 关闭对话框时无需额外处理
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击清理存储按钮")
                preCheckManager.openStorageSettings()
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击重试按钮")
                // 重试时再次进行检测并尝试跳转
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
                LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
                // 关闭对话框时无需额外处理
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击网络设置按钮")
                preCheckManager.openNetworkSettings()
            },
            {
                LogUtils.d("TemplateDetailActivity", "用户点击重试按钮")
                // 重试时再次进行检测并尝试跳转
                navigateToCreationProgressWithFace()
            }
        )
    }
}
