/*
 * Shows a fixed list of KvItem entries as circular icons; the list comes from the constructor and
 * is never replaced. Each bind loads iconUrl when isNetworkImage() is true and otherwise the
 * iconRes drawable, and a tap reports the row position to onItemClick.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.KvItem
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil

/**
 * KV区域适配器
 * 用于展示圆形图标列表
 */
class ModelVestKvAdapter(
    private val list: List<KvItem>,
    private val onItemClick: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<ModelVestKvAdapter.ModelVestKvViewHolder>() {

    /**
     * KV项ViewHolder
     */
    class ModelVestKvViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModelVestKvViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_model_vest_kv, parent, false)
        return ModelVestKvViewHolder(view)
    }

    override fun onBindViewHolder(holder: ModelVestKvViewHolder, position: Int) {
        val item = list[position]
        
        // 根据 KvItem 的类型加载图片
        if (item.isNetworkImage()) {
            GlideUtil.loadCircle(
                holder.ivIcon.context,
                item.iconUrl,
                holder.ivIcon
            )
        } else {
            // Only a positive iconRes is loaded; with 0 or less nothing is set, so a reused view
            // keeps whatever icon it last showed.
            if (item.iconRes > 0) {
                GlideUtil.loadCircle(
                    holder.ivIcon.context,
                    item.iconRes,
                    holder.ivIcon
                )
            }
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener {
            // Reports the position captured at bind time; the item itself is not passed.
            onItemClick?.invoke(position)
        }
    }

    override fun getItemCount(): Int = list.size
}
