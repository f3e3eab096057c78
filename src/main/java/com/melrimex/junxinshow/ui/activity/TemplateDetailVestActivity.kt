/*
 * Shows one template's detail page: a preview that is a video, an image banner or a single image,
 * a face gallery, and, for templates whose faceNum is above 1, a left and a right face slot. The
 * chosen face ids then go to the creation progress page. onCreate reads the template id and title
 * from the intent and starts the detail and user-info requests. The template data lives in
 * templateModule, and every faceNum check treats a null template as 0, which selects single-face
 * rules. New faces come from the camera (request 2001) or the gallery (2002); they are validated
 * and processed, then sent to the photo selection page (1001), whose result fills faceId or the
 * current side's slot after a one-second delay. checkPointsAndStart and proceedWithFaces check
 * points and then the selected faces before detectFace; startCreation packs ids, urls and template
 * fields into extras and is blocked by launchingCreation until the next onResume.
 */
package com.melrimex.junxinshow.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrimex.junxinshow.base.BaseActivity
import com.melrimex.junxinshow.model.SzkjModuleRespAPPVO
import com.melrimex.junxinshow.model.SzkjUserImgRespAPPVO
import com.melrimex.junxinshow.utils.FaceDetector
import com.google.android.material.imageview.ShapeableImageView
import com.tortefen.xjhz.R
import com.youth.banner.Banner
import java.io.File
import java.util.ArrayList
import unnamed.AppConfig
import unnamed.AppState
import unnamed.BannerItemStyle
import unnamed.CreationTaskManager
import unnamed.DetailClickAction
import unnamed.DetailRunnable
import unnamed.DeviceInfoUtils
import unnamed.DialogUtils
import unnamed.FaceCheckCallback
import unnamed.FaceGalleryAdapter
import unnamed.FaceImageAdapter
import unnamed.FaceItemAction
import unnamed.FaceListCallback
import unnamed.FaceSelectAction
import unnamed.FaceSelectionTask
import unnamed.GalleryBannerAdapter
import unnamed.GalleryImageHelper
import unnamed.ImageProcessor
import unnamed.ImageTipHelper
import unnamed.ImageValidator
import unnamed.LoadingDismissTask
import unnamed.LoadingHelper
import unnamed.Logger
import unnamed.PageBinding
import unnamed.PermissionHelper
import unnamed.PhotoFileFinder
import unnamed.PhotoFileValidator
import unnamed.PhotoPickAction
import unnamed.PointsCheckCallback
import unnamed.PurchaseDialog
import unnamed.PurchaseDialogAction
import unnamed.RetryCounter
import unnamed.ScaleRestoreAction
import unnamed.SideSwitchTask
import unnamed.TemplateDetailCallback
import unnamed.TemplateDetailVestBinding
import unnamed.ToastUtil
import unnamed.UiTaskHandler
import unnamed.UserInfoCallback
import unnamed.UserInfoManager
import unnamed.VideoCompletionListener
import unnamed.VideoErrorListener
import unnamed.VideoPreparedListener
import unnamed.ViewBindingUtil
import unnamed.onClick

/**
 * 模板详情页面
 * 支持单人/双人模式的人脸选择、模板预览和提交生成
 */
class TemplateDetailVestActivity : BaseActivity<TemplateDetailVestBinding>() {

    companion object {

        /**
         * Every Logger.debug call in this class passes only this tag, so the log lines carry no
         * other detail.
         */
        private const val TAG = "TemplateDetailVestActivity"

        /**
         * 获取模板中的视频地址，没有则返回空串
         */
        @JvmStatic
        fun getTemplateType(module: SzkjModuleRespAPPVO?): String {
            if (module == null) {
                return ""
            }

            // Looks at module.url first, then at each moduleList entry in order, and returns the
            // first address isVideoFile accepts; e.g. a non-video url with subs [image, clip.mp4,
            // other.mp4] yields clip.mp4. No match, or any exception, gives the empty string,
            // which showVideo, startCreation and openPhotoSelection treat as no video.
            return try {
                // 1. 检查 module.url 是否为视频文件
                val moduleUrl = module.url
                if (!moduleUrl.isNullOrEmpty() && isVideoFile(moduleUrl)) {
                    Logger.debug(TAG)
                    return moduleUrl
                }

                // 2. 检查 moduleList 中的视频文件
                val moduleList = module.moduleList
                if (!moduleList.isNullOrEmpty()) {
                    for (sub in moduleList) {
                        val subUrl = sub.url
                        if (!subUrl.isNullOrEmpty() && isVideoFile(subUrl)) {
                            Logger.debug(TAG)
                            return subUrl
                        }
                    }
                }

                // 3. 未找到视频URL
                Logger.debug(TAG)
                ""
            } catch (e: Exception) {
                Logger.debug(TAG)
                ""
            }
        }

        /**
         * 判断是否使用轮播图展示
         */
        @JvmStatic
        fun isVideoModule(module: SzkjModuleRespAPPVO): Boolean {
            return try {
                // A null type or moduleType counts as 1, so only type 1 (or a null type) together
                // with moduleType 2 returns true. showVideo uses the result to choose the banner
                // over the single image when no video address exists; every other combination, and
                // any exception, returns false.
                val mainType = module.type ?: 1L
                val subType = module.moduleType ?: 1L

                when (mainType) {
                    1L -> {
                        if (subType == 2L) {
                            Logger.debug(TAG)
                            true
                        } else {
                            Logger.debug(TAG)
                            false
                        }
                    }

                    2L -> {
                        Logger.debug(TAG)
                        false
                    }

                    3L -> {
                        Logger.debug(TAG)
                        false
                    }

                    else -> {
                        Logger.debug(TAG)
                        false
                    }
                }
            } catch (e: Exception) {
                Logger.debug(TAG)
                false
            }
        }

        /**
         * 判断地址是否为视频文件
         */
        @JvmStatic
        fun isVideoFile(path: String): Boolean {
            // Matches the extension anywhere in the string and ignores case, so clip.MP4 counts,
            // as does a path with a query after .mov, or any name that merely contains one of
            // these substrings.
            return path.contains(".mp4", true) ||
                    path.contains(".webm", true) ||
                    path.contains(".avi", true) ||
                    path.contains(".mov", true) ||
                    path.contains(".mkv", true)
        }

        /**
         * Only logs; selectFaceSide calls it when the chosen side's face id is still empty.
         */
        @JvmStatic
        fun getTemplateTypeValueHint(side: String) {
            Logger.debug(TAG)
        }

        @JvmStatic
        fun setFavoriteIcon(imageView: ImageView, isCollected: Boolean) {
            if (isCollected) {
                imageView.setImageResource(R.mipmap.icon_collect)
            } else {
                imageView.setImageResource(R.mipmap.icon_collect_un)
            }
        }
    }

    /**
     * Size of the video preview; 0 in either field means unknown, and onResume then stretches the
     * player to MATCH_PARENT instead of calling adjustPreviewSize.
     */
    var previewWidth = 0
    var previewHeight = 0

    /**
     * Output file of the latest camera launch; takePhoto recreates it before each launch, and the
     * 2001 result reads it or, on the fallback path, replaces it with a found file.
     */
    var cameraImageFile: File? = null
    /**
     * Returned by getTemplateTypeValue only while templateModule is null.
     */
    var defaultTemplateType = 3
    var templateId: String = ""
    /**
     * Shown in tvTitle and passed to the next pages; onCreate replaces it with the intent's
     * template_title when present.
     */
    var templateTitle: String = "作品名称"

    /**
     * Issues the template detail, face list and user image requests; their results come back
     * through the callback objects passed in.
     */
    val requestManager = CreationTaskManager()

    /**
     * Runs at construction, before onCreate, so the shared AppState instance is requested before
     * any lifecycle method.
     */
    init {
        AppState.getInstance()
    }

    var templateModule: SzkjModuleRespAPPVO? = null
    /**
     * The user's face library in list order; selectFirstFace reads index 0, selectLatestFace the
     * last index, and updateFaceSlot matches entries on url.
     */
    val faceImages = ArrayList<SzkjUserImgRespAPPVO>()
    /**
     * Single-face selection; startCreation parses it with toLongOrNull, so a non-numeric id is
     * left out of img_ids without any message.
     */
    var faceId: String = ""
    var faceUrl: String = ""

