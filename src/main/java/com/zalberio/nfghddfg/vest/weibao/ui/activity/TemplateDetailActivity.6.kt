package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 模板详情
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    private var isJustAddedNewFace = false
    private var templateDetail: SzkjModuleRespAPPVO? = null
    /**
     * Consulted only when templateDetail is null. The default of 3 then shows the gender
     * selection.
     */
    private var templateType = 3
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    private var leftFaceUrl = ""
    private var rightFaceUrl = ""

    /**
     * 多图内容设置
     */
    private fun setupMultiImageContent(template: SzkjModuleRespAPPVO?) {
        // 显示多图
        binding.videoPlayer.visibility = View.GONE
        // Visibility is switched before the images are gathered, so the banner is shown even when
        // the template is null.
        binding.bannerGallery.visibility = View.VISIBLE
        binding.ivSingleImage.visibility = View.GONE
        
        val imageList = mutableListOf<String>()
        template?.let {
            LogUtils.d("TemplateDetailActivity", "=== 设置多图内容 ===")
            LogUtils.d("TemplateDetailActivity", "模板类型: ${it.type}, 模块类型: ${it.moduleType}")
            LogUtils.d("TemplateDetailActivity", "子集数量: ${it.moduleList?.size ?: 0}")
            
            // 如果 type=1 且 moduleType=2，说明是集合类型，只显示子集图片
            if (it.type == 1L && it.moduleType == 2L) {
                LogUtils.d("TemplateDetailActivity", "检测到集合类型模板，只显示子集图片")
                it.moduleList?.forEachIndexed { index, item ->
                    LogUtils.d("TemplateDetailActivity", "处理子集[$index]: ${item.name}, ID: ${item.id}")
                    // A collection child contributes at most one image, its url before its cover.
                    // A child with neither is skipped, so the banner can hold fewer images than
                    // moduleList.size.
                    val itemImage = item.url?.takeIf { u -> u.isNotEmpty() } ?: item.cover?.takeIf { c -> c.isNotEmpty() }
                    itemImage?.let { img ->
                        imageList.add(img)
                        LogUtils.d("TemplateDetailActivity", "添加子集图片[$index]: $img")
                    } ?: run {
                        LogUtils.w("TemplateDetailActivity", "子集[$index]没有可用的图片")
                    }
                }
            } else {
                // 非集合类型，使用原有逻辑
                LogUtils.d("TemplateDetailActivity", "非集合类型模板，使用原有逻辑")
                // Outside collections, every non-empty cover and url is added in order: the
                // template's cover, then its url, then each child's cover and url. Nothing is
                // de-duplicated, so a cover equal to its url shows twice.
                it.cover?.takeIf { cover -> cover.isNotEmpty() }?.let { cover -> imageList.add(cover) }
                it.url?.takeIf { url -> url.isNotEmpty() }?.let { url -> imageList.add(url) }
                it.moduleList?.forEach { item ->
                    item.cover?.takeIf { cover -> cover.isNotEmpty() }?.let { cover -> imageList.add(cover) }
                    item.url?.takeIf { url -> url.isNotEmpty() }?.let { url -> imageList.add(url) }
                }
            }
            
            LogUtils.d("TemplateDetailActivity", "最终图片列表数量: ${imageList.size}")
            imageList.forEachIndexed { index, url ->
                LogUtils.d("TemplateDetailActivity", "图片[$index]: $url")
            }
        }
        
        // The banner stays visible even with no images. It simply gets no adapter.
        if (imageList.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "设置多图Banner，图片数量: ${imageList.size}")
            // 显示加载提示
            LoadingDialogUtils.show(this, "正在加载图片...")
            
            val bannerStringAdapter = BannerStringAdapter(imageList) { _, _ -> }
            binding.bannerGallery.setAdapter(bannerStringAdapter)
            binding.bannerGallery.isAutoLoop(true)
            binding.bannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
            binding.bannerGallery.setBannerRound(10f) // 设置圆角
            binding.bannerGallery.start()
            
            // 延迟隐藏加载提示
            binding.bannerGallery.postDelayed({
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
     * 单图内容设置
     */
    private fun setupSingleImageContent(template: SzkjModuleRespAPPVO?) {
        // 显示单图
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE
        
        template?.let {
            // Only a null cover falls back to url. An empty, non-null cover leaves coverUrl empty,
            // so no image is loaded even when url is set.
            val coverUrl = it.cover ?: it.url ?: ""
            if (coverUrl.isNotEmpty()) {
                LogUtils.d("TemplateDetailActivity", "设置单图URL: $coverUrl")
                // 显示加载提示
                LoadingDialogUtils.show(this, "正在加载图片...")
                GlideUtil.load(this, coverUrl, binding.ivSingleImage)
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
     * 设置人脸库
     */
    private fun setupFaceGallery() {
        // 根据模板数据决定显示逻辑
        templateDetail?.let {
            // 检查是否为玩法模板
            if (it.type == 3L) {
                // Type 3 hides the whole face area, whatever faceNum is.
                LogUtils.d("TemplateDetailActivity", "玩法模板，隐藏人脸库")
                binding.layoutFaceGallery.setVisibility(View.GONE)
            } else {
                // 检查 faceNum 字段判断人脸数量
                if ((it.faceNum ?: 0L) > 1L) {
                    // 双人脸或多人脸，显示人脸库和性别选择区域
                    binding.layoutFaceGallery.setVisibility(View.VISIBLE)
                    binding.layoutGenderSelection.setVisibility(View.VISIBLE)
                    setupDualRowFaceGallery()
                    // Only the multi-face branch fetches the face library. The single-face branch
                    // shows whatever faceList already holds.
                    loadFaceLibrary() // 加载真实的人脸库数据
                } else {
                    // 单人脸，显示人脸库但隐藏性别选择
                    binding.layoutFaceGallery.setVisibility(View.VISIBLE)
                    // A null faceNum also lands here, because it counts as 0.
                    binding.layoutGenderSelection.setVisibility(View.GONE)
                    setupSingleRowFaceGallery()
                }
            }
        } ?: run {
            // 没有模板数据时按 templateType 处理
            if (templateType == 3) {
                // 显示人脸库和性别选择区域
                binding.layoutFaceGallery.setVisibility(View.VISIBLE)
                binding.layoutGenderSelection.setVisibility(View.VISIBLE)
                // With no template, no avatars are loaded, but the click listeners are still set
                // and the left side is still selected.
                setupGenderSelection(null)
                setupSingleRowFaceGallery()
            } else {
                // 其他类型显示单行人脸库
                binding.layoutFaceGallery.setVisibility(View.VISIBLE)
                binding.layoutGenderSelection.setVisibility(View.GONE)
                setupSingleRowFaceGallery()
            }
        }
    }

    /**
     * 设置单行人脸库
     */
    private fun setupSingleRowFaceGallery() {
        LogUtils.d("TemplateDetailActivity", "=== 设置单行人脸库（只显示相机按钮） ===")
        
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Each call replaces the adapter with a new, empty one, dropping any earlier list and
        // selection. It is refilled only when faceList already has items.
        binding.rvFaceGallery.adapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            // 人脸库选中回调
            LogUtils.d("TemplateDetailActivity", "人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            setSelectedSideFace(faceId, faceUrl)
        }
        
        // 设置相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 如果有人脸库数据，也可以显示
        if (faceList.isNotEmpty()) {
            // 更新适配器数据
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            
            // 调整RecyclerView宽度
            adjustRecyclerViewWidth()
            
            // 刚添加了新人脸且 faceNum > 1 时自动选中第一个人脸
            if (isJustAddedNewFace) {
                // Auto-selection needs both a freshly added face and faceNum above 1. A null
                // faceNum counts as 0.
                if ((templateDetail?.faceNum ?: 0L) > 1L) {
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
        
        // 设置左右头像选择点击监听
        ClickUtils.setOnClickListener(binding.ivMaleAvatarBox) {
            LogUtils.d("TemplateDetailActivity", "选择左边头像")
            // The left side is also selected once when setup finishes, so it is the default
            // choice.
            selectSide("left")
        }
        
        ClickUtils.setOnClickListener(binding.ivFemaleAvatarBox) {
            LogUtils.d("TemplateDetailActivity", "选择右边头像")
            selectSide("right")
        }
        
        // 设置相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 根据模板的 faceURL 设置左右头像
        template?.let {
            it.faceURL?.let { faceUrl ->
                if (faceUrl.isNotEmpty()) {
                    LogUtils.d("TemplateDetailActivity", "设置左右头像选择URL: $faceUrl")
                    // faceURL 按逗号分隔为左右头像URL
                    val urls = faceUrl.split(",")
                    // Two or more parts are needed. For "a,b,c", left gets "a", right gets "b" and
                    // "c" is ignored. With fewer parts, both avatars and the stored URLs keep
                    // their previous values.
                    if (urls.size >= 2) {
                        leftFaceUrl = urls[0]
                        rightFaceUrl = urls[1]
                        GlideUtil.load(this, leftFaceUrl, binding.ivMaleAvatar)
                        GlideUtil.load(this, rightFaceUrl, binding.ivFemaleAvatar)
                    }
                } else {
                    LogUtils.w("TemplateDetailActivity", "人脸图片URL为空")
                }
            }
        } ?: run {
            LogUtils.w("TemplateDetailActivity", "模板数据为空，无法设置左右头像")
        }
        
        // 默认选择左边
        selectSide("left")
    }

}
