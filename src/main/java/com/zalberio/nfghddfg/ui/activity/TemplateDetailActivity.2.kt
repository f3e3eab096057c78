package com.zalberio.nfghddfg.ui.activity

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest._base.VestConfig

/**
 * Shows one template with its preview, face gallery, points and start button, and tracks which
 * face is picked for which side.
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    
    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateId: String = ""
    private val publicRepository = PublicRepository()
    private var faceList: MutableList<SzkjUserImgRespAPPVO> = ArrayList()
    /**
     * Read after the face library reloads to decide whether the newest face is auto-selected or
     * auto-filled.
     */
    private var isJustAddedNewFace = false // 标记是否刚添加了新人脸
    
    private var selectedFaceId: String = "" // 当前选中的人脸ID
    private var selectedFaceUrl: String = "" // 当前选中的人脸URL
    
    // 双人头模式相关变量
    private var selectedSide: String = "left" // 当前正在设置的侧边："left"左边, "right"右边
    
    private fun setupSingleImageTemplate(template: SzkjModuleRespAPPVO) {
        // 隐藏视频和轮播图，显示单图
        binding.videoPlayer.visibility = View.GONE
        binding.bannerGallery.visibility = View.GONE
        binding.ivSingleImage.visibility = View.VISIBLE
        
        // 设置图片
        val imageUrl = template.cover ?: template.url ?: ""
        // cover wins over url. With neither, nothing is loaded and the image view keeps whatever
        // it already showed.
        if (imageUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "设置单图URL: $imageUrl")
            GlideUtil.load(this, imageUrl, binding.ivSingleImage)
        } else {
            LogUtils.d("TemplateDetailActivity", "单图模板没有可用的图片")
        }
        
        // 检查是否需要显示性别选择
        val faceCount = template.faceNum ?: 0L
        LogUtils.d("TemplateDetailActivity", "人脸数量: $faceCount")
        
        // Gender selection is only for templates with more than one face; a null faceNum counts as
        // 0.
        if (faceCount > 1) {
            LogUtils.d("TemplateDetailActivity", "显示性别选择区域（人脸数量: $faceCount）")
            binding.layoutGenderSelection.visibility = View.VISIBLE
            setupGenderSelection(template)
        } else {
            LogUtils.d("TemplateDetailActivity", "隐藏性别选择区域（人脸数量: $faceCount）")
            binding.layoutGenderSelection.visibility = View.GONE
        }
    }
    
    private fun setupFaceGallery(template: SzkjModuleRespAPPVO) {
        LogUtils.d("TemplateDetailActivity", "设置人脸库，人脸数量: ${template.faceNum}")
        
        // 玩法模板(type=3)或人脸数量为0时，不显示人脸库
        if (template.type == 3L || template.faceNum == 0L) {
            LogUtils.d("TemplateDetailActivity", "玩法模板，隐藏人脸库")
            binding.layoutFaceGallery.visibility = View.GONE
            return
        }
        
        // 显示人脸库区域
        binding.layoutFaceGallery.visibility = View.VISIBLE
        
        // A null faceNum passes the zero check above, so the gallery is shown, but it counts as 0
        // here and only the single-row camera layout is set up.
        if ((template.faceNum ?: 0L) > 0) {
            // 有人脸数据时，先加载人脸库
            loadFaceLibrary()
        } else {
            // 没有人脸数据时，直接设置RecyclerView显示相机按钮
            LogUtils.d("TemplateDetailActivity", "没有人脸数据，只显示相机按钮")
        setupSingleRowFaceGallery()
        }
    }
    
    private fun loadFaceLibrary() {
        // 玩法模板(type=3)跳过人脸库加载
        if (templateDetail?.type == 3L) {
            // The type 3 check is repeated here so this method hides the gallery for that type no
            // matter who calls it.
            LogUtils.d("TemplateDetailActivity", "玩法模板，跳过人脸库加载")
            binding.layoutFaceGallery.visibility = View.GONE
            return
        }
        
        LogUtils.d("TemplateDetailActivity", "开始加载人脸库数据")
        
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>?> {
                override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                    // 先清空并添加新数据
                    faceList.clear()
                    // The list is cleared first, so a null or empty response leaves it empty
                    // rather than holding stale faces.
                    if (!data.isNullOrEmpty()) {
                        faceList.addAll(data)
                    }
                    
                    LogUtils.d("TemplateDetailActivity", "人脸库数据加载成功，数量: ${faceList.size}")
                    
                    // 更新人脸库状态
                    checkFaceLibraryStatusAndSetup()
                    
                    // 检查是否需要自动填充（刚添加了新人脸且当前人脸数>1时，自动填充到选中的格子）
                        LogUtils.d("TemplateDetailActivity", "=== 检查自动填充条件（loadFaceLibrary） ===")
                        LogUtils.d("TemplateDetailActivity", "isJustAddedNewFace: $isJustAddedNewFace")
                        LogUtils.d("TemplateDetailActivity", "faceNum: ${templateDetail?.faceNum}")
                        // Auto-fill needs both a freshly added face and a multi-face template; a
                        // null faceNum counts as 0 and never auto-fills.
                        val shouldAutoFill = isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1
                        LogUtils.d("TemplateDetailActivity", "条件判断: $shouldAutoFill")
                        
                        if (shouldAutoFill) {
                            LogUtils.d("TemplateDetailActivity", "检测到刚添加了新人脸，尝试自动填充到选中格子")
                            // 调用自动填充方法
                            autoFillLatestFaceToSelectedSide()
                    LogUtils.d("TemplateDetailActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                            // Returns after auto-fill, so the "not needed" branch and the trailing
                            // log are skipped.
                            return
                        } else {
                            LogUtils.d("TemplateDetailActivity", "不需要自动填充: isJustAddedNewFace=$isJustAddedNewFace, faceNum=${templateDetail?.faceNum}")
                        }
                        LogUtils.d("TemplateDetailActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                    }
                
                override fun onError(code: Int, errorMsg: String) {
                    // faceList is not cleared on error, so setup runs with whatever the last
                    // successful load left in it.
                    LogUtils.e("TemplateDetailActivity", "获取人脸库列表失败: $errorMsg")
                    // 即使加载失败，也要检查人脸库状态
                    checkFaceLibraryStatusAndSetup()
                }
            })
    }
    
    
    private fun setupFaceGalleryRecyclerView() {
        LogUtils.d("TemplateDetailActivity", "设置人脸库RecyclerView")
        
        // 使用横向列表布局
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // toMutableList hands the adapter its own copy, so later changes to faceList reach the
        // list only when a new adapter is built.
        val adapter = FaceGalleryAdapter(faceList.toMutableList()) { selectedFace ->
            onFaceSelected(selectedFace)
        }
        binding.rvFaceGallery.adapter = adapter
        
        // 设置相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 调整RecyclerView的宽度，确保不会遮住相机按钮
        adjustRecyclerViewWidth()
        
        // 根据人脸数量决定是否自动选中
        if (faceList.isNotEmpty()) {
            val template = templateDetail
            val faceCount = template?.faceNum ?: 0L
            
            // A null or zero faceNum also takes the single-face path, so the first face is always
            // picked.
            if (faceCount <= 1) {
                // 单人脸模式：总是自动选中第一个人脸
                LogUtils.d("TemplateDetailActivity", "单人脸模式，自动选中第一个人脸")
                autoSelectFirstFace()
                } else {
                    // 双人脸模式：只有在刚添加了新人脸时才自动选中第一个人脸
                    if (isJustAddedNewFace) {
                        LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                        autoSelectFirstFace()
                    } else {
                        LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            }
        }
    }
    
    private fun onFaceSelected(face: SzkjUserImgRespAPPVO) {
        LogUtils.d("TemplateDetailActivity", "用户选择了人脸: $face")
        // A missing id or url is stored as an empty string, not null.
        selectedFaceId = face.id?.toString() ?: ""
        selectedFaceUrl = face.url ?: ""
        LogUtils.d("TemplateDetailActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailActivity", "选中的人脸URL: $selectedFaceUrl")
        
        // 更新人脸库选中状态
        updateFaceSelectionUI()
        
        // 有选中的格子时，把人脸设置到该格子
        if (selectedSide.isNotEmpty()) {
            // selectedSide starts as "left", so a pick is also written to a side unless the side
            // has been emptied.
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }
        
        updateStartButtonState()
    }
    
    private fun setupPointsDisplay(template: SzkjModuleRespAPPVO) {
        val points = template.points ?: 0L
        val adType = PayPopManager.getInstance().getViewType()
        
        // 设置积分显示
        if (points > 0) {
            binding.layoutPoints.visibility = View.VISIBLE
            binding.tvPoints.text = points.toString()
        } else {
            binding.layoutPoints.visibility = View.GONE
        }
        
        // 根据 adType 和渠道判断按钮文字
        if (adType == 0 && ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
            // 华为渠道且ADType为0：显示"看广告免费制作"
            binding.tvStartCreate.text = "看广告免费制作"
        } else {
            // 其他情况显示"立即制作"
            binding.tvStartCreate.text = "立即制作"
        }
    }
    
    
    private fun setupCameraButtonClickListener() {
        // 设置相机按钮点击事件
        ClickUtils.setOnClickListener(binding.ivCamera) { _ ->
            // 埋点：进入人脸库-相机
            UmengEventTracker.trackProcessClick(this, "camera", templateId)
            openCarmeDialog()
        }
    }
    
    
    /**
     * Measures in two posted passes. The first pass waits for layout to read the camera and
     * container widths and sets WRAP_CONTENT. The second pass reads the width after that relayout.
     * For example, linearWidth 1000 and camera 100 give totalNeededWidth 128; a 950-wide list then
     * gets 1000 - 128 = 872.
     */
    private fun adjustRecyclerViewWidth() {
        // 在RecyclerView布局完成后调整宽度
        binding.rvFaceGallery.post {
            try {
                // 获取相机按钮的实际宽度
                val cameraWidth = binding.ivCamera.width
                
                // 获取人脸库区域的可用宽度
                val linearWidth = binding.layoutFaceGallery.width
                
                // 获取RecyclerView的布局参数
                val layoutParams = binding.rvFaceGallery.layoutParams
                
                // 设置RecyclerView的宽度为WRAP_CONTENT，让它根据内容自动调整
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.rvFaceGallery.layoutParams = layoutParams
                
                // 延迟再次调整，确保布局稳定
                binding.rvFaceGallery.post {
                    try {
                        // 获取RecyclerView调整后的实际宽度
                        val adjustedRecyclerWidth = binding.rvFaceGallery.width
                        
                        // 计算总需要的空间：相机按钮宽度 + 边距
                        val totalNeededWidth = cameraWidth + 4 + 24 // 4是gap，24是总边距
                        
                        // 如果调整后的总宽度超过LinearLayout的可用宽度，则限制RecyclerView宽度
                        if (adjustedRecyclerWidth + totalNeededWidth > linearWidth) {
                            val availableRecyclerWidth = linearWidth - totalNeededWidth
                            // When the camera and gaps alone fill the container, the width is left
                            // as WRAP_CONTENT.
                            if (availableRecyclerWidth > 0) {
                                layoutParams.width = availableRecyclerWidth
                                binding.rvFaceGallery.layoutParams = layoutParams
                            }
                        } else {
                            // 如果还有空间，再次检查是否需要进一步限制宽度
                            // 如果RecyclerView的宽度超过了可用空间，需要限制
                            val availableWidth = linearWidth - totalNeededWidth
                            if (availableWidth > 0 && availableWidth < adjustedRecyclerWidth) {
                                layoutParams.width = availableWidth
                                binding.rvFaceGallery.layoutParams = layoutParams
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e("TemplateDetailActivity", "调整RecyclerView宽度时出错: ${e.message}")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailActivity", "调整RecyclerView宽度时出错: ${e.message}")
            }
        }
    }
    
    private fun updateFaceSelectionUI() {
        // 更新FaceGalleryAdapter的选中状态
        val faceGalleryAdapter = binding.rvFaceGallery.adapter as? FaceGalleryAdapter
        // Both casts use as?, so only the adapter type actually installed takes the selection and
        // the other call does nothing.
        faceGalleryAdapter?.updateSelection(selectedFaceId)
        
        // 更新FaceAdapter的选中状态
        val faceAdapter = binding.rvFaceGallery.adapter as? FaceAdapter
        faceAdapter?.updateSelection(selectedFaceId)
    }
    
}
