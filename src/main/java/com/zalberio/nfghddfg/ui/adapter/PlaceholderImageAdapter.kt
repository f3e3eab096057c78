/*
 * Each row's views are looked up by id once, when its holder is made. Binding sets the text and
 * image and attaches the tap handler on every bind.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.ui.activity.ZAWImageToVideoActivity.PlaceholderItem
import com.zalberio.nfghddfg.utils.ClickUtils

/** The image-to-video screen's prompt samples: picture and name; a tap hands the sample to the screen. */
class PlaceholderImageAdapter(
    private val items: List<PlaceholderItem>,
    private val onItemClick: (PlaceholderItem) -> Unit
) : RecyclerView.Adapter<PlaceholderImageAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These ids come from the item_style_prompt row layout, which must keep ivStyle and
         * tvStyleName.
         */
        val ivImage: ImageView = itemView.findViewById(R.id.ivStyle)
        val tvName: TextView = itemView.findViewById(R.id.tvStyleName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_style_prompt, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvName.text = item.name
        // An imageResId of 0 means the item has no picture. The drawable is cleared so that a
        // recycled row does not keep the previous item's image.
        if (item.imageResId != 0) holder.ivImage.setImageResource(item.imageResId) else holder.ivImage.setImageDrawable(null)
        // The handler is set again on every bind, so a reused row reports the item it shows now
        // and not the one it was first made for.
        ClickUtils.setOnClickListener(holder.itemView) { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
