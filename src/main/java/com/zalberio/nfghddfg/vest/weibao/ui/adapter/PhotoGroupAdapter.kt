/*
 * Binds photo groups with the video group's holder and layout, delegating each row to bindGroup
 * and supplying PhotoContentAdapter for the grid of remaining templates.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.ItemVideoGroupWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO

/**
 * 图片分类的分组列表，条目与视频分组相同，其余模板交给 PhotoContentAdapter
 */
class PhotoGroupAdapter(
    private var data: List<PhotoGroup>,
    private val onLoadMore: (Int) -> Unit,
    private val onItemClick: (SzkjModuleRespAPPVO) -> Unit,
    private val onCollectionChanged: (SzkjModuleRespAPPVO, Boolean) -> Unit
) : RecyclerView.Adapter<VideoGroupAdapter.ViewHolder>() {

    /**
     * Replaces the whole list and redraws every row; the old list is not merged.
     */
    fun updateData(newGroups: List<PhotoGroup>) {
        data = newGroups
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoGroupAdapter.ViewHolder =
        VideoGroupAdapter.ViewHolder(ItemVideoGroupWeibaoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VideoGroupAdapter.ViewHolder, position: Int) {
        val group = data[position]
        // The row position is passed as the group index, so onLoadMore reports which group asked
        // for more.
        bindGroup(holder.binding, group.title, group.list, position, onLoadMore, onItemClick, onCollectionChanged) { list, more, click ->
            PhotoContentAdapter(list, more, click)
        }
    }

    override fun getItemCount(): Int = data.size
}
