package com.zalberio.nfghddfg.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.FragmentMineBinding
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.MFCCustomerServiceActivity
import com.zalberio.nfghddfg.ui.activity.MFCFavoriteActivity
import com.zalberio.nfghddfg.ui.activity.MFCPhoneBindingActivity
import com.zalberio.nfghddfg.ui.activity.MFCPointsBuyActivity
import com.zalberio.nfghddfg.ui.activity.MFCPointsDetailActivity
import com.zalberio.nfghddfg.ui.activity.MFCPrivacyPolicyActivity
import com.zalberio.nfghddfg.ui.activity.MFCSplashActivity
import com.zalberio.nfghddfg.ui.activity.MFCUserAgreementActivity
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
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.TokenManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserImgManager
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import com.zalberio.nfghddfg.vest._base.VestSpec
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * 我的Fragment，显示用户信息、会员状态、积分、人脸库等
 */
class BMWMineFragment : BaseFragment<FragmentMineBinding>() {
    /**
     * Obtained through getInstance, so every use in this class goes to the same manager objects;
     * all user info and face list loads and refreshes here go through these two.
     */
    private val userInfoManager = UserInfoManager.getInstance()
    private val faceLibraryManager = FaceLibraryManager.getInstance()

    /**
     * Membership and points state copied from the latest user info. It starts as non-member with
     * zero points, which is what the cards show until loadUserInfo or refreshUserInfo delivers
     * data, and showDefaultUserInfo resets it to these values on failure.
     */
    private var isVip: Boolean = false
    /**
     * True only when the server's points value is above zero; passed to the VIP card together with
     * points.
     */
    private var hasPoints: Boolean = false
    private var points: Int = 0
    /**
     * Holds the open redeem dialog so its submit callback can reach it; set back to null when the
     * dialog's close callback runs.
     */
    private var redeemCodeDialog: RedeemCodeDialog? = null

    /**
     * Latest face list from FaceLibraryManager; replaced as a whole rather than edited in place
     * here, and copied into the gallery by updateFaceGallery. Starts empty.
     */
    internal var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    /**
     * Set from the gallery's delete toggle just before the gallery is redrawn.
     */
    private var isEdit = false

    /**
     * Handles add, update and delete of face entries; the list itself is read back through
     * faceLibraryManager.
     */
    private val userImgManager = UserImgManager.getInstance()

    /**
     * Host callback that opens the camera or picker and requests permissions; while it is null
     * every photo request from the dialogs is silently dropped.
     */
    private var photoActionListener: OnPhotoActionListener? = null

    /**
     * Implemented by the host; after a capture or pick completes, the host is meant to call
     * handleTakePhotoResult or handlePickImageResult so the upload chain continues.
     */
    interface OnPhotoActionListener {
        fun onTakePhoto()
        fun onPickImage()
        fun onRequestCameraPermission()
        fun onRequestStoragePermission()
    }

    /**
     * Must be called by the host before any photo action; a later call replaces the earlier
     * listener.
     */
    fun setOnPhotoActionListener(listener: OnPhotoActionListener) {
        this.photoActionListener = listener
    }

    /**
     * Entry point for the photo dialog and for retry actions offered by error handlers; simply
     * forwards to the host.
     */
    internal fun handleTakePhoto() {
        photoActionListener?.onTakePhoto()
    }

    internal fun handlePickImage() {
        photoActionListener?.onPickImage()
    }


    /**
     * Camera result path: a missing file stops here with a toast, an existing file goes through
     * validation by its absolute path rather than by Uri.
     */
    fun handleTakePhotoResult(photoFile: File) {
        if (photoFile.exists()) {
            validateImageFileBeforeUpload(photoFile.absolutePath)
        } else {
            ToastUtil.show(requireContext(), "拍照失败，文件不存在")
        }
    }

    /**
     * Picker result path; the Uri goes through the same size check, detection and authorization
     * steps as a photo, but through the Uri-based validator.
     */
    fun handlePickImageResult(imageUri: Uri) {
        handleImageUploadAndAddFace(imageUri)
    }


    /**
     * Permission requests are forwarded unchanged; granting or denying is handled entirely by the
     * host.
     */
    private fun requestCameraPermission() {
        photoActionListener?.onRequestCameraPermission()
    }


    private fun requestStoragePermission() {
        photoActionListener?.onRequestStoragePermission()
    }

    /**
     * Single route from a picked Uri into validation.
     */
    private fun handleImageUploadAndAddFace(imageUri: Uri) {
        validateImageBeforeUpload(imageUri)
    }

