/*
 * Binds a mutable list of module items to RecyclerView rows that show a cover image and a title.
 * Tapping the cover passes that row's item to an optional click callback.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil
import com.google.android.material.imageview.ShapeableImageView

class VideoContentAdapter(
    private val list: MutableList<SzkjModuleRespAPPVO>,
    private val onLoadMore: () -> Unit,
    private val onItemClick: ((item: SzkjModuleRespAPPVO) -> Unit)? = null
) : RecyclerView.Adapter<VideoContentAdapter.ContentViewHolder>() {

    class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val btnLoadMore: TextView = itemView.findViewById(R.id.btn_load_more)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_video_content, parent, false)
        return ContentViewHolder(view)
    }

    /**
     * Every bind sets all three visibilities explicitly, so a recycled row never keeps an earlier
     * state. The cover and title are shown and the load-more view is hidden.
     */
    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        val item = list[position]
        holder.ivCover.visibility = View.VISIBLE
        holder.tvTitle.visibility = View.VISIBLE
        holder.btnLoadMore.visibility = View.GONE
        // A null cover or name becomes an empty string before it is used.
        GlideUtil.loadSmall(holder.ivCover.context, item.cover ?: "", holder.ivCover)
        holder.tvTitle.text = item.name ?: ""
        // The listener sits on the cover only, so tapping the title does not trigger the callback.
        holder.ivCover.setOnClickListener {
            onItemClick?.invoke(item)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * Reads the backing list directly and throws for a position outside its range.
     */
    fun getItem(position: Int): SzkjModuleRespAPPVO = list[position]
}
