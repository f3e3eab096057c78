/*
 * Shows module items as image cards, each with a favorite toggle. Items enter through setData,
 * which replaces the list, or addData, which appends to it, and both keep them in dataList. Each
 * bind loads the cover or a default drawable, draws the favorite icon from item.isSelected, and
 * sets up two click handlers. A favorite click flips the item's selection and icon at once, then
 * calls PublicRepository to add or remove the favorite. On error it restores the earlier state. A
 * click on the row passes the item and its bound position to the optional onItemClick.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class ModelChangeAdapter(
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : RecyclerView.Adapter<ModelChangeAdapter.ModelChangeViewHolder>() {

    /**
     * The adapter keeps its own list: setData and addData copy the given elements into it, so a
     * caller's list is not held.
     */
    private val dataList = mutableListOf<SzkjModuleRespAPPVO>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModelChangeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_model_change, parent, false)
        return ModelChangeViewHolder(view)
    }

    override fun onBindViewHolder(holder: ModelChangeViewHolder, position: Int) {
        // A position past the end of dataList is skipped, and the holder keeps whatever it showed
        // before.
        if (position < dataList.size) {
            holder.bind(dataList[position], position)
        }
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * 设置数据
     */
    fun setData(list: List<SzkjModuleRespAPPVO>) {
        LogUtils.d("ModelChangeAdapter", "setData被调用，数据数量: ${list.size}")
        dataList.clear()
        dataList.addAll(list)
        // The whole content was replaced, so every visible row is rebound instead of only a range.
        notifyDataSetChanged()
        LogUtils.d("ModelChangeAdapter", "数据设置完成，当前itemCount: ${itemCount}")
    }

    /**
     * 添加数据
     */
    fun addData(list: List<SzkjModuleRespAPPVO>) {
        // The old size is read before addAll so that the inserted range starts at the old end. For
        // example, 10 items plus 5 new ones gives notifyItemRangeInserted(10, 5).
        val startPosition = dataList.size
        dataList.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
    }

    /**
     * ViewHolder
     */
    inner class ModelChangeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        private val ivFavorite: ImageView = itemView.findViewById(R.id.iv_favorite)
        /**
         * The item last bound to this holder. Holders are recycled, so the async error callbacks
         * compare it by identity before they touch the icon.
         */
        private var boundItem: SzkjModuleRespAPPVO? = null

        fun bind(item: SzkjModuleRespAPPVO, position: Int) {
            boundItem = item
            // 加载图片
            if (!item.cover.isNullOrEmpty()) {
                GlideUtil.load(itemView.context, item.cover, ivCover)
            } else {
                ivCover.setImageResource(R.drawable.ic_avatar_default)
            }

            // 收藏状态
            updateFavoriteIcon(item.isSelected)

            // 收藏点击
            ClickUtils.setOnClickListener(ivFavorite) {
                // The state from before the click is captured here; both the add-or-remove choice
                // and the rollback on error use it.
                val isSelected = item.isSelected
                val newSelected = !isSelected
                // Selection is stored as 1L for selected and 0L for not selected.
                item.setSelect(if (newSelected) 1L else 0L)
                updateFavoriteIcon(newSelected)
                LogUtils.d("ModelChangeAdapter", "收藏状态改变: ${item.name}, 收藏: $newSelected")

                // Each favorite click creates a new PublicRepository.
                val repository = PublicRepository()
                // If the item was not selected before the click, it becomes a favorite; otherwise
                // its favorite is removed.
                if (!isSelected) {
                    // A null id is sent as 0L.
                    repository.addFavorite(item.id ?:0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("ModelChangeAdapter", "添加收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("ModelChangeAdapter", "添加收藏失败: $errorMsg")
                            // On failure the item goes back to the state from before the click, and
                            // the icon too while this row still shows the item.
                            item.setSelect(if (isSelected) 1L else 0L)
                            if (boundItem === item) updateFavoriteIcon(item.isSelected)
                        }
                    })
                } else {
                    repository.removeFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("ModelChangeAdapter", "取消收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("ModelChangeAdapter", "取消收藏失败: $errorMsg")
                            // This mirrors the add failure: here isSelected was true, so 1L is
                            // written back and the selected icon returns if the row still shows
                            // this item.
                            item.setSelect(if (isSelected) 1L else 0L)
                            if (boundItem === item) updateFavoriteIcon(item.isSelected)
                        }
                    })
                }
            }

            // 项点击
            ClickUtils.setOnClickListener(itemView) {
                // The position passed is the one captured at bind time, not read when the click
                // happens.
                onItemClick?.invoke(item, position)
            }
        }

        /**
         * Picks the selected or unselected mipmap from the flag; only bind and the click and error
         * paths call this.
         */
        private fun updateFavoriteIcon(isFavorite: Boolean) {
            if (isFavorite) {
                ivFavorite.setImageResource(R.mipmap.item_like_sel)
            } else {
                ivFavorite.setImageResource(R.mipmap.item_like_nor)
            }
        }
    }
}
