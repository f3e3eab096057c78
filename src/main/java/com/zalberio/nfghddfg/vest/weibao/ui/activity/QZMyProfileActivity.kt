/*
 * Drives the personal profile screen: it shows the user's ID, avatar, phone, membership card,
 * points and face gallery, and routes to the points, membership, favorites, policy, support and
 * phone-binding screens. initView wires the click handlers, starts asynchronous loads through the
 * manager singletons, and renders defaults at once. The load callbacks store isVip, hasPoints,
 * points and faceList in fields and re-render through the update methods on the UI thread. Adding
 * a face runs through the photo dialog, a permission check, a camera or gallery intent,
 * onActivityResult, size validation, face detection, an authorization dialog, upload, URL parsing,
 * addFace and refreshFaceList. Logout calls the server first, and only on success clears caches,
 * tokens, preferences and cache directories and restarts at the splash screen in a fresh task.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityMyProfileWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.LogoutDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.RedeemCodeDialog
import com.zalberio.nfghddfg.vest.weibao.utils.AppVersionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceDetectionUtil
import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.FaceLibraryManager
import com.zalberio.nfghddfg.vest.weibao.utils.FavoriteManager
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserImgManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 个人中心 Activity
 * 显示用户信息、会员状态、积分、人脸库等
 * 
 * 主要功能：
 * 1. 马甲包会员窗口设计和提示
 * 2. 积分方面的逻辑和显示
 * 3. 用户信息管理和展示
 */
class QZMyProfileActivity : BaseActivity<ActivityMyProfileWeibaoBinding>() {
    
    /**
     * Log tag for most log calls in this class; the redeem-code flow logs under its own literal
     * tag instead.
     */
    internal var TAG:String = "MyProfileActivity";


    // 数据管理器
    private val userInfoManager = UserInfoManager.getInstance()
    /**
     * Singletons fetched once when the activity is constructed; every user-info, face-list, image
     * and permission call in this class goes through these fields.
     */
    private val faceLibraryManager = FaceLibraryManager.getInstance()
    private val userImgManager = UserImgManager.getInstance()
    private val permissionManager = XPermissionManager.getInstance()

    /**
     * Set from userInfo.isActiveMember() in updateUserInfo and reset to false in
     * showDefaultUserInfo. Read at click time by the VIP card listener and by showLogoutDialog, so
     * a click made before the load finishes sees false.
     */
    private var isVip = false // 会员状态，从服务端获取
    /**
     * True only when the server's points are above 0, with null counting as 0; it is forwarded to
     * vipCard.setVipStatus.
     */
    private var hasPoints = false // 积分状态，从服务端获取
    /**
     * Mirrors the show flag reported by the gallery's delete-click listener, which is the only
     * place it is assigned.
     */
    private var isEdit = false // 编辑模式状态
    /**
     * The list updateFaceGallery hands to the gallery. It is always replaced with a new list
     * rather than changed in place: on load, on refresh, on load error (an empty list), and after
     * a delete (a filtered copy).
     */
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList() // 人脸库列表
    
    // 马甲包：兑换码对话框状态管理
    private var redeemCodeDialog: RedeemCodeDialog? = null
    /**
     * Server points, 0 until user info arrives. The value is sent as the "points" extra to the
     * detail and buy screens, and it decides the logout dialog layout when it is above 1000.
     */
    private var points = 0 // 从服务端获取的积分
    
    // 照片操作监听器
    private var photoActionListener: OnPhotoActionListener? = null
    
    // 照片操作回调
    interface OnPhotoActionListener {
        /**
         * Host-facing callbacks for photo actions. A listener registered through
         * setOnPhotoActionListener is kept in photoActionListener.
         */
        fun onRequestCameraPermission()
        fun onRequestStoragePermission()
        fun onTakePhoto()
        fun onPickImage()
    }



