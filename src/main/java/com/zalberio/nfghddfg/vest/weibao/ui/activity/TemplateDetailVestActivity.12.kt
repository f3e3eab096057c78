package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {

    companion object {
        // 定义日志标签常量
        private const val TAG = "TemplateDetailVestActivity"
    }
    // ==================== 数据成员 ====================

    /**
     * 用户人脸图片列表
     * 存储用户所有的人脸图片信息
     */
    private var faceList: MutableList<SzkjUserImgRespAPPVO> = mutableListOf()


    /**
     * 模板详情数据
     * 存储完整的模板信息
     */
    private var templateDetail: SzkjModuleRespAPPVO? = null

    /**
     * 当前选中的人脸ID
     * 存储用户当前选择的人脸的ID
     */
    private var selectedFaceId: String = ""

    /**
     * 当前选中的人脸URL
     * 存储用户当前选择的人脸的URL地址
     */
    private var selectedFaceUrl: String = ""

    /**
     * 当前选中的左右头像标识
     * "left"表示选中左侧头像，"right"表示选中右侧头像
     */
    private var selectedSide: String = "left"

    /**
     * 左侧头像对应的人脸URL
     * 存储左侧头像显示的人脸图片URL
     */
    private var leftFaceUrl: String = ""

    /**
     * 右侧头像对应的人脸URL
     * 存储右侧头像显示的人脸图片URL
     */
    private var rightFaceUrl: String = ""

    /**
     * 左侧头像对应的人脸ID
     * 存储左侧头像对应的人脸ID
     */
    private var leftFaceId: String = ""

    /**
     * 右侧头像对应的人脸ID
     * 存储右侧头像对应的人脸ID
     */
    private var rightFaceId: String = ""

    /**
     * 更新开始制作按钮的状态
     * 根据人脸数量和选择情况更新按钮状态
     */
    private fun updateStartButtonState() {
        // A missing template or faceNum counts as 0, so the button falls to the last branch and is
        // enabled.
        val faceCount = templateDetail?.faceNum ?: 0L

        LogUtils.d(TAG, "=== 更新开始制作按钮状态 ===")
        LogUtils.d(TAG, "模板人脸数量: $faceCount")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        LogUtils.d(TAG, "选中人脸ID: $selectedFaceId, URL: $selectedFaceUrl")

        when {
            // Only the two side IDs are checked here. The gallery selection and the URLs do not
            // affect this branch, so a side with a URL but an empty ID still keeps the button
            // disabled.
            faceCount > 1 -> {
                // 多人脸模板：需要左右都有人脸才能启用
                val shouldEnable = leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()
                updateButtonAppearance(shouldEnable)
                LogUtils.d(TAG, "双人脸模式，按钮状态: ${if (shouldEnable) "启用" else "禁用"}")
                LogUtils.d(TAG, "左边有人脸: ${leftFaceId.isNotEmpty()}, 右边有人脸: ${rightFaceId.isNotEmpty()}")
            }
            faceCount == 1L -> {
                // 单人脸模板：始终启用
                updateButtonAppearance(true)
                LogUtils.d(TAG, "单人脸模式，按钮状态: 始终启用")
            }
            else -> {
                // 无脸模板
                updateButtonAppearance(true)
                LogUtils.d(TAG, "无脸模式，按钮状态: 启用")
            }
        }
        LogUtils.d(TAG, "=== 按钮状态更新完成 ===")
    }

    /**
     * 更新按钮外观
     * 根据按钮状态更新按钮的外观
     * @param isEnabled 是否启用按钮
     */
    private fun updateButtonAppearance(isEnabled: Boolean) {
        // A disabled button is also dimmed to 60% opacity, so its state is visible as well as
        // enforced.
        if (isEnabled) {
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
        } else {
            binding.btnStartCreate.isEnabled = false
            binding.btnStartCreate.alpha = 0.6f
        }
    }

    /**
     * 自动填充最新的人脸到当前选中的格子
     * 当前选中格子已是最新人脸时不重复填充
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

        // 获取最新添加的人脸（人脸库中的最后一个）
        val latestFace = faceList.last()
        // A null id becomes "". The face is still placed by URL, but in a two-face template that
        // side keeps the button disabled.
        val latestFaceId = latestFace.id?.toString() ?: ""
        val latestFaceUrl = latestFace.url ?: ""

        LogUtils.d(TAG, "最新人脸信息: ID=$latestFaceId, URL=$latestFaceUrl")

        // An empty URL aborts before any side or selection changes, so the gallery is not
        // re-selected either.
        if (latestFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "最新人脸URL为空，无法填充")
            return
        }

        // 检查当前选中边是否已经有人脸
        val currentFaceId = if (selectedSide == "left") leftFaceId else rightFaceId
        val currentFaceUrl = if (selectedSide == "left") leftFaceUrl else rightFaceUrl

        LogUtils.d(TAG, "当前选中边的人脸: ID=$currentFaceId, URL=$currentFaceUrl")

        // A side counts as filled only when both its ID and URL are set. If either is empty, it is
        // overwritten below.
        if (currentFaceId.isNotEmpty() && currentFaceUrl.isNotEmpty()) {
            LogUtils.d(TAG, "当前选中边已有的人脸: ID=$currentFaceId, URL=$currentFaceUrl")
            // "Already the latest" is decided by URL, not by ID. A different record with the same
            // URL therefore counts as already filled.
            if (currentFaceUrl == latestFaceUrl) {
                LogUtils.d(TAG, "当前选中边的人脸就是最新添加的，无需重复填充，但需要执行自动切换")
                // 不直接返回，继续执行自动切换逻辑
            } else {
                LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")

                // 同时更新faceId和faceUrl
                if (selectedSide == "left") {
                    leftFaceId = latestFaceId
                    leftFaceUrl = latestFaceUrl
                    GlideUtil.load(this@TemplateDetailVestActivity, latestFaceUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
                } else if (selectedSide == "right") {
                    rightFaceId = latestFaceId
                    rightFaceUrl = latestFaceUrl
                    GlideUtil.load(this@TemplateDetailVestActivity, latestFaceUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
                }

                // 更新按钮状态
                updateStartButtonState()
            }
        } else {
            LogUtils.d(TAG, "开始填充最新人脸到选中格子: $selectedSide")

            // 同时更新faceId和faceUrl
            if (selectedSide == "left") {
                leftFaceId = latestFaceId
                leftFaceUrl = latestFaceUrl
                GlideUtil.load(this@TemplateDetailVestActivity, latestFaceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = latestFaceId
                rightFaceUrl = latestFaceUrl
                GlideUtil.load(this@TemplateDetailVestActivity, latestFaceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(TAG, "最新人脸已自动填充到右边格子")
            }

            // 更新按钮状态
            updateStartButtonState()
        }

        // 自动选择人脸库中的第一个人脸
        autoSelectFirstFaceInGallery()

        LogUtils.d(TAG, "=== 自动填充完成 ===")
    }

    /**
     * 自动选择人脸库中的第一个人脸
     * 无论选中哪个格子，都设置第一个人脸为选中状态
     */
    private fun autoSelectFirstFaceInGallery() {
        LogUtils.d(TAG, "=== 自动选择人脸库中的第一个人脸 ===")

        if (faceList.isEmpty()) {
            LogUtils.w(TAG, "人脸库为空，无法自动选择")
            return
        }

        // 获取人脸库中的第一个人脸
        val firstFace = faceList.first()
        val firstFaceId = firstFace.id?.toString() ?: ""
        val firstFaceUrl = firstFace.url ?: ""

        LogUtils.d(TAG, "第一个人脸信息: ID=$firstFaceId, URL=$firstFaceUrl")

        if (firstFaceUrl.isEmpty()) {
            LogUtils.w(TAG, "第一个人脸URL为空，无法选择")
            return
        }

        // 设置当前选中的人脸信息
        selectedFaceId = firstFaceId
        // The selection is reset to the first gallery face. The latest face, which is the last
        // one, was used only for the side fill above.
        selectedFaceUrl = firstFaceUrl

        LogUtils.d(TAG, "已自动选择第一个人脸: ID=$firstFaceId, URL=$firstFaceUrl")

        // 更新人脸库UI，显示选中状态
        updateFaceSelectionUI()

        // 如果处于左右头像选择模式，还需要设置选中头像的人脸图片
        if (selectedSide.isNotEmpty()) {
            LogUtils.d(TAG, "左右头像选择模式，设置选中头像的人脸图片")
            // This receives the first gallery face, not the latest face that was just filled.
            setSelectedSideFace(selectedFaceId, selectedFaceUrl)
        }

        // 更新开始制作按钮状态
        updateStartButtonState()

        LogUtils.d(TAG, "=== 自动选择第一个人脸完成 ===")
    }

    /**
     * 人脸适配器
     * 用于显示用户的可用人脸列表，供用户选择
     */
    class FaceAdapter(
        private var faceList: MutableList<SzkjUserImgRespAPPVO>,
        private val onFaceSelected: (String, String) -> Unit
    ) : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>() {

        /**
         * 当前选中的人脸ID
         * 存储用户当前选择的人脸ID，用于界面高亮显示
         */
        private var selectedFaceId: String = ""

        /**
         * 更新人脸选择状态
         * 设置选中的人脸ID并刷新界面
         * @param faceId 要选中的人脸ID
         */
        fun updateSelection(faceId: String) {
            // Every row is rebound so that the previous highlight is cleared as well as the new
            // one drawn.
            selectedFaceId = faceId
            notifyDataSetChanged()
        }

        /**
         * 创建ViewHolder
         * 加载人脸项布局并返回ViewHolder
         * @param parent 父容器
         * @param viewType 视图类型
         * @return 创建的FaceViewHolder
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaceViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_face_avatar_simple, parent, false)
            return FaceViewHolder(view)
        }

        /**
         * 绑定ViewHolder
         * 设置人脸图片显示和点击事件处理
         * @param holder FaceViewHolder实例
         * @param position 数据位置
         */
        override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
            val face = faceList[position]
            val imageUrl = face.url ?: ""
            // A null id maps to "", so this row matches the empty initial selection and is drawn
            // as selected before anything is chosen.
            val faceId = face.id?.toString() ?: ""

            if (imageUrl.isNotEmpty()) {
                // 加载圆角人脸图片
                GlideUtil.loadCircle(holder.itemView.context, imageUrl, holder.ivFace)
                LogUtils.d(TAG, "加载圆角人脸图片[$position]: $imageUrl")
            } else {
                LogUtils.w(TAG, "人脸图片URL为空，位置: $position")
            }

            // 设置选中状态的背景叠加效果
            if (faceId == selectedFaceId) {
                // 选中状态：应用选中背景
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
            } else {
                // 未选中状态：应用普通背景
                holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
            }

            // 设置点击事件
            ClickUtils.setOnClickListener(holder.itemView) {
                // The listener captures this bind's faceId and imageUrl. Rebinding replaces it, so
                // a recycled row never reports a stale face.
                LogUtils.d(TAG, "选择人脸[$position]: ${face.url ?: "未命名"}")

                // 更新选中状态
                selectedFaceId = faceId
                // The adapter updates its own highlight before calling back, so the Activity does
                // not need to call updateSelection after a tap.
                notifyDataSetChanged()

                // 通知Activity人脸被选中
                onFaceSelected(faceId, imageUrl)
            }
        }

        /**
         * 获取项目数量
         * 返回人脸列表的总数量
         * @return 人脸列表的数量
         */
        override fun getItemCount(): Int = faceList.size

        /**
         * 更新人脸列表
         * 替换当前人脸列表并刷新界面
         * @param newFaceList 新的人脸列表
         */
        fun updateFaceList(newFaceList: List<SzkjUserImgRespAPPVO>) {
            // This clears and refills the list passed to the constructor in place. It does not
            // swap in the new reference, so the caller's list changes too.
            faceList.clear()
            faceList.addAll(newFaceList)
            notifyDataSetChanged()
            LogUtils.d(TAG, "更新人脸库列表，数量: ${newFaceList.size}")

            // 自动选中第一个人脸，确保FaceAdapter内部状态与外部状态同步
            if (newFaceList.isNotEmpty() && selectedFaceId.isEmpty()) {
                // If the first face has a null id, the selection stays empty, and the next update
                // tries again.
                selectedFaceId = newFaceList[0].id?.toString() ?: ""
                LogUtils.d(TAG, "FaceAdapter自动选中第一个人脸: $selectedFaceId")
                // 重要：内部状态更新后，立即刷新UI以显示选中效果
                notifyDataSetChanged()
            }
        }

        /**
         * 人脸项目ViewHolder
         * 用于持有单个人脸项的UI组件引用
         */
        class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * 人脸图片ImageView
             * 显示人脸图片
             */
            val ivFace: ImageView = itemView.findViewById(R.id.iv_face)

            /**
             * 人脸容器View
             * 用于显示选中状态的背景叠加效果
             */
            val faceContainer: View = itemView.findViewById(R.id.faceContainer)
        }
    }
}
