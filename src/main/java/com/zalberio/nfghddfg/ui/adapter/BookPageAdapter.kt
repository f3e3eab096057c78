/*
 * Lays out pairs of module covers as an open book, one BookPageData per row, with a required left
 * module and an optional right one. onBindViewHolder loads the left cover with Glide. It then
 * either shows the right card and narrows the left card beside it, or hides the right card and
 * spreads the left card across the parent. Taps on the left card or image go to onItemClick. Taps
 * on the right side go to onRightItemClick only when a right module exists. Both callbacks receive
 * the whole row data and its position.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.ui.model.BookPageData
import com.zalberio.nfghddfg.utils.LogUtils

class BookPageAdapter(
    private val dataList: List<BookPageData>,
    private val onItemClick: ((BookPageData, Int) -> Unit)? = null,
    private val onRightItemClick: ((BookPageData, Int) -> Unit)? = null
) : RecyclerView.Adapter<BookPageAdapter.BookPageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookPageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_book_page, parent, false)
        return BookPageViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookPageViewHolder, position: Int) {
        // An out-of-range position leaves the holder showing whatever it showed before.
        if (position >= 0 && position < dataList.size) {
            val data = dataList[position]
            // 加载左侧图片
            Glide.with(holder.itemView.context)
                .load(data.leftModule.cover)
                .into(holder.ivLeftImage)
            // 右侧可能没有模板，控制右侧页面的可见性
            if (data.rightModule != null) {
                holder.cvRightPage.visibility = View.VISIBLE
                // 左侧页面占一半宽度
                val layoutParams = holder.cvLeftPage.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.endToStart = R.id.cvRightPage
                // Width 0 means match-constraint, which lets the percent width take effect: on a
                // 1000 px parent the left card gets 480 px, leaving room for the right card.
                layoutParams.width = 0
                layoutParams.matchConstraintPercentWidth = 0.48f
                holder.cvLeftPage.layoutParams = layoutParams
                // 加载右侧图片
                Glide.with(holder.itemView.context)
                    .load(data.rightModule.cover)
                    .into(holder.ivRightImage)
            } else {
                // INVISIBLE, unlike GONE, keeps the right card in the layout while hiding it; its
                // old image is neither reloaded nor cleared.
                holder.cvRightPage.visibility = View.INVISIBLE
                // 左侧页面约束到父布局两侧
                val layoutParams = holder.cvLeftPage.layoutParams as ConstraintLayout.LayoutParams
                // Holders are recycled between rows with and without a right page, so this branch
                // undoes the constraint to the right card that the other branch sets.
                layoutParams.endToStart = ConstraintLayout.LayoutParams.UNSET
                layoutParams.matchConstraintPercentWidth = 1f
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                holder.cvLeftPage.layoutParams = layoutParams
            }
            // 设置左侧页面点击事件
            holder.cvLeftPage.setOnClickListener {
                LogUtils.d("BookPageAdapter", "点击左侧页面: position=$position, 模板: ${data.leftModule.name}")
                onItemClick?.invoke(data, position)
            }
            // 设置右侧页面点击事件
            if (data.rightModule != null) {
                holder.cvRightPage.setOnClickListener {
                    LogUtils.d("BookPageAdapter", "点击右侧页面: position=$position, 模板: ${data.rightModule?.name}")
                    onRightItemClick?.invoke(data, position)
                }
            } else {
                // Dropping the listener stops a recycled holder from reporting the previous row's
                // right page.
                holder.cvRightPage.setOnClickListener(null)
            }
            // 设置左侧图片点击事件
            holder.ivLeftImage.setOnClickListener {
                LogUtils.d("BookPageAdapter", "点击左侧图片: position=$position, 模板: ${data.leftModule.name}")
                onItemClick?.invoke(data, position)
            }
            // 设置右侧图片点击事件
            holder.ivRightImage.setOnClickListener {
                // This listener is set on every bind, so this check is what keeps taps silent when
                // the row has no right module.
                if (data.rightModule != null) {
                    LogUtils.d("BookPageAdapter", "点击右侧图片: position=$position, 模板: ${data.rightModule?.name}")
                    onRightItemClick?.invoke(data, position)
                }
            }
        }
    }

    override fun getItemCount(): Int = dataList.size

    public class BookPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        public val ivLeftImage: ImageView = itemView.findViewById(R.id.ivLeftImage)
        public val ivRightImage: ImageView = itemView.findViewById(R.id.ivRightImage)
        public val cvRightPage: CardView = itemView.findViewById(R.id.cvRightPage)
        public val cvLeftPage: CardView = itemView.findViewById(R.id.cvLeftPage)
    }
}
