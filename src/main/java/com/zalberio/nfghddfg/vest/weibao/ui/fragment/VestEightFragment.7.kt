package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Also implements VestEightCategoryFragment.OnLoadMoreListener, so the category fragment can call
 * back into this screen to load more.
 */
class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(), 
    VestEightCategoryFragment.OnLoadMoreListener {
    
    private val permissionManager = XPermissionManager.getInstance()
    /**
     * Any value other than 1 is treated as images, including the initial 0.
     */
    private var resultType = 0 // 1=video, otherwise images
    private var resultImages: List<String> = emptyList()
    
    private fun setupVideoResult() {
        binding.apply {
            resultBannerGallery.visibility = View.GONE
            resultIvSingleImage.visibility = View.GONE
            resultVideoContainer.visibility = View.VISIBLE
            
            // 获取视频URI并播放
            val videoUri = resultImages.find { it.endsWith(".mp4") } ?: ""
            // An empty string here means resultImages holds no entry ending in ".mp4", so nothing
            // is loaded and the video container stays visible but empty.
            if (videoUri.isNotEmpty()) {
                try {
                    resultVideoView.setVideoURI(Uri.parse(videoUri))
                    // Preparation finishes asynchronously, so playback starts from this callback
                    // rather than right after setVideoURI.
                    resultVideoView.setOnPreparedListener { mp ->
                        mp.isLooping = true
                        // 安全地启动视频播放
                        if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                            // The prepared callback can arrive after the user has left, so
                            // playback starts only while the host activity is neither finishing
                            // nor destroyed.
                            binding.resultVideoView.start()
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e("VestEightFragment", "视频播放失败", e)
                }
            }
        }
    }
    
    private fun handleSaveResult() {
        LogUtils.d("VestEightFragment", "开始保存结果")
        
        // 检查存储权限
        if (permissionManager.hasStoragePermission(requireActivity())) {
            LogUtils.d("VestEightFragment", "已有存储权限，直接保存")
            // 有权限，直接保存
            saveResultToLocal()
        } else {
            LogUtils.d("VestEightFragment", "没有存储权限，请求权限")
            // 请求存储权限
            permissionManager.requestStoragePermission(requireActivity(), object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // A partial grant counts as a refusal, so nothing is saved unless every
                    // requested permission was granted.
                    if (allGranted) {
                        LogUtils.d("VestEightFragment", "存储权限获取成功，开始保存")
                        saveResultToLocal()
                    } else {
                        LogUtils.w("VestEightFragment", "部分权限获取失败")
                        ToastUtil.show(requireContext(), "需要存储权限才能保存文件")
                    }
                }
                
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    LogUtils.w("VestEightFragment", "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                    if (doNotAskAgain) {
                        ToastUtil.show(requireContext(), "存储权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(requireContext(), "需要存储权限才能保存文件")
                    }
                }
            })
        }
    }
    
    private fun saveResultToLocal() {
        // The loading dialog is shown before any branch runs, and the empty-result branch below
        // dismisses it itself.
        LoadingDialogUtils.show(requireContext(), "保存中...")
        
        val resultsToSave = if (resultType == 1) {
            // 视频类型
            val videoUri = resultImages.find { it.endsWith(".mp4") } ?: ""
            // This always yields one element, which is "" when no ".mp4" entry exists; the check
            // below rejects that case.
            listOf(videoUri)
        } else {
            // 图片类型
            resultImages
        }

        // A list made only of empty strings counts as nothing to save. For example, listOf("")
        // goes to the else branch.
        if (resultsToSave.isNotEmpty() && resultsToSave.any { it.isNotEmpty() }) {
            if (resultType == 1) {
                val videoUri = resultsToSave[0]
                // Saving the video runs on the IO dispatcher, off the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    saveVideoLocal(videoUri, this@VestEightFragment)
                }
            } else { // 图片
                // Shared counter of finished saves, updated by each target
                val savedCount = Ref.IntRef()
                // Empty URLs start no load, but the total passed to each target is still
                // resultsToSave.size.
                for ((index, imageUrl) in resultsToSave.withIndex()) {
                    if(imageUrl.isNotEmpty()) {
                        Glide.with(requireContext())
                            .asBitmap()
                            .load(imageUrl)
                            .into(SaveResultTarget(index, this, savedCount, resultsToSave.size, imageUrl))
                    }
                }
            }
        } else {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "没有可保存的内容")
        }
    }

    /**
     * Returns true only when the JPEG compress succeeds. A null insert URI, a null stream or any
     * exception returns false.
     */
    fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        try {
            // 检查是否为OPPO设备，使用增强的图片保存方法
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d("VestEightFragment", "检测到OPPO设备，使用增强图片保存方法")
                return OPPOCompatibilityUtils.saveImageEnhanced(requireActivity(), bitmap, fileName)
            }

            // The file is saved as a full-quality JPEG under the shared Pictures directory.
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }

            val uri = requireActivity().contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )

            uri?.let { imageUri ->
                val outputStream = requireActivity().contentResolver.openOutputStream(imageUri)
                // use() closes the stream even when one of the returns below exits early.
                outputStream?.use { stream ->
                    val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    if (success) {
                        LogUtils.d("VestEightFragment", "图片保存成功: $fileName")
                        return true
                    } else {
                        LogUtils.e("VestEightFragment", "图片压缩失败")
                        return false
                    }
                }
            }
            return false
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "保存图片失败: ${e.message}")
            e.printStackTrace()
            return false
        }
    }
    
    /**
     * 显示图片验证失败的错误对话框
     */
    private fun showImageValidationErrorDialog(errorMessage: String) {
        LogUtils.d("VestEightFragment", "显示图片验证失败的错误对话框")
        LogUtils.d("VestEightFragment", "错误消息: $errorMessage")

        // 根据错误消息判断具体的错误类型
        val errorType = when {
            errorMessage.contains("违规") || errorMessage.contains("1008007004") || errorMessage.contains("涉嫌违规") -> {
                LogUtils.d("VestEightFragment", "检测到违规错误，使用IMAGE_VIOLATION类型")
                ErrorDialog.ErrorType.IMAGE_VIOLATION
            }
            errorMessage.contains("尺寸过小") -> {
                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            }
            errorMessage.contains("尺寸过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            errorMessage.contains("文件大小过小") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            errorMessage.contains("文件大小过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        // 根据错误类型使用不同的显示方式
        when (errorType) {
            // The violation and too-small dialogs both offer a retry by album or camera. Other
            // errors only show the message with a default listener.
            ErrorDialog.ErrorType.IMAGE_VIOLATION -> {
                // 违规错误：显示两个按钮
                ErrorDialog.show(requireActivity(), errorType, object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
                    }

                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择相册选择")
                        // 这里可以触发重新选择图片的逻辑，用户使用第一个按钮选择相册
                        handleAddImage()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择去拍照")
                        // 处理去拍照的逻辑
                        handleTakePhoto()
                    }
                })
            }
            ErrorDialog.ErrorType.IMAGE_TOO_SMALL -> {
                // 尺寸过小错误：显示自定义提示和两个按钮
                ErrorDialog.show(requireActivity(), errorType, "请选择一张清晰的照片后重试。图片最小边长需要超过300像素", object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
                    }

                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择相册选择")
                        handleAddImage()
                    }

                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择去拍照")
                        handleTakePhoto()
                    }
                })
            }
            else -> {
                // 其他错误：使用默认的简单提示
                ErrorDialog.show(requireActivity(), errorType, errorMessage, ErrorDialogListener())
            }
        }
    }

}
