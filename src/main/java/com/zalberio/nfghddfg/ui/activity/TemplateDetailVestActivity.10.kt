package com.zalberio.nfghddfg.ui.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {
    private var templateDetail: SzkjModuleRespAPPVO? = null

    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    /**
     * Only the exact value "left" selects the left avatar; anything else is handled as right.
     */
    private var selectedSide = "left" // left 或 right
    private var isJustAddedNewFace = false // 标记是否刚添加了新人脸
    /**
     * An empty string means no face has been chosen for this side yet; selectSide shows the hint
     * in that case.
     */
    private var leftFaceId = "" // 左边头像选择的人脸ID
    private var rightFaceId = "" // 右边头像选择的人脸ID

    private var leftFaceUrl = "" // 左边头像选择的人脸URL
    private var rightFaceUrl = "" // 右边头像选择的人脸URL

    /**
     * 设置单人脸模式
     */
    private fun setupSingleFaceMode() {
        LogUtils.d(TAG, "=== 设置单人脸模式 ===")
        
        if (faceList.isNotEmpty()) {
            // 人脸库有数据
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 检查是否有现有的Adapter
            val currentAdapter = binding.rvFaceGallery.adapter
            
            // A FaceAdapter already being attached means an earlier setup ran, so only the data is
            // swapped and the adapter instance is kept.
            if (currentAdapter is FaceAdapter) {
                // 如果已经有了FaceAdapter（左右头像模式），更新数据
                currentAdapter.updateFaceList(faceList)
                LogUtils.d(TAG, "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 左右头像选择模式：只有在刚添加新人脸时才自动选中第一个人脸
                if (isJustAddedNewFace) {
                    // 检查faceNum，只有双人脸模式（faceNum > 1）才自动选中
                    val faceNum = templateDetail?.faceNum ?: 0L
                    // With faceNum missing (0) or 1, nothing is auto-selected here even after a
                    // new face was added; only faceNum of 2 or more qualifies.
                    if (faceNum > 1L) {
                        LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                        autoSelectFirstFace()
                    } else {
                        LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                    }
                } else {
                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 单行布局模式：使用FaceAdapter
                setupFaceGalleryRecyclerView()
                
                // 对于单个人脸模式，在setupFaceGalleryRecyclerView完成后自动选中第一个人脸
                if (faceList.isNotEmpty()) {
                    // 检查faceNum，只有单人脸模式才自动选中（faceNum <= 1）
                    val faceNum = templateDetail?.faceNum ?: 0L
                    // A missing template or faceNum counts as 0, so it falls into this single-face
                    // branch and auto-selects.
                    if (faceNum <= 1L) {
                        LogUtils.d(TAG, "单人脸模式设置完成，自动选中第一个人脸")
                        // Deferred to a later UI pass instead of running inline as at 50, because
                        // here the gallery was only just set up by setupFaceGalleryRecyclerView.
                        binding.rvFaceGallery.post {
                            autoSelectFirstFace()
                        }
                    }
                }
            }
        } else {
            // 人脸库为空，只显示相机按钮（单行布局，更新视图）
            LogUtils.d(TAG, "人脸库为空，只显示相机按钮")
            // The layoutFaceGallery visibility is not changed on this path.
            setupSingleRowFaceGallery()
        }
    }

    
    /**
     * 设置双人脸模式
     * 不检查isJustAddedNewFace标志
     */
    private fun setupDualFaceModeEmpty() {
        LogUtils.d(TAG, "=== 设置双人脸模式（人脸库为空） ===")
        
        // 显示人脸库布局
        binding.layoutFaceGallery.visibility = View.VISIBLE
        
        // 使用单独的方法处理双人脸左右头像选择
        setupDualRowFaceGallery()
    }
    
    /**
     * 设置双行人脸库（用于左右头像选择）
     */
    private fun setupDualRowFaceGallery() {
        LogUtils.d(TAG, "=== 设置双行人脸库（左右头像选择） ===")

        // 设置性别选择区域（左右人脸选择）
        LogUtils.d(TAG, "layoutGenderSelection visibility before: ${binding.layoutGenderSelection.visibility}")
        // Also wires the avatar click listeners and ends by selecting the left side.
        setupGenderSelection(templateDetail)
        LogUtils.d(TAG, "layoutGenderSelection visibility after: ${binding.layoutGenderSelection.visibility}")
        
        // 设置RecyclerView为水平布局
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        
        // 创建FaceAdapter，显示人脸库（双人脸模式也显示人脸库）
        val faceAdapter = FaceAdapter(
            ArrayList(),
            { faceId, faceUrl ->
                LogUtils.d(TAG, "双人模式人脸库选中回调 - ID: $faceId, URL: $faceUrl")
                // A gallery tap is applied to whichever side is currently selected, not to a fixed
                // side.
                setSelectedSideFace(faceId, faceUrl)
            }
        )
        // A fresh, empty adapter replaces any earlier one, so selection state held by the previous
        // adapter is dropped. The data is filled in below only when faceList has entries.
        binding.rvFaceGallery.adapter = faceAdapter
        
        // 设置相机按钮点击监听
        setupCameraButtonClickListener()
        
        // 如果有人脸库数据，更新FaceAdapter
        if (faceList.isNotEmpty()) {
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            // 双人脸模式：不自动选中，等待用户手动选择
            // 调整RecyclerView宽度
            adjustRecyclerViewWidth()
        }
        
        LogUtils.d(TAG, "=== 双行人脸库设置完成 ===")
    }
    
    /**
     * 设置单行人脸库（只显示相机按钮，一行人脸和一个相机按钮）
     * 注意：此方法会更新视图，可以在setupSingleFaceMode中调用
     */
    private fun setupSingleRowFaceGallery() {
        LogUtils.d(TAG, "=== 设置单行人脸库（只显示相机按钮） ===")
        
        // 设置RecyclerView为水平布局
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        
        // 创建FaceAdapter，显示人脸库
        val faceAdapter = FaceAdapter(
            ArrayList(),
            { faceId, faceUrl ->
                LogUtils.d(TAG, "人脸库选中回调 - ID: $faceId, URL: $faceUrl")
                setSelectedSideFace(faceId, faceUrl)
            }
        )
        // Same as the dual-row gallery: the old adapter is discarded and the new one stays empty
        // while faceList is empty, leaving only the camera button.
        binding.rvFaceGallery.adapter = faceAdapter
        
        // 设置相机按钮点击监听
        setupCameraButtonClickListener()
        
        // 如果有人脸库数据，更新FaceAdapter
        if (faceList.isNotEmpty()) {
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            // 调整RecyclerView宽度
                            adjustRecyclerViewWidth()
                            // 根据isJustAddedNewFace标志决定是否自动选中第一个人脸
            if (isJustAddedNewFace) {
                // 检查faceNum，只有双人脸模式（faceNum > 1）才自动选中
                val faceNum = templateDetail?.faceNum ?: 0L
                if (faceNum > 1L) {
                    LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
            }
        }
        
        LogUtils.d(TAG, "=== 单行人脸库设置完成 ===")
    }

    /**
     * 设置性别选择区域
     */
    private fun setupGenderSelection(template: SzkjModuleRespAPPVO?) {
        LogUtils.d(TAG, "=== 开始设置性别选择区域 ===")
        LogUtils.d(TAG, "layoutGenderSelection visibility: ${binding.layoutGenderSelection.visibility}")
        
        ClickUtils.setOnClickListener(binding.ivMaleAvatar) {
            LogUtils.d(TAG, "选择左边头像")
            selectSide("left")
        }

        ClickUtils.setOnClickListener(binding.ivFemaleAvatar) {
            LogUtils.d(TAG, "选择右边头像")
            selectSide("right")
        }
        
        // 设置相机按钮点击监听
        setupCameraButtonClickListener()

        // 设置左右人脸图片URL
        template?.faceURL?.let { faceUrl ->
            if (faceUrl.isNotEmpty()) {
                LogUtils.d(TAG, "设置左右头像选择URL: $faceUrl")
                // Only the first two comma-separated parts are used, e.g. "a,b,c" gives left "a"
                // and right "b". With fewer than two parts, the previous URLs and avatar images
                // stay unchanged.
                val faces = faceUrl.split(",")
                if (faces.size >= 2) {
                    leftFaceUrl = faces[0]  // 左边人脸
                    rightFaceUrl = faces[1] // 右边人脸

                    // 加载左右人脸图片
                    GlideUtil.load(this, leftFaceUrl, binding.ivMaleAvatar)
                    GlideUtil.load(this, rightFaceUrl, binding.ivFemaleAvatar)
                }
            } else {
                LogUtils.w(TAG, "人脸图片URL为空")
            }
        } ?: run {
            // Reached only when the template or its faceURL is null; an empty faceURL is handled
            // by the warning above instead.
            LogUtils.w(TAG, "模板数据为空，无法设置左右头像")
        }

        // 默认选中左边（左边高亮）
        selectSide("left")
    }
    
    /**
     * 选择头像（左边或右边）
     */
    private fun selectSide(side: String) {
        LogUtils.d(TAG, "=== 选择头像 ===")
        LogUtils.d(TAG, "切换前选中边: $selectedSide")
        LogUtils.d(TAG, "切换后选中边: $side")
        
        // Stored before branching, so the side is recorded even if the hint or animation below
        // fails. Any value other than "left" is treated as the right side.
        selectedSide = side
        
        if (side == "left") {
            LogUtils.d(TAG, "左边头像框设置为选中状态")
            // 左边头像框设置为选中状态
            if (leftFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前选择左边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("left")
            } else {
                LogUtils.d(TAG, "当前选择左边头像，已选择人脸: $leftFaceId")
            }
        } else {
            LogUtils.d(TAG, "右边头像框设置为选中状态")
            // 右边头像框设置为选中状态
            if (rightFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前选择右边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("right")
            } else {
                LogUtils.d(TAG, "当前选择右边头像，已选择人脸: $rightFaceId")
            }
        }
        
        // 为选中的头像框添加选择动画
        addSelectionAnimation(side)
        
        LogUtils.d(TAG, "=== 选择头像完成 ===")
    }
    
    /**
     * 显示当前选择提示
     */
    private fun showCurrentSelectionHint(side: String) {
        val sideText = if (side == "left") "左边" else "右边"
        val hintText = "当前选中${sideText}头像，请从人脸库选择人脸"
        
        LogUtils.d(TAG, "显示当前选择提示: $hintText")
    }
    
    /**
     * 添加选择动画
     */
    private fun addSelectionAnimation(side: String) {
        try {
            val targetView = if (side == "left") binding.ivMaleAvatar else binding.ivFemaleAvatar
            // Grows the avatar to 105% over 150 ms, then shrinks it back to 100% in the end
            // action, for a 300 ms pulse in total.
            targetView.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(150)
                .withEndAction {
                    targetView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                }
                .start()
            
            LogUtils.d(TAG, "为${side}头像框添加选择动画")
        } catch (e: Exception) {
            // A failed animation is only logged; the side chosen above stays in effect.
            LogUtils.e(TAG, "添加选择动画失败: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "TemplateDetailVestActivity"
    }

}
