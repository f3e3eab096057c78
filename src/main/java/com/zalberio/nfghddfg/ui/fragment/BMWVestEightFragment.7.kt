package com.zalberio.nfghddfg.ui.fragment

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows a result as an image gallery or a looping video, depending on resultType, and saves it to
 * the device gallery, asking for storage permission first if needed.
 */
class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(),
    BMWVestEightCategoryFragment.OnLoadMoreListener {

    /**
     * Result URLs. In the video path, only the first entry ending in ".mp4" is used. Every other
     * entry is ignored.
     */
    private var resultImages = mutableListOf<String>()
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    // 结果类型：0-图片，1-视频
    private var resultType = 0

    /**
     * 设置视频结果显示
     */
    private fun setupVideoResult() {
        // 隐藏轮播图，显示视频播放器
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.VISIBLE

        // 获取mp4格式的视频URL
        val videoUrl = resultImages.firstOrNull { it.endsWith(".mp4") } ?: ""

        // With no ".mp4" entry, the video container stays visible but no source is set.
        if (videoUrl.isNotEmpty()) {
            try {
                // 使用VideoView播放视频
                binding.resultVideoView.setVideoURI(Uri.parse(videoUrl))
                // Preparation is asynchronous, so the activity may have finished or been destroyed
                // by the time this runs. Playback only starts if it is still alive.
                binding.resultVideoView.setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true
                    // 确保Activity存在且未销毁
                    if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                        binding.resultVideoView.start()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "视频播放失败", e)
            }
        }
    }

    /**
     * 保存结果图片
     */
    private fun handleSaveResult() {
        LogUtils.d("VestEightFragment", "开始保存结果")

        // 检查存储权限
        if (permissionManager.hasStoragePermission(requireActivity())) {
            // 已有权限，直接保存
            LogUtils.d("VestEightFragment", "已有存储权限，直接保存")
            saveResultToLocal()
        } else {
            // 没有权限，请求权限
            LogUtils.d("VestEightFragment", "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(requireActivity(), object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // Some permissions can be granted while others are not, so onGranted alone
                    // does not mean the save may proceed. Only allGranted leads to saving.
                    if (allGranted) {
                        LogUtils.d("VestEightFragment", "存储权限获取成功，开始保存")
                        saveResultToLocal()
                    } else {
                        LogUtils.w("VestEightFragment", "部分权限获取失败")
                        ToastUtil.show(requireContext(), "需要存储权限才能保存文件")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    LogUtils.w("VestEightFragment", "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                    // doNotAskAgain means the system will not show the prompt again, so the
                    // message points to settings instead.
                    if (doNotAskAgain) {
                        ToastUtil.show(requireContext(), "存储权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(requireContext(), "需要存储权限才能保存文件")
                    }
                }
            })
        }
    }
    /**
     * 保存结果到本地
     */
    private fun saveResultToLocal() {
        // 显示加载提示
        LoadingDialogUtils.show(requireContext(), "保存中...")

        // 根据结果类型保存图片或视频
        val imagesToSave = if (resultType == 1) {
            // 视频结果，只保存一个视频
            listOf(resultImages.firstOrNull { it.endsWith(".mp4") } ?: "")
        } else {
            // 图片结果，保存所有图片
            resultImages
        }

        // 至少有一个非空地址时才开始保存
        if (imagesToSave.isNotEmpty() && imagesToSave.any { it.isNotEmpty() }) {
            // 使用协程保存图片或视频
            if (resultType == 1) {
                // 视频保存逻辑
                CoroutineScope(Dispatchers.IO).launch {
                    // Runs off the main thread. The fragment is passed along for use once the save
                    // finishes.
                    saveVideoResult(imagesToSave, this@BMWVestEightFragment)
                }
            } else {
                // 图片保存逻辑
                var savedCount = 0
                // Counts every entry, including empty ones that are skipped below. The success
                // toast appears only when savedCount reaches this total.
                val totalCount = imagesToSave.size

                // Each image loads independently, so completions can arrive in any order. The
                // index keeps file names distinct when two saves fall in the same millisecond.
                imagesToSave.forEachIndexed { index, imageUrl ->
                    if (imageUrl.isNotEmpty()) {
                        // 加载网络图片并保存
                        Glide.with(requireContext())
                            .asBitmap() // 关键：让 Glide 加载为 Bitmap，保证能拿到 Bitmap 对象
                            .load(imageUrl)
                            .into(object : CustomTarget<Bitmap>() {
                                // Glide delivers this on the main thread, so savedCount is changed
                                // from one thread only.
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    // 图片文件名
                                    val fileName = "BMW_VEST_EIGHT_${System.currentTimeMillis()}_${index + 1}.jpg"
                                    val saved = saveBitmapToGallery(resource, fileName)
                                    if (saved) {
                                        savedCount++
                                        if (savedCount == totalCount) {
                                            LoadingDialogUtils.dismiss()
                                            ToastUtil.show(requireContext(), "保存成功")
                                        }
                                    } else {
                                        // The first failure dismisses the dialog and reports
                                        // failure, even if other loads are still running.
                                        LoadingDialogUtils.dismiss()
                                        ToastUtil.show(requireContext(), "保存失败")
                                    }
                                }
                                override fun onLoadCleared(placeholder: Drawable?) {}
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    LogUtils.e("VestEightFragment", "图片加载失败: $imageUrl")
                                    LoadingDialogUtils.dismiss()
                                    ToastUtil.show(requireContext(), "保存失败")
                                }
                            })
                    }
                }
            }
        } else {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "没有可保存的内容")
        }
    }
    /**
     * 保存 Bitmap 到相册
     */
    fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        return try {
            // 检查是否为OPPO设备，使用OPPO兼容性工具
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d("VestEightFragment", "检测到OPPO设备，使用增强图片保存方法")
                // A device-specific save path is used here. Its result is returned directly, so
                // the MediaStore steps below are skipped.
                return OPPOCompatibilityUtils.saveImageEnhanced(requireActivity(), bitmap, fileName)
            } else {
                // 非OPPO设备，使用默认方法
                val contentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // MediaStore only honours RELATIVE_PATH from Android 10 (API 29) onward. The
                    // file is placed under Pictures.
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                // insert returns null when no row is created. That case falls through to false.
                val uri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                uri?.let {
                    val outputStream = requireActivity().contentResolver.openOutputStream(it)
                    // Returning from inside use still closes the stream before the function exits.
                    // A null stream also ends in false.
                    outputStream?.use { stream ->
                        val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        if (compressed) {
                            LogUtils.d("VestEightFragment", "图片保存成功: $fileName")
                            return true
                        } else {
                            LogUtils.e("VestEightFragment", "图片压缩失败")
                            return false
                        }
                    }
                }
                // Reached when the uri or the stream is null.
                false
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "保存图片失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 显示图片验证失败的错误对话框
     */
    private fun showImageValidationErrorDialog(message: String) {
        LogUtils.d("VestEightFragment", "显示图片验证失败的错误对话框")
        LogUtils.d("VestEightFragment", "错误消息: $message")
        
        // 根据错误消息确定错误类型
        val errorType = when {
            // Branch order matters. A message that also mentions a size problem is still classed
            // as a violation because this check comes first.
            message.contains("违规") || message.contains("1008007004") || message.contains("涉嫌违规") -> {
                LogUtils.d("VestEightFragment", "检测到违规错误，使用IMAGE_VIOLATION类型")
                ErrorDialog.ErrorType.IMAGE_VIOLATION
            }
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            // These three size cases map to the same type as the fallback. They differ only in the
            // text that is matched.
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        // 根据错误类型决定是否显示按钮
        if (errorType == ErrorDialog.ErrorType.IMAGE_VIOLATION) {
            // 使用带按钮的对话框
            ErrorDialog.show(
                requireActivity(),
                errorType,
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        // 关闭对话框，不做额外操作
                        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
                    }
                    // Both retry buttons reopen image input: the main action uses the album, the
                    // secondary one uses the camera.
                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择相册选择")
                        handleAddImage()// 相册选择上传图片
                    }
                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择去拍照")
                        handleTakePhoto()// 拍摄照片上传图片
                    }
                }
            )
        } else if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 图片尺寸过小对话框，显示特定的错误内容
            ErrorDialog.show(
                requireActivity(),
                errorType,
                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        // 关闭对话框，不做额外操作
                        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
                    }
                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择相册选择")
                        handleAddImage()// 相册选择上传图片
                    }
                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择去拍照")
                        handleTakePhoto()// 拍摄照片上传图片
                    }
                }
            )
        } else {
            // 显示原始错误消息的对话框，按钮只记录日志
            ErrorDialog.show(
                requireActivity(),
                errorType,
                message,
                object : ErrorDialog.OnErrorDialogClickListener {
                    // For generic validation errors, the raw message is shown and the buttons only
                    // log.
                    override fun onCloseClick() {
                        LogUtils.d("VestEightFragment", "用户点击取消按钮")
                    }
                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户点击重新选择按钮")
                    }
                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户点击重试按钮")
                    }
                }
            )
        }
    }


}
