package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File

class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {

    var TAG: String = "VestEightActivity"

    private var currentPhotoFile: File? = null // 当前拍照文件路径

    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    private val preCheckManager: CreationPreCheckManager = CreationPreCheckManager(this) // 创作前检测管理器

    /**
     * Full flow: resolve the path, reuse a cached face ID if there is one, otherwise run the
     * pre-check and then upload. The "ignore and continue" retries below call this again with the
     * original imagePath, so conversion and cache lookup are repeated on every retry.
     */
    fun detectFaceAndStartCreationWithFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        LogUtils.d(TAG, "=== 开始人脸检测（人脸库制作模式） ===")
        LogUtils.d(TAG, "图片路径: $imagePath")

        // 确保图片路径是本地文件路径而不是URI
        // 处理URI到文件路径的转换
        val actualImagePath = if (imagePath.startsWith("content://")) {
            LogUtils.d(TAG, "检测到content:// URI，需要先处理成文件路径")
            // 这里可以调用ImagePathAdapter来获取文件路径
            ImagePathAdapter.getUnifiedImagePath(this, Uri.parse(imagePath)) ?: imagePath
        } else {
            imagePath
        }

        LogUtils.d(TAG, "最终使用的图片路径: $actualImagePath")

        // 首先检查是否有缓存的faceId（基于图片路径）
        val cachedFaceId = FaceIdCacheManager.getFaceIdByFilePath(this, actualImagePath)
        // A cache hit skips both the pre-check and the upload.
        if (cachedFaceId != null) {
            LogUtils.d(TAG, "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")
            // 直接跳过上传，进入后续流程
            getFaceUrlAndNavigate(module, cachedFaceId)
            return
        }

        LogUtils.d(TAG, "未找到缓存的人脸ID，走正常上传流程")

        // 根据模块属性确定模板类型
        val templateType = when {
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }

        LogUtils.d(TAG, "模板类型: $templateType")

        // 开始创作前检测
        preCheckManager.startPreCheck(actualImagePath, templateType, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                LogUtils.d(TAG, "人脸检测通过，开始上传图片到人脸库")
                // 检测通过后，上传图片到人脸库
                uploadImageToFaceLibrary(module, actualImagePath)
            }

            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e(TAG, "检测失败: $errorType, $message")

