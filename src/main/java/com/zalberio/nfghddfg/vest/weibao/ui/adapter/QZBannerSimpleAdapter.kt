/*
 * An image-only banner adapter for banner records: each page inflates item_banner_simple and shows
 * only the record's url image. The record's name appears only in the click log. Taps pass the
 * record and its position to the optional callback.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.google.android.material.imageview.ShapeableImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.youth.banner.adapter.BannerAdapter

/**
 * Banner简单适配器（使用SzkjModuleBannerRespAPPVO数据源）
 * 只显示图片，不显示标题和描述
 */
class QZBannerSimpleAdapter(
    private val dataList: List<SzkjModuleBannerRespAPPVO>,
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
        val url = data.url
        // isNullOrEmpty sends both a null and an empty url to the clear branch.
        if (!url.isNullOrEmpty()) {
            GlideUtil.load(holder.itemView.context, data.url, holder.ivBannerImage)
            LogUtils.d(TAG, "加载Banner图片: ${data.url}")
        } else {
            // Clearing cancels any Glide load still pending from an earlier bind of this reused
            // page, and then the view is blanked so no stale image remains.
            Glide.with(holder.ivBannerImage).clear(holder.ivBannerImage)
            holder.ivBannerImage.setImageDrawable(null)
            LogUtils.w(TAG, "Banner图片URL为空，使用默认图片")
        }

        // 点击事件
        holder.itemView.setOnClickListener {
            // The listener is reset on every bind so it always refers to this page's record and
            // position.
            LogUtils.d(TAG, "点击Banner项: ${data.name}, position: $position")
            onItemClick?.invoke(data, position)
        }
    }

    /**
     * This holder exposes only the image view, because the layout is bound for the image alone.
     */
    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBannerImage: ShapeableImageView = itemView.findViewById(R.id.iv_banner_image)
    }
}
