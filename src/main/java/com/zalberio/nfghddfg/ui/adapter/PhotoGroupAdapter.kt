/*
 * Shows photo template groups with the video group's row layout and view holder, so both group
 * lists render through the shared bindGroup. The templates after each group's first one go to a
 * PhotoContentAdapter. updateData swaps the whole list and redraws every row.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.ItemVideoGroupBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO

/**
 * 图片分类的分组列表，条目与视频分组相同，其余模板交给 PhotoContentAdapter
 */
class PhotoGroupAdapter(
    private var photoGroups: List<PhotoGroup>,
    private val onLoadMore: (Int) -> Unit,
    private val onItemClick: (SzkjModuleRespAPPVO) -> Unit,
    private val onFavoriteClick: (SzkjModuleRespAPPVO, Boolean) -> Unit
) : RecyclerView.Adapter<VideoGroupAdapter.ViewHolder>() {

    fun updateData(newGroups: List<PhotoGroup>) {
        photoGroups = newGroups
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoGroupAdapter.ViewHolder =
        VideoGroupAdapter.ViewHolder(ItemVideoGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VideoGroupAdapter.ViewHolder, position: Int) {
        val group = photoGroups[position]
        // The row position is passed as the group index, so load-more taps report which group
        // asked for more.
        bindGroup(holder.binding, group.title, group.list, position, onLoadMore, onItemClick, onFavoriteClick) { list, more, click ->
            PhotoContentAdapter(list, more, click)
        }
    }

    override fun getItemCount(): Int = photoGroups.size
}
