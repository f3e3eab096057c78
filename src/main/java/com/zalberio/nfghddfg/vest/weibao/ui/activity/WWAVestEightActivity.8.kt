package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {


    

    var TAG = "VestEightActivity";


    
    // 导入相片相关变量
    private var selectedImageUri: Uri? = null
    private var selectedImagePath: String? = null
    /**
     * The file the camera writes into. It is checked for existence when request 2001 returns.
     */
    private var currentPhotoFile: File? = null

    // 当前选中的模板
    private var selectedModule: SzkjModuleRespAPPVO? = null

    // 结果类型（1 为视频）及结果资源列表
    private var resultType: Int = 0
    /**
     * resultType 1 means a video result; any other value is treated as images.
     */
    private var resultImages: List<String> = emptyList()

    
    // 权限管理实例
    private val permissionManager = XPermissionManager.getInstance()
    
    
    /**
     * 设置视频结果
     */
    private fun setupVideoResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.VISIBLE

        // Only the first URL ending in ".mp4" plays. With none, the video container is shown with
        // nothing loaded.
        val url = resultImages.firstOrNull { it.endsWith(".mp4") } ?: ""
        if (url.isNotEmpty()) {
            try {
                binding.resultVideoView.setVideoURI(Uri.parse(url))
                // Playback loops and starts only once the source is prepared.
                binding.resultVideoView.setOnPreparedListener { mp ->
                    mp.isLooping = true
                    // Preparation finishes asynchronously, so start is skipped if the activity is
                    // closing by then.
                    if (!isFinishing && !isDestroyed) {
                        binding.resultVideoView.start()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "视频播放失败", e)
            }
        }
    }
    
    
    /**
     * 处理保存结果
     */
    private fun handleSaveResult() {
        LogUtils.d(TAG, "开始保存结果")
        
        // 检查权限
        if (permissionManager.hasStoragePermission(this)) {
            // 已有权限，直接保存
            LogUtils.d(TAG, "已有存储权限，直接保存")
            saveResultToLocal()
        } else {
            // 没有权限，请求权限
            LogUtils.d(TAG, "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this@WWAVestEightActivity, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // allGranted is false when only some of the requested permissions were
                    // granted.
                    if (allGranted) {
                        LogUtils.d(TAG, "存储权限获取成功，开始保存")
                        saveResultToLocal()
                    } else {
                        LogUtils.w(TAG, "部分权限获取失败")
                        ToastUtil.show(this@WWAVestEightActivity, "需要存储权限才能保存文件")
                    }
                }
                
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    LogUtils.w(TAG, "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                    // Once doNotAskAgain is set, the system dialog will not appear again, so the
                    // user is pointed to settings.
                    if (doNotAskAgain) {
                        ToastUtil.show(this@WWAVestEightActivity, "存储权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@WWAVestEightActivity, "需要存储权限才能保存文件")
                    }
                }
            })
        }
    }
    
    /**
     * 保存结果到本地
     */
    private fun saveResultToLocal() {
        LoadingDialogUtils.show(this@WWAVestEightActivity, "保存中...")
        
        // 确定要保存的资源列表
        val resourcesToSave = if (resultType == 1) {
            // 视频类型：查找第一个视频文件
            listOf(resultImages.firstOrNull { it.endsWith(".mp4") } ?: "")
        } else {
            // 图片类型：保存所有图片
            resultImages
        }
        
        resourcesToSave.forEach { resourceUrl ->
            if (resourceUrl.isNotEmpty()) {
                if (resultType == 1) {
                    // 视频文件：使用CoroutineScope处理
                    CoroutineScope(Dispatchers.IO).launch {
                        // The whole list is handed to the background save on the IO dispatcher.
                        saveResultToLocalInBackground(resourcesToSave, this@WWAVestEightActivity)
                    }
                } else {
                    // 图片文件：使用Glide加载后保存
                    var savedCount = 0
                    val totalCount = resourcesToSave.size

                    resourcesToSave.forEachIndexed { index, imagePath ->
                        if (imagePath.isNotEmpty()) {
                            Glide.with(this@WWAVestEightActivity)
                                .asBitmap()
                                .load(imagePath)
                                .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                                    override fun onResourceReady(bitmap: Bitmap, transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?) {
                                        // The callback can arrive after the screen has closed. In
                                        // that case the bitmap is dropped, and neither the counter
                                        // nor the loading dialog is touched.
                                        if (isFinishing || isDestroyed) return

                                        // Keeps savedCount and the gallery writes on the main
                                        // thread, so the counter is only ever changed from one
                                        // thread.
                                        runOnUiThread {
                                            savedCount++

                                            // 保存到相册（不重复显示Toast）
                                            val fileName = "weibao_vest_${System.currentTimeMillis()}_${index + 1}.jpg"
                                            // Index 0 gives "weibao_vest_<millis>_1.jpg". The
                                            // index suffix keeps names distinct when two bitmaps
                                            // arrive in the same millisecond.
                                            val saved = saveBitmapToGallery(bitmap, fileName)

                                            // The dialog closes and a toast shows only when
                                            // savedCount reaches totalCount. The toast uses the
                                            // result of the save made in this same call.
                                            if (savedCount == totalCount) {
                                                // 所有图片保存完成
                                                LoadingDialogUtils.dismiss()
                                                if (saved) {
                                                    ToastUtil.show(this@WWAVestEightActivity, "保存成功")
                                                } else {
                                                    ToastUtil.show(this@WWAVestEightActivity, "保存失败")
                                                }
                                            }
                                        }
                                    }

                                    override fun onLoadCleared(placeholder: android.graphics.drawable.Drawable?) {
                                    }
                                })
                        }
                    }
                }
                // Leaves after the first non-empty entry. The image branch has already walked the
                // whole list, and the video list holds a single entry.
                return // 只处理第一个非空项
            }
        }
        
        // Reached only when every entry is empty, e.g. a video result with no ".mp4" URL, whose
        // list is [""].
        LoadingDialogUtils.dismiss()
        ToastUtil.show(this@WWAVestEightActivity, "没有可保存的内容")
    }
    
    /**
     * 保存Bitmap到相册
     * 针对OPPO设备进行特殊处理
     */
    private fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        return try {
            // OPPO设备特殊处理
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d(TAG, "检测到OPPO设备，使用增强图片保存方法")
                // On a matching device the helper's result is returned as is, and the MediaStore
                // path below is skipped.
                OPPOCompatibilityUtils.saveImageEnhanced(this, bitmap, fileName)
            } else {
                // 使用MediaStore保存
                val contentValues = ContentValues().apply {
                    // A JPEG under the shared Pictures directory, named by the caller.
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                
                // insert creates the gallery entry first; the JPEG bytes are written into it
                // afterwards.
                val imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                imageUri?.let { uri ->
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                            LogUtils.d(TAG, "图片保存成功: $fileName")
                            // Returns from saveBitmapToGallery itself, after use has closed the
                            // stream.
                            return true
                        }
                        LogUtils.e(TAG, "图片压缩失败")
                    }
                }
                // Reached when insert or openOutputStream yields null, or when compress returns
                // false.
                false
            } // 结束OPPO特殊处理else块
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存图片失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 处理拍照和导入相片的结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Cancelled or failed results are ignored, and the current selection stays unchanged.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // 2001 is the camera request; the photo is expected at currentPhotoFile.
                2001 -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    LogUtils.d(TAG, "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")
                    
                    // 检查拍照后的文件状态
                    if (currentPhotoFile?.exists() == true) {
                        val photoPath = currentPhotoFile!!.absolutePath
                        LogUtils.d(TAG, "照片路径: $photoPath")
                        LogUtils.d(TAG, "照片大小: ${currentPhotoFile!!.length()} bytes")
                        LogUtils.d(TAG, "照片权限: ${currentPhotoFile!!.canRead()}")
                        LogUtils.d(TAG, "=== 拍照完成结束 ===")
                        
                        // 所有设备都执行图片验证逻辑
                        LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                        // Validation runs on every device, before post-processing. On failure it
                        // returns early and the earlier selection is kept.
                        val validationResult = OPPOXFindImageValidator.validateImageFile(this@WWAVestEightActivity, photoPath)
                        
                        if (!validationResult.isValid) {
                            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                            // 显示错误信息给用户
                            showImageValidationErrorDialog(validationResult.message)
                            return
                        }
                        
                        // 鸿蒙系统图片后处理
                        val imageResult = HarmonyOSImageProcessor.processHarmonyOSImage(
                            this@WWAVestEightActivity,
                            Uri.fromFile(File(photoPath))
                        )
                        
                        if (!imageResult.success) {
                            LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${imageResult.message}")
                            // 显示错误信息给用户
                            showImageValidationErrorDialog(imageResult.message)
                            return
                        }
                        
                        // 使用处理后的图片路径
                        val finalImagePath = imageResult.compressedPath ?: photoPath
                        // A null path or URI from the processor falls back to the original photo.
                        val finalImageUri = imageResult.finalUri ?: Uri.fromFile(File(photoPath))
                        
                        LogUtils.d(TAG, "鸿蒙系统图片处理成功: ${imageResult.message}")
                        LogUtils.d(TAG, "最终图片路径: $finalImagePath")
                        LogUtils.d(TAG, "最终图片URI: $finalImageUri")
                        
                        // 拍照成功后：清除选中状态，获取照片，在创作按钮上显示图片
                        selectedImagePath = finalImagePath
                        selectedImageUri = finalImageUri
                        // A photo and a template are exclusive, so taking a photo clears the
                        // chosen template.
                        selectedModule = null
                        updateStartCreateButtonBackground()
                        
                        // 将相片加载到创作按钮上
                        try {
                            // The processed path may not exist as a file; the URI string is used
                            // instead.
                            val file = File(finalImagePath)
                            if (file.exists()) {
                                // 使用文件对象加载
                                GlideUtil.load(this@WWAVestEightActivity, file, binding.imgAdd)
                            } else {
                                // 使用URI字符串加载
                                GlideUtil.load(this@WWAVestEightActivity, finalImageUri.toString(), binding.imgAdd)
                            }
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }
                        
                        ToastUtil.show(this@WWAVestEightActivity, "拍照成功，可以点击模板进行制作")
                    } else {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        LogUtils.w(TAG, "currentPhotoFile: $currentPhotoFile")
                        currentPhotoFile?.let { file ->
                            LogUtils.w(TAG, "文件路径: ${file.absolutePath}")
                            LogUtils.w(TAG, "文件存在: ${file.exists()}")
                            LogUtils.w(TAG, "文件可读: ${file.canRead()}")
                        }
                        ToastUtil.show(this@WWAVestEightActivity, "拍照失败，照片文件不存在")
                    }
                }
                // 2002 is the gallery request. Only data.data is read; a null value ends in the
                // retry toast.
                2002 -> {
                    LogUtils.d(TAG, "相册选择完成")
                    // data?.data：有值则处理图片，无值则提示重试
                    data?.data?.let { uri ->
                        LogUtils.d(TAG, "选择的图片URI: $uri")
                        
                        // 从相册选择相片后：设置URI，在创作按钮上显示图片
                        selectedImageUri = uri
                        // As with the camera branch, a gallery image replaces any chosen template.
                        selectedModule = null
                        updateStartCreateButtonBackground()
                        
                        // 更新多选状态：清除所有选中状态
                        updateTemplateSelectionInAllFragments(null)
                        
                        // 将相片加载到创作按钮上
                        try {
                            GlideUtil.load(this@WWAVestEightActivity, uri.toString(), binding.imgAdd)
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }
                        
                        ToastUtil.show(this@WWAVestEightActivity, "图片已选择，可以点击模板进行制作")
                    } ?: run {
                        LogUtils.e(TAG, "未获取到图片URI")
                        ToastUtil.show(this@WWAVestEightActivity, "未获取到图片，请重试")
                    }
                }
            }
        }
    }
}
