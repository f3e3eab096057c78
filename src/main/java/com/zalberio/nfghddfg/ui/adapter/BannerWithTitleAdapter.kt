/*
 * Backs a RecyclerView with BannerModuleData items, one row per item. Each row inflates the titled
 * banner layout. bind fills the image from cover via GlideUtil, the title from name and the
 * description from describe. It then forwards clicks, with the item and its position, to the
 * optional callback.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.BannerModuleData
import com.zalberio.nfghddfg.utils.GlideUtil

/**
 * 带标题的Banner适配器
 * 用于展示图片、标题和描述
 */
class BannerWithTitleAdapter(
    private val dataList: List<BannerModuleData>,
    private val onItemClick: ((BannerModuleData, Int) -> Unit)? = null
) : RecyclerView.Adapter<BannerWithTitleAdapter.BannerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_with_title, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // RecyclerView asks only for positions below getItemCount, which is dataList.size, so this
        // index stays in range.
        holder.bind(dataList[position], position)
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Declared inner so that bind can reach the adapter's onItemClick; the views are looked up
     * once per inflated row.
     */
    inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivBanner: ImageView = itemView.findViewById(R.id.ivBanner)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
        private val ivArrow: ImageView = itemView.findViewById(R.id.ivArrow)

        fun bind(data: BannerModuleData, position: Int) {
            // 加载图片
            GlideUtil.load(itemView.context, data.cover, ivBanner)
            // 设置标题和描述
            tvTitle.text = data.name
            tvDescription.text = data.describe
            // 设置点击事件
            itemView.setOnClickListener {
                onItemClick?.invoke(data, position)
            }
        }
    }
}
