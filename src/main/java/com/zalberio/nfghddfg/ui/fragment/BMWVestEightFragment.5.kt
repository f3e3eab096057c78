package com.zalberio.nfghddfg.ui.fragment

import android.net.Uri
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager

/**
 * Hosts two ways to start a creation: from a saved face (face library mode) or from a picked local
 * image. Both show the creating mask, then call startModuleCreationInCurrentActivity.
 */
class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {

    private val permissionManager = XPermissionManager.getInstance()
    private val publicRepository = PublicRepository()
    private var selectedImagePath: String? = null
    /**
     * Must be assigned before validateAndProceedWithCreation runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preCheckManager: CreationPreCheckManager

    /**
     * 获取人脸URL并跳转到创作界面
     */
    private fun getFaceUrlAndNavigate(module: SzkjModuleRespAPPVO, faceId: Long) {
        LogUtils.d("VestEightFragment", "=== 获取人脸URL并跳转 ===")
        LogUtils.d("VestEightFragment", "人脸ID: $faceId")

        // Every outcome still navigates. An empty list, a missing id, a null url or a request
        // error all fall back to an empty face URL rather than stopping the flow.
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<MutableList<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: MutableList<SzkjUserImgRespAPPVO>?) {
                if (!data.isNullOrEmpty()) {
                    // 查找匹配的人脸URL
                    val matchedFace = data.find { it.id == faceId }
                    if (matchedFace != null && matchedFace.url != null) {
                        LogUtils.d("VestEightFragment", "找到匹配的人脸，ID: ${matchedFace.id}, URL: ${matchedFace.url}")
                        // The null check on the line above is what guards this !!.
                        navigateToCreationProgressWithFace(module, faceId, matchedFace.url!!)
                    } else {
                        LogUtils.w("VestEightFragment", "未找到匹配的人脸URL，使用空URL")
                        navigateToCreationProgressWithFace(module, faceId, "")
                    }
                } else {
                    LogUtils.w("VestEightFragment", "人脸库列表为空，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("VestEightFragment", "获取人脸库列表失败: $errorMsg")
                navigateToCreationProgressWithFace(module, faceId, "")
            }
        })
    }

    /**
     * 带人脸URL跳转到创作界面
     */
    private fun navigateToCreationProgressWithFace(
        module: SzkjModuleRespAPPVO,
        faceId: Long,
        faceImageUrl: String
    ) {

        LogUtils.d("VestEightFragment", "在当前页面开始制作（人脸库制作模式）")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 人脸ID: $faceId, 人脸图片URL: $faceImageUrl")

        // Maps the module to a template type: type 2 gives 1, type 1 with moduleType 2 gives 2,
        // and anything else gives 3 (including type 1 with another moduleType). The same mapping
        // is repeated in the two methods below, so keep all three in step.
        val templateType = when {
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }

        showCreatingMask()

        // In face library mode the face id is the only image id, and no local path is passed.
        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = true,
            faceId = faceId,
            imgIds = listOf(faceId)
        )
    }

    /**
     * 验证图片并开始制作流程
     */
    private fun validateAndProceedWithCreation(module: SzkjModuleRespAPPVO, imagePath: String, imageUri: Uri) {
        LogUtils.d("VestEightFragment", "=== 开始图片验证和制作流程 ===")

        // Validation runs on the picked URI before processing. A failure in either step shows the
        // error dialog and stops the flow.
        val validationResult = com.zalberio.nfghddfg.utils.OPPOXFindImageValidator.validateImage(requireActivity(), imageUri)
        if (!validationResult.isValid) {
            LogUtils.e("VestEightFragment", "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }

        val processResult = com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor.processHarmonyOSImage(requireActivity(), imageUri)
        if (!processResult.success) {
            LogUtils.e("VestEightFragment", "图片处理失败: ${processResult.message}")
            showImageValidationErrorDialog(processResult.message)
            return
        }

        // Prefer the URI produced by processing; fall back to the picked one when processing
        // returns none.
        val finalImageUri = processResult.finalUri ?: imageUri

        var finalImagePath: String? = imagePath
        // Path fallback order: the given path unless it is empty or remote (starts with "http"),
        // then the path resolved from the URI, then the compressed path, then a copy in the cache
        // dir.
        if (finalImagePath.isNullOrEmpty() || finalImagePath.startsWith("http")) {
            finalImagePath = permissionManager.getImagePath(requireActivity(), finalImageUri)
        }

        if (finalImagePath.isNullOrEmpty()) {
            finalImagePath = processResult.compressedPath
            LogUtils.d("VestEightFragment", "使用压缩后的图片路径: $finalImagePath")
        }

        if (finalImagePath.isNullOrEmpty()) {
            try {
                // use closes the stream even if the copy fails. Any exception is only logged and
                // leaves the path empty, which the check below catches.
                val inputStream = requireActivity().contentResolver.openInputStream(finalImageUri)
                if (inputStream != null) {
                    inputStream.use { input ->
                        val tempFile = java.io.File.createTempFile("validation_image_", ".jpg", requireContext().cacheDir)
                        tempFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                        finalImagePath = tempFile.absolutePath
                        // Remembered so navigateToCreationProgress can reuse this copy when its
                        // own lookup fails.
                        selectedImagePath = finalImagePath
                        LogUtils.d("VestEightFragment", "创建临时文件用于验证: $finalImagePath")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
            }
        }

        val pathForValidation = finalImagePath ?: ""
        if (pathForValidation.isEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取最终图片路径")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重试")
            return
        }

        LogUtils.d("VestEightFragment", "图片验证通过，最终图片路径: $pathForValidation，开始预检测")

        val templateType = when {
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }

        // The pre-check gets the resolved local path, while the success branch passes the
        // processed URI onward.
        preCheckManager.startPreCheck(
            pathForValidation,
            templateType,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    LogUtils.d("VestEightFragment", "预检测通过，跳转到制作界面")
                    navigateToCreationProgress(module, finalImageUri, pathForValidation)
                }

                // The dialogs call requireActivity(), which throws if the fragment is detached
                // when the result arrives.
                override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                    LogUtils.e("VestEightFragment", "预检测失败: $errorType, $message")
                    // Only these four error types show a dialog; any other type is only logged.
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.STORAGE_FULL)
                        }
                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.NETWORK_ERROR)
                        }
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.IMAGE_TOO_SMALL, "请选择一张清晰的照片后重试。图片最小边长需要超过300像素", object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onRetryClick() {
                                }
                            })
                        }
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.NO_FACE_DETECTED, object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onRetryClick() {
                                }
                            })
                        }
                        else -> {}
                    }
                }
            }
        )
    }

    /**
     * 跳转到制作中界面
     */
    private fun navigateToCreationProgress(module: SzkjModuleRespAPPVO, imageUri: Uri, imagePath: String) {
        LogUtils.d("VestEightFragment", "跳转到制作界面")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 模板标题: ${module.name}")

        val templateType = when {
            module.type == 2L -> {
                1
            }
            module.type == 1L && module.moduleType == 2L -> {
                2
            }
            else -> {
                3
            }
        }

        LogUtils.d("VestEightFragment", "准备跳转到制作界面")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")
        LogUtils.d("VestEightFragment", "图片URI: $imageUri")

        var finalImagePath: String? = imagePath
        // Same fallback as in validation, but selectedImagePath is tried before copying. A copy
        // made here is not saved to selectedImagePath.
        if (finalImagePath.isNullOrEmpty() || finalImagePath.startsWith("http")) {
            finalImagePath = permissionManager.getImagePath(requireActivity(), imageUri) ?: ""
        }

        if (finalImagePath.isNullOrEmpty() && selectedImagePath != null && selectedImagePath!!.isNotEmpty()) {
            finalImagePath = selectedImagePath
            LogUtils.d("VestEightFragment", "使用selectedImagePath: $finalImagePath")
        }

        if (finalImagePath.isNullOrEmpty()) {
            try {
                val inputStream = requireActivity().contentResolver.openInputStream(imageUri)
                if (inputStream != null) {
                    inputStream.use { input ->
                        val tempFile = java.io.File.createTempFile("creation_image_", ".jpg", requireContext().cacheDir)
                        tempFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                        finalImagePath = tempFile.absolutePath
                        LogUtils.d("VestEightFragment", "创建临时文件: $finalImagePath")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
            }
        }

        if (finalImagePath.isNullOrEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取图片路径，无法开始制作")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重新选择图片")
            return
        }

        LogUtils.d("VestEightFragment", "最终使用的本地图片路径: $finalImagePath")

        val imageFile = java.io.File(finalImagePath)
        // A resolved path can still point to a file that is gone, so existence is checked before
        // starting.
        if (!imageFile.exists()) {
            LogUtils.e("VestEightFragment", "图片文件不存在: $finalImagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择图片")
            return
        }

        // Shown only after every check has passed, so the early returns never leave the mask up.
        showCreatingMask()

        // Local mode passes faceId 0 and no image ids; the image is passed by localImagePath.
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
