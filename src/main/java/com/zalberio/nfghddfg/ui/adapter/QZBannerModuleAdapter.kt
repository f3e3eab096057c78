/*
 * Supplies pages to a Banner carousel from a list of module records. BannerAdapter receives the
 * list and calls onCreateHolder and onBindView for each page. Each bind shows the module's name
 * and description, starts a loading GIF, and either loads the cover or clears the image when there
 * is no cover. It also wires a click that passes the module and its position to the optional
 * callback. Each holder looks up its views once, when it is created.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.youth.banner.adapter.BannerAdapter

/**
 * Banner 模块适配器
 */
class QZBannerModuleAdapter(
    private val dataList: List<SzkjModuleRespAPPVO>,
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : BannerAdapter<SzkjModuleRespAPPVO, QZBannerModuleAdapter.BannerViewHolder>(dataList) {

    companion object {
        /**
         * Log tag shared by this adapter's debug and warning messages.
         */
        private const val TAG = "BannerModuleAdapter"
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_module, parent, false)
        return BannerViewHolder(view)
    }

    /**
     * The Banner library supplies position and size when binding; size is not used here.
     */
    override fun onBindView(holder: BannerViewHolder, data: SzkjModuleRespAPPVO, position: Int, size: Int) {
        data.let { module ->
            // 设置标题
            holder.tvBannerTitle.text = module.name ?: ""

            // 设置loading动画
            GlideUtil.loadGif(holder.itemView.context, R.mipmap.gif_loading, holder.ivLoading)

            // 设置描述文字
            holder.tvBannerDescription.text = module.describe ?: ""

            // 加载封面图片
            val coverUrl = module.cover ?: ""
            // A null cover is treated the same as an empty one. Neither starts a load; they clear
            // the image and log a warning.
            if (coverUrl.isNotEmpty()) {
                GlideUtil.load(holder.itemView.context, coverUrl, holder.ivBannerImage)
                LogUtils.d(TAG, "加载Banner图片: $coverUrl")
            } else {
                // Clearing cancels any pending Glide request on this recycled ImageView, so an
                // earlier page's image cannot arrive after the reset.
                Glide.with(holder.ivBannerImage).clear(holder.ivBannerImage)
                holder.ivBannerImage.setImageDrawable(null)
                LogUtils.w(TAG, "Banner图片URL为空，使用默认图片")
            }

            // 设置点击事件
            holder.itemView.setOnClickListener {
                LogUtils.d(TAG, "点击Banner项: ${module.name}, position: $position")
                onItemClick?.invoke(module, position)
            }
        }
    }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBannerImage: ImageView = itemView.findViewById(R.id.iv_banner_image)
        val tvBannerTitle: TextView = itemView.findViewById(R.id.tv_banner_title)
        val tvBannerDescription: TextView = itemView.findViewById(R.id.tv_banner_description)
        val ivActionArrow: ImageView = itemView.findViewById(R.id.iv_action_arrow)
        val ivLoading: ImageView = itemView.findViewById(R.id.ivLoading)
    }
}
