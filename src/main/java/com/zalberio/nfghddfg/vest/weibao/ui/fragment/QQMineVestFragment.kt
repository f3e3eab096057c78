/*
 * Drives the profile screen: it shows a random nickname kept in local preferences and the user ID,
 * keeps the face library gallery in step with the server, and routes menu taps to other screens or
 * to logout. The shared state is faceList. Load and refresh callbacks replace it, deletion removes
 * an entry locally first, and updateFaceGallery pushes it into the gallery on the UI thread.
 * Adding a face runs basic image validation, then face detection, an authorization dialog, the
 * upload, URL parsing and finally addFace, which triggers a list refresh. Camera, gallery and
 * permission actions are only forwarded to an OnPhotoActionListener set by the host, which returns
 * results through handleTakePhotoResult or handlePickImageResult.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import com.zalberio.nfghddfg.databinding.FragmentMineVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACustomerServiceActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWAFavoriteActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPrivacyPolicyActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZSplashActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAUserAgreementActivity
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.LogoutDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.utils.AppVersionUtils
import com.zalberio.nfghddfg.vest.weibao.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceDetectionUtil
import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.FaceLibraryManager
import com.zalberio.nfghddfg.vest.weibao.utils.FavoriteManager
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.TokenManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserImgManager
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import java.io.File
import org.json.JSONObject

/**
 * 马甲版我的页面Fragment
 * 负责展示和管理马甲版的用户资料，包括个人信息展示、人脸库管理等功能
 */
class QQMineVestFragment : BaseFragment<FragmentMineVestWeibaoBinding>() {
    
    /**
     * NICKNAME_PREF_KEY is the key used inside the "vest_prefs" preferences file. The two word
     * lists feed generateRandomNickname: 32 prefixes times 27 suffixes gives 864 possible prefix
     * and suffix pairs.
     */
    companion object {
        private const val NICKNAME_PREF_KEY = "vest_nickname"
        
        // 昵称前缀库
        private val NICKNAME_PREFIXES = listOf(
            "创意", "灵感", "梦幻", "星空", "阳光", "彩虹", "清风", "明月",
            "追梦", "飞翔", "璀璨", "闪耀", "温柔", "甜蜜", "快乐", "幸福",
            "智慧", "勇敢", "活力", "青春", "浪漫", "诗意", "优雅", "时尚",
            "可爱", "萌萌", "酷炫", "神秘", "奇妙", "精灵", "天使", "仙女"
        )
        
        // 昵称后缀库
        private val NICKNAME_SUFFIXES = listOf(
            "小达人", "创作者", "艺术家", "设计师", "探索者", "冒险家", "玩家", "高手",
            "大师", "新星", "精灵", "天使", "少年", "少女", "先锋", "达人", "能手",
            "小可爱", "小天才", "小画家", "小诗人", "之星", "使者", "守护者", "追光者",
            "筑梦人", "领航员"
        )
    }
    
    /** 是否处于编辑模式 */
    private var isEdit = false
    
    /** 人脸列表数据 */
    internal var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    
    /** 用户信息管理器 */
    private val userInfoManager = UserInfoManager.getInstance()
    
    /** 人脸库管理器 */
    private val faceLibraryManager = FaceLibraryManager.getInstance()
    
    /** 用户人脸库管理器 */
    private val userImgManager = UserImgManager.getInstance()
    
    /** 照片操作监听器 */
    private var photoActionListener: OnPhotoActionListener? = null
    
    /**
     * 初始化视图绑定
     */
    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentMineVestWeibaoBinding {
        // Passing false leaves the inflated root unattached; container only supplies layout
        // parameters for it.
        return FragmentMineVestWeibaoBinding.inflate(inflater, container, false)
    }
    
