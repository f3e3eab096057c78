package com.zalberio.nfghddfg.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {

    private lateinit var templateDetail: SzkjModuleRespAPPVO
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""
    private var selectedSide: String = "left" // "left" 或 "right"
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    private var leftFaceId: String = ""
    private var rightFaceId: String = ""

    private fun setupDualFaceModeEmpty() {
        LogUtils.d("TemplateDetailActivity", "=== 设置双人脸模式（人脸库为空） ===")

        // 显示人脸选择区域
        binding.layoutFaceGallery.visibility = View.VISIBLE

        // 初始化双行RV
        setupDualRowFaceGallery()
    }

    /**
     * 设置双行人脸库
     */
    private fun setupDualRowFaceGallery() {
        LogUtils.d("TemplateDetailActivity", "=== 设置双行人脸库（左右头像选择） ===")

        // 设置性别选择（左右头像）
        LogUtils.d("TemplateDetailActivity", "layoutGenderSelection visibility before: ${binding.layoutGenderSelection.visibility}")
        // templateDetail is lateinit and must be assigned before this runs, or the access throws.
        setupGenderSelection(templateDetail)
        LogUtils.d("TemplateDetailActivity", "layoutGenderSelection visibility after: ${binding.layoutGenderSelection.visibility}")

        // 设置人脸库RV
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The adapter keeps its own mutable list. Reassigning faceList in the activity does not
        // reach it until updateFaceList copies the entries in.
        val faceAdapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            LogUtils.d("TemplateDetailActivity", "双人模式人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            setSelectedSideFace(faceId, faceUrl)
        }
        binding.rvFaceGallery.adapter = faceAdapter

        // 设置相机按钮点击事件
        setupCameraButtonClickListener()

        // 复用已加载的人脸数据，避免重复加载
        if (faceList.isNotEmpty()) {
            // 复用人脸库选项
            val adapter = binding.rvFaceGallery.adapter as? FaceAdapter
            adapter?.updateFaceList(faceList)

            // 在适配器更新后动态调整宽度
            adjustRecyclerViewWidth()
        }

        LogUtils.d("TemplateDetailActivity", "=== 双行人脸库设置完成 ===")
    }

    /**
     * 自动填充最新人脸到选中的格子
     */
    private fun autoFillLatestFaceToSelectedSide() {
        LogUtils.d("TemplateDetailActivity", "=== 自动填充最新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "人脸库数量: ${faceList.size}")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")

        if (faceList.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "人脸库为空，无法自动填充")
            return
        }

        // 获取最新添加的人脸（人脸库中的最后一个）
        val latestFace = faceList.last()
        val latestFaceId = latestFace.id?.toString() ?: ""
        val latestFaceUrl = latestFace.url ?: ""

        LogUtils.d("TemplateDetailActivity", "最新人脸信息: ID=$latestFaceId, URL=$latestFaceUrl")

        // A latest face with no URL ends the method here, so auto-select and the side switch are
        // skipped as well.
        if (latestFaceUrl.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "最新人脸URL为空，无法填充")
            return
        }

        val currentSelectedFaceId = if (selectedSide == "left") leftFaceId else rightFaceId
        val currentSelectedFaceUrl = if (selectedSide == "left") leftFaceUrl else rightFaceUrl
        LogUtils.d("TemplateDetailActivity", "当前选中边的人脸: ID=$currentSelectedFaceId, URL=$currentSelectedFaceUrl")

        var needFill = true
        // 检查当前选中边是否已有人脸，如果有则进行智能填充逻辑
        if (currentSelectedFaceId.isNotEmpty() && currentSelectedFaceUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "当前选中边已有的人脸: ID=$currentSelectedFaceId, URL=$currentSelectedFaceUrl")

            // 检查是否需要自动填充最新人脸
            if (currentSelectedFaceUrl == latestFaceUrl) {
                LogUtils.d("TemplateDetailActivity", "当前选中边的人脸就是最新添加的，无需重复填充，但需要执行自动切换")
                // 不直接返回，继续执行自动切换逻辑
                needFill = false
            }
        }

        if (needFill) {
            // 执行填充逻辑 - 将最新人脸填充到选中的图片格
            LogUtils.d("TemplateDetailActivity", "开始填充最新人脸到选中格子: $selectedSide")
            // A selectedSide other than "left" or "right" fills neither side, but the start button
            // state is still refreshed.
            if (selectedSide == "left") {
                leftFaceId = latestFaceId
                leftFaceUrl = latestFaceUrl
                // 设置上部分左图的图片
                GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "最新人脸已自动填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = latestFaceId
                rightFaceUrl = latestFaceUrl
                // 设置上部分右图的图片
                GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "最新人脸已自动填充到右边格子")
            }

            // 更新开始按钮状态
            updateStartButtonState()
        }

        // 无论当前边是否有人脸，都要执行自动切换逻辑
        // 自动选中人脸库中的第一个人脸
        autoSelectFirstFaceInGallery()
        // 注意：格子切换已经在setSelectedSideFace方法中处理，这里不需要重复调用
        LogUtils.d("TemplateDetailActivity", "格子切换已在 setSelectedSideFace 中处理，跳过重复切换")

        // 检查是否需要自动切换到下一个边（当前边已填充但目标边为空）
        val currentFilled = if (selectedSide == "left") leftFaceId else rightFaceId
        val nextSide = if (selectedSide == "left") "right" else "left"
        val nextFilled = if (nextSide == "left") leftFaceId else rightFaceId

        // The switch is scheduled only when the side now selected holds an ID and the other side
        // is still empty. Once both sides are filled, or the current side has none, the selection
        // stays where it is.
        if (currentFilled.isNotEmpty() && nextFilled.isEmpty()) {
            LogUtils.d("TemplateDetailActivity", "当前边已填充完成，自动切换到下一个边: $nextSide")
            scheduleSideSwitch(nextSide, 2)
        }

        LogUtils.d("TemplateDetailActivity", "=== 自动填充完成 ===")
    }

    /**
     * 自动选择人脸库中的第一个人脸
     */
    private fun autoSelectFirstFaceInGallery() {
        LogUtils.d("TemplateDetailActivity", "=== 自动选择人脸库中的第一个人脸 ===")

        if (faceList.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "人脸库为空，无法自动选择")
            return
        }

        // 获取第一个人脸信息
        val firstFace = faceList.first()
        val firstFaceId = firstFace.id?.toString() ?: ""
        val firstFaceUrl = firstFace.url ?: ""
        
        LogUtils.d("TemplateDetailActivity", "第一个人脸信息: ID=$firstFaceId, URL=$firstFaceUrl")
        
        if (firstFaceUrl.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "第一个人脸URL为空，无法选择")
            return
        }
        
        // 设置选中的人脸
        selectedFaceId = firstFaceId
        selectedFaceUrl = firstFaceUrl
        
        LogUtils.d("TemplateDetailActivity", "已自动选择第一个人脸: ID=$firstFaceId, URL=$firstFaceUrl")
        
        // 更新人脸选择状态的UI
        updateFaceSelectionUI()
        
        // 如果是左右头像模式，设置当前生效的人脸图片
        if (selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "左右头像选择模式，设置选中头像的人脸图片")
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }
        
        // 更新开始按钮状态
        updateStartButtonState()
        
        LogUtils.d("TemplateDetailActivity", "=== 自动选择第一个人脸完成 ===")
    }
    
    // FaceAdapter for displaying the face gallery
    class FaceAdapter(
        private var faceList: MutableList<SzkjUserImgRespAPPVO>,
        private val onFaceSelected: (String, String) -> Unit
    ) : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>() {

        private var selectedFaceId: String = ""

        /**
         * This only moves the highlight; onFaceSelected is not called.
         */
        fun updateSelection(faceId: String) {
            selectedFaceId = faceId
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_face_avatar_simple, parent, false)
            return FaceViewHolder(view)
        }

        override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
            val face = faceList[position]
            val faceUrl = face.url ?: ""
            val faceId = face.id?.toString() ?: ""

            // 加载图片 - 使用GlideUtil加载圆角图片
            if (faceUrl.isNotEmpty()) {
                GlideUtil.loadCircle(holder.itemView.context, faceUrl, holder.ivFace)
                LogUtils.d("TemplateDetailActivity", "加载圆角人脸图片[$position]: $faceUrl")
            } else {
                LogUtils.w("TemplateDetailActivity", "人脸图片URL为空，位置: $position")
            }

            // 设置选中状态

            if (faceId == selectedFaceId) {
                // 选中状态 - 使用选中背景
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
            } else {
                // 普通状态 - 使用普通背景
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
            }

            // The click handler captures face, faceId and position at bind time. Every selection
            // change calls notifyDataSetChanged, so all rows are rebound and these values stay
            // current.
            ClickUtils.setOnClickListener(holder.itemView) {
                LogUtils.d("TemplateDetailActivity", "选择人脸[$position]: ${face.url ?: "未命名"}")
                selectedFaceId = faceId
                // The highlight is updated before the callback runs, so the callback sees the
                // gallery already showing the new choice.
                notifyDataSetChanged()
                onFaceSelected(faceId, faceUrl)
            }
        }

        override fun getItemCount(): Int {
            return faceList.size
        }

        fun updateFaceList(newFaceList: List<SzkjUserImgRespAPPVO>) {
            this.faceList.clear()
            this.faceList.addAll(newFaceList)
            notifyDataSetChanged()

            LogUtils.d("TemplateDetailActivity", "更新人脸库列表，数量: ${newFaceList.size}")

            // 自动选中第一个人脸
            if (newFaceList.isNotEmpty() && selectedFaceId.isEmpty()) {
                val firstFaceId = newFaceList[0].id?.toString() ?: ""
                selectedFaceId = firstFaceId
                LogUtils.d("TemplateDetailActivity", "FaceAdapter自动选中第一个人脸: $firstFaceId")
                notifyDataSetChanged()
            }
        }

        class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivFace: ImageView = itemView.findViewById(R.id.iv_face)
            val faceContainer: View = itemView.findViewById(R.id.faceContainer)
        }
    }

}
