/*
 * Feeds tab labels to an AdapterView and tracks one selected index. The selected tab is drawn with
 * a pale rounded fill and dark text, and the others with a transparent fill and grey text. A tab
 * click or an outside call to setSelectedIndex updates the index and redraws all views through
 * notifyDataSetChanged. The click then always passes the position to onTabClick, even when the tab
 * was already selected.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.zalberio.nfghddfg.R

class QZAllTabsAdapter(
    private val tabs: List<String>,
    private var selectedIndex: Int,
    private val onTabClick: (Int) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int = tabs.size

    override fun getItem(position: Int): String = tabs[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled convertView is reused, so both branches below set every styling property to
        // clear the state of the tab it last showed.
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tab_all, parent, false)
        val tabText = view.findViewById<TextView>(R.id.tv_tab)
        tabText.text = tabs[position]
        val isSelected = position == selectedIndex
        tabText.isSelected = isSelected
        
        // 设置选中状态样式
        if (isSelected) {
            // 设置选中状态的背景
            val selectedBackground = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // The 26 dp radius is scaled by screen density, giving 78 px at density 3.0.
                cornerRadius = 26 * parent.context.resources.displayMetrics.density // 26dp转换为px
                setColor(Color.parseColor("#fff3d6e8"))
            }
            tabText.background = selectedBackground
            tabText.setTextColor(Color.parseColor("#333333"))
            Log.d("AllTabsAdapter", "设置选中状态: position=$position, text=${tabs[position]}, isSelected=$isSelected")
        } else {
            // 设置未选中状态
            val normalBackground = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 26 * parent.context.resources.displayMetrics.density
                setColor(Color.parseColor("#00000000"))
            }
            tabText.background = normalBackground
            tabText.setTextColor(Color.parseColor("#989898"))
        }
        tabText.setOnClickListener { 
            if (selectedIndex != position) {
                selectedIndex = position
                notifyDataSetChanged() // 直接刷新视图
            }
            onTabClick(position) 
        }
        return view
    }

    /**
     * There is no range check, so an index outside the tabs leaves every tab unselected.
     */
    fun setSelectedIndex(index: Int) {
        Log.d("AllTabsAdapter", "setSelectedIndex: $index")
        selectedIndex = index
        notifyDataSetChanged()
    }
}
