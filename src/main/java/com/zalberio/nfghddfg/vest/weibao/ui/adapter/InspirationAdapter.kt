/*
 * Shows inspiration cards from an internal list that callers replace with setData, extend with
 * addData or empty with clear. Each bind loads the cover image or clears it, and shows or hides
 * the try tag. Taps are passed to the optional onItemClick callback with the item and its
 * position. addData skips items whose id is already held and notifies only the appended range, so
 * existing rows are not rebound.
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
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class InspirationAdapter(
    private val onItemClick: ((InspirationItem, Int) -> Unit)? = null
) : RecyclerView.Adapter<InspirationAdapter.ViewHolder>() {

    private val data = mutableListOf<InspirationItem>()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.ivCover)
        private val tvTry: TextView = itemView.findViewById(R.id.tvTry)

        // Holders are recycled, so the empty-URL branch cancels any Glide request and drops the
        // old drawable; otherwise a previous row's cover could stay visible.
        fun bind(item: InspirationItem, position: Int) {
            // 加载封面图片
            if (!item.imageUrl.isNullOrEmpty()) {
                GlideUtil.load(itemView.context, item.imageUrl, ivCover)
            } else {
                Glide.with(ivCover).clear(ivCover)
                ivCover.setImageDrawable(null)
            }
            
            // 设置试试标签的显示
            tvTry.visibility = if (item.showTryTag) View.VISIBLE else View.GONE

            // 设置点击事件
            ClickUtils.setOnClickListener(itemView) {
                // The position reported is the one captured when this holder was bound, not looked
                // up at tap time.
                onItemClick?.invoke(item, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_inspiration, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 增加防御性检查，确保position不会超出数据范围
        if (position < data.size) {
            holder.bind(data[position], position)
        }
    }

    override fun getItemCount(): Int = data.size

    fun setData(list: List<InspirationItem>) {
        LogUtils.d("InspirationAdapter", "setData被调用，数据数量: ${list.size}")
        data.clear()
        data.addAll(list)
        // 用notifyDataSetChanged，确保UI刷新
        notifyDataSetChanged()
    }

    /** 追加数据 */
    fun addData(list: List<InspirationItem>) {
        if (list.isEmpty()) {
            LogUtils.d("InspirationAdapter", "addData被调用，但数据为空，跳过")
            return
        }
        
        LogUtils.d("InspirationAdapter", "addData被调用，新增数量: ${list.size}, 当前数据数量: ${data.size}")
        
        // 去重：过滤掉已存在的数据（根据id）
        val existingIds = data.map { it.id }.toSet()
        val filteredList = list.filter { !existingIds.contains(it.id) }
        
        if (filteredList.isEmpty()) {
            LogUtils.d("InspirationAdapter", "所有数据都已存在，跳过添加")
            return
        }
        
        LogUtils.d("InspirationAdapter", "去重后新增数量: ${filteredList.size}")
        // The start index is taken before addAll so the notified range covers exactly the new
        // rows; 10 held items plus 2 new ones notify positions 10 and 11.
        val start = data.size
        data.addAll(filteredList)
        notifyItemRangeInserted(start, filteredList.size)
    }

    /** 清空数据 */
    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }
}
