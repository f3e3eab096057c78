/*
 * Builds the profile screen: user ID, avatar, phone, membership card, points, face gallery, and
 * entries for settings, legal pages and support. initView wires the listeners, shows placeholders
 * and starts the async loads from UserInfoManager and FaceLibraryManager. Those callbacks write
 * isVip, hasPoints, points and faceList, then redraw through updateVipCard, updatePointsCard and
 * updateFaceGallery, which post their work to the UI thread. Adding a face goes from the selection
 * dialog and a permission check to the camera or gallery, then onActivityResult, a size check,
 * face detection, an authorization dialog, upload, response parsing, addFace and a list refresh.
 * Logout calls the server, clears local state and restarts at the splash screen; Const.isFree
 * hides and blocks the membership and points features.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityMyProfileBinding
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.dialog.LogoutDialog
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.ui.dialog.RedeemCodeDialog
import com.zalberio.nfghddfg.utils.AppVersionUtils
import com.zalberio.nfghddfg.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.FaceDetectionUtil
import com.zalberio.nfghddfg.utils.FaceErrorHandler
import com.zalberio.nfghddfg.utils.FaceLibraryManager
import com.zalberio.nfghddfg.utils.FavoriteManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.utils.UserImgManager
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 个人中心界面
 * 显示用户信息、会员状态、人脸库管理、设置入口等
 */
class MFCMyProfileActivity : BaseActivity<ActivityMyProfileBinding>() {
    /**
     * Log tag for most messages here; the redeem-code methods log under the literal tag
     * "MineFragment" instead.
     */
    var TAG = "MyProfileActivity"

    // 用户信息管理器
    private val userInfoManager = UserInfoManager.getInstance()

    // 人脸库管理器
    private val faceLibraryManager = FaceLibraryManager.getInstance()

    // 用户图片管理器
    private val userImgManager = UserImgManager.getInstance()

    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    // 是否编辑模式
    private var isEdit = false

    // 会员状态
    private var isVip = false

    // 是否有积分
    private var hasPoints = false

    // 用户积分值
    private var points = 0

    // 兑换码弹窗引用
    private var redeemCodeDialog: RedeemCodeDialog? = null
    
    // 人脸列表数据
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    
    // 拍照文件
    private var currentPhotoFile: File? = null

    // 拍照/选择图片监听器
    private var photoActionListener: OnPhotoActionListener? = null

