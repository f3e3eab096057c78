/*
 * Supplies tab names to an AdapterView and highlights one of them. selectedIndex starts from the
 * constructor and changes either when a tab is tapped or when setSelectedIndex is called. Both
 * paths trigger a full redraw, so getView restyles every row. Each getView builds a new rounded
 * background drawable for the row's state and sets the text view's selected flag. Taps always pass
 * the index to onTabClick, even when that tab was already selected.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zalberio.nfghddfg.R

/**
 * 全部标签页适配器
 */
class QZAllTabsAdapter(
    private val tabs: List<String>,
    private var selectedIndex: Int,
    private val onTabClick: (Int) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int = tabs.size
    override fun getItem(position: Int): String = tabs[position]
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when one is given, so every style below is set in both branches to
        // overwrite whatever a recycled row showed last.
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.item_tab_all, parent, false)

        val tvTab = view.findViewById<TextView>(R.id.tv_tab)
        tvTab.text = tabs[position]

        // 根据选中状态设置样式
        val isSelected = position == selectedIndex
        // Also sets the view's own selected state, which any state-based drawables or colors in
        // the layout can react to.
        tvTab.isSelected = isSelected
        
        if (isSelected) {
            // 使用代码设置选中状态的背景和文字颜色
            val selectedBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Converts a 26dp corner radius to pixels, for example 78px at density 3.0.
                cornerRadius = 26f * parent.context.resources.displayMetrics.density
                setColor(Color.parseColor("#fff3d6e8"))
            }
            tvTab.background = selectedBg
            tvTab.setTextColor(Color.parseColor("#333333")) // 深灰色文字
            Log.d("AllTabsAdapter", "设置选中状态: position=$position, text=${tabs[position]}, isSelected=$isSelected")
        } else {
            // 非选中状态：设置透明背景和灰色文字
            val normalBg = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 26f * parent.context.resources.displayMetrics.density
                setColor(Color.parseColor("#00000000"))
            }
            tvTab.background = normalBg
            tvTab.setTextColor(Color.parseColor("#989898")) // 灰色文字
        }

        tvTab.setOnClickListener {
            // Only switching to a different tab triggers a redraw; the callback below runs either
            // way.
            if (selectedIndex != position) {
                selectedIndex = position
                notifyDataSetChanged()
            }
            onTabClick(position)
        }

        return view
    }

    /**
     * 设置选中索引
     */
    fun setSelectedIndex(index: Int) {
        Log.d("AllTabsAdapter", "setSelectedIndex: $index")
        // The index is accepted without a range check, and the list always redraws; an index that
        // matches no position leaves every tab unselected.
        selectedIndex = index
        notifyDataSetChanged()
    }
}
