package com.zalberio.nfghddfg.ui.activity

import android.content.Context
import android.net.Uri
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.CreationPreCheckManager.ErrorType
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import java.io.File
import java.io.FileOutputStream

class VestEightActivity :
    BaseActivity<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {
    private val publicRepository = PublicRepository()
    private var selectedImagePath: String? = null
    var TAG = "VestEightActivity"
    private val permissionManager: XPermissionManager = XPermissionManager.getInstance()

    val preCheckManager = CreationPreCheckManager(this)

    /**
     * 获取人脸URL并跳转
     */
    private fun getFaceUrlAndNavigate(module: SzkjModuleRespAPPVO, faceId: Long) {
        LogUtils.d(TAG, "=== 获取人脸URL并跳转 ===")
        LogUtils.d(TAG, "人脸ID: $faceId")

        // 调用公共接口获取人脸列表，找到对应的URL
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            // Every branch below, including onError, still navigates with faceId. The URL falls
            // back to "" when the list is null or empty, has no entry with this id, or that
            // entry's url is null, so creation never stops on this lookup.
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                if (data != null && data.isNotEmpty()) {
                    val faceData = data.find { it.id == faceId }
                    if (faceData != null && faceData.url != null) {
                        val faceImageUrl = faceData.url
                        LogUtils.d(TAG, "找到匹配的人脸，ID: ${faceData.id}, URL: $faceImageUrl")

                        // 使用找到的人脸URL跳转
                        navigateToCreationProgressWithFace(module, faceId, faceImageUrl!!)
                    } else {
                        LogUtils.w(TAG, "未找到匹配的人脸URL，使用空URL")
                        navigateToCreationProgressWithFace(module, faceId, "")
                    }
                } else {
                    LogUtils.w(TAG, "人脸库列表为空，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                // 即使获取失败，也使用空URL跳转
                navigateToCreationProgressWithFace(module, faceId, "")
            }
        })
    }

    /**
     * 跳转到制作进度界面（从人脸库选择）
     */
    private fun navigateToCreationProgressWithFace(
        module: SzkjModuleRespAPPVO,
        faceId: Long,
        faceImageUrl: String
    ) {
        LogUtils.d(TAG, "在当前页面开始制作（人脸库制作模式）")
        LogUtils.d(TAG, "模板ID: ${module.id}, 人脸ID: $faceId, 人脸图片URL: $faceImageUrl")

        // 确定模板类型
        val templateType = when {
            // This mapping is repeated in three methods and must stay identical in all of them.
            // Type 2 gives 1, type 1 with moduleType 2 gives 2, and anything else gives 3,
            // including type 1 with any other moduleType.
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }

        // 使用人脸库进行制作
        val imgIds = listOf(faceId)  // 使用人脸库图片ID

        // 显示制作中蒙版
        showCreatingMask()

        // 在当前Activity中启动模块创建流程
        // 使用人脸库
        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = true,
            faceId = faceId,
            imgIds = imgIds,
            localImagePath = ""
        )
    }

    /**
     * 验证图片并进行后续处理
     */
    private fun validateAndProceedWithCreation(
        module: SzkjModuleRespAPPVO,
        imagePath: String,
        imageUri: Uri
    ) {
        LogUtils.d(TAG, "=== 开始图片验证和制作流程 ===")

        // 步骤1：图片验证
        val context: Context = this // 显式指定Context
        // Validation runs on the original URI before any processing. A failure shows the dialog
        // and returns, so a rejected image is never processed.
        val validationResult = OPPOXFindImageValidator.validateImage(context, imageUri)

        if (!validationResult.isValid) {
            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }

        // 步骤2：图片预处理
        val processingResult = HarmonyOSImageProcessor.processHarmonyOSImage(context, imageUri)

        if (!processingResult.success) {
            LogUtils.e(TAG, "图片处理失败: ${processingResult.message}")
            showImageValidationErrorDialog(processingResult.message)
            return
        }

        // 使用处理后的图片URI
        val finalImageUri = processingResult.finalUri ?: imageUri
        // 传入路径为空时，通过URI获取本地路径
        var finalImagePath = if (imagePath.isEmpty()) {
            // Later steps use the processed URI when the processor returned one, otherwise the
            // original. A non-empty imagePath from the caller is kept as it is, even when
            // processing produced a new URI.
            permissionManager.getImagePath(context, finalImageUri)
        } else {
            imagePath
        }

        // 如果前面没获取到路径，再用压缩后的兜底
        if (finalImagePath.isNullOrEmpty()) {
            // The path is resolved in this order: the caller's path, a lookup from the URI, the
            // processor's compressed path, then a copy written to cacheDir. Each step runs only
            // when the previous ones left the path null or empty.
            finalImagePath = processingResult.compressedPath
            LogUtils.d(TAG, "使用压缩后的图片路径: $finalImagePath")
        }

        // 最终兜底
        if (finalImagePath.isNullOrEmpty()) {
            // If openInputStream returns null or throws, the path stays empty and the check below
            // stops with a toast.
            try {
                val inputStream = contentResolver.openInputStream(finalImageUri)
                inputStream?.use { input ->
                    val tempFile = File.createTempFile("final_image_", ".jpg", cacheDir)
                    FileOutputStream(tempFile).use { fos ->
                        input.copyTo(fos)
                    }
                    finalImagePath = tempFile.absolutePath
                    LogUtils.d(TAG, "创建最终临时文件: $finalImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建最终临时文件失败: ${e.message}")
            }
        }

        // 确保路径不为null
        val finalPath = finalImagePath ?: ""

        // 检查路径是否有效
        if (finalPath.isEmpty()) {
            LogUtils.e(TAG, "无法获取最终图片路径")
            ToastUtil.show(context, "无法获取图片路径，请重试")
            return
        }

        LogUtils.d(TAG, "图片验证通过，最终图片路径: $finalPath，开始预检测")

        // 确定模板类型
        val templateType = when {
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }

        // 使用公共方法进行预检测
        preCheckManager.startPreCheck(
            finalPath,
            templateType,
            object : CreationPreCheckManager.PreCheckCallback {
                // The callback uses the finalPath and finalImageUri resolved before the precheck
                // started.
                override fun onPreCheckSuccess() {
                    LogUtils.d(TAG, "预检测通过，跳转到制作界面")
                    navigateToCreationProgress(module, finalImageUri, finalPath)
                }

                override fun onPreCheckFailed(errorType: ErrorType, message: String) {
                    LogUtils.e(TAG, "预检测失败: $errorType, $message")
                    // Only these four error types show a dialog. Any other type is only logged.
                    when (errorType) {
                        ErrorType.IMAGE_TOO_SMALL -> {
                            ErrorDialog.show(
                                this@VestEightActivity,
                                ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                                object : ErrorDialog.OnErrorDialogClickListener {
                                    override fun onConfirm() {
                                    }
                                }
                            )
                        }

                        ErrorType.NO_FACE_DETECTED -> {
                            ErrorDialog.show(
                                this@VestEightActivity,
                                ErrorDialog.ErrorType.NO_FACE_DETECTED,
                                object : ErrorDialog.OnErrorDialogClickListener {
                                    override fun onConfirm() {
                                    }
                                }
                            )
                        }

                        ErrorType.STORAGE_FULL -> {
                            ErrorDialog.show(
                                this@VestEightActivity,
                                ErrorDialog.ErrorType.STORAGE_FULL
                            )
                        }

                        ErrorType.NETWORK_ERROR -> {
                            ErrorDialog.show(
                                this@VestEightActivity,
                                ErrorDialog.ErrorType.NETWORK_ERROR
                            )
                        }

                        else -> {
                        }
                    }
                }
            }
        )
    }

    /**
     * 在当前Activity中进行图片制作
     */
    private fun navigateToCreationProgress(
        module: SzkjModuleRespAPPVO,
        imageUri: Uri,
        imagePath: String
    ) {
        LogUtils.d(TAG, "跳转到制作界面")
        LogUtils.d(TAG, "模板ID: ${module.id}, 模板标题: ${module.name}")
        // 确定模板类型
        val templateType = when {
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }

        LogUtils.d(TAG, "准备跳转到制作界面")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "图片URI: $imageUri")

        // 获取本地图片路径
        var finalImagePath = if (imagePath.isEmpty() || imagePath.startsWith("http")) {
            // 如果是网络URL，使用 imageUri 获取本地路径
            permissionManager.getImagePath(this, imageUri) ?: ""
        } else {
            // This branch is reached only for a non-empty path that does not start with "http".
            // Empty paths and paths starting with "http" are looked up from imageUri instead.
            imagePath
        }

        // 如果仍然为空，检查是否有 selectedImagePath
        if (finalImagePath.isEmpty() && selectedImagePath?.isNotEmpty() == true) {
            // selectedImagePath is used only when the imagePath or imageUri lookup above gave
            // nothing.
            finalImagePath = selectedImagePath!!
            LogUtils.d(TAG, "使用selectedImagePath: $finalImagePath")
        }

        // 如果还是为空，尝试通过 ContentResolver 获取
        if (finalImagePath.isEmpty()) {
            // A copy in cacheDir is the last resort. A null stream or an exception leaves the path
            // empty, and the method then returns with a toast.
            try {
                val inputStream = contentResolver.openInputStream(imageUri)
                inputStream?.use { input ->
                    val tempFile = File.createTempFile("creation_image_", ".jpg", cacheDir)
                    FileOutputStream(tempFile).use { fos ->
                        input.copyTo(fos)
                    }
                    finalImagePath = tempFile.absolutePath
                    LogUtils.d(TAG, "创建临时文件: $finalImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
            }
        }

        // 如果最终还是没有图片路径，提示用户
        if (finalImagePath.isEmpty()) {
            LogUtils.e(TAG, "无法获取图片路径，无法开始制作")
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片")
            return
        }

        LogUtils.d(TAG, "最终使用的本地图片路径: $finalImagePath")

        // 检查文件是否存在
        val file = File(finalImagePath)
        // Existence is checked before showCreatingMask, so a missing file returns without the mask
        // ever being shown.
        if (!file.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $finalImagePath")
            ToastUtil.show(this, "图片文件不存在，请重新选择图片")
            return
        }

        // 显示制作中蒙版
        showCreatingMask()

        // 在当前Activity中直接启动模块创建流程
        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = false,
            faceId = 0L,
            imgIds = emptyList(),
            localImagePath = finalImagePath
        )

    }

}
