/*
 * Shows one creation template and collects the face images needed before starting a creation.
 * onCreate reads the template id and title from the intent, asks CreationTaskManager for the
 * template detail, shows it as video, banner, single image or cover, and then loads the user's
 * library images into a horizontal gallery. A template with more than one face uses a left/right
 * side picker: selectedSide decides which side's id and URL fields a chosen image fills, while a
 * single-face template fills faceId and faceUrl. The start button first checks the template's
 * points against the user's balance, then either asks for a picture source (camera, request 2001,
 * or gallery, request 2002) or goes on to creation once the required ids are set. Camera and
 * gallery results are validated and processed, passed to QZPhotoSelectionActivity (request 1001),
 * and the face URL it returns is matched back to a library image one second later before the
 * creation progress screen is launched with the collected ids.
 */
package com.melrimex.junxinshow.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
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
import unnamed.ActivityTemplateDetailBinding
import unnamed.AppConfig
import unnamed.AppContextHolder
import unnamed.AppModeManager
import unnamed.BannerImageType
import unnamed.CreationTaskManager
import unnamed.DeviceUtils
import unnamed.FaceAdapter
import unnamed.FaceGalleryAdapter
import unnamed.FaceSourceDialog
import unnamed.ImageBannerAdapter
import unnamed.ImageCropValidator
import unnamed.ImageErrorDialog
import unnamed.ImageProcessor
import unnamed.ImageSaver
import unnamed.ImageValidator
import unnamed.LoadingDialog
import unnamed.Logger
import unnamed.MessageToast
import unnamed.PhotoFileFinder
import unnamed.SimpleFaceSelector
import unnamed.ToastUtil
import unnamed.UiHandler
import unnamed.UserManager
import unnamed.ViewClickUtils
import unnamed.ViewLookup

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    
    /**
     * Supplies both asynchronous loads used here: loadTemplateDetail in onCreate and
     * loadUserImages in showFaceGallery and selectUserImage. Results arrive through callbacks, so
     * any code that reads template or userImages must tolerate the time before those callbacks
     * run.
     */
    private val loader = CreationTaskManager()
    /**
     * Stays null until the loadTemplateDetail callback assigns it, and stays null for good when
     * the intent id is not a positive Long. Every read uses a null-safe call, so before loading a
     * missing faceNum counts as 0 and a missing points value skips the points check.
     */
    private var template: SzkjModuleRespAPPVO? = null
    /**
     * Read from the "template_id" extra in onCreate. It is only parsed to Long for the detail
     * request and is forwarded to later screens as the original string.
     */
    private var templateId: String = ""
    /**
     * Shown in the title bar by initView and forwarded as "template_title". onCreate replaces it
     * with the intent value, or puts the same default back when the extra is absent.
     */
    private var templateTitle: String = "作品名称"
    /**
     * resolveTemplateType returns this value only when template is null. startCreation and
     * openPhotoSelection each declare a local with the same name, so inside those methods the name
     * refers to the resolved value, not this field.
     */
    private var templateType: Int = 3 // 默认为3

    /**
     * Property initializers and init blocks run in declaration order while the object is built, so
     * this call runs after the fields above and before the fields below, well before onCreate.
     */
    init {
        AppContextHolder.getInstance()
    }

    /**
     * Id of the library image chosen for a single-face template, kept as a string; empty means
     * nothing is chosen. checkAndProceed and checkPointsAndStart use its emptiness to choose
     * between creation and the source dialog, and startCreation parses it to Long for img_ids.
     */
    private var faceId: String = ""
    /**
     * URL paired with faceId. startCreation uses it as the processing image, either directly or as
     * the last fallback after both side URLs.
     */
    private var faceUrl: String = ""
    
    // SimpleFaceSelector 实例
    private val cameraHelper = SimpleFaceSelector.getInstance()
    /**
     * Built with this activity while the object is constructed, before onCreate runs. Its only use
     * is in requireLoginThenCreate, whose completion callback starts the creation.
     */
    private val photoPicker = FaceDetector(this)
    
    // 人脸/用户图片数据
    private val userImages = ArrayList<SzkjUserImgRespAPPVO>()
    
    companion object {
        const val UNSET_INDEX = 0
    }
    
    // 双人脸模式相关变量
    private var leftFaceId = ""
    /**
     * Left and right library ids as strings, set by setSideFace or by selectUserImage. A dual
     * template needs both to be non-empty before the start button is enabled and before
     * checkAndProceed goes on to creation. Example: left "42" with right "" still opens the source
     * dialog.
     */
    private var rightFaceId = ""
    /**
     * Only "left" or "right" is ever stored here: the field starts as "left" and selectSide is its
     * only writer. Its value decides which pair of side fields setSideFace, applyUserImage and
     * applyLastUserImage fill.
     */
    private var selectedSide = "left" // "left" or "right"
    /**
     * Besides user choices, setupAvatarSelection fills these URLs with the template's default
     * avatars, while the ids stay empty. startCreation picks the left URL first, then the right
     * one, for the processing placeholder, so a default avatar can become that placeholder.
     */
    private var leftFaceUrl = ""
    private var rightFaceUrl = ""
    
    // 拍照相关
    private var cameraFile: File? = null
    
    /**
     * The inflated root is not attached to a parent. missingId is moved forward before each
     * lookup, so when a lookup yields null, the `?: return@run` leaves the run block with
     * missingId naming exactly that view. Example: if ivFavorite cannot be found, lookups stop
     * there and the exception names the ivFavorite resource. bottomContainer, ivMaleAvatarLayout
     * and navigationBar are required here but not passed to the binding.
     */
    override fun inflateBinding(inflater: LayoutInflater): ActivityTemplateDetailBinding {
        val view = inflater.inflate(R.layout.activity_template_detail, null, false)
        // 逐个查找必需的子视图，缺失时记录其ID
        var missingId = R.id.bannerGallery
        run {
            // run is inline, so return@run only ends the block and execution falls through to the
            // throw below, while the plain return further down exits inflateBinding itself.
            val bannerGallery = ViewLookup.findChild(view, R.id.bannerGallery) as Banner<*, *>? ?: return@run
            missingId = R.id.bottomContainer
            ViewLookup.findChild(view, R.id.bottomContainer) as LinearLayout? ?: return@run
            missingId = R.id.btnStartCreate
            val btnStartCreate = ViewLookup.findChild(view, R.id.btnStartCreate) as LinearLayout? ?: return@run
            missingId = R.id.ivBack
            val ivBack = ViewLookup.findChild(view, R.id.ivBack) as ImageView? ?: return@run
            missingId = R.id.ivCamera
            val ivCamera = ViewLookup.findChild(view, R.id.ivCamera) as ImageView? ?: return@run
            missingId = R.id.ivFavorite
            val ivFavorite = ViewLookup.findChild(view, R.id.ivFavorite) as ImageView? ?: return@run
            missingId = R.id.ivFemaleAvatar
            val ivFemaleAvatar = ViewLookup.findChild(view, R.id.ivFemaleAvatar) as ShapeableImageView? ?: return@run
            missingId = R.id.ivFemaleAvatarBox
            val ivFemaleAvatarBox = ViewLookup.findChild(view, R.id.ivFemaleAvatarBox) as ImageView? ?: return@run
            missingId = R.id.ivFemaleAvatarSmall
            val ivFemaleAvatarSmall = ViewLookup.findChild(view, R.id.ivFemaleAvatarSmall) as ShapeableImageView? ?: return@run
            missingId = R.id.ivMaleAvatar
            val ivMaleAvatar = ViewLookup.findChild(view, R.id.ivMaleAvatar) as ShapeableImageView? ?: return@run
            missingId = R.id.ivMaleAvatarBox
            val ivMaleAvatarBox = ViewLookup.findChild(view, R.id.ivMaleAvatarBox) as ImageView? ?: return@run
            missingId = R.id.ivMaleAvatarLayout
            ViewLookup.findChild(view, R.id.ivMaleAvatarLayout) as ConstraintLayout? ?: return@run
            missingId = R.id.ivMaleAvatarSmall
            val ivMaleAvatarSmall = ViewLookup.findChild(view, R.id.ivMaleAvatarSmall) as ShapeableImageView? ?: return@run
            missingId = R.id.ivSingleImage
            val ivSingleImage = ViewLookup.findChild(view, R.id.ivSingleImage) as ImageView? ?: return@run
            missingId = R.id.layoutFaceGallery
            val layoutFaceGallery = ViewLookup.findChild(view, R.id.layoutFaceGallery) as LinearLayout? ?: return@run
            missingId = R.id.layoutGenderSelection
            val layoutGenderSelection = ViewLookup.findChild(view, R.id.layoutGenderSelection) as ConstraintLayout? ?: return@run
            missingId = R.id.layoutPoints
            val layoutPoints = ViewLookup.findChild(view, R.id.layoutPoints) as LinearLayout? ?: return@run
            missingId = R.id.navigationBar
            ViewLookup.findChild(view, R.id.navigationBar) as LinearLayout? ?: return@run
            missingId = R.id.rvFaceGallery
            val rvFaceGallery = ViewLookup.findChild(view, R.id.rvFaceGallery) as RecyclerView? ?: return@run
            missingId = R.id.textView1
            val textView1 = ViewLookup.findChild(view, R.id.textView1) as TextView? ?: return@run
            missingId = R.id.textView2
            val textView2 = ViewLookup.findChild(view, R.id.textView2) as TextView? ?: return@run
            missingId = R.id.tvPoints
            val tvPoints = ViewLookup.findChild(view, R.id.tvPoints) as TextView? ?: return@run
            missingId = R.id.tvStartCreate
            val tvStartCreate = ViewLookup.findChild(view, R.id.tvStartCreate) as TextView? ?: return@run
            missingId = R.id.tvTitle
            val tvTitle = ViewLookup.findChild(view, R.id.tvTitle) as TextView? ?: return@run
            missingId = R.id.videoPlayer
            val videoPlayer = ViewLookup.findChild(view, R.id.videoPlayer) as VideoView? ?: return@run
            // Reached only when every lookup succeeded. The root is cast to ConstraintLayout, so a
            // root of any other type throws ClassCastException here and not the missing-view
            // exception.
            return ActivityTemplateDetailBinding(
                view as ConstraintLayout, bannerGallery,
                btnStartCreate, ivBack, ivCamera, ivFavorite, ivFemaleAvatar,
                ivFemaleAvatarBox, ivFemaleAvatarSmall, ivMaleAvatar, ivMaleAvatarBox, ivMaleAvatarSmall,
                ivSingleImage, layoutFaceGallery, layoutGenderSelection, layoutPoints,
                rvFaceGallery, textView1, textView2, tvPoints, tvStartCreate,
                tvTitle, videoPlayer
            )
        }
        // getResourceName returns the package-qualified "package:type/entry" form of the id, which
        // makes the message name the missing view.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }
    
    /**
     * onCreate calls this before the template request is sent, so the title comes from the intent
     * and the listeners exist before any template data is available.
     */
    override fun initView() {
        // 初始化头部
        binding.tvTitle.text = templateTitle
        
        // 返回按钮
        ViewClickUtils.setOnSingleClickListener(binding.ivBack) {
            finish()
        }

        // 收藏按钮
        ViewClickUtils.setOnSingleClickListener(binding.ivFavorite) {
            Logger.log("TemplateDetailActivity")
        }
        
        // 开始创作按钮
        ViewClickUtils.setOnSingleClickListener(binding.btnStartCreate) {
            // Every start tap goes through the points check first. A tap has no effect while the
            // button is disabled by refreshButtonState, because a disabled view does not pass taps
            // to its click listener.
            checkPointsAndStart()
        }

    }
    
    /**
     * Chooses the gallery UI from the template's faceNum and the freshly loaded userImages. Any
     * faceNum above 1 goes to showDualFaceGallery whether or not images exist. Otherwise a
     * non-empty list either refreshes an installed FaceGalleryAdapter or builds a FaceAdapter, and
     * an empty list installs an empty gallery. Example: faceNum null with 3 images and no adapter
     * yet gives setupImageAdapter plus a deferred selection of the first image.
     */
    private fun refreshGallery(activity: TemplateDetailActivity) {

        Logger.log("TemplateDetailActivity")

        template?.faceNum
        Logger.log("TemplateDetailActivity")

        userImages.size
        Logger.log("TemplateDetailActivity")


        // 检查是否有用户图片数据
        val faceNum = template?.faceNum ?: 0L
        // A missing faceNum counts as 0 and takes the single-face branch below.
        if (faceNum > 1 && userImages.isEmpty()) {

            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            // 对于双人脸模板，即使没有用户图片也要显示界面
            showDualFaceGallery()

        } else if (faceNum > 1) {

            Logger.log("TemplateDetailActivity")

            // 双人脸模板：显示面部选择界面
            showDualFaceGallery()

        } else {
            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            // 单人脸模板：检查是否有已选择的人脸
            if (userImages.isNotEmpty()) {
                binding.layoutFaceGallery.visibility = View.VISIBLE

                // The adapter is reused only if it is a FaceGalleryAdapter, which is installed by
                // showDualFaceGallery or showEmptyGallery. Any other adapter, or none, leads to a
                // new FaceAdapter through setupImageAdapter.
                val currentAdapter = binding.rvFaceGallery.adapter

                if (currentAdapter is FaceGalleryAdapter) {
                    currentAdapter.submit(userImages)
                    userImages.size
                    Logger.log("TemplateDetailActivity")

                    if (faceSelected && (template?.faceNum ?: 0L) > 1) {
                        Logger.log("TemplateDetailActivity")
                        selectFirstFace()
                        return
                    }
                    Logger.log("TemplateDetailActivity")
                } else {
                    // setupImageAdapter already selects the first image when faceNum is at most 1.
                    // The posted call below repeats that selection after the RecyclerView's
                    // pending layout, so the adapter marks it once its rows exist.
                    setupImageAdapter()
                    if (userImages.isNotEmpty() && (template?.faceNum ?: 0L) <= 1) {
                        Logger.log("TemplateDetailActivity")
                        binding.rvFaceGallery.post {
                            selectFirstFace()
                        }
                    }
                }
            } else {

                Logger.log("TemplateDetailActivity")
                // Installs an empty FaceGalleryAdapter so the camera button still works when the
                // user has no library images.
                showEmptyGallery()
            }
        }
    }
    
    /**
     * The activity parameter is used both for the permission check and for the request. When
     * storage permission is missing, opening the gallery is left to the callback passed to
     * requestStoragePermission. Otherwise the gallery opens straight away.
     */
    private fun requestGalleryPermission(activity: TemplateDetailActivity) {
        Logger.log("TemplateDetailActivity")

        if (!cameraHelper.hasStoragePermission(activity)) {

            Logger.log("TemplateDetailActivity")

            cameraHelper.requestStoragePermission(activity) {
                openGallery()
            }

        } else {
            Logger.log("TemplateDetailActivity")
            openGallery()
        }
        Logger.log("TemplateDetailActivity")

    }

    /**
     * Same pattern as the gallery path: when camera permission is missing, openCamera runs from
     * the callback given to requestCameraPermission, and otherwise it runs at once.
     */
    private fun requestCameraPermission(activity: TemplateDetailActivity) {
        Logger.log("TemplateDetailActivity")

        if (!cameraHelper.hasCameraPermission(activity)) {
            Logger.log("TemplateDetailActivity")

            cameraHelper.requestCameraPermission(activity) {
                openCamera()
            }
        } else {
            Logger.log("TemplateDetailActivity")

            openCamera()
        }
        Logger.log("TemplateDetailActivity")

    }

    /**
     * Re-entry guard for startCreation. It is set when a launch begins and cleared only in
     * onResume, so repeated calls between a launch and the next return to this screen do nothing.
     */
    private var launchingCreation = false

    /**
     * Collects the chosen ids, the resolved template type, a placeholder image URL and an optional
     * video URL, picks the progress screen for the current app mode, and starts it with those
     * values as extras. The only shown caller is the detect callback in requireLoginThenCreate,
     * which is reached after the points and selection checks.
     */
    private fun startCreation(activity: TemplateDetailActivity) {
        if (launchingCreation) {
            Logger.log("TemplateDetailActivity")
            return
        }
        launchingCreation = true
        
        // Decides between the dual path, which reads the side ids, and the single path, which
        // reads faceId. A template that is still null counts as single-face.
        val faceNum = template?.faceNum ?: 0L

        // 统一 imgIds 构造
        val imgIds = ArrayList<Long>()

        if (faceNum > 1) {
            // Empty ids and ids that do not parse as Long are skipped silently. imgIds can
            // therefore hold fewer entries than faceNum. Example: left "42" and right "" give
            // imgIds [42].
            if (leftFaceId.isNotEmpty()) leftFaceId.toLongOrNull()?.let { imgIds.add(it) }
            if (rightFaceId.isNotEmpty()) rightFaceId.toLongOrNull()?.let { imgIds.add(it) }
            imgIds.toString()
            Logger.log("TemplateDetailActivity")

        } else {
            // With faceId empty, or not a valid Long, the single path leaves img_ids empty and the
            // launch still goes ahead.
            if (faceId.isNotEmpty()) {
                faceId.toLongOrNull()?.let { imgIds.add(it) }
                Logger.log("TemplateDetailActivity")

            } else {
                Logger.log("TemplateDetailActivity")

            }

            imgIds.toString()
            Logger.log("TemplateDetailActivity")

        }

        // 模板类型
        val templateType = resolveTemplateType()

        Logger.log("TemplateDetailActivity")

        // 处理中占位图（单 / 双）
        val processingImageUrl =
            if (faceNum > 1) {
                // Fallback order for dual templates is left URL, right URL, then faceUrl. Example:
                // left "", right "r.jpg" gives "r.jpg"; both empty gives faceUrl, which may also
                // be empty.
                if (leftFaceUrl.isNotEmpty()) leftFaceUrl
                else if (rightFaceUrl.isNotEmpty()) rightFaceUrl
                else faceUrl

            } else {
                faceUrl
            }

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        // 时间
        template?.makeTime

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        // 视频地址（仅视频模板）
        val videoUrl =
            if (templateType == 1) findVideoUrl(template) else ""
        Logger.log("TemplateDetailActivity")


        // Mode 0 sends the user to QWACreationProgressVestActivity and any other mode value to
        // QWACreationProgressActivity. The video URL computed above is non-empty only when the
        // resolved type is 1, which resolveTemplateType returns for template type 2.
        val currentModel = AppModeManager.getInstance().getMode()
        val isVestScreen0 = currentModel == 0
        Logger.log("TemplateDetailActivity")

        val nextActivity =
            if (isVestScreen0) {
                QWACreationProgressVestActivity::class.java
            } else {
                QWACreationProgressActivity::class.java
            }

        // Both target screens receive the same extras. face_id is sent even for dual templates,
        // where the side ids travel in img_ids instead, and is_using_face_library is the literal
        // true on this path. template_video_url is only added when a video URL was found, so the
        // receiver sees the extra missing, not empty, for other templates.
        val intent = Intent(activity, nextActivity)

        intent.putExtra("processing_image_url", processingImageUrl)
        intent.putExtra("template_id", templateId)
        intent.putExtra("template_title", templateTitle)
        intent.putExtra("template_type", templateType)

        intent.putExtra("is_using_face_library", true)
        intent.putExtra("face_num", faceNum)
        intent.putExtra("face_id", faceId)
        // Missing template numbers are sent as 0L and a missing cover as "", so the receiver
        // always gets these keys, even when the template never loaded.
        intent.putExtra("make_time", template?.makeTime ?: 0L)
        intent.putExtra("img_ids", imgIds.toLongArray())

        intent.putExtra("template_cover_url", template?.cover ?: "")

        if (videoUrl.isNotEmpty()) {
            intent.putExtra("template_video_url", videoUrl)
        }

        intent.putExtra("resultcover_time", template?.resultcoverTime ?: 0L)
        intent.putExtra("template_points", template?.points ?: 0L)
        intent.putExtra("is_free_template", template?.isFree ?: false)

        // launchingCreation stays true after this call, which blocks further launches until
        // onResume runs again.
        activity.startActivity(intent)
    }


    /**
     * 从模板中查找视频URL
     */
    private fun findVideoUrl(template: SzkjModuleRespAPPVO?): String {
        // Looks first at the template's own url and then at each moduleList entry in order,
        // returning the first URL that isVideoUrl accepts. The returns inside let and forEach
        // leave this method directly because both functions are inline. Example: url "a.jpg" with
        // modules ["b.mp4", "c.mov"] returns "b.mp4". A null template, no match or an exception
        // all give "".
        try {
            template?.let { templateData ->

                // 1. 直接检查单个URL

                templateData.url?.let { url ->
                    if (isVideoUrl(url)) {
                        Logger.log("TemplateDetailActivity")
                        return url
                    }
                }

                // 2. 检查 moduleList 中的URL
                templateData.moduleList?.forEach { module ->
                    module.url?.let { url ->
                        if (isVideoUrl(url)) {
                            Logger.log("TemplateDetailActivity")
                            return url
                        }
                    }

                }

                Logger.log("TemplateDetailActivity")
            }
        } catch (e: Exception) {
            e.message
            Logger.log("TemplateDetailActivity")

        }
        return ""
    }
    
    /**
     * 判断是否为多图模块
     */
    private fun isMultiImageModule(template: SzkjModuleRespAPPVO): Boolean {
        // A null type and a null moduleType both default to 1L, so a template with neither set
        // lands in the type-1, moduleType-1 case and counts as single-image. Example: type null,
        // moduleType 2 returns true. Only this method decides, inside showVideo, whether a
        // template without a video URL is shown as a banner or as a single image.
        return try {
            // 只有 type = 1 且 moduleType = 2 时按多图处理
            
            val type = template.type ?: 1L
            val moduleType = template.moduleType ?: 1L
            
            Logger.log("TemplateDetailActivity")

            when {
                type == 1L -> {
                    when (moduleType) {
                        1L -> {
                            Logger.log("TemplateDetailActivity")
                            false
                        }
                        2L -> {
                            Logger.log("TemplateDetailActivity")
                            true
                        }
                        else -> {
                            Logger.log("TemplateDetailActivity")
                            false // 默认按单图处理
                        }
                    }
                }
                type == 2L -> {
                    Logger.log("TemplateDetailActivity")
                    false
                }
                type == 3L -> {
                    Logger.log("TemplateDetailActivity")
                    false
                }
                else -> {
                    Logger.log("TemplateDetailActivity")
                    false // 默认按单图处理
                }
            }
        } catch (e: Exception) {
            e.message
            Logger.log("TemplateDetailActivity")
            false // 默认按单图处理
        }
    }
    
    /**
     * 检查URL是否包含视频文件扩展名
     */
    private fun isVideoUrl(url: String): Boolean {
        return url.contains(".mp4", ignoreCase = true) ||
               url.contains(".webm", ignoreCase = true) ||
               url.contains(".avi", ignoreCase = true) ||
               url.contains(".mov", ignoreCase = true) ||
               url.contains(".mkv", ignoreCase = true)
    }
    
    /**
     * Called by selectSide when the chosen side has no id yet. The body evaluates the side
     * comparison and logs, with no visible effect.
     */
    private fun showSideHint(side: String) {
        side == "left"
        Logger.log("TemplateDetailActivity")

    }
    
    /**
     * 设置收藏按钮状态
     * @param imageView ImageView实例
     * @param isFavorite 是否已收藏
     */
    private fun setFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        // Switches the icon between the collected and not-collected mipmaps. Nothing else changes
        // on the view.
        if (isFavorite) {
            // 已收藏状态 - 选中状态的图片
            imageView.setImageResource(R.mipmap.icon_collect)
        } else {
            // 未收藏状态 - 未选中状态的图片
            imageView.setImageResource(R.mipmap.icon_collect_un)
        }
    }

    /**
     * Both callers pass a face URL, the "face_url" result extra, as faceId, and selectUserImage
     * matches it against image URLs, not ids. The flag is set at once, but the selection runs one
     * second later on the main looper. Until then checks such as refreshButtonState still see the
     * previous ids.
     */
    private fun onFaceSelected(faceId: String, side: String) {

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        // 设置标志位，表示有人脸数据需要应用
        faceSelected = true
        Logger.log("TemplateDetailActivity")

        // 延迟1秒执行
        Handler(Looper.getMainLooper()).postDelayed({
            selectUserImage(faceId, side)
        }, 1000L)

    }

    // 标志位：是否有人脸数据需要应用
    private var faceSelected: Boolean = false

    /**
     * Posting delays the refresh until after the current main-thread work, such as an adapter swap
     * or a layout in progress. If no adapter is installed, the safe call makes this a no-op.
     */
    private fun refreshGalleryAdapter() {
        binding.rvFaceGallery.post {
            binding.rvFaceGallery.adapter?.notifyDataSetChanged()
        }
    }
    
    /**
     * Only single-face templates get an automatic choice: the first library image is applied,
     * which also fills the side chosen by selectedSide through applyUserImage. Then the same id is
     * marked on whichever adapter casts succeed. For templates with more than one face the method
     * only logs, so the user picks each side by hand.
     */
    private fun selectFirstFace() {
        // 自动选择第一个人脸/照片 - 只对单人脸模式有效
        if (userImages.isNotEmpty() && (template?.faceNum ?: 0L) <= 1) {
            val firstFace = userImages[0]
            applyUserImage(firstFace)
            
            val adapter = binding.rvFaceGallery.adapter
            val singleAdapter = adapter as? FaceAdapter
            singleAdapter?.let {
                it.selectedFaceId = firstFace.id?.toString() ?: ""
                it.notifyDataSetChanged()
            }


            val multiAdapter = binding.rvFaceGallery.adapter as? FaceGalleryAdapter
            multiAdapter?.let {
                it.selectedFaceId = firstFace.id?.toString() ?: ""
                it.notifyDataSetChanged()
            }
            firstFace.id
            firstFace.url
            Logger.log("TemplateDetailActivity")
            
            // Each successful selection ends with a button refresh. For single-face templates the
            // button is then enabled no matter what was chosen.
            refreshButtonState()
            return
        }
        if (userImages.isNotEmpty() && (template?.faceNum ?: 0L) > 1) {
            Logger.log("TemplateDetailActivity")

        }
        
        // 双人脸模式不自动选择第一个，让用户手动选择
    }

    /**
     * Takes the most recently loaded library image and applies it the same way applyUserImage
     * does. An empty list, or a last image without a URL, returns early and keeps the previous
     * faceId and faceUrl. Example: last image id 7 with URL "" leaves the old selection in place.
     */
    private fun applyLastUserImage() {
        Logger.log("TemplateDetailActivity")

        if (userImages.isEmpty()) {
            Logger.log("TemplateDetailActivity")

            return
        }
        
        val lastImage = userImages.last()
        val id = lastImage.id?.toString() ?: ""
        val url = lastImage.url.orEmpty()
        Logger.log("TemplateDetailActivity")

        if (url.isEmpty()) {
            Logger.log("TemplateDetailActivity")

            return
        }
        
        faceId = id
        faceUrl = url
        Logger.log("TemplateDetailActivity")

        syncFaceIdToAdapters()
        
        // selectedSide starts as "left" and selectSide only ever stores a side name, so this check
        // passes and the chosen image is also copied into that side's id and URL.
        if (selectedSide.isNotEmpty()) {
            Logger.log("TemplateDetailActivity")

            setSideFace(faceId, faceUrl)
        }
        
        refreshButtonState()
        Logger.log("TemplateDetailActivity")

    }
    
    /**
     * Here faceId holds a face URL. When a library image has that URL, its numeric id is stored as
     * a string. For "left" or "right" only that side's id, URL and small avatar change. Any other
     * side value, such as "single" from the single-face result, goes through applyUserImage.
     * Example: URL "u.jpg" matching an image with id 42 on side "right" sets rightFaceId "42" and
     * rightFaceUrl "u.jpg".
     */
    private fun selectUserImage(faceId: String, side: String) {
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        userImages.size
        Logger.log("TemplateDetailActivity")

        // 在现有相册列表中查找对应的项目
        val existingItem = userImages.find { it.url == faceId }
        
        // find returns the first image with an equal URL, so with duplicate URLs the earliest
        // entry's id is used.
        if (existingItem != null) {
            val newFaceId = existingItem.id?.toString() ?: ""

            Logger.log("TemplateDetailActivity")

            if (side == "left") {
                leftFaceId = newFaceId
                leftFaceUrl = faceId
                Logger.loadImage(this, faceId,
                    binding.ivMaleAvatarSmall)

                Logger.log("TemplateDetailActivity")

            } else if (side == "right") {
                rightFaceId = newFaceId
                rightFaceUrl = faceId
                Logger.loadImage(this, faceId,
                    binding.ivFemaleAvatarSmall)

                Logger.log("TemplateDetailActivity")

            } else {
                // applyUserImage also sets faceId and faceUrl, syncs the adapters and copies the
                // image into the side that selectedSide names.
                applyUserImage(existingItem)
            }
            
            // 刷新按钮状态
            refreshButtonState()
        } else {
            // 如果没有找到现有项目，刷新相册后再查找

            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            // Runs before the reload below. refreshButtonState after the reload request also runs
            // at once, so it still sees the ids as they were before the reload callback.
            userImages.forEachIndexed { index, img ->
                img.id
                img.url
                Logger.log("TemplateDetailActivity")

            }

            Logger.log("TemplateDetailActivity")

            // With no matching image, the user images are reloaded and the image with this URL is
            // then filled in like a listed one, so a side only ever holds a library id. A URL still
            // missing after the reload fills nothing.
            loader.loadUserImages { images ->
                userImages.clear()
                userImages.addAll(images)
                if (userImages.any { it.url == faceId }) selectUserImage(faceId, side)
            }
            
            // 刷新按钮状态
            refreshButtonState()
        }
    }

    /**
     * Maps the template to the type code forwarded as "template_type": type 1 with moduleType 2
     * gives 2, type 2 gives 1, and type 1 with any other moduleType, type 3, another type or a
     * null type give 3. Example: type 2 maps to 1, which is the only value for which startCreation
     * and openPhotoSelection look up a video URL. A null template returns the templateType field.
     */
    private fun resolveTemplateType(): Int {

        val type = template
        if (type != null) {

            Logger.log("TemplateDetailActivity")

            type.type
            Logger.log("TemplateDetailActivity")

            type.moduleType
            Logger.log("TemplateDetailActivity")

            return when (type.type) {
                1L -> when (type.moduleType) {
                    1L -> {
                        Logger.log("TemplateDetailActivity")
                        3
                    }
                    2L -> {
                        Logger.log("TemplateDetailActivity")
                        2
                    }

                    else -> {
                        Logger.log("TemplateDetailActivity")
                        3
                    }

                }
                2L -> {
                    Logger.log("TemplateDetailActivity")
                    1
                }
                3L -> {
                    Logger.log("TemplateDetailActivity")
                    3
                }
                else -> {
                    Logger.log("TemplateDetailActivity")
                    3
                }
            }.also {
                Logger.log("TemplateDetailActivity")
                Logger.log("TemplateDetailActivity")
            }
        }

        Logger.log("TemplateDetailActivity")
        return templateType
    }

    // 拍照相关方法
    private fun launchCameraIntent() {
        try {
            Logger.log("TemplateDetailActivity")

            val intent = cameraHelper.createCameraIntent(this, cameraFile!!)

            if (intent != null) {
                startActivityForResult(intent, 2001)
                Logger.log("TemplateDetailActivity")
                return
            }

            // 如果SimpleFaceSelector返回null，使用备用方案

            Logger.log("TemplateDetailActivity")

            val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // FileProvider.getUriForFile throws IllegalArgumentException when no provider with
            // this authority covers the file's directory. That exception lands in the catch below
            // and becomes a toast.
            val providerAuthority = packageName + ".fileprovider"

            val photoURI = FileProvider.getUriForFile(
                this,
                providerAuthority,
                cameraFile!!
            )

            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

            // The grant flags let the camera app read and write the content URI passed as
            // EXTRA_OUTPUT. Without them the app could not store the photo in cameraFile.
            takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

            startActivityForResult(takePhotoIntent, 2001)
            Logger.log("TemplateDetailActivity")

        } catch (e: Exception) {
            e.message

            Logger.log("TemplateDetailActivity")

            // The toast adds the exception message to a fixed prefix, which can put "null" in the
            // text when the exception has no message.
            ToastUtil.show(
                this,
                "鸿蒙2.0系统拍照失败: " + e.message
            )

        }
    }

    /**
     * Camera launch for all other devices. It uses only the helper's intent, and a null intent
     * gives a toast instead of an ACTION_IMAGE_CAPTURE fallback.
     */
    private fun launchCameraFallback() {
        try {
            Logger.log("TemplateDetailActivity")

            val intent = cameraHelper.createCameraIntent(this, cameraFile!!)

            if (intent != null) {
                startActivityForResult(intent, 2001)
                Logger.log("TemplateDetailActivity")

            } else {
                Logger.log("TemplateDetailActivity")

                ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            e.message

            Logger.log("TemplateDetailActivity")

            ToastUtil.show(this,"拍照失败: " + e.message)
        }
    }

    /**
     * The picked image arrives in onActivityResult under request code 2002. Any exception while
     * building or starting the intent becomes a toast, and no activity is started.
     */
    private fun openGallery() {
        try {
            Logger.log("TemplateDetailActivity")

            val pickIntent = cameraHelper.createGalleryIntent(this)
            startActivityForResult(pickIntent, 2002)
            Logger.log("TemplateDetailActivity")

        } catch (e: Exception) {
            e.message
            Logger.log("TemplateDetailActivity")
            ToastUtil.show(this, "打开相册失败: " + e.message)
        }
    }
    
    /**
     * A new cameraFile is created before either launcher runs, because both launchers dereference
     * it with !!. If createImageFile returns null, the !! below throws inside this try and the
     * user gets a toast without any camera being started. Build.BRAND and Build.MODEL are read
     * into locals that feed no decision.
     */
    private fun openCamera() {
        try {
            Logger.log("TemplateDetailActivity")

            val manufacturer = Build.BRAND
            val model = Build.MODEL

            Logger.log("TemplateDetailActivity")


            // 设备检测
            val isHarmonyOS2 = DeviceUtils.isHarmonyOS2()
            DeviceUtils.isHarmonyOS()

            Logger.log("TemplateDetailActivity")



            // 创建照片文件
            cameraFile = cameraHelper.createImageFile(this)

            // A null cameraFile throws here, before either camera launcher runs.
            cameraFile!!.absolutePath
            Logger.log("TemplateDetailActivity")

            if (isHarmonyOS2) {
                // 鸿蒙2.0特殊处理

                launchCameraIntent()
            } else {
                // 普通设备相机启动
                launchCameraFallback()
            }
        } catch (e: Exception) {
            e.message

            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            ToastUtil.show(this,  "拍照失败: " + e.message)
        }
    }
    
    /**
     * A template of type 3 hides the gallery and skips the image load. Any other type, including a
     * still-null template, asks CreationTaskManager for the user's images, replaces userImages
     * with the result, and hands layout decisions to refreshGallery. Called after the template
     * loads in onCreate, and from onResume for templates with more than one face when no face
     * result is pending.
     */
    private fun showFaceGallery() {
        val moduleType = template?.type
        if (moduleType != null && moduleType == 3L) {
            Logger.log("TemplateDetailActivity")
            // 图片模块不展示人脸列表
            binding.layoutFaceGallery.visibility = View.GONE
            return
        }
        Logger.log("TemplateDetailActivity")

        // 加载用户人脸/照片
        loader.loadUserImages { images ->
            userImages.clear()
            userImages.addAll(images)
            refreshGallery(this)
        }
    }
    
    /**
     * This is the only path shown that reaches startCreation. FaceDetector.detect is called with
     * "" and 0, and starting the creation is left to its callback, so whether creation starts
     * depends on that callback being invoked.
     */
    private fun requireLoginThenCreate() {

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        template?.faceNum
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        photoPicker.detect("", 0) {
            startCreation(this)
        }

    }

    /**
     * Hands the processed image to QZPhotoSelectionActivity together with the template data, and
     * its result returns to onActivityResult under request code 1001. face_num, cover, make time,
     * points and free flag get defaults when the template is null. template_video_url is only
     * added for resolved type 1.
     */
    private fun openPhotoSelection(imageUri: Uri) {
        Logger.log("TemplateDetailActivity")
        imageUri.toString()
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        template?.faceNum
        Logger.log("TemplateDetailActivity")

        
        val templateType = resolveTemplateType()

        Logger.log("TemplateDetailActivity")

        
        val templateVideoUrl = if (templateType == 1) findVideoUrl(template) else ""
        Logger.log("TemplateDetailActivity")

        
        val intent = Intent(this, QZPhotoSelectionActivity::class.java)
        intent.putExtra("image_uri", imageUri.toString())
        intent.putExtra("template_id", templateId)
        intent.putExtra("template_title", templateTitle)
        intent.putExtra("template_type", templateType)
        intent.putExtra("face_num", template?.faceNum ?: 0L)
        intent.putExtra("template_cover_url", template?.cover.orEmpty())
        intent.putExtra("make_time",  template?.makeTime ?: 0L)
        intent.putExtra("template_points", template?.points ?: 0L)
        intent.putExtra("is_free_template", template?.isFree ?: false)
        
        // 传递视频URL（如果是视频模板）
        if (templateVideoUrl.isNotEmpty()) {
            intent.putExtra("template_video_url", templateVideoUrl)
        }
        
        // 检查是否为双人脸模式
        if (template?.faceNum != null && template?.faceNum!! > 1) {
            intent.putExtra("is_dual_face_mode", true)
            intent.putExtra("current_selected_side", selectedSide)
            intent.putExtra("left_face_id", leftFaceId)
            intent.putExtra("right_face_id", rightFaceId)
        }

        // Request code 1001 is the only one onActivityResult matches in its first branch, which
        // reads "face_url" and the dual-mode flag from the returned data.
        startActivityForResult(intent, 1001)

    }
    
    /**
     * Central place where a tapped or auto-selected library image becomes the current choice. A
     * null id becomes "", and because faceId is then empty, checkAndProceed opens the source
     * dialog for single-face templates. The image is mirrored to the adapters and to the side that
     * selectedSide names, and the button state is then refreshed.
     */
    private fun applyUserImage(userImage: SzkjUserImgRespAPPVO) {
        userImage.toString()
        Logger.log("TemplateDetailActivity")

        // 应用选中的人脸/照片

        faceId = userImage.id?.toString() ?: ""
        faceUrl = userImage.url.orEmpty()
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        
        syncFaceIdToAdapters()
        
        if (selectedSide.isNotEmpty()) {

            setSideFace(faceId, faceUrl)

        }
        
        refreshButtonState()

    }
    
    private fun showSelectionDialog() {
        Logger.log("TemplateDetailActivity")

        template?.type
        Logger.log("TemplateDetailActivity")

        // The count passed to FaceSourceDialog depends only on template type: 1 or 2 gives 1, and
        // anything else, including type 3 or a null template, gives 2. Example: type 3 gives 2,
        // even when faceNum is 1.
        val type = template?.type
        val faceNum = 
            if (type == 1L || type == 2L) 1 else 2
        Logger.log("TemplateDetailActivity")

        // The dialog reports the chosen source as an Int: 0 leads to the camera path and any other
        // value to the gallery path, each after its permission check.
        val listenerNumber = FaceSourceDialog(this, faceNum)

        // 显示选择弹窗，传入faceNum参数

        listenerNumber.onSourceSelected = {
            if (it == 0) requestCameraPermission(this) else requestGalleryPermission(this)
        }

        listenerNumber.show()

    }
    

    
    /**
     * Post-points step. Type-3 templates always get the source dialog. Others go on to creation
     * once the needed ids are set: both sides for faceNum above 1, faceId otherwise. Example:
     * faceNum 2 with only leftFaceId set opens the dialog again.
     */
    private fun checkAndProceed() {
        
        // 图片模块(类型3)：显示选择弹窗
        val moduleType = template?.type
        if (moduleType ==3L) {
            showSelectionDialog()
            return
        }
        
        val faceNum = template?.faceNum ?: 0L
        if (faceNum > 1) {
            // 双人模板：必须同时选择两侧人脸才能进入创作进度页
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                requireLoginThenCreate()
            } else {
                // 如果没有选择人脸，显示选择弹窗
                showSelectionDialog()
            }
        } else {
            // 单人模板：只要选择了人脸/图片即可进入创作进度页
            if (faceId.isNotEmpty()) {
                requireLoginThenCreate()
            } else {
                // 如果没有选择人脸，显示选择弹窗
                showSelectionDialog()
            }
        }

    }
    
    /**
     * Runs the points gate on every start tap, after UiHandler.clearPending. A template costing
     * more than 0 points is compared with the user's balance, and when user info is not loaded yet
     * it is refreshed first under a loading dialog. An unloaded template, or a cost of 0 or less,
     * falls through to the same checks as checkAndProceed. Example: cost 30 and balance 20 opens
     * QZPointsBuyActivity with "points" 20, or shows a toast in the free version.
     */
    private fun checkPointsAndStart() {
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        UiHandler.clearPending()

        val current = template
        if (current != null) {
            val points = current.points ?: 0L
            if (points > 0) {
                Logger.log("TemplateDetailActivity")

                Logger.log("TemplateDetailActivity")

                Logger.log("TemplateDetailActivity")

                // 直接从UserManager读取，不缓存
                val userManager = UserManager.getInstance()
                if (userManager.isUserInfoLoaded()) {
                    val balance = userManager.getPoints()
                    Logger.log("TemplateDetailActivity")

                    // The Long cost is narrowed with toInt(), so a value above Int.MAX_VALUE wraps
                    // before the comparison. Equal values pass: cost 20 with balance 20 goes on to
                    // checkAndProceed.
                    if (balance >= points.toInt()) {
                        Logger.log("TemplateDetailActivity")

                        checkAndProceed()
                    } else {
                        Logger.log("TemplateDetailActivity")

                        if (!AppConfig.isFreeVersion) {
                            val intent = Intent(this@TemplateDetailActivity, QZPointsBuyActivity::class.java)
                            intent.putExtra("points", balance)
                            startActivity(intent)
                            Logger.log("TemplateDetailActivity")

                        } else {
                            ToastUtil.show(this@TemplateDetailActivity, "免费版本暂不支持积分功能")
                            Logger.log("TemplateDetailActivity")

                        }
                    }
                } else {
                    Logger.log("TemplateDetailActivity")

                    // 显示加载提示
                    LoadingDialog.show(this@TemplateDetailActivity, "正在获取用户信息...")
                    // 获取用户信息后再检查积分
                    userManager.refreshUserInfo {
                        // The loading dialog is dismissed before the balance check, and the
                        // decision reuses the values read after the refresh.
                        LoadingDialog.dismiss()
                        if (userManager.getPoints() >= points.toInt()) {
                            checkAndProceed()
                        } else if (!AppConfig.isFreeVersion) {
                            val intent = Intent(this@TemplateDetailActivity, QZPointsBuyActivity::class.java)
                            intent.putExtra("points", userManager.getPoints())
                            startActivity(intent)
                        } else {
                            ToastUtil.show(this@TemplateDetailActivity, "免费版本暂不支持积分功能")
                        }
                    }

                }
                // Returns for both the loaded and the refreshing cases, so the fallthrough below
                // runs only when no points are required or no template is loaded.
                return
            }
            Logger.log("TemplateDetailActivity")
        }
        
        // 如果没有积分要求，继续后续流程
        
        // 类型3(图片模块)：显示选择弹窗
        val moduleType = template?.type
        // This fallthrough repeats checkAndProceed's checks, with type 3 first and then the
        // face-count rule, so both copies need to change together.
        if (moduleType ==3L) {
            Logger.log("TemplateDetailActivity")

            showSelectionDialog()
            return
        }
        
        val faceNum = template?.faceNum ?: 0L
        if (faceNum > 1) {
            // 双人脸模板：必须同时选择两侧人脸才能进入创作进度页
            if (leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()) {
                Logger.log("TemplateDetailActivity")

                requireLoginThenCreate()
            } else {
                Logger.log("TemplateDetailActivity")

                // 如果没有选择人脸，显示选择弹窗
                showSelectionDialog()
            }
        } else {
            // 单人脸模板：只要选择了人脸/图片即可进入创作进度页
            if (faceId.isNotEmpty()) {
                Logger.log("TemplateDetailActivity")

                requireLoginThenCreate()
            } else {
                Logger.log("TemplateDetailActivity")

                // 如果没有选择人脸，显示选择弹窗
                showSelectionDialog()
            }
        }
    }
    
    /**
     * The post always waits 200 ms, whatever delay is passed. The callback only logs for "left" or
     * "right", so the call has no visible effect.
     */
    private fun scheduleSideRefresh(delay: Int, side: String) {
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        binding.root.postDelayed({
            when (side) {
                "left", "right" -> {
                    Logger.log("TemplateDetailActivity")

                }
            }
        }, 200L)
    }
    
    /**
     * Stores the side and redraws the highlight: the chosen avatar box gets the pink background,
     * the other the gray one, and the two labels swap their circle backgrounds. Any value other
     * than "left" takes the right-hand styling. The chosen box then briefly scales up. onResume
     * calls this again with the stored side, so the highlight and animation are reapplied on each
     * return.
     */
    private fun selectSide(side: String) {
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        
        selectedSide = side

        
        // 更新UI状态
        if (side == "left") {
            binding.ivMaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_pink)
            binding.ivFemaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_gray)
            binding.textView1.setBackgroundResource(R.drawable.bg_circle_empty_nv)
            binding.textView2.setBackgroundResource(R.drawable.bg_circle_empty_nan)
            Logger.log("TemplateDetailActivity")

            
            if (leftFaceId.isEmpty()) {
                // 没有已选择的人脸
                Logger.log("TemplateDetailActivity")

                showSideHint("left")
            } else {
                Logger.log("TemplateDetailActivity")

            }
        } else {
            binding.ivMaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_gray)
            binding.ivFemaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_pink)
            binding.textView1.setBackgroundResource(R.drawable.bg_circle_empty_nan)
            binding.textView2.setBackgroundResource(R.drawable.bg_circle_empty_nv)
            Logger.log("TemplateDetailActivity")

            
            if (rightFaceId.isEmpty()) {
                // 没有已选择的人脸
                Logger.log("TemplateDetailActivity")

                showSideHint("right")
            } else {
                Logger.log("TemplateDetailActivity")

            }
        }
        
        // 添加视觉反馈效果
        try {
            // The box grows to 105% over 150 ms, and the end action starts a second animation back
            // to 100% at the default duration. Errors are caught so a failed animation cannot stop
            // the selection.
            val targetView = if (side == "left") binding.ivMaleAvatarBox else binding.ivFemaleAvatarBox
            
            // 添加缩放动画效果
            targetView.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(150)
                .withEndAction {
                    targetView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                }
                .start()
                
            Logger.log("TemplateDetailActivity")

        } catch (e: Exception) {
            e.message
            Logger.log("TemplateDetailActivity")

        }
        
        Logger.log("TemplateDetailActivity")

    }
    
    /**
     * Writes the given id and URL into the side named by selectedSide and shows the URL in that
     * side's small avatar. A selectedSide that is neither "left" nor "right" changes no side, but
     * the button state is still refreshed. Example: selectedSide "right" with ("42", "u.jpg") sets
     * rightFaceId and rightFaceUrl and schedules the no-op refresh for "left".
     */
    private fun setSideFace(faceId: String, faceUrl: String) {
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        
        // 设置人脸/照片URL到对应侧
        if (selectedSide == "left") {
            leftFaceId = faceId
            leftFaceUrl = faceUrl
            Logger.loadImage(this, faceUrl, binding.ivMaleAvatarSmall)
            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            
            scheduleSideRefresh(3, "right")
            
        } else if (selectedSide == "right") {
            rightFaceId = faceId
            rightFaceUrl = faceUrl
            Logger.loadImage(this, faceUrl, binding.ivFemaleAvatarSmall)
            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            scheduleSideRefresh(3, "left")

        }
        
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        
        // 更新按钮状态
        refreshButtonState()
        Logger.log("TemplateDetailActivity")

    }
    
    /**
     * The camera icon goes straight to the camera permission path, skipping the source dialog.
     * Several setup methods call this, and each call sets the listener on the same view again.
     */
    private fun bindCameraButton() {
        ViewClickUtils.setOnSingleClickListener(binding.ivCamera) {
            requestCameraPermission(this)
        }
    }

    /**
     * Dual-face gallery setup. With images loaded, an installed FaceGalleryAdapter receives the
     * list, and otherwise a FaceAdapter is built. Without images the gallery is still shown, the
     * avatar picker is wired up, and an empty FaceGalleryAdapter whose taps call applyUserImage is
     * installed.
     */
    private fun showDualFaceGallery() {

        Logger.log("TemplateDetailActivity")
        if (userImages.isNotEmpty()) {
            binding.layoutFaceGallery.visibility = View.VISIBLE
            val multiAdapter = binding.rvFaceGallery.adapter

            if (multiAdapter is FaceGalleryAdapter) {
                multiAdapter.submit(userImages)
                userImages.size
                Logger.log("TemplateDetailActivity")

                // The first image is chosen only when a face result is pending, and
                // selectFirstFace itself does nothing for templates with more than one face.
                if (faceSelected && (template?.faceNum ?: 0L) > 1) {
                    Logger.log("TemplateDetailActivity")
                    selectFirstFace()
                    return
                }
                Logger.log("TemplateDetailActivity")
            } else {
                setupImageAdapter()
            }

        } else {
            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            binding.layoutFaceGallery.visibility = View.VISIBLE
            Logger.log("TemplateDetailActivity")

            binding.layoutGenderSelection.visibility
            Logger.log("TemplateDetailActivity")

            setupAvatarSelection(template)
            binding.layoutGenderSelection.visibility
            Logger.log("TemplateDetailActivity")

            // Replaces any existing adapter, and taps then go through applyUserImage into the side
            // named by selectedSide.
            binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            binding.rvFaceGallery.adapter = FaceGalleryAdapter(ArrayList()) { image ->
                applyUserImage(image)
            }
            bindCameraButton()
            if (userImages.isNotEmpty()) {
                val multiAdapter = binding.rvFaceGallery.adapter as? FaceGalleryAdapter
                multiAdapter?.submit(userImages)
                refreshGalleryAdapter()
            }
            Logger.log("TemplateDetailActivity")

        }
    }
    
    /**
     * 设置图片适配器
     */
    private fun setupImageAdapter() {

        Logger.log("TemplateDetailActivity")

        // 横向图片列表
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        binding.rvFaceGallery.layoutManager = layoutManager
        
        // 创建图片适配器
        val adapter = FaceAdapter(userImages.toMutableList()) { image ->
            applyUserImage(image)
        }

        binding.rvFaceGallery.adapter = adapter
        
        bindCameraButton()
        refreshGalleryAdapter()

        if (userImages.isNotEmpty()) {

            val faceNum = template?.faceNum ?: 0L
            
            if (faceNum <= 1) {
                // 单人脸时默认选择第一个图片
                Logger.log("TemplateDetailActivity")
                selectFirstFace()
            } else {
                if (faceSelected) {
                    // 有用户选择：自动选择第一个作为默认选择
                    Logger.log("TemplateDetailActivity")
                    selectFirstFace()
                } else {
                    // 没有用户选择：不进行默认选择
                    Logger.log("TemplateDetailActivity")
                }
            }
            
        }
    }
    
    /**
     * 设置头像选择功能
     */
    private fun setupAvatarSelection(template: SzkjModuleRespAPPVO?) {
        Logger.log("TemplateDetailActivity")

        binding.layoutGenderSelection.visibility
        Logger.log("TemplateDetailActivity")

        binding.ivMaleAvatarBox.toString()
        Logger.log("TemplateDetailActivity")

        binding.ivFemaleAvatarBox.toString()
        Logger.log("TemplateDetailActivity")


        // 设置头像点击事件
        ViewClickUtils.setOnSingleClickListener(binding.ivMaleAvatarBox) {
            selectSide("left")
        }
        
        ViewClickUtils.setOnSingleClickListener(binding.ivFemaleAvatarBox) {
            selectSide("right")
        }
        
        bindCameraButton()
        
        // 设置默认头像 - 从模板数据中获取
        template?.faceURL?.let { faceURL ->
            if (faceURL.isNotEmpty()) {
                Logger.log("TemplateDetailActivity")

                // 格式为：左侧url,右侧url
                val avatarParts = faceURL.split(",")
                // A value with fewer than two parts keeps the current side URLs.
                if (avatarParts.size >= 2) {
                    leftFaceUrl = avatarParts[0]
                    rightFaceUrl = avatarParts[1]
                    
                    // 加载左侧头像到ivMaleAvatar
                    Logger.loadImage(this, leftFaceUrl, binding.ivMaleAvatar)

                    // 加载右侧头像到ivFemaleAvatar
                    Logger.loadImage(this, rightFaceUrl, binding.ivFemaleAvatar)
                }
            } else {
                Logger.log("TemplateDetailActivity")

            }
        } ?: run {
            Logger.log("TemplateDetailActivity")
        }
        
        // 默认选中左侧
        selectSide("left")
    }
    
    /**
     * Switches the media area to the banner and builds its image list. Type 1 with moduleType 2
     * takes one image per module, its url or else its cover, and skips modules that have neither.
     * Every other template adds its cover and url, then each module's cover and url, in that order
     * and keeping duplicates. Example: cover "c", url "c" and no modules gives ["c", "c"]. An
     * empty list leaves the banner visible with no adapter set.
     */
    private fun showBannerImages(template: SzkjModuleRespAPPVO?) {

        binding.ivSingleImage.visibility = View.GONE

        binding.bannerGallery.visibility = View.VISIBLE

        binding.videoPlayer.visibility = View.GONE

        
        // 构建图片列表
        val imageList = mutableListOf<String>()
        if (template != null) {
            Logger.log("TemplateDetailActivity")

            template.type
            template.moduleType
            Logger.log("TemplateDetailActivity")

            template.moduleList?.size
            Logger.log("TemplateDetailActivity")

            if (template.type == 1L && template.moduleType == 2L) {
                Logger.log("TemplateDetailActivity")

                template.moduleList?.forEachIndexed { _, module ->
                    module.name
                    module.id

                    Logger.log("TemplateDetailActivity")

                    // 优先使用url（主图），如果url为空则使用cover
                    val imageUrl: String? =
                        if (!module.url.isNullOrEmpty()) module.url
                        else if (!module.cover.isNullOrEmpty()) module.cover
                        else null
                    if (imageUrl != null) {
                        imageList.add(imageUrl)
                        Logger.log("TemplateDetailActivity")
                    } else {
                        Logger.log("TemplateDetailActivity")
                    }
                }
            } else {
                // 其他情况：封面、主图及各模块的资源
                Logger.log("TemplateDetailActivity")

                val coverUrl = template.cover
                if (coverUrl != null && coverUrl.isNotEmpty()) {
                    imageList.add(coverUrl)
                }

                val mediaUrl = template.url
                if (mediaUrl != null && mediaUrl.isNotEmpty()) {
                    imageList.add(mediaUrl)
                }

                template.moduleList?.forEach { module ->
                    val moduleCover = module.cover
                    if (moduleCover != null && moduleCover.isNotEmpty()) {
                        imageList.add(moduleCover)
                    }

                    val moduleUrl = module.url
                    if (moduleUrl != null && moduleUrl.isNotEmpty()) {
                        imageList.add(moduleUrl)
                    }
                }
            }

            imageList.size
            Logger.log("TemplateDetailActivity")

            imageList.forEachIndexed { _, _ ->
                Logger.log("TemplateDetailActivity")
            }
        }

        
        // 如果有图片数据，使用真实数据
        if (imageList.isNotEmpty()) {
            imageList.size
            Logger.log("TemplateDetailActivity")

            LoadingDialog.show(this, "正在加载图片...")
            
            // The list is passed with BannerImageType.DEFAULT, and the banner is set to loop
            // automatically and start at once.
            val bannerAdapter = ImageBannerAdapter(imageList, BannerImageType.DEFAULT)

            binding.bannerGallery.setAdapter(bannerAdapter)

            binding.bannerGallery.isAutoLoop(true)

            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)

            binding.bannerGallery.setBannerRound(10f)

            
            // 启动轮播
            binding.bannerGallery.start()
            
            binding.bannerGallery.postDelayed({
                Logger.log("TemplateDetailActivity")

            }, 1000L)
            
            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            imageList.size
            Logger.log("TemplateDetailActivity")

        } else {
            Logger.log("TemplateDetailActivity")

        }

    }
    
    /**
     * Shows the cover, or the template url when the cover is null or empty. A url of "" is kept as
     * is and counts as no image. Example: cover "" with url "m.png" loads "m.png", and cover null
     * with url null leaves the image view blank.
     */
    private fun showSingleImage(template: SzkjModuleRespAPPVO?) {
        // 显示单图
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE

        if (template != null) {
            // 获取图片URL
            val imageUrl = template.cover?.takeIf { it.isNotEmpty() } ?: template.url ?: ""

            if (imageUrl.isNotEmpty()) {
                Logger.log("TemplateDetailActivity")

                LoadingDialog.show(this, "正在加载图片...")

                Logger.loadImage(this, imageUrl,
                    binding.ivSingleImage)

                binding.ivSingleImage.postDelayed({
                    Logger.log("TemplateDetailActivity")

                }, 1000L)

            } else {
                Logger.log("TemplateDetailActivity")

            }
        } else {
            Logger.log("TemplateDetailActivity")
        }
    }
    
    /**
     * Used in onCreate for every template whose type is not 2, so image templates show their cover
     * here first. The same cover-then-url fallback as showSingleImage is used. Only templates with
     * more than one face show the gender row and wire it up through setupAvatarSelection, which
     * also loads the default side avatars.
     */
    private fun showCoverAndFaces(template: SzkjModuleRespAPPVO) {
        // 显示封面图
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE
        
        // 获取封面图URL
        val coverUrl = template.cover?.takeIf { it.isNotEmpty() } ?: template.url ?: ""
        
        if (coverUrl.isNotEmpty()) {
            Logger.log("TemplateDetailActivity")

            Logger.loadImage(this, coverUrl, binding.ivSingleImage)
        } else {
            Logger.log("TemplateDetailActivity")

        }
        
        val facesCount = template.faceNum ?: 0L
        Logger.log("TemplateDetailActivity")

        
        if (facesCount > 1) {
            Logger.log("TemplateDetailActivity")

            // 仅双人模板显示两侧头像选择
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupAvatarSelection(template)
        } else {
            Logger.log("TemplateDetailActivity")

            binding.layoutGenderSelection.visibility = View.GONE
        }

    }

    /**
     * Results are sorted in a fixed order. First, request 1001 with RESULT_OK and data is the
     * photo-selection result. Second, any other OK result whose data has is_dual_face_mode is
     * treated as a dual-face result. Everything else is sorted by result code, where only
     * RESULT_OK with request 2001 (camera) or 2002 (gallery) does work. The brand, model and
     * HarmonyOS reads at the top feed no decision.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        data.toString()
        Logger.log("TemplateDetailActivity")


        // 设备信息
        val manufacturer = Build.BRAND
        val model = Build.MODEL

        Logger.log("TemplateDetailActivity")

        DeviceUtils.isHarmonyOS()
        Logger.log("TemplateDetailActivity")

        DeviceUtils.isHarmonyOS2()
        Logger.log("TemplateDetailActivity")



        // 处理选择结果

        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {

            Logger.log("TemplateDetailActivity")

            
            // 检查是否为双人脸模式
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            // Dual results go through handleDualFaceResult, which needs both a face URL and a
            // side. Single results only need a non-empty "face_url".
            if (isDualFaceMode) {

                Logger.log("TemplateDetailActivity")

                
                // 处理双人脸选择结果
                handleDualFaceResult(data)
            } else {
                Logger.log("TemplateDetailActivity")

                Logger.log("TemplateDetailActivity")

                
                // 处理单人脸/照片选择结果

                data.getStringExtra("selected_image_path")
                
                val faceUrl = data.getStringExtra("face_url") ?: ""

                Logger.log("TemplateDetailActivity")

                Logger.log("TemplateDetailActivity")

                
                if (faceUrl.isNotEmpty()) {
                    Logger.log("TemplateDetailActivity")

                    
                    // 设置标志位，表示有人脸数据需要应用
                    faceSelected = true

                    // Passing "single" as the side makes selectUserImage use applyUserImage
                    // instead of filling a side directly, which in turn copies the image into the
                    // side that selectedSide names.
                    onFaceSelected(faceUrl, "single")
                } else {
                    Logger.log("TemplateDetailActivity")

                }
            }
            return
        } else if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("is_dual_face_mode", false)) {
            // 处理双人脸模式
            Logger.log("TemplateDetailActivity")

            // Other screens that return the dual-mode flag with RESULT_OK reach the same handler,
            // whatever request code they used.
            handleDualFaceResult(data)
            return
        } else {
            when (resultCode) {
                RESULT_OK -> {
                    when (requestCode) {
                        2001 -> {
                            // 拍照结果
                            Logger.log("TemplateDetailActivity")

                            DeviceUtils.isHarmonyOS()
                            DeviceUtils.isHarmonyOS2()
                            Logger.log("TemplateDetailActivity")

                            
                            // 验证相机文件
                            if (cameraFile != null && cameraFile!!.exists()) {
                                // Camera photo found: it must pass ImageValidator.validatePath and
                                // then ImageProcessor.process. Either failure shows the error
                                // dialog and stops. The processed URI is used when present,
                                // otherwise a file URI of the photo, and it is handed to photo
                                // selection.
                                val filePath = cameraFile!!.absolutePath
                                Logger.log("TemplateDetailActivity")

                                cameraFile!!.length()
                                Logger.log("TemplateDetailActivity")

                                cameraFile!!.canRead()
                                Logger.log("TemplateDetailActivity")

                                Logger.log("TemplateDetailActivity")

                                Logger.log("TemplateDetailActivity")

                                
                                // 使用统一的验证器
                                val validationResult = ImageValidator.validatePath(this, filePath)
                                if (!validationResult.isValid) {
                                    Logger.log("TemplateDetailActivity")

                                    showImageError(validationResult.message)
                                    return
                                }
                                
                                val imageUri = Uri.fromFile(File(filePath))
                                // 直接验证并处理图片
                                val validationResult2 = ImageProcessor.process(this, imageUri)
                                if (!validationResult2.success) {
                                    Logger.log("TemplateDetailActivity")

                                    showImageError(validationResult2.message)
                                    return
                                }
                                val processedUri = validationResult2.processedUri ?: Uri.fromFile(File(filePath))
                                Logger.log("TemplateDetailActivity")

                                Logger.log("TemplateDetailActivity")

                                processedUri.toString()
                                Logger.log("TemplateDetailActivity")

                                openPhotoSelection(processedUri)
                            } else {
                                Logger.log("TemplateDetailActivity")

                                cameraFile.toString()
                                Logger.log("TemplateDetailActivity")

                                if (cameraFile != null) {
                                    cameraFile!!.absolutePath
                                    Logger.log("TemplateDetailActivity")

                                    cameraFile!!.exists()
                                    Logger.log("TemplateDetailActivity")

                                    cameraFile!!.canRead()
                                    Logger.log("TemplateDetailActivity")

                                }
                                
                                // 鸿蒙2.0特殊处理：尝试重新查找照片文件
                                if (DeviceUtils.isHarmonyOS2()) {
                                    // HarmonyOS 2 recovery for a missing camera file: the newest
                                    // photo found by PhotoFileFinder replaces cameraFile. It is
                                    // checked with ImageCropValidator, not ImageValidator, and
                                    // failures become toasts instead of the error dialog.
                                    Logger.log("TemplateDetailActivity")

                                    try {
                                        Logger.log("TemplateDetailActivity")

                                        val originalFile = PhotoFileFinder.findLatest(this)
                                        if (originalFile != null) {
                                            Logger.log("TemplateDetailActivity")

                                            
                                            // 更新cameraFile引用
                                            cameraFile = originalFile
                                            Logger.log("TemplateDetailActivity")

                                            
                                            // 验证图片
                                            val originalFilePath = originalFile.absolutePath
                                            val validationResult = ImageCropValidator.validate(this, originalFilePath)
                                            if (!validationResult.isValid) {
                                                Logger.log("TemplateDetailActivity")

                                                MessageToast.show(this, validationResult.message)
                                            } else {
                                                val imageUri = Uri.fromFile(originalFile)
                                                // 直接验证并处理图片
                                                val validationResult2 = ImageProcessor.process(this, imageUri)
                                                if (validationResult2.success) {
                                                    // 使用处理后的URI
                                                    val finalUri = validationResult2.processedUri ?: Uri.fromFile(originalFile)
                                                    Logger.log("TemplateDetailActivity")

                                                    openPhotoSelection(finalUri)
                                                } else {
                                                    Logger.log("TemplateDetailActivity")

                                                    ToastUtil.show(this, "照片处理失败: " + validationResult2.message)
                                                }
                                            }
                                        } else {
                                            Logger.log("TemplateDetailActivity")

                                            ToastUtil.show(this, "未找到照片文件，请重试拍照")
                                        }
                                    } catch (e: Exception) {
                                        e.message
                                        Logger.log("TemplateDetailActivity")

                                        ToastUtil.show(this,
                                            "照片查找失败: " + e.message
                                        )
                                    }
                                } else {
                                    // On other devices a missing camera file only produces a
                                    // toast, and the flow stops.
                                    ToastUtil.show(this, "拍照失败，照片文件不存在")
                                }
                            }
                        }
                        2002 -> {
                            // 相册选择结果
                            Logger.log("TemplateDetailActivity")


                            // Gallery pick: the picked URI is copied locally with ImageSaver under
                            // scoped storage and with the helper's cache copy otherwise.
                            // Validation and processing below run on the picked URI itself, not on
                            // anything those calls return.
                            val selectedImageUri = data?.data
                            if (selectedImageUri != null) {
                                // 保存相册图片到本地
                                if (DeviceUtils.isScopedStorage()) {
                                    Logger.log("TemplateDetailActivity")

                                    ImageSaver.saveToLocal(this, selectedImageUri)

                                } else {
                                    // 使用现有的保存逻辑
                                    cameraHelper.saveImageToCache(this, selectedImageUri)
                                }

                                selectedImageUri.toString()
                                Logger.log("TemplateDetailActivity")

                                Logger.log("TemplateDetailActivity")

                                Logger.log("TemplateDetailActivity")

                                Logger.log("TemplateDetailActivity")

                                
                                // 图片验证
                                val imageValidator = ImageValidator.validateUri(this, selectedImageUri)
                                if (!imageValidator.isValid) {
                                    Logger.log("TemplateDetailActivity")

                                    showImageError(imageValidator.message)
                                    return
                                }
                                
                                // 验证和预处理
                                val validationResult = ImageProcessor.process(this, selectedImageUri)
                                if (!validationResult.success) {
                                    Logger.log("TemplateDetailActivity")

                                    showImageError(validationResult.message)
                                    return
                                }
                                
                                // The processed URI wins when ImageProcessor provides one,
                                // otherwise the picked URI is used. Whether an output file was
                                // produced only changes which message is logged.
                                val finalUri = validationResult.processedUri ?: selectedImageUri
                                Logger.log("TemplateDetailActivity")

                                if (validationResult.outputFile != null) {
                                    Logger.log("TemplateDetailActivity")

                                } else {
                                    Logger.log("TemplateDetailActivity")

                                }
                                
                                // 直接跳转到QZPhotoSelectionActivity
                                openPhotoSelection(finalUri)
                            } else {
                                Logger.log("TemplateDetailActivity")

                                ToastUtil.show(this,"相册选择失败，请重试")
                            }
                        }
                    }
                }
                // Cancelled camera or gallery screens only log. cameraFile keeps its value until
                // the next openCamera call.
                RESULT_CANCELED -> {
                    Logger.log("TemplateDetailActivity")

                }
                else -> {
                    Logger.log("TemplateDetailActivity")

                }
            }
        }
    }
    
    /**
     * 处理双人脸选择结果
     */
    private fun handleDualFaceResult(data: Intent) {
        // Needs both a non-empty "face_url" and a non-empty "current_selected_side", or the result
        // is ignored. The side string is passed on as is: "left" or "right" fills that side, and
        // any other value goes through applyUserImage.
        data.getStringExtra("selected_image_path")
        val resultCurrentSelectedSide = data.getStringExtra("current_selected_side") ?: ""
        val resultFaceUrl = data.getStringExtra("face_url") ?: ""

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        if (resultFaceUrl.isNotEmpty() && resultCurrentSelectedSide.isNotEmpty()) {
            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            faceSelected = true
            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            onFaceSelected(resultFaceUrl, resultCurrentSelectedSide)
        } else {
            Logger.log("TemplateDetailActivity")

        }
    }

    /**
     * Enabled shows the gradient at full opacity. Disabled shows the gray background at 60%
     * opacity and turns the view off, so its single-click listener gets no taps.
     */
    private fun setStartButtonEnabled(enabled: Boolean) {
        if (enabled) {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gradient)
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
        } else {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gray)
            binding.btnStartCreate.isEnabled = false
            binding.btnStartCreate.alpha = 0.6f
        }
    }

    /**
     * Pushes the current faceId to whichever adapter type is installed and redraws every row, so
     * the highlighted item follows the latest selection.
     */
    private fun syncFaceIdToAdapters() {
        val singleAdapter = binding.rvFaceGallery.adapter as? FaceAdapter
        singleAdapter?.let {
            it.selectedFaceId = faceId
            it.notifyDataSetChanged()
        }

        val multiAdapter = binding.rvFaceGallery.adapter as? FaceGalleryAdapter
        multiAdapter?.let {
            it.selectedFaceId = faceId
            it.notifyDataSetChanged()
        }
    }

    /**
     * Called after every change to a single or side selection, and also before the template loads,
     * when faceNum counts as 0.
     */
    private fun refreshButtonState() {
        val faceNum = template?.faceNum ?: 0L

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        // Dual templates enable the button only when both side ids are non-empty. A faceNum of 1, 0
        // or null always enables it.
        if (faceNum > 1) {
            // 双人脸：两侧都选择后才可点击
            setStartButtonEnabled(leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty())
            Logger.log("TemplateDetailActivity")

            leftFaceId
            rightFaceId
            Logger.log("TemplateDetailActivity")

        } else if (faceNum == 1L) {
            setStartButtonEnabled(true)
            Logger.log("TemplateDetailActivity")

        } else {
            setStartButtonEnabled(true)
            Logger.log("TemplateDetailActivity")

        }

        Logger.log("TemplateDetailActivity")

    }
    
    /**
     * The order matters: extras are read before initView so the title shows at once, and the
     * template request starts only for a positive Long id. Example: "abc" or "0" skips loading and
     * leaves template null for the whole session. When the callback brings a template, type 2 is
     * shown as video and anything else as cover and faces, and the user images are then loaded. A
     * null result only stores null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 从Intent获取模板信息
        templateId = intent.getStringExtra("template_id") ?: ""
        templateTitle = intent.getStringExtra("template_title") ?: "作品名称"
        
        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")

        Logger.log("TemplateDetailActivity")


        DeviceUtils.setupStatusBar(this)
        Logger.log("TemplateDetailActivity")

        
        initView()
        
        // 检查模板ID，有效时加载模板详情
        val templateIdLong = templateId.toLongOrNull()
        // Parsing failures and non-positive ids both skip the request, which also means no gallery
        // and no media are shown.
        if (templateIdLong != null && templateIdLong > 0) {
            Logger.log("TemplateDetailActivity")

            LoadingDialog.show(this, "正在加载模板详情...")
            loader.loadTemplateDetail(templateIdLong) { templateDetail ->
                template = templateDetail
                if (templateDetail != null) {
                    // Type 2 goes to showVideo, which itself falls back to banner or single image
                    // when no video URL is found.
                    if (templateDetail.type == 2L) {
                        showVideo(templateDetail)
                    } else {
                        showCoverAndFaces(templateDetail)
                    }
                    showFaceGallery()
                }
            }
        } else {
            Logger.log("TemplateDetailActivity")

        }
        
        // 用户数据同步
        Logger.log("TemplateDetailActivity")

        val userManager = UserManager.getInstance()
        
        // Loads user info ahead of the start tap so the points check can usually compare at once.
        // The refresh callback is empty, so this method leaves the loading dialog shown here open.
        if (!userManager.isUserInfoLoaded()) {
            Logger.log("TemplateDetailActivity")

            // 显示加载提示
            LoadingDialog.show(this, "正在获取用户信息...")
            
            userManager.refreshUserInfo {
            }
        } else {
            Logger.log("TemplateDetailActivity")

        }

    }
    
    /**
     * Pauses only a playing video of a type-2 template whose player is visible, and any exception
     * from the player is caught and logged.
     */
    override fun onPause() {
        super.onPause()
        Logger.log("TemplateDetailActivity")


        // 仅暂停视频播放，不执行其他逻辑
        template?.let { tmpl ->
            if (tmpl.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                Logger.log("TemplateDetailActivity")

                try {
                    if (binding.videoPlayer.isPlaying) {
                        Logger.log("TemplateDetailActivity")

                        binding.videoPlayer.pause()
                    } else {
                        Logger.log("TemplateDetailActivity")

                    }
                } catch (e: Exception) {
                    e.message
                    Logger.log("TemplateDetailActivity")

                }
            }
        }
    }
    
    /**
     * Each return to this screen allows a new creation launch, restarts a stopped type-2 video and
     * stretches the player to full height. It also reloads the gallery for templates with more
     * than one face when no face result is pending, reapplies the side highlight, and refreshes
     * the adapter. faceSelected is only ever set to true, so once a face result has arrived the
     * dual gallery is not reloaded on later returns.
     */
    override fun onResume() {
        super.onResume()
        Logger.log("TemplateDetailActivity")

        // 每次返回页面时，允许再次进入创作
        launchingCreation = false
        
        // 延迟一小段时间再进行后续操作
        Handler(Looper.getMainLooper()).postDelayed({
            Logger.log("TemplateDetailActivity")
        }, 200L)

        // 检查视频播放状态
        template?.let { tmpl ->
            if (tmpl.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                Logger.log("TemplateDetailActivity")

                try {
                    if (!binding.videoPlayer.isPlaying) {

                        Logger.log("TemplateDetailActivity")

                        binding.videoPlayer.start()
                        Logger.log("TemplateDetailActivity")

                    } else {
                        Logger.log("TemplateDetailActivity")

                    }
                } catch (e: Exception) {
                    e.message
                    Logger.log("TemplateDetailActivity")

                    // If starting playback throws, the whole video setup runs again through
                    // showVideo with the current template.
                    showVideo(template)
                }

                // 额外强制一次撑满布局
                try {
                    // The cast needs ConstraintLayout.LayoutParams, and any other type throws
                    // ClassCastException, which is caught and logged.
                    val lp = binding.videoPlayer.layoutParams as ConstraintLayout.LayoutParams
                    lp.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                    lp.topMargin = 0
                    binding.videoPlayer.layoutParams = lp
                    Logger.log("TemplateDetailActivity")

                } catch (e: Exception) {
                    e.message
                    Logger.log("TemplateDetailActivity")

                }
            }
        }

        template?.let { tmpl ->
            if (tmpl.faceNum != null && tmpl.faceNum!! > 1) {
                Logger.log("TemplateDetailActivity")

                if (faceSelected) {
                    Logger.log("TemplateDetailActivity")

                    Logger.log("TemplateDetailActivity")

                    // With a face result pending, only a delayed log is scheduled. The delayed
                    // selection posted by onFaceSelected fills the side instead of a gallery
                    // reload.
                    Handler(Looper.getMainLooper()).postDelayed({
                        Logger.log("TemplateDetailActivity")
                    }, 1000L)
                } else {

                    Logger.log("TemplateDetailActivity")

                    showFaceGallery()
                }
            }
        }
        
        Logger.log("TemplateDetailActivity")

        // 重置选择状态
        if (selectedSide.isNotEmpty()) {
            Logger.log("TemplateDetailActivity")
            // selectedSide is never empty, so this runs on every resume and restores the highlight
            // for the stored side.
            selectSide(selectedSide)
        }

        refreshGalleryAdapter()
    }
    
    /**
     * Installs a FaceGalleryAdapter that starts empty, with taps going to applyUserImage, and
     * rebinds the camera button so a picture can still be added. When images do exist, the list is
     * submitted, and the first image is chosen only for a pending result on a template with more
     * than one face.
     */
    private fun showEmptyGallery() {

        Logger.log("TemplateDetailActivity")
        // 横向图片列表，初始为空
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        binding.rvFaceGallery.layoutManager = layoutManager
        
        val adapter = FaceGalleryAdapter(ArrayList()) { image ->
            applyUserImage(image)
        }

        binding.rvFaceGallery.adapter = adapter

        // 总是显示按钮
        bindCameraButton()
        // 更新适配器内容
        if (userImages.isNotEmpty()) {

            val multiAdapter = binding.rvFaceGallery.adapter as? FaceGalleryAdapter

            multiAdapter?.submit(userImages)

            refreshGalleryAdapter()
            
            val faceNum = template?.faceNum ?: 0L

            if (faceSelected) {
                if (faceNum > 1) {
                    Logger.log("TemplateDetailActivity")
                    selectFirstFace()
                } else {
                    Logger.log("TemplateDetailActivity")
                }
            } else {
                Logger.log("TemplateDetailActivity")
            }
        }
        
        Logger.log("TemplateDetailActivity")

    }
    
    private fun showVideo(template: SzkjModuleRespAPPVO?) {
        // 显示视频播放器
        val vv = binding.videoPlayer
        vv.visibility = View.VISIBLE

        binding.bannerGallery.visibility = View.GONE

        binding.ivSingleImage.visibility = View.GONE
        
        // 查找有效的视频URL
        val videoUrl = findVideoUrl(template)

        if (videoUrl.isNotEmpty()) {
            Logger.log("TemplateDetailActivity")

            LoadingDialog.show(this, "正在加载视频...")
            
            try {
                // 检查是否为网络视频URL
                val isNetworkUrl = videoUrl.startsWith("http://", false) || videoUrl.startsWith("https://", false)
                Logger.log("TemplateDetailActivity")

                if (isNetworkUrl) {
                    // 网络视频使用 setVideoURI
                    binding.videoPlayer.setVideoURI(Uri.parse(videoUrl))
                    Logger.log("TemplateDetailActivity")

                } else {
                    // 本地视频使用 setVideoPath
                    binding.videoPlayer.setVideoPath(videoUrl)
                    Logger.log("TemplateDetailActivity")

                }

                Logger.log("TemplateDetailActivity")

                // 设置视频准备监听器
                binding.videoPlayer.setOnPreparedListener {
                    Logger.log("TemplateDetailActivity")

                }

                // 设置视频播放完成监听器
                binding.videoPlayer.setOnCompletionListener {
                    Logger.log("TemplateDetailActivity")

                }

                // 设置视频错误监听器
                binding.videoPlayer.setOnErrorListener { _, _, _ ->
                    Logger.log("TemplateDetailActivity")

                    false // 继续执行onCompletion回调
                }
                
                // 确保在Activity仍有效时启动视频
                if (!isFinishing && !isDestroyed) {
                    binding.videoPlayer.start()
                    Logger.log("TemplateDetailActivity")

                }

            } catch (e: Exception) {
                e.message

                Logger.log("TemplateDetailActivity")

                ToastUtil.show(this,
                    "视频设置失败: " + e.message)

            }
        } else {
            Logger.log("TemplateDetailActivity")

            Logger.log("TemplateDetailActivity")

            // 对于图片模块，根据isMultiImageModule决定显示逻辑
            val isMultiImage = isMultiImageModule(template!!)
            if (isMultiImage) {
                // 多图模块：显示轮播
                showBannerImages(template)
            } else {
                // 单图模块：显示图片视图
                showSingleImage(template)
            }
        }
    }
    
    /**
     * 显示图片错误提示对话框
     */
    private fun showImageError(errorMessage: String) {
        // Turns a validation message into a dialog type. Only a size-too-small message gets the
        // dedicated size dialog, whose callback reopens the source dialog so the user can pick
        // another picture. Other messages show the general dialog with the message text, and its
        // callback only logs. Example: "文件大小过大" gives type 8 and the general dialog.
        Logger.log("TemplateDetailActivity")


        // 根据错误信息确定类型：尺寸过小为1，其余为8
        val type: Int = when {
            // The first matching phrase decides. Only "尺寸过小" gives type 1, whose dialog callback
            // opens the photo selection again. Every other message gives type 8.
            errorMessage.contains("尺寸过小", false) -> 1
            errorMessage.contains("尺寸过大", false) -> 8
            errorMessage.contains("文件大小过小", false) -> 8
            errorMessage.contains("文件大小过大", false) -> 8
            else -> 8
        }
        
        // 如果是尺寸错误，使用专门的尺寸错误弹窗
        if (type == 1) {
            // The callback calls showSelectionDialog again, with the same faceNum mapping as the
            // start button.
            ImageErrorDialog.showSizeError(this, type) {
                showSelectionDialog()
            }
        } else {
            ImageErrorDialog.showError(this, type, errorMessage) {
                Logger.log("TemplateDetailActivity")
            }
        }

    }
    
}