    /**
     * The one dialog this activity tracks; showPurchaseDialog dismisses the previous one before
     * replacing it, and onDestroy dismisses the last.
     */
    var loadingDialog: PurchaseDialog? = null
    /**
     * Set once a face comes back from the photo selection page; on resume in dual mode it decides
     * between the delayed DetailRunnable and reloading the face list through showFaceGuide.
     */
    var faceChosen: Boolean = false
    /**
     * Blocks repeated startCreation calls until onResume clears it, so a double tap opens the
     * progress page only once.
     */
    var launchingCreation = false

    //权限处理
    val permissionHelper = PermissionHelper.getInstance()

    //图片选择
    val imagePicker = FaceDetector(this)

    // 双人模式相关
    var currentSide: String = "left" // "left" 或 "right"
    /**
     * Left and right slots for templates with faceNum above 1. The ids are what startCreation
     * sends as img_ids, and the urls fill processing_image_url, left first. setupGenderAvatars may
     * prefill the urls from the template's faceURL while the ids stay empty.
     */
    var leftFaceUrl: String = ""
    var rightFaceUrl: String = ""
    var leftFaceId: String = ""
    var rightFaceId: String = ""

    /**
     * Builds the binding by hand. Each required view is looked up in order, and id always holds
     * the one being tried, so the first missing view makes return@run leave the block and the code
     * below names exactly that id. A view of the wrong class throws ClassCastException from its
     * cast instead.
     */
    override fun inflateBinding(inflater: LayoutInflater): PageBinding {
        val view = inflater.inflate(R.layout.activity_template_detail_vest, null, false)
        var id = R.id.bannerGallery
        // 逐个查找必需的控件，任何一个缺失都会在下方抛出异常
        run {
            val bannerGallery = ViewBindingUtil.findChildViewById(view, id) as Banner<*, *>? ?: return@run
            id = R.id.bgGradientOverlay
            val bgGradientOverlay = ViewBindingUtil.findChildViewById(view, id) ?: return@run
            id = R.id.bottomContainer
            // Like ivMaleAvatarLayout, navigationBar and tvStartCreate, this view is only checked
            // for presence and is not stored in the binding.
            ViewBindingUtil.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.btnStartCreate
            val btnStartCreate = ViewBindingUtil.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.imageBorderGlow
            val imageBorderGlow = ViewBindingUtil.findChildViewById(view, id) ?: return@run
            id = R.id.ivBack
            val ivBack = ViewBindingUtil.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.ivCamera
            val ivCamera = ViewBindingUtil.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.ivFavorite
            val ivFavorite = ViewBindingUtil.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.ivFemaleAvatar
            val ivFemaleAvatar = ViewBindingUtil.findChildViewById(view, id) as ShapeableImageView? ?: return@run
            id = R.id.ivFemaleAvatarBox
            val ivFemaleAvatarBox = ViewBindingUtil.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.ivFemaleAvatarSmall
            val ivFemaleAvatarSmall = ViewBindingUtil.findChildViewById(view, id) as ShapeableImageView? ?: return@run
            id = R.id.ivMaleAvatar
            val ivMaleAvatar = ViewBindingUtil.findChildViewById(view, id) as ShapeableImageView? ?: return@run
            id = R.id.ivMaleAvatarBox
            val ivMaleAvatarBox = ViewBindingUtil.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.ivMaleAvatarLayout
            ViewBindingUtil.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = R.id.ivMaleAvatarSmall
            val ivMaleAvatarSmall = ViewBindingUtil.findChildViewById(view, id) as ShapeableImageView? ?: return@run
            id = R.id.ivSingleImage
            val ivSingleImage = ViewBindingUtil.findChildViewById(view, id) as ImageView? ?: return@run
            id = R.id.layoutFaceGallery
            val layoutFaceGallery = ViewBindingUtil.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.layoutGenderSelection
            val layoutGenderSelection = ViewBindingUtil.findChildViewById(view, id) as ConstraintLayout? ?: return@run
            id = R.id.layoutPoints
            val layoutPoints = ViewBindingUtil.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.navigationBar
            ViewBindingUtil.findChildViewById(view, id) as LinearLayout? ?: return@run
            id = R.id.rvFaceGallery
            val rvFaceGallery = ViewBindingUtil.findChildViewById(view, id) as RecyclerView? ?: return@run
            id = R.id.textView1
            val textView1 = ViewBindingUtil.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.textView2
            val textView2 = ViewBindingUtil.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.tvPoints
            val tvPoints = ViewBindingUtil.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.tvStartCreate
            ViewBindingUtil.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.tvTitle
            val tvTitle = ViewBindingUtil.findChildViewById(view, id) as TextView? ?: return@run
            id = R.id.videoPlayer
            val videoPlayer = ViewBindingUtil.findChildViewById(view, id) as VideoView? ?: return@run
            return TemplateDetailVestBinding(
                view as ConstraintLayout, bannerGallery, bgGradientOverlay, btnStartCreate,
                imageBorderGlow, ivBack, ivCamera, ivFavorite, ivFemaleAvatar, ivFemaleAvatarBox,
                ivFemaleAvatarSmall, ivMaleAvatar, ivMaleAvatarBox, ivMaleAvatarSmall, ivSingleImage,
                layoutFaceGallery, layoutGenderSelection, layoutPoints, rvFaceGallery, textView1,
                textView2, tvPoints, tvTitle, videoPlayer
            )
        }
        // Reached only when a lookup returned null; id then still refers to the missing view.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Sets the title and attaches click actions to back, favorite and start. onCreate calls it
     * before any template detail is requested, so the title is the intent value or the default.
     */
    override fun initView() {
        binding.tvTitle.text = templateTitle

        binding.ivBack.onClick(DetailClickAction(this, 0))
        binding.ivFavorite.onClick(DetailClickAction(this, 1))
        binding.btnStartCreate.onClick(DetailClickAction(this, 2))
    }

    /**
     * 人脸列表加载完成后刷新相册
     */
    fun handleFaceImagesLoaded() {
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // Dual-face templates always go to setupDualFaceGallery, whether or not faceImages is
        // empty. The single-face path below splits on emptiness and on which adapter is already
        // installed.
        if ((templateModule?.faceNum ?: 0L) > 1L && faceImages.isEmpty()) {
            Logger.debug(TAG)
            Logger.debug(TAG)
            setupDualFaceGallery()
        } else if ((templateModule?.faceNum ?: 0L) > 1L) {
            Logger.debug(TAG)
            setupDualFaceGallery()
        } else {
            Logger.debug(TAG)
            Logger.debug(TAG)
            if (faceImages.isNotEmpty()) {
                binding.layoutFaceGallery.visibility = View.VISIBLE
                // An existing FaceGalleryAdapter is refilled in place; any other adapter, or none,
                // is replaced by setupFaceGallery, which builds a FaceImageAdapter.
                val adapter = binding.rvFaceGallery.adapter
                if (adapter is FaceGalleryAdapter) {
                    adapter.setData(faceImages)
                    Logger.debug(TAG)
                    if (faceChosen && (templateModule?.faceNum ?: 0L) > 1L) {
                        Logger.debug(TAG)
                        selectFirstFace()
                        return
                    }
                    Logger.debug(TAG)
                } else {
                    setupFaceGallery()
                    if (faceImages.isNotEmpty() && (templateModule?.faceNum ?: 0L) <= 1L) {
                        Logger.debug(TAG)
                        // Posted on the RecyclerView, so it runs after the UI work already queued
                        // for the new adapter.
                        binding.rvFaceGallery.post(DetailRunnable(this, 3))
                    }
                }
            } else {
                Logger.debug(TAG)
                Logger.debug(TAG)
                // With no faces, an empty FaceGalleryAdapter is installed so the gallery and the
                // camera button are still set up.
                binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                binding.rvFaceGallery.adapter =
                    FaceGalleryAdapter(ArrayList<SzkjUserImgRespAPPVO>(), FaceItemAction(this, 1))
                bindCameraButton()
                if (faceImages.isNotEmpty()) {
                    (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.setData(faceImages)
                    scrollGallery()
                    if (faceChosen) {
                        if ((templateModule?.faceNum ?: 0L) > 1L) {
                            Logger.debug(TAG)
                            selectFirstFace()
                        } else {
                            Logger.debug(TAG)
                        }
                    } else {
                        Logger.debug(TAG)
                    }
                }
                Logger.debug(TAG)
            }
        }
    }

    /**
     * 检查存储权限后打开相册
     */
    fun openGalleryWithPermission() {
        Logger.debug(TAG)
        // Without storage permission, the request gets PhotoPickAction(this, 0), the same action
        // showImageError hands to its too-small-size dialog; with permission, the gallery opens at
        // once.
        if (!permissionHelper.hasStoragePermission(this)) {
            Logger.debug(TAG)
            permissionHelper.requestStoragePermission(this, PhotoPickAction(this, 0))
        } else {
            Logger.debug(TAG)
            pickFromGallery()
        }
        Logger.debug(TAG)
    }

    /**
     * 检查相机权限后拍照
     */
    fun takePhotoWithPermission() {
        Logger.debug(TAG)
        // Without camera permission, the request gets PhotoPickAction(this, 1), the same action
        // showImageError hands to its message dialog; with permission, takePhoto runs at once.
        if (!permissionHelper.hasCameraPermission(this)) {
            Logger.debug(TAG)
            permissionHelper.requestCameraPermission(this, PhotoPickAction(this, 1))
        } else {
            Logger.debug(TAG)
            takePhoto()
        }
        Logger.debug(TAG)
    }

    /**
     * 跳转到生成进度页面
     */
    fun startCreation() {
        // launchingCreation stays true after the launch and is reset only in onResume, so calls in
        // between are dropped.
        if (launchingCreation) {
            Logger.debug(TAG)
            return
        }
        launchingCreation = true

        val total = templateModule?.faceNum ?: 0L
        val imgIds = ArrayList<Long>()
        // Dual mode sends left then right, each only if it parses as a Long; e.g. left 12 with
        // right empty gives img_ids [12]. Single mode sends faceId alone, or an empty array when
        // none is chosen.
        if (total > 1L) {
            if (leftFaceId.isNotEmpty()) {
                leftFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            if (rightFaceId.isNotEmpty()) {
                rightFaceId.toLongOrNull()?.let { imgIds.add(it) }
            }
            Logger.debug(TAG)
        } else {
            if (faceId.isNotEmpty()) {
                faceId.toLongOrNull()?.let { imgIds.add(it) }
                Logger.debug(TAG)
            } else {
                Logger.debug(TAG)
            }
            Logger.debug(TAG)
        }

        val getTemplateType = getTemplateTypeValue()
        Logger.debug(TAG)

        // Dual mode prefers the left url, then the right, then faceUrl. These slot urls may still
        // be the template's own faceURL halves set by setupGenderAvatars if no user face has
        // replaced them.
        val processingImageUrl = if (total > 1L) {
            if (leftFaceUrl.isNotEmpty()) leftFaceUrl
            else if (rightFaceUrl.isNotEmpty()) rightFaceUrl
            else faceUrl
        } else {
            faceUrl
        }
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // A video address is looked up only when getTemplateTypeValue gives 1, which happens for
        // templateModule.type 2.
        var vedioUrl = ""
        if (getTemplateType == 1) {
            vedioUrl = getTemplateType(templateModule)
        }
        Logger.debug(TAG)

        // face_id carries faceId even in dual mode, and is_using_face_library is always true.
        // Optional fields fall back to 0, false or the empty string when templateModule is null.
        val intent = Intent(this, QWACreationProgressVestActivity::class.java).apply {
            putExtra("processing_image_url", processingImageUrl)
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", getTemplateType)
            putExtra("is_using_face_library", true)
            putExtra("face_num", total)
            putExtra("face_id", faceId)
            putExtra("make_time", templateModule?.makeTime ?: 0L)
            putExtra("img_ids", imgIds.toLongArray())
            putExtra("template_cover_url", templateModule?.cover ?: "")
            if (vedioUrl.isNotEmpty()) {
                putExtra("template_video_url", vedioUrl)
            }
            putExtra("resultcover_time", templateModule?.resultcoverTime ?: 0L)
            putExtra("template_points", templateModule?.points ?: 0L)
            putExtra("is_free_template", templateModule?.isFree ?: false)
        }
        // Uses startActivity, not startActivityForResult, so nothing from the progress page comes
        // back through onActivityResult.
        startActivity(intent)
    }

    /**
     * Handles three routes in order: request 1001 from openPhotoSelection, then any OK result
     * flagged is_dual_face_mode, then camera 2001 and gallery 2002.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        DeviceInfoUtils.isLeidianDevice()
        Logger.debug(TAG)
        DeviceInfoUtils.isVivoDevice()
        Logger.debug(TAG)

        // A 1001 result that is not OK or has no data falls through to the checks below, where its
        // request code matches neither camera nor gallery, so it ends in logging only.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            Logger.debug(TAG)

            // The selection page's flag decides between filling a left or right slot and setting
            // the single face.
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)

            if (isDualFaceMode) {
                Logger.debug(TAG)
                handleDualFaceResult(data)
            } else {
                Logger.debug(TAG)
                Logger.debug(TAG)
                // In single mode only face_url is read; an empty value leaves the current
                // selection unchanged.
                val dualFacePath = data.getStringExtra("face_url") ?: ""

                Logger.debug(TAG)
                Logger.debug(TAG)

                if (dualFacePath.isNotEmpty()) {
                    Logger.debug(TAG)
                    faceChosen = true
                    // Applied one second later through scheduleFaceSelection, with the side value
                    // single.
                    scheduleFaceSelection(dualFacePath, "single")
                } else {
                    Logger.debug(TAG)
                }
            }
            return
        }

        // Catches dual-mode results that arrive under a request code other than 1001.
        if (resultCode == Activity.RESULT_OK && data != null &&
            data.getBooleanExtra("is_dual_face_mode", false)
        ) {
            Logger.debug(TAG)
            handleDualFaceResult(data)
            return
        }

        when (resultCode) {

            Activity.RESULT_OK -> when (requestCode) {
                2001 -> {
                    Logger.debug(TAG)
                    DeviceInfoUtils.isLeidianDevice()
                    DeviceInfoUtils.isVivoDevice()
                    Logger.debug(TAG)

                    // 检查拍照后的文件
                    if (cameraImageFile?.exists() == true) {
                        // The camera wrote to the file takePhoto created; its absolute path goes
                        // to ImageValidator, then to ImageProcessor.
                        val correctPath = cameraImageFile!!.absolutePath
                        Logger.debug(TAG)
                        Logger.debug(TAG)
                        Logger.debug(TAG)
                        Logger.debug(TAG)
                        Logger.debug(TAG)

                        // Either failed step stops with showImageError, so the selection page only
                        // gets an image that passed validation and processing.
                        val faceImg = ImageValidator.validatePath(this, correctPath)
                        when {
                            !faceImg.isValid -> {
                                Logger.debug(TAG)
                                showImageError(faceImg.message)
                            }

                            else -> {
                                val orginPath = Uri.fromFile(File(correctPath))
                                val uploadImg = ImageProcessor.process(this, orginPath)
                                when {
                                    !uploadImg.success -> {
                                        Logger.debug(TAG)
                                        showImageError(uploadImg.message)
                                    }

                                    else -> {
                                        // When processing gives no output uri, the original camera
                                        // file is sent.
                                        val imageUri = uploadImg.outputUri ?: Uri.fromFile(File(correctPath))
                                        Logger.debug(TAG)
                                        Logger.debug(TAG)
                                        Logger.debug(TAG)
                                        openPhotoSelection(imageUri)
                                    }
                                }
                            }
                        }
                    } else {
                        Logger.debug(TAG)
                        Logger.debug(TAG)
                        cameraImageFile?.let {
                            Logger.debug(TAG)
                            Logger.debug(TAG)
                            Logger.debug(TAG)
                        }

                        // Only on devices matched by this check is the newest photo searched for
                        // when the expected file is missing; on other devices the user only gets a
                        // toast.
                        if (DeviceInfoUtils.isVivoDevice()) {
                            Logger.debug(TAG)
                            try {
                                Logger.debug(TAG)
                                // 尝试再次查找照片文件
                                val foundFile = PhotoFileFinder.findLatestPhoto(this)
                                if (foundFile != null) {
                                    Logger.debug(TAG)
                                    // 更新cameraImageFile并继续处理
                                    cameraImageFile = foundFile
                                    Logger.debug(TAG)

                                    // This fallback validates with PhotoFileValidator and reports
                                    // errors through ImageTipHelper or a toast instead of
                                    // showImageError, so its messages differ from the main camera
                                    // path.
                                    val croppedFile = foundFile.absolutePath
                                    val faceImg = PhotoFileValidator.validate(this, croppedFile)
                                    when {
                                        !faceImg.isValid -> {
                                            Logger.debug(TAG)
                                            ImageTipHelper.show(this, faceImg.message)
                                        }

                                        else -> {
                                            // 之后将文件转换为Uri
                                            val orginPath = Uri.fromFile(foundFile)
                                            val uploadImg = ImageProcessor.process(this, orginPath)
                                            when {
                                                !uploadImg.success -> {
                                                    Logger.debug(TAG)
                                                    ToastUtil.show(
                                                        this,
                                                        "照片处理失败: ${uploadImg.message}"
                                                    )
                                                }

                                                else -> {
                                                    val imageUri =
                                                        uploadImg.outputUri ?: Uri.fromFile(foundFile)
                                                    Logger.debug(TAG)
                                                    openPhotoSelection(imageUri)
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    Logger.debug(TAG)
                                    ToastUtil.show(this, "未找到照片文件，请重试拍照")
                                }
                            } catch (e: Exception) {
                                Logger.debug(TAG)
                                ToastUtil.show(this, "照片查找失败: ${e.message}")
                            }
                        } else {
                            ToastUtil.show(this, "拍照失败，照片文件不存在")
                        }
                    }
                }

                2002 -> {
                    Logger.debug(TAG)
                    // data can be null here because the outer when only checks resultCode; a
                    // missing uri ends with a toast.
                    val uri = data?.data
                    if (uri != null) {
                        if (DeviceInfoUtils.shouldCopyGalleryImage()) {
                            Logger.debug(TAG)
                            GalleryImageHelper.copyToCache(this, uri)
                        } else {
                            permissionHelper.copyToCache(this, uri)
                        }

                        Logger.debug(TAG)
                        Logger.debug(TAG)
                        Logger.debug(TAG)
                        Logger.debug(TAG)

                        // Both failures return early; on success the processed uri, or the
                        // picker's uri when processing gives none, goes to the selection page.
                        val faceImg = ImageValidator.validateUri(this, uri)
                        if (!faceImg.isValid) {
                            Logger.debug(TAG)
                            showImageError(faceImg.message)
                            return
                        }

                        val uploadImg = ImageProcessor.process(this, uri)
                        if (!uploadImg.success) {
                            Logger.debug(TAG)
                            showImageError(uploadImg.message)
                            return
                        }

                        val croppedUri = uploadImg.outputUri ?: uri
                        Logger.debug(TAG)
                        Logger.debug(TAG)
                        openPhotoSelection(croppedUri)
                    } else {
                        Logger.debug(TAG)
                        ToastUtil.show(this, "相册选择失败，请重试")
                    }
                }
            }

            Activity.RESULT_CANCELED -> {
                Logger.debug(TAG)
            }

            else -> {
                Logger.debug(TAG)
            }
        }
    }

    /**
     * 处理双人模式的识别结果
     */
    fun handleDualFaceResult(data: Intent) {
        // selected_image_path is read and not used; only the side and face_url matter, and both
        // must be non-empty or nothing changes.
        data.getStringExtra("selected_image_path")
        val side = data.getStringExtra("current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        if (faceUrl.isNotEmpty() && side.isNotEmpty()) {
            Logger.debug(TAG)
            Logger.debug(TAG)
            faceChosen = true
            Logger.debug(TAG)
            Logger.debug(TAG)

            scheduleFaceSelection(faceUrl, side)
        } else {
            Logger.debug(TAG)
        }
    }

    /**
     * 拍照，相机意图不可用时使用FileProvider兜底
     */
    fun takePhotoViaProvider() {
        try {
            Logger.debug(TAG)

            // If takePhoto could not create the file, the !! throws and the catch shows a toast.
            val finalFile = cameraImageFile!!
            // The helper's intent is tried first; a capture intent is built here only when it is
            // null.
            val photoUri = permissionHelper.createCameraIntent(this, finalFile)

            if (photoUri != null) {
                startActivityForResult(photoUri, 2001)
                Logger.debug(TAG)
                return
            }
            Logger.debug(TAG)
            // The output uri comes from FileProvider under the authority packageName plus
            // .fileprovider, which must match a provider declared for the app, and the camera gets
            // read and write grants on it. getUriForFile throws for a file outside the provider's
            // paths, and the catch turns that into a toast.
            val cameraIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            val imageUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                cameraImageFile!!
            )
            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri)
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(cameraIntent, 2001)
            Logger.debug(TAG)
        } catch (e: Exception) {
            Logger.debug(TAG)
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 拍照
     */
    fun takePhotoDirect() {
        try {
            Logger.debug(TAG)

            val finalFile = cameraImageFile!!
            // Unlike takePhotoViaProvider, no fallback intent is built: a null helper intent ends
            // with a toast.
            val photoUri = permissionHelper.createCameraIntent(this, finalFile)

            if (photoUri != null) {
                startActivityForResult(photoUri, 2001)
                Logger.debug(TAG)
            } else {
                Logger.debug(TAG)
                ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            Logger.debug(TAG)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 从相册选择图片
     */
    fun pickFromGallery() {
        try {
            Logger.debug(TAG)
            // The picked image comes back to onActivityResult under request code 2002.
            val galleryIntent = permissionHelper.createGalleryIntent(this)
            startActivityForResult(galleryIntent, 2002)
            Logger.debug(TAG)
        } catch (e: Exception) {
            Logger.debug(TAG)
            ToastUtil.show(this, "打开相册失败: ${e.message}")
        }
    }

    /**
     * 拍照
     */
    fun takePhoto() {
        try {
            Logger.debug(TAG)
            Logger.debug(TAG)

            // The device check is read before the file is created and chooses between the provider
            // path and the direct path; both launch with request code 2001.
            val isVivo = DeviceInfoUtils.isVivoDevice()
            DeviceInfoUtils.isLeidianDevice()

            Logger.debug(TAG)

            // A fresh file for each attempt, so the 2001 result checks the file of this launch.
            cameraImageFile = permissionHelper.createImageFile(this)
            Logger.debug(TAG)
            if (isVivo) {
                takePhotoViaProvider()
            } else {
                takePhotoDirect()
            }
        } catch (e: Exception) {
            Logger.debug(TAG)
            Logger.debug(TAG)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 加载人脸列表
     */
    fun showFaceGuide() {
        // Type 3 templates hide the face gallery and skip loading faces.
        if (templateModule?.type == 3L) {
            Logger.debug(TAG)
            binding.layoutFaceGallery.visibility = View.GONE
            return
        }

        Logger.debug(TAG)
        requestManager.loadFaceImages(FaceListCallback(this))
    }

    /**
     * 人脸识别
     */
    fun detectFace() {
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // Hands off to FaceDetector with a FaceCheckCallback; the outcome is handled there, not in
        // this method.
        imagePicker.detect("", 0, FaceCheckCallback(this, 2))
    }

    /**
     * 打开照片选择页面
     */
    fun openPhotoSelection(imageUri: Uri) {
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // Same type value and video lookup as startCreation, so the selection page and the
        // progress page receive matching template_type and template_video_url.
        val getTemplateType = getTemplateTypeValue()
        Logger.debug(TAG)

        var vedioUrl = ""
        if (getTemplateType == 1) {
            vedioUrl = getTemplateType(
                templateModule
            )
        }
        Logger.debug(TAG)

        val intent = Intent(
            this,
            QZPhotoSelectionActivity::class.java
        ).apply {
            putExtra("image_uri", imageUri.toString())
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", getTemplateType)
            putExtra("face_num", templateModule?.faceNum ?: 0L)
            putExtra("template_cover_url", templateModule?.cover ?: "")
            putExtra("make_time", templateModule?.makeTime ?: 0L)
            putExtra(
                "template_points",
                templateModule?.points ?: 0L
            )
            putExtra(
                "is_free_template",
                templateModule?.isFree ?: false
            )
            if (vedioUrl.isNotEmpty()) {
                putExtra("template_video_url", vedioUrl)
            }
            // Dual mode adds the side being filled and both current ids; the page's result returns
            // to onActivityResult under 1001.
            if ((templateModule?.faceNum ?: 0L) > 1L) {
                putExtra("is_dual_face_mode", true)
                putExtra(
                    "current_selected_side",
                    currentSide
                )
                putExtra(
                    "left_face_id",
                    leftFaceId
                )
                putExtra(
                    "right_face_id",
                    rightFaceId
                )
            }
        }
        startActivityForResult(
            intent,
            1001
        )
    }

    /**
     * 关闭旧弹窗并显示新的操作弹窗
     */
    fun showPurchaseDialog() {
        Logger.debug(TAG)
        Logger.debug(TAG)

        // Dismisses any dialog still shown from an earlier call before the reference is replaced.
        loadingDialog?.dismiss()

        when (templateModule?.type) {
            1L -> {}
            2L -> {}
            3L -> {}
        }
        Logger.debug(TAG)

        val dialog = PurchaseDialog(this, 3)
        loadingDialog = dialog

        dialog.listener = PurchaseDialogAction(3, this)

        dialog.show()
    }

    /**
     * 继续处理人脸选择
     */
    fun proceedWithFaces() {
        // 模块类型为3时直接弹窗
        if (templateModule?.type == 3L) {
            showPurchaseDialog()
            return
        }

        // Dual mode needs both the left and right ids and single mode needs faceId; any gap shows
        // the dialog instead of detecting.
        val total = templateModule?.faceNum ?: 0L
        if (total > 1L) {
            if (leftFaceId.isEmpty() || rightFaceId.isEmpty()) {
                showPurchaseDialog()
            } else {
                detectFace()
            }
        } else {
            if (faceId.isEmpty()) {
                showPurchaseDialog()
            } else {
                detectFace()
            }
        }
    }

    /**
     * 检查积分并开始创作
     */
    fun checkPointsAndStart() {
        Logger.debug(TAG)
        Logger.debug(TAG)

        // Pending UI tasks are cancelled before the points check starts.
        UiTaskHandler.cancelPending()

        // 检查模板是否需要积分
        val requiredPoints = templateModule?.points ?: 0L

        // Templates with points need user info loaded and stored points at least equal to the
        // template's; e.g. 30 stored and 50 required leads to the toast or the points purchase
        // page, while 50 and 50 continues to proceedWithFaces.
        if (requiredPoints > 0L) {
            // 积分模板：需要积分才能访问
            Logger.debug(TAG)
            Logger.debug(TAG)
            Logger.debug(TAG)

            val autoLogin = UserInfoManager.getInstance()

            // 检查用户信息是否已加载
            if (autoLogin.isLoaded()) {
                val stored = autoLogin.getPoints()
                Logger.debug(TAG)

                // 检查积分是否足够
                if (stored >= requiredPoints.toInt()) {
                    Logger.debug(TAG)
                    proceedWithFaces()
                } else {
                    // 积分不足：显示积分购买页面
                    Logger.debug(TAG)
                    // 当前是免费版本
                    if (AppConfig.isFreeVersion) {
                        ToastUtil.show(this, "免费版本暂不支持积分功能")
                        Logger.debug(TAG)
                    } else {
                        // 付费版本 → 跳转到积分购买页
                        val pointsIntent = Intent(
                            this, QZPointsBuyActivity::class.java
                        ).apply {
                            putExtra("points", stored)
                        }
                        startActivity(pointsIntent)
                        Logger.debug(TAG)
                    }
                }
            } else {
                // 用户信息未加载，尝试加载
                Logger.debug(TAG)
                // When user info is not loaded yet, a loading message is shown, the required
                // points are handed to PointsCheckCallback, and this call goes no further.
                LoadingHelper.show(this, "正在获取用户信息...")

                autoLogin.loadUserInfo(PointsCheckCallback(requiredPoints, this, 2))
            }
        } else {
            // 无需积分的模板
            if (templateModule != null) {
                Logger.debug(TAG)
            }

            // 模块类型为3时直接弹窗
            if (templateModule?.type == 3L) {
                Logger.debug(TAG)

                showPurchaseDialog()
                return
            }

            // Runs the same checks as proceedWithFaces for templates without points.
            val total = templateModule?.faceNum ?: 0L
            if (total > 1L) {
                // 双人模式：检查是否已选择两个人脸
                if (leftFaceId.isEmpty() || rightFaceId.isEmpty()) {
                    Logger.debug(TAG)

                    showPurchaseDialog()
                } else {
                    Logger.debug(TAG)
                    detectFace()
                }
            } else {
                // 单人模式：检查是否已选择人脸
                if (faceId.isEmpty()) {
                    Logger.debug(TAG)

                    showPurchaseDialog()
                } else {
                    Logger.debug(TAG)
                    detectFace()
                }
            }
        }
    }

    /**
     * 初始化视图
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 获取参数
        templateId = intent.getStringExtra("template_id") ?: ""
        // The defaults match the field initialisers, so a missing extra keeps the page usable.
        templateTitle = intent.getStringExtra("template_title") ?: "作品名称"

        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        DeviceInfoUtils.getDeviceInfo(this)
        Logger.debug(TAG)

        initView()
        // Only a positive numeric template_id loads details; otherwise no request is made, and
        // while templateModule is null every faceNum check reads 0.
        val id = templateId.toLongOrNull()
        if (id != null && id > 0L) {
            Logger.debug(TAG)
            LoadingHelper.show(this, "正在加载模板详情...")
            requestManager.loadTemplateDetail(id, TemplateDetailCallback(this))
        } else {
            Logger.debug(TAG)
        }

        Logger.debug(TAG)
        // 检查用户信息是否已加载
        val autoLogin = UserInfoManager.getInstance()
        // User info is requested here as well; UserInfoCallback is built without a reference to
        // this activity.
        if (!autoLogin.isLoaded()) {
            LoadingHelper.show(this, "正在获取用户信息...")
            autoLogin.loadUserInfo(UserInfoCallback(1))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the video and dismisses the tracked dialog, so neither outlives the activity.
        binding.videoPlayer.stopPlayback()
        loadingDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        Logger.debug(TAG)

        // Clearing the flag here lets startCreation run again when the user returns from the
        // progress page or any other screen.
        launchingCreation = false
        Handler(Looper.getMainLooper()).postDelayed(DetailRunnable(this, 0), 200)

        // Only for type 2 with the player visible: playback resumes if stopped, and if start
        // throws, the player is rebuilt through showVideo.
        if (templateModule?.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
            Logger.debug(TAG)
            try {
                if (binding.videoPlayer.isPlaying) {
                    Logger.debug(TAG)
                } else {
                    Logger.debug(TAG)
                    binding.videoPlayer.start()
                    Logger.debug(TAG)
                }
            } catch (e: Exception) {
                Logger.debug(TAG)
                templateModule?.let {
                    showVideo(it)
                }
            }

            try {
                // Reapplies the stored preview size; with no size yet, the player fills the parent
                // with no top margin.
                if (previewWidth > 0 && previewHeight > 0) {
                    Logger.debug(TAG)
                    adjustPreviewSize(previewWidth, previewHeight)
                } else {
                    val params = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                    params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    params.topMargin = 0
                    binding.videoPlayer.layoutParams = params
                    Logger.debug(TAG)
                }
            } catch (e: Exception) {
                Logger.debug(TAG)
            }
        }
        // For dual templates, a chosen face makes DetailRunnable 1 run one second later; with none
        // chosen, the face list is loaded again through showFaceGuide.
        if ((templateModule?.faceNum ?: 0L) > 1L) {
            Logger.debug(TAG)
            if (faceChosen) {
                Logger.debug(TAG)
                Logger.debug(TAG)
                Handler(Looper.getMainLooper()).postDelayed(DetailRunnable(this, 1), 1000)
            } else {
                Logger.debug(TAG)
                showFaceGuide()
            }
        }

        Logger.debug(TAG)
        // Reselects the current side on every resume, which also replays its scale animation.
        if (currentSide.isNotEmpty()) {
            Logger.debug(TAG)
            selectFaceSide(currentSide)
        }
        scrollGallery()
    }

    override fun onPause() {
        super.onPause()
        Logger.debug(TAG)
        // Pauses only a playing type 2 video, the same condition onResume uses to restart it.
        if (templateModule?.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
            Logger.debug(TAG)

            try {
                if (!binding.videoPlayer.isPlaying) {
                    Logger.debug(TAG)
                } else {
                    Logger.debug(TAG)
                    binding.videoPlayer.pause()
                }
            } catch (e: Exception) {
                Logger.debug(TAG)
            }
        }
    }

    fun showImageError(msg: String) {
        Logger.debug(TAG)
        // Only a message containing the too-small-size text gets errorType 1 and the plain error
        // dialog with PhotoPickAction(this, 0). Every other message, including the other listed
        // texts, maps to 8 and is shown with its own text and PhotoPickAction(this, 1).
        val errorType = when {
            msg.contains("尺寸过小") -> 1
            msg.contains("尺寸过大") -> 8
            msg.contains("文件大小过小") -> 8
            msg.contains("文件大小过大") -> 8
            else -> 8
        }
        if (errorType == 1) {
            DialogUtils.showErrorDialog(this, errorType, PhotoPickAction(this, 0))
        } else {
            DialogUtils.showErrorMessageDialog(this, errorType, msg, PhotoPickAction(this, 1))
        }
    }

    /**
     * 根据模板类型计算传给后续页面的类型值
     */
    fun getTemplateTypeValue(): Int {
        // Type 1 with moduleType 2 gives 2, and type 2 gives 1. Type 1 with any other moduleType,
        // type 3, and null or unknown types give 3, and a null module gives defaultTemplateType.
        // startCreation and openPhotoSelection send the value as template_type, and only 1
        // triggers the video lookup.
        val module = templateModule
        if (module != null) {
            Logger.debug(TAG)
            Logger.debug(TAG)
            Logger.debug(TAG)
            val type = module.type
            var result = 3
            if (type == 1L) {
                val moduleType = module.moduleType
                if (moduleType == 1L) {
                    Logger.debug(TAG)
                } else if (moduleType == 2L) {
                    Logger.debug(TAG)
                    result = 2
                } else {
                    Logger.debug(TAG)
                }
            } else if (type == 2L) {
                Logger.debug(TAG)
                result = 1
            } else if (type == 3L) {
                Logger.debug(TAG)
            } else {
                Logger.debug(TAG)
            }
            Logger.debug(TAG)
            Logger.debug(TAG)
            return result
        }
        Logger.debug(TAG)
        return defaultTemplateType
    }

    /**
     * 显示视频
     */
    fun showVideo(module: SzkjModuleRespAPPVO) {
        // Switches to the video view first; if no video address exists, showImageBanner or
        // showSingleImage below sets the visibilities again.
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.GONE
        binding.videoPlayer.visibility = View.VISIBLE

        val videoPath = getTemplateType(module)

        if (videoPath.isNotEmpty()) {
            Logger.debug(TAG)
            LoadingHelper.show(this, "正在加载视频...")

            try {
                // Addresses starting with http or https go through setVideoURI; anything else is
                // treated as a local path.
                val isNetwork =
                    videoPath.startsWith("http://") || videoPath.startsWith("https://")
                Logger.debug(TAG)
                if (isNetwork) {
                    binding.videoPlayer.setVideoURI(Uri.parse(videoPath))
                    Logger.debug(TAG)
                } else {
                    binding.videoPlayer.setVideoPath(videoPath)
                    Logger.debug(TAG)
                }

                Logger.debug(TAG)

                // The listeners are attached before start, so preparation, completion and errors
                // of this source reach them.
                binding.videoPlayer.setOnPreparedListener(
                    VideoPreparedListener(
                        3, this
                    )
                )

                binding.videoPlayer.setOnCompletionListener(
                    VideoCompletionListener(
                        this, 3
                    )
                )
                binding.videoPlayer.setOnErrorListener(
                    VideoErrorListener(
                        this, 3
                    )
                )

                if (!isFinishing && !isDestroyed) {
                    binding.videoPlayer.start()
                    Logger.debug(TAG)
                }
            } catch (e: Exception) {
                Logger.debug(TAG)
                ToastUtil.show(this, "视频设置失败: ${e.message}")
            }
        } else {
            Logger.debug(TAG)
            Logger.debug(TAG)

            // 判断是否使用轮播图
            if (isVideoModule(module)) {
                // When isVideoModule is true (type 1 or a null type, with moduleType 2), the
                // banner is used; everything else shows a single image.
                showImageBanner(module)
            } else {
                showSingleImage(module)
            }
        }

        // The gender selection block shows for faceNum above 1 and also prepares the avatars
        // through setupGenderAvatars.
        val total = module.faceNum ?: 0L
        Logger.debug(TAG)

        if (total > 1L) {
            Logger.debug(TAG)
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderAvatars(module)
        } else {
            Logger.debug(TAG)
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }

    /**
     * 显示单张图片
     */
    fun showSingleImage(module: SzkjModuleRespAPPVO) {
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE

        // The cover takes priority over url unless it is null or empty.
        val imageUrl = module.cover?.takeIf { it.isNotEmpty() } ?: module.url ?: ""
        // An empty result shows nothing and skips the loading message.
        if (imageUrl.isNotEmpty()) {
            Logger.debug(TAG)
            LoadingHelper.show(this, "正在加载图片...")
            Logger.loadImage(
                this,
                imageUrl,
                binding.ivSingleImage
            )

            // The loading message is handed to LoadingDismissTask on a fixed one-second delay, not
            // when the image load finishes.
            binding.ivSingleImage.postDelayed(LoadingDismissTask(9), 1000)
        } else {
            Logger.debug(TAG)
        }

        val total = module.faceNum ?: 0L
        Logger.debug(TAG)
        if (total > 1L) {
            Logger.debug(TAG)
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderAvatars(module)
        } else {
            Logger.debug(TAG)
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }

    /**
     * 显示轮播图片
     */
    fun showImageBanner(module: SzkjModuleRespAPPVO) {
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE

        // 收集图片URLs
        val imageUrls = ArrayList<String>()

        // The branch below checks type 1 and moduleType 2 literally, so a module with a null type
        // that isVideoModule sent here is collected by the fallback branch.
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // 处理多图模块使用 moduleList 中的图片
        if (module.type == 1L && module.moduleType == 2L) {
            Logger.debug(TAG)
            // Multi-image modules take one address per moduleList entry, url before cover; e.g.
            // three subs where the second has only a cover give three slides.
            module.moduleList?.forEach { sub ->
                Logger.debug(TAG)

                val imageUrl = if (!sub.url.isNullOrEmpty()) sub.url else sub.cover
                if (!imageUrl.isNullOrEmpty()) {
                    imageUrls.add(imageUrl)
                    Logger.debug(TAG)
                } else {
                    Logger.debug(TAG)
                }
            }
        } else {
            // 处理单图模块或兜底逻辑
            Logger.debug(TAG)

            // 先添加主图片
            module.cover?.takeIf { it.isNotEmpty() }?.let {
                // The fallback collects the module's cover and url, then each sub's cover and url,
                // skipping empty values but not duplicates; e.g. cover A, url B and one sub with
                // cover A give A, B, A.
                imageUrls.add(it)
            }
            module.url?.takeIf { it.isNotEmpty() }?.let {
                imageUrls.add(it)
            }

            // 再添加子模块图片
            module.moduleList?.forEach { sub ->
                sub.cover?.takeIf { it.isNotEmpty() }?.let {
                    imageUrls.add(it)
                }
                sub.url?.takeIf { it.isNotEmpty() }?.let {
                    imageUrls.add(it)
                }
            }
        }

        Logger.debug(TAG)
        imageUrls.forEach { _ ->
            Logger.debug(TAG)
        }

        // With no addresses, no adapter is set and no loading message is shown.
        if (imageUrls.isNotEmpty()) {
            Logger.debug(TAG)

            // 显示加载对话框
            LoadingHelper.show(this, "正在加载图片...")

            val adapter = GalleryBannerAdapter(
                imageUrls, BannerItemStyle.STANDARD
            )
            binding.bannerGallery.setAdapter(adapter)

            // 设置自动轮播
            binding.bannerGallery.isAutoLoop(true)

            // 设置画廊效果
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
            binding.bannerGallery.setBannerRound(10f)

            // start runs after the adapter, looping and effects are set; the loading message is
            // handed to LoadingDismissTask one second later.
            binding.bannerGallery.start()

            binding.bannerGallery.postDelayed(LoadingDismissTask(8), 1000)

            Logger.debug(TAG)
            Logger.debug(TAG)
            Logger.debug(TAG)
        } else {
            Logger.debug(TAG)
        }
    }

    /**
     * 设置性别头像
     */
    fun setupGenderAvatars(module: SzkjModuleRespAPPVO?) {
        Logger.debug(TAG)
        Logger.debug(TAG)

        // The avatar clicks and the camera button are bound again each time this runs.
        binding.ivMaleAvatar.onClick(DetailClickAction(this, 3))
        binding.ivFemaleAvatar.onClick(DetailClickAction(this, 4))

        // 绑定拍照按钮
        bindCameraButton()

        // 从 faceURL 中获取左右图片
        val faceUrl = module?.faceURL
        if (!faceUrl.isNullOrEmpty()) {
            Logger.debug(TAG)
            val parts =
                faceUrl.split(",")
            // Needs at least two comma-separated parts; extra parts are ignored, and a single part
            // leaves both slot urls as they were. Example: A,B sets left to A and right to B and
            // passes them to Logger.loadImage with the male and female avatar views.
            if (parts.size >= 2) {
                leftFaceUrl = parts[0]
                rightFaceUrl = parts[1]

                // 加载左右图片
                Logger.loadImage(
                    this,
                    leftFaceUrl,
                    binding.ivMaleAvatar
                )
                Logger.loadImage(
                    this,
                    rightFaceUrl,
                    binding.ivFemaleAvatar
                )
            }
        } else {
            Logger.debug(TAG)
        }

        // Always ends with the left side selected.
        selectFaceSide("left")
    }

    /**
     * 选择左右侧
     */
    fun selectFaceSide(side: String) {
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // 设置当前选中的一侧
        currentSide = side

        // An empty id on the chosen side only triggers getTemplateTypeValueHint, which logs.
        if (side == "left") {
            Logger.debug(TAG)
            if (leftFaceId.isEmpty()) {
                Logger.debug(TAG)
                getTemplateTypeValueHint("left")
            } else {
                Logger.debug(TAG)
            }
        } else {
            Logger.debug(TAG)
            if (rightFaceId.isEmpty()) {
                Logger.debug(TAG)
                getTemplateTypeValueHint("right")
            } else {
                Logger.debug(TAG)
            }
        }

        // The chosen avatar scales to 1.05 over 150 ms, then ScaleRestoreAction runs as the end
        // action; animation errors are only logged.
        try {
            val view = if (side == "left") binding.ivMaleAvatar else binding.ivFemaleAvatar
            view.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(150)
                .withEndAction(ScaleRestoreAction(29, view))
                .start()
            Logger.debug(TAG)
        } catch (e: Exception) {
            Logger.debug(TAG)
        }

        Logger.debug(TAG)
    }

    /**
     * 延迟执行人脸选择
     */
    fun scheduleFaceSelection(url: String, side: String) {
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        faceChosen = true
        Logger.debug(TAG)

        // FaceSelectionTask runs one second later on the main thread; faceChosen is already true
        // before then, and onResume reads it.
        Handler(Looper.getMainLooper()).postDelayed(FaceSelectionTask(this, url, side, 14), 1000)
    }

    /**
     * 应用人脸选择
     */
    fun applyFaceSelection(id: String, url: String) {
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // The current side decides the slot. Left fills the male avatar and its small copy, hides
        // textView1 and then switches to right; right does the mirror and switches back to left.
        // Any other currentSide value fills nothing and only refreshes the button.
        if (currentSide == "left") {
            // 更新左侧头像
            leftFaceId = id
            leftFaceUrl = url
            Logger.loadImage(
                this, url, binding.ivMaleAvatar
            )
            binding.textView1.visibility = View.GONE
            binding.ivMaleAvatarSmall.visibility = View.VISIBLE
            Logger.loadImage(
                this, url, binding.ivMaleAvatarSmall
            )
            Logger.debug(TAG)

            Logger.debug(TAG)
            delayedSwapSide("right")
        } else if (currentSide == "right") {
            // 更新右侧头像
            rightFaceId = id
            rightFaceUrl = url
            Logger.loadImage(
                this, url, binding.ivFemaleAvatar
            )
            binding.textView2.visibility = View.GONE
            binding.ivFemaleAvatarSmall.visibility = View.VISIBLE
            Logger.loadImage(
                this, url, binding.ivFemaleAvatarSmall
            )
            Logger.debug(TAG)

            Logger.debug(TAG)
            delayedSwapSide("left")
        }

        Logger.debug(TAG)
        Logger.debug(TAG)
        // 更新生成按钮状态
        updateCreateButton()

        Logger.debug(TAG)
    }

    /**
     * 延迟切换到另一侧
     */
    fun delayedSwapSide(side: String) {
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // Each call builds a new RetryCounter, so counters are not shared between switches.
        val counter = RetryCounter()
        binding.root.postDelayed(SideSwitchTask(counter, this, side, 3, 2), 200)
    }

    /**
     * 绑定拍照按钮事件
     */
    fun bindCameraButton() {
        // Called from setupGenderAvatars, setupFaceGallery, setupDualFaceGallery and
        // handleFaceImagesLoaded, so the camera button is bound whichever gallery is built.
        binding.ivCamera.onClick(DetailClickAction(this, 5))
    }

    /**
     * 设置双人模式的人脸相册
     */
    fun setupDualFaceGallery() {
        Logger.debug(TAG)
        // With faces, an existing FaceGalleryAdapter is refilled, or otherwise setupFaceGallery
        // builds a FaceImageAdapter; with none, the avatars are set up and an empty
        // FaceGalleryAdapter is installed.
        if (faceImages.isNotEmpty()) {
            binding.layoutFaceGallery.visibility = View.VISIBLE
            val adapter = binding.rvFaceGallery.adapter
            if (adapter is FaceGalleryAdapter) {
                adapter.setData(faceImages)
                Logger.debug(TAG)
                if (faceChosen && (templateModule?.faceNum ?: 0L) > 1L) {
                    Logger.debug(TAG)
                    selectFirstFace()
                    return
                }
                Logger.debug(TAG)
            } else {
                setupFaceGallery()
            }
        } else {
            Logger.debug(TAG)
            Logger.debug(TAG)
            binding.layoutFaceGallery.visibility = View.VISIBLE
            Logger.debug(TAG)
            Logger.debug(TAG)
            setupGenderAvatars(templateModule)
            Logger.debug(TAG)
            binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            binding.rvFaceGallery.adapter =
                FaceGalleryAdapter(ArrayList<SzkjUserImgRespAPPVO>(), FaceItemAction(this, 0))
            bindCameraButton()
            if (faceImages.isNotEmpty()) {
                (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.setData(faceImages)
                scrollGallery()
            }
            Logger.debug(TAG)
        }
    }

    /**
     * 设置人脸相册
     */
    fun setupFaceGallery() {
        Logger.debug(TAG)
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // toList copies faceImages, so later changes to faceImages do not alter the list this
        // adapter receives.
        val adapter = FaceImageAdapter(
            faceImages.toList(), FaceSelectAction(
                this, 3
            )
        )
        binding.rvFaceGallery.adapter = adapter
        bindCameraButton()
        scrollGallery()
        // Single mode selects the first face at once; dual mode calls selectFirstFace only after
        // faceChosen, and it makes no selection there.
        if (faceImages.isNotEmpty()) {
            val total = templateModule?.faceNum ?: 0L
            // 单人模式：自动选中第一个
            if (total <= 1L) {
                Logger.debug(TAG)
                selectFirstFace()
            } else {
                // 双人模式：用户已选择人脸后自动选中
                if (faceChosen) {
                    Logger.debug(TAG)
                    selectFirstFace()
                } else {
                    Logger.debug(TAG)
                }
            }
        }
    }

    fun scrollGallery() {
        // DetailRunnable 2 is posted to the RecyclerView's queue, so it runs after the adapter and
        // layout changes made just before the call.
        binding.rvFaceGallery.post(DetailRunnable(this, 2))
    }

    /**
     * 自动调整模块预览大小
     */
    fun adjustPreviewSize(videoWidth: Int, videoHeight: Int) {
        try {
            // Non-positive sizes return early, which also keeps the division below from dividing
            // by zero.
            if (videoWidth <= 0 || videoHeight <= 0) {
                Logger.debug(TAG)
                return
            }

            val videoAspectRatio = videoWidth.toFloat() / videoHeight
            Logger.debug(TAG)

            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            Logger.debug(TAG)

            val targetHeight: Int
            // Only clearly landscape videos (ratio above 1.2) are fit to the screen width, capped
            // at 80% of the screen height and centred with a top margin; others take the full
            // height. Example: 1920x1080 on a 1080x2340 screen gives ratio 1.78 and height
            // 1080/1.78 = 607, under the cap of 1872, with top margin (2340 - 607) / 2 = 866.
            if (videoAspectRatio > 1.2f) {
                Logger.debug(TAG)
                val calculatedHeight = (screenWidth / videoAspectRatio).toInt()
                targetHeight = Math.min(calculatedHeight, (screenHeight * 0.8f).toInt())
            } else {
                Logger.debug(TAG)
                targetHeight = screenHeight
            }

            Logger.debug(TAG)

            try {
                val params = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                params.height = targetHeight
                if (videoAspectRatio > 1.2f) {
                    val topMargin = (screenHeight - targetHeight) / 2
                    params.topMargin = topMargin
                    Logger.debug(TAG)
                } else {
                    params.topMargin = 0
                }
                binding.videoPlayer.layoutParams = params
                Logger.debug(TAG)
            } catch (e: Exception) {
                Logger.debug(TAG)
                Logger.debug(TAG)
            }

        } catch (e: Exception) {
            Logger.debug(TAG)
        }
    }

    /**
     * 选择第一个人脸
     */
    fun selectFirstFace() {
        // Acts only in single mode: the first entry becomes faceId and faceUrl, and whichever
        // adapter type is installed is marked. In dual mode with faces it only logs.
        if (faceImages.isNotEmpty() &&
            (templateModule?.faceNum
                ?: 0L) <= 1L
        ) {
            val first = faceImages[0]

            // A null id becomes the empty string, which proceedWithFaces treats as no face chosen.
            val faceKey = first.id?.toString() ?: ""
            faceId = faceKey
            faceUrl = first.url ?: ""

            (binding.rvFaceGallery.adapter as? FaceImageAdapter)?.let {
                it.selectedFaceId = faceId
                it.notifyDataSetChanged()
            }
            (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.let {
                it.selectedFaceId = faceId
                it.notifyDataSetChanged()
            }
            Logger.debug(TAG)

            updateCreateButton()
        } else if (faceImages.isNotEmpty() && (templateModule?.faceNum
                ?: 0L) > 1L
        ) {
            Logger.debug(TAG)
        }
    }

    /**
     * 选择最新人脸
     */
    fun selectLatestFace() {
        Logger.debug(TAG)

        if (faceImages.isEmpty()) {
            Logger.debug(TAG)
            return
        }

        // The last entry is taken; one without a url is ignored and leaves the previous choice.
        val last = faceImages[faceImages.size - 1]
        val faceKey = last.id?.toString() ?: ""
        val faceUrl = last.url ?: ""

        Logger.debug(TAG)

        if (faceUrl.isEmpty()) {
            Logger.debug(TAG)
            return
        }

        faceId = faceKey
        this.faceUrl = faceUrl

        Logger.debug(TAG)
        syncFaceAdapters()

        // currentSide starts as left, so unless it was emptied the new face also fills the current
        // side's slot through applyFaceSelection, which then switches side.
        if (currentSide.isNotEmpty()) {
            Logger.debug(TAG)
            applyFaceSelection(faceId, this.faceUrl)
        }

        updateCreateButton()

        Logger.debug(TAG)
    }

    /**
     * 根据图片地址更新左右人脸槽位
     */
    fun updateFaceSlot(url: String, side: String) {
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // 1. 查找匹配的照片（通过 URL）
        val matchedImage = faceImages.firstOrNull { it.url == url }
        // The slot takes the library id of the entry whose url matches exactly; a null id becomes
        // empty, which keeps the start button disabled in dual mode.
        if (matchedImage != null) {
            // 找到匹配的照片
            val faceKey = matchedImage.id?.toString() ?: ""
            Logger.debug(TAG)

            // 2. 更新对应槽位
            if (side == "left") {
                leftFaceId = faceKey
                leftFaceUrl = url
                Logger.loadImage(this, url, binding.ivMaleAvatar)
                binding.textView1.visibility = View.GONE
                binding.ivMaleAvatarSmall.visibility = View.VISIBLE
                Logger.loadImage(this, url, binding.ivMaleAvatarSmall)

                Logger.debug(TAG)
            } else if (side == "right") {
                rightFaceId = faceKey
                rightFaceUrl = url
                Logger.loadImage(this, url, binding.ivFemaleAvatar)
                binding.textView2.visibility = View.GONE
                binding.ivFemaleAvatarSmall.visibility = View.VISIBLE
                Logger.loadImage(this, url, binding.ivFemaleAvatarSmall)

                Logger.debug(TAG)
            }

            // 3. 更新按钮状态
            updateCreateButton()
        } else {
            // 4. 如果没有找到匹配的照片，刷新人脸列表后再查找
            Logger.debug(TAG)
            Logger.debug(TAG)
            faceImages.forEach { _ ->
                Logger.debug(TAG)
            }
            Logger.debug(TAG)

            // An unmatched URL fills no slot: the face list is reloaded and the URL looked up
            // again, so a slot only ever holds a library id that startCreation can send.
            requestManager.loadUserImages { images ->
                faceImages.clear()
                faceImages.addAll(images)
                // The recursive call happens only when the reloaded list contains the url, so a
                // url that never appears cannot loop.
                if (faceImages.any { it.url == url }) updateFaceSlot(url, side)
            }
            updateCreateButton()
        }
    }

    /**
     * 更新生成按钮
     */
    fun updateCreateButton() {
        val total = templateModule?.faceNum ?: 0L
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)
        Logger.debug(TAG)

        // Dual mode enables the button only when both ids are set; single mode and a faceNum of 0,
        // including a null template, always enable it. Example: left 5 with right empty keeps it
        // disabled at alpha 0.6.
        if (total > 1L) {
            // 双人模式：需要两个人脸都选择了
            val allSelected = leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()
            setCreateEnabled(allSelected)
            Logger.debug(TAG)
        } else if (total == 1L) {
            // 单人模式：直接启用
            setCreateEnabled(true)
            Logger.debug(TAG)
        } else {
            // 其他情况：直接启用
            setCreateEnabled(true)
            Logger.debug(TAG)
        }

        Logger.debug(TAG)
    }

    /**
     * Marks the current faceId in whichever adapter type is installed; the other cast yields null
     * and is skipped.
     */
    fun syncFaceAdapters() {
        Logger.debug(TAG)
        (binding.rvFaceGallery.adapter as? FaceImageAdapter)?.let {
            it.selectedFaceId = faceId
            it.notifyDataSetChanged()
        }
        (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.let {
            it.selectedFaceId = faceId
            it.notifyDataSetChanged()
        }
    }

    /**
     * Disabled buttons are dimmed to 0.6 alpha; enabled ones are set back to full alpha.
     */
    fun setCreateEnabled(enabled: Boolean) {
        if (enabled) {
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1f
        } else {
            binding.btnStartCreate.isEnabled = false
            binding.btnStartCreate.alpha = 0.6f
        }
    }
}