    /**
     * 初始化视图和事件监听
     */
    override fun initView() {
        // 先显示昵称（瞬间加载）
        binding!!.tvNickname.text = getOrGenerateNickname()
        // 先显示占位符ID
        binding!!.tvId.text = "ID:加载中..."
        
        // 加载用户信息
        loadUserInfo()
        
        // 初始化人脸列表
        loadFaceList()
        
        // 设置长按刷新监听
        setupRefresh()
        
        // 初始化事件监听
        /**
         * 复制ID按钮点击事件
         */
        ClickUtils.setOnClickListener(binding!!.ivEdit) {
            // Only the ID text goes to the clipboard, with a null label. When the manager has no
            // ID yet, the literal 未知 is copied instead.
            val id = userInfoManager.getUserId()?.toString() ?: "未知"
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(null, id)
            clipboard.setPrimaryClip(clip)
            ToastUtil.show(requireContext(), "已复制ID")
            LogUtils.d("已复制ID: $id")
        }
        
        /**
         * 注销按钮点击事件
         */
        ClickUtils.setOnClickListener(binding!!.ivSetting) {
            // The settings icon opens the account cancellation dialog, not a settings page.
            showLogoutDialog()
        }
        // Draws the gallery once with the current faceList, which starts empty, while loadFaceList
        // is still in flight.
        updateFaceGallery()
        // The gallery reports edit mode toggles here. The flag is kept in isEdit and the gallery
        // is redrawn from faceList.
        binding!!.faceGallery.setOnDeleteClickListener { edit ->
            isEdit = edit
            updateFaceGallery()
        }
        binding!!.faceGallery.setOnFaceDeleteListener { position ->
            // 处理人脸删除事件
            LogUtils.d("MineVestFragment", "收到删除事件，位置: $position")
            // position is an index in the gallery; handleFaceDelete maps it back to a face item
            // through the gallery itself.
            handleFaceDelete(position)
        }
        
        // 相机点击事件
        ClickUtils.setOnClickListener(binding!!.faceGallery.ivCamera) {
            // The camera icon and the empty state text below both open the same photo dialog, so
            // an empty library can be filled from either.
            showPhotoSelectionDialog()
        }
        
        // 空状态点击事件
        ClickUtils.setOnClickListener(binding!!.faceGallery.tvEmptyFace) {
            showPhotoSelectionDialog()
        }
        
        /**
         * 我的收藏菜单点击事件
         */
        ClickUtils.setOnClickListener(binding!!.itemFavorite) {
            startActivity(Intent(requireContext(), QWAFavoriteActivity::class.java))
        }
        
        /**
         * 隐私协议菜单点击事件
         */
        ClickUtils.setOnClickListener(binding!!.itemPrivacy) {
            startActivity(Intent(requireContext(), QZPrivacyPolicyActivity::class.java))
        }
        
        /**
         * 用户协议菜单点击事件
         */
        ClickUtils.setOnClickListener(binding!!.itemAgreement) {
            startActivity(Intent(requireContext(), WWAUserAgreementActivity::class.java))
        }
        
        /**
         * 举报投诉菜单点击事件
         * 跳转到客服页面，并传入页面类型
         */
        ClickUtils.setOnClickListener(binding!!.itemContact) {
            // startActivity failures are caught and logged, so a failed launch does not propagate
            // out of the click handler.
            try {
                LogUtils.d("MineVestFragment", "用户点击举报投诉")
                val intent = Intent(requireContext(), QWACustomerServiceActivity::class.java)
                // pageType "2" is what tells this report entry apart from the contact entry below,
                // which opens the same activity with no extra.
                intent.putExtra("pageType", "2")
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "打开举报投诉页面失败", e)
            }
        }
        
