/*
 * Shows a list of inspiration items, each with a cover image and an optional "try" tag, and
 * reports taps as the item plus its position. The adapter owns the list. setData replaces it with
 * a full refresh, addData appends only items whose id is not yet present and announces just the
 * inserted range, and clear empties it. Each ViewHolder binds one item: it loads or clears the
 * cover, shows or hides the tag, and attaches a click listener that forwards to the optional
 * callback.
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
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils

class InspirationAdapter(
    private val onItemClick: ((InspirationItem, Int) -> Unit)? = null
) : RecyclerView.Adapter<InspirationAdapter.ViewHolder>() {

    /**
     * Backing list. It is changed only by setData, addData and clear, and each of these follows
     * the change with a notify call.
     */
    private val data = mutableListOf<InspirationItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_inspiration, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 边界检查
        if (position < data.size) {
            // Only positions inside the list are bound; a position out of range leaves the holder
            // showing what it already had.
            holder.bind(data[position], position)
        }
    }

    override fun getItemCount(): Int = data.size

    /**
     * 设置数据（刷新）
     */
    fun setData(list: List<InspirationItem>) {
        LogUtils.d("InspirationAdapter", "setData被调用，数据数量: ${list.size}")
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * 添加数据（加载更多），带去重保护
     */
    fun addData(list: List<InspirationItem>) {
        if (list.isEmpty()) {
            LogUtils.d("InspirationAdapter", "addData被调用，但数据为空，跳过")
            return
        }

        LogUtils.d("InspirationAdapter", "addData被调用，新增数量: ${list.size}, 当前数据数量: ${data.size}")

        // 按 id 去重
        val existingIds = data.map { it.id }.toSet()
        // Ids are checked only against the current list, so duplicates inside the incoming list
        // itself are kept; with current ids {1,2} and incoming [2,3,3], [3,3] is added.
        val newItems = list.filter { !existingIds.contains(it.id) }

        if (newItems.isEmpty()) {
            LogUtils.d("InspirationAdapter", "所有数据都已存在，跳过添加")
            return
        }

        LogUtils.d("InspirationAdapter", "去重后新增数量: ${newItems.size}")
        // The old size is the index of the first new row: with 10 items and 3 new ones, rows 10 to
        // 12 are reported as inserted.
        val startPosition = data.size
        data.addAll(newItems)
        notifyItemRangeInserted(startPosition, newItems.size)
    }

    /**
     * 清空数据
     */
    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivCover: ImageView = itemView.findViewById(R.id.ivCover)
        private val tvTry: TextView = itemView.findViewById(R.id.tvTry)

        fun bind(item: InspirationItem, position: Int) {
            // Glide 加载图片
            if (item.imageUrl.isNotEmpty()) {
                GlideUtil.load(itemView.context, item.imageUrl, ivCover)
            } else {
                // Clearing the Glide request for this view keeps a recycled holder from later
                // showing the previous item's image.
                Glide.with(ivCover).clear(ivCover)
                ivCover.setImageDrawable(null)
            }

            // Try 标签显示控制
            tvTry.visibility = if (item.showTryTag) View.VISIBLE else View.GONE

            // 点击事件
            ClickUtils.setOnClickListener(itemView) {
                // Passes the position this holder was given when it was bound.
                onItemClick?.invoke(item, position)
            }
        }
    }
}
