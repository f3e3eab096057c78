package com.zalberio.nfghddfg.ui.activity

import android.net.Uri
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import java.io.File

class VestEightActivity : BaseActivity<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {
    
    private val permissionManager = XPermissionManager.getInstance()
    private var selectedImageUri: Uri? = null
    private var selectedImagePath: String? = null
    private var selectedModule: SzkjModuleRespAPPVO? = null
    val TAG = "VestEightActivity"

    override fun onDestroy() {
        super.onDestroy()
        // 清理所有资源
        stopQueryingResult()
        binding.ivCreatingIcon.clearAnimation()
        // 清理视频资源
        if (binding.resultVideoView.isPlaying) {
            binding.resultVideoView.stopPlayback()
        }
    }

    /**
     * Returns the query interval in ms, stepping up with makeTime. For example, makeTime 45 gives
     * 10000 and 200 gives 20000. Zero or negative values give 5000.
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        return when {
            makeTime <= 30 -> 5000L
            makeTime <= 60 -> 10000L
            makeTime <= 120 -> 15000L
            else -> 20000L
        }
    }

    /**
     * 处理选择的图片
     */
    private fun handleImageSelected(uri: Uri) {
        // Any exception in the whole flow ends in a toast instead of propagating.
        try {
            LogUtils.d(TAG, "=== 开始处理选择的图片 ===")
            LogUtils.d(TAG, "图片URI: $uri")
            
            // 第一步：OPPO X Find图片验证
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            val validationResult = OPPOXFindImageValidator.validateImage(this, uri)
            
            // A failed check returns before any field changes, so an earlier selected image and
            // template stay in place.
            if (!validationResult.isValid) {
                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                showImageValidationErrorDialog(validationResult.message)
                return
            }
            
            // 第二步：HarmonyOS图片处理
            val processingResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, uri)
            
            // Same early return as validation. Nothing is stored when processing fails.
            if (!processingResult.success) {
                LogUtils.e(TAG, "图片处理失败: ${processingResult.message}")
                showImageValidationErrorDialog(processingResult.message)
                return
            }
            
            // 使用压缩后的图片URI和路径
            val finalUri = processingResult.finalUri ?: uri
            
            // 尝试多种方式获取图片路径
            var imagePath: String? = null
            
            // 方法1：尝试使用增强的路径获取方法
            imagePath = permissionManager.getImagePath(this, finalUri)
            
            // 方法2：如果路径为空，尝试复制到私有目录
            if (imagePath.isNullOrEmpty()) {
                LogUtils.d(TAG, "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(this, finalUri)
            }
            
            // 方法3：如果还是失败，尝试使用统一路径获取
            if (imagePath.isNullOrEmpty()) {
                imagePath = ImagePathAdapter.getUnifiedImagePath(this, finalUri)
            }
            
            // 方法4：使用压缩后的图片路径
            if (imagePath.isNullOrEmpty()) {
                // The compressed path is tried only after both adapter methods fail, even though
                // finalUri may already point at the compressed image.
                imagePath = processingResult.compressedPath
                LogUtils.d(TAG, "使用压缩后的图片路径: $imagePath")
            }
            
            // 方法5：最后手段，创建临时文件
            if (imagePath.isNullOrEmpty()) {
                try {
                    val inputStream = contentResolver.openInputStream(finalUri)
                    // If openInputStream returns null, the use block is skipped and imagePath
                    // stays empty. The copy always gets a .jpg suffix whatever the source format.
                    inputStream?.use { input ->
                        val tempFile = File.createTempFile("selected_image_", ".jpg", cacheDir)
                        tempFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                        imagePath = tempFile.absolutePath
                        LogUtils.d(TAG, "创建临时文件: $imagePath")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }
            
            if (!imagePath.isNullOrEmpty()) {
                // 验证文件是否存在
                val file = File(imagePath)
                // Any fallback can return a path to a missing file. Selection state changes only
                // when the file exists.
                if (file.exists()) {
                    selectedImagePath = imagePath
                    selectedImageUri = finalUri
                    
                    // 切换到模板选择模式
                    selectedModule = null
                    
                    // 更新开始制作按钮背景（灰色）
                    updateStartCreateButtonBackground()
                    
                    // 更新所有Fragment的选中状态（清除之前的选择）
                    updateTemplateSelectionInAllFragments(null)
                    
                    LogUtils.d(TAG, "图片选择成功，路径: $imagePath, 大小: ${file.length()} bytes")
                    
                    // 显示图片预览到imgAdd
                    try {
                        GlideUtil.load(this, file, binding.imgAdd)
                        LogUtils.d(TAG, "图片已加载到imgAdd")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        // 尝试使用URI加载
                        try {
                            // Retries with the URI string when loading the file throws. A second
                            // failure is only logged.
                            GlideUtil.load(this, finalUri.toString(), binding.imgAdd)
                        } catch (e2: Exception) {
                            LogUtils.e(TAG, "使用URI加载图片也失败: ${e2.message}")
                        }
                    }
                    
                    ToastUtil.show(this, "图片已选择，可以点击模板进行制作")
                    LogUtils.d(TAG, "=== 图片处理完成 ===")
                } else {
                    LogUtils.e(TAG, "图片文件不存在: $imagePath")
                    ToastUtil.show(this, "图片文件不存在，请重试")
                }
            } else {
                LogUtils.e(TAG, "无法获取图片路径")
                ToastUtil.show(this, "无法获取图片，请重试")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理选择的图片失败: ${e.message}")
            ToastUtil.show(this, "处理图片失败: ${e.message}")
        }
    }

    companion object
}
