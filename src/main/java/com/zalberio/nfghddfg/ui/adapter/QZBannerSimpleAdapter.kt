/*
 * Feeds banner records into the youth Banner widget: onCreateHolder inflates one item view holding
 * a shaped image, and onBindView either loads the record's url through GlideUtil or clears the
 * image when url is null or empty. Each bind replaces the item's click listener, so a tap reports
 * the currently bound record and its position to the optional callback.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.google.android.material.imageview.ShapeableImageView
import com.youth.banner.adapter.BannerAdapter

/**
 * Banner简单适配器
 * 使用GlideUtil加载Banner图片
 */
class QZBannerSimpleAdapter(
    dataList: List<SzkjModuleBannerRespAPPVO>,
    private val onItemClick: ((SzkjModuleBannerRespAPPVO, Int) -> Unit)? = null
) : BannerAdapter<SzkjModuleBannerRespAPPVO, QZBannerSimpleAdapter.BannerViewHolder>(dataList) {
    
    companion object {
        private const val TAG = "BannerSimpleAdapter"
    }
    
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_simple, parent, false)
        return BannerViewHolder(view)
    }
    
    override fun onBindView(holder: BannerViewHolder, data: SzkjModuleBannerRespAPPVO, position: Int, size: Int) {
        // 加载Banner图片
        if (data.url.isNullOrEmpty()) {
            LogUtils.w(TAG, "Banner图片URL为空，使用默认图片")
            // Cancelling any pending Glide request before nulling the drawable stops a load
            // started earlier for this recycled holder from later filling it with another banner's
            // image.
            Glide.with(holder.ivBannerImage).clear(holder.ivBannerImage)
            holder.ivBannerImage.setImageDrawable(null)
        } else {
            // 使用GlideUtil加载网络图片
            GlideUtil.load(holder.itemView.context, data.url, holder.ivBannerImage)
            LogUtils.d(TAG, "加载Banner图片: ${data.url}")
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener {
            LogUtils.d(TAG, "点击Banner项: ${data.name}, position: $position")
            // With no callback supplied the tap is only logged.
            onItemClick?.invoke(data, position)
        }
    }
    
    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBannerImage: ShapeableImageView = itemView.findViewById(R.id.iv_banner_image)
    }
}
