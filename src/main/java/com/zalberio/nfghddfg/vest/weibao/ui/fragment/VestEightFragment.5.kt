package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.net.Uri
import androidx.fragment.app.viewModels
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager

/**
 * Hosts the template pager and runs both creation flows: from a picked photo and from a saved
 * face. It also forwards load-more requests to the category page.
 */
class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(), VestEightCategoryFragment.OnLoadMoreListener {

    private val viewModel: VestEightViewModel by viewModels()

    private lateinit var viewPagerAdapter: VestEightPagerAdapter
    private var selectedImagePath: String? = null

    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    // 前置检测管理器
    private lateinit var preCheckManager: CreationPreCheckManager

    // Repository
    private val publicRepository = PublicRepository()

    /**
     * 获取人脸URL并跳转到制作界面
     */
    private fun getFaceUrlAndNavigate(module: SzkjModuleRespAPPVO, faceId: Long) {
        LogUtils.d("VestEightFragment", "=== 获取人脸URL并跳转 ===")
        LogUtils.d("VestEightFragment", "人脸ID: $faceId")

        // 调用获取用户图片列表接口
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // An empty or null list, a missing match and a failed request all continue with an
                // empty URL. Creation is never blocked by the lookup.
                if (data.isNullOrEmpty()) {
                    LogUtils.w("VestEightFragment", "人脸库列表为空，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                    return
                }

                // Matches by id. If ids repeat, the first entry wins.
                val targetImg = data.find { it.id == faceId }

                if (targetImg != null && targetImg.url != null) {
                    LogUtils.d("VestEightFragment", "找到匹配的人脸，ID: ${targetImg.id}, URL: ${targetImg.url}")
                    navigateToCreationProgressWithFace(module, faceId, targetImg.url!!)
                } else {
                    LogUtils.w("VestEightFragment", "未找到匹配的人脸URL，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                }
            }

            // Same outcome as a missing face. The error is only logged.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("VestEightFragment", "获取人脸库列表失败: $errorMsg")
                // 即使获取失败，也使用空URL继续流程
                navigateToCreationProgressWithFace(module, faceId, "")
            }
        })
    }

    /**
     * 显示图片验证错误弹框
     */
    private fun showImageValidationErrorDialog(message: String?) {
        val errorMessage = message ?: "图片验证失败"

        val dialog = androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.TransparentDialogStyle)
            .setTitle("图片更换失败")
            .setMessage(errorMessage)
            .setPositiveButton("我知道了") { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        dialog.show()
    }

    /**
     * 在当前页面开始制作（人脸库制作模式）
     */
    private fun navigateToCreationProgressWithFace(module: SzkjModuleRespAPPVO, faceId: Long, faceImageUrl: String) {
        // Face mode: faceImageUrl is only logged here. Creation is keyed by faceId alone.
        LogUtils.d("VestEightFragment", "在当前页面开始制作（人脸库制作模式）")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 人脸ID: $faceId, 人脸图片URL: $faceImageUrl")

        // 根据模板类型确定动画模式
        val animationMode = when (module.type) {
            // Type 2 gives mode 1. Type 1 gives mode 2 when moduleType is 2, otherwise 3. Any
            // other type gives 3. The same mapping appears in validateAndProceedWithCreation and
            // navigateToCreationProgress, so keep the three in step.
            2L -> 1
            1L -> {
                when (module.moduleType) {
                    2L -> 2
                    else -> 3
                }
            }
            else -> 3
        }

        // 使用人脸库图片制作
        val imgIds = listOf(faceId)

        // 显示制作中遮罩
        showCreatingMask()

        // True marks face mode. The id list always holds just faceId, and no local path is passed.
        startModuleCreationInCurrentActivity(module, animationMode, true, faceId, imgIds)
    }

    /**
     * 验证图片并继续制作流程
     */
    private fun validateAndProceedWithCreation(module: SzkjModuleRespAPPVO, imagePath: String, imageUri: Uri) {
        // Order matters: validate, then process, then resolve a local path, then pre-check. Any
        // failed step returns before the next one.
        LogUtils.d("VestEightFragment", "=== 开始图片验证和制作流程 ===")

        // 第一步：OPPO安全验证
        val validationResult = OPPOXFindImageValidator.validateImage(requireActivity(), imageUri)
        // A null validator message falls back to the default text in the error dialog.
        if (!validationResult.isValid) {
            LogUtils.e("VestEightFragment", "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        // 图片验证通过，开始处理图片

        // 第二步：HarmonyOS 图片处理
        val processResult = com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor.processHarmonyOSImage(requireActivity(), imageUri)
        // If processing gives no finalUri, the original URI is used from here on.
        if (!processResult.success) {
            LogUtils.e("VestEightFragment", "图片处理失败: ${processResult.message}")
            showImageValidationErrorDialog(processResult.message)
            return
        }
        // 使用最终处理后的图片URI
        val finalImageUri: Uri = processResult.finalUri ?: imageUri

        // 动态重新获取处理后的图片路径
        var actualImagePath: String? = imagePath
        // 如果传入的imagePath为空或者是网络URL，需要动态获取本地文件路径
        if (imagePath.isEmpty() || imagePath.startsWith("http")) {
            // Any path starting with "http", including "https", is treated as not local and is
            // resolved from the URI. This may still yield null.
            actualImagePath = permissionManager.getImagePath(requireActivity(), finalImageUri)
        }

        // 如果动态获取也失败了，尝试使用处理后的图片路径
        if (actualImagePath.isNullOrEmpty()) {
            // Second fallback is the processor's compressed file.
            actualImagePath = processResult.compressedPath
            LogUtils.d("VestEightFragment", "使用压缩后的图片路径: $actualImagePath")
        }

        // 验证API需要本地文件路径，如果仍然为空，尝试创建临时文件
        if (actualImagePath.isNullOrEmpty()) {
            // Last fallback: copy the URI content into a cache-dir temp file. A null stream or an
            // exception leaves the path empty.
            try {
                val inputStream = requireActivity().contentResolver.openInputStream(finalImageUri)
                if (inputStream != null) {
                    inputStream.use { input ->
                        val tempFile = java.io.File.createTempFile("validation_image_", ".jpg", requireContext().cacheDir)
                        java.io.FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                        actualImagePath = tempFile.absolutePath
                        // Remembered so navigateToCreationProgress can reuse this copy if it
                        // cannot resolve a path itself.
                        selectedImagePath = actualImagePath
                        LogUtils.d("VestEightFragment", "创建临时文件用于验证: $actualImagePath")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
            }
        }

        // 确保使用非空的路径
        val finalImagePath = actualImagePath ?: ""
        // Stops with a toast rather than pre-checking an empty path.
        if (finalImagePath.isEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取最终图片路径")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重试")
            return
        }
        actualImagePath = finalImagePath
        LogUtils.d("VestEightFragment", "图片验证通过，最终图片路径: $actualImagePath，开始预检测")

        // 第三步：启动前置检测（使用空字符串作为默认值避免类型错误）
        val actualImagePathNonNull = actualImagePath ?: ""

        // 根据模板类型确定动画模式
        val animationMode = when (module.type) {
            2L -> 1
            1L -> {
                when (module.moduleType) {
                    2L -> 2
                    else -> 3
                }
            }
            else -> 3
        }

        // The callback captures finalImageUri and the resolved path, so navigation uses exactly
        // what was pre-checked.
        preCheckManager.startPreCheck(
            actualImagePathNonNull,
            animationMode,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    LogUtils.d("VestEightFragment", "预检测通过，跳转到制作界面")
                    navigateToCreationProgress(module, finalImageUri, actualImagePathNonNull)
                }

                // Error types not listed below only get logged, with no dialog.
                override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                    LogUtils.e("VestEightFragment", "预检测失败: $errorType, $message")

                    // 根据错误类型显示相应的弹框
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.STORAGE_FULL)
                        }

                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.NETWORK_ERROR)
                        }

                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            ErrorDialog.show(
                                requireActivity(),
                                ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                                ImageTooSmallClickListener()
                            )
                        }

                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            ErrorDialog.show(
                                requireActivity(),
                                ErrorDialog.ErrorType.NO_FACE_DETECTED,
                                NoFaceClickListener()
                            )
                        }

                        else -> {}
                    }
                }
            }
        )
    }

    /**
     * 跳转到制作界面
     */
    private fun navigateToCreationProgress(module: SzkjModuleRespAPPVO, imageUri: Uri, imagePath: String) {
        // Resolves the path again. A non-empty, non-"http" path is kept as given.
        LogUtils.d("VestEightFragment", "跳转到制作界面")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 模板标题: ${module.name}")

        // 根据模板类型确定动画模式
        val animationMode = when (module.type) {
            2L -> 1
            1L -> {
                when (module.moduleType) {
                    2L -> 2
                    else -> 3
                }
            }
            else -> 3
        }

        LogUtils.d("VestEightFragment", "准备跳转到制作界面")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")
        LogUtils.d("VestEightFragment", "图片URI: $imageUri")

        // 动态获取本地图片路径
        var finalImagePath: String = imagePath
        // 如果传入的imagePath为空或者是网络URL，需要动态获取本地文件路径
        if (imagePath.isEmpty() || imagePath.startsWith("http")) {
            // A null result becomes empty so the fallbacks below run.
            finalImagePath = permissionManager.getImagePath(requireActivity(), imageUri) ?: ""
        }

        // 如果仍然获取不到图片路径，尝试使用之前保存的图片路径（如果存在）
        if (finalImagePath.isEmpty() && !selectedImagePath.isNullOrEmpty()) {
            // Reuses the temp copy saved during validation, if any.
            finalImagePath = selectedImagePath!!
            LogUtils.d("VestEightFragment", "使用selectedImagePath: $finalImagePath")
        }

        if (finalImagePath.isEmpty()) {
            // 尝试直接从URI创建临时文件
            try {
                // Same temp-file fallback as validation, with a different file prefix.
                val inputStream = requireActivity().contentResolver.openInputStream(imageUri)
                if (inputStream != null) {
                    inputStream.use { input ->
                        val tempFile = java.io.File.createTempFile("creation_image_", ".jpg", requireContext().cacheDir)
                        java.io.FileOutputStream(tempFile).use { output ->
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

        // 最终检查：确保finalImagePath不为空，否则无法开始制作
        if (finalImagePath.isEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取图片路径，无法开始制作")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重新选择图片")
            return
        }

        LogUtils.d("VestEightFragment", "最终使用的本地图片路径: $finalImagePath")

        // 验证文件是否存在
        val tempFile = java.io.File(finalImagePath)
        // A path taken as given was never checked, so confirm the file exists before showing the
        // mask.
        if (!tempFile.exists()) {
            LogUtils.e("VestEightFragment", "图片文件不存在: $finalImagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择图片")
            return
        }

        // 显示制作中遮罩
        showCreatingMask()

        // Photo mode: false, face id 0 and an empty id list, with the local file path.
        startModuleCreationInCurrentActivity(module, animationMode, false, 0L, emptyList(), finalImagePath)
    }

    /**
     * 图片太小点击监听器
     */
    private inner class ImageTooSmallClickListener : ErrorDialog.OnErrorDialogClickListener {
        /**
         * Nothing to do beyond closing the dialog.
         */
        override fun onConfirmClick() {
            // 关闭当前弹框，不进入下一步操作
            LogUtils.d("VestEightFragment", "用户点击知道了，关闭弹框")
        }
    }

    /**
     * 未检测到人脸点击监听器
     */
    private inner class NoFaceClickListener : ErrorDialog.OnErrorDialogClickListener {
        /**
         * Opens the face-swap screen through faceSwapLauncher.
         */
        override fun onConfirmClick() {
            // 跳转到换脸界面，复用 faceSwapLauncher
            val intent = com.zalberio.nfghddfg.vest.face.ui.activity.SwapFaceActivity.createIntent(requireContext(), true)
            faceSwapLauncher.launch(intent)
        }
    }

    override fun onLoadMore(type: Int, moduleType: Int) {
        // 获取对应分类的Fragment并调用其加载更多方法
        val fragment = when (type) {
            // Type 2 maps to static pages and 1 to dynamic ones. Other types, or a missing page,
            // are ignored.
            2 -> viewPagerAdapter.getStaticFragment(moduleType)
            1 -> viewPagerAdapter.getDynamicFragment(moduleType)
            else -> null
        }

        fragment?.loadMoreDataFromActivity()
    }

}
