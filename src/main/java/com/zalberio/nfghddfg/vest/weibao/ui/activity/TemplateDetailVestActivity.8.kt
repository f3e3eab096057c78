package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {

    companion object {
        private const val TAG = "TemplateDetailVestActivity"
    }

    var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateId: String = ""
    private var templateTitle: String = "作品名称"
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    /**
     * These hold numeric ids as strings. An empty value means that side is not filled and adds
     * nothing to imgIds.
     */
    var leftFaceId: String = ""
    var rightFaceId: String = ""

    // 标志位，表示刚添加了新人脸
    private var isJustAddedNewFace = false

    // 制作前检查管理器实例
    private val preCheckManager = CreationPreCheckManager(this)

    private fun handleSingleFaceModeResult(data: Intent) {
        LogUtils.d(TAG, "=== 处理单人脸模式返回结果 ===")

        // A missing extra becomes "", which the empty check below treats the same as incomplete
        // data.
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d(TAG, "选择的图片路径: $selectedImagePath")
        LogUtils.d(TAG, "人脸URL: $faceUrl")

        if (faceUrl.isNotEmpty()) {
            // 设置标志位，表示这是刚添加的新人脸
            LogUtils.d(TAG, "单人脸模式：设置标志位")
            // The flag is set before the add-and-fill call, so it is already true while that step
            // runs.
            isJustAddedNewFace = true

            // 将图片添加到人脸库并填充当前切片
            addImageToFaceLibraryAndFill(faceUrl, "single")
        } else {
            LogUtils.e(TAG, "单人脸模式返回结果数据不完整")
        }
    }

    private fun handleDualFaceModeResult(data: Intent) {
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val currentSide = data.getStringExtra(
            "current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d(TAG, "双人脸模式返回结果：")
        LogUtils.d(TAG, "选择的图片路径: $selectedImagePath")
        LogUtils.d(TAG, "当前选中边: $currentSide")
        LogUtils.d(TAG, "人脸URL: $faceUrl")

        // Dual mode needs both a URL and a side. The side string is passed through as the fill
        // target, while single mode passes "single".
        if (faceUrl.isNotEmpty() && currentSide.isNotEmpty()) {
            // 设置标志位，表示这是刚添加的新人脸
            LogUtils.d(TAG, "=== 设置标志位 ===")
            LogUtils.d(TAG, "设置前的isJustAddedNewFace: $isJustAddedNewFace")
            // The flag is set before the add-and-fill call, so it is already true while that step
            // runs.
            isJustAddedNewFace = true
            LogUtils.d(TAG, "设置后的isJustAddedNewFace: $isJustAddedNewFace")
            LogUtils.d(TAG, "=== 标志位设置完成 ===")

            // 将图片添加到人脸库并填充对应的切片
            addImageToFaceLibraryAndFill(faceUrl, currentSide)
        } else {
            LogUtils.e(TAG, "双人脸模式返回结果数据不完整")
        }
    }

    /**
     * 根据类型显示错误提示对话框
     */
    private fun showImageValidationErrorDialog( message: String) {
        LogUtils.d(TAG, "显示图片验证失败的错误对话框")
        // Only a message containing "尺寸过小" gets IMAGE_TOO_SMALL. Every other message, matched or
        // not, gets IMAGE_VALIDATION_ERROR.
        val errorType = when {
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        // The too-small overload gets no message text, so only the dialog's built-in wording for
        // that type is shown.
        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 使用带回调的方法，因为需要用户选择
            ErrorDialog.show(
                this,
                errorType,
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户选择相册选择")
                        // 自动打开相册选择
                        handleStartCreate()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户选择去拍照")
                        // 自动打开相机拍照
                        handleTakePhoto()
                    }

                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击关闭按钮")
                    }
                }
            )
        } else {
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户点击确认按钮")
                    // 确认按钮，不需要特殊处理
                }

                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户点击重试按钮")
                    // 重试按钮，自动打开选择方式
                    openCarmeDialog()
                }

                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                    // 关闭按钮，不需要特殊处理
                }
            })
        }
    }

    /**
     * 显示没有检测到人脸对话框
     */
    private fun showNoFaceDetectedDialog() {
        ErrorDialog.show(
            this,
            ErrorDialog.ErrorType.NO_FACE_DETECTED,
            object : ErrorDialog.OnErrorDialogClickListener {
                override fun onMainActionClick() {
                    // 重新选择 - 打开相册重新选择
                    handlePickFromGallery()
                }

                override fun onSecondaryActionClick() {
                    // 直接拍照 - 打开相机拍照
                    handleTakePhoto()
                }

                override fun onCloseClick() {
                    // 关闭对话框，不执行任何操作
                }
            }
        )
    }

    /**
     * 直接跳转到制作界面（使用选中的人脸）
     */
    private fun navigateToCreationProgressWithFace() {
        LogUtils.d(TAG, "直接跳转到制作界面（使用选中的人脸）")
        LogUtils.d(TAG, "模板ID: $templateId")
        LogUtils.d(TAG, "模板标题: $templateTitle")
        LogUtils.d(TAG, "人脸数量: ${templateDetail?.getFaceNum()}")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId")

        // 执行数据验证
        preCheckManager.startPreCheck("", 0,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    performNavigateToCreationProgressWithFace()
                }

                override fun onPreCheckFailed(
                    errorType: CreationPreCheckManager.ErrorType,
                    message: String
                ) {
                    LogUtils.e(TAG,"检测失败: $errorType, $message")
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            showStorageFullDialog()
                        }
                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            showNetworkErrorDialog()
                        }
                        // Only storage and network failures stop here. A too-small image or no
                        // detected face still goes on to the creation screen, and any other error
                        // type does nothing.
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            performNavigateToCreationProgressWithFace()
                        }
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            performNavigateToCreationProgressWithFace()
                        }
                    else -> {
                        // 其他错误类型，不需要跳转
                    }
                    }
                }
            })
    }

    /**
     * 执行跳转到制作界面（使用选中的人脸）
     * 防重复跳转机制：如果已经在跳转过程中，直接返回
     */
    private fun performNavigateToCreationProgressWithFace() {
        // 防重复跳转机制：检查是否已经在跳转过程中
        if (isNavigatingToCreationProgress) {
            LogUtils.w(TAG, "已在跳转到制作中界面，忽略重复跳转请求")
            return
        }

        // 设置跳转标志位，防止重复跳转
        isNavigatingToCreationProgress = true

        // A null templateDetail gives faceNum 0, and the extras below fall back to "", 0L or
        // false.
        val faceNum = templateDetail?.getFaceNum() ?: 0L

        // 获取人脸ID列表
        val imgIds = mutableListOf<Long>()

        // 根据模式设置不同的 imgIds
        if (faceNum > 1L) {
            // 双人脸模式，imgIds 为左右切片对应的 faceId
            if (leftFaceId.isNotEmpty()) {
                // Ids that do not parse as Long are dropped without notice, so imgIds may hold
                // zero, one or two entries. For example, left "12" and right "" give [12].
                leftFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            LogUtils.d(TAG, "双人脸模式，imgIds: $imgIds")
        } else {
            // 单人脸模式，imgIds 为选中的人脸ID
            if (selectedFaceId.isNotEmpty()) {
                selectedFaceId.toLongOrNull()?.let { imgIds.add(it) }
                LogUtils.d(TAG, "单人脸模式：使用选中的人脸ID: $selectedFaceId")
            } else {
                LogUtils.d(TAG, "单人脸模式：未选择人脸，imgIds为空")
            }
            LogUtils.d(TAG, "单人脸模式，imgIds: $imgIds")
        }

        // 获取优化后的模板类型
        val templateType = getOptimizedTemplateType()
        LogUtils.d(TAG, "优化后的模板类型: $templateType")

        // 获取图片URL，根据人脸数量选择合适的URL
        val imageUrl = if (faceNum > 1L) {
            // 双人脸模式：优先使用左边的图片，其次使用右边的图片
            if (leftFaceUrl.isNotEmpty()) {
                leftFaceUrl
            } else if (rightFaceUrl.isNotEmpty()) {
                rightFaceUrl
            } else {
                // 如果左边和右边都为空，使用选中的人脸图片
                selectedFaceUrl
            }
        } else {
            // 单人脸模式，使用选中的人脸图片
            selectedFaceUrl
        }

        LogUtils.d(TAG, "=== 制作参数准备 ===")
        LogUtils.d(TAG, "人脸数量: $faceNum")
        LogUtils.d(TAG, "左边人脸URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸URL: $rightFaceUrl")
        LogUtils.d(TAG, "选中人脸URL: $selectedFaceUrl")
        LogUtils.d(TAG, "最终使用的图片URL: $imageUrl")
        LogUtils.d(TAG, "制作时间: ${templateDetail?.getMakeTime()}")
        LogUtils.d(TAG, "=== 制作参数准备结束 ===")

        // 如果是视频类型（templateType=1），需要获取视频URL
        var videoUrl = ""
        // A video URL is looked up only when the template type is 1.
        if (templateType == 1) {
            videoUrl = findBestVideoUrl(templateDetail)
        }

        LogUtils.d(TAG, "模板类型: $templateType, 视频URL: $videoUrl")

        // 直接跳转到制作中页面
        val progressIntent = Intent(this, QWACreationProgressVestActivity::class.java)
        progressIntent.putExtra("processing_image_url", imageUrl)
        progressIntent.putExtra("template_id", templateId)
        progressIntent.putExtra("template_title", templateTitle)
        progressIntent.putExtra("template_type", templateType)
        progressIntent.putExtra("is_using_face_library", true)
        // faceNum is a Long here, so the receiver has to read it with getLongExtra. getIntExtra
        // would return its default.
        progressIntent.putExtra("face_num", faceNum)
        // This always sends selectedFaceId, even in dual mode, where the ids travel in img_ids.
        progressIntent.putExtra("face_id", selectedFaceId)
        progressIntent.putExtra(
            "make_time", templateDetail?.getMakeTime() ?: 0L
        )

        // 传递 imgIds 数组
        progressIntent.putExtra(
            "img_ids", imgIds.toLongArray()
        )

        // 传递封面图片URL和视频URL
        progressIntent.putExtra(
            "template_cover_url", templateDetail?.cover ?: ""
        )
        // The video extra is left out rather than sent as "", so the receiver sees a missing key
        // for non-video templates.
        if (videoUrl.isNotEmpty()) {
            progressIntent.putExtra(
                "template_video_url", videoUrl
            )
        }

        progressIntent.putExtra(
            "resultcover_time",
            templateDetail?.getResultcoverTime() ?: 0L
        )
        progressIntent.putExtra(
            "template_points", templateDetail?.getPoints() ?: 0L
        )
        progressIntent.putExtra("is_free_template", templateDetail?.isFree ?: false)

        startActivity(progressIntent)
    }

    /**
     * 显示存储空间不足对话框
     */
    private fun showStorageFullDialog() {
        LogUtils.d(TAG, "显示存储空间不足的错误对话框")

        // 使用 ToastUtil 显示提示
        ToastUtil.show(this, "存储空间不足，请清理后再试")
    }

    private fun showNetworkErrorDialog() {
        LogUtils.d(TAG, "显示网络错误对话框")

        // 使用 ToastUtil 显示提示
        ToastUtil.show(this, "网络连接失败，请检查网络")
    }

  
    // 添加一个标志位，防止重复跳转到制作中界面
    private var isNavigatingToCreationProgress = false
}
