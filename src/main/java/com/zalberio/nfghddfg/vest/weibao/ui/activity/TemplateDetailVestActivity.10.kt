package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {
    private val TAG = "TemplateDetailVestActivity"
    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var faceList: MutableList<SzkjUserImgRespAPPVO> = mutableListOf()
    private var isJustAddedNewFace = false  // 标记是否刚添加了新人脸
    /**
     * Holds "left" or "right". It decides which side a gallery pick is assigned to.
     */
    private var selectedSide = "left"   // 当前选择的头像，默认为左边
    private var leftFaceUrl = ""  // 左边人脸URL
    private var rightFaceUrl = ""  // 右边人脸URL
    /**
     * Empty until a face is picked for that side.
     */
    private var leftFaceId = ""   // 左边人脸ID
    private var rightFaceId = ""  // 右边人脸ID

    /**
     * Auto-selection here needs both a just-added face and faceNum above 1. A null template or
     * faceNum counts as 0, so no auto-selection happens.
     */
    private fun setupDualFaceMode() {

        LogUtils.d(TAG, "=== 设置双人脸模式 ===")
        
        if (faceList.isNotEmpty()) {
            // 有用户人脸，显示人脸选择器
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 如果已经有适配器，更新数据
            val adapter = binding.rvFaceGallery.adapter as? FaceAdapter
            // An attached FaceAdapter is refreshed in place. Only without one is the gallery built
            // from scratch.
            if (adapter != null) {
                adapter.updateFaceList(faceList)
                LogUtils.d(TAG, "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")

                // 仅在双人脸模板刚添加了新人脸时自动选中第一个人脸，否则让用户手动选择
                if (isJustAddedNewFace) {
                    val requiredFaceCount = templateDetail?.faceNum ?: 0L
                    if (requiredFaceCount > 1) {
                        LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                        autoSelectFirstFace()
                    } else {

                        LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                    }
                } else {

                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                setupFaceGalleryRecyclerView()
            }
        } else {
            LogUtils.d(TAG, "双人脸模板但人脸库为空，显示双人脸模式框架")
            // Even with no saved faces, the two-sided frame and camera button still show, so the
            // user can add a face.
            setupDualFaceModeEmpty()
        }
    }
    private fun setupSingleFaceMode() {

        LogUtils.d(TAG, "=== 设置单人脸模式 ===")
        
        if (faceList.isNotEmpty()) {
            // 有用户人脸，显示人脸选择器
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 如果已经有适配器，更新数据
            val adapter = binding.rvFaceGallery.adapter as? FaceAdapter
            if (adapter != null) {
                adapter.updateFaceList(faceList)
                LogUtils.d(TAG, "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 仅在双人脸模板刚添加了新人脸时自动选中第一个人脸，否则让用户手动选择
                if (isJustAddedNewFace) {
                    val requiredFaceCount = templateDetail?.faceNum ?: 0L
                    if (requiredFaceCount > 1) {
                        LogUtils.d(TAG, "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                        autoSelectFirstFace()
                    } else {
                        LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                    }
                } else {
                    LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {

                // This branch builds a new adapter. Only here is a single-face template (faceNum
                // null, 0 or 1) auto-selected.
                setupFaceGalleryRecyclerView()
                // 对于单人脸模板，如果有人脸，自动选中第一个人脸
                if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1) {

                    LogUtils.d(TAG, "单人脸模式设置完成，自动选中第一个人脸")
                    // Deferred with post so the selection runs after this setup returns and the
                    // new adapter is attached.
                    binding.rvFaceGallery.post {

                        autoSelectFirstFace()
                    }
                }
            }
        } else {
            LogUtils.d(TAG, "人脸库为空，只显示相机按钮")
            // An empty face list leaves only the camera button in the gallery.
            setupSingleRowFaceGallery()
        }
    }
    private fun setupDualFaceModeEmpty() {
        LogUtils.d(TAG, "=== 设置双人脸模式（人脸库为空） ===")

        // 显示人脸选择区域
        binding.layoutFaceGallery.visibility = View.VISIBLE
        
        // 设置双行布局，但人脸库为空
        setupDualRowFaceGallery()
    }
    private fun setupDualRowFaceGallery() {
        LogUtils.d(TAG, "=== 设置双行人脸库（左右头像选择） ===")
        
        // 设置左右头像选择区域
        LogUtils.d(TAG, "layoutGenderSelection visibility before: ${binding.layoutGenderSelection.visibility}")
        setupGenderSelection(templateDetail)
        LogUtils.d(TAG, "layoutGenderSelection visibility after: ${binding.layoutGenderSelection.visibility}")
        
        // 设置人脸列表
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(

            this, 
            LinearLayoutManager.HORIZONTAL, 
            false
        )
        
        // Each call installs a fresh adapter starting empty. Any selection state held by the
        // previous adapter is dropped.
        val adapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            LogUtils.d(TAG, "双人模式人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            // 根据当前选中的位置更新对应的人脸
            setSelectedSideFace(faceId, faceUrl)
        }
        binding.rvFaceGallery.adapter = adapter

        // 设置相机按钮的点击事件
        setupCameraButtonClickListener()
        
        // 更新人脸数据
        if (faceList.isNotEmpty()) {
            // Width is adjusted only after data is loaded. An empty list keeps the default width.
            adapter.updateFaceList(faceList)
            // 调整列表宽度
            adjustRecyclerViewWidth()
        }
        

        LogUtils.d(TAG, "=== 双行人脸库设置完成 ===")
    }
    private fun setupSingleRowFaceGallery() {
        LogUtils.d(TAG, "=== 设置单行人脸库（只显示相机按钮） ===")

        binding.rvFaceGallery.layoutManager = LinearLayoutManager(
            this, 
            LinearLayoutManager.HORIZONTAL, 
            false
        )
        
        val adapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            LogUtils.d(TAG, "人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            setSelectedSideFace(faceId, faceUrl)
        }
        binding.rvFaceGallery.adapter = adapter

        // 设置相机按钮的点击事件
        setupCameraButtonClickListener()
        
        // 更新人脸数据
        if (faceList.isNotEmpty()) {
            adapter.updateFaceList(faceList)
            // 调整列表宽度
            adjustRecyclerViewWidth()
            // 对于双人脸模板，如果有人脸，根据是否刚添加新人脸来决定是否自动选中
            if (isJustAddedNewFace) {
                val requiredFaceCount = templateDetail?.faceNum ?: 0L
                if (requiredFaceCount > 1) {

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

    private fun setupGenderSelection(template: SzkjModuleRespAPPVO?) {
        LogUtils.d(TAG, "=== 开始设置性别选择区域 ===")
        LogUtils.d(TAG, "layoutGenderSelection visibility: ${binding.layoutGenderSelection.visibility}")

        // 设置左右头像点击事件
        ClickUtils.setOnClickListener(binding.ivMaleAvatar) {
            LogUtils.d(TAG, "选择左边头像")
            selectSide("left")
        }
        ClickUtils.setOnClickListener(binding.ivFemaleAvatar) {
            LogUtils.d(TAG, "选择右边头像")
            selectSide("right")
        }
        // 设置相机按钮的点击事件
        setupCameraButtonClickListener()
        // 加载左右头像URL
        val faceURL = template?.faceURL
        if (faceURL != null) {
            if (faceURL.isNotEmpty()) {
                LogUtils.d(TAG, "设置左右头像选择URL: $faceURL")
                // The template lists both avatars in one comma-separated string. For example,
                // "a.jpg,b.jpg" gives left "a.jpg" and right "b.jpg". Entries past the second are
                // ignored.
                val faceUrls = faceURL.split(",")
                // With fewer than two entries, the previous left/right URLs are kept and neither
                // avatar is reloaded.
                if (faceUrls.size >= 2) {
                    leftFaceUrl = faceUrls[0]
                    rightFaceUrl = faceUrls[1]
                    GlideUtil.load(this, leftFaceUrl, binding.ivMaleAvatar)
                    GlideUtil.load(this, rightFaceUrl, binding.ivFemaleAvatar)
                }
            } else {
                LogUtils.w(TAG, "人脸图片URL为空")
            }
        } else {
            LogUtils.w(TAG, "模板数据为空，无法设置左右头像")
        }

        // 默认选择左边
        selectSide("left")
    }
    private fun selectSide(side: String) {
        LogUtils.d(TAG, "=== 选择头像 ===")
        LogUtils.d(TAG, "切换前选中边: $selectedSide")
        LogUtils.d(TAG, "切换后选中边: $side")
        
        // Any value other than "left" is handled as the right side below.
        selectedSide = side
        
        // 更新选中状态
        if (side == "left") {

            LogUtils.d(TAG, "左边头像框设置为选中状态")
            
            // 检查当前选中的位置是否已经选中了人脸
            if (leftFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前选择左边头像，请从人脸库选择一个人脸")
                // 显示提示信息，告诉用户当前选中了哪个位置
                showCurrentSelectionHint("left")
            } else {
                LogUtils.d(TAG, "当前选择左边头像，已选择人脸: $leftFaceId")
            }
        } else {

            LogUtils.d(TAG, "右边头像框设置为选中状态")
            
            // 检查当前选中的位置是否已经选中了人脸
            if (rightFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前选择右边头像，请从人脸库选择一个人脸")
                // 显示提示信息，告诉用户当前选中了哪个位置
                showCurrentSelectionHint("right")
            } else {
                LogUtils.d(TAG, "当前选择右边头像，已选择人脸: $rightFaceId")
            }
        }
        
        // 添加触摸反馈动画
        addSelectionAnimation(side)

        LogUtils.d(TAG, "=== 选择头像完成 ===")
    }
    
    /**
     * 显示当前选中提示
     */
    private fun showCurrentSelectionHint(side: String) {
        val sideText = if (side == "left") "左边" else "右边"
        val hintMessage = "当前选中${sideText}头像，请从人脸库选择人脸"
        
        // The hint is only written to the log here. Nothing is shown on screen.
        LogUtils.d(TAG, "显示当前选择提示: $hintMessage")
    }

}
