package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {
    
    // 权限管理器（只用于权限相关功能）
    private val permissionManager = XPermissionManager.getInstance()

    // 状态变量
    private var templateId: String = ""    //这个是模板的id
    /**
     * When this is null, the points check is skipped, type never equals 3, and faceNum counts as
     * 0, so the flow takes the single-face branch.
     */
    private var templateDetail: SzkjModuleRespAPPVO?=null //这个是模板的整体详情

    
    // 流程控制相关变量
    private var selectedFaceId: String = ""           // 选中的人脸ID
    private var leftFaceId: String = ""               // 左人脸ID
    private var rightFaceId: String = ""              // 右人脸ID
    private var photoSelectionDialog: PhotoSelectionDialog? = null
    private var currentPhotoFile: File? = null


    
    /**
     * 继续制作流程
     */
    private fun proceedWithCreationFlow() {
        LogUtils.d("TemplateDetailVestActivity", "=== 继续制作流程 ===")
        
        // 取消支付弹窗的延迟任务
        LogUtils.d("TemplateDetailVestActivity", "继续制作流程，取消PayPopTriggerManager的延迟任务")
        // This runs before any branch, so pending pay-popup tasks are cancelled even when the flow
        // stops at the points check or at a dialog.
        PayPopTriggerManager.cancelPendingTasks()
        
        // 1. 检查积分消耗（最优先）
        if (templateDetail != null) {
            // A null points value counts as 0, so the template takes the membership path with no
            // balance check.
            val points = templateDetail?.points ?: 0L
            if (points > 0L) {
                LogUtils.d("TemplateDetailVestActivity", "模板需要积分: ${points}，检查用户积分")
                // Returning here means steps 2 to 4 only run through proceedWithCreation once the
                // balance covers the cost. With too few points the flow ends at the buy screen or
                // a toast.
                checkUserPointsAndProceed(points)
                return
            }
            LogUtils.d("TemplateDetailVestActivity", "模板积分为0，走会员模式")
        }
        
        // 2. 检查模板类型：玩法模板（玩法模板）直接显示拍摄照片弹窗
        if (templateDetail?.type==3L){
            LogUtils.d("TemplateDetailVestActivity", "玩法模板，直接显示照片选择弹窗")
            openCarmeDialog()
            return
        }
        
        // 3. 双人脸模板逻辑
        if ((templateDetail?.faceNum ?: 0L)>1L) {
            // 双人脸模板是否左右人脸全部上传
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                // Both the left and the right face id must be non-empty. One chosen face is not
                // enough when faceNum is greater than 1.
                LogUtils.d("TemplateDetailVestActivity", "双人脸模式：已选择左右人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d("TemplateDetailVestActivity", "双人脸模式：未选择完整的人脸，显示照片选择弹窗")
                openCarmeDialog()
            }
        } else {
            // 4. 单人脸模板逻辑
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
     * 检查用户积分并处理制作流程
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始检查用户积分 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板需要积分: $requiredPoints")
        
        val userInfoManager = UserInfoManager.getInstance()
        
        // 检查是否有缓存的用户信息
        if (userInfoManager.hasCachedUserInfo()) {
            val currentPoints = userInfoManager.getPoints()
            LogUtils.d("TemplateDetailVestActivity", "从缓存获取用户积分: $currentPoints")
            
            if (currentPoints >= requiredPoints.toInt()) {
                LogUtils.d("TemplateDetailVestActivity", "积分充足，继续下一步操作")
                proceedWithCreation()
            } else {
                LogUtils.d("TemplateDetailVestActivity", "积分不足")
                // 检查是否为免费版本
                if (!Const.isFree) {
                    // 跳转到积分购买界面
                    val intent = Intent(this, MFCPointsBuyActivity::class.java)
                    // This passes the user's current balance, not the points the template
                    // requires.
                    intent.putExtra("points", currentPoints)
                    startActivity(intent)
                    LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
                } else {
                    // 免费版本下显示提示
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            LogUtils.d("TemplateDetailVestActivity", "没有缓存的用户信息，开始获取")
            LoadingDialogUtils.show(this, "正在获取用户信息...")
            
            // 异步获取用户信息
            userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
                override fun onSuccess(response: com.zalberio.nfghddfg.model.MFCUserInfoResponse?) {
                    // runOnUiThread runs the block at once on the main thread and posts it
                    // otherwise, so dialog dismissal, toasts and startActivity always run on the
                    // UI thread.
                    runOnUiThread {
                        LoadingDialogUtils.dismiss()
                        LogUtils.d("TemplateDetailVestActivity", "获取用户信息成功")
                        
                        // The balance is read back from the manager after the fetch, not taken
                        // from the response argument.
                        val currentPoints = userInfoManager.getPoints()
                        LogUtils.d("TemplateDetailVestActivity", "获取到用户积分: $currentPoints")
                        
                        if (currentPoints >= requiredPoints) {
                            LogUtils.d("TemplateDetailVestActivity", "积分充足，继续下一步操作")
                            proceedWithCreation()
                        } else {
                            LogUtils.d("TemplateDetailVestActivity", "积分不足")
                            // 检查是否为免费版本
                            if (!Const.isFree) {
                                // 跳转到积分购买界面
                                val intent = Intent(this@TemplateDetailVestActivity, MFCPointsBuyActivity::class.java)
                                intent.putExtra("points", currentPoints)
                                startActivity(intent)
                                LogUtils.d("TemplateDetailVestActivity", "跳转到积分购买界面")
                            } else {
                                // 免费版本下显示提示
                                ToastUtil.show(this@TemplateDetailVestActivity, "免费版本暂不支持积分功能")
                                LogUtils.d("TemplateDetailVestActivity", "免费版本，积分购买功能已禁用")
                            }
                        }
                    }
                }
                
                override fun onError(error: String?) {
                    runOnUiThread {
                        // Both callbacks dismiss the loading dialog shown above. On error nothing
                        // retries; the user has to start the flow again.
                        LoadingDialogUtils.dismiss()
                        LogUtils.e("TemplateDetailVestActivity", "获取用户信息失败: $error")
                        ToastUtil.show(this@TemplateDetailVestActivity, "获取用户信息失败，请重试")
                    }
                }
            })
        }
    }
    
    /**
     * 继续制作操作
     */
    private fun proceedWithCreation() {
        // 检查模板类型：玩法模板（玩法模板）直接显示拍摄照片弹窗
        if (templateDetail?.type==3L){
            // This repeats steps 2 to 4 of proceedWithCreationFlow without the logs, so a change
            // to the face or type rules must be made in both places.
            openCarmeDialog()
            return
        }
        
        // 双人脸模板逻辑
        if ((templateDetail?.faceNum ?: 0L)>1L) {
            // 双人脸模板是否左右人脸全部上传
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCarmeDialog()
            }
        } else {
            // 单人脸模板逻辑
            if (selectedFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCarmeDialog()
            }
        }
    }
    /**
     * Any earlier dialog is dismissed first, so only the newest one stays referenced and receives
     * callbacks.
     */
    private fun openCarmeDialog() {
        LogUtils.d("TemplateDetailVestActivity", "=== 打开照片选择弹窗 ===")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: ${templateDetail?.type}")
        
        // 关闭之前的弹窗（如果有的话）
        photoSelectionDialog?.dismiss()
        
        // 根据模板类型选择弹窗样式（各类型目前都使用样式3）
        val dialogStyle = when (templateDetail?.type) {
            // Every type yields style 3. Change a branch here to give that type its own style.
            1L -> 3
            2L -> 3
            else -> 3
        }
        
        LogUtils.d("TemplateDetailVestActivity", "弹窗样式: $dialogStyle")
        
        // 创建并显示新的弹窗
        photoSelectionDialog = PhotoSelectionDialog(this, dialogStyle)
        
        // 设置回调
        photoSelectionDialog?.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                LogUtils.d("TemplateDetailVestActivity", "用户选择拍照，开始拍照")
                // 统计拍照选择
                UmengEventTracker.trackProcessClick(this@TemplateDetailVestActivity, "camera", templateId)
                handleTakePhoto()
            }
            
            override fun onStartCreate() {
                LogUtils.d("TemplateDetailVestActivity", "用户选择开始制作，打开相册")
                // 统计相册选择
                UmengEventTracker.trackProcessClick(this@TemplateDetailVestActivity, "album", templateId)
                handleStartCreate()
            }
            
            override fun onRequestCameraPermission() {
                LogUtils.d("TemplateDetailVestActivity", "请求相机权限")
                // On grant, CameraPermissionCallback calls handleTakePhoto, which checks the
                // permission again before shooting.
                permissionManager.requestCameraPermission(this@TemplateDetailVestActivity, CameraPermissionCallback(this@TemplateDetailVestActivity))
            }
            
            override fun onRequestStoragePermission() {
                LogUtils.d("TemplateDetailVestActivity", "请求存储权限")
                permissionManager.requestStoragePermission(this@TemplateDetailVestActivity, StoragePermissionCallback(this@TemplateDetailVestActivity))
            }
        })
        
        // 显示弹窗
        photoSelectionDialog?.show()
    }
    
    /**
     * 相机权限回调类
     */
    private class CameraPermissionCallback(private val activity: TemplateDetailVestActivity) : OnPermissionCallback {
        override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
            // When allGranted is false, this does nothing and shows no message, unlike the inline
            // callback in handleTakePhoto.
            if (allGranted) {
                LogUtils.d("TemplateDetailVestActivity", "相机权限获取成功，开始拍照")
                activity.handleTakePhoto()
            }
        }
        
        override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
            if (doNotAskAgain) {
                LogUtils.e("TemplateDetailVestActivity", "相机权限被拒绝且不再询问")
                ToastUtil.show(activity, "相机权限被拒绝，请在设置中手动开启")
            } else {
                LogUtils.e("TemplateDetailVestActivity", "相机权限被拒绝")
                ToastUtil.show(activity, "需要相机权限才能拍照")
            }
        }
    }
    
    /**
     * 存储权限回调类
     */
    private class StoragePermissionCallback(private val activity: TemplateDetailVestActivity) : OnPermissionCallback {
        override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                            if (allGranted) {
                LogUtils.d("TemplateDetailVestActivity", "存儲權限獲取成功，開始選擇圖片")
                activity.handleStartCreateWithPermission()
            }
        }
        
        override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
            if (doNotAskAgain) {
                LogUtils.e("TemplateDetailVestActivity", "存儲權限被拒絕且不再詢問")
                ToastUtil.show(activity, "存儲權限被拒絕，請在設置中手動開啟")
            } else {
                LogUtils.e("TemplateDetailVestActivity", "存儲權限被拒絕")
                ToastUtil.show(activity, "需要存儲權限才能選擇圖片")
            }
        }
    }
    
    /**
     * 处理开始制作操作
     */
    private fun handleStartCreate() {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理相册选择 ===")
        
        // 检查权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.w("TemplateDetailVestActivity", "没有存储权限，请求权限")
            // 使用hjq权限框架请求存储权限
            permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                    if (allGranted) {
                        handleStartCreateWithPermission()
                    }
                }
                
                // A denial without doNotAskAgain is silent here. The user just sees the dialog
                // close with no gallery.
                override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailVestActivity, "存储权限被拒绝，请在设置中手动开启")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailVestActivity", "已有存储权限，直接打开相册")
            handleStartCreateWithPermission()
        }
        // This logs as soon as the request is issued. If permission was missing, the gallery may
        // still open later from the callback.
        LogUtils.d("TemplateDetailVestActivity", "=== 处理相册选择流程结束 ===")
    }
    
    /**
     * 在有权限的情况下处理开始制作操作
     */
    private fun handleStartCreateWithPermission() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始执行相册选择")
            // 使用权限管理器打开相册
            val intent = permissionManager.openGallery(this)
            // 2002 tags the gallery result; both camera paths use 2001.
            startActivityForResult(intent, 2002)
            LogUtils.d("TemplateDetailVestActivity", "打开相册成功")
        } catch (e: Exception) {
            // A failure is only logged, with no toast, so the user sees nothing happen.
            LogUtils.e("TemplateDetailVestActivity", "打开相册失败: ${e.message}")
        }
    }
    
    /**
     * 处理拍照操作
     */
    private fun handleTakePhoto() {
        LogUtils.d("TemplateDetailVestActivity", "=== 开始处理拍照 ===")
        
        // 检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w("TemplateDetailVestActivity", "没有相机权限，请求权限")
            // 使用hjq权限框架请求相机权限
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: List<String?>, allGranted: Boolean) {
                    if (allGranted) {
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@TemplateDetailVestActivity, "需要相机权限才能拍照")
                    }
                }
                
                override fun onDenied(permissions: List<String?>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailVestActivity, "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@TemplateDetailVestActivity, "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailVestActivity", "已有相机权限，直接拍照")
            handleTakePhotoWithPermission()
        }
        LogUtils.d("TemplateDetailVestActivity", "=== 处理拍照流程结束 ===")
    }
    
    /**
     * 在相机权限已授予的情况下处理拍照操作
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始执行拍照")
            LogUtils.d("TemplateDetailVestActivity", "系统信息: ${Build.BRAND} ${Build.MODEL}")
            
            val isHarmony2 = XPermissionManager.isHarmonyOS2()
            val isHarmony = XPermissionManager.isHarmonyOS()
            LogUtils.d("TemplateDetailVestActivity", "鸿蒙系统: $isHarmony, 鸿蒙2.0: $isHarmony2")
            
            // 创建照片文件
            currentPhotoFile = permissionManager.createImageFile(this)
            LogUtils.d("TemplateDetailVestActivity", "照片文件: ${currentPhotoFile?.absolutePath}")
            
            // Only the HarmonyOS 2 check picks the path. isHarmony is used only for logging.
            if (isHarmony2) {
                // 鸿蒙2.0专用拍照方式
                handleHarmony2TakePhoto()
            } else {
                // 其他系统使用标准方式
                handleStandardTakePhoto()
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "拍照失败: ${e.message}")
            LogUtils.e("TemplateDetailVestActivity", "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 鸿蒙2.0拍照：优先使用系统相机，失败时改用第三方相机
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "使用鸿蒙2.0专用拍照方法")
            // The !! relies on handleTakePhotoWithPermission having just created currentPhotoFile.
            // A null intent from openCamera falls through to the plain IMAGE_CAPTURE intent below.
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, 2001)
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0系统相机启动成功")
                return
            }
            LogUtils.w("TemplateDetailVestActivity", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
            // "output" is the MediaStore.EXTRA_OUTPUT key, so the camera app writes the full image
            // into currentPhotoFile instead of returning a thumbnail. The grant flags let that app
            // write through the content URI.
            val fallbackIntent = Intent("android.media.action.IMAGE_CAPTURE")
            // The authority must match the FileProvider declared in the manifest, and the file
            // must lie under one of its configured paths; otherwise getUriForFile throws, which
            // the catch below turns into a toast.
            fallbackIntent.putExtra("output", FileProvider.getUriForFile(this, "$packageName.fileprovider", currentPhotoFile!!))
            fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            fallbackIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // With no activity able to handle the intent, this throws, and the catch below reports
            // it.
            startActivityForResult(fallbackIntent, 2001)
            LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0第三方相机启动成功")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

}
