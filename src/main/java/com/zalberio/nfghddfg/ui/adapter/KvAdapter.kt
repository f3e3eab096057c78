/*
 * Shows a fixed list of icon-and-title items, each one a fifth of the parent's width, and reports
 * taps by position. Icons load as circles through GlideUtil, from a network URL or a local
 * resource depending on the item's flag. The list is passed in once and never changed here.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.KvItem
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils

class KvAdapter(
    private val list: List<KvItem>,
    private val onItemClick: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<KvAdapter.KvViewHolder>() {

    class KvViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KvViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kv, parent, false)
        
        // 每个item占父布局宽度的1/5
        val layoutParams = view.layoutParams
        // Uses the parent's width as measured at inflation time: a 1080 px parent gives each item
        // 216 px, so five items fill one row.
        layoutParams.width = parent.measuredWidth / 5
        view.layoutParams = layoutParams
        
        return KvViewHolder(view)
    }

    override fun onBindViewHolder(holder: KvViewHolder, position: Int) {
        val item = list[position]
        if (item.isNetworkImage) {
            LogUtils.d("KvAdapter", "加载网络图片: ${item.iconUrl}, 标题: ${item.title}")
            GlideUtil.loadCircle(holder.ivIcon.context, item.iconUrl, holder.ivIcon)
        } else {
            LogUtils.d("KvAdapter", "加载本地资源: ${item.iconRes}, 标题: ${item.title}")
            GlideUtil.loadCircle(holder.ivIcon.context, item.iconRes, holder.ivIcon)
        }
        holder.tvTitle.text = item.title
        
        // 设置点击事件
        holder.itemView.setOnClickListener {
            LogUtils.d("KvAdapter", "点击金刚位: position=$position, title=${item.title}")
            // The callback gets only the index into the list, so the caller looks up the item
            // itself.
            onItemClick?.invoke(position)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
