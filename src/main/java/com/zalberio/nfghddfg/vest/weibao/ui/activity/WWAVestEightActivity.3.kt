package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.UserInfoResp
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.ImagePathAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import java.io.File

class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {
    
    private var TAG = "VestEightActivity"
    private var selectedImagePath: String? = null
    private var selectedImageUri: Uri? = null
    private val permissionManager = XPermissionManager.getInstance()
    
    /**
     * 检查会员权限
     * 根据用户会员状态和模板积分要求决定制作流程
     */
    private fun checkMembershipPermission(module: SzkjModuleRespAPPVO) {
        LogUtils.d(TAG, "=== 检查会员权限 ===")
        
        // 检查是否免费模板
        if (module.isFree) {
            // Free templates bypass both the membership and the points checks.
            LogUtils.d(TAG, "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            proceedWithImageValidation(module)
            return
        }
        
        val userInfoManager = UserInfoManager.getInstance()
        val isMember = userInfoManager.isActiveMember
        
        if (isMember) {
            LogUtils.d(TAG, "用户已经是会员，直接开始制作")
            // 是会员直接开始制作，也需要进行图片验证
            proceedWithImageValidation(module)
            
        } else {
            LogUtils.d(TAG, "用户不是会员，检查模板积分要求")
            
            // 检查模板是否需要积分
            val requiredPoints = module.points ?: 0L
            // A null points value counts as 0, so a non-member goes straight to image validation
            // with no balance check.
            if (requiredPoints > 0L) {
                LogUtils.d(TAG, "模板需要积分: $requiredPoints，检查用户积分")
                // 检查用户积分是否充足
                checkUserPointsAndProceed(module, requiredPoints)
            } else {
                LogUtils.d(TAG, "模板积分为0，直接进入制作流程（审核页简化流程）")
                proceedWithImageValidation(module)
            }
        }
        
        // Also logged when a branch has only started an asynchronous points fetch, so this line
        // does not mean the flow finished.
        LogUtils.d(TAG, "=== 检查会员权限结束 ===")
    }
    
    /**
     * 检查用户积分是否充足并决定下一步操作
     */
    private fun checkUserPointsAndProceed(module: SzkjModuleRespAPPVO, requiredPoints: Long) {
        LogUtils.d(TAG, "=== 开始检查用户积分 ===")
        LogUtils.d(TAG, "模板需要积分: $requiredPoints")
        
        val userInfoManager = UserInfoManager.getInstance()
        
        if (userInfoManager.hasCachedUserInfo()) {
            val userPoints = userInfoManager.points
            LogUtils.d(TAG, "从缓存获取用户积分: $userPoints")
            
            // The balance check here narrows requiredPoints to Int, while the fetched-info
            // callback compares against the Long value as is.
            if (userPoints >= requiredPoints.toInt()) {
                LogUtils.d(TAG, "积分充足，继续下一步操作")
                // 积分充足，继续下一步操作
                proceedWithImageValidation(module)
            } else {
                LogUtils.d(TAG, "积分不足")
                // 检查是否为免费版本
                if (!Const.isFree) {
                    // 正式版本，跳转到积分购买界面
                    val intent = Intent(this, QZPointsBuyActivity::class.java)
                    // The current balance is passed to the purchase screen under the "points"
                    // extra.
                    intent.putExtra("points", userPoints)
                    startActivity(intent)
                    LogUtils.d(TAG, "跳转到积分购买界面")
                } else {
                    // 免费版本，显示提示
                    ToastUtil.show(this, "免费版本暂不支持积分功能")
                    LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            LogUtils.d(TAG, "没有缓存的用户信息，开始获取")
            // 没有缓存的用户信息，显示加载弹框并重新获取用户信息
            LoadingDialogUtils.show(this, "正在获取用户信息...")
            // Asynchronous: this method returns before points are known. The callback dismisses
            // the loading dialog on both success and error. On error the flow simply stops, with
            // no toast and no retry.
            userInfoManager.getUserInfo(CheckUserPointsCallback(requiredPoints, this, module))
        }
    }
    
    /**
     * 检查用户积分的回调
     */
    private class CheckUserPointsCallback(
        private val requiredPoints: Long,
        private val activity: WWAVestEightActivity,
        private val module: SzkjModuleRespAPPVO
    ) : UserInfoManager.UserInfoCallback {
        
        /**
         * Holds a strong reference to the activity until UserInfoManager delivers a result, then
         * repeats the cached-path decision with freshly fetched points.
         */
        override fun onSuccess(userInfo: UserInfoResp) {
            LoadingDialogUtils.dismiss()
            
            val userPoints = userInfo.points
            LogUtils.d("VestEightActivity", "获取到用户积分: $userPoints")
            
            if (userPoints >= requiredPoints) {
                LogUtils.d("VestEightActivity", "积分充足，继续下一步操作")
                // 积分充足，继续下一步操作
                activity.proceedWithImageValidation(module)
            } else {
                LogUtils.d("VestEightActivity", "积分不足")
                // 检查是否为免费版本
                if (!Const.isFree) {
                    // 正式版本，跳转到积分购买界面
                    val intent = Intent(activity, QZPointsBuyActivity::class.java)
                    intent.putExtra("points", userPoints)
                    activity.startActivity(intent)
                    LogUtils.d("VestEightActivity", "跳转到积分购买界面")
                } else {
                    // 免费版本，显示提示
                    ToastUtil.show(activity, "免费版本暂不支持积分功能")
                    LogUtils.d("VestEightActivity", "免费版本，积分购买功能已禁用")
                }
            }
        }
        
        override fun onError(code: Int, message: String) {
            LogUtils.e("VestEightActivity", "获取用户积分失败: $code, $message")
            LoadingDialogUtils.dismiss()
        }
    }
    /**
     * 处理图片验证流程
     */
    fun proceedWithImageValidation(module: SzkjModuleRespAPPVO) {
        // selectedImageUri must be set before this runs; every !! on it throws
        // NullPointerException otherwise.
        LogUtils.d(TAG, "=== 开始图片验证流程 ===")
        
        // 使用统一的图片路径获取接口
        var imagePath = permissionManager.getImagePath(this, selectedImageUri!!)
        LogUtils.d(TAG, "获取到的图片路径: $imagePath")
        
        if (imagePath.isNullOrEmpty()) {
            // 如果getImagePath返回空，尝试从URI获取路径
            LogUtils.w(TAG, "getImagePath返回空，尝试从URI获取路径")
            
            if (selectedImageUri!!.scheme == "file") {
                imagePath = selectedImageUri!!.path
                LogUtils.d(TAG, "从file scheme获取路径: $imagePath")
            } else if (selectedImageUri!!.scheme == "content") {
                // Any exception from path lookup or copying is only logged. imagePath then stays
                // null or empty, and the copy below gets another try.
                try {
                    imagePath = ImagePathAdapter.getUnifiedImagePath(this, selectedImageUri!!)
                    if (imagePath.isNullOrEmpty()) {
                        // 如果统一路径获取失败，创建临时文件
                        contentResolver.openInputStream(selectedImageUri!!)?.use { inputStream ->
                            val tempFile = File.createTempFile("temp_image_", ".jpg", cacheDir)
                            tempFile.outputStream().use { outputStream ->
                                inputStream.copyTo(outputStream)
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
        
        // 保存图片路径到全局变量
        selectedImagePath = imagePath
        // Null becomes "", so the later checks only need isEmpty().
        var finalImagePath = imagePath ?: ""
        
        // 如果仍然为空，尝试从selectedImagePath获取
        if (finalImagePath.isEmpty() && selectedImagePath?.isNotEmpty() == true) {
            finalImagePath = selectedImagePath!!
            LogUtils.d(TAG, "使用selectedImagePath: $finalImagePath")
        }
        
        // Reached for schemes other than file and content, or when the earlier lookups produced no
        // path. The bytes are copied into cacheDir with a .jpg suffix whatever the source format.
        // Nothing here deletes these temp files.
        if (finalImagePath.isEmpty()) {
            LogUtils.w(TAG, "无法直接获取图片路径，尝试从URI创建临时文件")
            try {
                contentResolver.openInputStream(selectedImageUri!!)?.use { inputStream ->
                    val tempFile = File.createTempFile("validation_image_", ".jpg", cacheDir)
                    tempFile.outputStream().use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                    val absolutePath = tempFile.absolutePath
                    finalImagePath = absolutePath
                    selectedImagePath = absolutePath
                    LogUtils.d(TAG, "创建临时文件用于验证: $absolutePath")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
            }
        }
        
        // Only the user is told. Neither creation mode starts without a non-empty path.
        if (finalImagePath.isEmpty()) {
            LogUtils.e(TAG, "无法获取图片路径，无法继续")
            ToastUtil.show(this, "无法获取图片路径，请重新选择图片")
            return
        }
        
        LogUtils.d(TAG, "开始制作，模板ID: ${module.id}, 图片路径: $finalImagePath")
        
        // 根据模板人脸数量判断制作模式
        val faceNum = module.faceNum ?: 0L
        // A null faceNum counts as 0 and selects local-file mode, which also receives the original
        // Uri.
        if (faceNum > 0L) {
            LogUtils.d(TAG, "模板有人脸，使用人脸库制作模式")
            // 模板有人脸，使用人脸库制作模式（包含人脸检测）
            detectFaceAndStartCreationWithFaceLibrary(module, finalImagePath)
        } else {
            LogUtils.d(TAG, "模板无人脸，使用本地文件制作模式")
            // 模板无人脸，使用本地文件制作模式
            validateAndProceedWithCreation(module, finalImagePath, selectedImageUri!!)
        }
    }
}
