/*
 * Runs a profile screen. It shows a random nickname kept on the device, the server user ID (tap to
 * copy), the version, company and filing text, and a face gallery built from the face library
 * manager. faceList is the state shared by the load, refresh and delete paths; each replaces it,
 * and updateFaceGallery pushes it to the view on the UI thread. Adding a face follows a fixed
 * chain: the host hands in a photo file or picked Uri, then come local validation, face detection,
 * an authorization dialog, upload, URL parsing, addFace and a list refresh. The host must register
 * an OnPhotoActionListener for camera, picker and permission taps to do anything. Logout clears
 * cached data and restarts the app at the splash activity.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.FragmentMineVestBinding
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.MFCCustomerServiceActivity
import com.zalberio.nfghddfg.ui.activity.MFCFavoriteActivity
import com.zalberio.nfghddfg.ui.activity.MFCPrivacyPolicyActivity
import com.zalberio.nfghddfg.ui.activity.MFCSplashActivity
import com.zalberio.nfghddfg.ui.activity.MFCUserAgreementActivity
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.dialog.LogoutDialog
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.utils.AppVersionUtils
import com.zalberio.nfghddfg.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.FaceDetectionUtil
import com.zalberio.nfghddfg.utils.FaceErrorHandler
import com.zalberio.nfghddfg.utils.FaceLibraryManager
import com.zalberio.nfghddfg.utils.FavoriteManager
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.utils.UserImgManager
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import com.zalberio.nfghddfg.vest._base.VestSpec
import java.io.File
import org.json.JSONObject

/**
 * The screen's state lives in the fields below, and every network answer comes back through
 * callbacks, so each UI write goes through runOnUiThread or a binding null check.
 */
class BMWMineVestFragment : BaseFragment<FragmentMineVestBinding>() {

    /**
     * Mirrors the gallery's delete mode and is set only by the gallery's delete-toggle callback in
     * initView.
     */
    private var isEdit = false
    /**
     * Starts empty, so the gallery shows its empty state until loadFaceList answers. Each path
     * replaces the whole list, and the delete path edits a copy.
     */
    private var faceList: List<SzkjUserImgRespAPPVO> = mutableListOf()
    
    // 使用管理类
    private val userInfoManager = UserInfoManager.getInstance()
    /**
     * Obtained through getInstance, so what these managers cache (user info, face list) outlives
     * this fragment, which is why clearAllUserData clears it on logout.
     */
    private val faceLibraryManager = FaceLibraryManager.getInstance()
    private val userImgManager = UserImgManager.getInstance()

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentMineVestBinding {
        // Passes false for attachToParent because the fragment framework adds the returned root to
        // the container itself.
        return FragmentMineVestBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        // 从本地读取或生成随机昵称
        val nickname = getOrGenerateNickname()
        // The nickname is local only: updateUserInfo writes just the ID, so the name stays the
        // same across server loads.
        binding!!.tvNickname.text = nickname

        // 初始化显示
        binding!!.tvId.text = "ID:加载中..."

        // 加载用户信息并更新UI
        loadUserInfo()

        // 加载人脸库列表
        loadFaceList()

        // 设置刷新功能（长按头像刷新）
        setupRefresh()

        // 编辑按钮 - 点击复制ID
        ClickUtils.setOnClickListener(binding!!.ivEdit) {
            val userId = userInfoManager.getUserId()
            // With no user ID, the placeholder text is what gets copied.
            val idText = userId?.toString() ?: "未知"

            // 复制到剪贴板
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Uses a null label, so only the ID text goes on the clipboard.
            val clip = ClipData.newPlainText(null, idText)
            clipboard.setPrimaryClip(clip)

            // 显示提示信息
            ToastUtil.show(requireContext(), "已复制ID")
            LogUtils.d("已复制ID: $idText")
        }

        // 设置按钮点击事件 - 点击后显示注销弹窗
        ClickUtils.setOnClickListener(binding!!.ivSetting) {
            showLogoutDialog()
        }

        // 初始化人脸库显示
        updateFaceGallery()

        // 设置删除按钮回调
        binding!!.faceGallery.setOnDeleteClickListener { isDeleteMode ->
            isEdit = isDeleteMode
            // Re-pushes the same list so the gallery redraws in the new mode.
            updateFaceGallery()
        }

        // 设置人脸删除回调
        binding!!.faceGallery.setOnFaceDeleteListener { position ->
            LogUtils.d("MineVestFragment", "收到删除事件，位置: $position")
            // The position is a gallery index, and handleFaceDelete maps it back to an item and
            // its id.
            handleFaceDelete(position)
        }

        // 添加人脸按钮
        ClickUtils.setOnClickListener(binding!!.faceGallery.ivCamera) {
            showPhotoSelectionDialog()
        }

        // 添加人脸按钮 - 空状态时的加号
        ClickUtils.setOnClickListener(binding!!.faceGallery.tvEmptyFace) {
            showPhotoSelectionDialog()
        }

        // 我的收藏
        ClickUtils.setOnClickListener(binding!!.itemFavorite) {
            startActivity(Intent(requireContext(), MFCFavoriteActivity::class.java))
        }

        // 隐私协议
        ClickUtils.setOnClickListener(binding!!.itemPrivacy) {
            startActivity(Intent(requireContext(), MFCPrivacyPolicyActivity::class.java))
        }

        // 用户协议
        ClickUtils.setOnClickListener(binding!!.itemAgreement) {
            startActivity(Intent(requireContext(), MFCUserAgreementActivity::class.java))
        }

        // 举报投诉 - 启动客服页面
        ClickUtils.setOnClickListener(binding!!.itemContact) {
            try {
                LogUtils.d("MineVestFragment", "用户点击举报投诉")
                val intent = Intent(requireContext(), MFCCustomerServiceActivity::class.java)
                // pageType "2" sets the complaint entry apart from the contact entry below, which
                // starts the same activity with no extra.
                intent.putExtra("pageType", "2")
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "打开举报投诉页面失败", e)
            }
        }