    /**
     * Inflates the generated binding for this layout; every view reached through binding in this
     * class comes from it.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityMyProfileBinding {
        return ActivityMyProfileBinding.inflate(inflater)
    }
    
    /**
     * Order matters: listeners and placeholders go in first, then the async loads start, then the
     * cards are drawn with the field defaults (isVip false, points 0). Until user info arrives,
     * the screen therefore shows the non-member state with 0 points.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化个人中心界面")
        
        // Registers the back, copy-ID and settings handlers before any data loads, so they work
        // while the ID still reads as loading.
        setupClickListeners()
        
        // 显示默认UI状态
        binding.tvId.text = "ID:加载中..."
        // Company name and licence text are fixed values from Const, not loaded from the server.
        binding.tvCompanyName.text = Const.companyName
        binding.tvIcpLicense.text = Const.icpLicense
        
        // 异步加载用户信息
        loadUserInfo()
        
        // 加载人脸列表
        loadFaceList()
        
        // 初始化刷新功能
        setupRefresh()
        
        // 初始化VIP卡片显示状态
        updateVipCard()
        
        // 初始化积分卡片显示状态
        updatePointsCard()
        
        // 更新会员和积分UI根据免费版本状态
        updateMembershipAndPointsVisibility()
        
        // 初始化人脸画廊
        updateFaceGallery()
        
        // 设置FaceGalleryView的编辑状态回调
        binding.faceGallery.setOnDeleteClickListener { editStatus ->
            isEdit = editStatus
            // The gallery reports its edit toggle here; the flag is stored and the gallery is
            // redrawn from the current faceList.
            updateFaceGallery() // 更新UI
        }
        
        // 设置兑换码点击事件
        ClickUtils.setOnClickListener(binding.itemRedeemCode) {
            // 显示兑换码弹窗
            showRedeemCodeDialog()
        }
        
        // 设置FaceGalleryView的删除回调
        binding.faceGallery.setOnFaceDeleteListener { position ->
            LogUtils.d(TAG, "收到删除事件，位置: $position")
            // 处理人脸删除
            handleFaceDelete(position)
        }
        
        // 设置拍照按钮点击事件
        ClickUtils.setOnClickListener(binding.faceGallery.ivCamera) {
            // 显示拍照/选择图片弹窗
            showPhotoSelectionDialog()
        }
        
        // 设置空列表拍照按钮点击事件
        ClickUtils.setOnClickListener(binding.faceGallery.tvEmptyFace) {
            // 显示拍照/选择图片弹窗
            showPhotoSelectionDialog()
        }
        
        // 设置积分详情按钮点击事件
        ClickUtils.setOnClickListener(binding.btnPointsDetail) {
            // 检查是否为免费版本
            if (!Const.isFree) {
                // 跳转到积分详情页面
                val intent = Intent(this@MFCMyProfileActivity, MFCPointsDetailActivity::class.java)
                // Passes the last loaded points value; if user info has not returned yet or
                // failed, this is 0.
                intent.putExtra("points", points)
                startActivity(intent)
                LogUtils.d(TAG, "用户点击积分详情按钮，跳转到积分详情页面，携带points=$points")
            } else {
                // In the free build the tap only logs, and updateMembershipAndPointsVisibility
                // also hides btnPointsDetail.
                LogUtils.d(TAG, "免费版本，积分详情功能已禁用")
            }
        }

        // 设置积分购买按钮点击事件
        ClickUtils.setOnClickListener(binding.btnPointsBuy) {
            // Same isFree gate as the detail button, and it passes the same cached points value to
            // the purchase screen.
            if (!Const.isFree) {
                // 跳转到积分购买页面
                val intent = Intent(this@MFCMyProfileActivity, MFCPointsBuyActivity::class.java)
                intent.putExtra("points", points)
                startActivity(intent)
                LogUtils.d(TAG, "用户点击积分购买按钮，跳转到购买页，携带points=$points")
            } else {
                LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
            }
        }

        // 设置我的收藏点击事件
        ClickUtils.setOnClickListener(binding.itemFavorite) {
            // Favorites, privacy and agreement entries open their screens with no isFree check and
            // no extras.
            val intent = Intent(this, MFCFavoriteActivity::class.java)
            startActivity(intent)
        }
        
        // 设置隐私政策点击事件
        ClickUtils.setOnClickListener(binding.itemPrivacy) {
            val intent = Intent(this, MFCPrivacyPolicyActivity::class.java)
            startActivity(intent)
        }

        // 设置用户协议点击事件
        ClickUtils.setOnClickListener(binding.itemAgreement) {
            val intent = Intent(this, MFCUserAgreementActivity::class.java)
            startActivity(intent)
        }

        // 设置举报投诉点击事件
        ClickUtils.setOnClickListener(binding.itemContact) {
            try {
                LogUtils.d(TAG, "用户点击举报投诉")
                // The report entry and the contact entry open the same customer-service activity;
                // only this one adds pageType "2" to select the report page.
                val intent = Intent(this@MFCMyProfileActivity, MFCCustomerServiceActivity::class.java)
                intent.putExtra("pageType", "2") // 传递页面类型参数：2=举报页面
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e(TAG, "打开举报投诉页面失败", e)
            }
        }

        // 设置联系客服点击事件
        ClickUtils.setOnClickListener(binding.itemContact2) {
            try {
                LogUtils.d(TAG, "用户点击联系客服")
                // No pageType extra here, so the customer-service screen opens in its default
                // mode.
                val intent = Intent(this@MFCMyProfileActivity, MFCCustomerServiceActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e(TAG, "打开客服页面失败", e)
            }
        }

        // 设置手机号绑定区域点击事件
        ClickUtils.setOnClickListener(binding.itemBindLayout) {
            // Binding state is asked of UserInfoManager on each tap rather than read from a field,
            // so a bind done on another screen counts as soon as the manager knows it.
            if (userInfoManager.hasPhoneNumber()) {
                ToastUtil.show(this, "您已绑定手机号")
            } else {
                try {
                    LogUtils.d(TAG, "用户点击手机号绑定区域，跳转到绑定页面")
                    val intent = Intent(this@MFCMyProfileActivity, MFCPhoneBindingActivity::class.java)
                    // The from_mine extra is set to true for every launch from this entry.
                    intent.putExtra("from_mine", true)
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "跳转手机号绑定页面失败", e)
                }
            }
        }

        // 显示版本号
        binding.tvVersion.text = AppVersionUtils.getVersionName(this@MFCMyProfileActivity)
        binding.itemVersion.setOnClickListener {
        }
    }
    
    /**
     * 显示兑换码弹窗
     */
    private fun showRedeemCodeDialog() {
        // The new dialog is kept in a field so the submit lambda can hand it to redeemMembership
        // for its loading and dismiss calls. Each call replaces the reference, and the close
        // lambda clears it.
        redeemCodeDialog = RedeemCodeDialog(
            this,
            { code ->
                // 处理兑换码提交
                redeemCodeDialog?.let { dialog ->
                    redeemMembership(code, dialog)
                }
            },
            {
                // Closing the dialog without submitting only logs and drops the stored reference.
                LogUtils.d("MineFragment", "用户关闭兑换码弹窗")
                redeemCodeDialog = null
            }
        )
        redeemCodeDialog?.show()
    }
    
