package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager.UserInfo
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager.UserInfoCallback
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager.UserInfoError
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File
import java.io.FileOutputStream

/**
 * Runs the creation flow for a chosen template: check points, resolve the picked image to a file
 * path, then pick face-library or local-file mode from the template's face count.
 */
class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {

    private val permissionManager = XPermissionManager.getInstance()
    /**
     * Must be initialized before detectFaceAndStartCreationWithFaceLibrary runs, or reading it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var preCheckManager: CreationPreCheckManager

    // 选择的图片信息
    private var selectedImagePath: String? = null
    private var selectedImageUri: Uri? = null

    /**
     * Proceeds only when the balance covers requiredPoints. It reads the cached balance if there
     * is one, otherwise it fetches the user info first.
     */
    private fun checkUserPointsAndProceed(module: SzkjModuleRespAPPVO, requiredPoints: Long) {
        LogUtils.d("VestEightFragment", "=== 开始检查用户积分 ===")
        LogUtils.d("VestEightFragment", "模板需要积分: $requiredPoints")

        val userInfoManager = UserInfoManager.getInstance()

        // 检查是否有缓存的用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.getPoints()
            LogUtils.d("VestEightFragment", "从缓存获取用户积分: $userPoints")

            // requiredPoints is narrowed with toInt() before the comparison; the fetched branch
            // below does the same.
            if (userPoints >= requiredPoints.toInt()) {
                LogUtils.d("VestEightFragment", "积分充足，继续下一步操作")
                // 积分充足，继续下一步
                proceedWithImageValidation(module)
            } else {
                LogUtils.d("VestEightFragment", "积分不足")
                // In the free build, a short balance only shows a toast. The flow stops and no
                // purchase screen opens.
                if (!Const.isFree) {
                    // 积分不足，跳转到积分购买界面
                    val intent =
                        Intent(requireContext(), QZPointsBuyActivity::class.java)
                    // Passes the current balance, not the shortfall, to the purchase screen.
                    intent.putExtra("points", userPoints)
                    startActivity(intent)
                    LogUtils.d("VestEightFragment", "跳转到积分购买界面")
                } else {
                    // 免费版本，显示提示但不强制购买
                    ToastUtil.show(requireContext(), "免费版本暂不支持积分功能")
                    LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            LogUtils.d("VestEightFragment", "没有缓存的用户信息，开始获取")
            // 没有缓存，需要获取
            val context: Context = requireContext()
            LoadingDialogUtils.show(context, "正在获取用户信息...")

            // This callback repeats the cached branch's decision, so a change to the points rule
            // must be made in both places.
            userInfoManager.getUserInfo(object : UserInfoCallback {
                override fun onSuccess(userInfo: UserInfo) {
                    // Dismissed first so the loading dialog closes whichever branch follows;
                    // onError does the same.
                    LoadingDialogUtils.dismiss(requireContext())
                    LogUtils.d(
                        "VestEightFragment",
                        "获取用户信息成功，用户积分: ${userInfo.points}, 模板需要积分: $requiredPoints"
                    )

                    if (userInfo.points >= requiredPoints.toInt()) {
                        LogUtils.d("VestEightFragment", "积分充足，继续下一步操作")
                        // 积分充足，继续下一步
                        proceedWithImageValidation(module)
                    } else {
                        LogUtils.d("VestEightFragment", "积分不足")
                        if (!Const.isFree) {
                            // 积分不足，跳转到积分购买界面
                            val intent =
                                Intent(requireContext(), QZPointsBuyActivity::class.java)
                            intent.putExtra("points", userInfo.points)
                            startActivity(intent)
                            LogUtils.d("VestEightFragment", "跳转到积分购买界面")
                        } else {
                            // 免费版本，显示提示但不强制购买
                            ToastUtil.show(requireContext(), "免费版本暂不支持积分功能")
                            LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
                        }
                    }
                }

                override fun onError(error: UserInfoError) {
                    LoadingDialogUtils.dismiss(requireContext())
                    LogUtils.e("VestEightFragment", "获取用户信息失败: ${error.message}")
                    ToastUtil.show(requireContext(), "获取用户信息失败")
                }

                override fun onLoading() {
                    // 加载状态已在上面显示
                }

                override fun onCompleted() {
                }
            })
        }
    }

    /**
     * Precondition: selectedImageUri is set, since every use here is force-unwrapped.
     */
    private fun proceedWithImageValidation(module: SzkjModuleRespAPPVO) {
        LogUtils.d("VestEightFragment", "=== 开始图片验证流程 ===")

        val imagePath: String? = permissionManager.getImagePath(requireActivity(), selectedImageUri!!)

        LogUtils.d("VestEightFragment", "获取到的图片路径: $imagePath")

        // 处理content://、file://等URI格式的路径
        var finalImagePath: String? = imagePath
        // The URI fallback runs only when getImagePath gives null or empty. Schemes other than
        // file and content leave the path null, and the check below rejects it.
        if (finalImagePath.isNullOrEmpty()) {
            LogUtils.w("VestEightFragment", "getImagePath返回空，尝试从URI获取路径")
            // 尝试从URI获取路径作为备选方案
            when {
                selectedImageUri!!.scheme == "file" -> {
                    finalImagePath = selectedImageUri!!.path
                    LogUtils.d("VestEightFragment", "从file scheme获取路径: $finalImagePath")
                }
                selectedImageUri!!.scheme == "content" -> {
                    // 对于content URI，我们需要将其复制到本地缓存
                    try {
                        val inputStream =
                            requireActivity().contentResolver.openInputStream(selectedImageUri!!)
                        if (inputStream != null) {
                            // use closes the input stream even if the copy fails. A failure is
                            // caught below and leaves finalImagePath null.
                            inputStream.use { stream ->
                                val tempFile =
                                    File.createTempFile(
                                        "temp_image_",
                                        ".jpg",
                                        requireContext().cacheDir
                                    )
                                // Each call copies into a new, uniquely named temp file in
                                // cacheDir, ending in .jpg whatever the source format.
                                FileOutputStream(tempFile).use { outputStream ->
                                    stream.copyTo(outputStream)
                                }
                                finalImagePath = tempFile.absolutePath
                                LogUtils.d("VestEightFragment", "创建临时文件: $finalImagePath")
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
                    }
                }
            }
        }

        selectedImagePath = finalImagePath
        // An empty string stands for "no path" from here on.
        var checkedImagePath: String = finalImagePath ?: ""

        // 最终图片路径验证
        if (checkedImagePath.isEmpty()) {
            // 检查是否有缓存的图片路径
            if (selectedImagePath?.isNotEmpty() == true) {
                LogUtils.d("VestEightFragment", "使用selectedImagePath: $selectedImagePath")
                checkedImagePath = selectedImagePath!!
            } else {
                LogUtils.e("VestEightFragment", "无法获取图片路径，无法继续")
                ToastUtil.show(requireContext(), "无法获取图片路径，请重新选择图片")
                return
            }
        }

        LogUtils.d(
            "VestEightFragment",
            "开始制作，模板ID: ${module.id}, 图片路径: $checkedImagePath"
        )

        // 根据模板是否包含人脸选择不同的制作模式
        val moduleFaceNum = module.faceNum
        // A null faceNum counts as 0, so only a positive face count selects face-library mode.
        val hasFace = (moduleFaceNum ?: 0L) > 0L

        if (hasFace) {
            LogUtils.d("VestEightFragment", "模板有人脸，使用人脸库制作模式")
            detectFaceAndStartCreationWithFaceLibrary(module, checkedImagePath)
        } else {
            LogUtils.d("VestEightFragment", "模板无人脸，使用本地文件制作模式")
            validateAndProceedWithCreation(module, checkedImagePath, selectedImageUri!!)
        }
    }

    /**
     * 使用人脸库制作模式：先检测人脸，再上传到人脸库
     */
    private fun detectFaceAndStartCreationWithFaceLibrary(
        module: SzkjModuleRespAPPVO,
        imagePath: String
    ) {
        LogUtils.d("VestEightFragment", "=== 开始人脸检测（人脸库制作模式） ===")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")

        // 统一图片路径处理：如果是content://URI，先处理成文件路径
        var finalImagePath = imagePath
        if (imagePath.startsWith("content://")) {
            LogUtils.d("VestEightFragment", "检测到content:// URI，需要先处理成文件路径")
            val processedPath = ImagePathAdapter.getUnifiedImagePath(
                requireActivity(),
                Uri.parse(imagePath)
            )
            if (processedPath != null) {
                finalImagePath = processedPath
            }
        }

        LogUtils.d("VestEightFragment", "最终使用的图片路径: $finalImagePath")

        // 检查是否有缓存的人脸ID
        val context: Context = requireActivity()
        // The cache is keyed by file path. A hit skips both the pre-check and the upload. Temp
        // copies made for content URIs get a fresh name on every call, so they never match an
        // earlier entry.
        val cachedFaceId = FaceIdCacheManager.getFaceIdByFilePath(context, finalImagePath)
        if (cachedFaceId != null) {
            LogUtils.d("VestEightFragment", "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")
            getFaceUrlAndNavigate(module, cachedFaceId)
            return
        } else {
            LogUtils.d("VestEightFragment", "未找到缓存的人脸ID，走正常上传流程")
        }

        // 确定模板类型
        val moduleType = module.type
        // Maps the template to the pre-check type. For example, type 2 gives 1; type 1 with
        // moduleType 2 gives 2; anything else, including null, gives 3.
        val type: Int = when {
            moduleType == 2L -> 1
            moduleType == 1L && module.moduleType == 2L -> 2
            else -> 3
        }
        LogUtils.d("VestEightFragment", "模板类型: $type")

        // 使用CreationPreCheckManager进行预检查
        preCheckManager.startPreCheck(finalImagePath, type, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                LogUtils.d("VestEightFragment", "人脸检测通过，开始上传图片到人脸库")
                uploadImageToFaceLibrary(module, finalImagePath)
            }

            override fun onPreCheckFailed(
                errorType: CreationPreCheckManager.ErrorType,
                message: String
            ) {
                // Error types not handled below are only logged, and no dialog is shown.
                LogUtils.e("VestEightFragment", "检测失败: $errorType, $message")
                
                // 根据错误类型显示相应的错误弹窗
                when (errorType) {
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        showNoFaceDetectedDialog()
                    }
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.STORAGE_FULL,
                            {
                                // 关闭按钮
                                LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                            },
                            {
                                // 去设置按钮
                                LogUtils.d("VestEightFragment", "用户点击了'立即设置清理空间'按钮")
                                // 跳转到系统存储设置页面
                                val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                                requireActivity().startActivity(intent)
                            },
                            {
                                // 我知道啦按钮
                                LogUtils.d("VestEightFragment", "用户点击了'我知道啦'按钮")
                                // 重新开始人脸检测
                                detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
                            }
                        )
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        // 网络错误，显示专门的网络错误弹框
                        preCheckManager.showErrorDialog(
                            CreationPreCheckManager.ErrorType.NETWORK_ERROR,
                            {
                                // 关闭按钮
                                LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                            },
                            {
                                // 去设置按钮
                                LogUtils.d("VestEightFragment", "用户点击了'去设置'按钮")
                                // 跳转到WiFi设置页面
                                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                                requireActivity().startActivity(intent)
                            },
                            {
                                // 我知道啦按钮
                                LogUtils.d("VestEightFragment", "用户点击了'我知道啦'按钮")
                                // 重新开始人脸检测
                                detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
                            }
                        )
                    }
                    // This dialog offers no retry. The user has to pick another image.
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
                                    LogUtils.d("VestEightFragment", "用户点击了'我知道啦'按钮")
                                }

                                override fun onSecondaryActionClick() {
                                    // 没有第二个按钮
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
     * 显示未检测到人脸的错误弹窗
     */
    private fun showNoFaceDetectedDialog() {
        ErrorDialogUtils.showNoFaceDetectedError(
            requireActivity(),
            object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                }
                
                // The main action reopens the gallery and the secondary action opens the camera,
                // so either way a new image can be chosen.
                override fun onMainActionClick() {
                    LogUtils.d("VestEightFragment", "用户点击了'相册选择'按钮")
                    // 调用相册选择逻辑
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d("VestEightFragment", "用户点击了'去拍照'按钮")
                    // 调用相机拍照逻辑
                    handleTakePhoto()
                }
            }
        )
    }

    /**
     * 处理拍照功能
     */
    private fun handleTakePhoto() {
        LogUtils.d("VestEightFragment", "=== 开始处理拍照 ===")
        
        // 检查相机权限
        if (!permissionManager.hasCameraPermission(requireActivity())) {
            LogUtils.w("VestEightFragment", "没有相机权限，请求权限")
            permissionManager.requestCameraPermission(requireActivity(), object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // A partial grant counts as a refusal, and the camera is opened only when
                    // every requested permission is granted.
                    if (allGranted) {
                        // 权限已授予，继续拍照流程
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(requireContext(), "需要相机权限才能拍照")
                    }
                }
                
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    // When doNotAskAgain is set, the system stops showing the permission prompt,
                    // so the only way left is the settings screen.
                    if (doNotAskAgain) {
                        ToastUtil.show(requireContext(), "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(requireContext(), "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            // 已有权限，直接拍照
            LogUtils.d("VestEightFragment", "已有相机权限，直接拍照")
            handleTakePhotoWithPermission()
        }
        
        // The permission request answers through its callback, so this log can appear before the
        // user has replied.
        LogUtils.d("VestEightFragment", "=== 处理拍照流程结束 ===")
    }

}