    /**
     * 上传图片前的完整验证
     * 先检查图片尺寸，再进行人脸检测
     */
    private fun validateImageBeforeUpload(imageUri: Uri) {
        LogUtils.d("MineFragment", "=== 开始图片验证（尺寸检查 + 人脸检测） ===")

        // 第一步：检查图片尺寸和文件大小
        val imageValidationResult = OPPOXFindImageValidator.validateImage(requireContext(), imageUri)
        // A failed size or file check ends the flow here; its message both picks the dialog type
        // and is shown to the user, and face detection is never started.
        if (!imageValidationResult.isValid) {
            LogUtils.e("MineFragment", "图片验证失败: ${imageValidationResult.message}")
            // 直接显示ErrorDialog
            showImageValidationErrorDialog(imageValidationResult.message)
            return
        }

        LogUtils.d("MineFragment", "✓ 图片尺寸验证通过，开始人脸检测...")

        // 第二步：进行人脸检测
        FaceDetectionUtil.detectFaceInImage(requireContext(), imageUri, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d("MineFragment", "人脸检测结果: $result, 消息: $message")

                // Only SUCCESS leads on to upload; every other result goes to FaceErrorHandler,
                // whose retry actions restart the flow through the host's camera or picker.
                when (result) {
                    FaceDetectionUtil.DetectionResult.SUCCESS -> {
                        LogUtils.d("MineFragment", "✓ 人脸检测通过，显示授权确认弹窗")
                        //显示授权确认弹窗
                        AuthorizationDialogUtils.showAuthorizationDialog(
                            requireActivity(),
                            {
                                // This first callback and the third both start the same upload;
                                // only the second cancels with a toast.
                                LogUtils.d("MineFragment", "用户同意授权，开始上传图片")
                                proceedWithImageUpload(imageUri)
                            },
                            {
                                LogUtils.d("MineFragment", "用户拒绝授权")
                                ToastUtil.show(requireContext(), "已取消上传")
                            },
                            {
                                LogUtils.d("MineFragment", "用户确认授权，开始上传图片")
                                proceedWithImageUpload(imageUri)
                            }
                        )
                    }
                    else -> {
                        LogUtils.e("MineFragment", "❌ 人脸检测失败: $result")
                        FaceErrorHandler.handleDetectionError(
                            requireContext(),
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
            }
        })
    }

    /**
     * 显示图片验证错误对话框
     */
    private fun showImageValidationErrorDialog(errorMessage: String) {
        LogUtils.d("MineFragment", "显示图片验证错误对话框: $errorMessage")

        // Chooses the dialog style by matching text in the validator's message: a message
        // containing 尺寸过小 gives IMAGE_TOO_SMALL, while the two file-size messages and any other
        // text all give IMAGE_VALIDATION_ERROR.
        val errorType = when {
            errorMessage.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            errorMessage.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            errorMessage.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }

        val errorDialog = ErrorDialog(requireContext(), errorType, errorMessage)

        // Button handling is delegated to MineErrorDialogClickListener, built with this dialog and
        // this fragment.
        errorDialog.setOnErrorDialogClickListener(MineErrorDialogClickListener(errorDialog, this))

        errorDialog.show()
    }

    /**
     * 实际的图片上传和添加人脸逻辑
     */
    internal fun proceedWithImageUpload(imageUri: Uri) {
        // Shared final step for both the camera and picker paths, reached only after validation
        // and authorization; the toast appears before the upload starts.
        ToastUtil.show(requireContext(), "正在上传图片...")

        // The literal "face" is passed through to ImageUploadManager together with the Uri.
        ImageUploadManager.uploadImage(
            requireContext(),
            imageUri,
            "face",
            object : ImageUploadManager.UploadCallback {
                override fun onProgress(progress: Int) {
                    LogUtils.d("MineFragment", "图片上传进度: $progress%")
                }

                // Success here only means the request completed; the body is still inspected, and
                // an empty result from parseImageUrlFromResponse ends the flow with just a log,
                // since that method already reported any server error it recognised.
                override fun onSuccess(response: String) {
                    LogUtils.d("MineFragment", "图片上传响应: $response")
                    val imageUrl = parseImageUrlFromResponse(response)
                    if (imageUrl.isNotEmpty()) {
                        // The same uploaded URL is passed as both arguments to addFace.
                        addFace(imageUrl, imageUrl)
                    } else {
                        LogUtils.d("MineFragment", "图片URL为空，可能服务器返回错误或解析失败")
                    }
                }

                override fun onFailure(error: String) {
                    LogUtils.e("MineFragment", "图片上传失败: $error")
                    ToastUtil.show(requireContext(), "图片上传失败: $error")
                }
            }
        )
    }

    private fun parseImageUrlFromResponse(response: String): String {
        return try {
            LogUtils.d("MineFragment", "开始解析上传响应: $response")

            val jsonResponse = JSONObject(response)

            // optInt and optString do not throw on missing keys; a missing code becomes -1, which
            // takes the error branch, and a missing data becomes empty, which fails the URL check.
            val code = jsonResponse.optInt("code", -1)
            val msg = jsonResponse.optString("msg", "")
            val data = jsonResponse.optString("data", "")

            LogUtils.d("MineFragment", "解析结果 - code: $code, msg: $msg, data: $data")

            if (code == 0 || code == 200) {
                LogUtils.d("MineFragment", "服务器返回成功，code: $code")
                if (data.isNotEmpty() && isValidImageUrl(data)) {
                    LogUtils.d("MineFragment", "提取到有效的图片URL: $data")
                    data
                } else {
                    LogUtils.e("MineFragment", "成功响应但data字段无效: $data")
                    ""
                }
            } else {
                LogUtils.e("MineFragment", "服务器返回错误，code: $code, msg: $msg")
                // Errors are surfaced to the user only in this branch; the other empty-result
                // paths only log.
                FaceErrorHandler.handleError(
                    requireContext(),
                    response,
                    object : FaceErrorHandler.ErrorActionListener {
                        override fun onTakePhoto() {
                            handleTakePhoto()
                        }

                        override fun onPickImage() {
                            handlePickImage()
                        }
                    }
                )
                ""
            }
        } catch (e: Exception) {
            LogUtils.e("MineFragment", "解析图片URL失败: ${e.message}")
            if (isValidImageUrl(response)) {
                LogUtils.d("MineFragment", "JSON解析失败，但响应是有效URL: $response")
                response
            } else {
                LogUtils.e("MineFragment", "JSON解析失败且响应不是有效URL: $response")
                ""
            }
        }
    }

    private fun isValidImageUrl(url: String): Boolean {
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w("MineFragment", "检测到错误代码的URL: $url")
            return false
        }

        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }

