/*
 * Shows a name and either a drawable resource or a plain color for each placeholder item, and
 * forwards row clicks with the bound item.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAImageToVideoActivity.PlaceholderItem
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils

/**
 * 占位图适配器：图片为 0 时用颜色背景，点击交给 onItemClick
 */
class PlaceholderImageAdapter(
    private val items: List<PlaceholderItem>,
    private val onItemClick: (PlaceholderItem) -> Unit
) : RecyclerView.Adapter<PlaceholderImageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_placeholder_image_weibao, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name
        // An imageResId of 0 means no drawable; the image is then cleared and the color shows as
        // the background.
        if (item.imageResId != 0) {
            holder.ivPlaceholder.setImageResource(item.imageResId)
        } else {
            holder.ivPlaceholder.setImageDrawable(null)
            // item.color must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise
            // it throws IllegalArgumentException.
            holder.ivPlaceholder.setBackgroundColor(Color.parseColor(item.color))
        }
        // The listener is set on every bind and captures this item, so a recycled row reports its
        // current item.
        ClickUtils.setOnClickListener(holder.itemView) { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder, not on each bind.
         */
        val ivPlaceholder: ImageView = itemView.findViewById(R.id.ivPlaceholder)
        val tvName: TextView = itemView.findViewById(R.id.tvName)
    }
}
