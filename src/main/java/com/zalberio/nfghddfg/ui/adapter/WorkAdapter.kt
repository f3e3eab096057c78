/*
 * Shows a user's works as rows, each with a title, a loading GIF, an in-progress overlay, and
 * either one cover or a grid of up to four images chosen by moduleType. The adapter changes the
 * shared list only through setData and addData, and both lock on it. setData replaces the list and
 * refreshes every row. addData appends and sends a range insert, moving to the main thread when
 * called from elsewhere. Tapping a row passes its item to the optional callback.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.SzkjUserOpusRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.google.android.material.imageview.ShapeableImageView

/**
 * 作品列表Adapter
 * 用于作品展示，支持单张图片和多张图片（2x2网格布局）
 */
class WorkAdapter(
    private val data: MutableList<SzkjUserOpusRespAPPVO>,
    private val onItemClick: ((item: SzkjUserOpusRespAPPVO) -> Unit)? = null
) : RecyclerView.Adapter<WorkAdapter.WorkViewHolder>() {
    
    /**
     * Subviews are looked up once per inflated row. Because rows are recycled, every bind must
     * reset each visibility it depends on.
     */
    class WorkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val layoutMaking: View = itemView.findViewById(R.id.layout_making)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val layoutMultiImages: View = itemView.findViewById(R.id.layout_multi_images)
        val ivImage1: ShapeableImageView = itemView.findViewById(R.id.iv_image_1)
        val ivImage2: ShapeableImageView = itemView.findViewById(R.id.iv_image_2)
        val ivImage3: ShapeableImageView = itemView.findViewById(R.id.iv_image_3)
        val ivImage4: ShapeableImageView = itemView.findViewById(R.id.iv_image_4)
        val ivLoading: ImageView = itemView.findViewById(R.id.ivLoading)
        val tvImageCount: TextView = itemView.findViewById(R.id.tv_image_count)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_work_content, parent, false)
        return WorkViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: WorkViewHolder, position: Int) {
        // A stale position returns early, leaving the recycled row with its previous content.
        if (position < 0 || position >= data.size) {
            LogUtils.e("WorkAdapter", "onBindViewHolder: position超出范围，position=$position, data.size=${data.size}")
            return
        }
        val item = data[position]
        holder.tvTitle.text = item.name ?: "未命名作品"
        
        // 加载 GIF loading
        GlideUtil.loadGif(holder.itemView.context, R.mipmap.gif_loading, holder.ivLoading)
        
        // 处理"制作中"状态
        if (item.isProcessing()) {
            // The overlay appears only for items that report isProcessing(). The else branch
            // clears it on recycled rows.
            holder.layoutMaking.visibility = View.VISIBLE
            holder.progressBar.progressDrawable = holder.itemView.context.getDrawable(R.drawable.bg_progress_bar_work)
            holder.progressBar.isIndeterminate = false
            // The determinate progress is a fixed 50 and is not read from the item.
            holder.progressBar.progress = 50
        } else {
            holder.layoutMaking.visibility = View.GONE
        }
        
        // 根据moduleType决定显示单图还是多图
        when (item.moduleType) {
            // Type 1 and any unrecognised type both take the single-image path. Only type 2 uses
            // the grid.
            1 -> {
                // 单张图片模式
                holder.ivCover.visibility = View.VISIBLE
                holder.layoutMultiImages.visibility = View.GONE
                // The count badge is hidden here because only the grid path sets it.
                holder.tvImageCount.visibility = View.GONE
                GlideUtil.load(holder.ivCover.context, item.url ?: "", holder.ivCover)
            }
            2 -> {
                // 多张图片模式 - 2x2网格
                holder.ivCover.visibility = View.GONE
                holder.layoutMultiImages.visibility = View.VISIBLE
                // This call also sets the count badge's visibility.
                setupMultiImageDisplay(holder, item)
            }
            else -> {
                // 默认使用单张图片模式
                holder.ivCover.visibility = View.VISIBLE
                holder.layoutMultiImages.visibility = View.GONE
                holder.tvImageCount.visibility = View.GONE
                GlideUtil.load(holder.ivCover.context, item.url ?: "", holder.ivCover)
            }
        }
        
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item)
        }
    }
    
    /**
     * 设置多图显示（2x2网格）
     */
    private fun setupMultiImageDisplay(holder: WorkViewHolder, item: SzkjUserOpusRespAPPVO) {
        val imageUrls = getImageUrlsFromItem(item)
        
        // 加载图片到四个ImageView（最多显示4张）
        val imageViews = listOf(holder.ivImage1, holder.ivImage2, holder.ivImage3, holder.ivImage4)
        // With 3 URLs, views one to three show images and view four is set INVISIBLE so it keeps
        // its grid cell. With 6 URLs, only the first four are loaded.
        for (i in imageViews.indices) {
            if (i < imageUrls.size) {
                imageViews[i].visibility = View.VISIBLE
                GlideUtil.load(holder.itemView.context, imageUrls[i], imageViews[i])
            } else {
                imageViews[i].visibility = View.INVISIBLE // 空出位置占位
            }
        }
        
        // 显示图片数量
        if (imageUrls.size > 0) {
            holder.tvImageCount.visibility = View.VISIBLE
            holder.tvImageCount.text = imageUrls.size.toString()
        } else {
            holder.tvImageCount.visibility = View.GONE
        }
    }
    
    /**
     * 从item中提取图片URL列表
     */
    private fun getImageUrlsFromItem(item: SzkjUserOpusRespAPPVO): List<String> {
        val images = mutableListOf<String>()
        // URLs come from moduleList only when the item is a collection and the list is non-empty.
        // Otherwise the item's own url is used.
        if (item.isCollection() && item.moduleList?.isNotEmpty() == true) {
            // 合集模式：从moduleList获取所有URL
            item.moduleList?.forEach { module ->
                val url = module.url
                // Null or empty URLs are skipped, so the grid can hold fewer images than the list
                // has modules.
                if (!url.isNullOrEmpty()) {
                    images.add(url)
                }
            }
        } else {
            val url = item.url
            if (!url.isNullOrEmpty()) {
                images.add(url)
            }
        }
        // Duplicates are removed and first-seen order is kept: [a, b, a] becomes [a, b], and the
        // badge reads 2.
        return images.distinct()
    }
    
    override fun getItemCount(): Int = data.size
    
    /**
     * 设置全量数据
     */
    fun setData(list: List<SzkjUserOpusRespAPPVO>) {
        LogUtils.d("WorkAdapter", "setData被调用，数据条数: ${list.size}")
        // The lock keeps clear and addAll from interleaving with an addData append. The
        // notification runs on the calling thread, which therefore has to be the main thread.
        synchronized(data) {
            data.clear()
            data.addAll(list)
        }
        notifyDataSetChanged()
        LogUtils.d("WorkAdapter", "数据设置完成，当前itemCount: ${itemCount}")
    }
    
    /**
     * 在底部追加数据
     */
    fun addData(list: List<SzkjUserOpusRespAPPVO>) {
        // An empty list returns here, so no zero-length insert is ever sent.
        if (list.isEmpty()) {
            LogUtils.d("WorkAdapter", "addData被调用，但数据为空，跳过")
            return
        }
        LogUtils.d("WorkAdapter", "addData被调用，数据条数: ${list.size}, 当前数据条数: ${data.size}")
        // Copies the input so that later changes to the caller's list cannot alter what a posted
        // append adds.
        val items = list.toList()
        val append = {
            val startPosition = synchronized(data) {
                // The start index is read under the same lock as addAll, so the range matches
                // where the items went: 10 existing items plus 5 new ones gives an insert at 10
                // with count 5.
                val pos = data.size
                data.addAll(items)
                pos
            }
            notifyItemRangeInserted(startPosition, items.size)
        }
        // 确保在主线程更新UI
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the append and its notification run at once.
            append()
        } else {
            // Both the append and the notification wait for the main thread, so the list never
            // changes ahead of its notification.
            Handler(Looper.getMainLooper()).post {
                // Otherwise both are posted together, so the list changes only on the main thread.
                append()
            }
        }
        // When the append was posted, this log runs before it, so the count may not yet include
        // the new items.
        LogUtils.d("WorkAdapter", "数据添加完成，当前itemCount: ${itemCount}")
    }
}
