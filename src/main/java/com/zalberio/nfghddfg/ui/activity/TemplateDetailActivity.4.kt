package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback

/**
 * Template detail screen. It routes the user to the points check, the photo selection dialog or
 * the creation screen, depending on template type, face count and points.
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    private val permissionManager = XPermissionManager.getInstance()

    companion object {
        private const val TAG = "TemplateDetailActivity"
    }

    /**
     * When faceNum > 1, both leftFaceId and rightFaceId must be non-empty before navigation. If
     * either is empty, the photo dialog opens instead.
     */
    var leftFaceId = ""
    var rightFaceId = ""
    private var templateId: String = ""
    var templateDetail: SzkjModuleRespAPPVO? = null
    /**
     * Used only when faceNum is 0 or 1. An empty value means no face has been chosen yet.
     */
    private var selectedFaceId: String = ""
    private var hasWatchedRewardedVideoInThisSession = false // 标记本次会话是否已经看过激励视频

    private var photoSelectionDialog: PhotoSelectionDialog? = null


    /**
     * 挽留弹窗关闭后，根据渠道、模板和硬卡配置决定是否继续制作流程
     */
    private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO?) {
        LogUtils.d(TAG, "=== 挽留弹窗关闭，检查是否显示激励视频弹窗 ===")
        LogUtils.d(TAG, "config: $config")
        LogUtils.d(TAG, "templateDetail?.isFree(): ${templateDetail?.isFree()}")
        LogUtils.d(TAG, "hasWatchedRewardedVideoInThisSession: $hasWatchedRewardedVideoInThisSession")
        
        // OPPO渠道：激励视频弹窗屏蔽
        if (ChannelUtils.isOppoChannel) {
            LogUtils.d(TAG, "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")
            // 直接处理硬卡模式判断
            val necessarily = config?.necessarily ?: 0
            
            if (necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                return
            } else {
                // 非硬卡模式或无配置，继续制作流程
                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
                return
            }
        }

        // 免费模板直接进入制作流程
        if (templateDetail?.isFree() == true) {
            LogUtils.d(TAG, "免费模板，不显示激励视频弹窗，直接进入制作流程")
            proceedWithCreationFlow()
            return
        }

        val necessarily = config?.necessarily ?: 0
        if (necessarily == 1) {
            LogUtils.d(TAG, "硬卡模式，不继续制作流程")
        } else {
            LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }

        val viewType = PayPopManager.getInstance().viewType
        LogUtils.d(TAG, "viewType: $viewType")
        if (viewType == 0) {
            // 审核模式下禁用激励视频
            LogUtils.d(TAG, "审核模式（viewType=0），禁用激励视频，直接走硬卡流程判断")
            if (necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
            } else {
                LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        LogUtils.d(TAG, "剩余次数为0，不显示激励视频弹窗，走硬卡流程判断")
        if (necessarily == 1) {
            // 硬卡模式，不继续制作流程
            LogUtils.d(TAG, "硬卡模式，不继续制作流程")
        } else {
            // 非硬卡模式或无配置，继续制作流程
            LogUtils.d(TAG, "非硬卡模式或无配置，继续制作流程")
            proceedWithCreationFlow()
        }

        LogUtils.d(TAG, "=== 挽留弹窗关闭检查结束 ===")
    }


    /**
     * 继续制作流程，首先检查积分
     */
    private fun proceedWithCreationFlow() {
        LogUtils.d(TAG, "=== 继续制作流程 ===")
        LogUtils.d(TAG, "继续制作流程，取消PayPopTriggerManager的延迟任务")
        
        // 取消PayPopTriggerManager的延迟任务
        PayPopTriggerManager.cancelPendingTasks()
        // 首先检查是否需要积分
        templateDetail?.let { template ->
            val points = template.points ?: 0L
            if (points > 0) {
                LogUtils.d(TAG, "模板需要积分: $points，检查用户积分")
                checkUserPointsAndProceed(points)
                return
            } else {
                LogUtils.d(TAG, "模板积分为0，走会员模式")
            }
        }
        
        // If templateDetail is null, this check fails and faceNum falls back to 0, so the
        // single-face path is taken.
        if (templateDetail?.type == 3L) {
            LogUtils.d(TAG, "玩法模板，直接显示照片选择弹窗")
            openCarmeDialog()
            return
        }
        val faceNum = templateDetail?.faceNum ?: 0L

        if (faceNum > 1) {
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                LogUtils.d(TAG, "双人脸模式：已选择左右人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d(TAG, "双人脸模式：未选择完整的人脸，显示照片选择弹窗")
                openCarmeDialog()
            }
        } else {
            if (selectedFaceId.isNotEmpty()) {
                LogUtils.d(TAG, "单人脸模式：已选择人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                LogUtils.d(TAG, "单人脸模式：未选择人脸，显示照片选择弹窗")
                openCarmeDialog()
            }
        }
    }

    /**
     * 检查用户积分并决定下一步操作
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        LogUtils.d(TAG, "=== 开始检查用户积分 ===")
        LogUtils.d(TAG, "模板需要积分: $requiredPoints")
        
        val userInfoManager = UserInfoManager.getInstance()
        
        // 如果有缓存的用户信息，直接使用缓存积分
        if (userInfoManager.hasCachedUserInfo()) {
            val currentPoints = userInfoManager.getPoints()
            LogUtils.d(TAG, "从缓存获取用户积分: $currentPoints")
            
            if (currentPoints >= requiredPoints.toInt()) {
                LogUtils.d(TAG, "积分充足，继续下一步操作")
                proceedWithCreation()
            } else {
                LogUtils.d(TAG, "积分不足")
                // 积分不足，根据版本显示不同处理
                if (!Const.isFree) {
                    // 付费版：正常跳转到积分购买界面
                    val intent = Intent(this, MFCPointsBuyActivity::class.java)
                    // The buy screen receives the current balance under the key "points", not the
                    // required amount. For example, it gets 20 when the template needs 50.
                    intent.putExtra("points", currentPoints)
                    startActivity(intent)
                    LogUtils.d(TAG, "跳转到积分购买界面")
                } else {
                    // 免费版：弹窗提示暂不支持
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                }
            }
            return
        }
        
        // 没有缓存时，显示loading并获取数据
        LogUtils.d(TAG, "没有缓存的用户信息，开始获取")
        LoadingDialogUtils.show(this, "正在获取用户信息...")
        
        userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onUserInfoLoaded(userInfoRespVO: com.zalberio.nfghddfg.model.UserInfoRespVO) {
                // The loading dialog is dismissed first in both callbacks, so it is closed on
                // success and on failure alike.
                LoadingDialogUtils.dismiss()
                val currentPoints = userInfoManager.getPoints()
                LogUtils.d(TAG, "获取用户信息成功，当前积分: $currentPoints")
                
                if (currentPoints >= requiredPoints) {
                    LogUtils.d(TAG, "积分充足，继续下一步操作")
                    proceedWithCreation()
                } else {
                    LogUtils.d(TAG, "积分不足")
                    // 积分不足，根据版本显示不同处理
                    if (!Const.isFree) {
                        // 付费版：正常跳转到积分购买界面
                        val intent = Intent(this@TemplateDetailActivity, MFCPointsBuyActivity::class.java)
                        intent.putExtra("points", currentPoints)
                        startActivity(intent)
                        LogUtils.d(TAG, "跳转到积分购买界面")
                    } else {
                        // 免费版：弹窗提示暂不支持
                        ToastUtil.show(this@TemplateDetailActivity, "免费版本暂不支持积分功能")
                        LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                    }
                }
            }

            override fun onError(code: Int, message: String) {
                LoadingDialogUtils.dismiss()
                LogUtils.e(TAG, "获取用户信息失败: code=$code, message=$message")
                
                // 检查是否有缓存的用户信息
                if (userInfoManager.hasCachedUserInfo()) {
                    LogUtils.d(TAG, "网络请求失败但有缓存用户信息，尝试使用缓存数据")
                    val currentPoints = userInfoManager.getPoints()
                    LogUtils.d(TAG, "使用缓存的用户积分: $currentPoints")
                    
                    if (currentPoints >= requiredPoints) {
                        LogUtils.d(TAG, "积分充足，继续下一步操作")
                        proceedWithCreation()
                    } else {
                        LogUtils.d(TAG, "积分不足")
                        ToastUtil.show(this@TemplateDetailActivity, "获取用户信息失败，使用缓存数据")
                        // 积分不足，根据版本显示不同处理
                        if (!Const.isFree) {
                            // 付费版：正常跳转到积分购买界面
                            val intent = Intent(this@TemplateDetailActivity, MFCPointsBuyActivity::class.java)
                            intent.putExtra("points", currentPoints)
                            startActivity(intent)
                            LogUtils.d(TAG, "跳转到积分购买界面")
                        } else {
                            // 免费版：弹窗提示暂不支持
                            ToastUtil.show(this@TemplateDetailActivity, "免费版本暂不支持积分功能")
                            LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                        }
                    }
                } else {
                    // 没有缓存信息，显示错误提示
                    ToastUtil.show(this@TemplateDetailActivity, "获取用户信息失败，请稍后重试")
                }
            }
        })
    }

    /**
     * 继续下一步操作（选择人脸等）
     */
    private fun proceedWithCreation() {
        // This has the same type and face routing as proceedWithCreationFlow but without the
        // points check. It is reached only after the balance covers requiredPoints.
        if (templateDetail?.type == 3L) {
            openCarmeDialog()
            return
        }

        val faceNum = templateDetail?.faceNum ?: 0L

        if (faceNum > 1) {
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCarmeDialog()
            }
        } else {
            if (selectedFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCarmeDialog()
            }
        }
    }


    /**
     * 打开照片选择弹窗 - 根据模板类型显示不同样式
     */
    fun openCarmeDialog() {
        LogUtils.d(TAG, "=== 打开照片选择弹窗 ===")
        LogUtils.d(TAG, "模板类型: ${templateDetail?.type}")

        // 确定弹窗样式：type为1或2使用样式1，其他使用样式2
        val dialogStyle = when (templateDetail?.type) {
            1L, 2L -> 1
            else -> 2
        }

        LogUtils.d(TAG, "弹窗样式: $dialogStyle")

        // A new dialog is built on every call, and the field is replaced by the newest one.
        photoSelectionDialog = PhotoSelectionDialog(this, dialogStyle).apply {
            // 设置监听器
            setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
                override fun onTakePhoto() {
                    LogUtils.d(TAG, "用户选择拍照，开始拍照")
                    UmengEventTracker.trackProcessClick(this@TemplateDetailActivity, "camera", templateId)
                    // 直接调用拍照逻辑
                    handleTakePhoto()
                }

                override fun onStartCreate() {
                    LogUtils.d(TAG, "用户选择开始制作，打开相册")
                    UmengEventTracker.trackProcessClick(this@TemplateDetailActivity, "album", templateId)
                    // 直接调用开始制作逻辑
                    handleStartCreate()
                }

                override fun onRequestCameraPermission() {
                    LogUtils.d(TAG, "请求相机权限")
                    permissionManager.requestCameraPermission(this@TemplateDetailActivity, object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            // 相机权限全部授予后继续拍照
                            if (allGranted) {
                                handleTakePhoto()
                            }
                        }
                    })
                }

                override fun onRequestStoragePermission() {
                    LogUtils.d(TAG, "请求存储权限")
                    permissionManager.requestStoragePermission(this@TemplateDetailActivity, object : OnPermissionCallback {
                        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                            // 存储权限全部授予后继续打开相册
                            if (allGranted) {
                                handleStartCreate()
                            }
                        }
                    })
                }
            })
        }

        photoSelectionDialog?.show()
    }

    private fun hasVideoContent(template: SzkjModuleRespAPPVO): Boolean {
        return try {
            // This is a case-insensitive substring match, so ".MP4" anywhere in the URL counts,
            // including inside a query string. A null url or moduleList counts as no video.
            val hasMainVideo = template.url?.let { url ->
                url.contains(".mp4", ignoreCase = true) || url.contains(".webm", ignoreCase = true) ||
                        url.contains(".avi", ignoreCase = true) || url.contains(".mov", ignoreCase = true) ||
                        url.contains(".mkv", ignoreCase = true)
            } ?: false

            // One matching sub-module is enough. `any` stops at the first match, and an empty
            // moduleList yields false.
            val hasSubModuleVideo = template.moduleList?.any { module ->
                module.url?.let { url ->
                    url.contains(".mp4", ignoreCase = true) || url.contains(".webm", ignoreCase = true) ||
                            url.contains(".avi", ignoreCase = true) || url.contains(".mov", ignoreCase = true) ||
                            url.contains(".mkv", ignoreCase = true)
                } ?: false
            } ?: false

            val hasVideo = hasMainVideo || hasSubModuleVideo
            LogUtils.d(TAG, "视频内容检查: 主视频=$hasMainVideo, 子模块视频=$hasSubModuleVideo, 总计=$hasVideo")
            hasVideo
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查视频内容失败: ${e.message}")
            // Any exception is reported as "no video" rather than thrown to the caller.
            false
        }
    }

    /**
     * 查找最佳视频URL
     */
    private fun findBestVideoUrl(template: SzkjModuleRespAPPVO?): String {
        return try {
            // The `return url` statements inside let and forEach are non-local returns from
            // findBestVideoUrl, so the first match wins. The main url is checked first, then
            // sub-modules in list order. For example, if the main url fails isVideoUrl and modules
            // 2 and 3 both pass, module 2's url is returned.
            template?.let { tmpl ->
                // 主URL优先
                tmpl.url?.let { url ->
                    if (isVideoUrl(url)) {
                        LogUtils.d(TAG, "找到主视频URL: $url")
                        return url
                    }
                }

                // 子模块中的视频
                tmpl.moduleList?.forEach { module ->
                    module.url?.let { url ->
                        if (isVideoUrl(url)) {
                            LogUtils.d(TAG, "找到子模块视频URL: $url")
                            return url
                        }
                    }
                }

                // If nothing matches, or the template is null, the result is an empty string
                // rather than null.
                LogUtils.w(TAG, "未找到视频URL")
                ""
            } ?: ""
        } catch (e: Exception) {
            LogUtils.e(TAG, "查找视频URL失败: ${e.message}")
            ""
        }
    }
}
