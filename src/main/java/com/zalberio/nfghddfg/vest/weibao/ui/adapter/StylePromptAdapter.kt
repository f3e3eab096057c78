/*
 * Shows style choices with a single selection tracked by index, starting at the first item. Bind
 * shows the selected item at full alpha with white text and every other item at alpha 0.6 with
 * grey text. A tap on a different item moves the index, rebinds the old and new rows with
 * notifyItemChanged, then reports the item; a tap on the selected item does nothing.
 * getSelectedItem reads the index back.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil

/**
 * 风格提示词适配器
 */
class StylePromptAdapter(
    private val onItemClick: ((StylePromptItem, Int) -> Unit)? = null
) : RecyclerView.Adapter<StylePromptAdapter.ViewHolder>() {

    private val data = mutableListOf<StylePromptItem>()
    /**
     * This index into data is not reset by setData, so after a new list it points at whatever item
     * now sits at that index.
     */
    private var selectedPosition = 0 // 默认选中第一项

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_style_prompt, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position], position)
    }

    override fun getItemCount(): Int = data.size

    fun setData(list: List<StylePromptItem>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun getSelectedItem(): StylePromptItem? {
        // Out of range gives null. For example, index 0 with an empty list, or index 3 with three
        // items, both return null.
        return if (selectedPosition >= 0 && selectedPosition < data.size) {
            data[selectedPosition]
        } else {
            null
        }
    }

    /**
     * The holder is an inner class so bind and the click handler can read and change
     * selectedPosition and call notifyItemChanged on the adapter.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivStyle: ImageView = itemView.findViewById(R.id.ivStyle)
        private val tvStyleName: TextView = itemView.findViewById(R.id.tvStyleName)

        fun bind(item: StylePromptItem, position: Int) {
            tvStyleName.text = item.name

            // 设置选中状态
            val isSelected = position == selectedPosition
            // Selection is shown only through alpha and text color, and both are set in each
            // branch so reused holders never keep the old state.
            ivStyle.alpha = if (isSelected) 1.0f else 0.6f
            tvStyleName.setTextColor(
                if (isSelected) 0xFFFFFFFF.toInt() else 0xFFAAAAAA.toInt()
            )

            // imageUrl takes precedence over localIconRes; with neither set the image view is left
            // untouched.
            if (item.imageUrl.isNotEmpty()) {
                GlideUtil.load(itemView.context, item.imageUrl, ivStyle)
            } else if (item.localIconRes != 0) {
                ivStyle.setImageResource(item.localIconRes)
            }

            // 设置点击事件
            ClickUtils.setOnClickListener(itemView) {
                if (selectedPosition != position) {
                    // The old index is saved before it is overwritten so both rows can be
                    // refreshed. For example, moving from 0 to 2 notifies 0 and then 2, and each
                    // rebind recomputes isSelected.
                    val oldPosition = selectedPosition
                    selectedPosition = position
                    notifyItemChanged(oldPosition)
                    notifyItemChanged(selectedPosition)
                    // The callback fires only when the selection actually changes.
                    onItemClick?.invoke(item, position)
                }
            }
        }
    }
}
