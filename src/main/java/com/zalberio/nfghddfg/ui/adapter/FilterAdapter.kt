/*
 * Lists filter names, each with a preview image, and tracks one selected row by position, starting
 * at position 0. setData replaces the names but keeps currentPosition, so the selection points at
 * whatever name now sits at that index. A tap updates the position through setSelectedPosition,
 * which redraws only the old and new rows, and then passes the position and name to the optional
 * onItemClick. getSelectedFilter reads the name back, or returns null when the position is outside
 * the list.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R

class FilterAdapter(
    private val onItemClick: ((position: Int, filterName: String) -> Unit)? = null
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    private val filterList = mutableListOf<String>()
    /**
     * The position is stored without a range check, and a value outside the list highlights no
     * row.
     */
    private var currentPosition = 0 // 当前选中的位置
    
    /**
     * 获取当前选中的位置
     */
    fun getSelectedPosition(): Int = currentPosition
    
    /**
     * 获取当前选中的滤镜名称
     */
    fun getSelectedFilter(): String? {
        // For example, with three names and currentPosition 3, this returns null.
        return if (currentPosition >= 0 && currentPosition < filterList.size) {
            filterList[currentPosition]
        } else null
    }

    fun setData(list: List<String>) {
        filterList.clear()
        filterList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * 设置选中位置
     */
    fun setSelectedPosition(position: Int) {
        // With an old position of 1 and a new one of 4 in a list of three, only row 1 is redrawn
        // and no row ends up highlighted.
        val oldPosition = currentPosition
        currentPosition = position
        // 只刷新状态改变的项
        if (oldPosition >= 0 && oldPosition < filterList.size) {
            notifyItemChanged(oldPosition)
        }
        if (currentPosition >= 0 && currentPosition < filterList.size) {
            notifyItemChanged(currentPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
        return FilterViewHolder(v)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        if (position < filterList.size) {
            holder.bind(filterList[position], position == currentPosition, position)
        }
    }

    override fun getItemCount(): Int = filterList.size

    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val viewSelectedBorder: View = itemView.findViewById(R.id.viewSelectedBorder)
        private val tvFilterName: TextView = itemView.findViewById(R.id.tvFilterName)
        private val ivFilterPreview: ImageView = itemView.findViewById(R.id.ivFilterPreview)

        fun bind(filterName: String, isSelected: Boolean, position: Int) {
            tvFilterName.text = filterName
            
            // 设置滤镜预览图片
            val resourceId = itemView.context.resources.getIdentifier(
                "filter_$position", "mipmap", itemView.context.packageName
            )
            // getIdentifier returns 0 when no resource has that name, so the row then shows a
            // transparent image.
            if (resourceId != 0) {
                ivFilterPreview.setImageResource(resourceId)
            } else {
                // 如果找不到对应的图片，使用透明图片
                ivFilterPreview.setImageResource(android.R.color.transparent)
            }
            
            // 设置选中状态
            if (isSelected) {
                viewSelectedBorder.visibility = View.VISIBLE
                tvFilterName.setTypeface(null, Typeface.BOLD)
                tvFilterName.setTextColor(Color.parseColor("#000000"))
            } else {
                viewSelectedBorder.visibility = View.GONE
                tvFilterName.setTypeface(null, Typeface.NORMAL)
                tvFilterName.setTextColor(Color.parseColor("#000000"))
            }
            
            // 设置点击事件
            itemView.setOnClickListener {
                // The selection changes before the callback runs, so getSelectedPosition called
                // inside onItemClick already returns the tapped row.
                setSelectedPosition(position)
                onItemClick?.invoke(position, filterName)
            }
        }
    }
}
