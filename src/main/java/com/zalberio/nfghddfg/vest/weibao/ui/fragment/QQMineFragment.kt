/*
 * Drives the profile tab: it fills the header, membership card and points card from a user-info
 * manager, shows the user's face library in a gallery view, and connects the menu rows to their
 * screens and dialogs. Manager callbacks set the shared fields isVip, hasPoints, points and
 * faceList, and the update methods then render those fields on the UI thread. Adding a face runs
 * as a chain: a host-supplied OnPhotoActionListener captures or picks an image, the host passes it
 * back through handleTakePhotoResult or handlePickImageResult, and the fragment validates it,
 * checks it for a face, uploads it, parses the returned URL and registers that URL with the face
 * manager. Logout first waits for the server to confirm. Only then does it wipe manager caches,
 * tokens, favorites, selected preferences and the cache directories, and restart the task at the
 * splash screen.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.FragmentMineWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACustomerServiceActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWAFavoriteActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPhoneBindingActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPrivacyPolicyActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZSplashActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAUserAgreementActivity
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
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserImgManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * The binding comes from the base class and is nullable, which is why this code reads it with both
 * !! and ?.; the binding is created by getViewBinding, and updateFaceGallery checks it for null
 * before touching any view.
 */
class QQMineFragment: BaseFragment<FragmentMineWeibaoBinding>() {
    /**
     * Set from the gallery's delete toggle just before the gallery is re-rendered; nothing else in
     * this class reads it.
     */
    private var isEdit = false
    /**
     * Holds the last face list from the manager. It is internal, so other code in the module can
     * read it. Load, refresh and the load-error path replace it as a whole, and updateFaceGallery
     * then pushes it to the view.
     */
    internal var faceList = listOf<SzkjUserImgRespAPPVO>()
    private var isVip = false // 会员状态，默认普通用户
    /**
     * It is true only when the server reports points above zero, and it is passed to the VIP card
     * together with points.
     */
    private var hasPoints = false // 积分类型，默认没有积分
    /**
     * Read by the points card, by the choice of logout dialog layout, and sent as the "points"
     * extra to the points detail and points purchase screens.
     */
    private var points = 0 // 积分值
    
    // 用户信息相关
    private val userInfoManager = UserInfoManager.getInstance()
    
    // 人脸库管理相关
    private val faceLibraryManager = FaceLibraryManager.getInstance()
    
    // 图片管理相关
    private val userImgManager = UserImgManager.getInstance()

    // 兑换码弹窗
    private var redeemCodeDialog: RedeemCodeDialog? = null

    /**
     * The host implements this interface and owns the camera, the picker and the permission
     * handling; the fragment only forwards requests to it. The public result entry points are
     * handleTakePhotoResult for captured files and handlePickImageResult for picked URIs.
     */
    interface OnPhotoActionListener {
        fun onTakePhoto()
        fun onPickImage()
        fun onRequestCameraPermission()
        fun onRequestStoragePermission()
    }

    /**
     * Null until setOnPhotoActionListener is called. While it is null, the four forwarding methods
     * below do nothing, because each one calls the listener through ?.
     */
    private var photoActionListener: OnPhotoActionListener? = null

