package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.net.Uri
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.activity.MFCPointsBuyActivity
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File

/**
 * 马甲八模块主Fragment
 */
class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(), 
    BMWVestEightCategoryFragment.OnLoadMoreListener {

    // 制作预检查管理器
    lateinit var preCheckManager: CreationPreCheckManager
    
    // 图片选择相关
    private var selectedImageUri: Uri? = null
    private var selectedImagePath: String? = null
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    /**
     * 检查用户积分并决定是否可以继续
     */
    private fun checkUserPointsAndProceed(targetModule: SzkjModuleRespAPPVO, requiredPoints: Long) {
        // If user info is cached, the decision is made at once. Otherwise the points come from a
        // network call and the decision is made in its callback.
        LogUtils.d("VestEightFragment", "=== 开始检查用户积分 ===")
        LogUtils.d("VestEightFragment", "模板需要积分: $requiredPoints")

        // 先尝试从缓存获取用户积分
        val userInfoManager = UserInfoManager.getInstance()
        if (userInfoManager.hasCachedUserInfo()) {
            val cachedPoints = userInfoManager.getPoints()
            LogUtils.d("VestEightFragment", "从缓存获取用户积分: $cachedPoints")

            // The cached balance is compared with requiredPoints narrowed to Int, while the
            // fetched balance below is compared as Long.
            if (cachedPoints >= requiredPoints.toInt()) {
                LogUtils.d("VestEightFragment", "积分充足，继续下一步操作")
            // 传入已经获取的模板信息，直接继续图片验证流程
            proceedWithImageValidation(targetModule)
            } else {
                LogUtils.d("VestEightFragment", "积分不足")

                // When Const.isFree is set, a shortfall only shows a toast and never opens the
                // purchase screen.
                if (!Const.isFree) {
                // 显示积分购买界面
                    val intent = Intent(requireContext(), MFCPointsBuyActivity::class.java)
                    // The current balance is passed as the "points" extra so the purchase screen
                    // receives it.
                    intent.putExtra("points", cachedPoints)
                startActivity(intent)
                LogUtils.d("VestEightFragment", "跳转到积分购买界面")
                } else {
                    // 免费版本，积分购买功能已禁用
                    ToastUtil.show(requireContext(), "免费版本暂不支持积分功能")
                    LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            // 没有缓存，调用接口获取最新积分
            LogUtils.d("VestEightFragment", "没有缓存的用户信息，开始获取")
            LoadingDialogUtils.show(requireContext(), "正在获取用户信息...")

            // The callbacks call requireContext(), which throws IllegalStateException if the
            // fragment is detached when the response arrives.
            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: com.zalberio.nfghddfg.model.GetAppInfoResp) {
                    // The loading dialog is dismissed on both success and error, so it never stays
                    // open after the request ends.
                    LoadingDialogUtils.dismiss(requireContext())
                    val points = userInfo.moneyReward
                    LogUtils.d("VestEightFragment", "获取到最新用户积分: $points")

                    // An equal balance is enough, so 100 points against a 100-point template
                    // proceeds.
                    if (points >= requiredPoints) {
                        LogUtils.d("VestEightFragment", "积分充足，继续下一步操作")
                        // 传入已经获取的模板信息，直接继续图片验证流程
                        proceedWithImageValidation(targetModule)
                    } else {
                        LogUtils.d("VestEightFragment", "积分不足")

                        if (!Const.isFree) {
                        // 显示积分购买界面
                            val intent = Intent(requireContext(), MFCPointsBuyActivity::class.java)
                            intent.putExtra("points", points)
                        startActivity(intent)
                        LogUtils.d("VestEightFragment", "跳转到积分购买界面")
                        } else {
                            // 免费版本，积分购买功能已禁用
                            ToastUtil.show(requireContext(), "免费版本暂不支持积分功能")
                            LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
                        }
                    }
                }

                override fun onError(error: String) {
                    LoadingDialogUtils.dismiss(requireContext())
                    LogUtils.e("VestEightFragment", "获取用户积分失败: $error")
                    ToastUtil.show(requireContext(), "获取积分失败，请重试")
                }
            })
        }
    }

    /**
     * 继续图片验证和创建流程
     */
    fun proceedWithImageValidation(targetModule: SzkjModuleRespAPPVO) {
        // Precondition: selectedImageUri must already be set, because every !! on it in this
        // method throws NullPointerException when it is null.
        LogUtils.d("VestEightFragment", "=== 开始图片验证流程 ===")

        // 确保有图片路径
        var imagePath = permissionManager.getImagePath(requireActivity(), selectedImageUri!!)
        LogUtils.d("VestEightFragment", "获取到的图片路径: $imagePath")

        // 如果getImagePath返回空，尝试其他方式获取路径
        if (imagePath.isNullOrEmpty()) {
            LogUtils.w("VestEightFragment", "getImagePath返回空，尝试从URI获取路径")
            // Only file and content schemes get a fallback; any other scheme leaves imagePath null
            // or empty, and the check below stops the flow.
            when {
                selectedImageUri!!.scheme == "file" -> {
                    imagePath = selectedImageUri!!.path
                    LogUtils.d("VestEightFragment", "从file scheme获取路径: $imagePath")
                }
                selectedImageUri!!.scheme == "content" -> {
                    // 对于content URI，尝试创建临时文件
                    try {
                        // openInputStream can return null, and then no temp file is made. Each
                        // successful call writes a new temp_image_*.jpg copy into cacheDir.
                        val inputStream = requireActivity().contentResolver.openInputStream(selectedImageUri!!)
                        if (inputStream != null) {
                            inputStream.use { input ->
                                val tempFile = File.createTempFile("temp_image_", ".jpg", requireContext().cacheDir)
                                tempFile.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                                imagePath = tempFile.absolutePath
                                LogUtils.d("VestEightFragment", "创建临时文件: $imagePath")
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
                    }
                }
            }
        }
        selectedImagePath = imagePath

        var imagePathToUse = imagePath ?: ""
        if (imagePathToUse.isEmpty()) {
            val currentSelectedPath = selectedImagePath
            if (currentSelectedPath != null && currentSelectedPath.isNotEmpty()) {
                imagePathToUse = currentSelectedPath
                LogUtils.d("VestEightFragment", "使用selectedImagePath: $imagePathToUse")
            }
        }
        // An empty path ends the flow here with a toast, before the points-approved work goes on
        // to face or file creation.
        if (imagePathToUse.isEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取图片路径，无法继续")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重新选择图片")
            return
        }

        // A null faceNum counts as 0, so templates with no face count take the local-file mode.
        LogUtils.d("VestEightFragment", "开始制作，模板ID: ${targetModule.id}, 图片路径: $imagePathToUse")

        // 检查模板是否有人脸
        if ((targetModule.faceNum ?: 0L) > 0L) {
            LogUtils.d("VestEightFragment", "模板有人脸，使用人脸库制作模式")
            // 模板有人脸，使用人脸库制作模式
            detectFaceAndStartCreationWithFaceLibrary(targetModule, imagePathToUse)
        } else {
            LogUtils.d("VestEightFragment", "模板无人脸，使用本地文件制作模式")
            // 模板无人脸，使用本地文件制作模式
            validateAndProceedWithCreation(targetModule, imagePathToUse, selectedImageUri!!)
        }
    }

    /**
     * 人脸检测和制作流程（人脸库制作模式）
     */
    fun detectFaceAndStartCreationWithFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        LogUtils.d("VestEightFragment", "=== 开始人脸检测（人脸库制作模式） ===")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")

        // 如果是content:// URI，需要先转换为文件路径
        val finalImagePath = if (imagePath.startsWith("content://")) {
            LogUtils.d("VestEightFragment", "检测到content:// URI，需要先处理成文件路径")
            ImagePathAdapter.getUnifiedImagePath(requireActivity(), Uri.parse(imagePath))
                ?: imagePath
        } else {
            imagePath
        }
        LogUtils.d("VestEightFragment", "最终使用的图片路径: $finalImagePath")

        // 检查缓存的人脸ID
        val cachedFaceId =
            FaceIdCacheManager.getFaceIdByFilePath(requireActivity(), finalImagePath)
        // A cached face ID skips both the pre-check and the upload. The return stops the upload
        // flow below from also running.
        if (cachedFaceId != null) {
            LogUtils.d("VestEightFragment", "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")

            // 直接获取人脸URL并跳转
            getFaceUrlAndNavigate(module, cachedFaceId)
            return
        }

            LogUtils.d("VestEightFragment", "未找到缓存的人脸ID，走正常上传流程")

        // 根据模板类型确定模板类型参数
        val templateType = when {
            // Type 2 maps to 1, type 1 with moduleType 2 maps to 2, and everything else maps to 3,
            // including a null type or moduleType.
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }
        LogUtils.d("VestEightFragment", "模板类型: $templateType")

        // 使用制作预检查管理器
        preCheckManager.startPreCheck(
            finalImagePath,
            templateType,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    LogUtils.d("VestEightFragment", "人脸检测通过，开始上传图片到人脸库")
                    // 检测通过，开始上传图片到人脸库
                    uploadImageToFaceLibrary(module, finalImagePath)
                }

                override fun onPreCheckFailed(
                    errorType: CreationPreCheckManager.ErrorType,
                    message: String
                ) {
                    // Error types not listed below are only logged and show no dialog.
                    LogUtils.e("VestEightFragment", "检测失败: $errorType, $message")

                    when (errorType) {
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            // 无人脸提示
                            showNoFaceDetectedDialog()
                        }

                        // Retrying here calls validateAndProceedWithCreation with the unconverted
                        // imagePath, which is the local-file path, not this face-library flow.
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            // 存储空间不足
                            preCheckManager.showErrorDialog(
                                CreationPreCheckManager.ErrorType.STORAGE_FULL,
                                { },
                                { navigateToMFCClean() },
                                {
                                    // 重试制作
                                    validateAndProceedWithCreation(
                                        module,
                                        imagePath,
                                        selectedImageUri!!
                                    )
                                }
                            )
                        }

                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            // 网络错误
                            preCheckManager.showErrorDialog(
                                CreationPreCheckManager.ErrorType.NETWORK_ERROR,
                                { },
                                { preCheckManager.cancel() },
                                {
                                    // 重试制作
                                    validateAndProceedWithCreation(
                                        module,
                                        imagePath,
                                        selectedImageUri!!
                                    )
                                }
                            )
                        }

                        // Both dialog actions send the user back to pick a new image, from the
                        // gallery or the camera.
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            ErrorDialog.show(
                                requireActivity(),
                                ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                                object : ErrorDialog.OnErrorDialogClickListener {
                                    override fun onCloseClick() {
                                        LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                                    }

                                    override fun onMainActionClick() {
                                        LogUtils.d("VestEightFragment", "用户点击了'相册选择'按钮")
                                        handleAddImage()
                                    }

                                    override fun onSecondaryActionClick() {
                                        LogUtils.d("VestEightFragment", "用户点击了'去拍照'按钮")
                                        handleTakePhoto()
                                    }
                                }
                            )
                        }

                        else -> {
                            // 其他错误
                        }
                    }
                }
            })
    }

    /**
     * 显示无人脸检测提示
     */
    private fun showNoFaceDetectedDialog() {
        ErrorDialogUtils.showNoFaceDetectedError(requireActivity(), object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
            }

            override fun onMainActionClick() {
                LogUtils.d("VestEightFragment", "用户点击了'相册选择'按钮")
                handleAddImage()
            }

            override fun onSecondaryActionClick() {
                LogUtils.d("VestEightFragment", "用户点击了'去拍照'按钮")
                handleTakePhoto()
            }
        })
    }

    /**
     * 处理去拍照
     */
    fun handleTakePhoto() {
        LogUtils.d("VestEightFragment", "=== 开始处理拍照 ===")

        // 检查相机权限
        if (!permissionManager.hasCameraPermission(requireActivity())) {
            LogUtils.w("VestEightFragment", "没有相机权限，请求权限")
            permissionManager.requestCameraPermission(
                requireActivity(),
                object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        // A partial grant (allGranted false) is treated like a refusal, and no
                        // photo is taken.
                        if (allGranted) {
                            handleTakePhotoWithPermission()
                        } else {
                            ToastUtil.show(requireContext(), "需要相机权限才能拍照")
                        }
                    }

                    override fun onDenied(
                        permissions: MutableList<String>,
                        doNotAskAgain: Boolean
                    ) {
                        // doNotAskAgain means the system will no longer show the prompt, so the
                        // user is told to enable the permission in settings.
                        if (doNotAskAgain) {
                            ToastUtil.show(requireContext(), "相机权限被拒绝，请在设置中手动开启")
                        } else {
                            ToastUtil.show(requireContext(), "需要相机权限才能拍照")
                        }
                    }
                }
            )
        } else {
            LogUtils.d("VestEightFragment", "已有相机权限，直接拍照")
            // 已有权限，直接拍照
            handleTakePhotoWithPermission()
        }
        // This logs right after the permission request is sent, before its result arrives, so it
        // does not mark the photo as taken.
        LogUtils.d("VestEightFragment", "=== 处理拍照流程结束 ===")
    }

}
