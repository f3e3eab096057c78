package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserInfoRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File

/**
 * Template detail screen. Depending on points, template type and chosen faces, it checks points,
 * opens the photo dialog or goes straight to creation.
 */
class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {

    // 图片选择相关变量
    private var currentPhotoFile: File? = null
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    /**
     * While this is null the points check is skipped, the type-3 branch is not taken and faceNum
     * counts as 0, so the single-face rules apply.
     */
    internal var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateId: String = ""
    /**
     * Used only when faceNum is 0 or 1. An empty string means no face has been chosen yet.
     */
    private var selectedFaceId: String = ""
    private val permissionManager = XPermissionManager.getInstance()
    /**
     * Used only when faceNum is above 1, and both this and rightFaceId must be non-empty before
     * creation starts.
     */
    internal var leftFaceId: String = ""
    internal var rightFaceId: String = ""

    /**
     * 继续制作流程 - 检查积分或进入制作
     */
    private fun proceedWithCreationFlow() {
        LogUtils.d("TemplateDetailVestActivity", "=== 继续制作流程 ===")

        // 取消PayPopTriggerManager的延迟任务
        LogUtils.d("TemplateDetailVestActivity", "继续制作流程，取消PayPopTriggerManager的延迟任务")
        // Runs before any branching, so the pending tasks are cancelled on every path, including
        // the points check and the dialog.
        PayPopTriggerManager.cancelPendingTasks()

        // 检查模板积分
        templateDetail?.let { template ->
            val requiredPoints = template.points ?: 0L
            // A points template is decided before the type and face checks. A null points value
            // counts as 0 and falls through to the member path.
            if (requiredPoints > 0) {
                LogUtils.d("TemplateDetailVestActivity", "模板需要积分: $requiredPoints，检查用户积分")
                checkUserPointsAndProceed(requiredPoints)
                // Stops here; if points suffice, the face and type checks are repeated in
                // proceedWithCreation.
                return
            }

            LogUtils.d("TemplateDetailVestActivity", "模板积分为0，走会员模式")
        }

        // 🔧 检查是否是玩法模板，如果是，直接显示照片选择弹窗
        if (templateDetail?.type == 3L) {
            // Type 3 always opens the dialog, even when face IDs are already set.
            LogUtils.d("TemplateDetailVestActivity", "玩法模板，直接显示照片选择弹窗")
            openCarmeDialog()
            return
        }

        // 🚀 根据faceNum和选择的人脸ID决定流程
        val faceNum = templateDetail?.faceNum ?: 0L
        // Both faces are needed only above 1; a faceNum of 0, 1 or null takes the single-face
        // branch.
        if (faceNum > 1) {
            // 双人脸模式：检查是否已选择人脸
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                LogUtils.d("TemplateDetailVestActivity", "双人脸模式：已选择左右人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d("TemplateDetailVestActivity", "双人脸模式：未选择完整的人脸，显示照片选择弹窗")
                openCarmeDialog()
            }
        } else {
            // 单人脸模式：检查是否已选择人脸
            if (selectedFaceId.isNotEmpty()) {
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：已选择人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式：未选择人脸，显示照片选择弹窗")
                openCarmeDialog()
            }
        }
    }

