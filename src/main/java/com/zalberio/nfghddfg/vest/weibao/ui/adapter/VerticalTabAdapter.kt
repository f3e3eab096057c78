/*
 * Drives a vertical strip of text tabs in which one tab at a time is marked selected through the
 * view's isSelected state. A user tap on a different tab rebinds the old and new rows and then
 * calls onTabSelected. setSelectedPosition makes the same change from code without calling the
 * callback, so a caller can sync the strip from elsewhere.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.ui.widget.VerticalTabView

/**
 * 竖向Tab适配器
 * 用于显示竖向的分类tab
 */
class VerticalTabAdapter(
    private val tabTitles: List<String>,
    private val onTabSelected: (Int) -> Unit
) : RecyclerView.Adapter<VerticalTabAdapter.TabViewHolder>() {

    /**
     * Starts at 0, so the first tab is selected initially.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vertical_tab, parent, false)
        return TabViewHolder(view)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        holder.verticalTabView.setText(tabTitles[position])
        holder.verticalTabView.isSelected = position == selectedPosition
        holder.itemView.setOnClickListener {
            val oldPosition = selectedPosition
            // Tapping the tab that is already selected does nothing and does not fire
            // onTabSelected.
            if (position != oldPosition) {
                selectedPosition = position
                notifyItemChanged(oldPosition)
                notifyItemChanged(selectedPosition)
                onTabSelected(position)
            }
        }
    }

    override fun getItemCount(): Int = tabTitles.size

    /**
     * 设置选中的tab
     */
    fun setSelectedPosition(position: Int) {
        // Unlike the click path, this never calls onTabSelected.
        val oldPosition = selectedPosition
        if (position != oldPosition) {
            selectedPosition = position
            notifyItemChanged(oldPosition)
            notifyItemChanged(selectedPosition)
        }
    }

    class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root view of item_vertical_tab must itself be a VerticalTabView, or this cast throws
         * ClassCastException.
         */
        val verticalTabView: VerticalTabView = itemView as VerticalTabView
    }
}