    /**
     * 兑换会员
     */
    private fun redeemMembership(code: String, dialog: RedeemCodeDialog) {
        // Puts the dialog into its loading state and then calls the redeem endpoint. Both outcomes
        // dismiss it and clear the field. Only success refreshes user info, which runs
        // updateUserInfo again so the VIP card picks up the new membership.
        LogUtils.d("MineFragment", "开始兑换会员，兑换码: $code")
        
        // 设置为加载状态
        dialog.showLoading()
        
        // 调用接口兑换会员
        PublicRepository().redeemCode(code, object : BaseRepository.OnResponseListener<Boolean> {
            // The Boolean payload is not checked; any success callback counts as a completed
            // redemption.
            override fun onSuccess(data: Boolean?) {
                LogUtils.d("MineFragment", "兑换会员成功")
                dialog.dismiss()
                redeemCodeDialog = null
                ToastUtil.show(this@MFCMyProfileActivity, "兑换成功")
                // 兑换成功后刷新用户信息
                refreshUserInfo()
            }

            // The server message goes straight into the toast, so its wording reaches the user as
            // sent.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineFragment", "兑换会员失败: $errorMsg")
                dialog.dismiss()
                redeemCodeDialog = null
                ToastUtil.show(this@MFCMyProfileActivity, "兑换失败：$errorMsg")
            }
        })
    }
    
    /**
     * 设置点击事件
     */
    private fun setupClickListeners() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // Back only finishes this activity; no result is set for the caller.
            LogUtils.d(TAG, "点击返回按钮")
            finish()
        }
        
        // 编辑按钮 - 复制ID
        ClickUtils.setOnClickListener(binding.ivEdit) {
            // A null user ID (info not loaded or load failed) copies the literal "未知" placeholder
            // instead of an ID.
            val userId = userInfoManager.getUserId()
            val userIdStr = userId?.toString() ?: "未知"
            
            // 复制ID到剪贴板
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is null; only the text is put on the clipboard.
            val clip = ClipData.newPlainText(null, userIdStr)
            clipboard.setPrimaryClip(clip)
            
            // 显示提示
            ToastUtil.show(this, "已复制ID")
            LogUtils.d(TAG, "已复制ID: $userIdStr")
        }
        
        // 设置按钮 - 退出登录
        ClickUtils.setOnClickListener(binding.ivSetting) {
            // The settings icon opens the logout/account-cancellation confirmation rather than a
            // settings screen.
            showLogoutDialog()
        }
    }
    
    /**
     * 更新VIP卡片显示状态
     */
    private fun updateVipCard() {
        // Redraws the membership card from the isVip, hasPoints and points fields. The expiry date
        // comes from UserInfoManager's cached info rather than from an argument, so updateUserInfo
        // must set the fields first. Each call also replaces the action listener, and that
        // listener reads isVip when tapped, so the latest state applies.
        val userInfo = userInfoManager.getCachedUserInfo()
        var formattedEndTime = ""
        
        // 格式化结束时间
        val endTime = userInfo?.endTime
        if (endTime != null) {
            // A numeric string is formatted as a date and anything else is shown as-is (see
            // formatEndTime).
            formattedEndTime = formatEndTime(endTime)
        }
        
        // 设置会员状态
        binding.vipCard.setVipStatus(isVip, formattedEndTime, hasPoints, points)
        
        // 根据会员状态更新UI
        if (isVip) {
            // 会员状态：使用"我的会员"文案
            binding.vipCard.tvVipStatus.text = "我的会员"
            // With no cached end time this line reads "会员有效期至 " followed by an empty date.
            binding.vipCard.tvVipDesc.text = "会员有效期至 $formattedEndTime"
            binding.vipCard.tvVipAction.visibility = View.GONE
            LogUtils.d(TAG, "用户是会员，隐藏续费按钮")
        } else {
            // 非会员状态：使用"开通会员"文案
            binding.vipCard.tvVipStatus.text = "开通会员"
            binding.vipCard.tvVipDesc.text = "开通会员获得更多权益"
            binding.vipCard.tvVipAction.text = "立刻开通"
            binding.vipCard.tvVipAction.visibility = View.VISIBLE
            LogUtils.d(TAG, "用户不是会员，显示开通按钮")
        }
        
        // 设置开通按钮点击事件
        binding.vipCard.setOnActionClickListener {
            // 检查用户是否已经是会员
            if (isVip) {
                // A member tapping the action button gets only a toast; the membership purchase
                // screen is never opened for members.
                LogUtils.d(TAG, "用户已经是会员，不显示会员购买入口")
                ToastUtil.show(this@MFCMyProfileActivity, "您已经是会员了")
                return@setOnActionClickListener
            }
            
            // 免费版本不显示会员购买入口
            if (!Const.isFree) {
                // 非免费版本才显示会员购买入口
                try {
                    LogUtils.d(TAG, "点击VIP卡片，当前会员状态: $isVip")
                    
                    // Reached only for non-members in the non-free build; a failed launch is
                    // logged and otherwise ignored.
                    val intent = Intent(this@MFCMyProfileActivity, MembershipActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "跳转到会员界面失败: " + e.message)
                }
            } else {
                LogUtils.d(TAG, "免费版本，会员功能已禁用")
            }
        }
    }
    
    /**
     * 格式化到期时间
     * @param endTime 时间戳或日期字符串
     * @return 格式化后的日期字符串
     */
    private fun formatEndTime(endTime: String): String {
        // Treats the string as milliseconds since the epoch and formats it as yyyy-MM-dd in the
        // device time zone and locale. If toLong throws (an already formatted date, text, or empty
        // string), the input is returned unchanged, so the card never shows an exception.
        return try {
            // 尝试将字符串转换为Long类型的时间戳
            val timestamp = endTime.toLong()
            // 将时间戳转换为日期字符串
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.timeZone = TimeZone.getDefault()
            sdf.format(Date(timestamp))
        } catch (e: Exception) {
            // 如果转换失败，直接使用原字符串
            endTime
        }
    }
    
    /**
     * 更新积分卡片显示状态
     */
    private fun updatePointsCard() {
        // Shows the cached points field only; it does not read user info itself, so call it after
        // points has been set.
        try {
            // 使用缓存的积分值更新显示
            binding.tvPointsAmount.text = points.toString()
            LogUtils.d(TAG, "更新积分显示: $points")
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新积分卡片时出错: " + e.message)
        }
    }
    
    /**
     * 更新会员和积分UI根据免费版本状态
     */
    private fun updateMembershipAndPointsVisibility() {
        try {
            // The free build hides the VIP card, the points card and the points detail button. The
            // click handlers also check isFree, so a tap still does nothing if one of these views
            // is shown again elsewhere.
            if (Const.isFree) {
                // 免费版本：隐藏会员和积分相关UI
                binding.vipCard.visibility = View.GONE
                binding.llPointsCard.visibility = View.GONE
                binding.btnPointsDetail.visibility = View.GONE
                LogUtils.d(TAG, "免费版本：隐藏会员和积分相关UI")
            } else {
                // 付费版本：显示会员和积分相关UI
                binding.vipCard.visibility = View.VISIBLE
                binding.llPointsCard.visibility = View.VISIBLE
                binding.btnPointsDetail.visibility = View.VISIBLE
                LogUtils.d(TAG, "付费版本：显示会员和积分相关UI")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新会员和积分UI显示时出错: " + e.message)
        }
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        // Only the token length is logged, so the token value stays out of the log.
        LogUtils.d(TAG, "开始加载用户信息")
        // Reads the token once for logging; the user info request below does not take it from
        // here.
        LogUtils.d(TAG, "当前Token: 长度=${TokenManager.getUserAccessToken().length}")
        
        // 使用UserInfoManager获取用户信息
        userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
            // updateUserInfo wraps its work in runOnUiThread, so this works on whichever thread
            // delivers the callback.
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d(TAG, "获取用户信息成功: ${userInfo.nickname}")
                LogUtils.d(TAG, "用户ID: ${userInfo.id}")
                LogUtils.d(TAG, "会员状态: ${userInfo.status}")
                updateUserInfo(userInfo)
            }

            // On failure the ID shows "未知" and the cards fall back to non-member with 0 points;
            // the avatar and phone views stay unchanged.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取用户信息失败: $errorMsg")
                // 获取用户信息失败，显示默认信息
                showDefaultUserInfo()
            }
        })
    }

    /**
     * 更新用户信息显示
     */
    private fun updateUserInfo(userInfo: SzkjUserRespAPPVO) {
        // Copies server state into the fields and views on the UI thread. A non-empty avatar URL
        // is loaded as a circle; otherwise the bundled default drawable is used. isVip comes from
        // isActiveMember(), and hasPoints is true only for points above 0. For example points =
        // 1500 gives hasPoints true and points 1500, and a null value gives false and 0. The
        // fields are set before updateVipCard and updatePointsCard because both read them.
        runOnUiThread {
            try {
                // 更新头像
                if (userInfo.avatar != null && userInfo.avatar!!.isNotEmpty()) {
                    GlideUtil.loadCircle(this@MFCMyProfileActivity, userInfo.avatar!!, binding.ivAvatar)
                    LogUtils.d(TAG, "更新头像: ${userInfo.avatar}")
                } else {
                    // 使用默认头像
                    GlideUtil.loadCircle(this@MFCMyProfileActivity, R.drawable.ic_avatar_cute_vest, binding.ivAvatar)
                    LogUtils.d(TAG, "使用默认头像")
                }
                
                // 更新ID
                val userIdStr = userInfo.id?.toString() ?: "未知"
                binding.tvId.text = "ID:$userIdStr"
                LogUtils.d(TAG, "更新用户ID: $userIdStr")
                
                // 更新会员状态
                isVip = userInfo.isActiveMember()
                
                // 更新积分状态和数量
                hasPoints = userInfo.points != null && userInfo.points!! > 0
                points = userInfo.points ?: 0
                
                // 更新UI
                updateVipCard()
                updatePointsCard()
                
                // 更新手机号显示
                val phoneNumber = userInfo.tel ?: ""
                // A null or empty tel both show "未绑定"; the bind entry's own check asks
                // UserInfoManager instead of reading this text.
                if (phoneNumber.isNotEmpty()) {
                    binding.itemPhone.setText(phoneNumber)
                    LogUtils.d(TAG, "更新手机号显示: $phoneNumber")
                } else {
                    binding.itemPhone.setText("未绑定")
                    LogUtils.d(TAG, "手机号未绑定")
                }
                
                LogUtils.d(TAG, "用户信息更新完成: 会员状态=$isVip, 积分=$points")
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "更新用户信息时出错: " + e.message)
            }
        }
    }

    /**
     * 显示默认用户信息
     */
    private fun showDefaultUserInfo() {
        // Resets only the ID text and the membership/points fields. The avatar and phone rows keep
        // whatever they showed before.
        runOnUiThread {
            try {
                binding.tvId.text = "ID:未知"
                
                // 设置默认状态
                isVip = false
                hasPoints = false
                points = 0
                updateVipCard()
                updatePointsCard()
                
                LogUtils.d(TAG, "显示默认用户信息")
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "显示默认用户信息时出错: " + e.message)
            }
        }
    }

    /**
     * 初始化刷新功能
     */
    private fun setupRefresh() {
        // Long-pressing the avatar forces a server refresh. Returning true consumes the event, so
        // no click handler on the avatar also fires.
        binding.ivAvatar.setOnLongClickListener {
            // 长按头像刷新用户信息
            refreshUserInfo()
            true
        }
    }
    
    /**
     * 刷新用户信息
     */
    fun refreshUserInfo() {
        // Called after a successful redemption and by the avatar long-press. Unlike loadUserInfo,
        // a failure here is only logged, and the screen keeps its previous values rather than
        // resetting.
        LogUtils.d(TAG, "开始刷新用户信息")
        
        // 使用UserInfoManager强制刷新用户信息
        userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d(TAG, "刷新用户信息成功: ${userInfo.nickname}")
                updateUserInfo(userInfo)
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "刷新用户信息失败: $errorMsg")
            }
        })
    }
    
    /**
     * 加载人脸列表
     */
    private fun loadFaceList() {
        LogUtils.d(TAG, "开始加载人脸库列表")
        
        // On error the list is replaced with an empty one and the gallery shows its empty state.
        // refreshFaceList does the opposite and keeps the current list on error.
        faceLibraryManager.getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(newFaceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d(TAG, "获取人脸库列表成功，数量: ${newFaceList.size}")
                LogUtils.d(TAG, "人脸库数据: $newFaceList")
                // 先更新本地数据
                faceList = newFaceList
                // 再更新UI显示
                updateFaceGallery()
            }

            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                // 设置空的人脸库列表
                faceList = ArrayList()
                LogUtils.d(TAG, "设置空的人脸库列表")
                // 更新UI显示空状态
                updateFaceGallery()
            }
        })
    }
    
    /**
     * 刷新人脸列表（删除或添加后调用）
     */
    private fun refreshFaceList() {
        LogUtils.d(TAG, "开始刷新人脸库列表")
        LogUtils.d(TAG, "刷新前faceList大小: ${faceList.size}")
        
        // Used after a delete or add so the gallery matches the server. faceList is replaced only
        // on success; a failed refresh leaves the locally edited list on screen.
        faceLibraryManager.refreshFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(newFaceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d(TAG, "=== 刷新人脸库列表成功 ===")
                LogUtils.d(TAG, "旧faceList大小: ${faceList.size}")
                LogUtils.d(TAG, "新faceList大小: ${newFaceList.size}")
                LogUtils.d(TAG, "新faceList详细内容:")
                newFaceList.forEachIndexed { index, item ->
                    LogUtils.d(TAG, "  [$index] id=${item.id}, url=${item.url}")
                }
                
                // 先更新本地数据
                faceList = newFaceList
                LogUtils.d(TAG, "faceList已更新，开始更新UI")
                // 再更新UI显示
                updateFaceGallery()
                LogUtils.d(TAG, "=== 刷新人脸库列表完成 ===")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "刷新人脸库列表失败: $errorMsg")
            }
        })
    }
    
    /**
     * 更新人脸画廊显示
     */
    private fun updateFaceGallery() {
        // Always renders the current faceList field on the UI thread, so callers update the field
        // first and then call this. requestLayout and invalidate follow setFaceList so the gallery
        // is re-measured and redrawn even if the view does not do so itself.
        runOnUiThread {
            try {
                // 检查binding是否为null
                if (binding == null) {
                    LogUtils.w(TAG, "updateFaceGallery: binding为null，跳过更新")
                    return@runOnUiThread
                }
                
                LogUtils.d(TAG, "updateFaceGallery被调用，faceList大小: ${faceList.size}")
                LogUtils.d(TAG, "faceList内容: $faceList")
                
                // 使用FaceGalleryView显示人脸列表
                binding.faceGallery.setFaceList(faceList)
                // 强制刷新界面
                binding.faceGallery.requestLayout()
                binding.faceGallery.invalidate()
                
                LogUtils.d(TAG, "FaceGalleryView.setFaceList调用完成，传递了${faceList.size}个人脸，已强制刷新UI")
            } catch (e: Exception) {
                LogUtils.e(TAG, "更新人脸库显示时出错: " + e.message)
                e.printStackTrace()
            }
        }
    }
    
    /**
     * 显示退出登录确认弹窗
     */
    private fun showLogoutDialog() {
        // 按用户状态计算的弹窗样式
        val statusLogoutType = when {
            // Membership wins over points. A non-member needs more than 1000 points for the
            // vertical list: 1000 points gives THREE_ITEMS, 1001 gives VERTICAL_LIST, and a member
            // with any points gives FOUR_ITEMS.
            isVip -> LogoutDialog.LogoutType.FOUR_ITEMS
            points > 1000 -> LogoutDialog.LogoutType.VERTICAL_LIST
            else -> LogoutDialog.LogoutType.THREE_ITEMS
        }
        val logoutDialog = LogoutDialog(this, statusLogoutType)
        logoutDialog.setOnLogoutDialogClickListener(object : LogoutDialog.OnLogoutDialogClickListener {
            // Cancelling only shows a toast; nothing is cleared and no request is sent.
            override fun onCancelClick() {
                // 用户点击取消，提示已取消
                ToastUtil.show(this@MFCMyProfileActivity, "已取消注销")
            }

            override fun onConfirmClick() {
                performLogout()
            }
        })
        logoutDialog.show()
    }
    
    /**
     * 执行退出登录
     */
    private fun performLogout() {
        // The toast appears before the request. Local data is cleared only on a success callback;
        // on error the user stays signed in with all caches intact.
        ToastUtil.show(this, "正在注销账户...")
        
        // 使用 PublicRepository 调用注销接口
        PublicRepository().logout(object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "注销成功")
                ToastUtil.show(this@MFCMyProfileActivity, "账户已注销")
                
                // 清除所有用户相关数据
                clearAllUserData()
                
                // 跳转到启动页面
                val intent = Intent(this@MFCMyProfileActivity, MFCSplashActivity::class.java)
                // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so
                // back cannot return to a signed-in screen. finish() then closes this one
                // explicitly.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "注销失败: $errorMsg")
                ToastUtil.show(this@MFCMyProfileActivity, "注销失败：$errorMsg")
            }
        })
    }
    
    /**
     * 清除所有用户相关数据
     */
    private fun clearAllUserData() {
        // Clears the in-memory caches first, then tokens, favorites, preferences and cache
        // directories. It runs before the splash screen starts, so that screen finds no cached
        // user or token.
        LogUtils.d(TAG, "开始清除所有用户数据")
        
        // 1. 清除UserInfoManager中的缓存数据
        userInfoManager.clearCachedUserInfo()
        
        // 2. 清除FaceLibraryManager中的缓存数据
        faceLibraryManager.clearCachedFaceList()
        
        // 3. 清除TokenManager中的所有Token数据
        TokenManager.clearAll()
        
        // 4. 清除FavoriteManager中的收藏数据
        FavoriteManager.getInstance().clearAllFavorites()
        
        // 5. 清除SharedPreferences中的所有用户相关数据
        clearSharedPreferencesData()
        
        // 6. 清除其他可能的缓存数据
        clearOtherCachedData()
        
        LogUtils.d(TAG, "所有用户数据已清除")
    }
    
    /**
     * 清除SharedPreferences中的用户相关数据
     */
    private fun clearSharedPreferencesData() {
        try {
            // 清除可能存储用户数据的SharedPreferences
            val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove("user_id")
            editor.remove("user_nickname")
            editor.remove("user_avatar")
            editor.remove("user_status")
            editor.remove("user_points")
            editor.remove("last_login_time")
            editor.remove("user_settings")
            editor.apply() // 异步提交
            LogUtils.d(TAG, "SharedPreferences用户数据已清除")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清除SharedPreferences失败: ${e.message}")
        }
    }
    
    /**
     * 清除其他可能的缓存数据
     */
    private fun clearOtherCachedData() {
        try {
            // 清除应用缓存目录
            val cacheDir = cacheDir
            if (cacheDir.exists()) {
                deleteDirectory(cacheDir)
                LogUtils.d(TAG, "应用缓存目录已清除")
            }
            
            // 清除外部缓存目录
            val externalCacheDir = externalCacheDir
            if (externalCacheDir != null && externalCacheDir.exists()) {
                deleteDirectory(externalCacheDir)
                LogUtils.d(TAG, "外部缓存目录已清除")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "清除缓存目录失败: ${e.message}")
        }
    }
    
    /**
     * 删除目录及其内容
     */
    private fun deleteDirectory(directory: File) {
        // Deletes depth-first: children go before their parent, because File.delete() fails on a
        // non-empty directory. A null listFiles() result (I/O error or no access) skips the
        // children. Each delete's return value is ignored, so a failure leaves that entry behind
        // silently.
        if (directory.isDirectory) {
            val children = directory.listFiles()
            if (children != null) {
                for (child in children) {
                    deleteDirectory(child)
                }
            }
        }
        directory.delete()
    }
    
    /**
     * 处理人脸删除事件
     */
    private fun handleFaceDelete(position: Int) {
        // The item is fetched from the gallery by the position it reported rather than indexed
        // into faceList, so both sides use the same item. A null item or a null ID stops with a
        // toast before any confirmation appears.
        LogUtils.d(TAG, "开始处理人脸删除，位置: $position")
        
        // 通过FaceGalleryView获取对应位置的人脸数据
        val faceItem = binding.faceGallery.getFaceItem(position)
        if (faceItem == null) {
            LogUtils.e(TAG, "无法获取位置${position} 的人脸数据")
            ToastUtil.show(this, "无法获取人脸数据")
            return
        }
        
        val faceId = faceItem.id
        if (faceId == null) {
            LogUtils.e(TAG, "人脸ID为空")
            ToastUtil.show(this, "人脸ID无效")
            return
        }
        
        LogUtils.d(TAG, "准备删除人脸，ID: $faceId, URL: ${faceItem.url}")
        
        // 先弹出确认对话框，用户确认后再删除
        userImgManager.deleteFaceWithConfirm(this, faceId) {
            LogUtils.d(TAG, "删除人脸成功: $faceId")
            
            // 先更新本地数据，移除已删除的项
            val currentList = faceList.toMutableList()
            // Removes only the first entry with the deleted ID and rebuilds faceList as a new
            // list. If none matches (the list has already changed), nothing is removed here and
            // the refresh below resynchronises.
            val index = currentList.indexOfFirst { it.id == faceId }
            if (index != -1) {
                currentList.removeAt(index)
                faceList = currentList
                LogUtils.d(TAG, "从本地列表中移除人脸，剩余数量: ${faceList.size}")
            }
            
            // 删除成功后退出删除模式
            binding.faceGallery.setDeleteMode(false)
            LogUtils.d(TAG, "删除成功后退出删除模式")
            
            // 更新UI显示
            updateFaceGallery()
            
            // 重新获取列表以确保数据一致性
            refreshFaceList()
        }
    }
    
    /**
     * 显示拍照/选择图片弹窗
     */
    private fun showPhotoSelectionDialog() {
        // The dialog's "start create" callback is routed to the gallery picker; its permission
        // callbacks go to the same request methods that the take and pick handlers use.
        val photoSelectionDialog = PhotoSelectionDialog(this, PhotoSelectionDialog.STYLE_NORMAL)
        photoSelectionDialog.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                // 处理拍照
                handleTakePhoto()
            }

            override fun onStartCreate() {
                // 处理选择图片
                handlePickImage()
            }

            override fun onRequestCameraPermission() {
                // 请求相机权限
                requestCameraPermission()
            }

            override fun onRequestStoragePermission() {
                // 请求存储权限
                requestStoragePermission()
            }
        })
        photoSelectionDialog.show()
    }
    
    /**
     * 设置拍照/选择图片监听器
     */
    fun setOnPhotoActionListener(listener: OnPhotoActionListener) {
        this.photoActionListener = listener
    }

    /**
     * 处理拍照
     */
    fun handleTakePhoto() {
        // 检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            // Without camera permission this asks for it and returns. The grant callback calls
            // handleTakePhoto again, so the flow resumes on its own.
            requestCameraPermission()
            return
        }

        try {
            // 创建图片文件
            val photoFile = permissionManager.createImageFile(this)
            // Stored before the camera starts because onActivityResult gets no file from the
            // camera; it reads this field to find the photo.
            currentPhotoFile = photoFile

            // 打开相机
            val cameraIntent = permissionManager.openCamera(this, photoFile)
            if (cameraIntent != null) {
                // The request code must match the REQUEST_TAKE_PHOTO branch in onActivityResult,
                // or the photo is never processed.
                startActivityForResult(cameraIntent, XPermissionManager.REQUEST_TAKE_PHOTO) // 使用特定的请求码
            } else {
                ToastUtil.show(this, "无法打开相机")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "拍照失败: " + e.message)
            ToastUtil.show(this, "拍照失败: " + e.message)
        }
    }

    /**
     * 处理选择图片
     */
    fun handlePickImage() {
        // 检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            // Same pattern as the camera: request, and on full grant the callback re-enters this
            // method.
            requestStoragePermission()
            return
        }

        try {
            // 打开相册
            val galleryIntent = permissionManager.openGallery(this)
            // The result arrives in onActivityResult under REQUEST_PICK_IMAGE with the chosen Uri
            // in data.data.
            startActivityForResult(galleryIntent, XPermissionManager.REQUEST_PICK_IMAGE) // 使用特定的请求码
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相册失败: " + e.message)
            ToastUtil.show(this, "打开相册失败: " + e.message)
        }
    }

    /**
     * 请求相机权限
     */
    private fun requestCameraPermission() {
        permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                // Continues to the camera only when allGranted is true. A partial grant does
                // nothing: no retry and no toast.
                if (allGranted) {
                    ToastUtil.show(this@MFCMyProfileActivity, "相机权限已获取")
                    // 权限获取成功后，自动调用拍照
                    handleTakePhoto()
                }
            }

            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                // The same toast is shown whether or not the user chose not to be asked again, and
                // no settings redirect follows.
                ToastUtil.show(this@MFCMyProfileActivity, "需要相机权限才能拍照")
            }
        })
    }

    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                // Continues to the picker only on a full grant, mirroring the camera request.
                if (allGranted) {
                    ToastUtil.show(this@MFCMyProfileActivity, "存储权限已获取")
                    // 权限获取成功后，自动调用选择图片
                    handlePickImage()
                }
            }

            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                ToastUtil.show(this@MFCMyProfileActivity, "需要存储权限才能选择图片")
            }
        })
    }

    /**
     * 处理图片上传并添加到人脸库
     */
    private fun handleImageUploadAndAddFace(imageUri: Uri) {
        // 首先检验图片尺寸是否合规
        validateImageBeforeUpload(imageUri)
    }

    /**
     * 在上传图片前验证图片尺寸（使用OPPOXFind规则）
     */
    private fun validateImageBeforeUpload(imageUri: Uri) {
        // Gallery-image path with two stages. The size check returns at once, and a failure shows
        // an error dialog and stops. Face detection reports through a callback: success opens the
        // authorization dialog, whose first and third callbacks both start the upload while the
        // second only logs. Detection failures go to FaceErrorHandler, whose retry actions
        // re-enter the camera or picker flow.
        LogUtils.d(TAG, "=== 开始图片验证（尺寸检查 + 人脸检测） ===")
        
        // 首先验证图片尺寸
        val validationResult = OPPOXFindImageValidator.validateImage(this, imageUri)
        if (!validationResult.isValid) {
            // 尺寸验证失败，显示错误提示对话框
            LogUtils.e(TAG, "图片验证失败: " + validationResult.message)
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        
        LogUtils.d(TAG, "✓ 图片尺寸验证通过，开始人脸检测...")
        
        // 尺寸验证通过后，进行人脸检测
        FaceDetectionUtil.detectFaceInImage(this, imageUri, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d(TAG, "人脸检测结果: $result, 消息: $message")
                
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    LogUtils.d(TAG, "✓ 人脸检测通过，显示授权确认弹窗")
                    // 人脸检测通过，显示授权确认对话框
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        this@MFCMyProfileActivity,
                        { proceedWithImageUpload(imageUri) },
                        { LogUtils.d(TAG, "用户取消授权") },
                        { proceedWithImageUpload(imageUri) }
                    )
                } else {
                    LogUtils.e(TAG, "❌ 人脸检测失败: $result")
                    // 人脸检测失败，使用统一的错误处理器
                    FaceErrorHandler.handleDetectionError(
                        this@MFCMyProfileActivity, 
                        result, 
                        message,
                        object : FaceErrorHandler.ErrorActionListener {
                            override fun onTakePhoto() {
                                handleTakePhoto()
                            }

                            override fun onPickImage() {
                                handlePickImage()
                            }
                        }
                    )
                }
            }
        })
    }
    
    /**
     * 显示图片验证错误提示对话框
     */
    private fun showImageValidationErrorDialog(errorMessage: String) {
        // The first matching phrase wins, and only "尺寸过小" selects IMAGE_TOO_SMALL. Every other
        // message, matched or not, becomes IMAGE_VALIDATION_ERROR. The full message text is still
        // shown in the dialog.
        LogUtils.d(TAG, "显示图片验证错误对话框: " + errorMessage)
        
        // 根据错误信息判断错误类型
        val errorType = when {
            errorMessage.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            errorMessage.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        val errorDialog = ErrorDialog(this, errorType, errorMessage)
        // The listener gets both the dialog and this activity, so a button choice can close the
        // dialog and act on this screen.
        errorDialog.setOnErrorDialogClickListener(ImageValidationErrorClickListener(errorDialog, this))
        errorDialog.show()
    }

    /**
     * 确认后继续上传图片
     */
    fun proceedWithImageUpload(imageUri: Uri?) {
        // 显示上传中的提示
        ToastUtil.show(this, "正在上传图片...")
        
        // 上传图片到服务器
        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            // Progress is only logged; no progress view on this screen is updated.
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "图片上传进度: $progress%")
            }

            // The success argument is the raw response body, not yet a URL. It is parsed first,
            // and the same URL is passed as both arguments of addFace.
            override fun onSuccess(imageUrl: String) {
                LogUtils.d(TAG, "图片上传响应: $imageUrl")
                
                // 解析图片URL
                val realImageUrl = parseImageUrlFromResponse(imageUrl)
                
                if (realImageUrl.isNotEmpty()) {
                    addFace(realImageUrl, realImageUrl)
                } else {
                    // 图片URL为空，可能服务器返回了错误信息或解析失败
                    // 错误弹窗已经在parseImageUrlFromResponse中显示，这里只需要记录日志
                    LogUtils.d(TAG, "图片URL为空，可能服务器返回错误或解析失败")
                }
            }

            // The failure text from the upload manager is shown as-is in the toast.
            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传失败: $error")
                // 上传失败，显示错误
                ToastUtil.show(this@MFCMyProfileActivity, "图片上传失败: " + error)
            }
        })
    }

    /**
     * 从上传响应中解析图片URL
     */
    private fun parseImageUrlFromResponse(response: String): String {
        try {
            LogUtils.d(TAG, "开始解析上传响应: $response")
            
            // 尝试解析JSON格式的响应
            val jsonObject = JSONObject(response)
            
            // 检查响应状态码
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 根据状态码判断是否成功
            if (code == 0 || code == 200) {
                LogUtils.d(TAG, "服务器返回成功，code: $code")
                // 成功响应，检查data字段
                if (data.isNotEmpty() && isValidImageUrl(data)) {
                    LogUtils.d(TAG, "提取到有效的图片URL: $data")
                    return data
                } else {
                    LogUtils.e(TAG, "成功响应但data字段无效: $data")
                    return ""
                }
            } else {
                // 失败响应，处理错误
                LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                
                // 使用统一的错误处理器
                FaceErrorHandler.handleError(this, response, object : FaceErrorHandler.ErrorActionListener {
                    override fun onTakePhoto() {
                        handleTakePhoto()
                    }
                    
                    override fun onPickImage() {
                        handlePickImage()
                    }
                })
                return ""
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: " + e.message)
            
            // 如果JSON解析失败，检查响应是否直接是URL
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                return response
            } else {
                // JSON解析失败且不是有效URL，可能是错误信息
                LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
                return ""
            }
        }
    }

    /**
     * 检查URL是否有效
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否包含错误代码
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        
        // 检查是否是有效的URL格式
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }

    /**
     * 添加人脸
     */
    private fun addFace(oldUrl: String, url: String) {
        // Registers the uploaded image with the user's face library. Success refreshes the list
        // from the server, so the new face appears once the refresh returns. Errors go to
        // FaceErrorHandler with actions that restart the camera or picker flow.
        ToastUtil.show(this, "正在添加人脸...")
        LogUtils.d(TAG, "开始添加人脸，oldUrl: $oldUrl, url: $url")
        
        userImgManager.addUserImg(oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d(TAG, "添加人脸成功")
                // 添加成功后刷新人脸列表
                refreshFaceList()
                ToastUtil.show(this@MFCMyProfileActivity, "人脸添加成功")
            }

            override fun onError(error: String) {
                LogUtils.e(TAG, "添加人脸失败: $error")
                
                // 使用统一的错误处理器
                FaceErrorHandler.handleError(
                    this@MFCMyProfileActivity, 
                    error, 
                    object : FaceErrorHandler.ErrorActionListener {
                        override fun onTakePhoto() {
                            handleTakePhoto()
                        }

                        override fun onPickImage() {
                            handlePickImage()
                        }
                    }
                )
            }
        })
    }

    /**
     * 处理拍照结果
     */
    fun handleTakePhotoResult(photoFile: File) {
        // Checks again that the file exists, because this method is public and may be reached
        // without the check in onActivityResult.
        if (photoFile.exists()) {
            // 获取图片路径
            val imagePath = photoFile.absolutePath
            validateImageFileBeforeUpload(imagePath)
        } else {
            ToastUtil.show(this, "拍照失败，文件不存在")
        }
    }

    /**
     * 上传图片前验证图片尺寸（用于拍照的图片文件，使用OPPOXFind规则）
     */
    private fun validateImageFileBeforeUpload(imagePath: String) {
        // Same two stages as the Uri version, but it validates and detects on the file path. Only
        // after detection succeeds is the path turned into a file Uri, so proceedWithImageUpload
        // takes one Uri type for both camera and gallery images.
        LogUtils.d(TAG, "=== 开始图片文件验证（尺寸检查 + 人脸检测） ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        
        // 首先验证图片文件尺寸
        val validationResult = OPPOXFindImageValidator.validateImageFile(this, imagePath)
        if (!validationResult.isValid) {
            // 尺寸验证失败，显示错误提示对话框
            LogUtils.e(TAG, "图片验证失败: " + validationResult.message)
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        
        LogUtils.d(TAG, "✓ 图片尺寸验证通过，开始人脸检测...")
        
        // 尺寸验证通过后，进行人脸检测
        FaceDetectionUtil.detectFaceInImage(this, imagePath, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d(TAG, "人脸检测结果: $result, 消息: $message")
                
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    LogUtils.d(TAG, "✓ 人脸检测通过，转换为URI并继续上传")
                    // 人脸检测通过，转换为URI并继续上传
                    val imageUri = Uri.fromFile(File(imagePath))
                    
                    // 显示授权确认对话框
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        this@MFCMyProfileActivity,
                        { proceedWithImageUpload(imageUri) },
                        { LogUtils.d(TAG, "用户取消授权") },
                        { proceedWithImageUpload(imageUri) }
                    )
                } else {
                    LogUtils.e(TAG, "❌ 人脸检测失败: $result")
                    // 人脸检测失败，使用统一的错误处理器
                    FaceErrorHandler.handleDetectionError(
                        this@MFCMyProfileActivity, 
                        result, 
                        message,
                        object : FaceErrorHandler.ErrorActionListener {
                            override fun onTakePhoto() {
                                handleTakePhoto()
                            }

                            override fun onPickImage() {
                                handlePickImage()
                            }
                        }
                    )
                }
            }
        })
    }

    /**
     * 处理选择图片结果
     */
    fun handlePickImageResult(imageUri: Uri) {
        // 选择图片后继续校验并上传
        handleImageUploadAndAddFace(imageUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results (any code other than RESULT_OK) are ignored silently; only
        // the two request codes sent by this screen are handled.
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                XPermissionManager.REQUEST_TAKE_PHOTO -> {
                    // 拍照结果
                    val photoFile = currentPhotoFile
                    // Relies on currentPhotoFile, set before the camera started; a null or missing
                    // file shows the generic failure toast.
                    if (photoFile != null && photoFile.exists()) {
                        LogUtils.d(TAG, "拍照成功，文件路径: " + photoFile.absolutePath)
                        handleTakePhotoResult(photoFile)
                    } else {
                        ToastUtil.show(this, "拍照失败")
                    }
                }
                XPermissionManager.REQUEST_PICK_IMAGE -> {
                    // 选择图片结果
                    if (data != null && data.data != null) {
                        val imageUri = data.data
                        LogUtils.d(TAG, "选择图片成功，URI: $imageUri")
                        handlePickImageResult(imageUri!!)
                    } else {
                        ToastUtil.show(this, "选择图片失败")
                    }
                }
            }
        }
    }

    /**
     * 拍照/选择图片操作监听器接口
     */
    interface OnPhotoActionListener {
        /**
         * Four callbacks matching the photo-selection dialog's actions; implementers are
         * registered through setOnPhotoActionListener.
         */
        fun onTakePhoto()
        fun onPickImage()
        fun onRequestCameraPermission()
        fun onRequestStoragePermission()
    }
    
}
