/*
 * Shows tab titles in a vertical list with one selected tab, which starts at index 0. The
 * selection is private and changes only through a row click or through setSelectedPosition, and
 * both paths notify just the old and new rows. Only the click path calls onTabSelected, so
 * selecting a tab from outside does not report back to the caller.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.ui.widget.VerticalTabView

class VerticalTabAdapter(
    private val tabTitles: List<String>,
    private val onTabSelected: (Int) -> Unit
) : RecyclerView.Adapter<VerticalTabAdapter.TabViewHolder>() {

    private var selectedPosition = 0

    class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root view of item_vertical_tab must be a VerticalTabView, or this cast throws when
         * the holder is created.
         */
        val verticalTabView: VerticalTabView = itemView as VerticalTabView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vertical_tab, parent, false)
        return TabViewHolder(view)
    }

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        holder.verticalTabView.setText(tabTitles[position])

        // 设置选中状态
        holder.verticalTabView.setSelected(position == selectedPosition)

        // 点击事件
        holder.itemView.setOnClickListener {
            val previousSelected = selectedPosition
            // Clicking the tab that is already selected does nothing, so onTabSelected never fires
            // twice for the same tab.
            if (position != previousSelected) {
                selectedPosition = position
                // 只更新状态改变的两个项
                notifyItemChanged(previousSelected)
                notifyItemChanged(selectedPosition)
                onTabSelected(position)
            }
        }
    }

    override fun getItemCount(): Int = tabTitles.size

    /**
     * 设置选中位置
     */
    fun setSelectedPosition(position: Int) {
        // The same guard makes repeated calls with the current index free, and this path never
        // calls onTabSelected.
        if (position != selectedPosition) {
            val previousSelected = selectedPosition
            selectedPosition = position
            notifyItemChanged(previousSelected)
            notifyItemChanged(selectedPosition)
        }
    }
}
