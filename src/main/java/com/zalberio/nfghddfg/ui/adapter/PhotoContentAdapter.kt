/*
 * Binds module items into rows that show a cover image, loaded through GlideUtil.loadSmall, and
 * the item's name. Only a tap on the cover reports the item to onItemClick. The adapter holds the
 * caller's MutableList by reference, so changes made to it by the caller appear only once the
 * caller notifies the adapter.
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

class PhotoContentAdapter(
    private val list: MutableList<SzkjModuleRespAPPVO>,
    private val onLoadMore: () -> Unit,
    private val onItemClick: ((SzkjModuleRespAPPVO) -> Unit)? = null
) : RecyclerView.Adapter<PhotoContentAdapter.ContentViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_content, parent, false)
        return ContentViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        // There is no bounds check here; position stays valid because getItemCount reads the same
        // list.
        val item = list[position]

        // 正常内容项
        holder.ivCover.visibility = View.VISIBLE
        holder.tvTitle.visibility = View.VISIBLE
        holder.btnLoadMore.visibility = View.GONE

        // A null cover and a null name are replaced by empty strings instead of being passed on as
        // null.
        GlideUtil.loadSmall(holder.ivCover.context, item.cover ?: "", holder.ivCover)
        holder.tvTitle.text = item.name ?: ""

        // The listener is attached to the cover view only, so a tap elsewhere in the row does
        // nothing.
        holder.ivCover.setOnClickListener {
            onItemClick?.invoke(item)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * 获取指定位置的数据项
     */
    fun getItem(position: Int): SzkjModuleRespAPPVO {
        // This indexes the list directly, so a position outside 0 until list.size throws
        // IndexOutOfBoundsException.
        return list[position]
    }

    class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ShapeableImageView =
            itemView.findViewById(R.id.iv_cover)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val btnLoadMore: TextView = itemView.findViewById(R.id.btn_load_more)
    }
}
