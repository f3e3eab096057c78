/*
 * Shows a list of module cards, each with a cover image and a favourite toggle, and keeps its own
 * copy of the items in dataList. setData replaces the whole list and addData appends to it. Each
 * notifies RecyclerView, which then calls onCreateViewHolder and onBindViewHolder, and binding
 * hands the item to ModelChangeViewHolder.bind. Tapping the heart flips the item's select field
 * and icon at once, then calls addFavorite or removeFavorite on a new PublicRepository, and on
 * failure puts the old value back. Tapping the card passes the item and its bound position to
 * onItemClick.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
 * 卡片界面适配器
 * 用于展示卡片列表
 */
class ModelChangeAdapter(
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : RecyclerView.Adapter<ModelChangeAdapter.ModelChangeViewHolder>() {
    
    /**
     * Callers' lists are copied in, never kept, so later changes to those lists do not reach the
     * adapter; the items themselves are shared, and the favourite toggle changes them in place.
     */
    private val dataList = mutableListOf<SzkjModuleRespAPPVO>()
    
    /**
     * 设置数据
     */
    fun setData(list: List<SzkjModuleRespAPPVO>) {
        LogUtils.d("ModelChangeAdapter", "setData被调用，数据数量: ${list.size}")
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
        LogUtils.d("ModelChangeAdapter", "数据设置完成，当前itemCount: $itemCount")
    }
    
    /**
     * 添加数据
     */
    fun addData(list: List<SzkjModuleRespAPPVO>) {
        // Captured before appending so the inserted range starts at the first new row: 10 rows
        // plus 5 new ones gives notifyItemRangeInserted(10, 5), and an empty list notifies a range
        // of 0.
        val startPosition = dataList.size
        dataList.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModelChangeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_model_change, parent, false)
        return ModelChangeViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: ModelChangeViewHolder, position: Int) {
        // A position at or beyond the current list size is skipped, and that holder keeps whatever
        // it showed before.
        if (position < dataList.size) {
            holder.bind(dataList[position], position)
        }
    }
    
    override fun getItemCount(): Int = dataList.size
    
    /**
     * 卡片项ViewHolder
     */
    inner class ModelChangeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        
        private val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        private val ivFavorite: ImageView = itemView.findViewById(R.id.iv_favorite)
        /**
         * Remembers the item this holder currently shows, so a late error callback can tell
         * whether the holder has since been rebound to another item.
         */
        private var boundItem: SzkjModuleRespAPPVO? = null
        
        fun bind(item: SzkjModuleRespAPPVO, position: Int) {
            boundItem = item
            // 加载封面
            if (!item.cover.isNullOrEmpty()) {
                GlideUtil.load(
                    itemView.context,
                    item.cover,
                    ivCover
                )
            } else {
                ivCover.setImageResource(R.drawable.ic_avatar_default)
            }
            
            // 根据select字段设置收藏状态
            updateFavoriteIcon(item.isSelected)
            
            // 点击 Like 按钮
            ClickUtils.setOnClickListener(ivFavorite) {
                // 切换收藏状态
                val oldState = item.isSelected
                val newState = !oldState
                // The change is applied before the request returns, so the icon reflects the tap
                // immediately and the error callbacks below undo it.
                item.select = if (newState) 1L else 0L
                updateFavoriteIcon(newState)
                
                // 调用相应的API
                LogUtils.d("ModelChangeAdapter", "收藏状态改变: ${item.name}, 收藏: ${newState}")
                
                val repository = PublicRepository()
                if (newState) {
                    // 收藏：调用addFavorite接口
                    repository.addFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("ModelChangeAdapter", "添加收藏成功: $data")
                        }
                        
                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("ModelChangeAdapter", "添加收藏失败: $errorMsg")
                            // 回退状态
                            item.select = if (oldState) 1L else 0L
                            // The item's select is always restored, but the icon is repainted only
                            // if this holder still shows the same item; a recycled holder now
                            // displaying another card is left alone.
                            if (boundItem === item) updateFavoriteIcon(item.isSelected)
                        }
                    })
                } else {
                    // 取消收藏：调用removeFavorite接口
                    repository.removeFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("ModelChangeAdapter", "取消收藏成功: $data")
                        }
                        
                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("ModelChangeAdapter", "取消收藏失败: $errorMsg")
                            // 回退状态
                            item.select = if (oldState) 1L else 0L
                            if (boundItem === item) updateFavoriteIcon(item.isSelected)
                        }
                    })
                }
            }
            
            // 点击卡片
            ClickUtils.setOnClickListener(itemView) {
                // position is the value captured when bind ran, not looked up at click time.
                onItemClick?.invoke(item, position)
            }
        }
        
        /**
         * 更新收藏图标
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
