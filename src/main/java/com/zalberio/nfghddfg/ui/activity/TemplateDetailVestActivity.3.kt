package com.zalberio.nfghddfg.ui.activity

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {
    
    internal var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateId: String = ""

    
    // 使用 Repository 处理所有数据请求
    private val publicRepository = PublicRepository()


    private var faceList: MutableList<SzkjUserImgRespAPPVO> = mutableListOf()
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""

    internal var selectedSide: String = "left" // 当前选中的一侧
    private var isJustAddedNewFace: Boolean = false // 标记是否刚添加了新人脸
    /**
     * Only type 1 combined with moduleType 2 counts as multi-image. A null type or moduleType is
     * read as 1, so a template missing both fields is treated as single-image. Any exception also
     * yields false.
     */
    private fun hasMultiImageContent(template: SzkjModuleRespAPPVO): Boolean {
        return try {
            val moduleTypeValue = template.type ?: 1L
            val moduleTypeValue2 = template.moduleType ?: 1L

            when (moduleTypeValue) {
                1L -> {
                    when (moduleTypeValue2) {
                        2L -> {
                            LogUtils.d("TemplateDetailVestActivity", "模板类型为多图模板(moduleType=2)，返回true")
                            true
                        }
                        1L -> {
                            LogUtils.d("TemplateDetailVestActivity", "模板类型为单图模板(moduleType=1)，返回false")
                            false
                        }
                        else -> {
                            LogUtils.d("TemplateDetailVestActivity", "未知的moduleType: ${moduleTypeValue2}，按单图处理")
                            false
                        }
                    }
                }
                2L -> {
                    LogUtils.d("TemplateDetailVestActivity", "模板类型为视频模板(type=2)，返回false")
                    false
                }
                3L -> {
                    LogUtils.d("TemplateDetailVestActivity", "模板类型为玩法模板(type=3)，返回false")
                    false
                }
                else -> {
                    LogUtils.d("TemplateDetailVestActivity", "未知的模板类型(type): ${moduleTypeValue}，按单图处理")
                    false
                }
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "检查多图内容失败: ${e.message}")
            false
        }
    }

    private fun setupContent() {
        templateDetail?.let { template ->
            LogUtils.d("TemplateDetailVestActivity", "=== 根据API数据设置内容 ===")
            LogUtils.d("TemplateDetailVestActivity", "模板能力类型(type): ${template.type}")
            LogUtils.d("TemplateDetailVestActivity", "模板类型(moduleType): ${template.moduleType}")
            
            // The order of checks matters: a template that has video content is set up as video
            // even if it would also pass the multi-image check.
            when {
                hasVideoContent(template) -> {
                    LogUtils.d("TemplateDetailVestActivity", "检测到视频内容，优先设置视频内容")
                    setupVideoTemplate(template)
                }
                hasMultiImageContent(template) -> {
                    LogUtils.d("TemplateDetailVestActivity", "检测到多图内容，设置多图内容")
                    setupMultiImageTemplate(template)
                }
                else -> {
                    LogUtils.d("TemplateDetailVestActivity", "没有视频和多图内容，设置单图封面内容")
                    setupSingleImageTemplate(template)
                }
            }
            
            LogUtils.d("TemplateDetailVestActivity", "=== 内容设置完成 ===")
            Unit
        } ?: run {
            LogUtils.w("TemplateDetailVestActivity", "模板详情数据为空，无法设置内容")
        }
        updateStartButtonState()
    }

    private fun setupFaceGallery(template: SzkjModuleRespAPPVO) {
        // A null faceNum is read as 0, which hides both the gallery and the side selection.
        val faceNum = template.faceNum ?: 0L
        
        // 玩法模板不需要人脸
        if (template.type == 3L || faceNum <= 0L) {
            binding.layoutFaceGallery.visibility = View.GONE
            binding.layoutGenderSelection.visibility = View.GONE
            return
        }
        
        // With two or more faces the user picks a left or right side instead, so the face library
        // is only loaded here for exactly one face.
        if (faceNum > 1L) {
            // 多人脸上传：显示左右侧选择
            binding.layoutFaceGallery.visibility = View.GONE
            binding.layoutGenderSelection.visibility = View.VISIBLE
        } else {
            // 单人脸上传：显示选人界面
            binding.layoutFaceGallery.visibility = View.VISIBLE
            binding.layoutGenderSelection.visibility = View.GONE
            loadFaceLibrary()
        }
    }

    private fun loadFaceLibrary() {
        val templateDetail = this.templateDetail
        
        // 玩法模板不需要人脸，跳过加载
        if (templateDetail?.type == 3L) {
            LogUtils.d("TemplateDetailVestActivity", "玩法模板，跳过人脸库加载")
            binding.layoutFaceGallery.visibility = View.GONE
            return
        }
        
        LogUtils.d("TemplateDetailVestActivity", "开始加载人脸库数据")

        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // faceList is cleared before data is checked, so a null or empty response leaves
                // an empty list rather than the previous faces.
                faceList.clear()
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                }
                LogUtils.d("TemplateDetailVestActivity", "人脸库数据加载成功，数量: ${faceList.size}")
                
                // 检查人脸库是否有内容并设置UI
                checkFaceLibraryStatusAndSetup()
                
                // 如果刚添加了新人脸且是双人脸模式，尝试自动填充到选中格子
                LogUtils.d("TemplateDetailVestActivity", "=== 检查自动填充条件（loadFaceLibrary） ===")
                LogUtils.d("TemplateDetailVestActivity", "isJustAddedNewFace: $isJustAddedNewFace")
                LogUtils.d("TemplateDetailVestActivity", "faceNum: ${this@TemplateDetailVestActivity.templateDetail?.faceNum}")
                
                val shouldAutoFill = isJustAddedNewFace && (this@TemplateDetailVestActivity.templateDetail?.faceNum ?: 0L) > 1L
                LogUtils.d("TemplateDetailVestActivity", "条件判断: $shouldAutoFill")
                
                // This is the same condition as shouldAutoFill. Returning here skips the closing
                // log line below, which is why that log also appears inside this branch.
                if (isJustAddedNewFace && (this@TemplateDetailVestActivity.templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailVestActivity", "检测到刚添加了新人脸，尝试自动填充到选中格子")
                    autoFillLatestFaceToSelectedSide()
                    LogUtils.d("TemplateDetailVestActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                    return
                } else {
                    LogUtils.d("TemplateDetailVestActivity", "不需要自动填充: isJustAddedNewFace=$isJustAddedNewFace, faceNum=${this@TemplateDetailVestActivity.templateDetail?.faceNum}")
                }
                LogUtils.d("TemplateDetailVestActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailVestActivity", "获取人脸库列表失败: $errorMsg")
                // 即使加载失败，也要根据人脸库状态设置UI
                checkFaceLibraryStatusAndSetup()
            }
        })
    }

    private fun setupFaceGalleryRecyclerView() {
        LogUtils.d("TemplateDetailVestActivity", "设置人脸库RecyclerView")

        // 设置水平滚动布局
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvFaceGallery.layoutManager = layoutManager

        // 设置适配器
        val adapter = FaceGalleryAdapter(faceList.toMutableList()) { face ->
            onFaceSelected(face)
        }
        binding.rvFaceGallery.adapter = adapter

        // 设置拍照按钮点击事件
        setupCameraButtonClickListener()

        // 调整RecyclerView宽度并设置拍照按钮
        adjustRecyclerViewWidth()

        // 根据人脸数量决定是否自动选中第一个人脸
        if (faceList.isNotEmpty()) {
            val templateDetail = this.templateDetail
            val faceNum = templateDetail?.faceNum ?: 0L

            // A null faceNum counts as 0 and takes the single-face path. In that case the first
            // face is always auto-selected.
            if (faceNum <= 1L) {
                // 单人脸模式：自动选中第一个人脸
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式，自动选中第一个人脸")
                autoSelectFirstFace()
            } else {
                // 双人脸模式：不自动选中，但如果是刚添加了新人脸，自动选中第一个
                if (isJustAddedNewFace) {
                    LogUtils.d("TemplateDetailVestActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailVestActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            }
        }
    }

    private fun onFaceSelected(face: SzkjUserImgRespAPPVO) {
        LogUtils.d("TemplateDetailVestActivity", "用户选择了人脸: $face")

        // A null id or url becomes an empty string rather than keeping the previous selection.
        selectedFaceId = face.id?.toString() ?: ""
        selectedFaceUrl = face.url ?: ""

        LogUtils.d("TemplateDetailVestActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailVestActivity", "选中的人脸URL: $selectedFaceUrl")

        // 更新选中状态
        updateFaceSelectionUI()

        // 如果有选中的侧，设置人脸图片
        if (selectedSide.isNotEmpty()) {
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }

        updateStartButtonState()
    }

    private fun setupPointsDisplay(template: SzkjModuleRespAPPVO) {
        val points = template.points ?: 0L
        val isFree = template.isFree

        // 如果是免费模板或积分为0，隐藏积分显示
        if (points <= 0L || isFree) {
            binding.layoutPoints.visibility = View.GONE
        } else {
            binding.layoutPoints.visibility = View.VISIBLE
            binding.tvPoints.text = points.toString()
        }
    }

    internal fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(R.mipmap.icon_collect)
        } else {
            imageView.setImageResource(R.mipmap.icon_collect_un)
        }
    }

    private fun toggleFavorite() {
        // A templateId that does not parse as a number makes the toggle do nothing, with no toast
        // shown.
        val templateIdLong = templateId.toLongOrNull() ?: return
        // A null isSelected counts as not favorited, so the tap adds a favorite.
        val isCurrentlyFavorite = templateDetail?.isSelected == true

        if (isCurrentlyFavorite) {
            // 取消收藏
            publicRepository.removeFavorite(templateIdLong, object : BaseRepository.OnResponseListener<Int> {
                override fun onSuccess(data: Int?) {
                    // The local flag and icon change only after the server call succeeds. If
                    // templateDetail is null by then, the icon and toast are skipped as well.
                    templateDetail?.apply {
                        setSelect(0L)
                        updateFavoriteIcon(binding.ivFavorite, false)
                        ToastUtil.show(this@TemplateDetailVestActivity, "已取消收藏")
                    }
                }

                override fun onError(code: Int, errorMsg: String?) {
                    ToastUtil.show(this@TemplateDetailVestActivity, "操作失败，请稍后重试")
                }
            })
        } else {
            // 添加收藏
            publicRepository.addFavorite(templateIdLong, object : BaseRepository.OnResponseListener<Int> {
                override fun onSuccess(data: Int?) {
                    templateDetail?.apply {
                        setSelect(1L)
                        updateFavoriteIcon(binding.ivFavorite, true)
                        ToastUtil.show(this@TemplateDetailVestActivity, "收藏成功")
                    }
                }

                override fun onError(code: Int, errorMsg: String?) {
                    ToastUtil.show(this@TemplateDetailVestActivity, "操作失败，请稍后重试")
                }
            })
        }
    }

}
