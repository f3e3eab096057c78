/*
 * Binds a carousel of image URL strings, one page per string. Each holder inflates the simple
 * banner layout. onBindView then either loads the URL into the rounded image view through
 * GlideUtil or clears that view when the URL is empty. Last, it wires a click that logs and
 * forwards the URL and position to the optional callback.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.google.android.material.imageview.ShapeableImageView
import com.youth.banner.adapter.BannerAdapter

class BannerStringAdapter(
    private val dataList: List<String>,
    private val onItemClick: ((String, Int) -> Unit)? = null
) : BannerAdapter<String, BannerStringAdapter.BannerViewHolder>(dataList) {

    companion object {
        private const val TAG = "BannerStringAdapter"
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_simple, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindView(holder: BannerViewHolder, data: String, position: Int, size: Int) {
        // An empty URL skips loading and clears any drawable left from a previous bind.
        if (data.isNotEmpty()) {
            GlideUtil.load(holder.itemView.context, data, holder.ivBannerImage)
            LogUtils.d(TAG, "加载Banner图片[$position]: $data")
        } else {
            // Banner图片URL为空
            Glide.with(holder.ivBannerImage).clear(holder.ivBannerImage)
            // Nulls the drawable as well, so a reused holder shows no image from its previous URL.
            holder.ivBannerImage.setImageDrawable(null)
            LogUtils.w(TAG, "Banner图片URL为空，清空图片")
        }
        // The listener is replaced on every bind, so a recycled holder reports its current URL and
        // position; with no callback set, a click only logs.
        holder.itemView.setOnClickListener {
            LogUtils.d(TAG, "点击Banner项: $data, position: $position")
            onItemClick?.invoke(data, position)
        }
    }

    public class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        public val ivBannerImage: ShapeableImageView = itemView.findViewById(R.id.iv_banner_image)
    }
}
