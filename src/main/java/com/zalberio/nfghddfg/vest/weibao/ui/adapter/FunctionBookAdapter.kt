/*
 * Shows a fixed list of banner items as icons, loading each item's url through GlideUtil.load, and
 * passes the tapped item to onItemClick. The list is taken at construction and the adapter has no
 * way to replace it, so new data needs a new adapter.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil

/**
 * 功能书适配器
 */
class FunctionBookAdapter(
    private val dataList: List<SzkjModuleBannerRespAPPVO>,
    private val onItemClick: (SzkjModuleBannerRespAPPVO) -> Unit
) : RecyclerView.Adapter<FunctionBookAdapter.FunctionBookViewHolder>() {
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FunctionBookViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_function_book, parent, false)
        return FunctionBookViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: FunctionBookViewHolder, position: Int) {
        val item = dataList[position]
        
        // 加载书图标
        GlideUtil.load(holder.ivBookIcon.context, item.url, holder.ivBookIcon)
        
        // The listener is reassigned on every bind, so a recycled view reports the item it now
        // shows.
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }
    
    override fun getItemCount(): Int = dataList.size
    
    /**
     * The icon view is looked up once per holder, not on every bind.
     */
    class FunctionBookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBookIcon: ImageView = itemView.findViewById(R.id.ivBookIcon)
    }
}