    /**
     * Inflates the layout binding named by BaseActivity's type parameter; binding is the instance
     * every view access in this class uses.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityMyProfileWeibaoBinding {
        return ActivityMyProfileWeibaoBinding.inflate(inflater)
    }

    /**
     * Order matters here: listeners are set first, then the loads start, and only then are the
     * cards and gallery drawn from the current fields. Because the update methods read fields
     * rather than callback arguments, they show correct values whether or not the load callbacks
     * have already fired.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化个人中心界面")

        //设置点击监听器
        setupClickListeners()

        //设置默认ID显示，避免一开始显示"-"
        binding.tvId.text = "ID:加载中..."

        //设置公司名称
        binding.tvCompanyName.text = Const.companyName
        // Company name and license text come straight from Const and are not refreshed later.
        binding.tvIcpLicense.text = Const.icpLicense
        
        //加载用户信息
        loadUserInfo()
        
        //加载人脸库
        loadFaceList()
        
        //设置长按刷新
        setupRefresh()

        //更新会员卡片状态
        updateVipCard()
        //更新积分卡片状态
        updatePointsCard()

        // 根据版本设置会员和积分UI显示
        updateMembershipAndPointsVisibility()
        
        //更新人脸库显示
        updateFaceGallery()
        
        //设置人脸库编辑模式变化
        binding.faceGallery.setOnDeleteClickListener { show ->
            isEdit = show
            // The gallery reports whether delete mode is on; the flag is stored and the gallery is
            // redrawn from faceList.
            updateFaceGallery()
        }
        // 兑换码
        ClickUtils.setOnClickListener(binding.itemRedeemCode) {
            // Opens a new redeem dialog on every click; the latest instance replaces the one held
            // in redeemCodeDialog.
            showRedeemCodeDialog()
        }

        //设置单个人脸删除监听器
        binding.faceGallery.setOnFaceDeleteListener { position ->
            LogUtils.d(TAG, "收到删除事件，位置: $position")
            // Only the grid position is passed on; handleFaceDelete asks the gallery for the item
            // at that position rather than indexing faceList.
            handleFaceDelete(position)
        }
        
        //设置相机按钮点击事件
        ClickUtils.setOnClickListener(binding.faceGallery.ivCamera) {
            // The camera icon and the empty-state hint open the same selection dialog.
            showPhotoSelectionDialog()
        }

        //设置空提示文本点击事件
        ClickUtils.setOnClickListener(binding.faceGallery.tvEmptyFace) {
            // The same dialog is opened here, so the empty gallery hint also starts a face upload.
            showPhotoSelectionDialog()
        }
        
        //积分详情按钮的点击事件
        val pointsClickListener = {
            if (!Const.isFree) {
                // Kept in a local lambda so the detail button shares this logic. When Const.isFree
                // is true, the click only writes a log line.
                val intent = Intent(this, QZPointsDetailActivity::class.java)
                // The extra is a snapshot taken at click time; if user info has not arrived yet,
                // the detail screen receives 0.
                intent.putExtra("points", points) // 传递当前积分
                startActivity(intent)
                LogUtils.d(TAG, "用户点击积分详情按钮，跳转到积分详情页面，携带points=$points")
            } else {
                LogUtils.d(TAG, "免费版本，积分详情功能已禁用")
            }
        }
        
        //积分详情按钮点击事件
        ClickUtils.setOnClickListener(binding.btnPointsDetail) { pointsClickListener() }
        
        //购买按钮点击事件
        ClickUtils.setOnClickListener(binding.btnPointsBuy) { 
            // Mirrors the detail button: under Const.isFree nothing opens and only a log line is
            // written.
            if (!Const.isFree) {
                val intent = Intent(this, QZPointsBuyActivity::class.java)
                intent.putExtra("points", points) // 传递当前积分
                startActivity(intent)
                LogUtils.d(TAG, "用户点击积分购买按钮，跳转到购买页，携带points=$points")
            } else {
                LogUtils.d(TAG, "免费版本，积分购买功能已禁用")
            }
        }
        

        
        //设置收藏跳转
        ClickUtils.setOnClickListener(binding.itemFavorite) {
            startActivity(Intent(this, QWAFavoriteActivity::class.java))
        }
        
        //设置隐私政策点击事件
        ClickUtils.setOnClickListener(binding.itemPrivacy) {
            startActivity(Intent(this, QZPrivacyPolicyActivity::class.java))
        }
        
        //设置用户协议点击事件
        ClickUtils.setOnClickListener(binding.itemAgreement) {
            startActivity(Intent(this, WWAUserAgreementActivity::class.java))
        }
        
        //设置举报投诉点击事件
        ClickUtils.setOnClickListener(binding.itemContact) {
            try {
                LogUtils.d(TAG, "用户点击举报投诉")
                
                //直接跳转到客服页面，传递pageType=2表示举报投诉
                val intent = Intent(this, QWACustomerServiceActivity::class.java)
                // pageType is sent as the string "2", not an Int, so the receiving screen must
                // read it as a string extra.
                intent.putExtra("pageType", "2") //传递举报投诉类型
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e(TAG, "打开举报投诉页面失败", e)
            }
        }
        
        //设置联系客服点击事件
        ClickUtils.setOnClickListener(binding.itemContact2) {
            try {
                LogUtils.d(TAG, "用户点击联系客服")
                
                //直接跳转到客服页面
                val intent = Intent(this, QWACustomerServiceActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e(TAG, "打开客服页面失败", e)
            }
        }
        
        //手机号绑定区域点击事件
        ClickUtils.setOnClickListener(binding.itemBindLayout) {
            // Whether a number is bound is asked of the manager at click time, not taken from the
            // itemPhone text shown on screen.
            if (userInfoManager.hasPhoneNumber()) {
                // 已绑定手机号，不跳转
                ToastUtil.show(this, "您已绑定手机号")
            } else {
                try {
                    LogUtils.d(TAG, "用户点击手机号绑定区域，跳转到绑定页面")
                    // 跳转到手机号绑定界面
                    val intent = Intent(this, QZPhoneBindingActivity::class.java)
                    // A boolean extra that tells the binding screen it was opened from this page.
                    intent.putExtra("from_mine", true) // 标识从我的页面进入
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "跳转手机号绑定页面失败", e)
                }
            }
        }
        
        //设置版本号显示
        binding.tvVersion.text = AppVersionUtils.getVersionName(this)
        
        //设置版本信息点击事件（无操作）
        binding.itemVersion.setOnClickListener {
        }
    }

    /**
     * 显示兑换码输入弹窗
     * 马甲包：兑换码功能
     * 
     */
    private fun showRedeemCodeDialog() {
        // The dialog is kept in a field so the confirm lambda can reach the same instance. Confirm
        // goes through redeemCodeDialog?.let, so once the close lambda has cleared the field, a
        // later confirm starts no redemption.
        redeemCodeDialog = RedeemCodeDialog(
            this,
            { code ->
                // 用户确认兑换码，开始兑换流程
                redeemCodeDialog?.let { dialog ->
                    redeemMembership(code, dialog)
                }
            },
            {
                // 用户关闭弹窗
                LogUtils.d("MineFragment", "用户关闭兑换码弹窗")
                // Clearing the field drops the reference held for the confirm path.
                redeemCodeDialog = null
            }
        )
        
        // show is called through the field, so the instance just assigned is the one displayed.
        redeemCodeDialog?.show()
    }