    /**
     * 检查用户积分并决定是否继续制作流程
     * @param requiredPoints 模板所需积分
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始检查用户积分 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板需要积分: $requiredPoints")

        val userInfoManager = UserInfoManager.getInstance()

        // 首先检查缓存的用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.getPoints()
            LogUtils.d("TemplateDetailVestActivity", "从缓存获取用户积分: $userPoints")

            // Equal is enough: a balance of 10 against a cost of 10 proceeds.
            if (userPoints >= requiredPoints.toInt()) {
                // 积分充足，继续制作流程
                LogUtils.d("TemplateDetailVestActivity", "积分充足，继续下一步操作")
                proceedWithCreation()
            } else {
                // 积分不足，显示积分购买界面
                LogUtils.d("TemplateDetailVestActivity", "积分不足")

                // On the free build no purchase screen opens; only a toast is shown and the flow
                // stops.
                if (!Const.isFree) {
                    val intent = Intent(this, QZPointsBuyActivity::class.java)
                    // The current balance is sent under "points".
                    intent.putExtra("points", userPoints)
                    startActivity(intent)
                    LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
                } else {
                    // 免费版本暂不支持积分购买
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            // 没有缓存的用户信息，需要请求
            LogUtils.d("TemplateDetailVestActivity", "没有缓存的用户信息，开始获取")
            // The loading dialog appears only on this uncached path, and both callbacks hide it.
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(userInfo: SzkjUserInfoRespAPPVO) {
                    LoadingDialogUtils.hide()
                    // The result may arrive off the main thread, so the UI work is posted here.
                    runOnUiThread {
                        // A null balance counts as 0, so any cost above 0 goes to the shortfall
                        // branch.
                        val userPoints = userInfo.points ?: 0
                        LogUtils.d("TemplateDetailVestActivity", "从接口获取用户积分: $userPoints")

                        if (userPoints >= requiredPoints) {
                            // 积分充足，继续制作流程
                            LogUtils.d("TemplateDetailVestActivity", "积分充足，继续下一步操作")
                            proceedWithCreation()
                        } else {
                            // 积分不足，显示积分购买界面
                            LogUtils.d("TemplateDetailVestActivity", "积分不足，${if (Const.isFree) "暂不支持积分购买" else "跳转到积分购买界面"}")

                            if (!Const.isFree) {
                                val intent = Intent(this@TemplateDetailVestActivity, QZPointsBuyActivity::class.java)
                                intent.putExtra("points", userPoints)
                                startActivity(intent)
                                LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
                            } else {
                                // 免费版本暂不支持积分购买
                                ToastUtil.show(this@TemplateDetailVestActivity, "免费版本暂不支持积分功能")
                                LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
                            }
                        }
                    }
                }

                // After a failure the flow just stops; the user has to start it again.
                override fun onError(error: String) {
                    LoadingDialogUtils.hide()
                    runOnUiThread {
                        LogUtils.e("TemplateDetailVestActivity", "获取用户信息失败: $error")
                        ToastUtil.show(this@TemplateDetailVestActivity, "获取用户信息失败: $error")
                    }
                }
            })
        }
    }

    /**
     * 继续制作流程
     */
    internal fun proceedWithCreation() {
        // 🔧 检查是否是玩法模板，如果是，直接显示照片选择弹窗
        if (templateDetail?.type == 3L) {
            // This repeats the branching of proceedWithCreationFlow below its points check,
            // without its logging or cancelling; change both together.
            openCarmeDialog()
            return
        }

        // 🚀 根据faceNum和选择的人脸ID决定流程
        val faceNum = templateDetail?.faceNum ?: 0L
        if (faceNum > 1) {
            // 双人脸模式：检查是否已选择人脸
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCarmeDialog()
            }
        } else {
            // 单人脸模式：检查是否已选择人脸
            if (selectedFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCarmeDialog()
            }
        }
    }

    /**
     * 打开照片选择弹窗
     */
    internal fun openCarmeDialog() {
        LogUtils.d("TemplateDetailVestActivity", "=== 打开照片选择弹窗 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: ${templateDetail?.type}")

        // 🔧 如果已经有弹窗在显示，先关闭它
        photoSelectionDialog?.dismiss()

        // 根据模板类型选择弹窗样式，目前各类型均使用样式3
        val dialogStyle = when (templateDetail?.type) {
            // Every type, including null, currently yields style 3.
            1L -> 3
            2L -> 3
            else -> 3
        }
        LogUtils.d("TemplateDetailVestActivity", "弹窗样式: $dialogStyle")
        // A new dialog is built on every call. Any earlier one is dismissed first, so the field
        // always points to the one showing.
        photoSelectionDialog = PhotoSelectionDialog(this, dialogStyle)

        // The listener is set before show, so no click can come in without it.
        photoSelectionDialog?.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                LogUtils.d("TemplateDetailVestActivity", "用户选择拍照，开始拍照")
                // 上报拍照点击事件
                UmengEventTracker.trackProcessClick(
                    this@TemplateDetailVestActivity,
                    "camera",
                    templateId
                )
                handleTakePhoto()
            }

            override fun onStartCreate() {
                LogUtils.d("TemplateDetailVestActivity", "用户选择开始制作，打开相册")
                // 上报开始制作点击事件
                UmengEventTracker.trackProcessClick(
                    this@TemplateDetailVestActivity,
                    "album",
                    templateId
                )

                // 🔧 选择开始制作时，一律进入选择照片模式
                handleStartCreate()
            }

            // A grant here goes straight to capture. A denial shows a toast only when asking again
            // is blocked; otherwise it stays silent.
            override fun onRequestCameraPermission() {
                LogUtils.d("TemplateDetailVestActivity", "请求相机权限")
                permissionManager.requestCameraPermission(this@TemplateDetailVestActivity,
                    object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            // A partial grant does nothing.
                            if (allGranted) {
                                handleTakePhotoWithPermission()
                            }
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            if (doNotAskAgain) {
                                ToastUtil.show(this@TemplateDetailVestActivity, "相机权限被拒绝，请在设置中手动开启")
                            }
                        }
                    })
            }

            override fun onRequestStoragePermission() {
                LogUtils.d("TemplateDetailVestActivity", "请求存储权限")
                permissionManager.requestStoragePermission(this@TemplateDetailVestActivity,
                    object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            if (allGranted) {
                                handleStartCreateWithPermission()
                            }
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            if (doNotAskAgain) {
                                ToastUtil.show(this@TemplateDetailVestActivity, "存储权限被拒绝，请在设置中手动开启")
                            }
                        }
                    })
            }
        })

        photoSelectionDialog?.show()
    }

    /**
     * 处理开始制作（选择照片）- 包含权限检查
     */
    private fun handleStartCreate() {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理相册选择 ===")

        // 首先检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.w("TemplateDetailVestActivity", "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    if (allGranted) {
                        // 权限获取成功，继续相册选择流程
                        handleStartCreateWithPermission()
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailVestActivity, "存储权限被拒绝，请在设置中手动开启")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailVestActivity", "已有存储权限，直接打开相册")
            // 已有权限，直接进行相册选择
            handleStartCreateWithPermission()
        }

        // This logs when the request has only been started; the permission result arrives later in
        // the callback.
        LogUtils.d("TemplateDetailVestActivity", "=== 处理相册选择流程结束 ===")
    }

    /**
     * 处理开始制作（选择照片）- 权限已获取
     */
    private fun handleStartCreateWithPermission() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始执行相册选择")

            // 打开相册选择照片
            val intent = permissionManager.openGallery(this)
            // Code 2002 tells the gallery result apart from the camera's 2001.
            startActivityForResult(intent, 2002)

            LogUtils.d("TemplateDetailVestActivity", "打开相册成功")
        } catch (e: Exception) {
            // Gallery failures are only logged, with no toast, unlike the camera paths.
            LogUtils.e("TemplateDetailVestActivity", "打开相册失败: ${e.message}")
        }
    }

    /**
     * 处理拍照 - 包含权限检查
     */
    private fun handleTakePhoto() {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理拍照 ===")

        // 首先检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w("TemplateDetailVestActivity", "没有相机权限，请求权限")
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // Unlike the storage path, a partial grant or any denial here always shows a
                    // toast.
                    if (allGranted) {
                        // 权限获取成功，继续拍照流程
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@TemplateDetailVestActivity, "需要相机权限才能拍照")
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailVestActivity, "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@TemplateDetailVestActivity, "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailVestActivity", "已有相机权限，直接拍照")
            // 已有权限，直接进行拍照
            handleTakePhotoWithPermission()
        }

        LogUtils.d("TemplateDetailVestActivity", "=== 处理拍照流程结束 ===")
    }

    /**
     * 处理拍照 - 权限已获取
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始执行拍照")
            LogUtils.d("TemplateDetailVestActivity", "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
            // This check is made once and decides which capture path runs.
            val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0: $isHarmonyOS2")

            // 创建照片文件
            currentPhotoFile = permissionManager.createImageFile(this)
            // The file is made before the branch, so both capture paths write into the same
            // currentPhotoFile.
            LogUtils.d("TemplateDetailVestActivity", "照片文件: ${currentPhotoFile?.absolutePath}")

            // 🔧 针对鸿蒙2.0的特殊处理
            if (isHarmonyOS2) {
                handleHarmony2TakePhoto()
            } else {
                // 标准拍照流程
                handleStandardTakePhoto()
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "拍照失败: ${e.message}")
            LogUtils.e("TemplateDetailVestActivity", "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 鸿蒙2.0专用拍照处理
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "使用鸿蒙2.0专用拍照方法")

            // 通过权限管理器获取相机Intent
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            // A null intent from openCamera leads to the fallback below, which builds an
            // ACTION_IMAGE_CAPTURE intent itself.
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, 2001)
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w("TemplateDetailVestActivity", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                // 尝试第三方相机
                val thirdPartyIntent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                // The authority must match a declared FileProvider. FileProvider throws
                // IllegalArgumentException when none matches, and the catch below turns that into
                // a toast.
                val photoUri = androidx.core.content.FileProvider.getUriForFile(
                    this, "${packageName}.fileprovider", currentPhotoFile!!
                )
                thirdPartyIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri)
                // These flags let the camera app write the picture to the content Uri.
                thirdPartyIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                thirdPartyIntent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // This uses the same code 2001 as the path above, so both captures return under
                // one code.
                startActivityForResult(thirdPartyIntent, 2001)
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            // Any failure in either path ends here with a log and a toast; no other capture is
            // tried.
            LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

}