        /**
         * 联系客服菜单点击事件
         * 跳转到客服页面
         */
        ClickUtils.setOnClickListener(binding!!.itemContact2) {
            try {
                LogUtils.d("MineVestFragment", "用户点击联系客服")
                val intent = Intent(requireContext(), QWACustomerServiceActivity::class.java)
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "打开客服页面失败", e)
            }
        }
        
        // 设置版本信息
        binding!!.tvVersion.text = "V${AppVersionUtils.getVersionName(requireContext())}"
        
        // 设置公司名称和ICP备案
        binding!!.tvCompanyName.text = "示例企业 "
        binding!!.tvIcpLicense.text = "ICP备00000000号"
    }
    
    /**
     * 获取或生成昵称
     * 从本地读取已保存的昵称，如果没有则生成新的并保存
     */
    private fun getOrGenerateNickname(): String {
        // Reads from the private "vest_prefs" file. The first call generates a name and stores it,
        // and later calls return that same stored name.
        val context = requireContext()
        val prefs = context.getSharedPreferences("vest_prefs", Context.MODE_PRIVATE)
        
        // 尝试从本地读取
        var nickname = prefs.getString(NICKNAME_PREF_KEY, null)
        
        // Null (never saved) and empty are both treated as missing. apply() writes in the
        // background, but the new name is returned at once, so the screen shows it without waiting
        // for the write.
        if (nickname.isNullOrEmpty()) {
            // 生成新的随机昵称
            nickname = generateRandomNickname()
            // 保存到本地
            prefs.edit().putString(NICKNAME_PREF_KEY, nickname).apply()
            LogUtils.d("MineVestFragment", "生成新昵称: $nickname")
        } else {
            LogUtils.d("MineVestFragment", "读取已有昵称: $nickname")
        }
        
        // After the if, nickname is non-null on both branches, so it smart casts to String here.
        return nickname
    }
    
    /**
     * 生成随机昵称
     * 从前缀库和后缀库随机组合生成
     */
    private fun generateRandomNickname(): String {
        // random() picks uniformly, and both lists are non-empty constants, so it cannot throw.
        // For example 星空 plus 探索者 gives 星空探索者.
        val prefix = NICKNAME_PREFIXES.random()
        val suffix = NICKNAME_SUFFIXES.random()
        return "$prefix$suffix"
    }
    
    /**
     * 加载用户信息
     * 异步获取用户信息并更新界面
     */
    private fun loadUserInfo() {
        // Runs from initView after the nickname and the "ID:加载中..." placeholder are already on
        // screen. Either callback replaces that placeholder.
        LogUtils.d("MineVestFragment", "开始加载用户信息")
        
        // 获取用户信息
        userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d("MineVestFragment", "获取用户信息成功: ${userInfo.nickname}")
                // 更新UI
                updateUserInfo(userInfo)
            }
            
            // A failed load shows "ID:未知" instead of leaving the loading placeholder.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineVestFragment", "获取用户信息失败: $errorMsg")
                // 显示默认信息
                showDefaultUserInfo()
            }
        })
    }
    
    /**
     * 更新用户信息显示
     * 将从服务器获取的用户信息更新到界面上
     */
    private fun updateUserInfo(userInfo: SzkjUserRespAPPVO) {
        // Callbacks may arrive off the main thread, so the update is posted to the UI thread. If
        // activity is null the update is dropped. A null binding throws inside the try and is only
        // logged.
        activity?.runOnUiThread {
            try {
                // 更新ID
                binding!!.tvId.text = "ID:${userInfo.id?.toString() ?: "未知"}"
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "更新用户信息时出错: ${e.message}")
            }
        }
    }
    
    /**
     * 显示默认用户信息
     * 当无法获取用户信息时显示占位内容
     */
    private fun showDefaultUserInfo() {
        // Same threading and error handling as updateUserInfo; only the ID label is touched.
        activity?.runOnUiThread {
            try {
                binding!!.tvId.text = "ID:未知"
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "显示默认用户信息时出错: ${e.message}")
            }
        }
    }
    
    /**
     * 设置刷新监听
     * 长按头像刷新数据
     */
    private fun setupRefresh() {
        // 长按头像刷新数据
        binding!!.ivAvatar.setOnLongClickListener {
            // Returning true consumes the long press, so no ordinary click follows it on the
            // avatar.
            refreshUserInfo()
            true
        }
    }
    
    /**
     * 刷新用户信息
     * 强制从服务器重新获取用户信息并刷新界面
     */
    private fun refreshUserInfo() {
        LogUtils.d("MineVestFragment", "开始刷新用户信息")
        
        // A failed refresh is only logged. The ID already shown stays as it is, unlike
        // loadUserInfo, which falls back to 未知.
        userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d("MineVestFragment", "刷新用户信息成功")
                updateUserInfo(userInfo)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineVestFragment", "刷新用户信息失败: $errorMsg")
            }
        })
    }
    
    /**
     * 加载人脸库列表
     * 异步获取用户的人脸库数据并更新显示
     */
    private fun loadFaceList() {
        LogUtils.d("MineVestFragment", "开始加载人脸库列表")
        
        faceLibraryManager.getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("MineVestFragment", "获取人脸库列表成功，数量: ${faceList.size}")
                // The this@ qualifier is needed because the callback parameter is also named
                // faceList and would otherwise hide the field.
                this@QQMineVestFragment.faceList = faceList
                updateFaceGallery()
            }
            
            override fun onError(errorMsg: String) {
                // A failed initial load replaces the list with an empty one. The gallery then
                // shows its empty state rather than nothing at all.
                LogUtils.e("MineVestFragment", "获取人脸库列表失败: $errorMsg")
                // 显示空列表
                faceList = ArrayList()
                updateFaceGallery()
            }
        })
    }
    
    /**
     * 刷新人脸库列表（用于添加/删除后更新）
     * 强制从服务器重新获取人脸库数据
     */
    internal fun refreshFaceList() {
        LogUtils.d("MineVestFragment", "开始刷新人脸库列表")
        
        // Called after add and delete, from onResume and from onHiddenChanged, so several
        // refreshes can overlap. The last callback to arrive decides the list.
        faceLibraryManager.refreshFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(newFaceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("MineVestFragment", "刷新人脸库列表成功，数量: ${newFaceList.size}")
                this@QQMineVestFragment.faceList = newFaceList
                updateFaceGallery()
            }
            
            // Unlike loadFaceList, a failed refresh keeps the current list, including any local
            // removal made by handleFaceDelete.
            override fun onError(errorMsg: String) {
                LogUtils.e("MineVestFragment", "刷新人脸库列表失败: $errorMsg")
            }
        })
    }
    
    /**
     * 更新人脸库显示
     * 将数据绑定到FaceGalleryView并确保正确显示
     */
    internal fun updateFaceGallery() {
        // Can be called from any thread. Work is posted to the UI thread, skipped when activity is
        // null, and ended early when binding is null because the view is gone.
        activity?.runOnUiThread {
            try {
                if (binding == null) {
                    return@runOnUiThread
                }
                // The gallery gets the current list. requestLayout and invalidate then force a
                // remeasure and a redraw, in case the item count changed the gallery's size.
                binding!!.faceGallery.setFaceList(faceList)
                
                // 确保View正确显示
                binding!!.faceGallery.requestLayout()
                binding!!.faceGallery.invalidate()
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "更新人脸库显示时出错: ${e.message}")
            }
        }
    }
    
    /**
     * 显示注销确认对话框
     * 使用三项目注销对话框，包含取消和确认注销选项
     */
    private fun showLogoutDialog() {
        // THREE_ITEMS picks the dialog layout. Cancel only shows a toast; confirm starts
        // performLogout.
        val logoutDialog = LogoutDialog(requireContext(), LogoutDialog.LogoutType.THREE_ITEMS)
        logoutDialog.setOnLogoutDialogClickListener(object : LogoutDialog.OnLogoutDialogClickListener {
            override fun onCancelClick() {
                ToastUtil.show(requireContext(), "已取消注销")
            }
            
            override fun onConfirmClick() {
                performLogout()
            }
        })
        logoutDialog.show()
    }
    
    /**
     * 执行注销操作
     * 调用注销接口，清除所有用户数据，跳转到启动页
     */
    private fun performLogout() {
        ToastUtil.show(requireContext(), "正在注销账户...")
        
        val publicRepository = PublicRepository()
        // Local data is cleared only after the server reports success. On error nothing local
        // changes and the user stays signed in, with a toast carrying the server's message.
        publicRepository.logout(object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d("MineVestFragment", "注销成功")
                
                ToastUtil.show(requireContext(), "账户已注销")
                
                // 清除所有用户数据
                clearAllUserData()
                
                // 跳转到启动页
                val intent = Intent(requireContext(), QZSplashActivity::class.java)
                // CLEAR_TASK together with NEW_TASK empties the whole task, so Back cannot return
                // to this screen. Finishing the host activity as well ends it right away.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                requireActivity().finish()
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineVestFragment", "注销失败: $errorMsg")
                ToastUtil.show(requireContext(), "注销失败：$errorMsg")
            }
        })
    }
    
    /**
     * 清除所有用户数据
     * 注销后清除所有本地存储的用户相关数据
     */
    private fun clearAllUserData() {
        // 清除用户信息缓存
        userInfoManager.clearCachedUserInfo()
        
        // 清除人脸列表缓存
        faceLibraryManager.clearCachedFaceList()
        
        // 清除所有令牌
        TokenManager.clearUserAccessToken()
        // Both the access and the refresh tokens are removed, along with cached user info, the
        // cached face list and the favorites. All of this happens before the splash screen opens.
        TokenManager.clearUserRefreshToken()
        
        // 清除收藏数据
        FavoriteManager.getInstance().clearAllFavorites()
    }
    
    /**
     * 处理人脸删除
     * 显示确认对话框，确认后执行删除操作
     */
    private fun handleFaceDelete(position: Int) {
        // 根据位置获取实际的人脸数据
        val faceItem = binding!!.faceGallery.getFaceItem(position)

        // The gallery returns null for a position it cannot resolve; the delete is then abandoned
        // with a toast.
        if (faceItem == null) {
            ToastUtil.show(requireContext(), "无法获取人脸数据")
            return
        }
        val imgId = faceItem.id
        // The server id is what deleteFaceWithConfirm needs, so an item without one cannot be
        // deleted.
        if (imgId == null) {
        // 如果没有ID，提示错误信息
        ToastUtil.show(requireContext(), "人脸ID无效")
        return
    }
        
        // 使用UserImgManager的deleteFaceWithConfirm方法直接处理删除确认
        userImgManager.deleteFaceWithConfirm(requireContext(), imgId) {
            // 删除成功回调 - 无论本地状态如何，都继续刷新流程
            LogUtils.d("MineVestFragment", "删除人脸成功: $imgId")
            
            // 本地移除被删除的人脸（乐观更新）
            val mutableList = faceList.toMutableList()
            // Local update ahead of the server list: only the first entry with the deleted id is
            // removed. For example, ids [3, 7, 9] minus 7 leaves [3, 9]. If the id is already
            // gone, the list stays untouched and refreshFaceList still runs.
            val index = mutableList.indexOfFirst { it.id == imgId }
            if (index != -1) {
                mutableList.removeAt(index)
                faceList = mutableList
            }
            
            // 关闭删除模式
            binding?.faceGallery?.setDeleteMode(false)
            
            // 立即刷新界面（使用本地数据）
            updateFaceGallery()
            
            // 重新获取最新的人脸列表
            refreshFaceList()
        }
    }
    
    /**
     * 显示照片选择对话框（相机 + 相册一体化）
     * 用于添加人脸照片
     */
    private fun showPhotoSelectionDialog() {
        // STYLE_VEST selects the dialog style. Each dialog callback goes to a local handler, which
        // forwards it to photoActionListener.
        val photoSelectionDialog = PhotoSelectionDialog(requireContext(), PhotoSelectionDialog.STYLE_VEST)
        photoSelectionDialog.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                handleTakePhoto()
            }
            
            override fun onStartCreate() {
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
     * 照片操作监听器接口
     * 用于处理拍照、从相册选择等操作
     */
    interface OnPhotoActionListener {
        /**
         * Implemented by the host, which owns the camera, the gallery picker and permission
         * requests. The fragment only signals which action the user chose.
         */
        fun onTakePhoto()
        fun onPickImage()
        fun onRequestCameraPermission()
        fun onRequestStoragePermission()
    }
    
    /**
     * 设置照片操作监听器
     */
    fun setOnPhotoActionListener(listener: OnPhotoActionListener) {
        // Only one listener is kept, and a later call replaces the earlier one. Until one is set,
        // every photo and permission action does nothing.
        this.photoActionListener = listener
    }
    
    /**
     * 处理拍照
     * 转发拍照事件给监听器处理
     */
    internal fun handleTakePhoto() {
        // The safe call makes this a no-op when no listener has been set.
        photoActionListener?.onTakePhoto()
    }
    
    /**
     * 处理从相册选择图片
     * 转发选择图片事件给监听器处理
     */
    internal fun handlePickImage() {
        // Also reached from the error dialogs' retry buttons, so those retries depend on the host
        // listener too.
        photoActionListener?.onPickImage()
    }
    
    /**
     * 请求相机权限
     * 转发权限请求事件给监听器处理
     */
    private fun requestCameraPermission() {
        photoActionListener?.onRequestCameraPermission()
    }
    
    /**
     * 请求存储权限
     * 转发权限请求事件给监听器处理
     */
    private fun requestStoragePermission() {
        photoActionListener?.onRequestStoragePermission()
    }
    
    /**
     * 添加新的人脸到人脸库
     * 将上传的图片URL提交到服务器
     */
    private fun addFace(oldUrl: String, url: String) {
        // Gives both URLs to addUserImg; proceedWithImageUpload passes the same URL for both.
        ToastUtil.show(requireContext(), "正在添加人脸...")
        
        userImgManager.addUserImg(oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d("MineVestFragment", "添加人脸成功")
                
                // 重新获取人脸列表
                refreshFaceList()
                
                // refreshFaceList is asynchronous, so this toast can appear before the gallery
                // shows the new face.
                ToastUtil.show(requireContext(), "人脸添加成功")
            }
            
            override fun onError(errorMsg: String) {
                // FaceErrorHandler reads the error message and can offer a retry by camera or
                // gallery. Those retries go back through the same forwarders.
                LogUtils.e("MineVestFragment", "添加人脸失败: $errorMsg")
                // 使用统一的错误处理工具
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
     * 处理Fragment显示状态变化
     * 当Fragment从隐藏状态变为显示状态时刷新人脸列表
     */
    override fun onHiddenChanged(hidden: Boolean) {
        // Showing a hidden fragment does not call onResume, so the face list is refreshed here.
        // The refresh is posted 300 ms later on the root view; with a null binding, nothing is
        // scheduled.
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Fragment变为显示状态时刷新人脸列表
            binding?.root?.postDelayed({
                refreshFaceList()
            }, 300)
        }
    }
    
    /**
     * 处理Fragment恢复显示
     * 从其他页面返回时刷新用户信息和人脸库列表
     */
    override fun onResume() {
        // User info refreshes at once. The face list refresh waits 300 ms and then checks isAdded,
        // not detached and a present binding, because the fragment may be gone by the time the
        // runnable runs.
        super.onResume()
        LogUtils.d("MineVestFragment", "onResume called")
        // Fragment重新显示时刷新用户信息和人脸库列表
        refreshUserInfo()
        binding?.root?.postDelayed({
            if (isAdded && !isDetached && binding != null) {
                refreshFaceList()
            }
        }, 300)
    }
    
    /**
     * 处理拍照结果
     * 验证拍摄的照片并显示授权协议弹窗
     */
    fun handleTakePhotoResult(photoFile: File) {
        // A missing file means the capture produced nothing. Otherwise its absolute path goes
        // through the file-based validation chain.
        if (photoFile.exists()) {
            val imagePath = photoFile.absolutePath
            // 先验证图片文件
            validateImageFileBeforeUpload(imagePath)
        } else {
            ToastUtil.show(requireContext(), "拍照失败，文件不存在")
        }
    }
    
    /**
     * 验证图片文件（拍照获得的）
     * 先进行基础图片验证，再进行人脸检测
     */
    private fun validateImageFileBeforeUpload(imagePath: String) {
        // 1. 首先进行基础图片验证
        val validationResult = OPPOXFindImageValidator.validateImageFile(requireContext(), imagePath)
        // Basic image checks run first and stop the flow with an error dialog, so face detection
        // only runs on images that pass them.
        if (!validationResult.isValid) {
            showImageValidationErrorDialog(validationResult.message)
            return
        }
        
        // 2. 进行人脸检测
        FaceDetectionUtil.detectFaceInImage(requireContext(), imagePath, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    // 人脸检测通过，继续上传流程
                    val imageUri = Uri.fromFile(File(imagePath))
                    // Takes three callbacks. The first and third both start the upload with the
                    // same Uri, and the second, a refusal, only shows a toast.
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        requireActivity(),
                        {
                            // 用户同意授权，继续执行
                            proceedWithImageUpload(imageUri)
                        },
                        {
                            // 用户拒绝授权，显示提示
                            ToastUtil.show(requireContext(), "您已拒绝授权，无法添加人脸")
                        },
                        {
                            proceedWithImageUpload(imageUri)
                        }
                    )
                } else {
                    // 人脸检测失败，显示错误提示
                    FaceErrorHandler.handleDetectionError(requireContext(), result, message, object : FaceErrorHandler.ErrorActionListener {
                        // Retry choices from the detection error UI restart capture or picking
                        // through the host listener.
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
        // The dialog type is chosen by a substring of the validator's message. Text containing
        // 尺寸过小 gets IMAGE_TOO_SMALL; anything else gets IMAGE_VALIDATION_ERROR.
        val errorType = when {
            errorMessage.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        val dialog = ErrorDialog(requireContext(), errorType, errorMessage)
        dialog.setOnErrorDialogClickListener(object : ErrorDialog.OnErrorDialogClickListener {
            // The main action retries from the gallery and the secondary one from the camera. Each
            // dismisses the dialog before forwarding.
            override fun onMainActionClick() {
                dialog.dismiss()
                // 重新选择图片
                handlePickImage()
            }

            override fun onSecondaryActionClick() {
                dialog.dismiss()
                // 重新拍照
                handleTakePhoto()
            }

            override fun onCloseClick() {
                dialog.dismiss()
            }
        })
        dialog.show()
    }
    
    /**
     * 继续执行图片上传流程
     */
    internal fun proceedWithImageUpload(imageUri: Uri) {
        // 显示上传进度
        ToastUtil.show(requireContext(), "正在上传图片...")
        
        // 上传图片
        ImageUploadManager.uploadImage(requireContext(), imageUri, "face", object : ImageUploadManager.UploadCallback {
            // A success callback can still carry an error payload. parseImageUrlFromResponse
            // returns an empty string in that case, after showing any error UI, and addFace is
            // then skipped.
            override fun onSuccess(response: String) {
                // 提取图片URL
                val extractedUrl = parseImageUrlFromResponse(response)
                if (extractedUrl.isNotEmpty()) {
                // 添加人脸
                    addFace(extractedUrl, extractedUrl)
            }
            }
            
            // A transport failure only toasts the error text; the face error dialog is not shown
            // here.
            override fun onFailure(error: String) {
                ToastUtil.show(requireContext(), "图片上传失败: ${error}")
            }
            
            // Progress updates are ignored; the earlier toast is the only upload feedback.
            override fun onProgress(progress: Int) {
            }
        })
    }
    
    /**
     * 从上传结果中解析图片URL
     */
    private fun parseImageUrlFromResponse(response: String): String {
        // Accepts JSON whose code is 0 or 200 and whose data is a non-empty string that passes
        // isValidImageUrl. An http address in data with code 200 is returned as is. Any other JSON
        // shows the face error UI with the whole response and yields an empty string.
        return try {
            val jsonObject = JSONObject(response)
            val code = jsonObject.optInt("code", -1)
            val data = jsonObject.optString("data", "")
            
            if ((code == 0 || code == 200) && data.isNotEmpty() && isValidImageUrl(data)) {
                data
            } else {
                // 处理错误情况
                FaceErrorHandler.handleError(requireContext(), response, object : FaceErrorHandler.ErrorActionListener {
                    override fun onTakePhoto() {
                        handleTakePhoto()
                    }
                    
                    override fun onPickImage() {
                        handlePickImage()
                    }
                })
                ""
            }
        } catch (e: Exception) {
            // A response that is not JSON is treated as a bare URL and used only if it passes the
            // same URL check. This path shows no error UI.
            if (isValidImageUrl(response)) {
                response
            } else {
                ""
            }
        }
    }
    
    /**
     * 检查URL是否是有效的图片URL
     */
    private fun isValidImageUrl(url: String): Boolean {
        return !url.contains("1008007004") && 
               !url.contains("1008007001") && 
               !url.contains("违规") &&
               (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))
    }
    
    /**
     * 处理从相册选择的图片（人脸添加场景）
     */
    fun handlePickImageResult(imageUri: Uri) {
        // 上传图片并添加人脸
        handleImageUploadAndAddFace(imageUri)
    }
    
    /**
     * 处理图片上传和添加人脸
     * 验证图片并上传到服务器，然后添加到人脸库
     */
    private fun handleImageUploadAndAddFace(imageUri: Uri) {
        // 先验证图片
        validateImageBeforeUpload(imageUri)
    }
    
    /**
     * 上传前验证图片
     * 检查图片是否包含人脸，符合要求后再上传
     */
    private fun validateImageBeforeUpload(imageUri: Uri) {
        // 1. 首先进行基础图片验证
        val validationResult = OPPOXFindImageValidator.validateImage(requireContext(), imageUri)
        // Same two-stage check as the camera path, but the validator and the detector are given
        // the Uri instead of a file path.
        if (!validationResult.isValid) {
        showImageValidationErrorDialog(validationResult.message)
        return
        }
        
        // 2. 进行人脸检测
        FaceDetectionUtil.detectFaceInImage(requireContext(), imageUri, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                // The picked Uri goes unchanged to the upload after authorization. As in the
                // camera path, the first and third dialog callbacks both upload.
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                // 人脸检测通过，继续上传流程
                    AuthorizationDialogUtils.showAuthorizationDialog(
                    requireActivity(),
                    {
                        // 用户同意授权，继续执行
                            proceedWithImageUpload(imageUri)
                    },
                    {
                        // 用户拒绝授权，显示提示
                            ToastUtil.show(requireContext(), "您已拒绝授权，无法添加人脸")
                    },
                    {
                            proceedWithImageUpload(imageUri)
                    }
                )
            } else {
                // 人脸检测失败，显示错误提示
                    FaceErrorHandler.handleDetectionError(requireContext(), result, message, object : FaceErrorHandler.ErrorActionListener {
                    // Detection failures offer the same camera or gallery retries, forwarded to
                    // the host listener.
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

}