        // 联系客服 - 启动客服页面
        ClickUtils.setOnClickListener(binding!!.itemContact2) {
            try {
                LogUtils.d("MineVestFragment", "用户点击联系客服")
                startActivity(Intent(requireContext(), MFCCustomerServiceActivity::class.java))
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "打开客服页面失败", e)
            }
        }

        // 设置版本号
        binding!!.tvVersion.text = "V${AppVersionUtils.getVersionName(requireContext())}"

        // 设置公司信息（从VestConfig读取）
        var spec: VestSpec? = null
        try {
            // Reading VestConfig.current may throw, so Throwable is caught and spec stays null.
            // The two lines below then fall back to fixed text.
            spec = VestConfig.current
        } catch (e: Throwable) {
            // 读取失败时使用默认公司信息
        }
        binding!!.tvCompanyName.text = spec?.company ?: "示例科技"
        binding!!.tvIcpLicense.text = spec?.beian ?: "ICP备00000000号-1"
    }

    /**
     * 从本地读取昵称，如果没有则生成新的随机昵称
     */
    private fun getOrGenerateNickname(): String {
        val prefs = requireContext().getSharedPreferences("vest_prefs", Context.MODE_PRIVATE)
        // Uses null as the default, so a missing key and a stored empty string both lead to a new
        // nickname.
        var nickname = prefs.getString(NICKNAME_PREF_KEY, null)

        if (nickname.isNullOrEmpty()) {
            // 生成新的随机昵称
            nickname = generateRandomNickname()
            // apply() writes in the background. The new name is returned at once, and later visits
            // read it back unchanged.
            prefs.edit().putString(NICKNAME_PREF_KEY, nickname).apply()
            LogUtils.d("MineVestFragment", "生成新昵称: $nickname")
        } else {
            LogUtils.d("MineVestFragment", "读取已有昵称: $nickname")
        }

        return nickname
    }

    /**
     * 生成随机昵称（不带ID）
     */
    private fun generateRandomNickname(): String {
        // With 32 prefixes and 27 suffixes there are 864 names. For example, 星空 plus 探索者 gives
        // 星空探索者.
        val prefix = NICKNAME_PREFIXES.random()
        val suffix = NICKNAME_SUFFIXES.random()
        return "$prefix$suffix"
    }

    /**
     * 加载用户信息
     */
    private fun loadUserInfo() {
        LogUtils.d("MineVestFragment", "开始加载用户信息")
        // The callback may arrive off the main thread, so both branches go through helpers that
        // switch to the UI thread.
        userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d("MineVestFragment", "获取用户信息成功: ${userInfo.nickname}")
                updateUserInfo(userInfo)
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineVestFragment", "获取用户信息失败: $errorMsg")
                // A failed first load shows the unknown-ID text in place of the loading text.
                showDefaultUserInfo()
            }
        })
    }

    /**
     * 更新用户信息到UI
     */
    private fun updateUserInfo(userInfo: SzkjUserRespAPPVO) {
        // If the fragment has no activity when the answer arrives, the update is dropped. A
        // destroyed binding throws inside the try, and the error is only logged.
        activity?.runOnUiThread {
            try {
                // 只更新ID信息，昵称使用生成的随机昵称
                val id = userInfo.id?.toString() ?: "未知"
                binding!!.tvId.text = "ID:$id"
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "更新用户信息时出错: ${e.message}")
            }
        }
    }

    /**
     * 显示默认用户信息
     */
    private fun showDefaultUserInfo() {
        activity?.runOnUiThread {
            try {
                binding!!.tvId.text = "ID:未知"
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "显示默认用户信息时出错: ${e.message}")
            }
        }
    }

    /**
     * 设置刷新功能
     */
    private fun setupRefresh() {
        // 长按头像刷新
        binding!!.ivAvatar.setOnLongClickListener {
            refreshUserInfo()
            // Returning true consumes the long press, so no click is fired after it.
            true
        }
    }

    /**
     * 刷新用户信息
     */
    private fun refreshUserInfo() {
        LogUtils.d("MineVestFragment", "开始刷新用户信息")
        // Unlike loadUserInfo, a failed refresh leaves the ID already on screen as it is.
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
     */
    private fun loadFaceList() {
        LogUtils.d("MineVestFragment", "开始加载人脸库列表")
        faceLibraryManager.getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(newFaceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("MineVestFragment", "获取人脸库列表成功，数量: ${newFaceList.size}")
                // Loading replaces the whole list and redraws it.
                faceList = newFaceList
                updateFaceGallery()
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineVestFragment", "获取人脸库列表失败: $errorMsg")
                // A failed first load empties the gallery. A failed refresh, below, keeps the
                // current list.
                faceList = mutableListOf() // 清空列表
                updateFaceGallery()
            }
        })
    }

    /**
     * 刷新人脸库列表
     */
    private fun refreshFaceList() {
        LogUtils.d("MineVestFragment", "开始刷新人脸库列表")
        faceLibraryManager.refreshFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(newFaceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("MineVestFragment", "刷新人脸库列表成功，数量: ${newFaceList.size}")
                faceList = newFaceList
                updateFaceGallery()
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineVestFragment", "刷新人脸库列表失败: $errorMsg")
            }
        })
    }

    /**
     * 更新人脸库显示
     */
    private fun updateFaceGallery() {
        activity?.runOnUiThread {
            try {
                // Network callbacks can arrive after the view is destroyed, so a null binding ends
                // the update quietly.
                if (binding == null) {
                    return@runOnUiThread
                }
                // requestLayout and invalidate force a re-measure and redraw after the list
                // content changes.
                binding!!.faceGallery.setFaceList(faceList)
                binding!!.faceGallery.requestLayout()
                binding!!.faceGallery.invalidate()
            } catch (e: Exception) {
                LogUtils.e("MineVestFragment", "更新人脸库显示时出错: ${e.message}")
            }
        }
    }

    /**
     * 显示注销确认弹窗
     */
    private fun showLogoutDialog() {
        // 显示3项
        val logoutDialog = LogoutDialog(requireContext(), LogoutDialog.LogoutType.THREE_ITEMS)

        // Cancel only shows a toast, and confirm starts the logout request.
        logoutDialog.setOnLogoutDialogClickListener(object : LogoutDialog.OnLogoutDialogClickListener {
            override fun onCancelClick() {
                // 用户取消注销
                ToastUtil.show(requireContext(), "已取消注销")
            }

            override fun onConfirmClick() {
                // 用户确认注销
                performLogout()
            }
        })

        logoutDialog.show()
    }

    /**
     * 执行注销操作
     */
    private fun performLogout() {
        // 显示加载提示
        ToastUtil.show(requireContext(), "正在注销账户...")

        // 调用注销API
        val publicRepository = PublicRepository()
        publicRepository.logout(object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(result: Boolean?) {
                LogUtils.d("MineVestFragment", "注销成功")
                ToastUtil.show(requireContext(), "账户已注销")

                // 清除所有用户相关数据
                clearAllUserData()

                // 跳转到启动页面
                val context = requireContext()
                val intent = Intent(context, MFCSplashActivity::class.java)
                // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return to
                // logged-in screens. finish() then closes the host activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)

                // 结束当前Activity
                requireActivity().finish()
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineVestFragment", "注销失败: $errorMsg")
                ToastUtil.show(requireContext(), "注销失败：$errorMsg")
            }
        })
    }

    /**
     * 清除所有用户相关数据
     */
    private fun clearAllUserData() {
        // 清除用户信息缓存
        userInfoManager.clearCachedUserInfo()
        
        // 清除人脸库缓存
        faceLibraryManager.clearCachedFaceList()
        
        // 清除Token
        TokenManager.clearAll()
        
        // 清除收藏数据
        FavoriteManager.getInstance().clearAllFavorites()
    }

    /**
     * 处理人脸删除
     */
    private fun handleFaceDelete(position: Int) {
        // A null item or a null id stops with a toast before any delete request is made.
        val faceItem = binding!!.faceGallery.getFaceItem(position)
        if (faceItem == null) {
            ToastUtil.show(requireContext(), "无法获取人脸数据")
            return
        }

        val faceId = faceItem.id
        if (faceId == null) {
            ToastUtil.show(requireContext(), "人脸ID无效")
            return
        }

        // 使用UserImgManager删除人脸
        userImgManager.deleteFaceWithConfirm(requireContext(), faceId) {
            LogUtils.d("MineVestFragment", "删除人脸成功: $faceId")

            // 删除成功后从列表中移除
            val updatedList = faceList.toMutableList()
            // Finds the item by id, not by the tapped position, because the list may have been
            // refreshed since the tap. With ids [5, 9, 12] and faceId 9, index 1 is removed,
            // giving [5, 12]. If 9 is gone already, faceList stays unchanged.
            val indexToRemove = updatedList.indexOfFirst { it.id == faceId }
            if (indexToRemove != -1) {
                updatedList.removeAt(indexToRemove)
                faceList = updatedList
            }

            // 退出删除模式
            binding?.faceGallery?.setDeleteMode(false)

            // 立即更新显示
            updateFaceGallery()

            // 强制刷新人脸库列表
            refreshFaceList()
        }
    }

    /**
     * 显示拍照/相册选择弹框
     */
    private fun showPhotoSelectionDialog() {
        val dialog = PhotoSelectionDialog(requireContext(), PhotoSelectionDialog.STYLE_VEST)

        dialog.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                handleTakePhoto()
            }

            // onStartCreate is the dialog's pick-from-gallery choice, so it maps to
            // handlePickImage.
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

        dialog.show()
    }

    /**
     * 处理拍照
     */
    private fun handleTakePhoto() {
        // These four handlers only forward to the host's listener. With no listener set, each is a
        // no-op.
        photoActionListener?.onTakePhoto()
    }

    /**
     * 处理选择图片
     */
    private fun handlePickImage() {
        photoActionListener?.onPickImage()
    }

    /**
     * 请求相机权限
     */
    private fun requestCameraPermission() {
        photoActionListener?.onRequestCameraPermission()
    }

    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        photoActionListener?.onRequestStoragePermission()
    }

    /**
     * 添加人脸到库
     */
    private fun addFace(oldUrl: String, url: String) {
        // Both arguments come from the same uploaded URL (see proceedWithImageUpload).
        ToastUtil.show(requireContext(), "正在添加人脸...")

        userImgManager.addUserImg(oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d("MineVestFragment", "添加人脸成功")
                // 刷新人脸库列表
                refreshFaceList()
                ToastUtil.show(requireContext(), "人脸添加成功")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineVestFragment", "添加人脸失败: $errorMsg")
                // Failures go to FaceErrorHandler with retake and repick as retry actions. These
                // reuse the host listener.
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

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // 当Fragment从隐藏变为显示时，刷新人脸库
        if (!hidden && binding?.root != null) {
            binding?.root?.postDelayed({
                refreshFaceList()
            }, 300) // 延迟300ms
        }
    }

    override fun onResume() {
        super.onResume()
        // 当Fragment重新可见时，刷新用户信息和人脸库
        LogUtils.d("MineVestFragment", "onResume called")
        // 刷新用户信息
        refreshUserInfo()
        // 刷新人脸库列表
        binding?.root?.postDelayed({
            if (isAdded && !isDetached && binding != null) {
                refreshFaceList()
            }
        }, 300) // 延迟300ms
    }

    /**
     * 处理拍照结果
     */
    fun handleTakePhotoResult(photoFile: File) {
        // 处理拍照结果
        if (photoFile.exists()) {
            val imagePath = photoFile.absolutePath
            // Camera results take the file-path branch, and picked images take the Uri branch
            // below. Both run the same steps.
            validateImageFileBeforeUpload(imagePath)
        } else {
            ToastUtil.show(requireContext(), "拍照失败，文件不存在")
        }
    }

    /**
     * 处理选择图片结果
     */
    fun handlePickImageResult(imageUri: Uri) {
        // 处理选择图片结果
        handleImageUploadAndAddFace(imageUri)
    }

    /**
     * 处理图片上传和添加人脸
     */
    private fun handleImageUploadAndAddFace(imageUri: Uri) {
        // 第1步：上传前检查
        validateImageBeforeUpload(imageUri)
    }

    /**
     * 验证图片文件（拍照结果）
     */
    private fun validateImageFileBeforeUpload(imagePath: String) {
        // 第1步：上传前检查
        val validationResult = OPPOXFindImageValidator.validateImageFile(requireContext(), imagePath)
        if (!validationResult.isValid) {
            showImageValidationErrorDialog(validationResult.message)
            return
        }

        // 第2步：人脸检测
        FaceDetectionUtil.detectFaceInImage(requireContext(), imagePath, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    // 人脸检测通过
                    val imageUri = Uri.fromFile(File(imagePath))

                    // Of the three callbacks, the first and third both go on to upload. The second
                    // refuses with a toast and nothing is uploaded.
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        requireActivity(),
                        {
                            proceedWithImageUpload(imageUri)
                        },
                        {
                            ToastUtil.show(requireContext(), "您已拒绝授权，无法添加人脸")
                        },
                        {
                            proceedWithImageUpload(imageUri)
                        }
                    )
                } else {
                    // 人脸检测失败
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
        // Picks the dialog type by searching the message text. A message containing 尺寸过小 gets
        // IMAGE_TOO_SMALL, and any other gets IMAGE_VALIDATION_ERROR.
        val errorType = when {
            errorMessage.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        val errorDialog = ErrorDialog(requireContext(), errorType, errorMessage)
        errorDialog.setOnErrorDialogClickListener(object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                errorDialog.dismiss()
            }

            // The main action re-opens picking and the secondary action re-opens the camera. Each
            // dismisses the dialog first.
            override fun onMainActionClick() {
                errorDialog.dismiss()
                handlePickImage()
            }

            override fun onSecondaryActionClick() {
                errorDialog.dismiss()
                handleTakePhoto()
            }
        })

        errorDialog.show()
    }

    /**
     * 验证图片（第1步：上传前检查）
     */
    private fun validateImageBeforeUpload(imageUri: Uri) {
        // Same two-step check as the file branch, but run on the picked Uri.
        val validationResult = OPPOXFindImageValidator.validateImage(requireContext(), imageUri)
        if (!validationResult.isValid) {
            showImageValidationErrorDialog(validationResult.message)
            return
        }

        // 第2步：人脸检测
        FaceDetectionUtil.detectFaceInImage(requireContext(), imageUri, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    // 人脸检测通过
                    // 显示授权弹框
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        requireActivity(),
                        {
                            proceedWithImageUpload(imageUri)
                        },
                        {
                            ToastUtil.show(requireContext(), "您已拒绝授权，无法添加人脸")
                        },
                        {
                            proceedWithImageUpload(imageUri)
                        }
                    )
                } else {
                    // 人脸检测失败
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
     * 执行图片上传
     */
    private fun proceedWithImageUpload(imageUri: Uri) {
        ToastUtil.show(requireContext(), "正在上传图片...")

        // Uploads with type "face". The response body is parsed here, not by the upload manager.
        ImageUploadManager.uploadImage(requireContext(), imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onSuccess(responseData: String) {
                // 解析响应数据
                val imageUrl = parseImageUrlFromResponse(responseData)
                // An empty result means parsing failed. Any error UI has been shown already (or,
                // for a non-JSON body, nothing is shown), so addFace is skipped.
                if (imageUrl.isNotEmpty()) {
                    // 使用解析出的URL进行添加人脸操作
                    addFace(imageUrl, imageUrl)
                }
            }

            override fun onFailure(errorMessage: String) {
                ToastUtil.show(requireContext(), "图片上传失败: $errorMessage")
            }

            // Progress updates are ignored, and only the starting toast is shown.
            override fun onProgress(progress: Int) {
                // 上传进度
            }
        })
    }

    /**
     * 从响应数据中解析图片URL
     */
    private fun parseImageUrlFromResponse(responseData: String): String {
        return try {
            val jsonResponse = JSONObject(responseData)
            // A missing code reads as -1, which fails the success check below.
            val code = jsonResponse.optInt("code", -1)
            val data = jsonResponse.optString("data", "")

            if (code == 0 || code == 200) {
                if (data.isNotEmpty() && isValidImageUrl(data)) {
                    return data
                }
            }

            // 如果无法解析或不是有效URL，显示错误对话框
            FaceErrorHandler.handleError(requireContext(), responseData, object : FaceErrorHandler.ErrorActionListener {
                override fun onTakePhoto() {
                    handleTakePhoto()
                }

                override fun onPickImage() {
                    handlePickImage()
                }
            })
            ""
        } catch (e: Exception) {
            // 如果不是JSON格式，检查是否是有效的URL
            if (isValidImageUrl(responseData)) {
                responseData
            } else {
                ""
            }
        }
    }

    /**
     * 判断是否是有效的图片URL（不是错误提示）
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否包含错误码或错误提示
        if (url.contains("1008007004") ||
            url.contains("1008007001") ||
            url.contains("违规")) {
            return false
        }
        
        // 检查是否是有效的URL格式
        return url.startsWith("http://") || 
               url.startsWith("https://") ||
               url.startsWith("file://")
    }

    /**
     * Stays null until the host calls setOnPhotoActionListener. Until then every photo-related tap
     * does nothing.
     */
    private var photoActionListener: OnPhotoActionListener? = null

    /**
     * The host implements this to run the camera, the picker and permission requests. It then
     * sends results back through handleTakePhotoResult or handlePickImageResult.
     */
    interface OnPhotoActionListener {
        fun onTakePhoto()
        fun onPickImage()
        fun onRequestCameraPermission()
        fun onRequestStoragePermission()
    }

    /**
     * 设置拍照和选择图片的回调
     */
    fun setOnPhotoActionListener(listener: OnPhotoActionListener) {
        this.photoActionListener = listener
    }

    companion object {
        /**
         * The key under which the generated nickname is kept in the "vest_prefs" preferences file.
         */
        private const val NICKNAME_PREF_KEY = "vest_nickname"

        // 自然随机昵称前缀和后缀
        private val NICKNAME_PREFIXES = listOf(
            "创意", "灵感", "梦幻", "星空", "阳光", "彩虹", "清风", "明月", "追梦", "飞翔",
            "璀璨", "闪耀", "温柔", "甜蜜", "快乐", "幸福", "智慧", "勇敢", "活力", "青春",
            "浪漫", "诗意", "优雅", "时尚", "可爱", "萌萌", "酷炫", "神秘", "奇妙", "精灵",
            "天使", "仙女"
        )
        /**
         * Holds 27 entries, which paired with the 32 prefixes gives 864 possible nicknames.
         */
        private val NICKNAME_SUFFIXES = listOf(
            "小达人", "创作者", "艺术家", "设计师", "探索者", "冒险家", "玩家", "高手", "大师", "新星",
            "精灵", "天使", "少年", "少女", "先锋", "达人", "能手", "小可爱", "小天才", "小画家",
            "小诗人", "之星", "使者", "守护者", "追光者", "筑梦人", "领航员"
        )
    }
}
