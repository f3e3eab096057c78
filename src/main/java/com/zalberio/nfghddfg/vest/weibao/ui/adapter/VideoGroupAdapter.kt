/*
 * Binds each group row through bindGroup: a title, the first template shown large with a favorite
 * toggle, and the remaining templates in a two-column grid built by the content adapter factory.
 * VideoGroupAdapter supplies VideoContentAdapter, and PhotoGroupAdapter reuses the same holder and
 * binding with its own factory.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.ItemVideoGroupWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil

/**
 * 视频分类的分组列表：每组一个标题、首个模板大图（可收藏），其余模板交给 VideoContentAdapter
 */
class VideoGroupAdapter(
    private var videoGroups: List<VideoGroup>,
    private val onLoadMore: (Int) -> Unit,
    private val onVideoClick: (SzkjModuleRespAPPVO) -> Unit,
    private val onCollectToggle: (SzkjModuleRespAPPVO, Boolean) -> Unit
) : RecyclerView.Adapter<VideoGroupAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemVideoGroupWeibaoBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Swaps the list and redraws every group row.
     */
    fun updateData(newGroups: List<VideoGroup>) {
        videoGroups = newGroups
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemVideoGroupWeibaoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val group = videoGroups[position]
        bindGroup(holder.binding, group.title, group.list, position, onLoadMore, onVideoClick, onCollectToggle) { list, more, click ->
            VideoContentAdapter(list, more, click)
        }
    }

    override fun getItemCount(): Int = videoGroups.size
}

/** 分组条目的绑定，视频与图片分组共用 */
internal fun bindGroup(
    b: ItemVideoGroupWeibaoBinding,
    title: String,
    list: List<SzkjModuleRespAPPVO>,
    groupIndex: Int,
    onLoadMore: (Int) -> Unit,
    onClick: (SzkjModuleRespAPPVO) -> Unit,
    onFavorite: (SzkjModuleRespAPPVO, Boolean) -> Unit,
    contentAdapter: (List<SzkjModuleRespAPPVO>, () -> Unit, (SzkjModuleRespAPPVO) -> Unit) -> RecyclerView.Adapter<*>
) {
    b.tvGroupTitle.text = title
    // An empty list hides the large image, its title and the favorite icon.
    val first = list.firstOrNull()
    val firstVisibility = if (first == null) View.GONE else View.VISIBLE
    b.ivFirstImage.visibility = firstVisibility
    b.tvTitle.visibility = firstVisibility
    b.ivFavorite.visibility = firstVisibility
    if (first != null) {
        // Uses cover when non-empty, else url, else an empty string; cover "" with url "a.jpg"
        // loads a.jpg.
        GlideUtil.load(b.root.context, first.cover?.takeIf { it.isNotEmpty() } ?: first.url ?: "", b.ivFirstImage)
        b.tvTitle.text = first.name
        b.ivFirstImage.setOnClickListener { onClick(first) }
        b.ivFavorite.isSelected = first.isSelected()
        b.ivFavorite.setOnClickListener {
            // Flips the icon state first, then reports the new state, so the callback gets true
            // when a template becomes a favorite.
            it.isSelected = !it.isSelected
            onFavorite(first, it.isSelected)
        }
    }
    // Both the more button and the grid's load-more callback report this group's index.
    b.tvGroupMore.setOnClickListener { onLoadMore(groupIndex) }
    b.rvGroupContent.layoutManager = GridLayoutManager(b.root.context, 2)
    // The grid drops the first template, already shown large; five templates give four grid cells.
    b.rvGroupContent.adapter = contentAdapter(list.drop(1), { onLoadMore(groupIndex) }, onClick)
}
