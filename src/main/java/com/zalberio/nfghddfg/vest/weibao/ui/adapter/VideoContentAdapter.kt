/*
 * Binds a fixed list of items to RecyclerView rows, each showing a cover image loaded through
 * GlideUtil and a title. Every row is inflated from the same layout, and its holder looks up three
 * views once. Each bind makes the cover and title visible and hides the load-more view. Tapping a
 * cover passes that row's item to the optional click callback; without a callback the tap does
 * nothing.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.google.android.material.imageview.ShapeableImageView

class VideoContentAdapter(
    private val list: List<SzkjModuleRespAPPVO>,
    private val onLoadMore: () -> Unit,
    private val onItemClick: ((SzkjModuleRespAPPVO) -> Unit)? = null
) : RecyclerView.Adapter<VideoContentAdapter.ContentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_content, parent, false)
        return ContentViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        val appvo = list[position]
        // Visibility is set again on every bind because a recycled holder keeps whatever state the
        // previous bind left on it.
        holder.ivCover.visibility = android.view.View.VISIBLE
        holder.tvTitle.visibility = android.view.View.VISIBLE
        holder.btnLoadMore.visibility = android.view.View.GONE
        // A null cover is passed as an empty string, so GlideUtil gets a non-null argument here.
        GlideUtil.loadSmall(
            holder.ivCover.context,
            appvo.cover ?: "",
            holder.ivCover
        )
        // A null name gives blank text, which also clears any title left over from a recycled row.
        holder.tvTitle.text = appvo.name ?: ""

        // 点击封面时回调条目点击
        holder.ivCover.setOnClickListener {
            onItemClick?.invoke(appvo)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Uses the same indexing as binding, so a position outside 0 until the list size throws
     * IndexOutOfBoundsException.
     */
    fun getItem(position: Int): SzkjModuleRespAPPVO = list[position]

    /**
     * Keeps the views found at inflation time so that binding does not call findViewById for each
     * item.
     */
    class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val btnLoadMore: TextView = itemView.findViewById(R.id.btn_load_more)
    }
}
