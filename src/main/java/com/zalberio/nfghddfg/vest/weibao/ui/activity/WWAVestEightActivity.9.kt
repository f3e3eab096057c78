package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.net.Uri
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import java.io.File

class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(),VestEightCategoryFragment.OnLoadMoreListener {

    var TAG = "VestEightActivity"
    private val permissionManager = XPermissionManager.getInstance()

    private var selectedModule: SzkjModuleRespAPPVO? = null // 存储选中的模板
    private var selectedImagePath: String? = null // 存储选中图片的路径
    private var selectedImageUri: Uri? = null // 存储选中图片的URI
    companion object {
    }

    /**
     * 显示图片验证失败的错误对话框
     */
    private fun showImageValidationErrorDialog(message: String) {
        LogUtils.d(TAG, "显示图片验证失败的错误对话框")
        LogUtils.d(TAG, "错误消息: $message")

        // 根据错误消息判断错误类型
        val errorType = when {
            // Branch order matters: the violation markers are checked first, so a message that
            // also mentions a size problem still gets the violation dialog. Among the size
            // messages only "尺寸过小" gets its own type; the other three map to the same type as the
            // default branch.
            message.contains("违规") || message.contains("1008007004") || message.contains("涉嫌违规") -> {
                LogUtils.d(TAG, "检测到违规错误，使用IMAGE_VIOLATION类型")
                ErrorDialog.ErrorType.IMAGE_VIOLATION
            }
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR // 默认使用这个弹框
        }

        // Only the violation and too-small dialogs offer a retry, by album or camera. Any other
        // error shows the raw message, and neither button re-opens selection.
        if (errorType == ErrorDialog.ErrorType.IMAGE_VIOLATION) {
            ErrorDialog.show(
                context = this,
                errorType = errorType,
                onClickListener = object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击关闭按钮")
                    }

                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户选择相册选择")
                        // 用户选择相册，重新触发图片选择
                        handleAddImage()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户选择去拍照")
                        // 用户选择拍照，重新触发拍照
                        handleTakePhoto()
                    }
                }
            )
        }else if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 图片尺寸过小使用自定义消息
            ErrorDialog.show(
                context = this,
                errorType = errorType,
                customMessage = "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                onClickListener = object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击关闭按钮")
                    }

                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户选择相册选择")
                        // 用户选择相册，重新触发图片选择
                        handleAddImage()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户选择去拍照")
                        // 用户选择拍照，重新触发拍照
                        handleTakePhoto()
                    }
                }
            )
        }
        else {
            // 其他错误显示原始错误消息
            ErrorDialog.show(
                context = this,
                errorType = errorType,
                customMessage = message,
                onClickListener = object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击关闭按钮")                    }

                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户点击确认按钮")                    }

                    override fun onSecondaryActionClick() {
                        // 这种类型的错误不应该有第二个按钮
                        LogUtils.d(TAG, "onSecondaryActionClick - 不应该被调用")
                    }
                }
            )
        }
    }

    /**
     * 处理选择的图片 - OPPO X Find优化版本 + 鸿蒙系统支持
     */
    private fun handleImageSelected(uri: Uri) {
        try {
            LogUtils.d(TAG, "=== 开始处理选择的图片 ===")
            LogUtils.d(TAG, "图片URI: $uri")

            // OPPO X Find图片验证
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            // Both failure paths return before any field is written, so a rejected image leaves
            // the previous selection and preview in place.
            val validationResult = OPPOXFindImageValidator.validateImage(this, uri)

            if (!validationResult.isValid) {
                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                showImageValidationErrorDialog(validationResult.message)
                return
            }

            // 鸿蒙系统图片处理
            val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, uri)

            if (!harmonyResult.success) {
                LogUtils.e(TAG, "图片处理失败: ${harmonyResult.message}")
                showImageValidationErrorDialog(harmonyResult.message)
                return
            }

            // 使用处理后的最终URI
            val finalUri = harmonyResult.finalUri ?: uri

            // 获取图片路径 - 使用多种方法确保获取成功
            var imagePath = permissionManager.getImagePath(this, finalUri)

            // 如果原方法失败，尝试复制到私有目录
            if (imagePath.isNullOrEmpty()) {
                // Each fallback below runs only while the path is still null or empty, so the
                // first step that yields a path wins and the later ones are skipped.
                LogUtils.d(TAG, "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(this, finalUri)
            }

            if (imagePath.isNullOrEmpty()) {
                // 如果还是失败，尝试使用统一的方法
                imagePath = ImagePathAdapter.getUnifiedImagePath(this, finalUri)
            }

            // 如果还是失败，使用处理后的压缩地址
            if (imagePath.isNullOrEmpty()) {
                imagePath = harmonyResult.compressedPath
                LogUtils.d(TAG, "使用压缩后的图片路径: $imagePath")
            }
            // 最后的兜底方案：创建临时文件
            if (imagePath.isNullOrEmpty()) {
                try {
                    // openInputStream can return null; the block is then skipped, the path stays
                    // empty, and the "无法获取图片" toast is shown. The copy is always named with a .jpg
                    // suffix, whatever the source format.
                    contentResolver.openInputStream(finalUri)?.use { inputStream ->
                        val tempFile = File.createTempFile("selected_image_", ".jpg", cacheDir)
                        tempFile.outputStream().use { outputStream ->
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
                val imageFile = File(imagePath)
                // A path from any step can still point at a missing file. Returning here keeps the
                // earlier selection untouched.
                if (!imageFile.exists()) {
                    LogUtils.e(TAG, "图片文件不存在: $imagePath")
                    ToastUtil.show(this, "图片文件不存在，请重试")
                    return
                }

                // 保存选择的图片信息，不跳转页面
                selectedImagePath = imagePath
                selectedImageUri = finalUri // 使用处理后的URI
                // Picking an image and picking a template exclude each other. The template is
                // cleared here, and the fragments are told that nothing is selected.
                selectedModule = null // 重置模板选择

                // 更新按钮背景状态
                updateStartCreateButtonBackground()

                // 更新Fragment中的选中状态
                updateTemplateSelectionInAllFragments(null as Long?)

                LogUtils.d(TAG, "图片选择成功，路径: $imagePath, 大小: ${imageFile.length()} bytes")

                // 使用Glide加载图片到imgAdd
                try {
                    GlideUtil.load(this, imageFile, binding.imgAdd)
                    LogUtils.d(TAG, "图片已加载到imgAdd")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                    // 尝试使用URI加载
                    try {
                        // Retries with the URI string only when loading from the file threw an
                        // exception.
                        GlideUtil.load(this, finalUri.toString(), binding.imgAdd)
                    } catch (e2: Exception) {
                        LogUtils.e(TAG, "使用URI加载图片也失败: ${e2.message}")
                    }
                }

                ToastUtil.show(this, "图片已选择，可以点击模板进行制作")

                LogUtils.d(TAG, "=== 图片处理完成 ===")
            } else {
                LogUtils.e(TAG, "无法获取图片路径")
                ToastUtil.show(this, "无法获取图片，请重试")
            }

        } catch (e: Exception) {
            // Catches anything thrown above and shows the exception message in the toast. This
            // message may be null.
            LogUtils.e(TAG, "处理选择的图片失败: ${e.message}")
            ToastUtil.show(this, "处理图片失败: ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Result querying stops before the views are released. Playback is stopped only if the
        // video is still running.
        stopQueryingResult()
        // 清除加载动画
        binding.ivCreatingIcon.clearAnimation()
        // 停止视频播放
        if (binding.resultVideoView.isPlaying) {
            binding.resultVideoView.stopPlayback()
        }
    }

    /**
     * Longer make times poll less often. Each bound is inclusive, and the result is in
     * milliseconds: 30 gives 5000, 45 gives 10000, 120 gives 15000, and 121 gives 20000. Zero or
     * negative values fall into the first branch.
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        return when {
            makeTime <= 30 -> 5000L // 5秒间隔
            makeTime <= 60 -> 10000L // 10秒间隔
            makeTime <= 120 -> 15000L // 15秒间隔
            else -> 20000L // 20秒间隔
        }
    }
}
