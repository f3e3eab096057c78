/*
 * Shows book-style spreads, one BookPageData per item. The left page always shows the left
 * module's cover. When a right module exists, the left card is narrowed beside a visible right
 * card; otherwise the left card is widened across the parent and the right card is hidden. Clicks
 * on the left card or image go to onItemClick, and clicks on the right card or image go to
 * onRightItemClick only when a right module exists.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.ui.model.BookPageData
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 书页 Banner 适配器
 */
class BookPageAdapter(
    private val dataList: List<BookPageData>,
    private val onItemClick: ((BookPageData, Int) -> Unit)? = null,
    private val onRightItemClick: ((BookPageData, Int) -> Unit)? = null
) : RecyclerView.Adapter<BookPageAdapter.BookPageViewHolder>() {

    class BookPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivLeftImage: ImageView = itemView.findViewById(R.id.ivLeftImage)
        val ivRightImage: ImageView = itemView.findViewById(R.id.ivRightImage)
        val cvRightPage: CardView = itemView.findViewById(R.id.cvRightPage)
        val cvLeftPage: CardView = itemView.findViewById(R.id.cvLeftPage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookPageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_book_page, parent, false)
        return BookPageViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookPageViewHolder, position: Int) {
        // 安全检查：确保position在有效范围内
        if (position < 0 || position >= dataList.size) {
            return
        }
        
        val bookPageData = dataList[position]

        // 加载左侧图片
        Glide.with(holder.itemView.context)
            .load(bookPageData.leftModule.cover)
            .into(holder.ivLeftImage)

        // 处理右侧图片和双页显示逻辑
        if (bookPageData.rightModule != null) {
            // 双页显示
            holder.cvRightPage.visibility = View.VISIBLE
            
            // 左侧CardView约束到右侧CardView之前
            val layoutParams = holder.cvLeftPage.layoutParams as ConstraintLayout.LayoutParams
            // Holders are recycled, so each branch rewrites the left card's constraints; otherwise
            // a holder could keep the layout from the other page mode of its previous bind.
            layoutParams.endToStart = R.id.cvRightPage
            layoutParams.width = 0
            // With width 0 (match constraint) the percent applies: in a 1000 px parent the left
            // card gets about 480 px, which leaves room for the right card.
            layoutParams.matchConstraintPercentWidth = 0.48f // 左侧占48%宽度
            // Assigning the params back is what makes the view lay out again with the changed
            // constraints.
            holder.cvLeftPage.layoutParams = layoutParams
            
            Glide.with(holder.itemView.context)
                .load(bookPageData.rightModule.cover)
                .into(holder.ivRightImage)
        } else {
            // 单页显示
            holder.cvRightPage.visibility = View.INVISIBLE
            
            // 调整左侧CardView为单页显示
            val layoutParams = holder.cvLeftPage.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET
            layoutParams.matchConstraintPercentWidth = 1f
            // Start and end are pinned to the parent, and with percent 1 the left card spans the
            // full width.
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            holder.cvLeftPage.layoutParams = layoutParams
        }

        // 设置左侧页面点击事件
        holder.cvLeftPage.setOnClickListener {
            LogUtils.d("BookPageAdapter", "点击左侧页面: position=$position, 模板: ${bookPageData.leftModule.name}")
            onItemClick?.invoke(bookPageData, position)
        }

        // 设置右侧页面点击事件
        if (bookPageData.rightModule != null) {
            // Set only for double pages, so the right-card callback never fires for a single page.
            holder.cvRightPage.setOnClickListener {
                LogUtils.d("BookPageAdapter", "点击右侧页面: position=$position, 模板: ${bookPageData.rightModule?.name}")
                onRightItemClick?.invoke(bookPageData, position)
            }
        } else {
            // 如果没有右侧模块，清除点击事件
            holder.cvRightPage.setOnClickListener(null)
        }

        // 设置图片点击事件
        holder.ivLeftImage.setOnClickListener {
            LogUtils.d("BookPageAdapter", "点击左侧图片: position=$position, 模板: ${bookPageData.leftModule.name}")
            onItemClick?.invoke(bookPageData, position)
        }
        
        // This listener is set on every bind, and the null check inside makes taps on a single
        // page's right image do nothing.
        holder.ivRightImage.setOnClickListener {
            if (bookPageData.rightModule != null) {
                LogUtils.d("BookPageAdapter", "点击右侧图片: position=$position, 模板: ${bookPageData.rightModule?.name}")
                onRightItemClick?.invoke(bookPageData, position)
            }
        }
    }

    /**
     * Counts spreads, not modules: a spread holds one or two pages.
     */
    override fun getItemCount(): Int = dataList.size
}