    /**
     * 兑换会员时长
     * 
     */
    private fun redeemMembership(code: String, dialog: RedeemCodeDialog) {
        // A new PublicRepository is created for each redemption; the dialog is passed on so the
        // callback can update it.
        LogUtils.d("MineFragment", "开始兑换会员，兑换码: $code")
        
        // 显示加载状态
        dialog.showLoading()

        // 调用兑换码API
        val publicRepository = PublicRepository()
        // showLoading runs before the request, so the dialog stays in its loading state until
        // RedeemMembershipCallback handles the result.
        publicRepository.redeemCode(code, RedeemMembershipCallback(dialog, this))
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        //返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            LogUtils.d(TAG, "点击返回按钮")
            // finish closes this screen without clearing any state.
            finish()
        }
        
        //编辑按钮 - 复制ID功能
        ClickUtils.setOnClickListener(binding.ivEdit) {
            // 复制用户ID到剪贴板
            val userId = userInfoManager.getUserId()?.toString() ?: "未知"
            // With no user ID, the literal unknown text is what gets copied. The clip has a null
            // label and replaces the current primary clip.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(null, userId)
            clipboard.setPrimaryClip(clip)
            
            // 显示成功提示
            ToastUtil.show(this, "已复制ID")
            LogUtils.d(TAG, "已复制ID: $userId")
        }
        
