package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {

    // 数据管理
    private val publicRepository = PublicRepository()
    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""  // 选中的头像URL
    private var selectedSide: String = "left"
    // 标记是否刚添加了新人脸
    private var isJustAddedNewFace: Boolean = false

    private fun hasVideoContent(templateDetail: SzkjModuleRespAPPVO): Boolean {
        return try {
            // 检查主视频URL
            val hasMainVideo = !templateDetail.url.isNullOrEmpty() &&
                    (templateDetail.url!!.contains(".mp4", ignoreCase = true) ||
                            templateDetail.url!!.contains(".webm", ignoreCase = true) ||
                            templateDetail.url!!.contains(".avi", ignoreCase = true) ||
                            templateDetail.url!!.contains(".mov", ignoreCase = true) ||
                            templateDetail.url!!.contains(".mkv", ignoreCase = true))

            // 检查子模块中的视频（处理可能的空指针）
            val hasSubModuleVideo = templateDetail.moduleList?.any { module ->
                !module.url.isNullOrEmpty() &&
                        (module.url!!.contains(".mp4", ignoreCase = true) ||
                                module.url!!.contains(".webm", ignoreCase = true) ||
                                module.url!!.contains(".avi", ignoreCase = true) ||
                                module.url!!.contains(".mov", ignoreCase = true) ||
                                module.url!!.contains(".mkv", ignoreCase = true))
            } ?: false

            val result = hasMainVideo || hasSubModuleVideo

            LogUtils.d("TemplateDetailVestActivity", "视频内容检查: 主视频=$hasMainVideo, 子模块视频=$hasSubModuleVideo, 总计=$result")
            result
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "检查视频内容失败: ${e.message}")
            false
        }
    }

    /**
     * 检查是否有多图内容
     */
    private fun hasMultiImageContent(templateDetail: SzkjModuleRespAPPVO): Boolean {
        return try {
            // 使用type字段来判断模板能力类型
            val templateType = templateDetail.type ?: 1L
            val moduleType = templateDetail.moduleType ?: 1L

            // Only type 1 with moduleType 2 yields true; every other combination, known or
            // unknown, is single-image.
            when (templateType) {
                1L -> { // 图片模板
                    when (moduleType) {
                        2L -> {
                            LogUtils.d("TemplateDetailVestActivity", "模板类型为多图模板(moduleType=2)，返回true")
                            true
                        }
                        1L -> {
                            LogUtils.d("TemplateDetailVestActivity", "模板类型为单图模板(moduleType=1)，返回false")
                            false
                        }
                        else -> {
                            LogUtils.d("TemplateDetailVestActivity", "未知的moduleType: $moduleType，按单图处理")
                            false
                        }
                    }
                }
                2L -> { // 视频模板
                    LogUtils.d("TemplateDetailVestActivity", "模板类型为视频模板(type=2)，返回false")
                    false
                }
                3L -> { // 玩法模板
                    LogUtils.d("TemplateDetailVestActivity", "模板类型为玩法模板(type=3)，返回false")
                    false
                }
                else -> {
                    LogUtils.d("TemplateDetailVestActivity", "未知的模板类型(type): $templateType，按单图处理")
                    false
                }
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "检查多图内容失败: ${e.message}")
            false
        }
    }

    /**
     * 根据API数据动态设置不同类型的展示内容
     */
    private fun setupContent() {
        templateDetail?.let { template ->
            LogUtils.d("TemplateDetailVestActivity", "=== 根据API数据设置内容 ===")

            // 打印关键字段用于调试
            LogUtils.d("TemplateDetailVestActivity", "模板能力类型(type): ${template.type}")
            LogUtils.d("TemplateDetailVestActivity", "模板类型(moduleType): ${template.moduleType}")

            when {
                // Video is checked before multi-image, so a multi-image template whose main or
                // sub-module URL looks like a video still gets the video layout.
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
        } ?: run {
            LogUtils.w("TemplateDetailVestActivity", "模板详情数据为空，无法设置内容")
        }

        // 更新开始按钮状态
        updateStartButtonState()
    }

    /**
     * 设置人脸库相关内容
     * 规则：faceNum > 1显示双人脸，faceNum = 1显示单人脸，faceNum <= 0不显示人脸区域
     * 玩法模板（type = 3）不显示人脸库和性别选择
     */
    private fun setupFaceGallery(template: SzkjModuleRespAPPVO) {
        // A missing faceNum counts as 0, which hides both the face gallery and the gender
        // selection.
        val faceNum = template.faceNum ?: 0L

        // type = 3 表示玩法模板，不显示人脸库和性别选择
        if (template.type == 3L) {
            binding.layoutFaceGallery.visibility = View.GONE
            binding.layoutGenderSelection.visibility = View.GONE
            return
        }

        when {
            faceNum <= 0L -> {
                binding.layoutFaceGallery.visibility = View.GONE
                binding.layoutGenderSelection.visibility = View.GONE
            }
            // Templates with more than one face show gender selection instead of the gallery, and
            // only faceNum == 1 loads the face library.
            faceNum > 1L -> {
                binding.layoutFaceGallery.visibility = View.GONE
                binding.layoutGenderSelection.visibility = View.VISIBLE
            }
            else -> {
                binding.layoutFaceGallery.visibility = View.VISIBLE
                binding.layoutGenderSelection.visibility = View.GONE
                loadFaceLibrary()
            }
        }
    }

    /**
     * 加载人脸库数据
     */
    private fun loadFaceLibrary() {
        // 检查是否是玩法模板，如果是则不显示人脸库
        templateDetail?.let { template ->
            if (template.type == 3L) {
                LogUtils.d("TemplateDetailVestActivity", "玩法模板，跳过人脸库加载")
                binding.layoutFaceGallery.visibility = View.GONE
                // This returns from loadFaceLibrary itself, not just from the let block, so no
                // request is sent. A null templateDetail skips this check and loads anyway.
                return
            }
        }

        LogUtils.d("TemplateDetailVestActivity", "开始加载人脸库数据")

        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // 更新人脸库数据
                faceList.clear()
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                }
                LogUtils.d("TemplateDetailVestActivity", "人脸库数据加载成功，数量: ${faceList.size}")

                // 检查人脸库状态并设置
                checkFaceLibraryStatusAndSetup()

                // 在人脸库加载完成后，检查是否需要自动填充
                LogUtils.d("TemplateDetailVestActivity", "=== 检查自动填充条件（loadFaceLibrary） ===")
                LogUtils.d("TemplateDetailVestActivity", "isJustAddedNewFace: $isJustAddedNewFace")
                LogUtils.d("TemplateDetailVestActivity", "faceNum: ${templateDetail?.faceNum}")

                // 只有刚添加新人脸且为双人脸模板时才自动填充
                val shouldAutoFill = isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L
                LogUtils.d("TemplateDetailVestActivity", "条件判断: $shouldAutoFill")

                // Auto-fill needs both a newly added face and faceNum > 1. A missing faceNum
                // counts as 0 and never qualifies.
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailVestActivity", "检测到刚添加了新人脸，尝试自动填充到选中格子")
                    autoFillLatestFaceToSelectedSide()
                    LogUtils.d("TemplateDetailVestActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                } else {
                    LogUtils.d("TemplateDetailVestActivity", "不需要自动填充: isJustAddedNewFace=$isJustAddedNewFace, faceNum=${templateDetail?.faceNum}")
                    LogUtils.d("TemplateDetailVestActivity", "=== 自动填充检查完成（loadFaceLibrary） ===")
                }
            }

            // On error faceList is not cleared, so the status check sees whatever the last
            // successful load left.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailVestActivity", "获取人脸库列表失败: $errorMsg")
                // 即使加载失败，也要检查状态
                checkFaceLibraryStatusAndSetup()
            }
        })
    }

    /**
     * 设置人脸库RecyclerView
     */
    private fun setupFaceGalleryRecyclerView() {
        LogUtils.d("TemplateDetailVestActivity", "设置人脸库RecyclerView")

        // 设置水平布局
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

        // 选中第一个人脸
        if (faceList.isNotEmpty()) {
            // 检查模板类型：单人脸模板自动选中，双人脸模板只有刚添加新人脸时才自动选中
            val faceNum = templateDetail?.faceNum ?: 0L
            // A missing faceNum counts as 0 and goes down the single-face path, which auto-selects
            // the first face.
            if (faceNum <= 1) {
                // 单人脸模板：自动选中第一个人脸
                LogUtils.d("TemplateDetailVestActivity", "单人脸模式，自动选中第一个人脸")
                autoSelectFirstFace()
            } else {
                // 双人脸模板：只有刚添加新人脸时才自动选中第一个
                if (isJustAddedNewFace) {
                    LogUtils.d("TemplateDetailVestActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailVestActivity", "双人脸模式，不自动选中，等待用户手动选择")
                    // 不自动选中，让用户手动选择
                }
            }
        }
    }

    /**
     * 人脸被选中
     */
    private fun onFaceSelected(face: SzkjUserImgRespAPPVO) {
        LogUtils.d("TemplateDetailVestActivity", "用户选择了人脸: $face")

        // 1. 更新选中人脸数据
        selectedFaceId = face.id?.toString() ?: ""
        selectedFaceUrl = face.url ?: ""
        LogUtils.d("TemplateDetailVestActivity", "选中的人脸ID: $selectedFaceId")
        LogUtils.d("TemplateDetailVestActivity", "选中的人脸URL: $selectedFaceUrl")

        // 2. 更新选中状态UI
        updateFaceSelectionUI()

        // 3. 如果当前有选中的格子，将选中的人脸数据填入到该格子中
        if (selectedSide.isNotEmpty()) {
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }

        // 4. 更新开始按钮状态
        updateStartButtonState()
    }

    private fun setupPointsDisplay(template: SzkjModuleRespAPPVO) {
        // Points are shown only when they are positive and the template is not free. Missing
        // points count as 0 and hide the block.
        val hasPoints = (template.points ?: 0L) > 0L && !template.isFree
        if (hasPoints) {
            binding.layoutPoints.visibility = View.VISIBLE
            binding.tvPoints.text = "${template.points}"
        } else {
            binding.layoutPoints.visibility = View.GONE
        }
    }

    private fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(com.zalberio.nfghddfg.R.mipmap.icon_collect)
        } else {
            imageView.setImageResource(com.zalberio.nfghddfg.R.mipmap.icon_collect_un)
        }
    }

}
