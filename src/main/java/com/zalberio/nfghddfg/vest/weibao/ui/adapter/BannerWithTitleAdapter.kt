/*
 * Shows BannerModuleData items as a RecyclerView list. Each row shows the cover image, loaded
 * through GlideUtil, the name as title and describe as description. A click passes the item and
 * its bound position to the optional callback. The holder looks up its views once, and bind fills
 * them on every reuse.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.BannerModuleData
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil

class BannerWithTitleAdapter(
    private val dataList: List<BannerModuleData>,
    private val onItemClick: ((BannerModuleData, Int) -> Unit)? = null
) : RecyclerView.Adapter<BannerWithTitleAdapter.BannerViewHolder>() {

    /**
     * Declared inner so bind can read the adapter's onItemClick; ivArrow is looked up but never
     * set.
     */
    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivBanner: ImageView = itemView.findViewById(R.id.ivBanner)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        private val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)

        fun bind(data: BannerModuleData, position: Int) {
            // 加载图片
            GlideUtil.load(itemView.context, data.cover, ivBanner)
            
            // 设置标题
            tvTitle.text = data.name
            
            // 设置描述
            tvDescription.text = data.describe
            
            // 点击事件
            itemView.setOnClickListener {
                // Both the item and the position are captured when the row is bound, so a click
                // reports the values from the last bind of this holder.
                onItemClick?.invoke(data, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_with_title, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // Indexes the constructor list directly, so the list must not shrink while the
        // RecyclerView still shows positions from its old size.
        holder.bind(dataList[position], position)
    }

    override fun getItemCount(): Int = dataList.size
}