    /**
     * Registers an uploaded image as a face. On success it records a face_add event, refreshes the
     * list from the server and toasts; on failure FaceErrorHandler interprets the message and can
     * offer retry through the camera or picker.
     */
    private fun addFace(oldUrl: String, url: String) {
        ToastUtil.show(requireContext(), "正在添加人脸...")
        LogUtils.d("MineFragment", "开始添加人脸，oldUrl: $oldUrl, url: $url")

        userImgManager.addUserImg(oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d("MineFragment", "添加人脸成功")
                UmengEventTracker.trackProcessClick(requireContext(), "face_add")
                refreshFaceList()
                ToastUtil.show(requireContext(), "人脸添加成功")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineFragment", "添加人脸失败: $errorMsg")

                // 使用统一的错误处理工具类
                FaceErrorHandler.handleError(
                    requireContext(),
                    errorMsg,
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
     * Same shape as addFace for an existing entry by id, but records no event and reports errors
     * only as a toast instead of through FaceErrorHandler.
     */
    private fun updateFace(id: Long, oldUrl: String, url: String) {
        ToastUtil.show(requireContext(), "正在更新人脸...")

        userImgManager.updateUserImg(id, oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d("MineFragment", "更新人脸成功")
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
     * Each option records its own tracking event before forwarding to the host; the album choice
     * arrives through onStartCreate.
     */
    private fun showPhotoSelectionDialog() {
        val dialog = PhotoSelectionDialog(requireContext(), PhotoSelectionDialog.STYLE_NORMAL)
        dialog.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                UmengEventTracker.trackProcessClick(requireContext(), "camera")
                handleTakePhoto()
            }

            override fun onStartCreate() {
                UmengEventTracker.trackProcessClick(requireContext(), "album")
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
     * attachToParent is false because the fragment framework adds the returned view itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentMineBinding {
        return FragmentMineBinding.inflate(inflater, container, false)
    }

    /**
     * Sets placeholder text, starts the two async loads, then wires listeners. The card updates
     * below use whatever isVip and points hold at this moment; updateUserInfo redraws them when
     * the user info callback fires.
     */
    override fun initView() {
        binding!!.tvId.text = "ID:加载中..."

        loadUserInfo()
        loadFaceList()

        setupRefresh()

        // Copies the user ID as plain text; if UserInfoManager has no ID the literal 未知 is copied
        // instead.
        ClickUtils.setOnClickListener(binding!!.ivEdit) {
            val userInfo = userInfoManager.getUserId()?.toString() ?: "未知"

            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(null, userInfo)
            clipboard.setPrimaryClip(clip)

            ToastUtil.show(requireContext(), "已复制ID")
            LogUtils.d("已复制ID: $userInfo")
        }

        ClickUtils.setOnClickListener(binding!!.ivSetting) {
            showLogoutDialog()
        }

        updateVipCard()
        updatePointsCard()
        // Runs after updateVipCard so free builds hide the cards regardless of what the card
        // update just drew.
        updateMembershipAndPointsVisibility()
        updateFaceGallery()

        // The gallery reports the new edit state; storing it and then redrawing from faceList
        // keeps the view in step with the latest list.
        binding!!.faceGallery.setOnDeleteClickListener { isEdit ->
            this.isEdit = isEdit
            updateFaceGallery()
        }

        // The position indexes the gallery's own items, which handleFaceDelete looks up from the
        // view rather than from faceList.
        binding!!.faceGallery.setOnFaceDeleteListener { position ->
            LogUtils.d("MineFragment", "收到删除事件，位置: $position")
            handleFaceDelete(position)
        }


        ClickUtils.setOnClickListener(binding!!.faceGallery.ivCamera) {
            showPhotoSelectionDialog()
        }

        ClickUtils.setOnClickListener(binding!!.faceGallery.tvEmptyFace) {
            showPhotoSelectionDialog()
        }

        ClickUtils.setOnClickListener(binding!!.btnPointsDetail) {
            // Free builds keep the button clickable but ignore the click; paid builds pass the
            // current points value to the next screen.
            if (!Const.isFree) {
                val intent = Intent(requireContext(), MFCPointsDetailActivity::class.java)
                intent.putExtra("points", points)
                startActivity(intent)
                LogUtils.d("MineFragment", "用户点击积分详情按钮，跳转到积分详情页面，携带points=$points")
            } else {
                LogUtils.d("MineFragment", "免费版本，积分详情功能已禁用")
            }
        }

        ClickUtils.setOnClickListener(binding!!.btnPointsBuy) {
            if (!Const.isFree) {
                val intent = Intent(requireContext(), MFCPointsBuyActivity::class.java)
                intent.putExtra("points", points)
                startActivity(intent)
                LogUtils.d("MineFragment", "用户点击积分购买按钮，跳转到购买页，携带points=$points")
            } else {
                LogUtils.d("MineFragment", "免费版本，积分购买功能已禁用")
            }
        }

        ClickUtils.setOnClickListener(binding!!.itemFavorite) {
            startActivity(Intent(requireContext(), MFCFavoriteActivity::class.java))
        }

        ClickUtils.setOnClickListener(binding!!.itemPrivacy) {
            startActivity(Intent(requireContext(), MFCPrivacyPolicyActivity::class.java))
        }

        ClickUtils.setOnClickListener(binding!!.itemAgreement) {
            startActivity(Intent(requireContext(), MFCUserAgreementActivity::class.java))
        }

        ClickUtils.setOnClickListener(binding!!.itemContact) {
            try {
                LogUtils.d("MineFragment", "用户点击举报投诉")
                val intent = Intent(requireContext(), MFCCustomerServiceActivity::class.java)
                // Same activity as the contact-service item below, told apart only by the pageType
                // extra "2"; the other item sends no extra.
                intent.putExtra("pageType", "2")
                startActivity(intent)
            } catch (e: Exception) {
                LogUtils.e("MineFragment", "打开举报投诉页面失败", e)
            }
        }

        ClickUtils.setOnClickListener(binding!!.itemContact2) {
            try {
                LogUtils.d("MineFragment", "用户点击联系客服")
                startActivity(Intent(requireContext(), MFCCustomerServiceActivity::class.java))
            } catch (e: Exception) {
                LogUtils.e("MineFragment", "打开客服页面失败", e)
            }
        }

        ClickUtils.setOnClickListener(binding!!.itemBindLayout) {
            // Users who already have a phone number only get a toast; otherwise the binding screen
            // opens with from_mine set to true.
            if (userInfoManager.hasPhoneNumber()) {
                ToastUtil.show(requireContext(), "您已绑定手机号")
            } else {
                try {
                    LogUtils.d("MineFragment", "用户点击手机号绑定区域，跳转到绑定页面")
                    val intent = Intent(requireContext(), MFCPhoneBindingActivity::class.java)
                    intent.putExtra("from_mine", true)
                    startActivity(intent)
                } catch (e: Exception) {
                    LogUtils.e("MineFragment", "跳转手机号绑定页面失败", e)
                }
            }
        }

        binding!!.tvVersion.text = AppVersionUtils.getVersionName(requireContext())

        binding!!.itemVersion.setOnClickListener {
        }

        // 通过 VestConfig 读取不同马甲包的法务信息，缺失则使用默认
        val spec: VestSpec? = runCatching { VestConfig.current }.getOrNull()
        // runCatching turns any exception from VestConfig.current into null, so each field falls
        // back to the built-in text when the config or that field is missing.
        binding!!.tvCompanyName.text = spec?.company ?: "示例数码工作室"
        binding!!.tvIcpLicense.text = spec?.beian ?: "ICP备00000000号-1"

        ClickUtils.setOnClickListener(binding!!.itemRedeemCode) {
            showRedeemCodeDialog()
        }

    }

    /**
     * 显示兑换码弹窗
     */
    private fun showRedeemCodeDialog() {
        // The submit lambda reads the field rather than a local and only proceeds while it is
        // non-null; closing sets it back to null, and opening again replaces the reference.
        redeemCodeDialog = RedeemCodeDialog(
            requireContext(),
            { redeemCode ->
                redeemCodeDialog?.let { dialog ->
                    redeemMembership(redeemCode, dialog)
                }
            },
            {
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
        LogUtils.d("MineFragment", "开始兑换会员，兑换码: $code")

        // Loading is shown before the request; both outcomes dismiss the dialog, so after a
        // failure the code has to be entered in a new dialog.
        dialog.showLoading()

        // A new PublicRepository is created for each redemption.
        val repository = PublicRepository()
        val listener = object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d("MineFragment", "兑换会员成功")
                dialog.dismiss()
                ToastUtil.show(requireContext(), "兑换成功")
                // The membership change is picked up by refreshing user info, which in turn
                // redraws the VIP card and points.
                refreshUserInfo()
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineFragment", "兑换会员失败: $errorMsg")
                dialog.dismiss()
                ToastUtil.show(requireContext(), "兑换失败：$errorMsg")
            }
        }

        repository.redeemCode(code, listener)
    }

    /**
     * Redraws the VIP card from isVip, points and the cached user's endTime. The action listener
     * is set again on every call, replacing the previous one, and it reads isVip when clicked, not
     * when set.
     */
    private fun updateVipCard() {
        val userInfo = userInfoManager.getCachedUserInfo()
        // A missing cached user or endTime gives an empty date string, so a member then sees the
        // validity text with nothing after it.
        val vipExpireTimeStr = userInfo?.endTime?.let { formatEndTime(it) } ?: ""
        binding!!.vipCard.setVipStatus(isVip, vipExpireTimeStr, hasPoints, points)

        if (isVip) {
            binding!!.vipCard.tvVipStatus.text = "我的会员"
            binding!!.vipCard.tvVipDesc.text = "会员有效期至 " + vipExpireTimeStr
            binding!!.vipCard.tvVipAction.visibility = View.GONE
            LogUtils.d("MineFragment", "用户是会员，隐藏续费按钮")
        } else {
            binding!!.vipCard.tvVipStatus.text = "开通会员"
            binding!!.vipCard.tvVipDesc.text = "开通会员获得更多权益"
            binding!!.vipCard.tvVipAction.text = "立刻开通"
            binding!!.vipCard.tvVipAction.visibility = View.VISIBLE
            LogUtils.d("MineFragment", "用户不是会员，显示开通按钮")
        }
        binding!!.vipCard.setOnActionClickListener {
            // Branch order matters: members just get a toast, paid builds open the pay popup with
            // scene "me", free builds only log.
            when {
                isVip -> {
                    LogUtils.d("MineFragment", "用户已经是会员，不显示会员购买入口")
                    ToastUtil.show(requireContext(), "您已经是会员了")
                }
                !Const.isFree -> {
                    try {
                        LogUtils.d("MineFragment", "点击VIP卡片，当前会员状态: " + isVip)
                        PayPopTriggerManager.triggerPayPop(
                            requireContext(),
                            "me",
                            { result ->
                                LogUtils.d("MineFragment", "会员弹窗回调: $result")
                            },
                            true
                        )
                    } catch (e: Exception) {
                        LogUtils.e("MineFragment", "跳转到会员界面失败: " + e.message)
                    }
                }
                else -> {
                    LogUtils.d("MineFragment", "免费版本，会员功能已禁用")
                }
            }
        }
    }

    /**
     * Treats the string as epoch milliseconds and formats it as yyyy-MM-dd in the device time
     * zone. Any parse failure returns the input unchanged, e.g. an already formatted date text or
     * an empty string passes straight through because toLong throws.
     */
    private fun formatEndTime(endTimeStr: String): String {
        return try {
            val endTimeMillis = endTimeStr.toLong()
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
                timeZone = TimeZone.getDefault()
            }
            val dateStr = sdf.format(Date(endTimeMillis))
            dateStr
        } catch (_: Exception) {
            endTimeStr
        }
    }

    /**
     * Shows the points field as plain text; exceptions such as a null binding are caught and
     * logged.
     */
    private fun updatePointsCard() {
        try {
            binding!!.tvPointsAmount.text = points.toString()
            LogUtils.d("MineFragment", "更新积分显示: $points")
        } catch (e: Exception) {
            LogUtils.e("MineFragment", "更新积分卡片时出错: ${e.message}")
        }
    }

    /**
     * Free builds hide the VIP card, the points card and the points detail button; the points buy
     * button is not toggled here.
     */
    private fun updateMembershipAndPointsVisibility() {
        try {
            if (Const.isFree) {
                binding!!.vipCard.visibility = View.GONE
                binding!!.llPointsCard.visibility = View.GONE
                binding!!.btnPointsDetail.visibility = View.GONE
                LogUtils.d("MineFragment", "免费版本：隐藏会员和积分相关UI")
            } else {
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
     * Only the token's length is logged. Success hands the user to updateUserInfo; failure resets
     * to the default state via showDefaultUserInfo.
     */
    private fun loadUserInfo() {
        LogUtils.d("MineFragment", "开始加载用户信息")
        LogUtils.d("MineFragment", "当前Token: 长度=${TokenManager.getUserAccessToken().length}")

        userInfoManager.getUserInfo(object : UserInfoManager.UserInfoCallback {
            override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                LogUtils.d("MineFragment", "获取用户信息成功: ${userInfo.nickname}")
                LogUtils.d("MineFragment", "用户ID: ${userInfo.id}")
                LogUtils.d("MineFragment", "会员状态: ${userInfo.status}")

                updateUserInfo(userInfo)
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("MineFragment", "获取用户信息失败: $errorMsg")
                showDefaultUserInfo()
            }
        })
    }

    /**
     * Runs on the UI thread through the activity; when activity is null the whole update is
     * skipped, and any exception inside is caught and logged.
     */
    private fun updateUserInfo(userInfo: SzkjUserRespAPPVO) {
        activity?.runOnUiThread {
            try {
                if (!userInfo.avatar.isNullOrEmpty()) {
                    GlideUtil.loadCircle(requireContext(), userInfo.avatar, binding!!.ivAvatar)
                    LogUtils.d("MineFragment", "更新头像: ${userInfo.avatar}")
                } else {
                    GlideUtil.loadCircle(requireContext(), R.drawable.ic_avatar_cute_vest, binding!!.ivAvatar)
                    LogUtils.d("MineFragment", "使用默认头像")
                }

                val userId = userInfo.id?.toString() ?: "未知"
                binding!!.tvId.text = "ID:$userId"
                LogUtils.d("MineFragment", "更新用户ID: $userId")

                // The three state fields are assigned before updateVipCard and updatePointsCard,
                // which read them. A null points value counts as 0, so hasPoints is false; e.g.
                // points 25 gives hasPoints true and shows 25.
                isVip = userInfo.isActiveMember()
                hasPoints = (userInfo.points ?: 0) > 0
                points = userInfo.points ?: 0

                updateVipCard()
                updatePointsCard()

                // A null or empty tel is shown as 未绑定.
                val phone = userInfo.tel ?: ""
                if (phone.isNotEmpty()) {
                    binding?.itemPhone?.text = phone
                    LogUtils.d("MineFragment", "更新手机号显示: $phone")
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
     * Used when loading fails: resets the state to non-member with zero points and redraws the
     * cards; the avatar and phone are left as they were.
     */
    private fun showDefaultUserInfo() {
        activity?.runOnUiThread {
            try {
                binding!!.tvId.text = "ID:未知"

                isVip = false
                hasPoints = false
                points = 0

                updateVipCard()
                updatePointsCard()

                LogUtils.d("MineFragment", "显示默认用户信息")
            } catch (e: Exception) {
                LogUtils.e("MineFragment", "显示默认用户信息时出错: ${e.message}")
            }
        }
    }

    /**
     * Long-pressing the avatar forces a server refresh; returning true consumes the long press so
     * no click follows it.
     */
    private fun setupRefresh() {
        binding!!.ivAvatar.setOnLongClickListener {
            refreshUserInfo()
            true
        }
    }

    /**
     * Unlike loadUserInfo, failure here only logs and keeps the currently shown state.
     */
    internal fun refreshUserInfo() {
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
     * Initial load: failure replaces faceList with an empty list and redraws, so the gallery is
     * given an empty list.
     */
    private fun loadFaceList() {
        LogUtils.d("MineFragment", "开始加载人脸库列表")

        faceLibraryManager.getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("MineFragment", "获取人脸库列表成功，数量: ${faceList.size}")
                LogUtils.d("MineFragment", "人脸库数据: $faceList")
                // The callback parameter shadows the field, so the qualified this is needed to
                // assign the field.
                this@BMWMineFragment.faceList = faceList
                updateFaceGallery()
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("MineFragment", "获取人脸库列表失败: $errorMsg")
                this@BMWMineFragment.faceList = mutableListOf()
                LogUtils.d("MineFragment", "设置空的人脸库列表")
                updateFaceGallery()
            }
        })
    }

    /**
     * Refresh used after add and delete and when the page becomes visible; on failure the previous
     * list stays displayed.
     */
    internal fun refreshFaceList() {
        LogUtils.d("MineFragment", "开始刷新人脸库列表")
        LogUtils.d("MineFragment", "刷新前faceList大小: ${faceList.size}")

        faceLibraryManager.refreshFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("MineFragment", "=== 刷新人脸库列表成功 ===")
                LogUtils.d("MineFragment", "旧faceList大小: ${this@BMWMineFragment.faceList.size}")
                LogUtils.d("MineFragment", "新faceList大小: ${faceList.size}")

                LogUtils.d("MineFragment", "新faceList详细内容:")
                faceList.forEachIndexed { index, vo ->
                    LogUtils.d("MineFragment", "  [$index] id=${vo.id}, url=${vo.url}")
                }

                this@BMWMineFragment.faceList = faceList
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
     * Callable from any thread: the body is posted to the UI thread, skipped when the activity is
     * gone, and returns early when the view binding has been cleared.
     */
    internal fun updateFaceGallery() {
        activity?.runOnUiThread {
            try {
                if (binding == null) {
                    LogUtils.w("MineFragment", "updateFaceGallery: binding为null，跳过更新")
                    return@runOnUiThread
                }

                LogUtils.d("MineFragment", "updateFaceGallery被调用，faceList大小: ${faceList.size}")
                LogUtils.d("MineFragment", "faceList内容: $faceList")

                // The list is handed over, then layout and redraw are requested explicitly.
                binding!!.faceGallery.setFaceList(faceList)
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
     * Dialog layout depends on state: members get FOUR_ITEMS, non-members with more than 1000
     * points get VERTICAL_LIST, everyone else THREE_ITEMS. E.g. 1500 points gives VERTICAL_LIST,
     * while exactly 1000 gives THREE_ITEMS.
     */
    private fun showLogoutDialog() {
        val logoutType = when {
            isVip -> LogoutDialog.LogoutType.FOUR_ITEMS
            points > 1000 -> LogoutDialog.LogoutType.VERTICAL_LIST
            else -> LogoutDialog.LogoutType.THREE_ITEMS
        }

        val dialog = LogoutDialog(requireContext(), logoutType)
        dialog.setOnLogoutDialogClickListener(object : LogoutDialog.OnLogoutDialogClickListener {
            override fun onCancelClick() {
                ToastUtil.show(requireContext(), "已取消注销")
            }

            override fun onConfirmClick() {
                performLogout()
            }
        })
        dialog.show()
    }

    /**
     * Local data is cleared only after the server confirms; on error nothing is cleared and the
     * user stays on this page.
     */
    private fun performLogout() {
        ToastUtil.show(requireContext(), "正在注销账户...")

        val repository = PublicRepository()
        repository.logout(object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d("MineFragment", "注销成功")
                ToastUtil.show(requireContext(), "账户已注销")

                // Clearing happens before navigation so the splash screen starts without cached
                // user, token or face data.
                clearAllUserData()

                val intent = Intent(requireContext(), MFCSplashActivity::class.java)
                // NEW_TASK with CLEAR_TASK removes every existing activity in the task, and the
                // current activity is also finished explicitly.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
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
     * Order runs from in-memory caches to tokens, favorites, preferences and then files; only the
     * last two steps catch their own exceptions, so a throw in an earlier step stops the steps
     * after it.
     */
    private fun clearAllUserData() {
        LogUtils.d("MineFragment", "开始清除所有用户数据")

        userInfoManager.clearCachedUserInfo()
        faceLibraryManager.clearCachedFaceList()

        TokenManager.clearAll()

        FavoriteManager.getInstance().clearAllFavorites()

        clearSharedPreferencesData()

        clearOtherCachedData()

        LogUtils.d("MineFragment", "所有用户数据已清除")
    }

    private fun clearSharedPreferencesData() {
        try {
            // Removes only these listed keys from user_prefs; other keys in that file are kept.
            // apply() writes the change asynchronously.
            val sharedPref = requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            sharedPref.edit().apply {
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
     * deleteDirectory also deletes the root directory itself, not just its contents; a null or
     * missing external cache directory is skipped.
     */
    private fun clearOtherCachedData() {
        try {
            val cacheDir = requireContext().cacheDir
            if (cacheDir.exists()) {
                deleteDirectory(cacheDir)
                LogUtils.d("MineFragment", "应用缓存目录已清除")
            }

            val externalCacheDir = requireContext().externalCacheDir
            if (externalCacheDir != null && externalCacheDir.exists()) {
                deleteDirectory(externalCacheDir)
                LogUtils.d("MineFragment", "外部缓存目录已清除")
            }
        } catch (e: Exception) {
            LogUtils.e("MineFragment", "清除缓存目录失败: ${e.message}")
        }
    }

    /**
     * Depth-first: children are deleted before their parent so the parent is empty when its delete
     * is attempted. A plain file skips the loop and is deleted directly; the result of File.delete
     * is ignored, and listFiles returning null leaves that directory's children in place.
     */
    private fun deleteDirectory(directory: File) {
        if (directory.isDirectory) {
            val files = directory.listFiles()
            if (files != null) {
                for (file in files) {
                    deleteDirectory(file)
                }
            }
        }
        directory.delete()
    }

    /**
     * 处理人脸删除
     * @param position 要删除的人脸位置
     */
    private fun handleFaceDelete(position: Int) {
        LogUtils.d("MineFragment", "开始处理人脸删除，位置: $position")

        // The item comes from the gallery view by position; a null item or a null id stops with a
        // toast and no delete is sent.
        val faceItem = binding!!.faceGallery.getFaceItem(position)
        if (faceItem == null) {
            LogUtils.e("MineFragment", "无法获取位置${position} 的人脸数据")
            ToastUtil.show(requireContext(), "无法获取人脸数据")
            return
        }

        val faceId = faceItem.id
        if (faceId == null) {
            LogUtils.e("MineFragment", "人脸ID为空")
            ToastUtil.show(requireContext(), "人脸ID无效")
            return
        }

        val faceUrl = faceItem.url
        LogUtils.d("MineFragment", "准备删除人脸，ID: $faceId, URL: $faceUrl")

        // The lambda is the success callback; it refreshes from the server rather than removing
        // the item from faceList locally.
        userImgManager.deleteFaceWithConfirm(requireContext(), faceId) {
            LogUtils.d("MineFragment", "人脸删除成功，ID: $faceId")
            refreshFaceList()
        }
    }

    /**
     * 同步FaceGalleryView的数据到本地faceList
     */
    private fun syncFaceListData() {
        // 从FaceGalleryView获取当前的人脸列表
        val currentFaceList = binding!!.faceGallery.getFaceList()
        // Copies the gallery's list into faceList only when it is non-empty, so an empty gallery
        // never clears the local list; toList makes a separate list.
        if (currentFaceList.isNotEmpty()) {
            faceList = currentFaceList.toList()
            LogUtils.d("MineFragment", "同步FaceGalleryView数据到本地，数量: ${faceList.size}")
        }
    }

    /**
     * 拍照后验证图片尺寸并进行人脸检测
     */
    private fun validateImageFileBeforeUpload(imageFilePath: String) {
        LogUtils.d("MineFragment", "=== 开始图片文件验证（尺寸检查 + 人脸检测） ===")
        LogUtils.d("MineFragment", "图片路径: $imageFilePath")

        // 第一步：检查图片尺寸和文件大小
        val imageValidationResult = OPPOXFindImageValidator.validateImageFile(requireContext(), imageFilePath)
        // Same two-step check as the Uri path but on a file path; a failure shows the same error
        // dialog and detection is not started.
        if (!imageValidationResult.isValid) {
            LogUtils.e("MineFragment", "图片验证失败: ${imageValidationResult.message}")
            // 直接显示ErrorDialog
            showImageValidationErrorDialog(imageValidationResult.message)
            return
        }

        LogUtils.d("MineFragment", "✓ 图片尺寸验证通过，开始人脸检测...")

        // 第二步：进行人脸检测
        FaceDetectionUtil.detectFaceInImage(requireContext(), imageFilePath, object : FaceDetectionUtil.FaceDetectionCallback {
            override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
                LogUtils.d("MineFragment", "人脸检测结果: $result, 消息: $message")

                if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
                    val imageUri = Uri.fromFile(File(imageFilePath))
                    AuthorizationDialogUtils.showAuthorizationDialog(
                        requireActivity(),
                        {
                            proceedWithImageUpload(imageUri)
                        },
                        {
                            LogUtils.d("MineFragment", "用户拒绝授权")
                            ToastUtil.show(requireContext(), "已取消上传")
                        },
                        {
                            proceedWithImageUpload(imageUri)
                        }
                    )
                } else {
                    LogUtils.e("MineFragment", "❌ 人脸检测失败: $result")
                    FaceErrorHandler.handleDetectionError(
                        requireContext(),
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
     * When the fragment is shown again after being hidden, the face list is refreshed 300 ms
     * later; if the binding is already null nothing is posted.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Fragment变为可见时，刷新人脸库
            binding?.root?.postDelayed({
                refreshFaceList()
            }, 300)
        }
    }
    
    /**
     * User info refreshes immediately on every resume; the face list refresh waits 300 ms and then
     * checks that the fragment is still added, not detached and still has a binding, since its
     * state can change during the delay.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.d("MineFragment", "onResume called")
        refreshUserInfo()
        // 延迟刷新人脸库
        binding?.root?.postDelayed({
            if (isAdded && !isDetached && binding != null) {
                LogUtils.d("MineFragment", "onResume: 延迟300ms后开始刷新人脸库")
                refreshFaceList()
            } else {
                LogUtils.w("MineFragment", "onResume: Fragment状态异常，跳过刷新")
            }
        }, 300)
    }
}
