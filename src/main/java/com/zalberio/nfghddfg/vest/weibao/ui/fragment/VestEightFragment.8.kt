package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import java.io.File
import java.io.FileOutputStream

/**
 * 首页FragmentEight
 */
class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {

    companion object {
        const val TAG = "VestEightFragment"
        private const val REQUEST_CAMERA = 2001
        private const val REQUEST_GALLERY = 2002

        /**
         * Lower bound for the polling delay; every branch of calculateQueryInterval returns at
         * least this many milliseconds.
         */
        private const val MIN_QUERY_INTERVAL = 5000L // 5秒（最小间隔）
    }

    // 当前拍照文件
    private var currentPhotoFile: File? = null

    // 选择的图片信息
    private var selectedImagePath: String? = null

    // 选择的图片URI
    private var selectedImageUri: Uri? = null

    // 选择的视频模板
    private var selectedModule: SzkjModuleRespAPPVO? = null

    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    /**
     * 处理选择的图片
     */
    private fun handleImageSelected(uri: Uri) {
        try {
            LogUtils.d(TAG, "=== 开始处理选择的图片 ===")
            LogUtils.d(TAG, "图片URI: $uri")

            // 使用OPPO X Find专用图片验证器验证图片
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            // Validation runs before processing, so an invalid image stops here without being
            // processed or stored.
            val validationResult = OPPOXFindImageValidator.validateImage(requireActivity(), uri)

            if (!validationResult.isValid) {
                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                showImageValidationErrorDialog(validationResult.message)
                return
            }

            // 使用图片处理器处理图片
            val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(requireActivity(), uri)

            if (!processResult.success) {
                LogUtils.e(TAG, "图片处理失败: ${processResult.message}")
                showImageValidationErrorDialog(processResult.message)
                return
            }

            // 使用处理后的URI
            val finalUri = processResult.finalUri ?: uri

            // 兼容不同系统获取图片路径
            var imagePath = permissionManager.getImagePath(requireActivity(), finalUri)

            // 如果无法获取路径，则复制到私有目录并使用文件路径
            if (imagePath.isNullOrEmpty()) {
                LogUtils.d(TAG, "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(requireActivity(), finalUri)
            }

            // 如果复制失败，尝试使用统一适配器获取路径
            if (imagePath.isNullOrEmpty()) {
                imagePath = ImagePathAdapter.getUnifiedImagePath(requireActivity(), finalUri)
            }

            // 如果还是无法获取，使用处理后的压缩图片路径
            if (imagePath.isNullOrEmpty()) {
                imagePath = processResult.compressedPath
                LogUtils.d(TAG, "使用压缩后的图片路径: $imagePath")
            }

            // 如果仍然无法获取路径，创建临时文件
            if (imagePath.isNullOrEmpty()) {
                // Last fallback: copy the raw stream into the cache directory. If openInputStream
                // returns null, imagePath stays empty and the user gets the "cannot get image"
                // toast below.
                try {
                    val inputStream = requireActivity().contentResolver.openInputStream(finalUri)
                    if (inputStream != null) {
                        inputStream.use { input ->
                            val tempFile = File.createTempFile(
                                "selected_image_",
                                ".jpg",
                                requireContext().cacheDir
                            )
                            FileOutputStream(tempFile).use { output ->
                                input.copyTo(output)
                            }
                            imagePath = tempFile.absolutePath
                            LogUtils.d(TAG, "创建临时文件: $imagePath")
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }

            // 验证图片文件是否存在
            if (!imagePath.isNullOrEmpty()) {
                val imageFile = File(imagePath)
                // A path can come back from a fallback without a file behind it. Returning here
                // leaves the earlier selection and the selected template unchanged.
                if (!imageFile.exists()) {
                    LogUtils.e(TAG, "图片文件不存在: $imagePath")
                    ToastUtil.show(requireContext(), "图片文件不存在，请重试")
                    return
                }

                // 保存选择的图片信息
                selectedImagePath = imagePath
                selectedImageUri = finalUri
                // A new image invalidates any previously chosen template. The button state and the
                // list selection are then refreshed to match.
                selectedModule = null // 清除之前选择的模板

                // 更新开始创作按钮状态
                updateStartCreateButtonBackground()

                // 更新所有分类列表的选中状态
                updateTemplateSelectionInAllFragments(null)

                LogUtils.d(
                    TAG,
                    "图片选择成功，路径: $imagePath, 大小: ${imageFile.length()} bytes"
                )

                // 显示选择的图片到imgAdd
                try {
                    // If loading the file throws, the URI string is tried as a second source. A
                    // failure of both is only logged, and the selection stays saved.
                    GlideUtil.load(requireContext(), imageFile, binding.imgAdd)
                    LogUtils.d(TAG, "图片已加载到imgAdd")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                    // 如果使用文件加载失败，尝试使用URI加载
                    try {
                        GlideUtil.load(requireContext(), finalUri.toString(), binding.imgAdd)
                    } catch (e2: Exception) {
                        LogUtils.e(TAG, "使用URI加载图片也失败: ${e2.message}")
                    }
                }

                // 提示用户选择成功
                ToastUtil.show(requireContext(), "图片已选择，可以点击模板进行制作")

                LogUtils.d(TAG, "=== 图片处理完成 ===")

            } else {
                LogUtils.e(TAG, "无法获取图片路径")
                ToastUtil.show(requireContext(), "无法获取图片，请重试")
            }

        } catch (e: Exception) {
            // Any unexpected exception ends processing with a toast, so a failed selection never
            // crashes the fragment.
            LogUtils.e(TAG, "处理选择的图片失败: ${e.message}")
            ToastUtil.show(requireContext(), "处理图片失败: ${e.message}")
        }
    }

    /**
     * 处理拍照和相册选择的结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, and the previous selection stays as it is.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CAMERA -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")

                    // 获取系统类型
                    val isHarmonyOS = XPermissionManager.isHarmonyOS()
                    val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
                    LogUtils.d(TAG, "系统类型: 鸿蒙=$isHarmonyOS, 鸿蒙2.0=$isHarmonyOS2")

                    // 从 currentPhotoFile 获取照片路径
                    if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                        val photoPath = currentPhotoFile!!.absolutePath
                        LogUtils.d(TAG, "照片路径: $photoPath")
                        LogUtils.d(TAG, "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d(TAG, "照片权限: ${currentPhotoFile!!.canRead()}")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")

                        // 使用OPPO X Find专用图片验证器验证图片
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // Camera results are checked by file path rather than by URI, because the
                        // photo was written to currentPhotoFile.
                        val validationResult = OPPOXFindImageValidator.validateImageFile(requireActivity(), photoPath)

                        if (!validationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                            // 显示错误信息
                            showImageValidationErrorDialog(validationResult.message)
                            return
                        }

                        // 使用图片处理器处理图片
                        val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(requireActivity(), Uri.fromFile(File(photoPath)))

                        if (!processResult.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${processResult.message}")
                            // 显示错误信息
                            showImageValidationErrorDialog(processResult.message)
                            return
                        }

                        // 使用处理后的文件路径
                        val finalPath = processResult.compressedPath ?: photoPath
                        // Falls back to a file URI built from the original photo path when
                        // processing gives no URI.
                        val finalUri = processResult.finalUri ?: Uri.fromFile(File(photoPath))

                        // 保存选择的图片信息
                        selectedImagePath = finalPath
                        selectedImageUri = finalUri
                        selectedModule = null // 清除之前选择的模板

                        // 更新开始创作按钮状态
                        updateStartCreateButtonBackground()

                        // 显示选择的图片到imgAdd
                        try {
                            // Loads the file when it exists; otherwise it shows the image through
                            // the URI.
                            val imageFile = File(finalPath)
                            if (imageFile.exists()) {
                                GlideUtil.load(requireActivity(), imageFile, binding.imgAdd)
                            } else {
                                GlideUtil.load(
                                    requireActivity(),
                                    finalUri.toString(),
                                    binding.imgAdd
                                )
                            }
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }

                        // 提示用户拍照成功
                        ToastUtil.show(requireContext(), "拍照成功，可以点击模板进行制作")
                    } else {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        // 判空后再打印
                        if (currentPhotoFile != null) {
                            LogUtils.w(TAG, "文件路径: ${currentPhotoFile!!.absolutePath}")
                            LogUtils.w(TAG, "文件存在: ${currentPhotoFile!!.exists()}")
                            LogUtils.w(TAG, "文件可读: ${currentPhotoFile!!.canRead()}")
                        }
                        ToastUtil.show(requireContext(), "拍照失败，照片文件不存在")
                    }
                }

                REQUEST_GALLERY -> {
                    LogUtils.d(TAG, "相册选择完成")
                    // The gallery result is used as a URI and does not go through validation or
                    // processing here.
                    val uri = data?.data
                    if (uri != null) {
                        LogUtils.d(TAG, "选择的图片URI: $uri")

                        // 保存选择的图片URI
                        selectedImageUri = uri
                        selectedModule = null // 清除之前选择的模板

                        // 更新开始创作按钮状态（虽然不能直接获取路径，但URI存在）
                        updateStartCreateButtonBackground()

                        // 更新所有分类列表的选中状态
                        updateTemplateSelectionInAllFragments(null)

                        // 显示选择的图片到imgAdd
                        try {
                            GlideUtil.load(requireActivity(), uri.toString(), binding.imgAdd)
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }

                        // 提示用户选择成功
                        ToastUtil.show(requireContext(), "图片已选择，可以点击模板进行制作")
                    } else {
                        LogUtils.e(TAG, "未获取到图片URI")
                        ToastUtil.show(requireContext(), "未获取到图片，请重试")
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Polling is stopped first, so no pending query runs against a destroyed fragment.
        stopQueryingResult()

        // 停止旋转动画
        binding.ivCreatingIcon.clearAnimation()

        // 释放视频资源
        if (binding.resultVideoView.isPlaying) {
            binding.resultVideoView.stopPlayback()
        }
    }

    /**
     * 计算下次查询间隔（动态策略）
     * @param makeTime 模板制作耗时（秒）
     * @return 下次查询间隔（毫秒）
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        // Bounds are inclusive, for example 30 gives 5000 ms, 45 gives 10000 ms, 120 gives 15000
        // ms and 121 gives 20000 ms. Zero or negative times fall into the first branch, so the
        // result is never below MIN_QUERY_INTERVAL.
        return when {
            makeTime <= 30 -> MIN_QUERY_INTERVAL  // ≤30秒：间隔5秒
            makeTime <= 60 -> MIN_QUERY_INTERVAL + 5000  // ≤60秒：间隔10秒
            makeTime <= 120 -> MIN_QUERY_INTERVAL + 10000  // ≤120秒：间隔15秒
            else -> 20000L  // >120秒：间隔20秒
        }
    }

}
