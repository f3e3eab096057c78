/*
 * Feeds a RecyclerView with template items held in an internal list that setData replaces and
 * addData appends to, with each change followed by the matching notify call. Each row is filled by
 * TemplateViewHolder.bind, which sets the title and cover, hides the points area and wires two
 * click handlers. Tapping the favorite icon flips the item's isSelect flag and its icon at once,
 * then calls PublicRepository to add or remove the favorite, and rolls both back if the request
 * fails. Tapping the row either invokes the supplied callback or, when none was given, opens a
 * detail activity chosen from PayPopManager's viewType.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager

/**
 * 模板适配器
 */
class TemplateAdapter(
    private val onTemplateClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null,
    private val sourceType: String = "video"
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list owned by the adapter; setData and addData copy element references into it, so
     * later changes to the caller's list do not reach the rows.
     */
    private val data = mutableListOf<SzkjModuleRespAPPVO>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_template, parent, false)
        return TemplateViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        LogUtils.d("TemplateAdapter", "onBindViewHolder被调用，position: $position, 数据数量: ${data.size}")

        // Binds only when the position is inside the list and the holder is a TemplateViewHolder,
        // which onCreateViewHolder always produces; otherwise the row keeps whatever it showed
        // before and an error is logged.
        if (position < data.size && holder is TemplateViewHolder) {
            val item = data[position]
            LogUtils.d("TemplateAdapter", "绑定模板数据项: ${item.name}")
            holder.bind(item, position, onTemplateClick)
        } else {
            LogUtils.e("TemplateAdapter", "position超出范围: $position >= ${data.size}")
        }
    }

    override fun getItemCount(): Int = data.size

    fun setData(list: List<SzkjModuleRespAPPVO>) {
        LogUtils.d("TemplateAdapter", "setData被调用，数据数量: ${list.size}")
        LogUtils.d("TemplateAdapter", "数据内容: ${list.map { it.name }}")

        // Replaces the whole list and redraws every row with notifyDataSetChanged, so passing an
        // empty list clears the grid; no per-item diff is computed.
        data.clear()
        data.addAll(list)

        LogUtils.d("TemplateAdapter", "数据已添加到适配器，当前数据数量: ${data.size}")
        notifyDataSetChanged()
        LogUtils.d("TemplateAdapter", "notifyDataSetChanged已调用")
    }

    fun addData(list: List<SzkjModuleRespAPPVO>) {
        LogUtils.d("TemplateAdapter", "addData被调用，新增模板数量: ${list.size}")
        // Appends after the current last item: with 10 items already shown and 5 new ones, the
        // inserted range starts at 10 with a count of 5, so existing rows are not rebound.
        val startPosition = data.size
        data.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
        LogUtils.d("TemplateAdapter", "addData完成，新增数据数量: ${list.size}, 总数据数量: ${data.size}")
    }

    fun clear() {
        // Empties the list and redraws, leaving getItemCount at zero.
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * 模板ViewHolder
     */
    class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Item most recently bound to this holder; the asynchronous favorite callbacks compare
         * against it so a recycled holder now showing another template is not repainted with a
         * stale result.
         */
        private var boundItem: SzkjModuleRespAPPVO? = null

        /**
         * The position is captured when the row is bound and is handed unchanged to the click
         * callback.
         */
        fun bind(item: SzkjModuleRespAPPVO, position: Int, onTemplateClick: ((SzkjModuleRespAPPVO, Int) -> Unit)?) {
            boundItem = item
            val ivCover = itemView.findViewById<ImageView>(R.id.iv_cover)
            val ivFavorite = itemView.findViewById<android.widget.ImageView>(R.id.ivFavorite)
            val tvTitle = itemView.findViewById<android.widget.TextView>(R.id.tv_title)
            val ivLoading = itemView.findViewById<android.widget.ImageView>(R.id.ivLoading)
            val pointsContainer = itemView.findViewById<android.view.View>(R.id.points_container)
            val tvPoints = itemView.findViewById<android.widget.TextView>(R.id.tv_points)

            // 调试日志：检查ItemTemplate的模板名称数据
            LogUtils.d("TemplateAdapter", "=== 绑定模板数据 ===")
            LogUtils.d("TemplateAdapter", "位置: $position")
            LogUtils.d("TemplateAdapter", "模板名称: ${item.name}")
            LogUtils.d("TemplateAdapter", "模板名称长度: ${item.name?.length}")
            LogUtils.d("TemplateAdapter", "模板名称是否为空: ${item.name.isNullOrEmpty()}")
            LogUtils.d("TemplateAdapter", "模板名称是否为null: ${item.name == null}")
            LogUtils.d("TemplateAdapter", "模板积分: ${item.points}")

            // 设置标题文本（模板预览不显示积分，始终显示模板名称）
            val titleText = item.name ?: "无标题"
            tvTitle.text = titleText
            LogUtils.d("TemplateAdapter", "设置标题文本: '$titleText'")

            // 隐藏积分容器，始终显示标题
            pointsContainer.visibility = android.view.View.GONE
            tvTitle.visibility = android.view.View.VISIBLE
            LogUtils.d("TemplateAdapter", "模板预览不显示积分，始终显示模板名称")

            // 检查TextView状态
            LogUtils.d("TemplateAdapter", "TextView当前文本: '${tvTitle.text}'")
            LogUtils.d("TemplateAdapter", "TextView可见性: ${tvTitle.visibility}")
            LogUtils.d("TemplateAdapter", "TextView宽度: ${tvTitle.width}, 高度: ${tvTitle.height}")

            // 设置收藏状态
            updateFavoriteIcon(ivFavorite, item.isSelected())

            // 设置封面图片
            if (!item.cover.isNullOrEmpty()) {
                LogUtils.d("TemplateAdapter", "加载网络图片: ${item.cover}")
                // With a cover URL, the loading indicator and the cover are both shown while
                // GlideUtil fills the cover.
                ivLoading.visibility = android.view.View.VISIBLE
                ivCover.visibility = android.view.View.VISIBLE

                GlideUtil.load(itemView.context, item.cover, ivCover)

                // The loading indicator is hidden after a fixed 300 ms, regardless of when or
                // whether the image load finishes.
                ivLoading.postDelayed({
                    ivLoading.visibility = android.view.View.GONE
                }, 300)
            } else {
                LogUtils.d("TemplateAdapter", "加载默认图片")
                // A null or empty cover falls back to the bundled default drawable with no loading
                // indicator.
                ivLoading.visibility = android.view.View.GONE
                ivCover.visibility = android.view.View.VISIBLE
                ivCover.setImageResource(R.drawable.ic_avatar_default)
            }

            // 收藏按钮点击事件
            ClickUtils.setOnClickListener(ivFavorite) {
                // Optimistic update: the flag and icon change before the request is sent, so an
                // unselected item becomes isSelect = 1 and shows icon_collect immediately.
                val newFavoriteState = !item.isSelected()
                item.isSelect = if (newFavoriteState) 1L else 0L
                updateFavoriteIcon(ivFavorite, newFavoriteState)
                LogUtils.d("TemplateAdapter", "收藏状态改变: ${item.name}, 收藏: $newFavoriteState")

                // 调用收藏API
                val publicRepository = PublicRepository()
                // The new state picks the call, true adds the favorite and false removes it; a
                // null id is sent as 0.
                if (newFavoriteState) {
                    // 收藏
                    publicRepository.addFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("TemplateAdapter", "添加收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            // On failure the item's flag is reset to its pre-click value, the
                            // negation of newFavoriteState; the icon is repainted only if this
                            // holder still shows the same item, compared by identity.
                            LogUtils.e("TemplateAdapter", "添加收藏失败: $errorMsg")
                            // 恢复原状态
                            item.isSelect = if (!newFavoriteState) 1L else 0L
                            if (boundItem === item) updateFavoriteIcon(ivFavorite, item.isSelected())
                        }
                    })
                } else {
                    // 取消收藏
                    publicRepository.removeFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("TemplateAdapter", "取消收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            // Same rollback as the add path, applied when the removal fails.
                            LogUtils.e("TemplateAdapter", "取消收藏失败: $errorMsg")
                            // 恢复原状态
                            item.isSelect = if (!newFavoriteState) 1L else 0L
                            if (boundItem === item) updateFavoriteIcon(ivFavorite, item.isSelected())
                        }
                    })
                }
            }

            // 模板项点击事件 - 跳转到模板详情页
            ClickUtils.setOnClickListener(itemView) {
                // Logs the item's details, then either delegates to onTemplateClick or, only when
                // no callback was supplied, opens a detail screen itself; the two paths never both
                // run.
                LogUtils.d("TemplateAdapter", "=== 模板点击详细信息 ===")
                LogUtils.d("TemplateAdapter", "模板名称: ${item.name}")
                LogUtils.d("TemplateAdapter", "模板ID: ${item.id}")
                LogUtils.d("TemplateAdapter", "模板位置: $position")
                LogUtils.d("TemplateAdapter", "模板积分: ${item.points}")
                LogUtils.d("TemplateAdapter", "模板玩法类型: ${item.playTypeDescription}")
                LogUtils.d("TemplateAdapter", "模板是否免费: ${item.isFree()}")
                LogUtils.d("TemplateAdapter", "模板制作时长: ${item.makeTime}秒")
                LogUtils.d("TemplateAdapter", "模板是否已收藏: ${item.isSelected()}")
                LogUtils.d("TemplateAdapter", "模板描述: ${item.describe}")
                LogUtils.d("TemplateAdapter", "模板封面: ${item.cover}")
                LogUtils.d("TemplateAdapter", "=== 模板点击详细信息结束 ===")

                // 调用回调（如果有的话）
                onTemplateClick?.invoke(item, position)

                // 跳转到模板详情页面（如果没有回调）
                if (onTemplateClick == null) {
                    LogUtils.d("TemplateAdapter", "=== 跳转模板详情页 ===")
                    LogUtils.d("TemplateAdapter", "模板名称: ${item.name}")
                    LogUtils.d("TemplateAdapter", "模板ID: ${item.id}")
                    LogUtils.d("TemplateAdapter", "模板type: ${item.type}")
                    LogUtils.d("TemplateAdapter", "模板moduleType: ${item.moduleType}")

                    // 根据PayPopManager的viewType决定使用哪个页面
                    val isAuditMode = PayPopManager.getInstance().viewType == 0
                    // A viewType of 0 routes to TemplateDetailVestActivity, and any other value
                    // routes to TemplateDetailActivity.
                    LogUtils.d("TemplateAdapter", "是否审核模式: $isAuditMode")

                    val intent = Intent(itemView.context, if (isAuditMode) TemplateDetailVestActivity::class.java else TemplateDetailActivity::class.java).apply {
                        // The id is passed as a string, and a null id or name becomes an empty
                        // string, so the receiving activity always finds both extras present.
                        putExtra("template_id", item.id?.toString() ?: "")
                        putExtra("template_title", item.name ?: "")
                    }

                    LogUtils.d("TemplateAdapter", "=== 跳转模板详情页结束 ===")

                    // Started from the row's own context, the one taken from the parent at
                    // inflation.
                    itemView.context.startActivity(intent)
                }

            }
        }

        /**
         * 更新收藏图标
         */
        fun updateFavoriteIcon(imageView: android.widget.ImageView, isFavorite: Boolean) {
            // Maps the boolean to the collected or uncollected mipmap; callers pass either the
            // item's current state, the just-toggled state or the rolled-back state.
            if (isFavorite) {
                imageView.setImageResource(R.mipmap.icon_collect) // 已收藏状态
            } else {
                imageView.setImageResource(R.mipmap.icon_collect_un) // 未收藏状态
            }
        }
    }
}
