package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

// This excerpt holds the face-gallery and auto-fill logic of the template detail screen.
// Members used here but declared elsewhere in the class:
//   private fun setupCameraButtonClickListener()
//   private fun adjustRecyclerViewWidth()
//   private fun updateFaceSelectionUI()
//   private fun setupGenderSelection(template: SzkjModuleRespAPPVO)
//   private fun setSelectedSideFace(faceId: String, faceUrl: String)
//   private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int)
//   private fun updateStartButtonState()
class TemplateDetailActivity :
    BaseActivity<com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding>() {

    private lateinit var templateDetail: SzkjModuleRespAPPVO

    // 人脸库相关
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    private var selectedFaceId = ""
    private var selectedFaceUrl = ""

    companion object {
        private const val TAG = "TemplateDetailActivity"
    }

    // ==================== 双行人脸库相关方法 ====================
    // 双行人脸库相关变量
    // 初始状态：未选择任何人脸，等待用户选择
    private var selectedSide: String = "left"  // "left" 或 "right"
    /**
     * An empty string marks an unfilled slot. The side-switch check at the end of
     * autoFillLatestFaceToSelectedSide looks only at the IDs, not the URLs.
     */
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    private var leftFaceId: String = ""
    private var rightFaceId: String = ""
    
    /**
     * 设置双行人脸库
     */
    private fun setupDualRowFaceGallery() {
        LogUtils.d(TAG, "=== 设置双行人脸库（左右头像选择） ===")
        
        // 设置性别选择布局（左右头像）
        LogUtils.d(TAG, "layoutGenderSelection visibility before: ${binding.layoutGenderSelection.visibility}")
        setupGenderSelection(templateDetail)
        LogUtils.d(TAG, "layoutGenderSelection visibility after: ${binding.layoutGenderSelection.visibility}")
        
        // 设置人脸库为共用模式
        binding.rvFaceGallery.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        // 创建共用的人脸库适配器
        val faceAdapter = FaceAdapter(mutableListOf()) { faceId, faceUrl ->
            LogUtils.d(TAG, "双人模式人脸库选中回调 - ID: $faceId, URL: $faceUrl")
            
            // 根据当前选中的左右头像设置对应的人脸
            setSelectedSideFace(faceId, faceUrl)
        }
        // The adapter starts empty. It is filled below only if faceList was already loaded when
        // this setup runs.
        binding.rvFaceGallery.adapter = faceAdapter
        
        // 设置人脸库相机按钮点击事件
        setupCameraButtonClickListener()
        
        // 如果已有人脸数据，立即更新
        if (faceList.isNotEmpty()) {
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)
            adjustRecyclerViewWidth() // 调整RecyclerView宽度
        }
        
        LogUtils.d(TAG, "=== 双行人脸库设置完成 ===")
    }

    /**
     * 自动填充最新添加的人脸到当前选中的格子
     */
    private fun autoFillLatestFaceToSelectedSide() {
        LogUtils.d(TAG, "=== 自动填充最新人脸到选中格子 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "人脸库数量: ${faceList.size}")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        
        // 检查是否有新添加的人脸
        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动填充")
            return
        }
        
        // 获取最新添加的人脸（假设最后一个是最新的）
        val latestFace = faceList.last()
        val latestFaceId = latestFace.id?.toString() ?: ""
        val latestFaceUrl = latestFace.url ?: ""
        
        LogUtils.d(TAG, "最新人脸信息: ID=$latestFaceId, URL=$latestFaceUrl")
        
        if (latestFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "最新人脸URL为空，无法填充")
            return
        }
        
        // 获取当前选中边已有的人脸
        val currentSideFaceId = if (selectedSide == "left") leftFaceId else rightFaceId
        val currentSideFaceUrl = if (selectedSide == "left") leftFaceUrl else rightFaceUrl
        
        LogUtils.d(TAG, "当前选中边的人脸: ID=$currentSideFaceId, URL=$currentSideFaceUrl")
        
        if (currentSideFaceId.isNotEmpty() && currentSideFaceUrl.isNotEmpty()) {
            LogUtils.d(TAG, "当前选中边已有的人脸: ID=$currentSideFaceId, URL=$currentSideFaceUrl")
            
            // 如果当前选中边的人脸就是最新添加的，跳过重复填充
            if (currentSideFaceUrl == latestFaceUrl) {
                LogUtils.d(TAG, "当前选中边的人脸就是最新添加的，无需重复填充，但需要执行自动切换")
                // 继续执行自动切换逻辑，不返回
            } else {
                // 开始自动填充
                LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")
                // Only "left" and "right" fill a slot. Any other selectedSide value fills nothing,
                // yet updateStartButtonState still runs.
                if (selectedSide == "left") {
                    leftFaceId = latestFaceId
                    leftFaceUrl = latestFaceUrl
                    GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
                } else if (selectedSide == "right") {
                    rightFaceId = latestFaceId
                    rightFaceUrl = latestFaceUrl
                    GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
                }
                
                // 更新开始按钮状态
                updateStartButtonState()
            }
        } else {
            // 当前选中边为空，直接填充最新人脸
            LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")
            if (selectedSide == "left") {
                leftFaceId = latestFaceId
                leftFaceUrl = latestFaceUrl
                GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = latestFaceId
                rightFaceUrl = latestFaceUrl
                GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
            }
            
            // 更新开始按钮状态
            updateStartButtonState()
        }
        
        // 最新人脸填充完成后，默认选择人脸库里的第一个人脸
        autoSelectFirstFaceInGallery()
        
        LogUtils.d(TAG, "格子切换已在 setSelectedSideFace 中处理，跳过重复切换")
        
        // 如果当前边已填充完成且另一边为空，自动切换到另一边
        val currentSideFaceId2 = if (selectedSide == "left") leftFaceId else rightFaceId
        if (currentSideFaceId2.isNotEmpty()) {
            val otherSide = if (selectedSide == "left") "right" else "left"
            val otherSideFaceId = if (otherSide == "left") leftFaceId else rightFaceId
            
            if (otherSideFaceId.isEmpty()) {
                LogUtils.d(TAG, "当前边已填充完成，自动切换到下一个边: $otherSide")
                // 2 is the maxAttempts value passed to scheduleSideSwitch.
                scheduleSideSwitch(otherSide, 2) // 最多尝试2次
            }
        }
        
        LogUtils.d(TAG, "=== 自动填充完成 ===")
    }

    /**
     * 自动选择人脸库中的第一个人脸
     */
    private fun autoSelectFirstFaceInGallery() {
        LogUtils.d(TAG, "=== 自动选择人脸库中的第一个人脸 ===")
        
        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动选择")
            return
        }
        
        // 获取第一个人脸
        val firstFace = faceList.first()
        val firstFaceId = firstFace.id?.toString() ?: ""
        val firstFaceUrl = firstFace.url ?: ""
        
        LogUtils.d(TAG, "第一个人脸信息: ID=$firstFaceId, URL=$firstFaceUrl")
        
        if (firstFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "第一个人脸URL为空，无法选择")
            return
        }
        
        // 自动选择第一个人脸
        selectedFaceId = firstFaceId
        selectedFaceUrl = firstFaceUrl
        
        LogUtils.d(TAG, "已自动选择第一个人脸: ID=$selectedFaceId, URL=$selectedFaceUrl")
        
        // 更新人脸库UI
        updateFaceSelectionUI()
        
        // 根据当前左右头像的选择，设置对应头像的人脸
        if (selectedSide.isNotEmpty()) {
            LogUtils.d(TAG, "左右头像选择模式，设置选中头像的人脸图片")
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }
        
        // 更新开始按钮状态
        updateStartButtonState()
        
        LogUtils.d(TAG, "=== 自动选择第一个人脸完成 ===")
    }
    
    // ==================== 人脸库适配器 ====================
    class FaceAdapter(
        private var faceList: MutableList<SzkjUserImgRespAPPVO>,
        private val onFaceSelected: (String, String) -> Unit // (faceId, faceUrl)
    ) : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>() {
        private var selectedFaceId: String = ""

        fun updateSelection(faceId: String) {
            selectedFaceId = faceId
            notifyDataSetChanged()
        }

        class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivFace: ImageView = itemView.findViewById(R.id.iv_face)
            val faceContainer: View = itemView.findViewById(R.id.faceContainer)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_face_avatar_simple, parent, false)
            return FaceViewHolder(view)
        }

        override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
            val face = faceList[position]
            val url = face.url ?: ""
            val id = face.id?.toString() ?: ""
            
                            // 使用圆角图片加载
                if (url.isNotEmpty()) {
                    GlideUtil.loadCircle(holder.itemView.context, url, holder.ivFace)
                    LogUtils.d("TemplateDetailActivity", "加载圆角人脸图片[$position]: $url")
            } else {
                                        LogUtils.w("TemplateDetailActivity", "人脸图片URL为空，位置: $position")
            }
            
            // 设置选中状态
            if (id == selectedFaceId) {
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
            } else {
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
            }
            
            ClickUtils.setOnClickListener(holder.itemView) {
                LogUtils.d("TemplateDetailActivity", "选择人脸[$position]: ${face.url ?: "未命名"}")
                // The highlight is updated inside the adapter before the callback runs, so the row
                // changes even if the callback does nothing. notifyDataSetChanged rebinds every
                // row, which also refreshes the position captured in each listener.
                selectedFaceId = id
                notifyDataSetChanged()
                onFaceSelected(id, url)
            }
        }

        override fun getItemCount() = faceList.size

        fun updateFaceList(newFaceList: List<SzkjUserImgRespAPPVO>) {
            // Clears and refills the adapter's own list, so later changes to the list passed in do
            // not reach the adapter.
            faceList.clear()
            faceList.addAll(newFaceList)
            notifyDataSetChanged()
            LogUtils.d("TemplateDetailActivity", "更新人脸库列表，数量: ${newFaceList.size}")
            
            // 如果人脸库不为空且没有选中任何人脸，自动选中第一个
            if (newFaceList.isNotEmpty() && selectedFaceId.isEmpty()) {
                val firstFaceId = newFaceList[0].id?.toString() ?: ""
                selectedFaceId = firstFaceId
                LogUtils.d("TemplateDetailActivity", "FaceAdapter自动选中第一个人脸: $firstFaceId")
                // A second notify is needed because the first one ran before selectedFaceId
                // changed.
                notifyDataSetChanged()
            }
        }
    }
}
