package com.zalberio.nfghddfg.ui.activity

import android.net.Uri
import android.os.Build
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager

class VestEightActivity : BaseActivity<ActivityVestEightBinding>() , 
    BMWVestEightCategoryFragment.OnLoadMoreListener {
    
    var TAG = "VestEightActivity"
    
    // 权限管理工具类
    private val permissionManager = XPermissionManager.getInstance()
    
    // 创建前预检测管理器
    private val preCheckManager = CreationPreCheckManager(this)
    
    private var currentPhotoFile: java.io.File? = null
    private var selectedImagePath: String? = null
    /**
     * Must be non-null before proceedWithImageValidation runs, because every read there uses !!
     * and throws a NullPointerException if it is null.
     */
    private var selectedImageUri: Uri? = null
    
    /**
     * 继续图片验证流程
     * @param module 模板数据
     */
    private fun proceedWithImageValidation(module: SzkjModuleRespAPPVO) {
        LogUtils.d(TAG, "=== 开始图片验证流程 ===")


        // 优先使用权限管理器获取的路径
        var imagePath = permissionManager.getImagePath(this, selectedImageUri!!)
        LogUtils.d(TAG, "获取到的图片路径: $imagePath")

        // 如果权限管理器返回空，尝试直接从URI获取
        if (imagePath.isNullOrEmpty()) {
            LogUtils.w(TAG, "getImagePath返回空，尝试从URI获取路径")
            if (selectedImageUri!!.scheme == "file") {
                imagePath = selectedImageUri!!.path
                LogUtils.d(TAG, "从file scheme获取路径: $imagePath")
            } else if (selectedImageUri!!.scheme == "content") {
                try {
                    // 使用统一的方法获取图片路径
                    imagePath = ImagePathAdapter.getUnifiedImagePath(this, selectedImageUri!!)
                    if (imagePath.isNullOrEmpty()) {
                        // 如果转换失败，创建临时文件
                        val inputStream = contentResolver.openInputStream(selectedImageUri!!)
                        // A null stream (the resolver found nothing to open) skips the copy,
                        // leaving imagePath empty for the fallback below.
                        inputStream?.use { input ->
                            val tempFile = java.io.File.createTempFile("temp_image_", ".jpg", cacheDir)
                            tempFile.outputStream().use { output ->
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
        }

        // 更新全局变量供其他地方使用
        selectedImagePath = imagePath

        // 优先使用selectedImagePath，确保一致性
        var actualImagePath = imagePath ?: ""
        if (actualImagePath.isEmpty() && !selectedImagePath.isNullOrEmpty()) {
            actualImagePath = selectedImagePath!!
            LogUtils.d(TAG, "使用selectedImagePath: $actualImagePath")
        }
        // Second copy attempt, tried for any URI scheme, including the ones the branch above
        // skipped.
        if (actualImagePath.isEmpty()) {
            LogUtils.w(TAG, "无法直接获取图片路径，尝试从URI创建临时文件")
            // 最后尝试：创建临时文件供后续使用
            try {
                val inputStream = contentResolver.openInputStream(selectedImageUri!!)
                inputStream?.use { input ->
                    val tempFile = java.io.File.createTempFile("validation_image_", ".jpg", cacheDir)
                    tempFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                    actualImagePath = tempFile.absolutePath
                    selectedImagePath = actualImagePath
                    LogUtils.d(TAG, "创建临时文件用于验证: $actualImagePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
            }
        }

        // Every fallback has failed; the user is told to pick again and no creation flow starts.
        if (actualImagePath.isEmpty()) {
            LogUtils.e(TAG, "无法获取图片路径，无法继续")
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片")
            return@proceedWithImageValidation
        }

        LogUtils.d(TAG, "开始制作，模板ID: ${module.id}, 图片路径: $actualImagePath")

        // 根据模板的faceNum字段决定后续流程
        val faceNum = module.faceNum ?: 0L
        if (faceNum > 0) {
            LogUtils.d(TAG, "模板有人脸，使用人脸库制作模式")

            // 有faceNum，直接走人脸库流程
            detectFaceAndStartCreationWithFaceLibrary(module, actualImagePath)
        } else {
            LogUtils.d(TAG, "模板无人脸，使用本地文件制作模式")

            // 无faceNum，直接走本地文件制作流程
            validateAndProceedWithCreation(module, actualImagePath, selectedImageUri!!)
        }
    }

    /**
     * 使用人脸库制作方式的人脸检测
     * @param module 模板数据
     * @param imagePath 图片路径
     */
    private fun detectFaceAndStartCreationWithFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        var finalImagePath = imagePath
        LogUtils.d(TAG, "=== 开始人脸检测（人脸库制作模式） ===")
        LogUtils.d(TAG, "图片路径: $imagePath")

        // 确保使用正确的文件路径
        finalImagePath = if (imagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            // 使用ImagePathAdapter将URI转换为文件路径
            val uri = Uri.parse(imagePath)
            ImagePathAdapter.getUnifiedImagePath(this, uri) ?: imagePath
        } else {
            imagePath
        }
        LogUtils.d(TAG, "最终使用的图片路径: $finalImagePath")

        // 首先检查缓存中是否有相同路径的人脸ID
        val cachedFaceId = FaceIdCacheManager.getFaceIdByFilePath(this, finalImagePath)
        // A cache hit skips both the pre-check and the upload.
        if (cachedFaceId != null) {
            LogUtils.d(TAG, "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")
            // 直接使用缓存的faceId获取URL并跳转
            getFaceUrlAndNavigate(module, cachedFaceId)
            return@detectFaceAndStartCreationWithFaceLibrary
        }

        LogUtils.d(TAG, "未找到缓存的人脸ID，走正常上传流程")

        // 根据模板类型确定faceType
        val faceType = when {
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }
        LogUtils.d(TAG, "模板类型: $faceType")

        // 执行预检测
        preCheckManager.startPreCheck(finalImagePath, faceType, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                LogUtils.d(TAG, "人脸检测通过，开始上传图片到人脸库")
                uploadImageToFaceLibrary(module, finalImagePath)
            }

            // Error types not listed below only produce the log line, with no dialog shown.
            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e(TAG, "检测失败: $errorType, $message")
                when (errorType) {
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        // 使用CreationPreCheckManager提供的方法
                        preCheckManager.showErrorDialog(
                            errorType,
                            onCancel = { },
                            onPrimaryAction = {
                                // 打开存储设置
                                preCheckManager.openStorageSettings(this@VestEightActivity)
                            },
                            onSecondaryAction = {
                                // 重试人脸检测和上传
                                detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
                            }
                        )
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        // 使用CreationPreCheckManager提供的方法
                        preCheckManager.showErrorDialog(
                            errorType,
                            onCancel = { },
                            onPrimaryAction = { preCheckManager.retryNetworkCheck() },
                            onSecondaryAction = {
                                // 直接重试人脸检测和上传
                                detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
                            }
                        )
                    }
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        // 使用ErrorDialog显示图片过小错误
                        ErrorDialog.show(
                            this@VestEightActivity,
                            ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                            "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                            object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onCloseClick() {
                                    // 用户点击关闭按钮
                                }

                                override fun onMainActionClick() {
                                    // 点击"重新选择"按钮，重新选择图片
                                    handleAddImage()
                                }

                                override fun onSecondaryActionClick() {
                                    // 关闭弹窗
                                }
                            }
                        )
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * 显示未检测到人脸对话框
     * 使用ErrorDialogUtils来显示，支持相册选择和拍照功能
     */
    private fun showNoFaceDetectedDialog() {
        ErrorDialogUtils.showNoFaceDetectedError(this, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                LogUtils.d(TAG, "用户点击了关闭按钮")
            }

            override fun onMainActionClick() {
                LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                // 执行相册选择
                handleAddImage()
            }

            override fun onSecondaryActionClick() {
                LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                // 执行拍照功能
                handleTakePhoto()
            }
        })
    }

    /**
     * 处理拍照功能
     * 包含相机权限的检查和请求，以及拍照
     */
    private fun handleTakePhoto() {
        LogUtils.d(TAG, "=== 开始处理拍照 ===")


        // 检查权限 - 无论什么版本都需要检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w(TAG, "没有相机权限，请求权限")

            // 使用XPermission请求权限（所有版本）
            permissionManager.requestCameraPermission(this, object : com.hjq.permissions.OnPermissionCallback {
                override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                    // A partial grant is treated like a denial and only shows a toast.
                    if (allGranted) {
                        // 权限通过，执行对应功能
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@VestEightActivity, "需要相机权限才能拍照")
                    }
                }

                override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
                    val message = if (doNotAskAgain) {
                        "相机权限被拒绝，请在设置中手动开启"
                    } else {
                        "需要相机权限才能拍照"
                    }
                    ToastUtil.show(this@VestEightActivity, message)
                }
            })
        } else {
            LogUtils.d(TAG, "已有相机权限，直接拍照")
            // 已有权限，直接执行拍照
            handleTakePhotoWithPermission()
        }

        LogUtils.d(TAG, "=== 处理拍照流程结束 ===")
    }

    /**
     * 执行拍照功能
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d(TAG, "开始执行拍照")
            LogUtils.d(TAG, "系统信息: ${Build.BRAND} ${Build.MODEL}")

            // 检查是否是鸿蒙系统
            val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            // isHarmonyOS is only logged; the flow choice depends on isHarmonyOS2 alone.
            val isHarmonyOS = XPermissionManager.isHarmonyOS()
            LogUtils.d(TAG, "鸿蒙系统: $isHarmonyOS, 鸿蒙2.0: $isHarmonyOS2")

            // 创建照片文件
            currentPhotoFile = permissionManager.createImageFile(this)
            LogUtils.d(TAG, "照片文件: ${currentPhotoFile?.absolutePath}")

            // 针对鸿蒙2.0特殊处理
            if (isHarmonyOS2) {
                handleHarmony2TakePhoto()
            } else {
                // 标准拍照流程
                handleStandardTakePhoto()
            }

        } catch (e: Exception) {
            LogUtils.e(TAG, "拍照失败: ${e.message}")
            LogUtils.e(TAG, "异常堆栈: ", e)
            // The exception message is shown to the user as is, so a null message shows up as the
            // text "null".
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

}
