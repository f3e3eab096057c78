/*
 * Binds a fixed list of modules into RecyclerView rows inflated from item_video_content, each
 * showing a cover thumbnail and a title. Each holder looks up its three views once, when it is
 * created. On each bind, onBindViewHolder reads the item at that position, loads its cover through
 * GlideUtil and wires a cover click to the optional callback with that item.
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

class PhotoContentAdapter(
    private val list: List<SzkjModuleRespAPPVO>,
    private val onLoadMore: () -> Unit,
    private val onItemClick: ((SzkjModuleRespAPPVO) -> Unit)? = null
) : RecyclerView.Adapter<PhotoContentAdapter.ContentViewHolder>() {

    class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val btnLoadMore: TextView = itemView.findViewById(R.id.btn_load_more)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_video_content, parent, false)
        return ContentViewHolder(view)
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        val item = list[position]
        // 显示内容
        holder.ivCover.visibility = View.VISIBLE
        holder.tvTitle.visibility = View.VISIBLE
        holder.btnLoadMore.visibility = View.GONE
        
        // 使用 GlideUtil 加载小图（缩略图）
        GlideUtil.loadSmall(holder.ivCover.context, item.cover ?: "", holder.ivCover)

        // A null name, like a null cover above, is shown as an empty string.
        val title = item.name ?: ""
        holder.tvTitle.text = title

        // 设置点击事件
        holder.ivCover.setOnClickListener {
            // With no callback given, the click listener is still set but does nothing.
            onItemClick?.invoke(item)
        }
    }

    override fun getItemCount(): Int = list.size

    /**
     * 获取指定位置的数据项
     */
    fun getItem(position: Int): SzkjModuleRespAPPVO {
        return list[position]
    }
}
