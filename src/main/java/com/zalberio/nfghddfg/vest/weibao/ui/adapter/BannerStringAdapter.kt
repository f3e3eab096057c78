/*
 * Shows a banner of image URL strings. onCreateHolder inflates item_banner_simple, and onBindView
 * either loads the URL into the shapeable image view through GlideUtil or, for an empty string,
 * clears the view. Each bind also sets a click listener that passes the URL and its position to
 * the optional callback.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.google.android.material.imageview.ShapeableImageView
import com.youth.banner.adapter.BannerAdapter

/**
 * 简单的Banner适配器，用于处理 List<String>
 */
class BannerStringAdapter(
    private val dataList: List<String>,
    private val onItemClick: ((String, Int) -> Unit)? = null
) : BannerAdapter<String, BannerStringAdapter.BannerViewHolder>(dataList) {

    companion object {
        private const val TAG = "BannerStringAdapter"
    }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The view is found once when the holder is created, so rebinding the holder does not
         * repeat the lookup.
         */
        val ivBannerImage: ShapeableImageView = itemView.findViewById(R.id.iv_banner_image)
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_simple, parent, false)
        return BannerViewHolder(itemView)
    }

    /**
     * An empty URL skips the Glide load, is logged, and the image view is cleared.
     */
    override fun onBindView(holder: BannerViewHolder, data: String, position: Int, size: Int) {
        // 加载Banner图片
        if (data.isNotEmpty()) {
            GlideUtil.load(holder.itemView.context, data, holder.ivBannerImage)
            LogUtils.d(TAG, "加载Banner图片[$position]: $data")
        } else {
            // URL为空，清空图片
            Glide.with(holder.ivBannerImage).clear(holder.ivBannerImage)
            holder.ivBannerImage.setImageDrawable(null)
            LogUtils.w(TAG, "Banner图片URL为空，使用默认图片")
        }

        // 点击事件
        holder.itemView.setOnClickListener {
            LogUtils.d(TAG, "点击Banner项: $data, position: $position")
            // The listener is replaced on every bind, so it always uses this bind's URL and
            // position; with a null callback a click is only logged.
            onItemClick?.invoke(data, position)
        }
    }
}
