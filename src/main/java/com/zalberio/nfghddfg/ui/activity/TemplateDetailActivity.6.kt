package com.zalberio.nfghddfg.ui.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 模板详情页面
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    
    var templateDetail: SzkjModuleRespAPPVO? = null

    /**
     * This is read only when templateDetail is null, to pick the default face gallery layout.
     */
    private var templateType: Int = 3 // 默认为Solo单人模式
    
    
    // 人脸库数据
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    /**
     * This is read only in setupSingleRowFaceGallery, where together with faceNum > 1 it controls
     * auto-selecting the first face.
     */
    private var isJustAddedNewFace: Boolean = false // 标记是否刚刚添加了新人脸
    
    // 性别选择相关
    private var leftFaceUrl: String = ""
    /**
     * This holds the second faceURL entry and stays "" until a template with at least two entries
     * is applied.
     */
    private var rightFaceUrl: String = ""

    /**
     * 设置多图内容
     */
    private fun setupMultiImageContent(template: SzkjModuleRespAPPVO?) {
        // Exactly one of the video, banner and single image views is left visible.
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE

        val imageList = mutableListOf<String>()

        template?.let { template ->
            LogUtils.d("TemplateDetailActivity", "=== 设置多图内容 ===")
            LogUtils.d("TemplateDetailActivity", "模板类型: ${template.type}, 模块类型: ${template.moduleType}")
            LogUtils.d("TemplateDetailActivity", "子集数量: ${template.moduleList?.size ?: 0}")

            // Only a collection template (type 1, moduleType 2) takes this branch; the parent's
            // own cover and url are never shown here.
            if (template.type == 1L && template.moduleType == 2L) {
                // 集合类型，只显示子集图片
                LogUtils.d("TemplateDetailActivity", "检测到集合类型模板，只显示子集图片")
                template.moduleList?.forEachIndexed { index, module ->
                    LogUtils.d("TemplateDetailActivity", "处理子集[$index]: ${module.name}, ID: ${module.id}")
                    // 优先使用url字段，如果没有则使用cover字段
                    val imageUrl = when {
                        // Each child gives at most one image, url before cover, and a child with
                        // neither is skipped. So three children where one has nothing give two
                        // pages.
                        !module.url.isNullOrEmpty() -> module.url
                        !module.cover.isNullOrEmpty() -> module.cover
                        else -> null
                    }
                    if (imageUrl != null) {
                        imageList.add(imageUrl)
                        LogUtils.d("TemplateDetailActivity", "添加子集图片[$index]: $imageUrl")
                    } else {
                        LogUtils.w("TemplateDetailActivity", "子集[$index]没有可用的图片")
                    }
                }
            } else {
                // 非集合类型模板，使用原有逻辑
                LogUtils.d("TemplateDetailActivity", "非集合类型模板，使用原有逻辑")
                // Here cover and url are both added when present, for the template and for every
                // child, so one module can give two pages. Example: a template with cover and url,
                // plus two children with only a cover, gives 4 pages.
                template.cover?.takeIf { it.isNotEmpty() }?.let { 
                    imageList.add(it)
                }
                template.url?.takeIf { it.isNotEmpty() }?.let { 
                    imageList.add(it)
                }
                // 添加子集封面
                template.moduleList?.forEach { module: SzkjModuleRespAPPVO ->
                    module.cover?.takeIf { it.isNotEmpty() }?.let { 
                        imageList.add(it)
                    }
                    module.url?.takeIf { it.isNotEmpty() }?.let { 
                        imageList.add(it)
                    }
                }
            }

            LogUtils.d("TemplateDetailActivity", "最终图片列表数量: ${imageList.size}")
            imageList.forEachIndexed { index, url ->
                LogUtils.d("TemplateDetailActivity", "图片[$index]: $url")
            }
        }

        // With an empty list no adapter is set and no dialog is shown, yet the banner stays
        // visible from the lines above.
        if (imageList.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "设置多图Banner，图片数量: ${imageList.size}")

            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")

            // 创建适配器并设置Banner属性
            val adapter = BannerStringAdapter(imageList) { position, imageMedia ->
                LogUtils.d("TemplateDetailActivity", "多图Banner页面创建 ${position + 1}: $imageMedia")
            }

            // 设置适配器
            binding.bannerGallery.adapter = adapter

            // 设置Banner属性
            binding.bannerGallery.isAutoLoop(true) // 自动轮播
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f) // 画廊效果：半径32，间距12，0.9f缩放
            binding.bannerGallery.setBannerRound(10f) // 设置圆角

            // 开始加载
            binding.bannerGallery.start()

            // 延迟隐藏加载提示
            binding.bannerGallery.postDelayed({
                // The dialog closes on a fixed one-second timer, not when the images finish
                // loading.
                LoadingDialogUtils.dismiss()
                LogUtils.d("TemplateDetailActivity", "多图加载完成，隐藏加载提示")
            }, 1000)

            LogUtils.d("TemplateDetailActivity", "设置画廊效果: 半径32, 间距12, 缩放0.9")
            LogUtils.d("TemplateDetailActivity", "设置圆角: 10f")

            LogUtils.d("TemplateDetailActivity", "Banner设置完成，图片数量: ${imageList.size}")
        } else {
            LogUtils.w("TemplateDetailActivity", "多图模板没有可用的图片")
        }
    }
    
    
    /**
     * 设置单张内容
     */
    private fun setupSingleImageContent(template: SzkjModuleRespAPPVO?) {
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE
        
        template?.let {
            // Only a null cover falls back to url; a non-null empty cover gives "" and no image is
            // loaded.
            val imageUrl = it.cover ?: it.url ?: ""
            // When empty, the single image view stays visible but is not loaded and no dialog
            // appears.
            if (imageUrl.isNotEmpty()) {
                LogUtils.d("TemplateDetailActivity", "设置单图URL: $imageUrl")

                // 显示加载提示
                LoadingDialogUtils.show(this, "正在加载图片...")

                GlideUtil.load(this, imageUrl, binding.ivSingleImage)

                // 延迟隐藏加载提示
                binding.ivSingleImage.postDelayed({
                    LoadingDialogUtils.dismiss()
                    LogUtils.d("TemplateDetailActivity", "单图加载完成，隐藏加载提示")
                }, 1000)
            } else {
                LogUtils.w("TemplateDetailActivity", "单图URL为空")
            }
        } ?: run {
            LogUtils.w("TemplateDetailActivity", "模板数据为空，无法设置单图")
        }
    }
    
    /**
     * 设置人脸库显示
     */
    private fun setupFaceGallery() {
        // 根据推荐脸数量决定显示哪种人脸库
        templateDetail?.let { template ->
            // 判断是否是玩法模板：type=3代表玩法模板
            if (template.type == 3L) {
                // 玩法模板，脸库用不到，直接隐藏
                LogUtils.d("TemplateDetailActivity", "玩法模板，隐藏人脸库")
                // A type 3 template hides the face gallery whatever its faceNum.
                binding.layoutFaceGallery.visibility = View.GONE
                return
            } else {
                // 非玩法模板，正常显示人脸库
                if ((template.faceNum ?: 0L) > 1) {
                    // 推荐脸数量大于1，显示双人脸库模式
                    binding.layoutFaceGallery.visibility = View.VISIBLE
                    // A null faceNum counts as 0, so only faceNum of 2 or more shows gender
                    // selection and the dual row.
                    binding.layoutGenderSelection.visibility = View.VISIBLE
                    // 显示双人脸库：有推荐脸列表和头像选择
                    setupDualRowFaceGallery()
                    
                    // 加载真实的用户人脸库数据
                    loadFaceLibrary()
                } else {
                    // 推荐脸数量为1或0，显示单人脸库模式（只显示相机按钮）
                    binding.layoutFaceGallery.visibility = View.VISIBLE
                    binding.layoutGenderSelection.visibility = View.GONE
                    // 显示单行人脸库：只有相机按钮，没有性别选择
                    setupSingleRowFaceGallery()
                    
                }
            }
        } ?: run {
            // 如果还没加载到模板数据，根据模板类型决定默认显示什么
            if (templateType == 3) {
                // Solo单人模式，显示性别选择和单行人脸库
                binding.layoutFaceGallery.visibility = View.VISIBLE
                // This branch runs while templateDetail is still null; the default templateType of
                // 3 makes it show gender selection.
                binding.layoutGenderSelection.visibility = View.VISIBLE
                // With a null template the left and right URLs keep their earlier values, but the
                // left side is still selected.
                setupGenderSelection(null) // 设置默认状态（无头像URL）
                setupSingleRowFaceGallery() // 设置单行脸库
            } else {
                // 其他模式，默认显示单人脸库模式
                binding.layoutFaceGallery.visibility = View.VISIBLE
                binding.layoutGenderSelection.visibility = View.GONE
                setupSingleRowFaceGallery()
            }
        }
    }
    
    /**
     * 设置单行人脸库（只显示相机按钮）
     */
    private fun setupSingleRowFaceGallery() {
        LogUtils.d("TemplateDetailActivity", "=== 设置单行人脸库（只显示相机按钮） ===")
        
        
        // 设置人脸库RecyclerView（使用单行布局）
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        // 创建人脸库适配器
        val faceAdapter = FaceAdapter(ArrayList()) { faceId: String, faceUrl: String ->
            LogUtils.d("TemplateDetailActivity", "人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            
            // 设置为选中的人脸
            setSelectedSideFace(faceId, faceUrl)
        }
        // The adapter starts empty and is filled only when faceList already has entries.
        binding.rvFaceGallery.adapter = faceAdapter
        
        
        // 设置相机按钮点击事件（总是设置，无论是否是Solo模式）
        setupCameraButtonClickListener()
        
        // 如果已有数据，更新列表
        if (faceList.isNotEmpty()) {
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            
            // 动态调整单行模式下的RecyclerView宽度
            adjustRecyclerViewWidth()
            
            // 只有双人脸模式（faceNum > 1）才需要自动选中第一个人脸
            if (isJustAddedNewFace) {
                // Auto-select needs both a just-added face and faceNum > 1; a null faceNum counts
                // as 0.
                val faceNum = templateDetail?.faceNum ?: 0L
                if (faceNum > 1) {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "=== 单行人脸库设置完成 ===")
    }
    
    /**
     * 设置性别选择区域
     */
    private fun setupGenderSelection(template: SzkjModuleRespAPPVO?) {
        LogUtils.d("TemplateDetailActivity", "=== 开始设置性别选择区域 ===")
        LogUtils.d("TemplateDetailActivity", "layoutGenderSelection visibility: ${binding.layoutGenderSelection.visibility}")
        LogUtils.d("TemplateDetailActivity", "ivMaleAvatarBox: ${binding.ivMaleAvatarBox}")
        LogUtils.d("TemplateDetailActivity", "ivFemaleAvatarBox: ${binding.ivFemaleAvatarBox}")
        
        // 设置左右头像选择
        ClickUtils.setOnClickListener(binding.ivMaleAvatarBox) {
            LogUtils.d("TemplateDetailActivity", "选择左边头像")
            selectSide("left")
        }

        ClickUtils.setOnClickListener(binding.ivFemaleAvatarBox) {
            LogUtils.d("TemplateDetailActivity", "选择右边头像")
            selectSide("right")
        }
        
        
        // 设置相机按钮点击事件（总是设置，无论是否是Solo模式）
        setupCameraButtonClickListener()
        
        // 设置左右头像图片
        template?.faceURL?.let { faceImageUrls ->
            if (faceImageUrls.isNotEmpty()) {
                LogUtils.d("TemplateDetailActivity", "设置左右头像选择URL: $faceImageUrls")
                // faceImageUrls是用逗号分隔的URL，前两个分别对应左右头像
                val urls = faceImageUrls.split(",")
                // With fewer than two entries, leftFaceUrl and rightFaceUrl keep their previous
                // values and no avatar is loaded.
                if (urls.size >= 2) {
                    leftFaceUrl = urls[0] // 保存左边头像URL
                    rightFaceUrl = urls[1] // 保存右边头像URL
                    
                    GlideUtil.load(this, leftFaceUrl, binding.ivMaleAvatar)
                    GlideUtil.load(this, rightFaceUrl, binding.ivFemaleAvatar)
                }
            } else {
                LogUtils.w("TemplateDetailActivity", "人脸图片URL为空")
            }
        } ?: run {
            LogUtils.w("TemplateDetailActivity", "模板数据为空，无法设置左右头像")
        }
        
        // 默认选择左边
        selectSide("left")
    }
}
