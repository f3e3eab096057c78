package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {
    
    private val publicRepository = PublicRepository()
    private var templateId: String = ""
    private var templateDetail: SzkjModuleRespAPPVO? = null
    
    // 人脸库相关
    private val faceList = mutableListOf<SzkjUserImgRespAPPVO>()
    private var selectedFaceId: String = ""  // 保存用户选择的人脸ID
    private var selectedFaceUrl: String = ""  // 保存用户选择的人脸URL
    
    // 是否刚添加了新人脸（用于区分初始加载和用户新添加）
    private var isJustAddedNewFace: Boolean = false
    
    // 选中的左右格子
    private var selectedSide: String = "left" // 默认选中左边格子
// left: 左边格子, right: 右边格子
    
    override fun initView() {
        // 获取传入的模板ID（兼容两种参数名）
        templateId = intent.getStringExtra(KEY_TEMPLATE_ID) 
            ?: intent.getStringExtra(KEY_TEMPLATE_ID_NEW) 
            ?: ""
        // An empty id means both extras were missing or held "". The toast and finish run before
        // any listener is set or any request is made, and the return stops initView there.
        if (templateId.isEmpty()) {
            showToast(getString(R.string.error_get_template_data_failed))
            finish()
            return
        }
        
        setupClickListeners()
        loadTemplateData()
    }
    
    override fun onResume() {
        super.onResume()
        // 检查是否有新增的人脸，如果有则刷新人脸库
        if (::binding.isInitialized) {
            if (templateDetail != null) {
                refreshFaceLibraryIfNeeded()
            }
        }
    }
    
    
    /**
     * 如果需要，刷新人脸库数据
     */
    private fun refreshFaceLibraryIfNeeded() {
        // 检查是否有新增的人脸ID，如果有则刷新人脸库
        val faceNewId = ImgFaceSwapHelperWB.faceNewId
        // A non-empty faceNewId is the only trigger. The flag is set before the delayed reload so
        // that loadFaceLibrary's callback and setupFaceGalleryRecyclerView see it and auto-fill or
        // auto-select.
        if (faceNewId.isNotEmpty()) {
            // 标记刚添加了新人脸
            isJustAddedNewFace = true
            
            // 添加小延迟，确保人脸ID信息已经保存完成
            handler.postDelayed({
                loadFaceLibrary()
            }, 500) // 延迟500毫秒
        }
    }
    

    
    private fun setupClickListeners() {
        binding.ivBack.setOnSingleClickListener {
            finish()
        }
        
        // 点击人脸上传按钮
        binding.tvFaceUpload.setOnSingleClickListener {
            openCarmeDialog()
        }
        
        // 点击人脸图片
        binding.ivFaceImage.setOnSingleClickListener {
            openCarmeDialog()
        }
        
        // 点击开始制作按钮
        binding.btnStartCreate.setOnSingleClickListener {
            // The checks below run in a fixed order. Type 2 goes straight to the make page. A
            // template that needs no photo and has no chosen face goes there too. Otherwise a face
            // id is resolved first, and only then are type 7 and the swap flow reached.
            templateDetail?.let { template ->
                val type = template.type ?: 0L
                val name = template.name ?: ""
                
                // 多图模板（type = 2）：直接跳转制作页面
                if (type == 2L) {
                    skipToMakePage()
                    return@setOnSingleClickListener
                }
                
                // 普通换脸模板：检查是否需要上传照片
                val needUploadPhoto = ImgFaceSwapHelperWB.needUploadPhoto(type)
                // This shortcut applies only when no face is chosen. If a face is selected, even a
                // no-photo template falls through to the face-based path below.
                if (!needUploadPhoto && selectedFaceId.isEmpty()) {
                    // 不需要上传照片的模板，直接跳转制作页面
                    skipToMakePage()
                    // 无人脸模板直接处理，无需等待回调
                    return@setOnSingleClickListener
                }
                
                // 需要上传照片的模板或者双人脸兼容处理
                var currentFaceId = selectedFaceId
                var currentFaceUrl = selectedFaceUrl
                
                // With no choice made, the first library face is used and written back to the
                // selection fields, so later presses and callbacks see the same face.
                if (currentFaceId.isEmpty()) {
                    if (faceList.isNotEmpty()) {
                        currentFaceId = faceList.first().id?.toString() ?: ""
                        currentFaceUrl = faceList.first().url ?: ""
                        selectedFaceId = currentFaceId
                        selectedFaceUrl = currentFaceUrl
                    } else {
                        // 人脸库为空，需要上传照片
                        onFacePhotoRequested()
                        return@setOnSingleClickListener
                    }
                }
                
                // 手写集合（type = 7）：跳转握笔识别，传入 faceId（对应后台 face_id）
                if (type == 7L) {
                    val intent = android.content.Intent(this, HandwritingRecognitionActivity::class.java).apply {
                        putExtra("template_id", templateId)
                        putExtra("templateId", templateId)
                        putExtra("template_name", template.name ?: "")
                        putExtra("type", type)
                        putExtra("selected_face_id", currentFaceId)
                    }
                    startActivity(intent)
                    return@setOnSingleClickListener
                }
                
                // 检测流程：复用现有上传流程；上传成功后在 onImgFaceSwapSuccessWB 中启动 StartActivity
                ImgFaceSwapHelperWB.startImgFaceSwap(
                    activity = this,
                    imageUrl = currentFaceUrl,
                    faceId = currentFaceId,
                    templateId = templateId,
                    templateName = name
                )
            }
        }
    }
    
    private fun loadTemplateData() {
        // 显示加载状态
        showProgressDialog(getString(R.string.loading_template_data))
        
        publicRepository.getTemplateDetail(
            id = templateId,
            object : BaseRepository.OnResponseListener {
                override fun onSuccess(data: Any?) {
                    try {
                        // A response of another type becomes null. updateUIWithTemplateData then
                        // returns at once and templateDetail stays null, which leaves the start
                        // button with nothing to act on.
                        val templateData = data as? SzkjModuleRespAPPVO
                        templateDetail = templateData
                        
                        hideProgressDialog()
                        updateUIWithTemplateData(templateData)
                    } catch (e: Exception) {
                        LogUtils.e("TemplateDetailActivity", "解析模板数据失败", e)
                        hideProgressDialog()
                        showToast(getString(R.string.error_get_template_data_failed))
                    }
                }
                
                override fun onError(code: Int, msg: String) {
                    LogUtils.e("TemplateDetailActivity", "获取模板数据失败: $msg")
                    hideProgressDialog()
                    showToast("获取模板数据失败: $msg")
                }
            }
        )
    }
    
    private fun updateUIWithTemplateData(data: SzkjModuleRespAPPVO?) {
        if (data == null) return
        
        // 更新标题
        binding.tvTitle.text = data.name ?: ""
        
        data.clothingType?.let { updateClothingSexDisplay(it) }
        
        // 处理视频播放（如果有视频）
        var hasVideo = false
        
        // 检查视频
        if (!data.videoUrl.isNullOrEmpty()) {
            // This runs before the type switch. setupSingleImageTemplate and
            // setupMultiImageTemplate both set videoPlayer to GONE afterwards.
            setupVideoPlayer(data, data.videoUrl!!)
            hasVideo = true
        }
        
        // 根据type字段决定布局类型
        val type = data.type
        
        // 根据type决定布局类型（0和4隐藏，1,2,3,5,7显示）
        when (type) {
            1L -> {
                // 普通单图（抠脸、捏脸）
                setupSingleImageTemplate(data)
            }
            
            2L -> {
                // 多图模板（多图换脸、多图抠脸）
                setupMultiImageTemplate(data)
            }
            
            3L -> {
                // 玩法模板（趣味合成、角色合成、头像生成、教育视频生成）
                // 玩法模板不需要人脸库相关功能
                setupSingleImageTemplate(data)
            }
            
            // For type 7 setupFaceGallery is called here and again after the switch.
            5L, 7L -> {
                // 单图抠图 / 手写集合：预览图 + 人脸请求结构（后台单选一张，不写死数量）
                setupSingleImageTemplate(data)
                if (type == 7L) {
                    setupFaceGallery(data)
                }
            }
            
            // Types 0, 4 and any unlisted value leave both image views GONE. The video player
            // keeps whatever state was set above.
            0L, 4L -> {
                // 0: 未知，4: Live Photo，不显示图片
                binding.ivSingleImage.visibility = android.view.View.GONE
                binding.bannerGallery.visibility = android.view.View.GONE
            }
            
            else -> {
                // 默认处理（包括没有img或video的情况）
                binding.ivSingleImage.visibility = android.view.View.GONE
                binding.bannerGallery.visibility = android.view.View.GONE
            }
        }
        
        // 根据numberScope选择显示哪种图片布局（仅当type == 3时生效）
        if (type == 3L) {
            val numberScope = data.numberScope ?: 0L
            val singleImageUrl = data.singleGraphs ?: ""
            
            if (numberScope == 1L) {
                // 优先显示单人预览
                if (!singleImageUrl.isNullOrEmpty()) {
                    binding.ivSingleImage.visibility = android.view.View.VISIBLE
                    binding.bannerGallery.visibility = android.view.View.GONE
                    GlideUtil.load(this, singleImageUrl, binding.ivSingleImage)
                }
            } else if (numberScope == 2L) {
                // 优先显示多人预览
                if (!data.multipleGraphs.isNullOrEmpty()) {
                   // For example, "a|b||c" becomes [a, b, c]. Empty segments are dropped, so a
                   // string of only separators yields no images and the layout is left unchanged.
                   val images = data.multipleGraphs?.split("|")?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()
                    if (images.isNotEmpty()) {
                        binding.ivSingleImage.visibility = android.view.View.GONE
                        binding.bannerGallery.visibility = android.view.View.VISIBLE
                        binding.bannerGallery.adapter = BannerStringAdapter(images, setupMultiImageBannerAdapter)
                        // Looping is turned on only when there is more than one image.
                        binding.bannerGallery.isAutoLoop(images.size > 1)
                      
                        binding.bannerGallery.start()
                    }
                }
            }
        }

        // 在所有UI设置完成后才进行人脸选择，确保照片和人脸同步选中
        setupFaceGallery(data)
        
        // 其他共同设置
        setupPointsDisplay(data)
        updateStartButtonState()
    }
    
    /**
     * The preferred face is written to the fields and the helper before the reload. The side is
     * always forced to "left".
     */
    private fun reloadFaceLibraryKeepSelection(preferredFaceId: String, preferredFaceUrl: String) {
        val previousFaceId = selectedFaceId
        val previousFaceUrl = selectedFaceUrl
        
        
        selectedFaceId = preferredFaceId
        selectedFaceUrl = preferredFaceUrl
        
        
        // 立即应用首选人脸选择
        ImgFaceSwapHelperWB.setSelectedSideFaceId(preferredFaceId)
        ImgFaceSwapHelperWB.setFaceNewId(preferredFaceId)
        ImgFaceSwapHelperWB.setSelectedSide("left")
        
        loadFaceLibrary()
    }
    
    /**
     * 更新开始按钮状态（根据模板类型和人脸库状态）
     */
    private fun updateStartButtonState() {
        // Before the template loads, the button state is left as it is.
        val template = templateDetail ?: return
        val type = template.type ?: 0L
        
        // 多图模板（type = 2）：直接跳转制作页面，无需人脸选择
        if (type == 2L) {
            binding.btnStartCreate.setEnabled(true)
            return
        }
        
        // 普通换脸模板：需要检查是否有人脸选择
        if (faceList.isEmpty()) {
            // 人脸库为空，禁用按钮
            binding.btnStartCreate.setEnabled(false)
        } else {
            // 人脸库有数据，启用按钮
            binding.btnStartCreate.setEnabled(true)
        }
    }
    
    /**
     * 人脸库为空时显示上传按钮
     */
    private fun setupSingleRowFaceGallery() {
        LogUtils.d(TAG, "人脸库为空，显示上传按钮")
        // 人脸库为空，显示上传按钮
        binding.layoutFaceGallery.visibility = android.view.View.VISIBLE
        binding.rvFaceGallery.visibility = android.view.View.GONE
        binding.llYes.visibility = android.view.View.GONE
        // 仅在玩法(type == 3)模板且人脸库为空时显示提示文案与游标（游标始终显示）
        val type = templateDetail?.type ?: 0L
        if (type == 3L) {
            binding.tvFaceUploadSub.text = "示例应用，让AI为你做更多的可能"
            binding.tvFaceUploadSub.visibility = android.view.View.VISIBLE
            binding.viewCursor.visibility = android.view.View.VISIBLE
            // 开始闪烁
            try {
                // The cursor alpha toggles between 0 and 1 every 500 ms. The loop re-posts itself
                // only while the cursor is VISIBLE, so setting it GONE, as the else branch does,
                // ends the blinking.
                androidx.core.view.ViewCompat.postOnAnimation(binding.viewCursor, object : Runnable {
                    override fun run() {
                        if (binding.viewCursor.visibility == android.view.View.VISIBLE) {
                            binding.viewCursor.alpha = if (binding.viewCursor.alpha >= 1f) 0f else 1f
                            androidx.core.view.ViewCompat.postOnAnimationDelayed(binding.viewCursor, this, 500)
                        }
                    }
                })
            } catch (_: Exception) {
                // The fallback fades the cursor out and back in, then does one more fade-in. It
                // does not repeat.
                binding.viewCursor.animate()
                    .alpha(0f)
                    .setDuration(500)
                    .withEndAction {
                        binding.viewCursor.animate().alpha(1f).setDuration(500)
                            .withEndAction {
                                if (binding.viewCursor.visibility == android.view.View.VISIBLE) {
                                    binding.viewCursor.alpha = 0f
                                    binding.viewCursor.animate()
                                        .alpha(1f)
                                        .setDuration(500)
                                        .start()
                                }
                            }
                            .start()
                    }
                    .start()
            }
        } else {
            // 重置样式，避免上一次状态残留
            binding.tvFaceUploadSub.visibility = android.view.View.GONE
            binding.tvFaceUploadSub.setTextColor(ContextCompat.getColor(this, R.color.white))
            binding.tvFaceUploadSub.typeface = android.graphics.Typeface.DEFAULT
            // 隐藏游标并清理动画
            binding.viewCursor.visibility = android.view.View.GONE
            try {
                android.view.Choreographer.getInstance()
                androidx.core.view.ViewCompat.getRootView(binding.viewCursor)
                    .removeCallbacks(null)
            } catch (_: Exception) {
            }
            // The hidden cursor is left fully transparent, so a later show starts the blink from
            // alpha 0.
            binding.viewCursor.alpha = 0f
        }
        // 根据模板类型设置按钮文本
        if (type == 2L) {
            binding.btnStartCreate.text = "开始制作"
        } else {
            binding.btnStartCreate.text = getString(R.string.upload_photos)
        }
        // 手写集合（type = 7）显示提示文案，其他模板隐藏
        binding.tvTypeSevenHint.visibility = if (type == 7L) android.view.View.VISIBLE else android.view.View.GONE
        // After the upload area is shown, the button state is reapplied so it matches the current
        // face list.
        updateStartButtonState()
    }
    
    /**
     * 获取选中的人脸ID
     */
    fun getSelectedFaceId(): String = selectedFaceId
    
    /**
     * 处理人脸点击事件
     */
    private fun handleFaceClick(position: Int) {
        val template = templateDetail ?: return
        
        // Position 0 is a slot ahead of the faces, so face n sits at position n + 1. Any position
        // outside 1..faceList.size is ignored unless it is 0 on an empty list.
        if (position == 0 && faceList.isEmpty()) {
            // 只有在首页且人脸库为空时才添加新人脸
            onFacePhotoRequested()
        } else {
            // 选择现有人脸
            if (position > 0 && position <= faceList.size) {
                val selectedFace = faceList[position - 1]
                // A null id turns into the text "null" here, whereas onFaceSelected turns it into
                // "".
                selectedFaceId = selectedFace.id.toString()
                selectedFaceUrl = selectedFace.url ?: ""
                LogUtils.d(TAG, "用户选择了人脸: ${selectedFaceId}, URL: ${selectedFaceUrl}, 当前选中边: $selectedSide")
                
                // 保存选中的人脸ID到ImgFaceSwapHelperWB，确保使用用户选择的人脸
                ImgFaceSwapHelperWB.setFaceNewId(selectedFaceId)
                ImgFaceSwapHelperWB.setSelectedSideFaceId(selectedFaceId)
                
                // 如果当前选中了某个格子，将人脸设置到该格子
                if (selectedSide.isNotEmpty()) {
                    setSelectedSideFace(selectedFaceId, selectedFaceUrl)
                    LogUtils.d("TemplateDetailActivity", "人脸已设置到$selectedSide 格子: $selectedFaceId")
                }
                
                updateStartButtonState()
            }
        }
    }
    
    private fun openCarmeDialog(){
        rightbuttonDialog.setTitle(getString(R.string.select_photo_method))
            .setLeftButton(getString(R.string.album_selection)) { 
                clearUploadImageContext()
                selectImageFromGallery()
            }
            .setRightButton(getString(R.string.take_photo_selection)) {
                clearUploadImageContext()
                takePhotoWithCamera()
            }
            .setHintButton("") // 隐藏提示按钮
            .showLeftDrawable(false) // 隐藏左侧图标
            .setHintButtonTextColor(getColor(R.color.black)) // 设置黑色字体
            .setBackgroundForRightButton(getDrawable(R.drawable.bt_clear_back)) // 设置右边按钮渐变背景
            .setTextColorForRightButton(getColor(R.color.white)) // 设置右边字体颜色为白色
            .show()
    }

    /**
     * faceNewId is cleared before a new pick, so onResume does not reload the library for an id
     * left over from an earlier upload.
     */
    private fun clearUploadImageContext() {
        ImgFaceSwapHelperWB.setFaceNewId("")
        imgFaceId = ""
        imgFaceUrl = ""
    }

    // 从相册选择图片
    private fun selectImageFromGallery() {
        // 保存多图选择上下文，避免进入相册后被清空
        pendingMultiGraphPosition = multiGraphAddPosition
        PictureHelper.openGallery(this)
    }
    
    // 拍照
    private fun takePhotoWithCamera() {
        PictureHelper.openCamera(this)
    }
    
    // 设置视频播放器
    private fun setupVideoPlayer(template: SzkjModuleRespAPPVO?, videoUrl: String) {
        binding.videoPlayer.visibility = android.view.View.VISIBLE
        binding.ivSingleImage.visibility = android.view.View.GONE
        binding.bannerGallery.visibility = android.view.View.GONE
        
        binding.videoPlayer.setVideoUrl(videoUrl)
        
        // 设置视频播放监听器
        binding.videoPlayer.setOnVideoPlayListener(object : com.zalberio.nfghddfg.vest.weibao.base.VideoPlayListener() {
            override fun onPlayStarted(videoUrl: String) {
                LogUtils.d(TAG, "视频开始播放")
            }
            
            override fun onPlayEnded(videoUrl: String) {
                // The template captured when the listener was set takes priority. templateDetail
                // is used only if that was null.
                val currentTemplate = template ?: templateDetail
                if ((currentTemplate?.type ?: 0L) == 1L) {
                    showToast("视频播放完成")
                } else {
                    showToast(getString(R.string.toast_template_selected))
                }
            }
            
            override fun onError(videoUrl: String, errorMessage: String) {
                LogUtils.e(TAG, "视频播放错误: $errorMessage")
                showToast("视频播放失败")
            }
        })
    }
    
    // 设置单图（保持单人图片容器回归 100%）
    private fun setupSingleImage(template: SzkjModuleRespAPPVO) {
        binding.videoPlayer.visibility = android.view.View.GONE
        binding.ivSingleImage.visibility = android.view.View.VISIBLE
        binding.bannerGallery.visibility = android.view.View.GONE
        
        // An empty singleGraphs does not fall back to url, because only null does. An empty result
        // then loads nothing.
        val singleGraphs = template.singleGraphs ?: template.url
        if (singleGraphs?.isNotEmpty() == true) {
            GlideUtil.load(this, singleGraphs, binding.ivSingleImage)
        }
        
        // 单图模式回归 100% 比例
        hideSingleRowFaceGallery()
    }
    
    // 设置多图（保持多人图集容器压缩为 95%）
    private fun setupMultipleImages(template: SzkjModuleRespAPPVO) {
        binding.videoPlayer.visibility = android.view.View.GONE
        binding.ivSingleImage.visibility = android.view.View.GONE
        binding.bannerGallery.visibility = android.view.View.VISIBLE
        
        val multipleGraphs = template.multipleGraphs
        if (multipleGraphs?.isNotEmpty() == true) {
            // Empty segments are removed. If nothing remains, the banner stays VISIBLE with no new
            // adapter, and the face gallery is not hidden.
            val imageUrls = multipleGraphs.split("|").filter { it.isNotEmpty() }
            if (imageUrls.isNotEmpty()) {
                val bannerStringAdapter = BannerStringAdapter(
                    imageUrls.toMutableList(),
                    setupMultiImageBannerAdapter
                )
                binding.bannerGallery.adapter = bannerStringAdapter
                binding.bannerGallery.isAutoLoop(imageUrls.size > 1)
                binding.bannerGallery.setBannerGalleryEffect(
                    BannerConfig.MARGINTITLE,
                    BannerConfig.MARGINVALUE,
                    BannerConfig.SCALE
                )
              
                binding.bannerGallery.start()
                
                // 多图模式保持 95% 比例
                hideSingleRowFaceGallery()
            }
        }
    }
    
    // 设置商品链接
    private fun setupProductLink(template: SzkjModuleRespAPPVO) {
        // TODO: 处理商品链接列表
    }
    
    // 更新显示时长
    private fun updateDisplayDuration(duration: Long) {
        // For example, 15 is shown as "15S".
        binding.tvDuration.text = "${duration}S"
    }
    
    // 更新下载按钮显示
    private fun updateDownloadButtonDisplay(hasDownload: Boolean) {
        if (hasDownload) {
            binding.btnDownload.visibility = android.view.View.VISIBLE
        } else {
            binding.btnDownload.visibility = android.view.View.GONE
        }
    }
    
    // 更新嵌套图标显示
    private fun updateNestDisplay(hasNest: Boolean) {
        if (hasNest) {
            binding.tvNest.visibility = android.view.View.VISIBLE
        } else {
            binding.tvNest.visibility = android.view.View.GONE
        }
    }
    
    // 设置下载功能
    private fun setupDownload(template: SzkjModuleRespAPPVO) {
        // TODO: 处理下载逻辑
    }
    
    // 设置制作数量限制
    private fun setMakeNumberLimit(template: SzkjModuleRespAPPVO) {
        // TODO: 处理制作数量限制逻辑
    }
    
    // 检查模板是否免费
    private fun checkTemplateIsFree(template: SzkjModuleRespAPPVO) {
        // TODO: 处理模板是否免费的检查逻辑
    }
    
    
    
    
    // 设置积分消耗显示
    private fun setupPaymentDisplay(template: SzkjModuleRespAPPVO) {
        // TODO: 处理积分消耗和跳转选择
    }
    
    
    /**
     * With a video, the face area is hidden whether or not hasImg is set. layoutFaceGallery is not
     * changed in the hasImg branch.
     */
    private fun setupVisibility(hasVideo: Boolean, hasImg: Boolean) {
        if (hasVideo) {
            // 显示：视频播放器、预览图
            binding.videoPlayer.visibility = android.view.View.VISIBLE
            binding.ivSingleImage.visibility = android.view.View.VISIBLE
            // 隐藏：人脸展示都不需要
            binding.layoutFaceGallery.visibility = android.view.View.GONE
            binding.rvFaceGallery.visibility = android.view.View.GONE
            binding.ivCamera.visibility = android.view.View.GONE
            binding.llYes.visibility = android.view.View.GONE
        } else if (hasImg) {
            // 显示：预览图（一或者多）、人脸展示、人脸选择
            binding.ivSingleImage.visibility = android.view.View.VISIBLE
            binding.rvFaceGallery.visibility = android.view.View.VISIBLE
            binding.ivCamera.visibility = android.view.View.VISIBLE
            binding.llYes.visibility = android.view.View.VISIBLE
            // 隐藏：视频播放器
            binding.videoPlayer.visibility = android.view.View.GONE
        } else {
            // 都无：都不显示
            binding.videoPlayer.visibility = android.view.View.GONE
            binding.ivSingleImage.visibility = android.view.View.GONE
            binding.layoutFaceGallery.visibility = android.view.View.GONE
            binding.rvFaceGallery.visibility = android.view.View.GONE
            binding.ivCamera.visibility = android.view.View.GONE
            binding.llYes.visibility = android.view.View.GONE
        }
    }
    
    // 设置人脸展示（保持单人人优容器回归 100%）
    private fun setupFaceShowUser(template: SzkjModuleRespAPPVO, faceList: MutableList<SzkjUserImgRespAPPVO?>?) {
        if (!faceList.isNullOrEmpty()) {
            // 已有人脸，隐藏上传区域（复用现有实现）
            hideSingleRowFaceGallery()
        } else {
            // 没有人脸，显示上传按钮（复用现有实现）
            showSingleRowFaceGallery()
        }

        // 单人模式虽然也用 RecyclerView 渲染列表，但容器不需要像多图那样压缩，回归 100%
    }
    
    // 设置按钮真实样式
    private fun setupButtonRealStyle(template: SzkjModuleRespAPPVO, faceList: MutableList<SzkjUserImgRespAPPVO?>?) {
        // The gender selection is shown only for two or more faces. A null faceNum counts as 0,
        // and nothing is hidden otherwise.
        if ((template.faceNum ?: 0) > 1) {
            // 显示性别选择：左右选择（复用现有实现）
            binding.layoutGenderSelection.visibility = android.view.View.VISIBLE
            setupGenderSelection(template)
        }
    }
    
    private fun setupMultiImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放器和单图
        binding.videoPlayer.visibility = android.view.View.GONE
        binding.ivSingleImage.visibility = android.view.View.GONE
        
        // 显示banner区域
        val bgGallery = binding.bannerGallery
        // The banner is made visible before the list is built, so it stays visible even when no
        // image is found.
        bgGallery.visibility = android.view.View.VISIBLE
        
        // The order is fixed: template cover, template url, then one image per module. Duplicates
        // are kept.
        val images = mutableListOf<String>()
        
        LogUtils.d(TAG, "=== 多图模板设置开始 ===")
        LogUtils.d(TAG, "模板名称: ${template.name}")
        LogUtils.d(TAG, "模板封面: ${template.cover}")
        LogUtils.d(TAG, "模板详情图: ${template.url}")
        LogUtils.d(TAG, "子集数量: ${template.moduleList?.size ?: 0}")
        
        // 添加封面图（如果存在）
        template.cover?.takeIf { it.isNotEmpty() }?.let { cover ->
            images.add(cover)
            LogUtils.d(TAG, "添加封面图: $cover")
        }
        
        // 添加详情图
        template.url?.takeIf { it.isNotEmpty() }?.let { url ->
            images.add(url)
            LogUtils.d(TAG, "添加详情图: $url")
        }
        
        // 添加moduleList中的图片
        template.moduleList?.forEachIndexed { index, module ->
            LogUtils.d(TAG, "处理子集[$index]: ${module.name}")
            LogUtils.d(TAG, "子集[$index]封面: ${module.cover}")
            LogUtils.d(TAG, "子集[$index]详情图: ${module.url}")
            
            // 优先使用module的cover字段，如果没有则使用url字段
            module.cover?.takeIf { it.isNotEmpty() }?.let { cover ->
                images.add(cover)
                LogUtils.d(TAG, "添加子集[$index]封面图: $cover")
            }
            // A module's url is used only when its cover is null or empty, so each module adds at
            // most one image.
            if (module.cover.isNullOrEmpty() && !module.url.isNullOrEmpty()) {
                val url = module.url
                images.add(url!!)
                LogUtils.d(TAG, "添加子集[$index]详情图: $url")
            }
        }
        
        LogUtils.d(TAG, "最终图片列表数量: ${images.size}")
        images.forEachIndexed { index, imageUrl ->
            LogUtils.d(TAG, "图片[$index]: $imageUrl")
        }
        
        if (images.isNotEmpty()) {
            // 使用 BannerStringAdapter
            val bannerStringAdapter = BannerStringAdapter(images, setupMultiImageBannerAdapter)
            
            // 配置BannerGallery
            binding.bannerGallery.apply {
                adapter = bannerStringAdapter
                // Unlike the other banner setups, this loops even with a single image.
                isAutoLoop(true)
                
                // 设置画廊效果
                setBannerGalleryEffect(
                    32,    // 相邻页面露出的宽度（dp）
                    12,    // 页面之间的间距（dp）
                    0.9f  // 缩放比例
                )
                
                // 设置圆角
                setBannerRound(10f)
                
              
                
                start()
                
                LogUtils.d(TAG, "设置画廊效果: 半径32, 间距12, 缩放0.9")
                LogUtils.d(TAG, "设置圆角: 10f")
            }
            
            LogUtils.d(TAG, "Banner设置完成，图片数量: ${images.size}")
        } else {
            LogUtils.w(TAG, "多图模板没有可用的图片")
        }
        
        // 隐藏性别选择
        binding.layoutGenderSelection.visibility = android.view.View.GONE
        
        LogUtils.d(TAG, "=== 多图模板设置完成 ===")
    }
    
    private fun setupSingleImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频播放器和多图
        binding.videoPlayer.visibility = android.view.View.GONE
        binding.bannerGallery.visibility = android.view.View.GONE
        
        // 显示单图
        binding.ivSingleImage.visibility = android.view.View.VISIBLE
        
        // 优先使用封面图，如果没有则使用详情图
        val imageUrl = template.cover ?: template.url ?: ""
        if (imageUrl.isNotEmpty()) {
            LogUtils.d(TAG, "设置单图URL: $imageUrl")
            GlideUtil.load(this, imageUrl, binding.ivSingleImage)
        } else {
            LogUtils.d(TAG, "单图模板没有可用的图片")
        }
        
        // 根据模板的人脸数量决定是否显示性别选择
        val faceCount = template.faceNum ?: 0L
        LogUtils.d(TAG, "人脸数量: $faceCount")
        
        // A null faceNum counts as 0 and hides the gender selection.
        if (faceCount > 1) {
            LogUtils.d(TAG, "显示性别选择区域（人脸数量: $faceCount）")
            binding.layoutGenderSelection.visibility = android.view.View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d(TAG, "隐藏性别选择区域（人脸数量: $faceCount）")
            binding.layoutGenderSelection.visibility = android.view.View.GONE
        }
        
        // 单图模板不在此处设置人脸库
    }
    
    private fun setupFaceGallery(template: SzkjModuleRespAPPVO) {
        LogUtils.d(TAG, "设置人脸库，人脸数量: ${template.faceNum}")
        
        // 玩法模板（type = 3）不需要人脸库相关功能
        if (template.type == 3L || template.faceNum == 0L) {
            LogUtils.d(TAG, "玩法模板，隐藏人脸库")
            binding.layoutFaceGallery.visibility = android.view.View.GONE
            return
        }
        
        // 显示人脸库容器
        binding.layoutFaceGallery.visibility = android.view.View.VISIBLE
        
        // 根据人脸数量决定显示方式
        val faceCount = template.faceNum ?: 0L
        if (faceCount > 0) {
            // 有人脸数据时，直接加载人脸库，不显示上传按钮
            loadFaceLibrary()
        } else {
            // 没有人脸数据时，显示上传按钮
            LogUtils.d(TAG, "没有人脸数据，只显示相机按钮")
            setupSingleRowFaceGallery()
        }
    }
    
    private fun loadFaceLibrary() {
        // 玩法模板不需要人脸库功能
        if (templateDetail?.type == 3L) {
            LogUtils.d(TAG, "玩法模板，跳过人脸库加载")
            binding.layoutFaceGallery.visibility = android.view.View.GONE
            return
        }
        
        LogUtils.d(TAG, "开始加载人脸库数据")
        // 获取用户真实的人脸库数据
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // The list is cleared before filling, so a null or empty response leaves it empty.
                // The error path below keeps the previous contents instead.
                faceList.clear()
                
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                }
                
                LogUtils.d(TAG, "人脸库数据加载成功，数量: ${faceList.size}")
                
                // 检查人脸库状态并设置UI
                checkFaceLibraryStatusAndSetup()
                
                // 如果是刚添加了新人脸，自动填充到选中的格子
                // 同时检查人脸数量 > 1（双人模式）才需要自动填充
                LogUtils.d(TAG, "=== 检查自动填充条件（loadFaceLibrary） ===")
                LogUtils.d(TAG, "isJustAddedNewFace: $isJustAddedNewFace")
                LogUtils.d(TAG, "faceNum: ${templateDetail?.faceNum}")
                val shouldAutoFill = isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1
                LogUtils.d(TAG, "条件判断: $shouldAutoFill")
                // Auto-fill applies only to templates with more than one face, and only right
                // after a face was added.
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1) {
                    // 双人模式下新增人脸后，自动填充到选中的格子
                    LogUtils.d(TAG, "检测到刚添加了新人脸，尝试自动填充到选中格子")
                    autoFillLatestFaceToSelectedSide()
                    LogUtils.d(TAG, "=== 自动填充检查完成（loadFaceLibrary） ===")
                    return
                } else {
                    LogUtils.d(TAG, "不需要自动填充: isJustAddedNewFace=$isJustAddedNewFace, faceNum=${templateDetail?.faceNum}")
                }
                LogUtils.d(TAG, "=== 自动填充检查完成（loadFaceLibrary） ===")
            }
            
            // faceList is not cleared here, so the UI is rebuilt from whatever the last successful
            // load left.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                // 人脸库加载失败时，同样检查人脸库状态并设置UI
                checkFaceLibraryStatusAndSetup()
            }
        })
    }
    
    private fun setupFaceGalleryRecyclerView() {
        LogUtils.d(TAG, "设置人脸库RecyclerView")
        
        // 设置水平滚动的RecyclerView
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvFaceGallery.layoutManager = layoutManager
        
        // 创建适配器
        val adapter = FaceGalleryAdapter(faceList.toMutableList()) { face ->
            onFaceSelected(face)
        }
        binding.rvFaceGallery.adapter = adapter
        
        // 设置相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 调整RecyclerView宽度
        adjustRecyclerViewWidth()
        
        // 检查是否需要自动选中第一个人脸
        if (faceList.isNotEmpty()) {
            // 单人脸模板：自动选中第一个
            // 双人脸模板：只有用户新添加人脸时才自动选中，避免覆盖用户的手动选择
            val faceNum = templateDetail?.faceNum ?: 0L
            // A null faceNum counts as 0 and is treated as single-face. For two faces, selecting
            // automatically here would overwrite the user's pick unless a face was just added.
            if (faceNum <= 1) {
                LogUtils.d(TAG, "单人脸模式，自动选中第一个人脸")
                autoSelectFirstFace()
            } else if (isJustAddedNewFace) {
                // 双人脸模式：只有刚添加了新人脸时才自动选中
                LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                autoSelectFirstFace()
            } else {
                LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
            }
        }
    }
    
    private fun onFaceSelected(face: SzkjUserImgRespAPPVO) {
        LogUtils.d(TAG, "用户选择了人脸: $face")
        
        // 保存用户选择的人脸ID和URL
        selectedFaceId = face.id?.toString() ?: ""
        selectedFaceUrl = face.url ?: ""
        
        LogUtils.d(TAG, "选中的人脸ID: $selectedFaceId")
        LogUtils.d(TAG, "选中的人脸URL: $selectedFaceUrl")
        
        // 更新UI显示选中状态
        updateFaceSelectionUI()
        
        // 更新选中格子的人脸
        if (selectedSide.isNotEmpty()) {
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }
        
        // 更新开始按钮状态
        updateStartButtonState()
    }
    
    private fun setupPointsDisplay(template: SzkjModuleRespAPPVO) {
        // 设置积分显示
        val points = template.points ?: 0L
        // Points only control whether layoutPoints is visible. The button text is the same in both
        // branches.
        if (points > 0) {
            binding.layoutPoints.visibility = android.view.View.VISIBLE
            binding.tvPoints.text = points.toString()
            binding.tvStartCreate.text = "开始制作"
        } else {
            binding.layoutPoints.visibility = android.view.View.GONE
            binding.tvStartCreate.text = "开始制作"
        }
    }

    
    /**
     * 设置相机按钮的点击事件
     */
    private fun setupCameraButtonClickListener() {
        // 只为相机按钮设置点击事件，不为整个区域设置点击事件
        ClickUtils.setOnClickListener(binding.ivCamera) {
            UmengEventTracker.trackProcessClick(this@TemplateDetailActivity, "camera", templateId)
            openCarmeDialog()
        }
    }
    
   
    
    companion object {
        // 希望接收模板 ID 的 Intent Key
        const val KEY_TEMPLATE_ID = "servers_codes"
        // 兼容旧代码保持不变
        const val KEY_TEMPLATE_ID_NEW = "servers_codes"
        const val KEY_IS_FREE = "is_free"
        private const val KEY_PREVIEW_TYPE = "PREVIEW_TYPE"
        private const val TAG = "TemplateDetailActivity"

        // --- 核心：外部调用的对外跳转方法 ---
        // 参数名明确为 templateId，专注于处理模板业务
        fun launch(context: Context, templateId: String?, isFree: Boolean = false) {
            val intent = Intent(context, TemplateDetailActivity::class.java).apply {
                // 对外投喂 Intent Extra 时，无条件使用标准的 KEY_TEMPLATE_ID
                putExtra(KEY_TEMPLATE_ID, templateId ?: "")
                putExtra(KEY_IS_FREE, isFree)
            }
            context.startActivity(intent)
        }
    }
    
    private fun updateClothingSexDisplay(clothingType: Long) {
        // Values outside 1..6 hide tvNest. The view is shared with updateNestDisplay.
        val textRes = when (clothingType) {
            1L -> R.string.clothing_type_1
            2L -> R.string.clothing_type_2
            3L -> R.string.clothing_type_3
            4L -> R.string.clothing_type_4
            5L -> R.string.clothing_type_5
            6L -> R.string.clothing_type_6
            else -> null
        }
        if (textRes != null) {
            binding.tvNest.text = getString(textRes)
            binding.tvNest.visibility = android.view.View.VISIBLE
        } else {
            binding.tvNest.visibility = android.view.View.GONE
        }
    }
}
