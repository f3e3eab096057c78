/*
 * Feeds a list of module records into a youth banner carousel, one page per record. The library
 * calls onCreateHolder to inflate each page and onBindView to fill it with the title, the
 * description, a loading GIF and the cover image loaded through GlideUtil. A tap on a page reports
 * its record and position to the optional callback given at construction.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.youth.banner.adapter.BannerAdapter

/**
 * Banner模块适配器（使用com.youth.banner）
 */
class QZBannerModuleAdapter(
    private val dataList: List<SzkjModuleRespAPPVO>,
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : BannerAdapter<SzkjModuleRespAPPVO, QZBannerModuleAdapter.BannerViewHolder>(dataList) {

    companion object {
        private const val TAG = "BannerModuleAdapter"
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_module, parent, false)
        return BannerViewHolder(view)
    }

    /**
     * Every view is set on every bind, because the library reuses page holders and anything left
     * unset would still show the previous record.
     */
    override fun onBindView(holder: BannerViewHolder, data: SzkjModuleRespAPPVO, position: Int, size: Int) {
        // A null name or description becomes empty text, so a reused page never keeps old text.
        holder.tvBannerTitle.text = data.name ?: ""
        GlideUtil.loadGif(holder.itemView.context, R.mipmap.gif_loading, holder.ivLoading)
        holder.tvBannerDescription.text = data.describe ?: ""

        val coverUrl = data.cover ?: ""
        if (coverUrl.length > 0) {
            GlideUtil.load(holder.itemView.context, coverUrl, holder.ivBannerImage)
            LogUtils.d(TAG, "加载Banner图片: $coverUrl")
        } else {
            // With no cover path, the Glide request is cleared before the drawable is nulled,
            // which cancels a load started for an earlier record on this reused page so it cannot
            // land here later.
            Glide.with(holder.ivBannerImage).clear(holder.ivBannerImage)
            holder.ivBannerImage.setImageDrawable(null)
            LogUtils.w(TAG, "Banner图片URL为空，使用默认图片")
        }

        // The listener is replaced on each bind so it captures the current record and position;
        // with no callback a tap only logs.
        holder.itemView.setOnClickListener {
            LogUtils.d(TAG, "点击Banner项: ${data.name}, position: $position")
            onItemClick?.invoke(data, position)
        }
    }

    /**
     * Views are looked up once when the holder is created, and each bind reuses them.
     */
    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBannerImage: ImageView = itemView.findViewById(R.id.iv_banner_image)
        val tvBannerTitle: TextView = itemView.findViewById(R.id.tv_banner_title)
        val tvBannerDescription: TextView = itemView.findViewById(R.id.tv_banner_description)
        val ivActionArrow: ImageView = itemView.findViewById(R.id.iv_action_arrow)
        val ivLoading: ImageView = itemView.findViewById(R.id.ivLoading)
    }
}
