package com.zalberio.nfghddfg.ui.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import java.io.File
import java.io.FileOutputStream

/**
 * BMW模板选择Fragment
 */
class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(),
    BMWVestEightCategoryFragment.OnLoadMoreListener {

    companion object {
        private const val TAG = "VestEightFragment"
        /**
         * These codes are matched in onActivityResult, so they must stay distinct from each other.
         */
        private const val REQUEST_CAMERA = 2001
        private const val REQUEST_GALLERY = 2002
    }

    // 选中的图片信息
    private var selectedImagePath: String? = null
    private var selectedImageUri: Uri? = null
    private var selectedModule: SzkjModuleRespAPPVO? = null

    // 权限管理工具
    private val permissionManager = XPermissionManager.getInstance()

    // 拍照相关变量
    private var currentPhotoFile: File? = null

    /**
     * 处理选择的图片
     */
    private fun handleImageSelected(imageUri: Uri) {
        try {
            LogUtils.d(TAG, "=== 开始处理选择的图片 ===")
            LogUtils.d(TAG, "图片URI: $imageUri")

            // OPPO X Find图片验证
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            val validationResult =
                com.zalberio.nfghddfg.utils.OPPOXFindImageValidator.validateImage(
                    requireActivity(), imageUri
                )
            // Validation runs before any processing. On failure the dialog is shown and the
            // previous selection is left unchanged.
            if (!validationResult.isValid) {
                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                showImageValidationErrorDialog(validationResult.message)
                return
            }

            // 鸿蒙系统特殊处理
            val harmonyResult = com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor.processHarmonyOSImage(
                requireActivity(), imageUri
            )
            if (!harmonyResult.success) {
                LogUtils.e(TAG, "图片处理失败: ${harmonyResult.message}")
                showImageValidationErrorDialog(harmonyResult.message)
                return
            }

            // Processing may leave finalUri null; the URI as picked is then used unchanged.
            val finalUri = harmonyResult.finalUri ?: imageUri

            // Path resolution tries each source in turn and stops at the first non-empty result:
            // direct path, copy to a private directory, unified path, the compressed path from
            // HarmonyOS processing, and finally a raw copy into the cache directory.
            var imagePath = permissionManager.getImagePath(requireActivity(), finalUri)
            if (imagePath.isNullOrEmpty()) {
                LogUtils.d(TAG, "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(requireActivity(), finalUri)
            }

            if (imagePath.isNullOrEmpty()) {
                imagePath = ImagePathAdapter.getUnifiedImagePath(requireActivity(), finalUri)
            }

            if (imagePath.isNullOrEmpty()) {
                imagePath = harmonyResult.compressedPath
                LogUtils.d(TAG, "使用压缩后的图片路径: $imagePath")
            }

            if (imagePath.isNullOrEmpty()) {
                try {
                    // If openInputStream returns null, the use block is skipped and imagePath
                    // stays empty, so the "cannot get image" toast below is shown.
                    requireActivity().contentResolver.openInputStream(finalUri)?.use { inputStream ->
                        val tempFile = File.createTempFile("selected_image_", ".jpg", requireContext().cacheDir)
                        FileOutputStream(tempFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                        imagePath = tempFile.absolutePath
                        LogUtils.d(TAG, "创建临时文件: $imagePath")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }

            if (!imagePath.isNullOrEmpty()) {
                // imagePath is a local var that the use lambda assigns, so Kotlin cannot
                // smart-cast it to non-null here; the !! relies on the isNullOrEmpty check just
                // above.
                val imageFile = File(imagePath!!)
                // A non-empty path can still name a file that is gone, so the selection is only
                // committed when the file exists.
                if (imageFile.exists()) {
                    selectedImagePath = imagePath
                    selectedImageUri = finalUri
                    // Picking an image clears any chosen template; the image and the template
                    // selection are kept mutually exclusive.
                    selectedModule = null

                    updateStartCreateButtonBackground()
                    updateTemplateSelectionInAllFragments(null)

                    LogUtils.d(TAG, "图片选择成功，路径: $imagePath, 大小: ${imageFile.length()} bytes")

                    try {
                        GlideUtil.load(requireContext(), imageFile, binding.imgAdd)
                        LogUtils.d(TAG, "图片已加载到imgAdd")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        // If loading the File throws, the preview is retried from the URI string,
                        // and a second failure is only logged.
                        try {
                            GlideUtil.load(requireContext(), finalUri.toString(), binding.imgAdd)
                        } catch (e2: Exception) {
                            LogUtils.e(TAG, "使用URI加载图片也失败: ${e2.message}")
                        }
                    }

                    ToastUtil.show(requireContext(), "图片已选择，可以点击模板进行制作")
                    LogUtils.d(TAG, "=== 图片处理完成 ===")
                } else {
                    LogUtils.e(TAG, "图片文件不存在: $imagePath")
                    ToastUtil.show(requireContext(), "图片文件不存在，请重试")
                }
            } else {
                LogUtils.e(TAG, "无法获取图片路径")
                ToastUtil.show(requireContext(), "无法获取图片，请重试")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理选择的图片失败: ${e.message}")
            ToastUtil.show(requireContext(), "处理图片失败: ${e.message}")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, as are request codes other than the two below.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CAMERA -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    LogUtils.d(
                        TAG,
                        "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}"
                    )

                    currentPhotoFile?.let { photoFile ->
                        if (photoFile.exists()) {
                            val photoPath = photoFile.absolutePath
                            LogUtils.d(TAG, "照片路径: $photoPath")
                            LogUtils.d(TAG, "照片大小: ${photoFile.length()} bytes")
                            LogUtils.d(TAG, "照片权限: ${photoFile.canRead()}")
                            LogUtils.d(TAG, "=== 拍照完成结束 ===")

                            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                            val validationResult =
                                com.zalberio.nfghddfg.utils.OPPOXFindImageValidator.validateImageFile(
                                    requireActivity(), photoPath
                                )
                            if (!validationResult.isValid) {
                                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                                showImageValidationErrorDialog(validationResult.message)
                                // let is inline, so this return leaves onActivityResult itself and
                                // skips the selection update.
                                return
                            }

                            val harmonyResult =
                                com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor.processHarmonyOSImage(
                                    requireActivity(), Uri.fromFile(File(photoPath))
                                )
                            if (!harmonyResult.success) {
                                LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                                showImageValidationErrorDialog(harmonyResult.message)
                                return
                            }

                            // The compressed output is preferred. The camera file is used only
                            // when processing produced no compressed path.
                            val finalPath = harmonyResult.compressedPath ?: photoPath
                            val finalUri = harmonyResult.finalUri ?: Uri.fromFile(File(photoPath))

                            selectedImagePath = finalPath
                            selectedImageUri = finalUri
                            selectedModule = null

                            updateStartCreateButtonBackground()

                            try {
                                // selectedImagePath was assigned just above and is non-null. If
                                // the file is missing, the preview falls back to finalUri.
                                val finalFile = File(selectedImagePath!!)
                                if (finalFile.exists()) {
                                    GlideUtil.load(requireActivity(), finalFile, binding.imgAdd)
                                } else {
                                    GlideUtil.load(requireActivity(), finalUri.toString(), binding.imgAdd)
                                }
                                LogUtils.d(TAG, "图片已加载到imgAdd")
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                            }

                            ToastUtil.show(requireContext(), "拍照成功，可以点击模板进行制作")
                        } else {
                            LogUtils.w(TAG, "拍照失败，文件不存在")
                            currentPhotoFile?.let { file ->
                                LogUtils.w(TAG, "文件路径: ${file.absolutePath}")
                                LogUtils.w(TAG, "文件存在: ${file.exists()}")
                                LogUtils.w(TAG, "文件可读: ${file.canRead()}")
                            }
                            ToastUtil.show(requireContext(), "拍照失败，照片文件不存在")
                        }
                    } ?: run {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        ToastUtil.show(requireContext(), "拍照失败，照片文件不存在")
                    }
                }

                REQUEST_GALLERY -> {
                    LogUtils.d(TAG, "相册选择完成")
                    // A gallery result with no data URI shows an error toast instead of changing
                    // the selection.
                    data?.data?.let { uri ->
                        LogUtils.d(TAG, "选择的图片URI: $uri")

                        selectedImageUri = uri
                        selectedModule = null

                        updateStartCreateButtonBackground()
                        updateTemplateSelectionInAllFragments(null)

                        try {
                            GlideUtil.load(requireActivity(), uri.toString(), binding.imgAdd)
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }

                        ToastUtil.show(requireContext(), "图片已选择，可以点击模板进行制作")
                    } ?: run {
                        LogUtils.e(TAG, "未获取到图片URI")
                        ToastUtil.show(requireContext(), "未获取到图片，请重试")
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopQueryingResult()
        binding.ivCreatingIcon.clearAnimation()
        // stopPlayback is only called when the video is playing.
        if (binding.resultVideoView.isPlaying) {
            binding.resultVideoView.stopPlayback()
        }
    }

    /**
     * 根据制作时长计算查询间隔
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        // Bounds are inclusive and checked from the smallest up. For example, 30 gives 5000 ms, 31
        // gives 10000 ms, 120 gives 15000 ms and 121 gives 20000 ms. Zero and negative values fall
        // into the first band.
        return when {
            makeTime <= 30 -> 5000L    // 不超过30：每5秒查询一次
            makeTime <= 60 -> 10000L   // 不超过60：每10秒查询一次
            makeTime <= 120 -> 15000L  // 不超过120：每15秒查询一次
            else -> 20000L            // 超过120：每20秒查询一次
        }
    }
}
