package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

/**
 * 模板详情页面
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {



    /** 当前模板详情 */

    var templateDetail: SzkjModuleRespAPPVO? = null

    /** 传递过来的模板类型 */
    private var templateType: Int = 3

    /** 模板ID */
    private var templateId: String = ""

    /** 模板标题 */
    private var templateTitle: String = "作品名称"

    /** 人脸库选中的人脸ID */
    private var selectedFaceId: String = ""

    /** 人脸库选中的人脸URL */
    private var selectedFaceUrl: String = ""

    /** 是否刚刚添加了新人脸（用于强制刷新人脸列表） */
    private var isJustAddedNewFace: Boolean = false

    /** 是否正在跳转到制作进度页面（防重复跳转） */
    private var isNavigatingToCreationProgress: Boolean = false

    /** 制作前置检测管理器 */
    private val preCheckManager = CreationPreCheckManager(this)

    /** 双人脸模式：左边人脸URL */
    private var leftFaceUrl: String = ""

    /** 双人脸模式：右边人脸URL */
    private var rightFaceUrl: String = ""

    /** 双人脸模式：左边人脸ID */
    var leftFaceId: String = ""

    /** 双人脸模式：右边人脸ID */
    var rightFaceId: String = ""

    // ================= 处理双人脸模式返回结果 =================

    /**
     * 处理双人脸模式返回的结果
     *
     * @param data 返回的Intent数据
     */
    private fun handleDualFaceModeResult(data: Intent) {
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val selectedSide = data.getStringExtra("current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d("TemplateDetailVestActivity", "双人脸模式返回结果：")
        LogUtils.d("TemplateDetailVestActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailVestActivity", "当前选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "人脸URL: $faceUrl")

        // Both the URL and the side are required. Missing extras became "" above, so a partial
        // result only logs an error.
        if (faceUrl.isNotEmpty() && selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailVestActivity", "=== 设置标志位 ===")
            LogUtils.d("TemplateDetailVestActivity", "设置前的isJustAddedNewFace: ${isJustAddedNewFace}")
            // Set before the add call, so the flag is already true while that call runs.
            isJustAddedNewFace = true
            LogUtils.d("TemplateDetailVestActivity", "设置后的isJustAddedNewFace: ${isJustAddedNewFace}")
            LogUtils.d("TemplateDetailVestActivity", "=== 标志位设置完成 ===")

            // 调用现有的添加图片到人脸库方法
            addImageToFaceLibraryAndFill(faceUrl, selectedSide)
        } else {
            LogUtils.e("TemplateDetailVestActivity", "双人脸模式返回结果数据不完整")
        }
    }

    /**
     * 显示图片验证失败的错误对话框
     */
    private fun showImageValidationErrorDialog(message: String) {
        LogUtils.d("TemplateDetailVestActivity", "显示图片验证失败的错误对话框")

        // 根据消息内容判断错误类型
        val errorType = when {
            // Chosen by substring match on the message text. Only "尺寸过小" maps to IMAGE_TOO_SMALL,
            // and every other message gets IMAGE_VALIDATION_ERROR.
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        // The too-small dialog is shown without the message text, while the other branch passes
        // the message through.
        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 图片尺寸过小错误
            ErrorDialog.show(this, errorType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户点击关闭按钮")
                }

                // Here the main action restarts creation and the secondary action starts the
                // camera. In the other dialog, only the secondary action does anything.
                override fun onMainActionClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户选择相册选择")
                    // 重新尝试相册选择
                    handleStartCreate()
                }

                override fun onSecondaryActionClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户选择去拍照")
                    // 重新尝试拍照
                    handleTakePhoto()
                }
            })
        } else {
            // 其他图片验证错误，显示具体消息
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户点击关闭按钮")
                }

                override fun onMainActionClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户点击确认按钮")
                }

                override fun onSecondaryActionClick() {
                    LogUtils.d("TemplateDetailVestActivity", "用户点击重试按钮")
                    // 重新尝试相机拍照
                    openCarmeDialog()
                }
            })
        }
    }

    /**
     * 显示未检测到人脸的错误对话框
     */
    private fun showNoFaceDetectedDialog() {
        ErrorDialog.show(this, ErrorDialog.ErrorType.NO_FACE_DETECTED, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                // 关闭按钮点击事件
            }

            // The main action opens the gallery and the secondary action opens the camera,
            // matching the too-small dialog's button roles.
            override fun onMainActionClick() {
                // 相册选择按钮点击事件
                handlePickFromGallery()
            }

            override fun onSecondaryActionClick() {
                // 去拍照按钮点击事件
                handleTakePhoto()
            }
        })
    }

    // ================= 制作前置检测方法 =================

    /**
     * 直接跳转到制作界面（静默检测，使用选中的人脸）
     */
    private fun navigateToCreationProgressWithFace() {
        LogUtils.d("TemplateDetailVestActivity", "直接跳转到制作界面（使用选中的人脸）")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailVestActivity", "左边人脸ID: $leftFaceId")
        LogUtils.d("TemplateDetailVestActivity", "右边人脸ID: $rightFaceId")

        // 执行预检测
        preCheckManager.startPreCheck(
            "",
            0,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    // 检测通过，直接跳转
                    performNavigateToCreationProgressWithFace()
                }

                override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                    LogUtils.e("TemplateDetailVestActivity", "检测失败: $errorType, $message")
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            // 存储空间不足
                            showStorageFullDialog()
                        }
                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            // 网络错误 - 使用Toast
                            showNetworkErrorDialog()
                        }
                        // IMAGE_TOO_SMALL and NO_FACE_DETECTED still continue to creation. Only
                        // STORAGE_FULL and NETWORK_ERROR stop here with a toast, and any other
                        // error type stops with nothing shown.
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            // 仅提示但不阻止制作 - 直接跳转
                            performNavigateToCreationProgressWithFace()
                        }
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            // 仅提示但不阻止制作 - 直接跳转
                            performNavigateToCreationProgressWithFace()
                        }
                        else -> {
                            // 静默处理其他错误
                        }
                    }
                }
            }
        )
    }

    /**
     * 执行跳转到制作进度页面（使用选中的人脸）
     */
    private fun performNavigateToCreationProgressWithFace() {
        // 防重复跳转：如果已经在跳转到制作中界面，忽略重复请求
        if (isNavigatingToCreationProgress) {
            LogUtils.w("TemplateDetailVestActivity", "已在跳转到制作中界面，忽略重复跳转请求")
            return
        }

        // Set before building the intent, so any second call is ignored while it stays true;
        // nothing in this method clears it.
        isNavigatingToCreationProgress = true

        // 核心联动逻辑：使用模板详情中的 faceNum
        val actualFaceNum = templateDetail?.faceNum ?: 0L
        var imgIds = ArrayList<Long>()

        // A faceNum above 1 selects dual-face mode, and a null template detail counts as 0, which
        // falls to single-face mode. IDs go in left-then-right order. Empty or non-numeric IDs are
        // dropped, so the list can hold 0, 1 or 2 entries; left "12" with right "" gives [12].
        if (actualFaceNum > 1) {
            if (leftFaceId.isNotEmpty()) {
                leftFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            LogUtils.d("TemplateDetailVestActivity", "双人脸模式，imgIds: $imgIds")
        } else {
            // 单人脸模式：使用选中的人脸ID
            if (selectedFaceId.isNotEmpty()) {
                selectedFaceId.toLongOrNull()?.let { imgIds.add(it) }
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：使用选中的人脸ID: $selectedFaceId")
            } else {
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：未选择人脸，imgIds为空")
            }
            LogUtils.d("TemplateDetailVestActivity", "单人脸模式，imgIds: $imgIds")
        }

        // 优化模板类型传递
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailVestActivity", "优化后的模板类型: $optimizedTemplateType")

        // 确定最终使用的图片URL（使用选中的人脸URL）
        val processingImageUrl = if (actualFaceNum > 1) {
            // 双人脸模式：使用左边人脸
            when {
                leftFaceUrl.isNotEmpty() -> leftFaceUrl
                rightFaceUrl.isNotEmpty() -> rightFaceUrl
                else -> selectedFaceUrl
            }
        } else {
            // 单人脸模式：使用选中的人脸
            selectedFaceUrl
        }

        LogUtils.d("TemplateDetailVestActivity", "=== 制作参数准备 ===")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: $actualFaceNum")
        LogUtils.d("TemplateDetailVestActivity", "左边人脸URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailVestActivity", "右边人脸URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中人脸URL: $selectedFaceUrl")
        LogUtils.d("TemplateDetailVestActivity", "最终使用的图片URL: $processingImageUrl")
        LogUtils.d("TemplateDetailVestActivity", "制作时间: ${templateDetail?.makeTime}")
        LogUtils.d("TemplateDetailVestActivity", "=== 制作参数准备结束 ===")

        // 处理视频URL（对于视频类型）
        var videoUrl = ""

        // Only a mapped type of 1 (type 2) fetches a video URL; every other type leaves it empty.
        if (optimizedTemplateType == 1) {
            // 视频类型：使用findBestVideoUrl方法获取真正的视频地址
            videoUrl = findBestVideoUrl(templateDetail)
        }
        LogUtils.d("TemplateDetailVestActivity", "模板类型: $optimizedTemplateType, 视频URL: $videoUrl")

        // 创建Intent并传递数据
        val intent = Intent(this, MFCCreationProgressVestActivity::class.java).apply {
            putExtra("processing_image_url", processingImageUrl)
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType)
            putExtra("is_using_face_library", true)
            // Stored as a long extra, as are make_time, resultcover_time and template_points. The
            // receiver must read these as longs, or it gets its default value.
            putExtra("face_num", actualFaceNum)
            // Always carries the single-face ID, even in dual-face mode, where img_ids holds the
            // left and right IDs.
            putExtra("face_id", selectedFaceId)
            putExtra("make_time", templateDetail?.makeTime ?: 0L)
            // Sent as a long array that may be empty when no ID was selected or parsed.
            putExtra("img_ids", imgIds.toLongArray())

            // 传递模板封面、视频、时间等信息
            putExtra("template_cover_url", templateDetail?.cover ?: "")
            // The key is left out when no video URL exists, so the receiver sees a missing extra
            // rather than an empty string.
            if (videoUrl.isNotEmpty()) {
                putExtra("template_video_url", videoUrl)
            }
            putExtra("resultcover_time", templateDetail?.resultcoverTime ?: 0L)

            // 💎 传递钻石相关参数给制作页面
            val pointsValue = templateDetail?.points ?: 0L
            putExtra("template_points", pointsValue)
            putExtra("is_free_template", templateDetail?.isFree ?: false)
        }

        startActivity(intent)
    }

    /**
     * 显示存储空间不足对话框
     */
    private fun showStorageFullDialog() {
        LogUtils.d("TemplateDetailVestActivity", "显示存储空间不足的错误对话框")
        ToastUtil.show(this@TemplateDetailVestActivity, "存储空间不足，请清理后再试")
    }

    /**
     * 显示网络错误对话框
     */
    private fun showNetworkErrorDialog() {
        LogUtils.d("TemplateDetailVestActivity", "显示网络错误对话框")
        ToastUtil.show(this@TemplateDetailVestActivity, "网络连接失败，请检查网络")
    }

    /**
     * 优化模板类型传递
     *
     * @return 优化后的模板类型
     */
    private fun getOptimizedTemplateType(): Int {
        // Mapping: type 1 gives 3 when moduleType is 1, 2 when moduleType is 2, and 3 otherwise.
        // Type 2 gives 1, type 3 gives 3, and any other type gives 3. With no template detail, the
        // stored templateType is used, which defaults to 3.
        return templateDetail?.let { detail ->
            LogUtils.d("TemplateDetailVestActivity", "=== 模板类型优化映射 ===")
            LogUtils.d("TemplateDetailVestActivity", "原始type: ${detail.type}")
            LogUtils.d("TemplateDetailVestActivity", "原始moduleType: ${detail.moduleType}")

            val optimizedType = when (detail.type) {
                1L -> when (detail.moduleType) {
                    1L -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 模板类型 -> 单图模式")
                        3  // 单图模式
                    }
                    2L -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 合集类型 -> 多图模式")
                        2  // 多图模式
                    }
                    else -> {
                        LogUtils.d("TemplateDetailVestActivity", "图片类型 + 未知moduleType -> 默认单图模式")
                        3  // 默认为单图模式
                    }
                }
                2L -> {
                    LogUtils.d("TemplateDetailVestActivity", "视频类型 -> 视频模式")
                    1  // 视频模式
                }
                3L -> {
                    LogUtils.d("TemplateDetailVestActivity", "玩法类型 -> 玩法模式")
                    3  // 玩法模式
                }
                else -> {
                    LogUtils.d("TemplateDetailVestActivity", "未知类型 -> 默认单图模式")
                    3  // 默认为单图模式
                }
            }

            LogUtils.d("TemplateDetailVestActivity", "优化后的类型: $optimizedType")
            LogUtils.d("TemplateDetailVestActivity", "=== 模板类型优化映射结束 ===")

            optimizedType
        } ?: run {
            LogUtils.w("TemplateDetailVestActivity", "模板详情数据为空，使用原始templateType: $templateType")
            templateType // 如果templateDetail为空，使用原始值
        }
    }

    // ================= 工具方法 =================
    /**
     * 判断URL是否为视频地址
     * @param url 需要判断的URL
     * @return Boolean true表示是视频地址，false表示不是
     */
    private fun isVideoUrl(url: String): Boolean {
        // This is a case-insensitive substring test anywhere in the URL, not a suffix check, so
        // "clip.MP4?t=1" and "a.mov.jpg" both return true.
        return url.contains(".mp4", ignoreCase = true) ||
            url.contains(".webm", ignoreCase = true) ||
            url.contains(".avi", ignoreCase = true) ||
            url.contains(".mov", ignoreCase = true) ||
            url.contains(".mkv", ignoreCase = true)
    }

}
