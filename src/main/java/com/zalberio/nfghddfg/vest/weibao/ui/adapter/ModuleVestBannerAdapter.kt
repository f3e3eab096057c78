/*
 * Supplies pages to the com.youth.banner carousel for a list of modules given once at
 * construction. The banner library calls onCreateHolder to inflate item_banner_vest_module and
 * onBindView with each item's data. Binding fills the title and description, starts a loading GIF
 * and loads the cover. It also sets a click handler that passes the item and position to
 * onItemClick.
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
 * 模块Banner Adapter
 * 用于展示Banner轮播图
 */
class ModuleVestBannerAdapter(
    private val dataList: List<SzkjModuleRespAPPVO>,
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : BannerAdapter<SzkjModuleRespAPPVO, ModuleVestBannerAdapter.BannerViewHolder>(dataList) {

    /**
     * Banner ViewHolder
     */
    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBannerImage: ImageView = itemView.findViewById(R.id.iv_banner_image)
        val tvBannerTitle: TextView = itemView.findViewById(R.id.tv_banner_title)
        val tvBannerDescription: TextView = itemView.findViewById(R.id.tv_banner_description)
        /**
         * A separate view for the loading GIF; this class starts the animation on every bind and
         * never changes the view's visibility.
         */
        val ivLoading: ImageView = itemView.findViewById(R.id.ivLoading)
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_vest_module, parent, false)
        return BannerViewHolder(view)
    }

    /**
     * A null name or describe is shown as empty text, which also overwrites what a reused holder
     * showed before.
     */
    override fun onBindView(holder: BannerViewHolder, data: SzkjModuleRespAPPVO, position: Int, size: Int) {
        // 设置标题
        holder.tvBannerTitle.text = data.name ?: ""
        
        // 初始加载GIF动画
        GlideUtil.loadGif(holder.itemView.context, R.mipmap.gif_loading, holder.ivLoading)
        
        // 设置描述
        holder.tvBannerDescription.text = data.describe ?: ""
        
        // 加载Banner图片
        val imageUrl = data.cover
        // With an empty or null cover, no image is loaded; a pending load is cancelled, ivBannerImage
        // is cleared and a warning is logged.
        if (!imageUrl.isNullOrEmpty()) {
            // 使用GlideUtil加载图片
            GlideUtil.load(
                holder.itemView.context,
                imageUrl,
                holder.ivBannerImage
            )
            LogUtils.d(TAG, "加载Banner图片: $imageUrl")
        } else {
            // This matters for recycled views: without it, an earlier request could still deliver
            // a previous page's cover here after the drawable is reset.
            Glide.with(holder.ivBannerImage).clear(holder.ivBannerImage)
            holder.ivBannerImage.setImageDrawable(null)
            LogUtils.w(TAG, "Banner图片URL为空")
        }
        
        // 设置点击事件
        holder.itemView.setOnClickListener {
            LogUtils.d(TAG, "点击Banner项: ${data.name}, position: $position")
            onItemClick?.invoke(data, position)
        }
    }

    companion object {
        /**
         * The log tag shared by all messages in this adapter.
         */
        private const val TAG = "ModuleVestBannerAdapter"
    }
}