    // 初始化 ViewBinding
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentMineWeibaoBinding {
        // attachToParent is false, so the container only supplies layout parameters and the root
        // view is not added to it here.
        return FragmentMineWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * Shows a loading placeholder, starts the asynchronous user and face loads, renders the cards
     * from whatever the fields hold at that moment, and then installs the click handlers. When the
     * loads finish later, their callbacks render the cards and gallery again.
     */
    override fun initView() {
        // 初始化ID显示
        binding!!.tvId.text = "ID:加载中..."
        
        // 获取用户信息
        loadUserInfo()
        
        // 获取人脸库列表
        loadFaceList()
        
        // 设置长按头像刷新功能
        setupRefresh()

        // 点击复制ID按钮
        ClickUtils.setOnClickListener(binding!!.ivEdit) {
            // 获取用户ID并复制到剪贴板
            val userId = userInfoManager.getUserId()
            // A null ID from the manager falls back to the unknown label, so the clipboard
            // receives a string in either case.
            val userIdText = userId?.toString() ?: "未知"
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip label is null; only the text is used when the user pastes.
            val clip = ClipData.newPlainText(null, userIdText)
            clipboard.setPrimaryClip(clip)
            ToastUtil.show(requireContext(), "已复制ID")
            LogUtils.d("已复制ID: $userIdText")
        }

        // 添加设置按钮的点击事件
        ClickUtils.setOnClickListener(binding!!.ivSetting) {
            // The settings icon opens the logout dialog directly; its layout depends on isVip and
            // points at the moment of the click.
            showLogoutDialog()
        }
        
        // 初始化VIP卡片状态
        updateVipCard()
        
        // 初始化积分卡片状态
        updatePointsCard()
        
        // 根据版本显示或隐藏会员和积分相关UI
        updateMembershipAndPointsVisibility()

        // 初始化人脸框
        updateFaceGallery() // 先用当前的faceList初始化UI

        // 添加人脸库管理回调
        binding!!.faceGallery.setOnDeleteClickListener { isEdit ->
            this.isEdit = isEdit
            // Pushes faceList to the gallery again so that it redraws for the new delete mode.
            updateFaceGallery()
        }
        // 添加人脸删除事件监听
        binding!!.faceGallery.setOnFaceDeleteListener { position ->
            LogUtils.d("MineFragment", "收到删除事件，位置: $position")
            // position indexes the gallery's own items; handleFaceDelete resolves it through the
            // gallery, not through faceList.
            handleFaceDelete(position)
        }

        // 添加相机按钮点击事件
        ClickUtils.setOnClickListener(binding!!.faceGallery.ivCamera) {
            showPhotoSelectionDialog()
        }
        
        // 添加空人脸状态点击事件
        ClickUtils.setOnClickListener(binding!!.faceGallery.tvEmptyFace) {
            // The empty-state label opens the same photo dialog as the camera icon, so a user with
            // no faces can start adding one from either view.
            showPhotoSelectionDialog()
        }
        
        // 添加积分详情按钮点击事件
        ClickUtils.setOnClickListener(binding!!.btnPointsDetail) {
            // The free-build flag is checked again at click time, separately from the visibility
            // set by updateMembershipAndPointsVisibility, so in the free build this click only
            // logs.
            if (!Const.isFree) {
                val intent = Intent(requireContext(), QZPointsDetailActivity::class.java)
                intent.putExtra("points", points) // 传递当前积分值
                startActivity(intent)
                LogUtils.d("MineFragment", "用户点击积分详情按钮，跳转到积分详情页面，携带points=$points")
            } else {
                LogUtils.d("MineFragment", "免费版本，积分详情功能已禁用")
            }
        }
        
        // 添加积分购买按钮点击事件
        ClickUtils.setOnClickListener(binding!!.btnPointsBuy) {
            if (!Const.isFree) {
                val intent = Intent(requireContext(), QZPointsBuyActivity::class.java)
                intent.putExtra("points", points) // 把当前积分传递给购买页
                startActivity(intent)
                LogUtils.d("MineFragment", "用户点击积分购买按钮，跳转到购买页，携带points=$points")
            } else {
                LogUtils.d("MineFragment", "免费版本，积分购买功能已禁用")
            }
        }

        // 添加收藏点击事件
        ClickUtils.setOnClickListener(binding!!.itemFavorite) {
            val intent = Intent(requireContext(), QWAFavoriteActivity::class.java)
            startActivity(intent)
        }
        // 添加隐私政策点击事件
        ClickUtils.setOnClickListener(binding!!.itemPrivacy) {
            val intent = Intent(requireContext(), QZPrivacyPolicyActivity::class.java)
            startActivity(intent)
        }
        // 添加用户协议点击事件
        ClickUtils.setOnClickListener(binding!!.itemAgreement) {
            val intent = Intent(requireContext(), WWAUserAgreementActivity::class.java)
            startActivity(intent)
        }
        // 添加举报投诉点击事件
        ClickUtils.setOnClickListener(binding!!.itemContact) {
            // The try covers only the launch of the screen; if it fails, the error is logged and
            // the click has no other effect.
            try {
                LogUtils.d("MineFragment", "用户点击举报投诉")
                val intent = Intent(requireContext(), QWACustomerServiceActivity::class.java)
                // Sending "2" as pageType opens the customer service screen in complaint mode; the
                // contact row below opens the same screen without this extra.
                intent.putExtra("pageType", "2") // 投诉模式
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e("MineFragment", "打开举报投诉页面失败", e)
            }
        }
        // 添加联系客服点击事件
        ClickUtils.setOnClickListener(binding!!.itemContact2) {
            try {
                LogUtils.d("MineFragment", "用户点击联系客服")
                val intent = Intent(requireContext(), QWACustomerServiceActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e("MineFragment", "打开客服页面失败", e)
            }
        }

        // 添加手机号绑定区域点击事件
        ClickUtils.setOnClickListener(binding!!.itemBindLayout) {
            // The check uses the manager's state at click time. If the manager already knows of a
            // phone number, the row shows a toast and does not open the binding screen.
            if (userInfoManager.hasPhoneNumber()) {
                ToastUtil.show(requireContext(), "您已绑定手机号")
            } else {
                try {
                    LogUtils.d("MineFragment", "用户点击手机号绑定区域，跳转到绑定页面")
                    val intent = Intent(requireContext(), QZPhoneBindingActivity::class.java)
                    intent.putExtra("from_mine", true) // 标记来自我的页面
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e("MineFragment", "跳转手机号绑定页面失败", e)
                }
            }
        }

        // 设置版本信息
        binding!!.tvVersion.text = AppVersionUtils.getVersionName(requireContext())

        // 版本item点击不做处理
        binding!!.itemVersion.setOnClickListener {
        }

        // 设置公司名称信息
        binding!!.tvCompanyName.text = "示例软件工作室 "
        binding!!.tvIcpLicense.text = "ICP备00000000号"

        // 添加兑换码点击事件
        ClickUtils.setOnClickListener(binding!!.itemRedeemCode) {
            showRedeemCodeDialog()
        }
    }

    // 显示兑换码弹窗
    private fun showRedeemCodeDialog() {
        // The dialog is kept in a field so that the redeem callback can hand it to
        // redeemMembership. The field is cleared on close, on success and on error; if it is
        // already null when redeem is tapped, the ?.let ignores the tap. Calling this method again
        // replaces the field.
        redeemCodeDialog = RedeemCodeDialog(
            context = requireContext(),
            onRedeemClick = { code -> redeemCodeDialog?.let { redeemMembership(code, it) } },
            onCloseClick = {
                LogUtils.d("MineFragment", "用户关闭兑换码弹窗")
                redeemCodeDialog = null
            }
        )
        redeemCodeDialog?.show()
    }

    // 兑换会员
    private fun redeemMembership(code: String, dialog: RedeemCodeDialog) {
        LogUtils.d("MineFragment", "开始兑换会员，兑换码: $code")
        // 显示加载状态
        dialog.showLoading()
        // 调用 redeemCode 接口
        val repository = PublicRepository()
        // A new PublicRepository is created for each call. The dialog is dismissed on both
        // outcomes, so the user sees only the result toast.
        repository.redeemCode(code, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean) {
                LogUtils.d("MineFragment", "兑换会员成功")
                dialog.dismiss()
                redeemCodeDialog = null
                ToastUtil.show(requireContext(), "兑换成功")
                // 兑换成功后刷新会员和积分信息
                refreshUserInfo()
            }

            // This code parameter shadows the redeem code string; only errorMsg is shown to the
            // user.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineFragment", "兑换会员失败: $errorMsg")
                dialog.dismiss()
                redeemCodeDialog = null
                ToastUtil.show(requireContext(), "兑换失败：$errorMsg")
            }
        })
    }

    /**
     * 更新VIP卡片状态
     */
    private fun updateVipCard() {
        // 获取用户信息缓存
        val userInfo = userInfoManager.cachedUserInfo
        // This reads the manager's cached user, not the object passed to updateUserInfo. The date
        // is blank when there is no cache or no end time, and formatEndTime shows an unparsable
        // value unchanged.
        val endTime = userInfo?.endTime?.let { formatEndTime(it) } ?: ""

        // 设置VIP状态
        binding!!.vipCard.setVipStatus(isVip, endTime, hasPoints, points)

        // 根据会员状态动态更新VIP卡片UI
        if (isVip) {
            binding!!.vipCard.tvVipStatus.text = "我的会员"
            // When endTime is blank, the description ends right after the label and its trailing
            // space.
            binding!!.vipCard.tvVipDesc.text = "会员有效期至 $endTime"
            binding!!.vipCard.tvVipAction.visibility = View.GONE
            
            // 用户是会员时，完全隐藏续费按钮
            LogUtils.d("MineFragment", "用户是会员，隐藏续费按钮")
        } else {
            binding!!.vipCard.tvVipStatus.text = "开通会员"
            binding!!.vipCard.tvVipDesc.text = "开通会员获得更多权益"
            binding!!.vipCard.tvVipAction.text = "立刻开通"
            binding!!.vipCard.tvVipAction.visibility = View.VISIBLE
            
            LogUtils.d("MineFragment", "用户不是会员，显示开通按钮")
        }
        
        // 设置VIP卡片点击事件
        binding!!.vipCard.setOnActionClickListener {
            // 如果用户已经是会员，则不显示会员购买入口
            if (isVip) {
                LogUtils.d("MineFragment", "用户已经是会员，不显示会员购买入口")
                ToastUtil.show(requireContext(), "您已经是会员了")
                return@setOnActionClickListener
            }
            
            if (!Const.isFree) {
                try {
                    LogUtils.d("MineFragment", "点击VIP卡片，当前会员状态: $isVip")
                    // Passes the "me" source tag and a no-op callback, so nothing on this screen
                    // reacts directly to the popup's result.
                    PayPopTriggerManager.triggerPayPop(
                        requireContext(),
                        "me",
                        { },
                        true
                    )
                } catch (e: Exception) {
                    LogUtils.e("MineFragment", "跳转到会员界面失败: ${e.message}")
                }
            } else {
                LogUtils.d("MineFragment", "免费版本，会员功能已禁用")
            }
        }
    }

    /**
     * 格式化有效期时间
     * @param endTime 用户信息中的end_time，毫秒时间戳字符串
     * @return 格式化后的时间字符串
     */
    private fun formatEndTime(endTime: String): String {
        // Parses the string as epoch milliseconds and formats it as yyyy-MM-dd in the device's
        // default time zone. A non-numeric value such as "abc" throws in toLong and is returned
        // unchanged, and so is an empty string.
        try {
            val timestamp = endTime.toLong()
            // A new formatter is built on each call, so no formatter state is shared between
            // calls.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.timeZone = TimeZone.getDefault() // 确保使用本地时区
            val date = Date(timestamp)
            return sdf.format(date)
        } catch (e: Exception) {
            // 如果转换失败，返回原始字符串
            return endTime
        }
    }

    /**
     * 更新积分卡片状态
     */
    private fun updatePointsCard() {
        // The number is shown whether or not hasPoints is set, so missing or zero points both
        // display as 0.
        try {
            // 更新积分数值显示
            binding!!.tvPointsAmount.text = points.toString()
            LogUtils.d("MineFragment", "更新积分显示: $points")
        } catch (e: Exception) {
            LogUtils.e("MineFragment", "更新积分卡片时出错: ${e.message}")
        }
    }
    
    /**
     * 根据isFree标志显示或隐藏会员和积分相关UI
     */
    private fun updateMembershipAndPointsVisibility() {
        // Called only from initView. In the free build it hides the VIP card, the points card and
        // the detail button, and in the paid build it shows them.
        try {
            if (Const.isFree) {
                // 免费版本，隐藏会员和积分相关UI
                binding!!.vipCard.visibility = View.GONE
                binding!!.llPointsCard.visibility = View.GONE
                binding!!.btnPointsDetail.visibility = View.GONE
                LogUtils.d("MineFragment", "免费版本：隐藏会员和积分相关UI")
            } else {
                // 付费版本，显示会员和积分相关UI
                binding!!.vipCard.visibility = View.VISIBLE
                binding!!.llPointsCard.visibility = View.VISIBLE
                binding!!.btnPointsDetail.visibility = View.VISIBLE
                LogUtils.d("MineFragment", "付费版本：显示会员和积分相关UI")
            }
        } catch (e: Exception) {
            LogUtils.e("MineFragment", "更新会员和积分UI显示时出错: ${e.message}")
        }
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        LogUtils.d("MineFragment", "开始加载用户信息")
        // Logs only whether an access token is present, never its value.
        LogUtils.d("MineFragment", "当前Token: ${if (TokenManager.getUserAccessToken().isNullOrEmpty()) "无" else "已设置"}")
        
        // Compare refreshUserInfo below: if this first load fails, the header falls back to
        // default values, while a failed refresh leaves the current display unchanged.
        userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d("MineFragment", "获取用户信息成功: ${userInfo.nickname}")
                LogUtils.d("MineFragment", "用户ID: ${userInfo.id}")
                LogUtils.d("MineFragment", "会员状态: ${userInfo.status}")
                updateUserInfo(userInfo)
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineFragment", "获取用户信息失败: $errorMsg")
                // 如果获取失败，显示默认信息
                showDefaultUserInfo()
            }
        })
    }

    /**
     * 更新用户信息显示
     */
    private fun updateUserInfo(userInfo: SzkjUserRespAPPVO) {
        // Manager callbacks may arrive off the main thread, so all view work is posted here.
        // Nothing is posted once the fragment is no longer attached.
        activity?.runOnUiThread {
            // An exception in any step is caught and logged, and the steps after it are skipped;
            // the header may then be left partly updated.
            try {
                // 更新头像
                if (userInfo.avatar.isNullOrEmpty()) {
                    // 没有头像使用默认的
                    GlideUtil.loadCircle(requireContext(), R.drawable.ic_avatar_cute_vest, binding!!.ivAvatar)
                    LogUtils.d("MineFragment", "使用默认头像")
                } else {
                    GlideUtil.loadCircle(requireContext(), userInfo.avatar, binding!!.ivAvatar)
                    LogUtils.d("MineFragment", "更新头像: ${userInfo.avatar}")
                }
                // 更新用户ID显示
                val userIdText = userInfo.id?.toString() ?: "未知"
                binding!!.tvId.text = "ID:${userIdText}"
                LogUtils.d("MineFragment", "更新用户ID: $userIdText")

                // 更新会员状态
                isVip = userInfo.isActiveMember()

                // 更新积分状态
                val userPoints = userInfo.points
                // These fields must be set before updateVipCard and updatePointsCard, which read
                // them. Examples: points null gives hasPoints false and points 0; points 0 gives
                // the same; points 5 gives true and 5.
                hasPoints = userPoints != null && userPoints > 0
                points = userPoints ?: 0

                updateVipCard()
                updatePointsCard()
                
                // 更新手机号显示
                val phoneNumber = userInfo.tel ?: ""
                // A null tel and an empty tel both show the not-bound label.
                if (phoneNumber.isNotEmpty()) {
                    binding?.itemPhone?.text = phoneNumber
                    LogUtils.d("MineFragment", "更新手机号显示: $phoneNumber")
                } else {
                    binding?.itemPhone?.text = "未绑定"
                    LogUtils.d("MineFragment", "手机号未绑定")
                }

                LogUtils.d("MineFragment", "用户信息更新完成: 会员状态=$isVip, 积分=$points")

            } catch (e: Exception) {
                LogUtils.e("MineFragment", "更新用户信息时出错: ${e.message}")
            }
        }
    }

    /**
     * 显示默认用户信息
     */
    private fun showDefaultUserInfo() {
        // Resets the three state fields and renders them again, so a failed load shows a
        // non-member with 0 points. The avatar and phone text are left as they were.
        activity?.runOnUiThread {
            try {
                // 显示默认ID信息
                binding!!.tvId.text = "ID:未知"
                // 设置默认状态
                isVip = false
                hasPoints = false
                points = 0

                // 更新UI
                updateVipCard()
                updatePointsCard()

                LogUtils.d("MineFragment", "显示默认用户信息")

            } catch (e: Exception) {
                LogUtils.e("MineFragment", "显示默认用户信息时出错: ${e.message}")
            }
        }
    }

    /**
     * 设置长按头像刷新功能
     */
    private fun setupRefresh() {
        // 长按头像刷新用户信息
        binding!!.ivAvatar.setOnLongClickListener {
            // Returning true consumes the long press, so no click event follows it.
            refreshUserInfo()
            true
        }
    }

    /**
     * 刷新用户信息
     */
    internal fun refreshUserInfo() {
        // Runs on a long press of the avatar, after a successful redemption and on every onResume.
        LogUtils.d("MineFragment", "开始刷新用户信息")
        userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d("MineFragment", "刷新用户信息成功: ${userInfo.nickname}")
                updateUserInfo(userInfo)
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineFragment", "刷新用户信息失败: $errorMsg")
            }
        })
    }

    /**
     * 加载人脸库列表
     */
    private fun loadFaceList() {
        LogUtils.d("MineFragment", "开始加载人脸库列表")
        
        faceLibraryManager.getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("MineFragment", "获取人脸库列表成功，数量: ${faceList.size}")
                LogUtils.d("MineFragment", "人脸库数据: $faceList")
                // The callback parameter shadows the field. The qualified receiver is needed
                // because an unqualified faceList = faceList would try to reassign the val
                // parameter and would not compile.
                this@QQMineFragment.faceList = faceList
                updateFaceGallery()
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineFragment", "获取人脸库列表失败: $errorMsg")
                // 如果获取失败，设置空列表并显示空状态
                this@QQMineFragment.faceList = emptyList()
                LogUtils.d("MineFragment", "设置空的人脸库列表")
                updateFaceGallery()

            }
        })
    }

    /**
     * 刷新人脸库列表（用于删除人脸等操作后刷新）
     */
    internal fun refreshFaceList() {
        LogUtils.d("MineFragment", "开始刷新人脸库列表")
        LogUtils.d("MineFragment", "刷新前faceList大小: ${faceList.size}")
        
        // Unlike loadFaceList, a failed refresh keeps the previous faceList and the view that
        // shows it.
        faceLibraryManager.refreshFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("MineFragment", "=== 刷新人脸库列表成功 ===")
                LogUtils.d("MineFragment", "旧faceList大小: ${this@QQMineFragment.faceList.size}")
                LogUtils.d("MineFragment", "新faceList大小: ${faceList.size}")
                LogUtils.d("MineFragment", "新faceList详细内容:")
                faceList.forEachIndexed { index, face ->
                    LogUtils.d("MineFragment", "  [$index] id=${face.id}, url=${face.url}")
                }
                
                this@QQMineFragment.faceList = faceList
                LogUtils.d("MineFragment", "faceList已更新，开始更新UI")
                updateFaceGallery()
                LogUtils.d("MineFragment", "=== 刷新人脸库列表完成 ===")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineFragment", "刷新人脸库列表失败: $errorMsg")
            }
        })
    }

    /**
     * 更新人脸库显示
     */
    internal fun updateFaceGallery() {
        // List callbacks call this method directly, so the view work is posted to the UI thread;
        // when activity is null, nothing is posted at all.
        activity?.runOnUiThread {
            try {
                // 检查binding是否已被清理（防止空指针异常）
                if (binding == null) {
                    LogUtils.w("MineFragment", "updateFaceGallery: binding为null，跳过更新")
                    return@runOnUiThread
                }
                
                LogUtils.d("MineFragment", "updateFaceGallery被调用，faceList大小: ${faceList.size}")
                LogUtils.d("MineFragment", "faceList内容: $faceList")
                
                // The gallery receives the current list reference, and deletion later reads items
                // back from the gallery through getFaceItem.
                binding!!.faceGallery.setFaceList(faceList)
                // 强制重新布局和绘制
                binding!!.faceGallery.requestLayout()
                binding!!.faceGallery.invalidate()
                LogUtils.d("MineFragment", "FaceGalleryView.setFaceList调用完成，传递了${faceList.size}个人脸，已强制刷新UI")

            } catch (e: Exception) {
                LogUtils.e("MineFragment", "更新人脸库显示时出错: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * 显示退出登录对话框（带注销账户按钮）
     */
    private fun showLogoutDialog() {
        // A member gets FOUR_ITEMS whatever the points. A non-member with 1001 points gets
        // VERTICAL_LIST, and a non-member with exactly 1000 points or fewer gets THREE_ITEMS.
        val logoutType = if (isVip) {
            LogoutDialog.LogoutType.FOUR_ITEMS
        } else if (points > 1000) {
            LogoutDialog.LogoutType.VERTICAL_LIST
        } else {
            LogoutDialog.LogoutType.THREE_ITEMS
        }
        val logoutDialog = LogoutDialog(requireContext(), logoutType)
        logoutDialog.setOnLogoutDialogClickListener(object : LogoutDialog.OnLogoutDialogClickListener {
            override fun onConfirmClick() {
                performLogout()
            }

            override fun onCancelClick() {
                // 用户点击取消
                ToastUtil.show(requireContext(), "已取消注销")
            }
        })
        logoutDialog.show()
    }

    /**
     * 执行登出操作
     */
    private fun performLogout() {
        // 显示登出处理中的提示
        ToastUtil.show(requireContext(), "正在注销账户...")
        
        val repository = PublicRepository()
        // Local data is cleared only after the server confirms. On error, the tokens, caches and
        // screens stay as they were.
        repository.logout(object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean) {
                LogUtils.d("MineFragment", "注销成功")
                ToastUtil.show(requireContext(), "账户已注销")
                // 清除所有用户数据缓存
                clearAllUserData()
                // 清除所有页面返回到开屏页
                val intent = Intent(requireContext(), QZSplashActivity::class.java)
                // CLEAR_TASK combined with NEW_TASK removes the task's existing activities, so
                // back cannot return here; the host activity is also finished explicitly.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                requireActivity().finish()
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineFragment", "注销失败: $errorMsg")
                ToastUtil.show(requireContext(), "注销失败：$errorMsg")
            }
        })
    }

    /**
     * 清除所有用户数据
     */
    private fun clearAllUserData() {
        // The manager, token and favorites calls are not wrapped here, so an exception from any of
        // them stops the later steps. The last two steps catch their own exceptions.
        LogUtils.d("MineFragment", "开始清除所有用户数据")
        
        // 1. 清除内存中的用户信息
        userInfoManager.clearCachedUserInfo()
        
        // 2. 清除人脸库缓存
        faceLibraryManager.clearCachedFaceList()
        
        // 3. 清除Token
        TokenManager.clearUserAccessToken()
        TokenManager.clearUserRefreshToken()
        
        // 4. 清除收藏数据
        FavoriteManager.getInstance().clearAllFavorites()
        
        // 5. 清除SharedPreferences中的用户数据
        clearSharedPreferencesData()
        
        // 6. 清除其他可能的缓存数据
        clearOtherCachedData()
        
        LogUtils.d("MineFragment", "所有用户数据已清除")
    }
    
    /**
     * 清除SharedPreferences中的用户数据
     */
    private fun clearSharedPreferencesData() {
        try {
            // Removes only the listed keys from the user_prefs file; other keys and other files
            // are kept. apply() changes the in-memory preferences immediately and writes to disk
            // in the background.
            val sharedPrefs = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            sharedPrefs.edit().apply {
                remove("user_id")
                remove("user_nickname")
                remove("user_avatar")
                remove("user_status")
                remove("user_points")
                remove("last_login_time")
                remove("user_settings")
                apply()
            }
            LogUtils.d("MineFragment", "SharedPreferences用户数据已清除")
        } catch (e: Exception) {
            LogUtils.e("MineFragment", "清除SharedPreferences失败: ${e.message}")
        }
    }
    
    /**
     * 清除其他可能的缓存数据
     */
    private fun clearOtherCachedData() {
        try {
            // 清除应用缓存目录
            val cacheDir = requireContext().cacheDir
            // deleteDirectory removes the cache directory itself as well as everything inside it.
            if (cacheDir.exists()) {
                deleteDirectory(cacheDir)
                LogUtils.d("MineFragment", "应用缓存目录已清除")
            }
            
            // 清除外部缓存目录
            val externalCacheDir = requireContext().externalCacheDir
            // externalCacheDir can be null; the == true comparison treats null the same as a
            // missing directory.
            if (externalCacheDir?.exists() == true) {
                deleteDirectory(externalCacheDir)
                LogUtils.d("MineFragment", "外部缓存目录已清除")
            }
            
        } catch (e: Exception) {
            LogUtils.e("MineFragment", "清除缓存目录失败: ${e.message}")
        }
    }
    
    /**
     * 递归删除目录
     */
    private fun deleteDirectory(dir: File) {
        // Works depth-first: children are deleted before their parent, because File.delete does
        // not remove a non-empty directory. listFiles returns null for a non-directory or on an
        // I/O error, and in that case no children are visited.
        if (dir.isDirectory) {
            dir.listFiles()?.forEach { file ->
                deleteDirectory(file)
            }
        }
        dir.delete()
    }



    /**
     * 处理删除人脸事件
     */
    private fun handleFaceDelete(position: Int) {
        LogUtils.d("MineFragment", "开始处理人脸删除，位置: $position")
        
        // 通过FaceGalleryView获取指定位置的人脸信息
        val faceData = binding!!.faceGallery.getFaceItem(position)

        if (faceData == null) {
            LogUtils.e("MineFragment", "无法获取位置${position} 的人脸数据")
            ToastUtil.show(requireContext(), "无法获取人脸数据")
            return
        }

        // 使用人脸ID执行删除
        val faceId = faceData.id
        if (faceId == null) {
            LogUtils.e("MineFragment", "人脸ID为空")
            ToastUtil.show(requireContext(), "人脸ID无效")
            return
        }

        LogUtils.d("MineFragment", "准备删除人脸，ID: $faceId, URL: ${faceData.url}")
        // The lambda is the success path. The list is then reloaded from the server through
        // refreshFaceList instead of being edited locally.
        userImgManager.deleteFaceWithConfirm(requireContext(), faceId) {
            // 删除成功后刷新人脸库列表
            LogUtils.d("MineFragment", "人脸删除成功，ID: $faceId")
            refreshFaceList()
        }
    }



    
    /**
     * 从FaceGalleryView同步faceList数据
     */
    private fun syncFaceListData() {
        val currentFaceList = binding!!.faceGallery.getFaceList()!!
        if (currentFaceList.isNotEmpty()) {
            faceList = currentFaceList.toList()
            LogUtils.d("MineFragment", "同步FaceGalleryView数据到本地，数量: ${faceList.size}")
        }
    }
    
    /**
     * 添加人脸
     */
    private fun addFace(oldUrl: String, url: String) {
        ToastUtil.show(requireContext(), "正在添加人脸...")
        
        LogUtils.d("MineFragment", "开始添加人脸，oldUrl: $oldUrl, url: $url")
        
        // When called from proceedWithImageUpload, the same URL arrives as both oldUrl and url. On
        // success it records a "face_add" event and refreshes the list. On error, FaceErrorHandler
        // receives the message and may send the user back to the camera or the picker.
        userImgManager.addUserImg(oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d("MineFragment", "添加人脸成功")
                UmengEventTracker.trackProcessClick(requireContext(),"face_add")
                // 刷新人脸库列表
                refreshFaceList()
                ToastUtil.show(requireContext(), "人脸添加成功")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineFragment", "添加人脸失败: $errorMsg")
                // 使用统一的错误处理
                FaceErrorHandler.handleError(requireContext(), errorMsg, object : FaceErrorHandler.ErrorActionListener {
                    override fun onTakePhoto() {
                        handleTakePhoto()
                    }

                    override fun onPickImage() {
                        handlePickImage()
                    }
                })
            }
        })
    }
    
    /**
     * 更新人脸
     */
    private fun updateFace(id: Long, oldUrl: String, url: String) {
        ToastUtil.show(requireContext(), "正在更新人脸...")
        
        userImgManager.updateUserImg(id, oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d("MineFragment", "更新人脸成功")
                // 刷新人脸库列表
                refreshFaceList()
                ToastUtil.show(requireContext(), "人脸更新成功")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineFragment", "更新人脸失败: $errorMsg")
                ToastUtil.show(requireContext(), "更新失败: $errorMsg")
            }
        })
    }

    /**
     * 显示拍照/选择照片对话框
     */
    private fun showPhotoSelectionDialog() {
        // onStartCreate is the album choice in this dialog: it is tracked as "album" and then
        // opens the picker through the host.
        val photoSelectionDialog = PhotoSelectionDialog(requireContext(), PhotoSelectionDialog.STYLE_NORMAL)
        photoSelectionDialog.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                UmengEventTracker.trackProcessClick(requireContext(),"camera")
                handleTakePhoto()
            }

            override fun onStartCreate() {
                UmengEventTracker.trackProcessClick(requireContext(),"album")
                handlePickImage()
            }

            override fun onRequestCameraPermission() {
                requestCameraPermission()
            }

            override fun onRequestStoragePermission() {
                requestStoragePermission()
            }
            
        })
        photoSelectionDialog.show()
    }

    /**
     * Until a listener is set, the photo dialog's camera, album and permission choices have no
     * effect.
     */
    fun setOnPhotoActionListener(listener: OnPhotoActionListener) {
        this.photoActionListener = listener
    }

    internal fun handleTakePhoto() {
        photoActionListener?.onTakePhoto()
    }

    internal fun handlePickImage() {
        photoActionListener?.onPickImage()
    }

    private fun requestCameraPermission() {
        photoActionListener?.onRequestCameraPermission()
    }

    private fun requestStoragePermission() {
        photoActionListener?.onRequestStoragePermission()
    }

    /**
     * 处理图片上传和添加到人脸库
     */
    private fun handleImageUploadAndAddFace(imageUri: Uri) {
        // 首先进行图片尺寸验证
        validateImageBeforeUpload(imageUri)
    }
    
    /**
     * 上传前验证图片尺寸和人脸检测
     */
    private fun validateImageBeforeUpload(imageUri: Uri) {
        LogUtils.d("MineFragment", "=== 开始图片验证（尺寸检查 + 人脸检测） ===")
        
        // 使用OPPO X Find的验证规则
        val validationResult = OPPOXFindImageValidator.validateImage(requireContext(), imageUri)
        
        if (!validationResult.isValid) {
            LogUtils.e("MineFragment", "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        
        LogUtils.d("MineFragment", "✓ 图片尺寸验证通过，开始人脸检测...")
        
        // 图片尺寸验证通过，进行人脸检测
        FaceDetectionUtil.detectFaceInImage(requireContext(), imageUri, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d("MineFragment", "人脸检测结果: $result, 消息: $message")
                
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    // 检测到人脸，再次确认
                    LogUtils.d("MineFragment", "✓ 人脸检测通过，显示授权确认弹窗")
                    // A picked image needs one more authorization step before upload. The second
                    // lambda handles cancel and the third handles refusal. Captured photos handled
                    // in validateImageFileBeforeUpload skip this dialog.
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        requireActivity(),
                        { proceedWithImageUpload(imageUri) },
                        { ToastUtil.show(requireContext(), "已取消授权") },
                        {
                            LogUtils.d("MineFragment", "用户未授权，不上传图片: $imageUri")
                            ToastUtil.show(requireContext(), "未授权，无法上传图片")
                        }
                    )
                } else {
                    // 人脸检测失败，显示具体错误
                    LogUtils.e("MineFragment", "❌ 人脸检测失败: $result")
                    FaceErrorHandler.handleDetectionError(requireContext(), result, message, object : FaceErrorHandler.ErrorActionListener {
                        override fun onTakePhoto() {
                            handleTakePhoto()
                        }

                        override fun onPickImage() {
                            handlePickImage()
                        }
                    })
                }
            }
        })
    }
    
    /**
     * 显示图片验证错误对话框
     */
    private fun showImageValidationErrorDialog(errorMessage: String) {
        LogUtils.d("MineFragment", "显示图片验证错误对话框: $errorMessage")
        
        // Only a message containing 尺寸过小 maps to IMAGE_TOO_SMALL. Both file-size branches give the
        // same type as else, so a message containing 文件大小过大, or any other text, yields
        // IMAGE_VALIDATION_ERROR.
        val errorType = when {
            errorMessage.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            errorMessage.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        val dialog = ErrorDialog(
            requireContext(),
            errorType,
            errorMessage
        )
        
        dialog.setOnErrorDialogClickListener(object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                dialog.dismiss()
            }

            // Both action buttons dismiss the dialog first and then retry through the host: the
            // main action retakes a photo and the secondary action opens the picker.
            override fun onMainActionClick() {
                dialog.dismiss()
                handleTakePhoto()
            }

            override fun onSecondaryActionClick() {
                dialog.dismiss()
                handlePickImage()
            }
        })
        
        dialog.show()
    }
    
    /**
     * 继续图片上传流程
     */
    internal fun proceedWithImageUpload(imageUri: Uri) {
        // Receives either a picked URI after authorization or a file URI built from a captured
        // photo, and uploads it with type "face".
        ToastUtil.show(requireContext(), "正在上传图片...")
        
        // 使用ImageUploadManager统一处理图片选择和上传
        ImageUploadManager.uploadImage(
            context = requireContext(),
            imageUri = imageUri,
            type = "face",
            callback = object : ImageUploadManager.UploadCallback {
                override fun onProgress(progress: Int) {
                    LogUtils.d("MineFragment", "图片上传进度: $progress%")
                }

                override fun onSuccess(response: String) {
                    LogUtils.d("MineFragment", "图片上传响应: $response")
                    // 解析响应中的图片路径
                    val imageUrl = parseImageUrlFromResponse(response)
                    // An empty result ends the flow. Server error codes were already shown by the
                    // parser, but a success response with unusable data is only logged.
                    if (imageUrl.length >0) {
                        // 添加人脸
                        addFace(imageUrl, imageUrl)
                    } else {
                        LogUtils.d("MineFragment", "图片URL为空，可能服务器返回错误或解析失败")
                        // 错误已经在parseImageUrlFromResponse中处理了
                    }
                }

                override fun onFailure(error: String) {
                    LogUtils.e("MineFragment", "图片上传失败: $error")
                    ToastUtil.show(requireContext(), "图片上传失败: $error")
                }
            }
        )
    }
    
    /**
     * 从上传响应中解析图片URL
     */
    private fun parseImageUrlFromResponse(response: String): String {
        return try {
            LogUtils.d("MineFragment", "开始解析上传响应: $response")
            
            // 尝试解析JSON格式
            val jsonObject = JSONObject(response)
            // optInt falls back to -1, so a JSON object without a code counts as an error.
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            // optString gives "" when data is missing, and the length check below then rejects it.
            val data = jsonObject.optString("data", "")
            
            LogUtils.d("MineFragment", "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 只有code为0或200才是成功，其余按错误处理
            if (code != 0 && code != 200) {
                LogUtils.e("MineFragment", "服务器返回错误，code: $code, msg: $msg")
                
                // 使用统一的错误处理
                FaceErrorHandler.handleError(requireContext(), response, object : FaceErrorHandler.ErrorActionListener {
                    override fun onTakePhoto() {
                        handleTakePhoto()
                    }
                    
                    override fun onPickImage() {
                        handlePickImage()
                    }
                })
                return ""
            }
            
            LogUtils.d("MineFragment", "服务器返回成功，code: $code")
            // 验证返回的data字段是否是有效的URL
            if (data.length > 0 && isValidImageUrl(data)) {
                LogUtils.d("MineFragment", "提取到有效的图片URL: $data")
                data
            } else {
                LogUtils.e("MineFragment", "成功响应但data字段无效: $data")
                ""
            }
        } catch (e: Exception) {
            // Text that is not a JSON object, such as a bare URL string, ends up here. It is
            // returned as the URL only if it passes isValidImageUrl.
            LogUtils.e("MineFragment", "解析图片URL失败: ${e.message}")
            // 如果解析失败，检查原始响应是否是有效的URL
            if (isValidImageUrl(response)) {
                LogUtils.d("MineFragment", "JSON解析失败，但响应是有效URL: $response")
                response
            } else {
                LogUtils.e("MineFragment", "JSON解析失败且响应不是有效URL: $response")
                ""
            }
        }
    }
    
    /**
     * 验证URL是否是有效的图片URL
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否包含错误代码
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w("MineFragment", "检测到错误代码的URL: $url")
            return false
        }
        
        // 检查是否是有效的URL格式
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // hide/show transactions change visibility without recreating the fragment, so onResume
        // does not run for them. Only the face list is refreshed here, not the user info.
        if (!hidden) {
            // Fragment变为可见时刷新数据
            // 使用延迟刷新，确保Fragment完全可见后再刷新
            binding?.root?.postDelayed({
                // This delayed runnable does not check the fragment state itself; it relies on the
                // activity and binding checks in updateFaceGallery once the refresh returns.
                refreshFaceList()
            }, 300)
        }
    }



    override fun onResume() {
        super.onResume()
        LogUtils.d("MineFragment", "onResume called")
        // 刷新用户信息，确保积分等数据是最新的
        refreshUserInfo()
        // 使用延迟刷新，确保Fragment完全可见后再刷新
        binding?.root?.postDelayed({
            // The view may be gone when the 300 ms delay ends. The refresh is skipped if the
            // fragment is no longer added or its binding has been cleared.
            if (isAdded && !isDetached && binding != null) {
                LogUtils.d("MineFragment", "onResume: 延迟300ms后开始刷新人脸库")
                refreshFaceList()
            } else {
                LogUtils.w("MineFragment", "onResume: Fragment状态异常，跳过刷新")
            }
        }, 300)
    }



    /**
     * 处理拍照结果
     */
    fun handleTakePhotoResult(photoFile: File) {
        // A missing file stops here with a toast. An existing file goes to the file validator by
        // its absolute path.
        if (photoFile.exists()) {
            val oldUrl = photoFile.absolutePath
            
            // 上传前验证图片文件
            validateImageFileBeforeUpload(oldUrl)
        } else {
            ToastUtil.show(requireContext(), "拍照失败，文件不存在")
        }
    }
    
    /**
     * 上传前验证图片文件
     */
    private fun validateImageFileBeforeUpload(imagePath: String) {
        LogUtils.d("MineFragment", "=== 开始图片文件验证（尺寸检查 + 人脸检测） ===")
        LogUtils.d("MineFragment", "图片路径: $imagePath")
        
        // 使用OPPO X Find的验证规则
        val validationResult = OPPOXFindImageValidator.validateImageFile(requireContext(), imagePath)
        
        if (!validationResult.isValid) {
            LogUtils.e("MineFragment", "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        
        LogUtils.d("MineFragment", "✓ 图片尺寸验证通过，开始人脸检测...")
        
        // 图片尺寸验证通过，进行人脸检测
        FaceDetectionUtil.detectFaceInImage(requireContext(), imagePath, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d("MineFragment", "人脸检测结果: $result, 消息: $message")

                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    // 检测到人脸，上传拍摄的图片文件
                    proceedWithImageUpload(Uri.fromFile(File(imagePath)))
                } else {
                    LogUtils.e("MineFragment", "❌ 人脸检测失败: $result")
                    FaceErrorHandler.handleDetectionError(requireContext(), result, message, object : FaceErrorHandler.ErrorActionListener {
                        override fun onTakePhoto() {
                            handleTakePhoto()
                        }

                        override fun onPickImage() {
                            handlePickImage()
                        }
                    })
                }
            }
        })
    }

    /**
     * 处理选择照片结果
     */
    fun handlePickImageResult(imageUri: Uri) {
        // Picked images take the URI route; captured photos take the file route through
        // handleTakePhotoResult.
        handleImageUploadAndAddFace(imageUri)
    }

}
