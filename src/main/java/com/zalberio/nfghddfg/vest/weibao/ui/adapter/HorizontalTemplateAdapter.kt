/*
 * An adapter for a horizontal list of template covers that shows two separate marks on each item.
 * The favourite heart follows each item's own select field, while the selection border follows one
 * adapter-wide selectedModuleId. Data comes in through setData, which replaces the list, or
 * addData, which appends to it. setSelectedModuleId refreshes only the rows whose id matches the
 * old or the new value. Tapping the heart flips select at once and calls PublicRepository to add
 * or remove the favourite; if the call fails, the field is set back and that row is rebound.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.google.android.material.imageview.ShapeableImageView

/**
 * 水平模板适配器
 * 横向滚动的模板列表
 */
class HorizontalTemplateAdapter(
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : RecyclerView.Adapter<HorizontalTemplateAdapter.TemplateViewHolder>() {

    /**
     * addAll stores references to the caller's objects, so toggling a favourite changes those
     * objects in place.
     */
    private val dataList = mutableListOf<SzkjModuleRespAPPVO>()
    /**
     * This value is compared with each item's id during bind. It is not cleared by setData, so a
     * new list that holds the same id shows that item as selected again.
     */
    private var selectedModuleId: Long? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_template_horizontal, parent, false)
        return TemplateViewHolder(view)
    }

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        // This skips binding for any position past the end of dataList.
        if (position < dataList.size) {
            holder.bind(dataList[position], position)
        }
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * 设置数据
     */
    fun setData(list: List<SzkjModuleRespAPPVO>) {
        // A full replace needs notifyDataSetChanged because the old and new lists can differ in
        // every row.
        LogUtils.d("HorizontalTemplateAdapter", "setData被调用，数据数量: ${list.size}")
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
        LogUtils.d("HorizontalTemplateAdapter", "数据设置完成，当前itemCount: ${itemCount}")
    }

    /**
     * 添加数据
     */
    fun addData(list: List<SzkjModuleRespAPPVO>) {
        // The start index is read before the items are appended. With 10 items already present and
        // 5 added, positions 10 to 14 are reported as inserted.
        val startPosition = dataList.size
        dataList.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
    }

    /**
     * 设置选中的模板ID
     */
    fun setSelectedModuleId(moduleId: Long?) {
        val oldSelectedModuleId = selectedModuleId
        selectedModuleId = moduleId

        // 找到旧选中项的位置并刷新
        if (oldSelectedModuleId != null) {
            val oldIndex = dataList.indexOfFirst { it.id == oldSelectedModuleId }
            if (oldIndex >= 0) {
                notifyItemChanged(oldIndex)
            }
        }

        // 找到新选中项的位置并刷新
        if (moduleId != null) {
            val newIndex = dataList.indexOfFirst { it.id == moduleId }
            if (newIndex >= 0) {
                notifyItemChanged(newIndex)
            }
        }
    }

    /**
     * 获取选中的模板ID
     */
    fun getSelectedModuleId(): Long? = selectedModuleId

    /**
     * This is declared inner so it can read selectedModuleId, dataList and onItemClick from the
     * adapter.
     */
    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        private val ivFavorite: ImageView = itemView.findViewById(R.id.iv_favorite)
        private val flSelectedIndicator: FrameLayout = itemView.findViewById(R.id.fl_selected_indicator)
        private val viewSelectedBorder: View = itemView.findViewById(R.id.view_selected_border)

        /**
         * Both click listeners are replaced on every bind, so they always refer to the item
         * currently shown in this holder.
         */
        fun bind(item: SzkjModuleRespAPPVO, position: Int) {
            // 设置封面图
            if (item.cover.isNullOrEmpty()) {
                ivCover.setImageResource(R.drawable.ic_avatar_default)
            } else {
                GlideUtil.load(itemView.context, item.cover, ivCover)
            }

            // 设置收藏图标
            updateFavoriteIcon(item.isSelected())

            // 设置选中状态
            updateSelectedState(item.id == selectedModuleId)

            // 收藏点击事件
            ClickUtils.setOnClickListener(ivFavorite) {
                val newSelect = !item.isSelected()
                item.select = if (newSelect) 1L else 0L
                updateFavoriteIcon(newSelect)

                LogUtils.d("HorizontalTemplateAdapter", "收藏状态改变: ${item.name}, 收藏: $newSelect")

                // 调用API更新收藏状态
                val publicRepository = PublicRepository()
                if (newSelect) {
                    // 添加收藏
                    publicRepository.addFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("HorizontalTemplateAdapter", "添加收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("HorizontalTemplateAdapter", "添加收藏失败: $errorMsg")
                            // 恢复UI状态
                            item.select = if (!newSelect) 1L else 0L
                            val revertIndex = dataList.indexOfFirst { it === item }
                            if (revertIndex >= 0) notifyItemChanged(revertIndex)
                        }
                    })
                } else {
                    // 取消收藏
                    publicRepository.removeFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("HorizontalTemplateAdapter", "取消收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("HorizontalTemplateAdapter", "取消收藏失败: $errorMsg")
                            // 恢复UI状态
                            item.select = if (!newSelect) 1L else 0L
                            val revertIndex = dataList.indexOfFirst { it === item }
                            if (revertIndex >= 0) notifyItemChanged(revertIndex)
                        }
                    })
                }
            }

            // 项点击事件
            ClickUtils.setOnClickListener(itemView) {
                // The position passed here is the one captured at bind time.
                onItemClick?.invoke(item, position)
            }
        }

        /**
         * 更新收藏图标
         * @param isFavorite true显示选中状态
         */
        fun updateFavoriteIcon(isFavorite: Boolean) {
            if (isFavorite) {
                ivFavorite.setImageResource(R.mipmap.item_like_sel)
            } else {
                ivFavorite.setImageResource(R.mipmap.item_like_nor)
            }
        }

        /**
         * 更新选中状态
         */
        private fun updateSelectedState(isSelected: Boolean) {
            if (isSelected) {
                flSelectedIndicator.visibility = View.VISIBLE
                viewSelectedBorder.visibility = View.VISIBLE
            } else {
                flSelectedIndicator.visibility = View.GONE
                viewSelectedBorder.visibility = View.GONE
            }
        }
    }
}