        //设置按钮 - 打开退出账户弹框
        ClickUtils.setOnClickListener(binding.ivSetting) {
            showLogoutDialog()
        }
    }

    /**
     * 更新VIP卡片状态
     */
    private fun updateVipCard() {
        // 从缓存的用户信息中获取endTime
        val userInfo = userInfoManager.cachedUserInfo
        // endTime is read from the manager's cached user, not from the object updateUserInfo
        // receives. A null value gives an empty string, so the member text then ends after "至 "
        // with no date.
        val endTime = if (userInfo?.endTime != null) {
            // 将毫秒时间戳格式化为日期字符串
            formatEndTime(userInfo.endTime)
        } else {
            "" // 无数据时为空，不写死
        }
        // The three text views below are set after setVipStatus, so their values are what shows
        // for those views.
        binding.vipCard.setVipStatus(isVip, endTime, hasPoints, points)
        
        if (isVip) {
            binding.vipCard.tvVipStatus.text = "我的会员"
            // The date comes from formatEndTime, for example "86400000" becomes "1970-01-02" when
            // the device time zone is UTC.
            binding.vipCard.tvVipDesc.text = "会员有效期至 ${endTime}"
            binding.vipCard.tvVipAction.visibility = View.GONE
            LogUtils.d(TAG, "用户是会员，隐藏续费按钮")
        } else {
            binding.vipCard.tvVipStatus.text = "开通会员"
            binding.vipCard.tvVipDesc.text = "开通会员获得更多权益"
            binding.vipCard.tvVipAction.text = "立刻开通"
            binding.vipCard.tvVipAction.visibility = View.VISIBLE
            LogUtils.d(TAG, "用户不是会员，显示开通按钮")
        }
        
        //马甲包：添加点击开通会员功能
        binding.vipCard.setOnActionClickListener {
            // 如果已经是会员，不显示会员购买入口
            if (isVip) {
                LogUtils.d(TAG, "用户已经是会员，不显示会员购买入口")
                ToastUtil.show(this, "您已经是会员了")
                return@setOnActionClickListener
            }

            // 付费模式：跳转到会员界面
            if (!Const.isFree) {
                try {
                    LogUtils.d(TAG, "点击VIP卡片，当前会员状态: $isVip")
                    val intent = Intent(this, MembershipActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "跳转到会员界面失败: ${e.message}")
                }
            } else {
                // 免费模式：不显示会员购买入口
                LogUtils.d(TAG, "免费版本，会员功能已禁用")
            }
        }
    }

    /**
     * 格式化到期时间
     */
    private fun formatEndTime(endTime: String?): String {
        // Expects a millisecond epoch in string form. Null or empty returns "" through the early
        // return inside try. Non-numeric text such as "2024x" makes toLong throw, and the raw
        // string is returned unchanged.
        return try {
            if (endTime.isNullOrEmpty()) {
                return ""
            }

            // 将毫秒时间戳转换为日期字符串（格式：yyyy-MM-dd）
            val timestamp = endTime.toLong()
            // A new formatter is built on each call, using the default locale and the default time
            // zone, so the same timestamp can show a different date on devices in different zones.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            dateFormat.timeZone = TimeZone.getDefault()
            dateFormat.format(Date(timestamp))
        } catch (e: Exception) {
            // 如果转换失败，直接返回原始值
            endTime ?: ""
        }
    }

    /**
     * 更新积分卡片状态
     */
    private fun updatePointsCard() {
        // Writes whatever points holds, which is 0 before the user info arrives.
        try {
            //更新积分额度显示
            binding.tvPointsAmount.text = points.toString()
            
            LogUtils.d(TAG, "更新积分显示: $points")
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新积分卡片时出错: ${e.message}")
        }
    }

    /**
     * 根据版本设置会员和积分UI显示
     * 免费版本：隐藏会员和积分相关UI
     * 付费版本：显示会员和积分相关UI
     */
    private fun updateMembershipAndPointsVisibility() {
        try {
            // Const.isFree decides this once per initView. The VIP card, the points card and the
            // detail button are hidden together or shown together.
            if (Const.isFree) {
                // 免费版本：隐藏会员和积分相关UI
                binding.vipCard.visibility = android.view.View.GONE
                binding.llPointsCard.visibility = android.view.View.GONE
                binding.btnPointsDetail.visibility = android.view.View.GONE
                LogUtils.d(TAG, "免费版本：隐藏会员和积分相关UI")
            } else {
                // 付费版本：显示会员和积分相关UI
                binding.vipCard.visibility = android.view.View.VISIBLE
                binding.llPointsCard.visibility = android.view.View.VISIBLE
                binding.btnPointsDetail.visibility = android.view.View.VISIBLE
                LogUtils.d(TAG, "付费版本：显示会员和积分相关UI")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新会员和积分UI显示时出错: ${e.message}")
        }
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        LogUtils.d(TAG, "开始加载用户信息")
        // Only whether a token is present is logged, never the token itself.
        LogUtils.d(TAG, "当前Token: ${if (TokenManager.getUserAccessToken().isNullOrEmpty()) "无" else "已设置"}")
        
        // The callback thread is not fixed here; updateUserInfo and showDefaultUserInfo both post
        // their work with runOnUiThread, so either thread works.
        userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d(TAG, "获取用户信息成功: ${userInfo.nickname}")
                LogUtils.d(TAG, "用户ID: ${userInfo.id}")
                LogUtils.d(TAG, "会员状态: ${userInfo.status}")
                updateUserInfo(userInfo)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                // On failure the screen falls back to a non-member with 0 points, unlike
                // refreshUserInfo, which keeps what is shown.
                LogUtils.e(TAG, "获取用户信息失败: $errorMsg")
                
                //显示默认用户信息
                showDefaultUserInfo()
            }
        })
    }

    /**
     * 更新用户信息显示
     */
    private fun updateUserInfo(userInfo: SzkjUserRespAPPVO) {
        // runOnUiThread runs the block at once when already on the main thread, and otherwise
        // posts it there.
        runOnUiThread {
            try {
                //更新头像
                if (!userInfo.avatar.isNullOrEmpty()) {
                    GlideUtil.loadCircle(
                        this,
                        userInfo.avatar,
                        binding.ivAvatar
                    )
                    LogUtils.d(TAG, "更新头像: ${userInfo.avatar}")
                } else {
                    // 使用马甲包的默认萌萌头像
                    GlideUtil.loadCircle(
                        this,
                        R.drawable.ic_avatar_cute_vest, // 马甲包默认萌萌头像
                        binding.ivAvatar
                    )
                    LogUtils.d(TAG, "使用默认头像")
                }
                
                //更新用户ID显示
                val userId = userInfo.id?.toString() ?: "未知"
                binding.tvId.text = "ID:$userId"
                LogUtils.d(TAG, "更新用户ID: $userId")
            
                //更新会员状态
                isVip = userInfo.isActiveMember()
                
                //更新积分状态
                hasPoints = (userInfo.points ?: 0) > 0
                // 马甲包：从服务端获取积分数据，使用真实积分值
                points = userInfo.points ?: 0
                
                //更新会员卡片显示
                updateVipCard()
                
                // 更新积分UI显示（包括积分额度）
                updatePointsCard()

                // 显示真实手机号或未绑定状态
                val tel = userInfo.tel ?: ""
                // An empty or null tel shows the unbound label, while the bind click still
                // consults userInfoManager.hasPhoneNumber.
                if (tel.isNotEmpty()) {
                    binding.itemPhone.text = tel
                    LogUtils.d(TAG, "更新手机号显示: $tel")
                } else {
                    binding.itemPhone.text = "未绑定"
                    LogUtils.d(TAG, "手机号未绑定")
                }
                
                LogUtils.d(TAG, "用户信息更新完成: 会员状态=$isVip, 积分=$points")
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "更新用户信息时出错: ${e.message}")
            }
        }
    }

    /**
     * 显示默认用户信息
     */
    private fun showDefaultUserInfo() {
        runOnUiThread {
            try {
                // 马甲包：显示默认ID，等待服务端数据
                binding.tvId.text = "ID:未知"
                
                //更新会员状态
                isVip = false
                
                //更新积分状态
                hasPoints = false
                points = 0
                
                //更新会员卡片显示
                updateVipCard()
                
                //更新积分UI显示（包括积分额度）
                updatePointsCard()
                
                LogUtils.d(TAG, "显示默认用户信息")
            } catch (e: Exception) {
                LogUtils.e(TAG, "显示默认用户信息时出错: ${e.message}")
            }
        }
    }

    /**
     * 设置长按刷新
     */
    private fun setupRefresh() {
        //长按头像刷新用户信息
        binding.ivAvatar.setOnLongClickListener {
            // Returning true consumes the long press, so no plain click is delivered after it.
            refreshUserInfo()
            true
        }
    }

    /**
     * 刷新用户信息
     */
    internal fun refreshUserInfo() {
        LogUtils.d(TAG, "开始刷新用户信息")
        
        // On error only a log line is written and the current display is kept, unlike
        // loadUserInfo, which falls back to defaults.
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
     * 加载人脸库列表
     */
    private fun loadFaceList() {
        LogUtils.d(TAG, "开始加载人脸库列表")
        faceLibraryManager.getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d(TAG, "获取人脸库列表成功，数量: ${faceList.size}")
                LogUtils.d(TAG, "人脸库数据: $faceList")
                // The outer field is named through the activity label because the callback
                // parameter has the same name and would shadow it.
                this@QZMyProfileActivity.faceList = faceList
                updateFaceGallery()
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                //设置空列表，显示空状态
                faceList = ArrayList()
                LogUtils.d(TAG, "设置空的人脸库列表")
                updateFaceGallery()
            }
        })
    }

     /**
      * 刷新人脸库列表
      */
     private fun refreshFaceList() {
         LogUtils.d(TAG, "开始刷新人脸库列表")
         LogUtils.d(TAG, "刷新前faceList大小: ${faceList.size}")
         
         // A failed refresh leaves faceList as it was, so the local removal made by a delete stays
         // on screen.
         faceLibraryManager.refreshFaceList(object : FaceLibraryManager.FaceListCallback {
             override fun onSuccess(newFaceList: List<SzkjUserImgRespAPPVO>) {
                 LogUtils.d(TAG, "=== 刷新人脸库列表成功 ===")
                 LogUtils.d(TAG, "旧faceList大小: ${faceList.size}")
                 LogUtils.d(TAG, "新faceList大小: ${newFaceList.size}")
                 LogUtils.d(TAG, "新faceList详细内容:")
                 newFaceList.forEachIndexed { index, face ->
                     LogUtils.d(TAG, "  [$index] id=${face.id}, url=${face.url}")
                 }
                 
                 // The server list replaces the local one wholesale, which drops any local-only
                 // change made before it.
                 faceList = newFaceList
                 LogUtils.d(TAG, "faceList已更新，开始更新UI")
                 updateFaceGallery()
                 LogUtils.d(TAG, "=== 刷新人脸库列表完成 ===")
             }
             
             override fun onError(errorMsg: String) {
                 LogUtils.e(TAG, "刷新人脸库列表失败: $errorMsg")
             }
         })
     }

    /**
     * 更新人脸库显示
     */
    private fun updateFaceGallery() {
        // All gallery updates are routed through the main thread, because refresh and delete
        // callbacks may arrive elsewhere. Errors are logged and do not propagate.
        runOnUiThread {
            try {
                //检查binding是否为null，避免在Activity销毁后操作
                if (binding == null) {
                    LogUtils.w(TAG, "updateFaceGallery: binding为null，跳过更新")
                    return@runOnUiThread
                }
                
                LogUtils.d(TAG, "updateFaceGallery被调用，faceList大小: ${faceList.size}")
                LogUtils.d(TAG, "faceList内容: $faceList")
                
                // The gallery receives the current list reference; requestLayout and invalidate
                // follow so it re-measures and redraws.
                binding.faceGallery.setFaceList(faceList)
                
                //立即强制刷新UI，确保显示更新生效
                binding.faceGallery.requestLayout()
                binding.faceGallery.invalidate()
                
                LogUtils.d(TAG, "FaceGalleryView.setFaceList调用完成，传递了${faceList.size}个人脸，已强制刷新UI")
            } catch (e: Exception) {
                LogUtils.e(TAG, "更新人脸库显示时出错: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * 显示退出登录对话框
     */
    private fun showLogoutDialog() {
        // 马甲包：根据用户状态显示不同类型的弹框

        val logoutType = if (isVip) {
            // VIP status wins regardless of points. A non-member with 1001 points gets
            // VERTICAL_LIST, while one with exactly 1000 gets THREE_ITEMS.
            LogoutDialog.LogoutType.FOUR_ITEMS // VIP用户：4个选项
        } else {
            if (points > 1000) {
                LogoutDialog.LogoutType.VERTICAL_LIST // 有积分用户：垂直列表
            } else {
                LogoutDialog.LogoutType.THREE_ITEMS // 普通用户：3个选项
            }
        }
        
        // 创建并显示弹框
        val dialog = LogoutDialog(this, logoutType)
        dialog.setOnLogoutDialogClickListener(object : LogoutDialog.OnLogoutDialogClickListener {
            override fun onConfirmClick() {
                // 马甲包：真正的账户注销功能
                performLogout()
            }

            override fun onCancelClick() {
                ToastUtil.show(this@QZMyProfileActivity, "已取消注销")
            }
        })
        dialog.show()
    }

    /**
     * 执行登出操作
     * 调用服务端登出接口
     */
    private fun performLogout() {
        ToastUtil.show(this, "正在注销账户...")
        
        // 调用服务端登出接口
        val publicRepository = PublicRepository()
        // Local data is cleared only after the server confirms. On error the session, caches and
        // tokens stay, and a toast shows the message.
        publicRepository.logout(object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "注销成功")
                ToastUtil.show(this@QZMyProfileActivity, "账户已注销")
                
                // 清除所有用户相关数据
                clearAllUserData()
                
                // 跳转到启动页
                val intent = Intent(this@QZMyProfileActivity, QZSplashActivity::class.java)
                // CLEAR_TASK together with NEW_TASK removes every activity already in the task, so
                // back cannot return to this profile.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "注销失败: $errorMsg")
                ToastUtil.show(this@QZMyProfileActivity, "注销失败：$errorMsg")
            }
        })
    }

    /**
     * 清除所有用户相关数据
     */
    private fun clearAllUserData() {
        // Runs only on the main-thread success path of performLogout. Each numbered step below is
        // independent, and the steps wrapped in try keep a failure from stopping the ones that
        // follow.
        LogUtils.d(TAG, "开始清除所有用户数据")
        
        // 1. 清除用户信息缓存
        userInfoManager.clearCachedUserInfo()
        
        // 2. 清除人脸库缓存
        faceLibraryManager.clearCachedFaceList()
        
        // 3. 清除Token相关数据
        TokenManager.clearUserAccessToken()
        TokenManager.clearUserRefreshToken()
        
        // 4. 清除收藏数据
        FavoriteManager.getInstance().clearAllFavorites()
        
        // 5. 清除SharedPreferences中的用户数据
        clearSharedPreferencesData()
        
        // 6. 清除其他可能存储的用户数据
        clearOtherCachedData()
        
        LogUtils.d(TAG, "所有用户数据已清除")
    }

    /**
     * 清除SharedPreferences中的用户数据
     */
    private fun clearSharedPreferencesData() {
        try {
            // Only the listed keys in the "user_prefs" file are removed; other keys and other
            // preference files stay. apply writes in the background.
            val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
            val editor = prefs.edit()
            
            // 清除常见的用户数据key
            editor.remove("user_id")
            editor.remove("user_nickname")
            editor.remove("user_avatar")
            editor.remove("user_status")
            editor.remove("user_points")
            editor.remove("last_login_time")
            editor.remove("user_settings")
            
            editor.apply()
            LogUtils.d(TAG, "SharedPreferences用户数据已清除")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清除SharedPreferences失败: ${e.message}")
        }
    }

    /**
     * 清除其他缓存数据和文件
     */
    private fun clearOtherCachedData() {
        try {
            // 清除应用缓存目录
            if (cacheDir.exists()) {
                // deleteDirectory also removes cacheDir itself once it is empty, not just its
                // contents.
                deleteDirectory(cacheDir)
                LogUtils.d(TAG, "应用缓存目录已清除")
            }
            
            // 清除外部存储缓存
            getExternalCacheDir()?.let { externalCacheDir ->
                if (externalCacheDir.exists()) {
                    deleteDirectory(externalCacheDir)
                    LogUtils.d(TAG, "外部缓存目录已清除")
                }
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "清除缓存目录失败: ${e.message}")
        }
    }

    /**
     * 递归删除目录及其内容
     */
    private fun deleteDirectory(directory: java.io.File) {
        // Children are deleted before their parent because File.delete does not remove a non-empty
        // directory. listFiles returns null on an I/O error, and the boolean results of delete are
        // not checked.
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
     * position: 人脸在网格中的位置
     */
    private fun handleFaceDelete(position: Int) {
        LogUtils.d(TAG, "开始处理人脸删除，位置: $position")
        
        // 从FaceGalleryView获取指定位置的人脸数据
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

        //使用带确认对话框的删除方法
        userImgManager.deleteFaceWithConfirm(this, faceId) {
            // 删除成功后的回调
            LogUtils.d(TAG, "删除人脸成功: $faceId")
            
            // 从本地列表中移除
            val index = faceList.indexOfFirst { it.id == faceId }
            // The first entry with the deleted id is removed from a copy. If it is missing (index
            // -1), for example because a refresh already dropped it, faceList is left as it was.
            if (index != -1) {
                val newFaceList = faceList.toMutableList()
                newFaceList.removeAt(index)
                faceList = newFaceList
                LogUtils.d(TAG, "从本地列表中移除人脸，剩余数量: ${faceList.size}")
            }
            
            //强制退出删除模式
            binding.faceGallery.setDeleteMode(false)
            // The local removal and delete-mode exit give immediate feedback; refreshFaceList
            // afterwards replaces the list with the server's copy.
            LogUtils.d(TAG, "删除成功后退出删除模式")

            
            // 更新UI显示
            updateFaceGallery()
            
            // 异步刷新人脸库列表，确保数据同步
            refreshFaceList()
        }
    }
    
    /**
     * 显示照片选择对话框
     */
    private fun showPhotoSelectionDialog() {
        // The dialog's onStartCreate is the album choice and maps to handlePickImage. The
        // permission callbacks go straight to the request methods.
        val dialog = PhotoSelectionDialog(this, PhotoSelectionDialog.STYLE_NORMAL)
        dialog.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                // 拍照 - 检查相机权限
                handleTakePhoto()
            }
            
            override fun onStartCreate() {
                // 相册选择 - 检查存储权限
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
        dialog.show()
    }
    
    /**
     * 设置照片操作监听器
     */
    fun setOnPhotoActionListener(listener: OnPhotoActionListener) {
        // Stores the listener; setting it again replaces the previous one.
        this.photoActionListener = listener
    }
    
    /**
     * 处理拍照
     */
    internal fun handleTakePhoto() {
        // Without permission this only requests it. The grant callback calls handleTakePhoto
        // again, so the camera opens on that second pass.
        if (!permissionManager.hasCameraPermission(this)) {
            // 权限不足，请求权限
            requestCameraPermission()
        } else {
            // 权限已获取，执行拍照
            try {
                val photoFile = permissionManager.createImageFile(this)
                // currentPhotoFile is set before the intent is checked, because onActivityResult
                // reads this file, not the result intent, to find the photo.
                currentPhotoFile = photoFile
                val intent = permissionManager.openCamera(this, photoFile)
                if (intent != null) {
                    // Request code 2001 routes the result to the camera branch of
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO)
                } else {
                    ToastUtil.show(this, "无法打开相机")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "拍照失败: ${e.message}")
                ToastUtil.show(this, "拍照失败: ${e.message}")
            }
        }
    }
    
    /**
     * 处理相册选择
     */
    internal fun handlePickImage() {
        // Works the same way as the camera path: missing permission leads to a request, and the
        // grant calls back into this method.
        if (!permissionManager.hasStoragePermission(this)) {
            // 权限不足，请求权限
            requestStoragePermission()
        } else {
            // 权限已获取，打开相册
            try {
                val intent = permissionManager.openGallery(this)
                // Request code 2002 routes the result to the gallery branch, which reads the
                // chosen Uri from data.data.
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
            } catch (e: Exception) {
                LogUtils.e(TAG, "打开相册失败: ${e.message}")
                ToastUtil.show(this, "打开相册失败: ${e.message}")
            }
        }
    }
    
    /**
     * 请求相机权限
     */
    private fun requestCameraPermission() {
        permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // Only a full grant (all == true) goes on to the camera; a partial grant does
                // nothing. Any denial shows the same toast whatever never is.
                if (all) {
                    ToastUtil.show(this@QZMyProfileActivity, "相机权限已获取")
                    // 权限获取成功后，重新执行拍照
                    handleTakePhoto()
                }
            }
            
            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                ToastUtil.show(this@QZMyProfileActivity, "需要相机权限才能拍照")
            }
        })
    }
    
    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // The same rule applies to storage: only a full grant reopens the album.
                if (all) {
                    ToastUtil.show(this@QZMyProfileActivity, "存储权限已获取")
                    // 权限获取成功后，重新执行相册选择
                    handlePickImage()
                }
            }
            
            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                ToastUtil.show(this@QZMyProfileActivity, "需要存储权限才能选择图片")
            }
        })
    }
    
    
    /**
     * 处理选择的图片，执行验证、上传和添加逻辑
     */
    private fun handleImageUploadAndAddFace(imageUri: Uri) {
        // 马甲包：首先进行图片验证（尺寸检查 + 人脸检测）
        validateImageBeforeUpload(imageUri)
    }
    
    /**
     * 上传前验证图片（尺寸检查 + 人脸检测）
     */
    private fun validateImageBeforeUpload(imageUri: Uri) {
        // The size check runs synchronously first, and a failure shows the error dialog and stops
        // before face detection. Detection then answers through a callback: SUCCESS opens the
        // authorization dialog with the action objects built from this activity and the Uri, and
        // any other result goes to FaceErrorHandler.
        LogUtils.d(TAG, "=== 开始图片验证（尺寸检查 + 人脸检测） ===")
        
        // 步骤1：先进行尺寸检查
        val sizeValidation = OPPOXFindImageValidator.validateImage(this, imageUri)
        if (!sizeValidation.isValid) {
            LogUtils.e(TAG, "图片验证失败: ${sizeValidation.message}")
            showImageValidationErrorDialog(sizeValidation.message)
            return
        }
        
        LogUtils.d(TAG, "✓ 图片尺寸验证通过，开始人脸检测...")
        
        // 步骤2：进行人脸检测
        FaceDetectionUtil.detectFaceInImage(this, imageUri, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d(TAG, "人脸检测结果: $result, 消息: $message")
                
                // The upload is never started here; it starts only through the actions handed to
                // the authorization dialog.
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    LogUtils.d(TAG, "✓ 人脸检测通过，显示授权确认弹窗")
                    
                    // 人脸检测通过，显示授权确认弹窗
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        this@QZMyProfileActivity,
                        ImageUploadAction(this@QZMyProfileActivity, imageUri),
                        FaceDeniedToastAction(this@QZMyProfileActivity),
                        ImageUploadFollowUpAction(this@QZMyProfileActivity, imageUri)
                    )
                } else {
                    LogUtils.e(TAG, "❌ 人脸检测失败: $result")
                    FaceErrorHandler.handleDetectionError(
                        this@QZMyProfileActivity, 
                        result, 
                        message, 
                        ValidateImageErrorListener(this@QZMyProfileActivity)
                    )
                }
            }
        })
    }
    
    /**
     * 显示图片验证错误对话框
     */
    private fun showImageValidationErrorDialog(errorMessage: String) {
        LogUtils.d(TAG, "显示图片验证错误对话框: $errorMessage")
        
        // Only a message containing "尺寸过小" selects IMAGE_TOO_SMALL; every other message, matched
        // or not, gets IMAGE_VALIDATION_ERROR.
        val errorType = when {
            errorMessage.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            errorMessage.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        val errorDialog = ErrorDialog(this, errorType, errorMessage)
        // The listener receives both the dialog and the activity so it can act on either when a
        // button is pressed.
        errorDialog.setOnErrorDialogClickListener(ImageValidationErrorListener(errorDialog, this))
        errorDialog.show()
    }

    /**
     * 继续执行图片上传流程（验证通过后调用）
     */
    internal fun proceedWithImageUpload(imageUri: Uri) {

        // Internal rather than private, so code outside this class in the module can start the
        // upload for a Uri that has passed validation.
        ToastUtil.show(this, "正在上传图片...")
        
        // The upload is tagged "face". Only onSuccess leads on to addFace, and onFailure shows a
        // toast with the error.
        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "图片上传进度: $progress%")
            }
            
            override fun onSuccess(response: String) {
                LogUtils.d(TAG, "图片上传响应: $response")
                
                // 从响应中解析出图片URL
                val imageUrl = parseImageUrlFromResponse(response)
                // An empty result from parseImageUrlFromResponse ends the flow with only a log
                // line. For a server error code, any user-facing message comes from
                // FaceErrorHandler inside the parser.
                if (imageUrl.isNotEmpty()) {
                    // 使用图片URL进行人脸添加
                    addFace(imageUrl, imageUrl)
                } else {
                    LogUtils.d(TAG, "图片URL为空，可能服务器返回错误或解析失败")
                }
            }
            
            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传失败: $error")
                ToastUtil.show(this@QZMyProfileActivity, "图片上传失败: $error")
            }
        })
    }
    
    /**
     * 从上传响应中解析图片URL
     * 响应格式为: {"code":0,"data":"图片URL","msg":""}
     * 或者服务器直接返回图片URL字符串
     */
    private fun parseImageUrlFromResponse(response: String): String {
        return try {
            LogUtils.d(TAG, "开始解析上传响应: $response")
            
            // 解析JSON响应
            val jsonObject = JSONObject(response)
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 检查响应code
            if (code != 0 && code != 200) {
                // 服务器返回错误，处理错误
                LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                // The listener lets the error UI start the camera or album again; both go through
                // the normal permission checks.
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
            
            // 成功响应，提取data字段作为图片URL
            LogUtils.d(TAG, "服务器返回成功，code: $code")
            // Data that is not a string comes back from optString as text and fails the scheme
            // check, so "" is returned.
            if (data.isNotEmpty() && isValidImageUrl(data)) {
                LogUtils.d(TAG, "提取到有效的图片URL: $data")
                data
            } else {
                LogUtils.e(TAG, "成功响应但data字段无效: $data")
                ""
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            // 如果JSON解析失败，尝试直接使用响应作为URL
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                response
            } else {
                LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
                ""
            }
        }
    }
    
    /**
     * 检查URL是否是有效的图片URL（不是错误响应）
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否是错误响应
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        
        // 检查是否是有效的URL格式
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }
    
    /**
     * 添加人脸到库中
     */
    private fun addFace(oldUrl: String, url: String) {
        // Success refreshes the face list from the server and then shows a toast. An error goes to
        // FaceErrorHandler with a listener bound to this activity.
        ToastUtil.show(this, "正在添加人脸...")
        
        LogUtils.d(TAG, "开始添加人脸，oldUrl: $oldUrl, url: $url")
        
        userImgManager.addUserImg(oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d(TAG, "添加人脸成功")
                // 刷新人脸库列表
                refreshFaceList()
                ToastUtil.show(this@QZMyProfileActivity, "人脸添加成功")
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "添加人脸失败: $errorMsg")
                FaceErrorHandler.handleError(this@QZMyProfileActivity, errorMsg, AddFaceErrorListener(this@QZMyProfileActivity))
            }
        })
    }
    
    
    /**
     * 处理拍照结果
     */
    fun handleTakePhotoResult(photoFile: File) {
        // The file is checked again here because this method is public and may be called with a
        // file other than currentPhotoFile.
        if (photoFile.exists()) {
            // 获取文件路径
            val photoPath = photoFile.absolutePath
            
            // 马甲包：首先进行图片验证（尺寸检查 + 人脸检测）
            validateImageFileBeforeUpload(photoPath)
        } else {
            ToastUtil.show(this, "拍照失败，文件不存在")
        }
    }
    
    /**
     * 上传前验证图片文件（尺寸检查 + 人脸检测）
     */
    private fun validateImageFileBeforeUpload(imagePath: String) {
        // Mirrors the Uri flow but validates by file path. Its success path builds a file Uri and
        // uses the file-specific actions in the authorization dialog.
        LogUtils.d(TAG, "=== 开始图片文件验证（尺寸检查 + 人脸检测） ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        
        // 步骤1：先进行尺寸检查
        val sizeValidation = OPPOXFindImageValidator.validateImageFile(this, imagePath)
        if (!sizeValidation.isValid) {
            LogUtils.e(TAG, "图片验证失败: ${sizeValidation.message}")
            showImageValidationErrorDialog(sizeValidation.message)
            return
        }
        
        LogUtils.d(TAG, "✓ 图片尺寸验证通过，开始人脸检测...")
        
        // 步骤2：进行人脸检测
        FaceDetectionUtil.detectFaceInImage(this, imagePath, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d(TAG, "人脸检测结果: $result, 消息: $message")
                
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    LogUtils.d(TAG, "✓ 人脸检测通过，转换为URI并继续上传")
                    
                    // 人脸检测通过，转换为URI并继续上传
                    val photoFile = File(imagePath)
                    val photoUri = Uri.fromFile(photoFile)
                    
                    // 显示授权确认弹窗
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        this@QZMyProfileActivity,
                        PhotoFileUploadAction(this@QZMyProfileActivity, photoUri),
                        FileFaceDeniedToastAction(this@QZMyProfileActivity),
                        PhotoFileUploadFollowUpAction(this@QZMyProfileActivity, photoUri)
                    )
                } else {
                    LogUtils.e(TAG, "❌ 人脸检测失败: $result")
                    FaceErrorHandler.handleDetectionError(
                        this@QZMyProfileActivity, 
                        result, 
                        message, 
                        ValidateImageFileErrorListener(this@QZMyProfileActivity)
                    )
                }
            }
        })
    }
    
    /**
     * 处理相册选择结果
     */
    fun handlePickImageResult(imageUri: Uri) {
        // 执行验证、上传和添加逻辑
        handleImageUploadAndAddFace(imageUri)
    }
    
    /**
     * Only RESULT_OK is handled; a cancelled camera or gallery returns silently, with no toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_TAKE_PHOTO -> {
                    // 拍照结果
                    val photoFile = currentPhotoFile
                    // The camera result intent is not read; the file created before launch must
                    // exist for the photo to be processed.
                    if (photoFile != null && photoFile.exists()) {
                        val photoPath = photoFile.absolutePath
                        LogUtils.d(TAG, "拍照成功，文件路径: $photoPath")
                        handleTakePhotoResult(photoFile)
                    } else {
                        ToastUtil.show(this, "拍照失败")
                    }
                }
                REQUEST_CODE_PICK_IMAGE -> {
                    // 相册选择结果
                    if (data?.data != null) {
                        // The !! below relies on the data?.data null check just above.
                        val imageUri = data.data
                        LogUtils.d(TAG, "选择图片成功，URI: $imageUri")
                        
                        // 直接使用选择的URI
                        handlePickImageResult(imageUri!!)
                    } else {
                        ToastUtil.show(this, "选择图片失败")
                    }
                }
            }
        }
    }
    
    // 字段声明
    private var currentPhotoFile: File? = null
    
    // 常量定义
    companion object {
        /**
         * These request codes tie each result back to its launch, so the two values must stay
         * distinct from each other.
         */
        private const val REQUEST_CODE_TAKE_PHOTO = 2001
        private const val REQUEST_CODE_PICK_IMAGE = 2002
    }
}
