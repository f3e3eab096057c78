/*
 * Binds each string of a fixed list to one marquee row; the list is set at construction and has no
 * update method.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.ItemMarqueeWeibaoBinding

/** 会员页跑马灯：一行一条开通记录 */
class MarqueeAdapter(private val items: List<String>) : RecyclerView.Adapter<MarqueeAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemMarqueeWeibaoBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemMarqueeWeibaoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * Position maps directly to the list index, so row count and content both come from items.
         */
        holder.binding.tvMarqueeItem.text = items[position]
    }

    override fun getItemCount(): Int = items.size
}