                when (errorType) {
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        // Only the third action does more than log. It restarts detection from
                        // scratch, including the cache lookup.
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.STORAGE_FULL,
                            { LogUtils.d(TAG, "清理空间按钮点击") },
                            { LogUtils.d(TAG, "重试检测按钮点击") },
                            { LogUtils.d(TAG, "忽略继续按钮点击"); detectFaceAndStartCreationWithFaceLibrary(module, imagePath) }
                        )
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
                            { LogUtils.d(TAG, "重试连接按钮点击") },
                            { LogUtils.d(TAG, "切换离线模式按钮点击") },
                            { LogUtils.d(TAG, "忽略继续按钮点击"); detectFaceAndStartCreationWithFaceLibrary(module, imagePath) }
                        )
                    }
                    // Every button of this dialog only logs, so the user has to pick a new image
                    // by other means.
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        ErrorDialog.show(
                            this@WWAVestEightActivity,
                            ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                            "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                            object : ErrorDialog.OnErrorDialogClickListener {
                                override fun onCloseClick() {
                                    LogUtils.d(TAG, "用户点击了关闭按钮")
                                }

                                override fun onMainActionClick() {
                                    LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                                }

                                override fun onSecondaryActionClick() {
                                }
                            }
                        )
                    }
                    else -> {
                        // 其他错误类型暂不处理
                    }
                }
            }
        })
    }

    /**
     * 显示未检测到人脸的特殊弹窗
     */
    private fun showNoFaceDetectedDialog() {
        // The main action opens the album and the secondary action opens the camera, so both lead
        // back into image selection.
        ErrorDialogUtils.showNoFaceDetectedError(this, object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                LogUtils.d(TAG, "用户点击了关闭按钮")
            }

            override fun onMainActionClick() {
                LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                // 打开相册
                handleAddImage()
            }

            override fun onSecondaryActionClick() {
                LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                // 打开拍照
                handleTakePhoto()
            }
        })
    }

    /**
     * 处理拍照功能
     */
    fun handleTakePhoto() {
        LogUtils.d(TAG, "=== 开始处理拍照 ===")

        // 首先检查是否已有相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w(TAG, "没有相机权限，请求权限")

            // 直接在回调中处理逻辑，不弹窗
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        // 权限获取后，直接执行拍照
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@WWAVestEightActivity, "需要相机权限才能拍照")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        // 权限被拒绝且不再提示，直接提示用户
                        ToastUtil.show(this@WWAVestEightActivity, "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@WWAVestEightActivity, "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            LogUtils.d(TAG, "已有相机权限，直接拍照")
            // 有权限，直接拍照
            handleTakePhotoWithPermission()
        }

        LogUtils.d(TAG, "=== 处理拍照流程结束 ===")
    }

    /**
     * 在拥有权限的情况下执行拍照
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d(TAG, "开始执行拍照")

            // 记录系统信息用于调试
            LogUtils.d(TAG, "系统信息: ${Build.BRAND} ${Build.MODEL}")
            val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            val isHarmonyOS = XPermissionManager.isHarmonyOS()
            LogUtils.d(TAG, "鸿蒙系统: $isHarmonyOS, 鸿蒙2.0: $isHarmonyOS2")

            // 创建临时文件用于保存照片
            currentPhotoFile = permissionManager.createImageFile(this)
            LogUtils.d(TAG, "照片文件: ${currentPhotoFile?.absolutePath}")

            // 调用相机
            if (isHarmonyOS2) {
                // 鸿蒙2.0使用特殊处理
                handleHarmony2TakePhoto()
            } else {
                // 其他系统使用标准方法
                handleStandardTakePhoto()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "拍照失败: ${e.message}")
            LogUtils.e(TAG, "异常堆栈: ", e)
            ToastUtil.show(this@WWAVestEightActivity, "拍照失败: ${e.message}")
        }
    }

    /**
     * 处理鸿蒙2.0系统的拍照
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d(TAG, "使用鸿蒙2.0专用拍照方法")

            // 创建系统相机Intent
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, 2001)
                LogUtils.d(TAG, "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w(TAG, "鸿蒙2.0系统相机启动失败，尝试第三方相机")

                // 如果系统相机不可用，尝试使用第三方相机应用
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this@WWAVestEightActivity,
                        "$packageName.fileprovider", currentPhotoFile!!))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(intent, 2001)
                LogUtils.d(TAG, "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this@WWAVestEightActivity, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 处理非鸿蒙2.0系统的拍照
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d(TAG, "使用标准拍照方法")

            // 使用XPermissionManager提供的openCamera方法
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, 2001)
                LogUtils.d(TAG, "标准相机启动成功")
            } else {
                // Unlike the HarmonyOS 2 path, a null intent here has no fallback and only shows a
                // toast.
                LogUtils.e(TAG, "标准相机启动失败")
                ToastUtil.show(this@WWAVestEightActivity, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准拍照失败: ${e.message}")
            ToastUtil.show(this@WWAVestEightActivity, "拍照失败: ${e.message}")
        }
    }

    /**
     * 上传图片到人脸库，获取人脸ID
     */
    private fun uploadImageToFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        LogUtils.d(TAG, "=== 开始上传图片到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "模板faceNum: ${module.faceNum}")

        // 检查图片文件是否存在
        val imageFile = File(imagePath)
        if (!imageFile.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            ToastUtil.show(this@WWAVestEightActivity, "图片文件不存在，请重新选择")
            return
        }

        // A null faceNum counts as 0, which skips the upload and uses the local file URI directly.
        val faceNum = module.faceNum ?: 0L
        if (faceNum == 0L) {
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            // faceNum=0，不需要上传到人脸库，直接验证并开始制作
            val imageUri = Uri.fromFile(imageFile)
            validateAndProceedWithCreation(module, imagePath, imageUri)
            return
        }

        // 转换为URI
        val imageUri = Uri.fromFile(imageFile)

        // 显示上传进度
        LoadingDialogUtils.show(this, "正在上传图片...")

        // 调用ImageUploadManager上传图片
        ImageUploadManager.uploadImage(
            this,
            imageUri,
            "face",
            object : ImageUploadManager.UploadCallback {
                override fun onProgress(progress: Int) {
                    LogUtils.d(TAG, "上传进度: $progress%")
                    LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
                }

                override fun onSuccess(response: String) {
                    LogUtils.d(TAG, "图片上传成功: $response")

                    // 解析响应获取图片URL
                    val (success, imageUrl) = parseImageUrl(response)

                    if (success) {
                        LogUtils.d(TAG, "解析到的图片URL: $imageUrl")
                        // 将图片URL添加到人脸库
                        addImageToFaceLibrary(module, imageUrl, imagePath)
                    } else {
                        LogUtils.e(TAG, "解析图片URL失败: $imageUrl")
                        LoadingDialogUtils.dismiss()

                        // 检查是否是违规错误
                        if (imageUrl.contains("1008007004") || imageUrl.contains("违规")) {
                            checkAndHandlePhotoViolationError(1008007004, imageUrl)
                        } else {
                            ToastUtil.show(this@WWAVestEightActivity, "图片上传失败: $imageUrl")
                        }
                    }
                }

                override fun onFailure(error: String) {
                    LogUtils.e(TAG, "图片上传失败: $error")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@WWAVestEightActivity, "图片上传失败: $error")
                }
            }
        )
    }
}
