package com.zalberio.nfghddfg.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.vest._base.VestConfig

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {

    companion object {
        private const val TAG = "TemplateDetailVestActivity"
    }

    // 数据相关
    private var faceList: List<SzkjUserImgRespAPPVO> = mutableListOf()
    /**
     * An empty string means nothing is selected. Each side's id and URL are set together as a
     * pair.
     */
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""
    private var selectedSide: String = "left" // left, right
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    private var leftFaceId: String = ""
    private var rightFaceId: String = ""

    private fun updateButtonAppearance(isEnabled: Boolean) {
        if (isEnabled) {
            // 按钮可用
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
            
            // 设置按钮文字
            if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel()) {
                if (VestConfig.isHuaweiAdAvailable()) {
                    binding.tvStartCreate.text = "看广告免费制作"
                } else {
                    binding.tvStartCreate.text = "立即制作"
                }
            } else {
                binding.tvStartCreate.text = "立即制作"
            }
        } else {
            // 按钮不可用
            binding.btnStartCreate.isEnabled = false
            // A disabled button stays visible but dimmed to 60% opacity, while its label is still
            // set.
            binding.btnStartCreate.alpha = 0.6f
            
            // 设置按钮文字
            if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel()) {
                if (VestConfig.isHuaweiAdAvailable()) {
                    binding.tvStartCreate.text = "看广告免费制作"
                } else {
                    binding.tvStartCreate.text = "立即制作"
                }
            } else {
                binding.tvStartCreate.text = "立即制作"
            }
        }
    }
    
    /**
     * 自动将最新添加的人脸填充到当前选中的格子
     */
    private fun autoFillLatestFaceToSelectedSide() {
        LogUtils.d(TAG, "=== 自动填充最新人脸到选中格子 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "人脸库数量: ${faceList.size}")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")

        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动填充")
            return
        }

        // 获取最新添加的人脸（列表的最后一个元素）
        val latestFace = faceList.last()
        val latestFaceId = latestFace.id?.toString() ?: ""
        val latestFaceUrl = latestFace.url ?: ""

        LogUtils.d(TAG, "最新人脸信息: ID=$latestFaceId, URL=$latestFaceUrl")

        // An empty URL aborts before any slot changes. A missing id does not abort; the slot then
        // gets an empty id.
        if (latestFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "最新人脸URL为空，无法填充")
            return
        }

        // 检查当前选中边的人脸是否为空
        val currentSideFaceId = if (selectedSide == "left") leftFaceId else rightFaceId
        val currentSideFaceUrl = if (selectedSide == "left") leftFaceUrl else rightFaceUrl

        LogUtils.d(TAG, "当前选中边的人脸: ID=$currentSideFaceId, URL=$currentSideFaceUrl")

        // 当前选中边已有人脸
        if (currentSideFaceId.isNotEmpty() && currentSideFaceUrl.isNotEmpty()) {
            LogUtils.d(TAG, "当前选中边已有的人脸: ID=$currentSideFaceId, URL=$currentSideFaceUrl")
            // The match is by URL rather than id, so a face with a different id but the same URL
            // also counts as already filled.
            if (currentSideFaceUrl == latestFaceUrl) {
                // Nothing is reassigned here, but the method still falls through to
                // autoSelectFirstFaceInGallery below.
                LogUtils.d(TAG, "当前选中边的人脸就是最新添加的，无需重复填充，但需要执行自动切换")
                // 不返回，继续执行自动切换逻辑
            } else {
                // 有人脸且不是最新的，正常填充最新人脸到当前选中边
                LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")

                // Only "left" and "right" are filled. Any other value of selectedSide changes no
                // slot, though the button state is still refreshed.
                if (selectedSide == "left") {
                    // 填充到左边格子
                    leftFaceId = latestFaceId
                    leftFaceUrl = latestFaceUrl
                    GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
                } else if (selectedSide == "right") {
                    // 填充到右边格子
                    rightFaceId = latestFaceId
                    rightFaceUrl = latestFaceUrl
                    GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
                }

                updateStartButtonState()
            }
        } else {
            // 当前选中边为空，正常填充
            LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")

            if (selectedSide == "left") {
                // 填充到左边格子
                leftFaceId = latestFaceId
                leftFaceUrl = latestFaceUrl
                GlideUtil.load(this, latestFaceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
            } else if (selectedSide == "right") {
                // 填充到右边格子
                rightFaceId = latestFaceId
                rightFaceUrl = latestFaceUrl
                GlideUtil.load(this, latestFaceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
            }

            updateStartButtonState()
        }

        // 自动选择人脸库中的第一个人脸
        autoSelectFirstFaceInGallery()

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

        val firstFace = faceList.first()
        val firstFaceId = firstFace.id?.toString() ?: ""
        val firstFaceUrl = firstFace.url ?: ""

        LogUtils.d(TAG, "第一个人脸信息: ID=$firstFaceId, URL=$firstFaceUrl")

        if (firstFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "第一个人脸URL为空，无法选择")
            return
        }

        // 设置选中的人脸信息
        selectedFaceId = firstFaceId
        selectedFaceUrl = firstFaceUrl

        LogUtils.d(TAG, "已自动选择第一个人脸: ID=$firstFaceId, URL=$firstFaceUrl")

        // 更新UI显示
        updateFaceSelectionUI()
        
        // 同时设置到当前选中的头像（左/右边）
        if (selectedSide.isNotEmpty()) {
            LogUtils.d(TAG, "左右头像选择模式，设置选中头像的人脸图片")
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }

        // 更新开始按钮状态
        updateStartButtonState()

        LogUtils.d(TAG, "=== 自动选择第一个人脸完成 ===")
    }

    // 人脸适配器
    class FaceAdapter(
        private var faceList: MutableList<SzkjUserImgRespAPPVO>,
        private val onFaceSelected: (String, String) -> Unit // faceId, faceUrl
    ) : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>() {

        /**
         * Selection is tracked by id string rather than position, so it survives reordering of the
         * list.
         */
        private var selectedFaceId: String = ""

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
            // The click handler below captures this position and face at bind time. Every
            // selection calls notifyDataSetChanged, which rebinds all rows, so the captured values
            // stay in step.
            val face = faceList[position]

            val faceUrl = face.url ?: ""
            val faceId = face.id?.toString() ?: ""

            if (faceUrl.isNotEmpty()) {
                GlideUtil.loadCircle(holder.itemView.context, faceUrl, holder.ivFace)
                LogUtils.d(TAG, "加载圆角人脸图片[$position]: $faceUrl")
            } else {
                LogUtils.w(TAG, "人脸图片URL为空，位置: $position")
            }

            // 设置选中状态
            if (faceId == selectedFaceId) {
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
            } else {
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
            }

            // 点击事件
            ClickUtils.setOnClickListener(holder.itemView) {
                LogUtils.d(TAG, "选择人脸[$position]: ${face.url ?: "未命名"}")
                // The adapter's highlight is updated before the callback, so the row shows as
                // selected before the activity reacts.
                selectedFaceId = faceId
                notifyDataSetChanged()
                onFaceSelected(faceId, faceUrl)
            }
        }

        override fun getItemCount(): Int = faceList.size

        // 更新人脸库数据
        fun updateFaceList(newFaceList: List<SzkjUserImgRespAPPVO>) {
            // This mutates the list passed to the constructor in place, so the caller holding that
            // list sees the same contents.
            faceList.clear()
            faceList.addAll(newFaceList)
            notifyDataSetChanged()
            LogUtils.d(TAG, "更新人脸库列表，数量: ${newFaceList.size}")
            
            // 如果新列表不为空且当前没有选中项，自动选中第一个
            if (newFaceList.isNotEmpty() && selectedFaceId.isEmpty()) {
                val firstFaceId = newFaceList[0].id?.toString() ?: ""
                selectedFaceId = firstFaceId
                LogUtils.d(TAG, "FaceAdapter自动选中第一个人脸: $firstFaceId")
                notifyDataSetChanged()
            }
        }

        class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivFace: ImageView = itemView.findViewById(R.id.iv_face)
            val faceContainer: View = itemView.findViewById(R.id.faceContainer)
        }
    }

}
