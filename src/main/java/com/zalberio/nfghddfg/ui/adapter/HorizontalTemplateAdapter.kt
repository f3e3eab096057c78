/*
 * Shows template modules in a horizontal RecyclerView, each with a cover image, a favorite heart
 * and a selection border. The adapter owns its own list: setData replaces it wholesale, addData
 * appends to it, and rows are bound from it by position. The selection is kept as a module id in
 * selectedModuleId, whose setter refreshes the rows holding the old and the new id so that bind
 * redraws their borders. Tapping the heart flips the item's select flag and the icon at once, then
 * calls PublicRepository to add or remove the favorite. On error it restores the flag and rebinds
 * that row.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.google.android.material.imageview.ShapeableImageView

class HorizontalTemplateAdapter(
    private val onItemClick: ((data: SzkjModuleRespAPPVO, position: Int) -> Unit)? = null
) : RecyclerView.Adapter<HorizontalTemplateAdapter.TemplateViewHolder>() {

    /**
     * Filled only through setData and addData, which copy elements in, so later changes to the
     * caller's list are not seen here.
     */
    private val dataList = mutableListOf<SzkjModuleRespAPPVO>()

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        private val ivFavorite: ImageView = itemView.findViewById(R.id.iv_favorite)
        private val flSelectedIndicator: FrameLayout = itemView.findViewById(R.id.fl_selected_indicator)
        private val viewSelectedBorder: View = itemView.findViewById(R.id.view_selected_border)

        // Cover, heart and border are all derived from the item and selectedModuleId at bind time,
        // so any row refresh redraws them from the current state.
        fun bind(item: SzkjModuleRespAPPVO, position: Int) {
            // 加载封面图片
            if (item.cover.isNullOrEmpty()) {
                // A null or empty cover falls back to the default image, which also replaces any
                // image left over from a recycled holder.
                ivCover.setImageResource(R.drawable.ic_avatar_default)
            } else {
                GlideUtil.load(itemView.context, item.cover, ivCover)
            }

            // 更新收藏状态图标
            updateFavoriteIcon(item.isSelected)

            // 更新选中状态
            updateSelectedState(item.id == selectedModuleId)

            // 收藏点击事件
            ClickUtils.setOnClickListener(ivFavorite) {
                // The item is updated before the request is sent, so the heart changes without
                // waiting for the network.
                val newFavoriteState = !item.isSelected
                item.select = if (newFavoriteState) 1L else 0L
                updateFavoriteIcon(newFavoriteState)
                LogUtils.d("HorizontalTemplateAdapter", "收藏状态改变: ${item.name}, 收藏: $newFavoriteState")

                // 调用收藏接口
                val publicRepository = PublicRepository()
                // A new repository is created for each tap, and a null item id is sent as 0 in
                // both calls.
                if (newFavoriteState) {
                    // 添加收藏
                    publicRepository.addFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        // Success only logs, because the state set above is already in place.
                        override fun onSuccess(data: Int) {
                            LogUtils.d("HorizontalTemplateAdapter", "添加收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("HorizontalTemplateAdapter", "添加收藏失败: $errorMsg")
                            // 恢复状态
                            item.select = if (newFavoriteState) 0L else 1L
                            // The row is found by identity instead of by the captured position,
                            // because the list may have been replaced or shifted while the request
                            // ran. If the item is gone, nothing is refreshed.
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
                            // 恢复状态
                            item.select = if (newFavoriteState) 0L else 1L
                            // This mirrors the add path: select goes back to 1, and the row is
                            // rebound if it is still in the list.
                            val revertIndex = dataList.indexOfFirst { it === item }
                            if (revertIndex >= 0) notifyItemChanged(revertIndex)
                        }
                    })
                }
            }

            // 点击整个Item
            ClickUtils.setOnClickListener(itemView) {
                onItemClick?.invoke(item, position)
            }
        }

        // Sets only the icon and leaves the item untouched.
        fun updateFavoriteIcon(isFavorite: Boolean) {
            if (isFavorite) {
                ivFavorite.setImageResource(R.mipmap.item_like_sel)
            } else {
                ivFavorite.setImageResource(R.mipmap.item_like_nor)
            }
        }

        // 更新选中状态
        private fun updateSelectedState(isSelected: Boolean) {
            // The indicator and the border always change together, so a recycled holder never
            // keeps a stale border.
            if (isSelected) {
                flSelectedIndicator.visibility = View.VISIBLE
                viewSelectedBorder.visibility = View.VISIBLE
            } else {
                flSelectedIndicator.visibility = View.GONE
                viewSelectedBorder.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_template_horizontal, parent, false)
        return TemplateViewHolder(view)
    }

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        // 添加边界检查
        if (position < dataList.size) {
            // Positions at or past the list size are skipped, which leaves the holder's previous
            // content untouched.
            holder.bind(dataList[position], position)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    // 选中的模板ID，设置时刷新新旧选中项
    var selectedModuleId: Long? = null
        set(value) {
            // The old id is read before it is overwritten so that both rows can be refreshed.
            // Changing from 7 to 9 rebinds the row with id 7 (border off) and the row with id 9
            // (border on), and a null id or one that is not in the list is skipped.
            val oldSelectedId = field
            field = value

            // 通知旧选中项更新
            if (oldSelectedId != null) {
                // Only the first row with a matching id is refreshed.
                val oldIndex = dataList.indexOfFirst { it.id == oldSelectedId }
                if (oldIndex >= 0) {
                    notifyItemChanged(oldIndex)
                }
            }

            // 通知新选中项更新
            if (value != null) {
                val newIndex = dataList.indexOfFirst { it.id == value }
                if (newIndex >= 0) {
                    notifyItemChanged(newIndex)
                }
            }
        }

    fun setData(list: List<SzkjModuleRespAPPVO>) {
        LogUtils.d("HorizontalTemplateAdapter", "setData被调用，数据数量: ${list.size}")
        dataList.clear()
        dataList.addAll(list)
        // Every row is redrawn because the replacement gives no finer change information.
        notifyDataSetChanged()
        LogUtils.d("HorizontalTemplateAdapter", "数据设置完成，当前itemCount: ${itemCount}")
    }

    fun addData(list: List<SzkjModuleRespAPPVO>) {
        // The insert range starts at the old size: with 10 rows, appending 5 announces positions
        // 10 to 14.
        val startPosition = dataList.size
        dataList.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
    }
}
