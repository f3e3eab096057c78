package com.zalberio.nfghddfg.ui.activity

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen that picks a source image from the camera or the gallery and saves generated results to
 * shared storage; it also receives load-more requests from the category fragment.
 */
class VestEightActivity : BaseActivity<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {
    
    // 选择的图片URI
    private var selectedImageUri: Uri? = null
    
    // 选择的图片文件路径（拍照方式）
    private var selectedImagePath: String? = null
    
    // 当前选择的模板
    private var selectedModule: SzkjModuleRespAPPVO? = null
    
    private var TAG = "VestEightActivity"
    private val permissionManager = XPermissionManager.getInstance()
    
    // 当前拍照文件
    private var currentPhotoFile: File? = null
    
    // 结果类型：1=视频，其他=图片
    private var resultType: Int = 0
    
    // 结果图片/视频列表
    private var resultImages: List<String> = emptyList()
    
    /**
     * Saves right away when storage permission is already held; otherwise asks first and saves
     * only when every requested permission is granted.
     */
    private fun handleSaveResult() {
        LogUtils.d(TAG, "开始保存结果")
        
        if (permissionManager.hasStoragePermission(this)) {
            LogUtils.d(TAG, "已有存储权限，直接保存")
            saveResultToLocal()
        } else {
            LogUtils.d(TAG, "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // A partial grant is treated like a refusal, because saving needs the full
                    // storage set.
                    if (allGranted) {
                        LogUtils.d(TAG, "存储权限获取成功，开始保存")
                        saveResultToLocal()
                    } else {
                        LogUtils.w(TAG, "部分权限获取失败")
                        ToastUtil.show(this@VestEightActivity, "需要存储权限才能保存文件")
                    }
                }
                
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    LogUtils.w(TAG, "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                    // With doNotAskAgain the system prompt will not reappear, so the user is
                    // pointed to system settings instead.
                    if (doNotAskAgain) {
                        ToastUtil.show(this@VestEightActivity, "存储权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@VestEightActivity, "需要存储权限才能保存文件")
                    }
                }
            })
        }
    }
    
    private fun saveResultToLocal() {
        // This dialog is closed in the empty branch, after the video copy finishes, or once the
        // image count reaches the total.
        LoadingDialogUtils.show(this, "保存中...")
        
        // 根据结果类型处理不同的内容
        val contentList = if (resultType == 1) {
            // 视频类型，只保存第一个视频
            val videoPath = resultImages.find { it.endsWith(".mp4") }
            // With no ".mp4" entry the list holds a single empty string, so the check below fails
            // and "nothing to save" is shown.
            listOf(videoPath ?: "")
        } else {
            // 图片类型，保存所有图片
            resultImages
        }
        
        // An empty list, or one holding only empty strings, skips saving entirely.
        if (contentList.isNotEmpty() && contentList.any { it.isNotEmpty() }) {
            if (resultType == 1) {
                // 视频保存
                CoroutineScope(Dispatchers.IO).launch {
                    // In the video branch the list has exactly one entry, the first ".mp4" path
                    // found.
                    val videoPath = contentList.first()
                    val saved = try {
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, "video_${System.currentTimeMillis()}.mp4")
                            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                            // RELATIVE_PATH places the file in the shared Movies folder through
                            // MediaStore instead of a direct file path.
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                        }
                        val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                        if (uri != null) {
                            // A null URI, a null stream or any exception all end as false, so the
                            // single toast below reports every outcome.
                            contentResolver.openOutputStream(uri)?.use { output ->
                                File(videoPath).inputStream().use { input -> input.copyTo(output) }
                                true
                            } ?: false
                        } else {
                            false
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "保存视频失败: ${e.message}")
                        false
                    }
                    // The dialog and the toast are UI calls, so they switch back from the IO
                    // thread to the main thread.
                    withContext(Dispatchers.Main) {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@VestEightActivity, if (saved) "视频保存成功" else "视频保存失败")
                    }
                }
            } else {
                // 图片保存
                var count = 0
                // count rises once per finished load, whether it succeeded or failed; the dialog
                // closes when count equals total.
                val total = contentList.size
                for ((i, image) in contentList.withIndex()) {
                    if (image.isNotEmpty()) {
                        Glide.with(this)
                            .asBitmap()
                            .load(image)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    // The index keeps names distinct when several loads finish in
                                    // the same millisecond, e.g. "image_<millis>_0.jpg" and
                                    // "image_<millis>_1.jpg".
                                    saveBitmapToGallery(resource, "image_${System.currentTimeMillis()}_$i.jpg")
                                    count++
                                    if (count == total) {
                                        LoadingDialogUtils.dismiss()
                                        ToastUtil.show(this@VestEightActivity, "保存成功")
                                    }
                                }
                                
                                // A failed load still counts toward total, so the loading dialog
                                // is not left open.
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    LogUtils.e(TAG, "图片加载失败: $image")
                                    count++
                                    if (count == total) {
                                        LoadingDialogUtils.dismiss()
                                        ToastUtil.show(this@VestEightActivity, "保存成功")
                                    }
                                }
                                
                                // The bitmap is used only inside onResourceReady, so nothing is
                                // held that needs releasing here.
                                override fun onLoadCleared(placeholder: Drawable?) {
                                    // 无需处理
                                }
                            })
                    }
                }
            }
        } else {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(this, "没有可保存的内容")
        }
    }
    
    private fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        return try {
            // 检测是否为OPPO设备
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d(TAG, "检测到OPPO设备，使用增强图片保存方法")
                return OPPOCompatibilityUtils.saveImageEnhanced(this, bitmap, fileName)
            }
            
            // 使用ContentResolver保存（标准方式）
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (uri != null) {
                // use closes the MediaStore stream even when compress throws.
                contentResolver.openOutputStream(uri)?.use { output ->
                    val success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                    if (success) {
                        LogUtils.d(TAG, "图片保存成功: $fileName")
                        true
                    } else {
                        LogUtils.e(TAG, "图片压缩失败")
                        false
                    }
                } ?: false
            } else {
                false
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存图片失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }
    
    // ==================== 相册和拍照选择功能 ====================
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The parent class is called first so its own handling of results still runs.
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result changes nothing, so the earlier selection stays.
        if (resultCode == Activity.RESULT_OK) {
            // 2001 reads the photo the camera wrote to currentPhotoFile; 2002 takes the gallery
            // URI from data; other codes are ignored.
            when (requestCode) {
                // 拍照
                2001 -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    LogUtils.d(TAG, "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                    
                    if (currentPhotoFile != null && currentPhotoFile!!.exists()) {
                        val filePath = currentPhotoFile!!.absolutePath
                        LogUtils.d(TAG, "照片路径: $filePath")
                        LogUtils.d(TAG, "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d(TAG, "照片权限: ${currentPhotoFile!!.canRead()}")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")
                        
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // Validation and processing run before any field is set, so a rejected
                        // photo leaves the previous selection untouched.
                        val validationResult = OPPOXFindImageValidator.validateImageFile(this, filePath)
                        if (!validationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                            showImageValidationErrorDialog(validationResult.message)
                            return
                        }
                        
                        val processingResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(File(filePath)))
                        if (!processingResult.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${processingResult.message}")
                            showImageValidationErrorDialog(processingResult.message)
                            return
                        }
                        
                        // The processor may return a compressed copy; each value falls back to the
                        // original file when it is null.
                        val finalPath = processingResult.compressedPath ?: filePath
                        val finalUri = processingResult.finalUri ?: Uri.fromFile(File(filePath))
                        LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${processingResult.message}")
                        LogUtils.d(TAG, "最终图片路径: $finalPath")
                        LogUtils.d(TAG, "最终图片URI: $finalUri")
                        
                        selectedImagePath = finalPath
                        selectedImageUri = finalUri
                        // A new source image clears the chosen template, so the user must pick a
                        // template again.
                        selectedModule = null // 清除模板选择
                        
                        // 更新开始制作按钮背景
                        updateStartCreateButtonBackground()
                        
                        try {
                            // 显示处理后的图片
                            val file = File(finalPath)
                            // When the processed path is not a local file, the image is loaded
                            // from its URI instead.
                            if (file.exists()) {
                                GlideUtil.load(this, file, binding.imgAdd)
                            } else {
                                GlideUtil.load(this, finalUri.toString(), binding.imgAdd)
                            }
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }
                        
                        ToastUtil.show(this, "拍照成功，可以点击模板进行制作")
                        // Returning here skips the failure logging and toast below.
                        return
                    }
                    
                    LogUtils.w(TAG, "拍照失败，文件不存在")
                    LogUtils.w(TAG, "currentPhotoFile: $currentPhotoFile")
                    if (currentPhotoFile != null) {
                        LogUtils.w(TAG, "文件路径: ${currentPhotoFile!!.absolutePath}")
                        LogUtils.w(TAG, "文件存在: ${currentPhotoFile!!.exists()}")
                        LogUtils.w(TAG, "文件可读: ${currentPhotoFile!!.canRead()}")
                    }
                    ToastUtil.show(this, "拍照失败，照片文件不存在")
                }
                // 相册选择
                2002 -> {
                    LogUtils.d(TAG, "相册选择完成")
                    
                    // data can be null, or carry no URI, so both cases take the retry branch.
                    val selectedImage = data?.data
                    if (selectedImage != null) {
                        LogUtils.d(TAG, "选择的图片URI: $selectedImage")
                        selectedImageUri = selectedImage
                        selectedModule = null // 清除模板选择
                        
                        // 更新开始制作按钮背景
                        updateStartCreateButtonBackground()
                        
                        // 更新所有Fragment中的模板选中状态
                        updateTemplateSelectionInAllFragments(null)
                        
                        try {
                            GlideUtil.load(this, selectedImage.toString(), binding.imgAdd)
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }
                        
                        ToastUtil.show(this, "图片已选择，可以点击模板进行制作")
                    } else {
                        LogUtils.e(TAG, "未获取到图片URI")
                        ToastUtil.show(this, "未获取到图片，请重试")
                    }
                }
            }
        }
    }
    
    /**
     * 显示图片验证失败的错误对话框 - 使用统一的ErrorDialog
     */
    private fun showImageValidationErrorDialog(message: String) {
        // Checks run in order, so a message that mentions a violation wins over any size wording;
        // oversize and file-size messages share the generic type but keep their own text.
        LogUtils.d(TAG, "显示图片验证失败的错误对话框")
        LogUtils.d(TAG, "错误消息: $message")
        
        // 根据错误消息类型选择合适的错误类型
        val errorType = when {
            // 检测违规错误
            message.contains("违规") || 
            message.contains("1008007004") || 
            message.contains("涉嫌违规") -> {
                LogUtils.d(TAG, "检测到违规错误，使用IMAGE_VIOLATION类型")
                ErrorDialog.ErrorType.IMAGE_VIOLATION
            }
            
            // 尺寸过小错误
            message.contains("尺寸过小") -> 
                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            
            // 尺寸过大错误（使用通用图片验证错误）
            message.contains("尺寸过大") -> 
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            
            // 文件大小错误
            message.contains("文件大小过小") -> 
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            
            message.contains("文件大小过大") -> 
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            
            // 默认使用通用图片验证错误
            else -> 
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        // 根据错误类型显示不同的对话框
        if (errorType == ErrorDialog.ErrorType.IMAGE_VIOLATION) {
            // 违规错误使用特殊处理
            ErrorDialog.show(this, errorType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
                
                // In both retry dialogs the main action reopens the gallery and the secondary
                // action opens the camera.
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户选择相册选择")
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户选择去拍照")
                    handleTakePhoto()
                }
            })
        } else if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 尺寸过小使用特殊处理
            ErrorDialog.show(this, errorType, "请选择一张清晰的照片后重试。图片最小边长需要超过300像素", object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户选择相册选择")
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户选择去拍照")
                    handleTakePhoto()
                }
            })
        } else {
            // 其他错误使用通用处理
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                // The generic dialog shows the message as given and offers no retry; confirming
                // only closes it.
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户点击确认按钮")
                }
                
                override fun onSecondaryActionClick() {
                    // 这个方法不应该被调用
                    LogUtils.d(TAG, "onSecondaryActionClick - 不应该被调用")
                }
            })
        }
    }
}
