/*
 * Shows works from a caller-owned mutable list as cards, each with a title, a loading overlay
 * while the work is processing, and either one cover image or a grid of up to four images with a
 * count badge. The adapter edits the given list in place. setData swaps its contents and redraws
 * everything, while addData appends a snapshot and reports only the inserted range, posting to the
 * main thread when called from elsewhere. Both lock on the list itself. A click passes the
 * currently bound item to the optional callback.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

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
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserOpusRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.google.android.material.imageview.ShapeableImageView

/**
 * 作品列表适配器
 */
class WorkAdapter(
    private val data: MutableList<SzkjUserOpusRespAPPVO>,
    private val onItemClick: ((SzkjUserOpusRespAPPVO) -> Unit)? = null
) : RecyclerView.Adapter<WorkAdapter.WorkViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_work_content, parent, false)
        return WorkViewHolder(view)
    }

    /**
     * Views are recycled, so each branch below sets visibility both ways. A holder that last
     * showed a processing or grid item is reset when it now shows a plain one, including the count
     * badge.
     */
    override fun onBindViewHolder(holder: WorkViewHolder, position: Int) {
        // 验证position是否有效
        if (position < 0 || position >= data.size) {
            LogUtils.e("WorkAdapter", "onBindViewHolder: position超出范围，position=$position, data.size=${data.size}")
            return
        }
        
        val item = data[position]

        holder.tvTitle.text = item.name ?: "未命名作品"

        //生图中
        GlideUtil.loadGif(holder.itemView.context, R.mipmap.gif_loading, holder.ivLoading)
        // The bar is switched to a determinate drawable and fixed at 50, so it shows a constant
        // half-full state rather than measured progress.
        if (item.isProcessing) {
            holder.layoutMaking.visibility = View.VISIBLE
            holder.progressBar.progressDrawable = holder.itemView.context.getDrawable(R.drawable.bg_progress_bar_work)
            holder.progressBar.isIndeterminate = false
            holder.progressBar.progress = 50
        } else {
            holder.layoutMaking.visibility = View.GONE
        }

        // Only 2 selects the grid; 1 and every other value, including unknown types, take the same
        // single-cover path.
        when (item.moduleType) {
            1 -> {
                holder.ivCover.visibility = View.VISIBLE
                holder.layoutMultiImages.visibility = View.GONE
                holder.tvImageCount.visibility = View.GONE
                GlideUtil.load(holder.ivCover.context, item.url ?: "", holder.ivCover)
            }
            2 -> {
                // 图片集
                holder.ivCover.visibility = View.GONE
                holder.layoutMultiImages.visibility = View.VISIBLE
                setupMultiImageDisplay(holder, item)
            }
            else -> {
                holder.ivCover.visibility = View.VISIBLE
                holder.layoutMultiImages.visibility = View.GONE
                holder.tvImageCount.visibility = View.GONE
                GlideUtil.load(holder.ivCover.context, item.url ?: "", holder.ivCover)
            }
        }

        // Each bind replaces the listener with one that captures this binding's item, so a
        // recycled card reports the item it shows now.
        holder.itemView.setOnClickListener {
            onItemClick?.invoke(item)
        }
    }

    /**
     * Fills the four slots in order and shows the total URL count, not the number drawn. With 2
     * URLs, slots 1 and 2 load, slots 3 and 4 become INVISIBLE so the grid keeps its shape, and
     * the badge reads 2. With 6 URLs, all four slots load and the badge reads 6.
     */
    private fun setupMultiImageDisplay(holder: WorkViewHolder, item: SzkjUserOpusRespAPPVO) {
        // 使用统一的方法获取所有图片URL
        val imageUrls = getImageUrlsFromItem(item)

        val imageViews = listOf(
            holder.ivImage1,
            holder.ivImage2,
            holder.ivImage3,
            holder.ivImage4
        )

        // 展示最多4张图片
        for (i in 0 until 4) {
            if (i < imageUrls.size) {
                imageViews[i].visibility = View.VISIBLE
                GlideUtil.load(holder.itemView.context, imageUrls[i], imageViews[i])
            } else {
                imageViews[i].visibility = View.INVISIBLE
            }
        }

        // 显示图片数量标识，显示实际数量
        // 只有当有图片时才显示数量
        if (imageUrls.isNotEmpty()) {
            holder.tvImageCount.visibility = View.VISIBLE
            holder.tvImageCount.text = "${imageUrls.size}"
        } else {
            holder.tvImageCount.visibility = View.GONE
        }
    }

    /**
     * 从作品项获取所有图片URL列表（去重）
     * 1. 如果是图片集且moduleList不为空，使用moduleList中的图片
     * 2. 否则使用主图片url字段
     */
    private fun getImageUrlsFromItem(item: SzkjUserOpusRespAPPVO): List<String> {
        val imageUrls = mutableListOf<String>()

        // A collection whose moduleList is null or empty falls back to the single url. This flag
        // is separate from moduleType, so a type 2 grid can end up showing only the main url with
        // a badge of 1.
        if (item.isCollection && item.moduleList != null && item.moduleList!!.isNotEmpty()) {
            // 收集moduleList中的所有图片URL
            item.moduleList?.forEach { module ->
                module.url?.let { url ->
                    if (url.isNotEmpty()) {
                        // Modules without a usable url are skipped, and duplicates are dropped
                        // afterwards. Module urls a, null, a, b give the list a, b.
                        imageUrls.add(url)
                    }
                }
            }
        } else {
            // 否则使用主图片url字段
            item.url?.let { url ->
                if (url.isNotEmpty()) {
                    imageUrls.add(url)
                }
            }
        }

        // 去重（保留顺序），确保不会有重复的URL
        return imageUrls.distinct()
    }

    override fun getItemCount(): Int = data.size

    fun setData(list: List<SzkjUserOpusRespAPPVO>) {
        LogUtils.d("WorkAdapter", "setData被调用，数据条数: ${list.size}")
        synchronized(data) {
            // Passing the adapter's own backing list empties it, because clear runs before addAll
            // reads that same list.
            data.clear()
            data.addAll(list)
        }
        notifyDataSetChanged()
        LogUtils.d("WorkAdapter", "数据设置完成，当前itemCount: $itemCount")
    }

    fun addData(list: List<SzkjUserOpusRespAPPVO>) {
        if (list.isEmpty()) {
            LogUtils.d("WorkAdapter", "addData被调用，但数据为空，跳过")
            return
        }
        LogUtils.d("WorkAdapter", "addData被调用，数据条数: ${list.size}, 当前数据条数: ${data.size}")
        
        // Copying first means later changes to the caller's list cannot alter what is appended or
        // the size reported in the notification.
        val items = list.toList()
        val append = {
            var startPosition = 0
            synchronized(data) {
                // The start index is read under the same lock as the append, so the notified range
                // matches where the items landed. With 10 existing items and 5 new ones, this
                // reports 5 items inserted at position 10.
                startPosition = data.size
                data.addAll(items)
            }
            notifyItemRangeInserted(startPosition, items.size)
        }
        
        // 确保在主线程中执行通知
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 已经在主线程，直接通知
            append()
        } else {
            // 不在主线程，切换到主线程
            Handler(Looper.getMainLooper()).post {
                // RecyclerView reads the list on the main thread, so the append waits for it
                // together with its notification.
                append()
            }
        }
        // When the append was posted, this log runs before it and still shows the old count.
        LogUtils.d("WorkAdapter", "数据添加完成，当前itemCount: $itemCount")
    }

    /**
     * Each view is looked up once per holder. Every id must exist in item_work_content; otherwise
     * the null result fails the non-null property with a NullPointerException at construction.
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
}
