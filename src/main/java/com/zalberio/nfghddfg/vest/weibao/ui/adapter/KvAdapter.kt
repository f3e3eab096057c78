/*
 * Shows a fixed list of KvItem entries as tiles, each with a circular icon and a title. The icon
 * is loaded from a URL or from a local resource, depending on isNetworkImage. Taps pass only the
 * position to the optional onItemClick callback.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.KvItem
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class KvAdapter(
    private val list: List<KvItem>,
    private val onItemClick: ((position: Int) -> Unit)? = null
) : RecyclerView.Adapter<KvAdapter.KvViewHolder>() {

    class KvViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KvViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_kv, parent, false)
        // 动态设置宽度为父布局测量宽度的1/5
        val layoutParams = view.layoutParams
        // Each tile is one fifth of the parent's measured width, e.g. 1080 px gives 216 px, so
        // five tiles fill a row. The width is read when the holder is created, so a parent not yet
        // measured gives 0.
        layoutParams.width = parent.measuredWidth / 5
        view.layoutParams = layoutParams
        return KvViewHolder(view)
    }

    override fun onBindViewHolder(holder: KvViewHolder, position: Int) {
        val item = list[position]
        // 根据是否为网络图片使用不同的加载方法
        if (item.isNetworkImage()) {
            LogUtils.d("KvAdapter", "加载网络图片: ${item.iconUrl}, 标题: ${item.title}")
            GlideUtil.loadCircle(holder.ivIcon.context, item.iconUrl, holder.ivIcon)
        } else {
            LogUtils.d("KvAdapter", "加载本地资源: ${item.iconRes}, 标题: ${item.title}")
            GlideUtil.loadCircle(holder.ivIcon.context, item.iconRes, holder.ivIcon)
        }
        holder.tvTitle.text = item.title
        
        // 添加点击事件
        holder.itemView.setOnClickListener {
            LogUtils.d("KvAdapter", "点击金刚位: position=$position, title=${item.title}")
            onItemClick?.invoke(position)
        }
    }

    override fun getItemCount(): Int = list.size
}
