package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ChannelUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    // 模板详情数据
    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateId: String = ""

    // 激励视频相关
    private var hasWatchedRewardedVideoInThisSession: Boolean = false  // 本次会话是否已观看过激励视频

    // 当前选择的人脸ID
    private var selectedFaceId: String = ""

    // 双人脸模式下选择的左右人脸ID
    private var leftFaceId: String = ""
    private var rightFaceId: String = ""

    private val permissionManager = XPermissionManager.getInstance()

    // 照片选择弹窗
    private var photoSelectionDialog: PhotoSelectionDialog? = null

    // 相机权限回调
    private inner class CameraPermissionCallback(private val activity: TemplateDetailActivity) : OnPermissionCallback {
        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
            LogUtils.d("TemplateDetailActivity", "User granted camera permission")
            // The photo flow continues only when every requested permission is granted; a partial
            // grant is logged and nothing else happens.
            if (allGranted) {
                // 权限获取成功，继续拍照流程
                activity.handleTakePhoto()
            }
        }

        /**
         * Denial is only logged, so the dialog flow stops here; doNotAskAgain is not acted on.
         */
        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
            LogUtils.w("TemplateDetailActivity", "User denied camera permission: $permissions, doNotAskAgain=$doNotAskAgain")
        }
    }

    // 存储权限回调
    private inner class StoragePermissionCallback(private val activity: TemplateDetailActivity) : OnPermissionCallback {
        override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
            LogUtils.d("TemplateDetailActivity", "User granted storage permission")
            if (allGranted) {
                // 权限获取成功，继续开始制作流程
                activity.handleStartCreate()
            }
        }

        override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
            LogUtils.w("TemplateDetailActivity", "User denied storage permission: $permissions, doNotAskAgain=$doNotAskAgain")
        }
    }

    // 检查用户积分回调
    private inner class CheckUserPointsCallback(
        private val requiredPoints: Long,
        private val activity: TemplateDetailActivity
    ) : UserInfoManager.UserInfoCallback {
        override fun onUserInfoLoaded(points: Int) {
            // Runs on the UI thread because this branch dismisses the loading dialog, starts an
            // activity or shows a toast.
            activity.runOnUiThread {
                LoadingDialogUtils.dismiss()
                LogUtils.d("TemplateDetailActivity", "用户积分: $points, 需要积分: $requiredPoints")

                // Same decision as the cached path in checkUserPointsAndProceed: enough points
                // means continue, otherwise the buy screen, or just a toast when Const.isFree.
                if (points >= requiredPoints.toInt()) {
                    LogUtils.d("TemplateDetailActivity", "积分充足，继续下一步操作")
                    // 积分充足，继续下一步操作
                    activity.proceedWithCreation()
                } else {
                    LogUtils.d("TemplateDetailActivity", "积分不足")
                    // 免费版本处理积分不足的逻辑
                    if (!Const.isFree) {
                        // 跳转到积分购买界面
                        val intent = Intent(activity, QZPointsBuyActivity::class.java)
                        // The "points" extra carries the user's current balance, not the
                        // template's required points.
                        intent.putExtra("points", points)
                        activity.startActivity(intent)
                        LogUtils.d("TemplateDetailActivity", "跳转到积分购买界面")
                    } else {
                        // 免费版本只显示提示，不跳转到购买界面
                        ToastUtil.show(activity, "免费版本暂不支持积分功能")
                        LogUtils.d("TemplateDetailActivity", "免费版本，积分购买功能已禁用")
                    }
                }
            }
        }

        override fun onError(error: String?) {
            activity.runOnUiThread {
                // On failure the loading dialog is closed and the flow ends with only a log entry,
                // with no retry and no message to the user.
                LoadingDialogUtils.dismiss()
                LogUtils.e("TemplateDetailActivity", "获取用户信息失败: $error")
            }
        }
    }

    /**
     * The inner classes and several methods log with the same literal string instead of this
     * constant.
     */
    companion object {
        private const val TAG = "TemplateDetailActivity"
    }

    /**
     * 挽留弹窗关闭后，判断是否继续制作流程
     */
    private fun checkAndShowRewardedVideoAfterRetention(config: SzkjGoodsPayPopRespVO?) {
        LogUtils.d("TemplateDetailActivity", "=== 挽留弹窗关闭，检查是否显示激励视频弹窗 ===")
        LogUtils.d("TemplateDetailActivity", "config: $config")
        LogUtils.d("TemplateDetailActivity", "templateDetail?.isFree(): ${templateDetail?.isFree()}")
        LogUtils.d("TemplateDetailActivity", "hasWatchedRewardedVideoInThisSession: $hasWatchedRewardedVideoInThisSession")

        // OPPO渠道禁用激励视频弹窗，直接走硬卡流程判断
        if (ChannelUtils.isOppoChannel()) {
            LogUtils.d("TemplateDetailActivity", "OPPO渠道，不显示激励视频弹窗，直接走硬卡流程判断")

            // A necessarily value of 1 blocks creation; a null config or any other value lets it
            // continue.
            if (config != null && config.necessarily == 1) {
                LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                // 硬卡模式，不继续制作流程
            } else {
                LogUtils.d("TemplateDetailActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        }

        // A null templateDetail counts as not free.
        val isFreeTemplate = templateDetail?.isFree() ?: false
        if (isFreeTemplate) {
            LogUtils.d("TemplateDetailActivity", "免费模板，不显示激励视频弹窗，直接进入制作流程")
            // 免费模板直接进入制作流程，不显示激励视频弹窗
            proceedWithCreationFlow()
            return
        } else {
            if (config != null && config.necessarily == 1) {
                LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                // 硬卡模式，不继续制作流程
            } else {
                LogUtils.d("TemplateDetailActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
        }

        val viewType = PayPopManager.getInstance().getViewType()
        LogUtils.d("TemplateDetailActivity", "viewType: $viewType")

        if (viewType == 0) {
            LogUtils.d("TemplateDetailActivity", "审核模式（viewType=0），禁用激励视频，直接走硬卡流程判断")
            // 审核模式禁用激励视频
            if (config != null && config.necessarily == 1) {
                LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                // 硬卡模式，不继续制作流程
            } else {
                LogUtils.d("TemplateDetailActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
            return
        } else {
            LogUtils.d("TemplateDetailActivity", "剩余次数为0，不显示激励视频弹窗，走硬卡流程判断")

            // 如果是硬卡样式的，不再继续制作流程;否则继续制作流程
            if (config != null && config.necessarily == 1) {
                LogUtils.d("TemplateDetailActivity", "硬卡模式，不继续制作流程")
                // 硬卡模式，不继续制作流程
            } else {
                LogUtils.d("TemplateDetailActivity", "非硬卡模式或无配置，继续制作流程")
                proceedWithCreationFlow()
            }
        }
        LogUtils.d("TemplateDetailActivity", "=== 挽留弹窗关闭检查结束 ===")
    }

    /**
     * 继续制作流程
     */
    private fun proceedWithCreationFlow() {
        LogUtils.d("TemplateDetailActivity", "=== 继续制作流程 ===")

        // 取消PayPopTriggerManager的延迟任务
        LogUtils.d("TemplateDetailActivity", "继续制作流程，取消PayPopTriggerManager的延迟任务")
        // Pending PayPopTriggerManager tasks are cancelled before creation continues, so none of
        // them fires during it.
        PayPopTriggerManager.cancelPendingTasks()

        // 检查是否需要积分
        if (templateDetail?.getPoints()?.let { it > 0 } == true) {
            LogUtils.d("TemplateDetailActivity", "模板需要积分: ${templateDetail?.getPoints()}，检查用户积分")
            checkUserPointsAndProceed(templateDetail?.getPoints() ?: 0)
            return
        } else if (templateDetail != null) {
            LogUtils.d("TemplateDetailActivity", "模板积分为0，走会员模式")
        }

        // Type 3 templates always open the photo dialog, whatever faces are already selected.
        if (templateDetail?.getType() == 3L) {
            LogUtils.d("TemplateDetailActivity", "玩法模板，直接显示照片选择弹窗")
            openCarmeDialog()
            return
        }

        // 检查是否需要选择人脸
        val faceNum = templateDetail?.getFaceNum() ?: 0L
        // More than one face needs both leftFaceId and rightFaceId. A null template gives faceNum
        // 0 and uses the single-face path.
        if (faceNum > 1) {
            // 需要多人脸合成
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                // 选择了左右人脸，直接跳转到制作界面
                LogUtils.d("TemplateDetailActivity", "双人脸模式：已选择左右人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                // 没有选择左右人脸，显示照片选择弹窗
                LogUtils.d("TemplateDetailActivity", "双人脸模式：未选择完整的人脸，显示照片选择弹窗")
                openCarmeDialog()
            }
        } else {
            // 单人脸合成
            if (selectedFaceId.isNotEmpty()) {
                // 已选择人脸，直接跳转到制作界面
                LogUtils.d("TemplateDetailActivity", "单人脸模式：已选择人脸，直接跳转到制作界面")
                navigateToCreationProgressWithFace()
            } else {
                // 没有选择人脸，显示照片选择弹窗
                LogUtils.d("TemplateDetailActivity", "单人脸模式：未选择人脸，显示照片选择弹窗")
                openCarmeDialog()
            }
        }
    }

    /**
     * 检查用户积分并继续流程
     */
    private fun checkUserPointsAndProceed(requiredPoints: Long) {
        LogUtils.d("TemplateDetailActivity", "=== 开始检查用户积分 ===")
        LogUtils.d("TemplateDetailActivity", "模板需要积分: $requiredPoints")

        val userInfoManager = UserInfoManager.getInstance()

        // 检查缓存中是否有用户积分信息
        if (userInfoManager.hasCachedUserInfo()) {
            val cachedPoints = userInfoManager.getPoints()
            LogUtils.d("TemplateDetailActivity", "从缓存获取用户积分: $cachedPoints")

            // Cached balance: the result is decided at once, with no loading dialog and no network
            // call.
            if (cachedPoints >= requiredPoints.toInt()) {
                // 积分充足，继续下一步操作
                LogUtils.d("TemplateDetailActivity", "积分充足，继续下一步操作")
                proceedWithCreation()
            } else {
                // 积分不足，积分购买界面
                LogUtils.d("TemplateDetailActivity", "积分不足")
                // 免费版本处理积分不足的逻辑
                if (!Const.isFree) {
                    // 跳转到积分购买界面
                    val intent = Intent(this, QZPointsBuyActivity::class.java)
                    intent.putExtra("points", cachedPoints)
                    startActivity(intent)
                    LogUtils.d("TemplateDetailActivity", "跳转到积分购买界面")
                } else {
                    // 免费版本只显示提示，不跳转到购买界面
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d("TemplateDetailActivity", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            // 没有缓存，需要调用API获取用户信息
            LogUtils.d("TemplateDetailActivity", "没有缓存的用户信息，开始获取")
            // The loading dialog shown here is dismissed by CheckUserPointsCallback on both
            // success and error.
            LoadingDialogUtils.show(this, "正在获取用户信息...")

            // The result arrives later through the callback, which continues the flow only when
            // the balance is enough.
            userInfoManager.getUserInfo(this.CheckUserPointsCallback(requiredPoints,  this))
        }
    }

    /**
     * 继续创作流程
     */
    private fun proceedWithCreation() {
        // Entered only after the points check has passed. It applies the same type and face rules
        // as proceedWithCreationFlow but does not repeat the points check, so the flow cannot loop
        // back into it.
        if (templateDetail?.getType() == 3L) {
            openCarmeDialog()
            return
        }
        // 检查模板是否需要人脸合成
        val templateFaceNum: Long = templateDetail?.getFaceNum() ?: 0
        if (templateFaceNum > 1) {
            // 多人脸合成，检查是否已选择左右人脸
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                navigateToCreationProgressWithFace()
            } else {
                openCarmeDialog()
            }
        } else {
            // 单人脸合成或无需人脸合成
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
    private fun openCarmeDialog() {
        LogUtils.d(TAG, "=== 打开照片选择弹窗 ===")
        var style = 2
        LogUtils.d(TAG, "模板类型: ${templateDetail?.getType()}")
        // 根据模板类型调整弹窗样式
        when (templateDetail?.getType()) {
            // Types 1 and 2 use dialog style 1; every other type, including a null template, uses
            // style 2.
            1L, 2L -> {
                style = 1
            }
            else -> {
                style = 2
            }
        }
        LogUtils.d(TAG, "弹窗样式: $style")
        // Each call builds a new dialog and replaces the stored reference.
        photoSelectionDialog = PhotoSelectionDialog(this, style)
        photoSelectionDialog!!.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                LogUtils.d(TAG, "用户选择拍照，开始拍照")
                // 统计拍照点击
                UmengEventTracker.trackProcessClick(
                    this@TemplateDetailActivity, "camera", templateId
                )
                handleTakePhoto()
            }

            override fun onStartCreate() {
                LogUtils.d(TAG, "用户选择开始制作，打开相册")
                // 统计相册点击
                UmengEventTracker.trackProcessClick(
                    this@TemplateDetailActivity, "album", templateId
                )
                handleStartCreate()
            }

            // The permission callbacks re-enter handleTakePhoto or handleStartCreate only after a
            // full grant.
            override fun onRequestCameraPermission() {
                LogUtils.d(TAG, "请求相机权限")
                // XPermission相机权限请求
                permissionManager.requestCameraPermission(this@TemplateDetailActivity, CameraPermissionCallback(this@TemplateDetailActivity))
            }

            override fun onRequestStoragePermission() {
                LogUtils.d(TAG, "请求存储权限")
                // XPermission存储权限请求
                permissionManager.requestStoragePermission(this@TemplateDetailActivity, StoragePermissionCallback(this@TemplateDetailActivity))
            }
        })
        photoSelectionDialog?.show()
    }

    /**
     * 检查模板是否包含视频内容
     */
    private fun hasVideoContent(template: SzkjModuleRespAPPVO): Boolean {
        // Case-insensitive substring match anywhere in the URL, so "a.MP4?x=1" counts as video.
        // Any exception makes the result false.
        return try {
            // 检查主视频URL
            val hasMainVideo =
                template.getUrl()?.contains(".mp4", true) == true ||
                        template.getUrl()?.contains(".webm", true) == true ||
                        template.getUrl()?.contains(".avi", true) == true ||
                        template.getUrl()?.contains(".mov", true) == true ||
                        template.getUrl()?.contains(".mkv", true) == true

            // 检查子模块是否有视频
            val hasChildVideo =
                template.getModuleList()?.any {
                    it.getUrl()?.contains(".mp4", true) == true ||
                            it.getUrl()?.contains(".webm", true) == true ||
                            it.getUrl()?.contains(".avi", true) == true ||
                            it.getUrl()?.contains(".mov", true) == true ||
                            it.getUrl()?.contains(".mkv", true) == true
                } ?: false

            val result = hasMainVideo || hasChildVideo

            LogUtils.d(
                TAG,
                "视频内容检查: 主视频=$hasMainVideo, 子模块视频=$hasChildVideo, 总计=$result"
            )
            result
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查视频内容失败: ${e.message}")
            false
        }
    }

    /**
     * 查找最佳的视频URL
     */
    private fun findBestVideoUrl(template: SzkjModuleRespAPPVO?): String {
        // Returns "" for a null template, when no video is found, or on an exception.
        if (template == null) return ""
        return try {
            // 优先使用主视频URL
            val mainUrl = template.getUrl()
            // The main URL wins over any child URL when both qualify.
            if (mainUrl != null && isVideoUrl(mainUrl)) {
                LogUtils.d(TAG, "找到主视频URL: $mainUrl")
                return mainUrl
            }

            // 如果主模块没有视频，查找子模块中的视频
            val childModules = template.getModuleList()
            if (childModules != null) {
                // Children are scanned in list order, and the first qualifying URL is returned.
                for (child in childModules) {
                    val url = child.getUrl()
                    if (url != null && isVideoUrl(url)) {
                        LogUtils.d(TAG, "找到子模块视频URL: $url")
                        return url
                    }
                }
            }

            LogUtils.w(TAG, "未找到视频URL")
            ""
        } catch (e: Exception) {
            LogUtils.e(TAG, "查找视频URL失败: ${e.message}")
            ""
        }
    }

}
