/*
 * Lists filter names, each with a preview image, and keeps the chosen row as an index. setData
 * replaces the names but leaves selectedPosition alone, so the selection sticks to an index, not a
 * name. A row click goes through setSelectedPosition, which redraws only the old and new rows,
 * then reports the index and name to the optional onItemClick. getSelectedFilter returns null
 * while the index lies outside the list.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R

/**
 * 滤镜适配器
 */
class FilterAdapter(
    private val onItemClick: ((Int, String) -> Unit)? = null
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {
    
    private val filterList = mutableListOf<String>()
    /**
     * It starts at 0 even while the list is empty, so getSelectedFilter returns null until data
     * arrives.
     */
    private var selectedPosition = 0 // 默认选中第一个
    
    fun setData(list: List<String>) {
        filterList.clear()
        filterList.addAll(list)
        // selectedPosition is kept: with 5 items and position 3, setting 2 items highlights no row
        // and getSelectedFilter returns null.
        notifyDataSetChanged()
    }
    
    fun getSelectedPosition(): Int = selectedPosition
    
    fun getSelectedFilter(): String? {
        return if (selectedPosition >= 0 && selectedPosition < filterList.size) {
            filterList[selectedPosition]
        } else {
            null
        }
    }
    
    /**
     * Any int is accepted, including -1 to clear the selection; only in-range indices are
     * notified, so moving from 2 to 5 in a 4-item list redraws row 2 alone.
     */
    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        if (oldPosition >= 0 && oldPosition < filterList.size) {
            notifyItemChanged(oldPosition)
        }
        if (selectedPosition >= 0 && selectedPosition < filterList.size) {
            notifyItemChanged(selectedPosition)
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
        return FilterViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        if (position < filterList.size) {
            holder.bind(filterList[position], position == selectedPosition, position)
        }
    }
    
    override fun getItemCount(): Int = filterList.size
    
    /**
     * The holder is inner so its click handler can call setSelectedPosition and read onItemClick.
     */
    inner class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val viewSelectedBorder: View = itemView.findViewById(R.id.viewSelectedBorder)
        private val tvFilterName: TextView = itemView.findViewById(R.id.tvFilterName)
        private val ivFilterPreview: ImageView = itemView.findViewById(R.id.ivFilterPreview)
        
        fun bind(filterName: String, isSelected: Boolean, position: Int) {
            tvFilterName.text = filterName
            
            // 根据滤镜position索引滤镜预览图（使用mipmap中的filter_{position}）
            val resourceName = "filter_$position"
            // The preview comes from the row index, not the name: row 3 loads mipmap filter_3, so
            // reordering the names changes which preview each one gets. getIdentifier returns 0
            // when no such resource exists.
            val resourceId = itemView.context.resources.getIdentifier(resourceName, "mipmap", itemView.context.packageName)
            if (resourceId != 0) {
                ivFilterPreview.setImageResource(resourceId)
            } else {
                // 如果资源不存在，使用透明色
                ivFilterPreview.setImageResource(android.R.color.transparent)
            }
            
            if (isSelected) {
                viewSelectedBorder.visibility = View.VISIBLE
                tvFilterName.setTypeface(null, Typeface.BOLD)
                tvFilterName.setTextColor(Color.parseColor("#000000"))
            } else {
                viewSelectedBorder.visibility = View.GONE
                tvFilterName.setTypeface(null, Typeface.NORMAL)
                tvFilterName.setTextColor(Color.parseColor("#000000"))
            }
            
            // The listener is reset on each bind and captures this bind's position and name; the
            // highlight moves before onItemClick runs.
            itemView.setOnClickListener {
                setSelectedPosition(position)
                onItemClick?.invoke(position, filterName)
            }
        }
    }
}
