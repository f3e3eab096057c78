package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Context
import android.net.Uri
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import java.io.File

class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(), VestEightCategoryFragment.OnLoadMoreListener {

    private var TAG  = "VestEightActivity"

    // 当前选中的图片路径
    private var selectedImagePath: String? = null

    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    // 制作前校验管理器
    private val preCheckManager = CreationPreCheckManager(this)

    /**
     * 验证图片并继续制作流程
     */
    private fun validateAndProceedWithCreation(
        module: SzkjModuleRespAPPVO,
        localImagePath: String,
        imageUri: Uri
    ) {
        LogUtils.d(TAG, "=== 开始图片验证和制作流程 ===")
        
        val context: Context = this
        
        // 🔥 阶段1：执行图片验证
        val validationResult = OPPOXFindImageValidator.validateImage(context, imageUri)
        // Validation runs before processing. Any failure shows the message in a dialog and stops
        // the flow.
        if (!validationResult.isValid) {
            LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        
        // 🔥 阶段2：执行图片处理（压缩和转换）
        val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(context, imageUri)
        if (!processResult.success) {
            LogUtils.e(TAG, "图片处理失败: ${processResult.message}")
            showImageValidationErrorDialog(processResult.message)
            return
        }
        
        // 使用处理后的URI
        val finalImageUri = processResult.finalUri ?: imageUri
        
        // 🔥 阶段3：重新获取处理后的图片路径
        var finalImagePath: String? = localImagePath
        
        // Path fallbacks run in this order: the caller's path, then the path resolved from the
        // processed URI, then the compressed file, then a copy into cacheDir. A non-empty caller
        // path is kept as it is.
        if (finalImagePath.isNullOrEmpty()) {
            // 如果localImagePath为空，重新获取图片路径
            finalImagePath = permissionManager.getImagePath(context, finalImageUri)
        }
        
        // 路径仍为空时，使用压缩后的文件路径
        if (finalImagePath.isNullOrEmpty()) {
            finalImagePath = processResult.compressedPath
            LogUtils.d(TAG, "使用压缩后的图片路径: $finalImagePath")
        }
        
        // 最终确保有有效的路径
        if (finalImagePath.isNullOrEmpty()) {
            // 尝试创建最终临时文件
            try {
                // A null stream skips the copy and leaves the path empty. A thrown exception is
                // logged. Either way, the check below ends the flow with a toast.
                contentResolver.openInputStream(finalImageUri)?.use { input ->
                    val tempFile = File.createTempFile("final_image_", ".jpg", cacheDir)
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                    finalImagePath = tempFile.absolutePath
                    LogUtils.d(TAG, "创建最终临时文件: $finalImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建最终临时文件失败: ${e.message}")
            }
        }
        
        if (finalImagePath.isNullOrEmpty()) {
            LogUtils.e(TAG, "无法获取最终图片路径")
            ToastUtil.show(context, "无法获取图片路径，请重试")
            return
        }
        
        LogUtils.d(TAG, "图片验证通过，最终图片路径: $finalImagePath，开始预检测")
        
        // 🔥 阶段4：执行制作前校验
        val templateType = when {
            // Maps the module to a template type: type 2 gives 1, type 1 with moduleType 2 gives
            // 2, and anything else gives 3. The same mapping is repeated in
            // navigateToCreationProgress, so the pre-check and the creation call agree only while
            // both copies match.
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            module.type == 1L && module.moduleType != 2L -> 3
            else -> 3
        }
        
        // A val is what the callback captures. It is taken after the empty check above, so it can
        // be passed as a non-null String when pre-check succeeds.
        val finalLocalImagePath = finalImagePath
        
        preCheckManager.startPreCheck(finalImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                LogUtils.d(TAG, "预检测通过，跳转到制作界面")
                // 预检测通过，跳转到制作界面
                navigateToCreationProgress(module, finalImageUri, finalLocalImagePath)
            }
            
            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e(TAG, "预检测失败: $errorType, $message")
                
                // Error types not listed here are only logged, with no dialog.
                when (errorType) {
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        ErrorDialog.show(this@WWAVestEightActivity, ErrorDialog.ErrorType.STORAGE_FULL)
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        ErrorDialog.show(this@WWAVestEightActivity, ErrorDialog.ErrorType.NETWORK_ERROR)
                    }
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        ErrorDialog.show(
                            this@WWAVestEightActivity,
                            ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                            "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                            object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onConfirm() {
                                }
                            }
                        )
                    }
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        // 人脸检测失败，显示错误弹窗
                        ErrorDialog.show(
                            this@WWAVestEightActivity, 
                            ErrorDialog.ErrorType.NO_FACE_DETECTED,
                            object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onConfirm() {
                                }
                            }
                        )
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * 跳转到制作进度
     */
    private fun navigateToCreationProgress(module: SzkjModuleRespAPPVO, imageUri: Uri, localImagePath: String) {
        LogUtils.d(TAG, "跳转到制作界面")
        LogUtils.d(TAG, "模板ID: ${module.id}, 模板标题: ${module.name}")
        
        // 确定模板类型
        val templateType = when {
            // This must match the mapping used for the pre-check in
            // validateAndProceedWithCreation.
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            module.type == 1L && module.moduleType != 2L -> 3
            else -> 3
        }
        
        LogUtils.d(TAG, "准备跳转到制作界面")
        LogUtils.d(TAG, "图片路径: $localImagePath")
        LogUtils.d(TAG, "图片URI: $imageUri")
        
        // 确保在跳转制作界面时，localImagePath有效
        var finalImagePath = localImagePath
        
        // 如果localImagePath为空或者是网络URL，尝试获取本地路径
        if (finalImagePath.isEmpty() || finalImagePath.startsWith("http")) {
            finalImagePath = permissionManager.getImagePath(this, imageUri) ?: ""
        }
        
        // 如果仍然无法获取，但selectedImagePath有效，使用它
        if (finalImagePath.isEmpty() && selectedImagePath?.isNotEmpty() == true) {
            finalImagePath = selectedImagePath ?: ""
            LogUtils.d(TAG, "使用selectedImagePath: $finalImagePath")
        }
        
        // 最终确保有有效的路径
        if (finalImagePath.isEmpty()) {
            // 尝试创建临时文件
            try {
                contentResolver.openInputStream(imageUri)?.use { input ->
                    val tempFile = File.createTempFile("creation_image_", ".jpg", cacheDir)
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                    finalImagePath = tempFile.absolutePath
                    LogUtils.d(TAG, "创建临时文件: $finalImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
            }
        }
        
        if (finalImagePath.isEmpty()) {
            LogUtils.e(TAG, "无法获取图片路径，无法开始制作")
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片")
            return
        }
        
        // The file's existence is checked before the creating mask is shown. A missing file ends
        // with a toast, and no mask is left on screen.
        LogUtils.d(TAG, "最终使用的本地图片路径: $finalImagePath")
        
        // 验证图片文件是否存在
        if (!File(finalImagePath).exists()) {
            LogUtils.e(TAG, "图片文件不存在: $finalImagePath")
            ToastUtil.show(this, "图片文件不存在，请重新选择图片")
            return
        }
        
        // 显示制作中遮罩
        showCreatingMask()
        
        // 开始创作流程
        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = false, // 默认不使用脸库
            faceId = 0L, // 默认faceId为0
            imgIds = emptyList(), // 默认空列表
            localImagePath = finalImagePath
        )
    }

}
