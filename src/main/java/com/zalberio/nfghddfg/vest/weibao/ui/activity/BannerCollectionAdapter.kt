/*
 * Shows banner records in a RecyclerView, one inflated row per record, with the image loaded
 * through GlideUtil when the record has a url and the name as the title. Each row click passes its
 * record and adapter position to the callback given at construction. updateData swaps in a whole
 * new list and redraws every row.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil

class BannerCollectionAdapter(
    private var bannerList: List<SzkjModuleBannerRespAPPVO>,
    private val onBannerClick: (SzkjModuleBannerRespAPPVO, Int) -> Unit
) : RecyclerView.Adapter<BannerCollectionAdapter.BannerViewHolder>() {

    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivBanner: ImageView = itemView.findViewById(R.id.iv_banner)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        fun bind(banner: SzkjModuleBannerRespAPPVO, position: Int) {
            // Load banner image
            if (!banner.url.isNullOrEmpty()) {
                GlideUtil.load(itemView.context, banner.url, ivBanner)
            }

            // Set banner title
            tvTitle.text = banner.name ?: ""

            // Set click listener
            itemView.setOnClickListener {
                // The position is the one captured when this row was last bound, not read again at
                // click time. It stays correct because updateData rebinds every row.
                onBannerClick(banner, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_collection, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        holder.bind(bannerList[position], position)
    }

    override fun getItemCount(): Int = bannerList.size

    fun updateData(newBannerList: List<SzkjModuleBannerRespAPPVO>) {
        bannerList = newBannerList
        // notifyDataSetChanged makes every visible row bind again, which also refreshes the
        // positions captured by the click listeners above.
        notifyDataSetChanged()
    }
}
