/*
 * Shows banners in a RecyclerView: each row is inflated from a layout and bound to the banner at
 * its position, and taps go back through the callback given at construction. updateData replaces
 * the whole list and then redraws every row.
 */
package com.zalberio.nfghddfg.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil

/**
 * 图片合集BannerAdapter
 */
class BannerCollectionAdapter(
    private var bannerList: List<SzkjModuleBannerRespAPPVO>,
    private val onBannerClick: (banner: SzkjModuleBannerRespAPPVO, position: Int) -> Unit
) : RecyclerView.Adapter<BannerCollectionAdapter.BannerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_collection, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // The position comes from RecyclerView and lies within 0 until getItemCount, so direct
        // indexing matches the current list.
        val banner = bannerList[position]
        holder.bind(banner, position)
    }

    override fun getItemCount(): Int = bannerList.size

    /**
     * 更新数据
     */
    fun updateData(newBannerList: List<SzkjModuleBannerRespAPPVO>) {
        this.bannerList = newBannerList
        // No diff is computed, so every visible row is rebound; without this call the rows would
        // keep showing the old list.
        notifyDataSetChanged()
    }

    /**
     * This is an inner class so that bind can reach the adapter's onBannerClick.
     */
    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivBanner: ImageView = itemView.findViewById(R.id.iv_banner)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        fun bind(banner: SzkjModuleBannerRespAPPVO, position: Int) {
            // 加载图片
            if (!banner.url.isNullOrEmpty()) {
                // Glide loading runs only when url has text; otherwise the image view is left as
                // it is.
                GlideUtil.load(itemView.context, banner.url, ivBanner)
            }

            // 设置标题
            tvTitle.text = banner.name ?: ""

            // 点击事件
            itemView.setOnClickListener {
                // The position reported is the one captured when this row was bound.
                onBannerClick(banner, position)
            }
        }
    }
}
