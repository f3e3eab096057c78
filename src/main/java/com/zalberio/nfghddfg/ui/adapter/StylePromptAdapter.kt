/*
 * Shows style prompts as an image plus name and tracks one selected index, which starts at 0.
 * setData replaces the whole list, bind dims unselected rows and greys their text, and a click
 * moves the selection, redraws the old and new rows, then reports the item to the optional
 * callback. getSelectedItem reads the same index and returns null when the list is empty or the
 * index falls outside it.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil

class StylePromptAdapter(private val onItemClick: ((StylePromptItem, Int) -> Unit)? = null) :
    RecyclerView.Adapter<StylePromptAdapter.ViewHolder>() {

    private val data = mutableListOf<StylePromptItem>()
    /**
     * Holds a row index rather than an item; setData does not change it.
     */
    private var selectedPosition = 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivStyle   = itemView.findViewById<ImageView>(R.id.ivStyle)
        private val tvStyleName = itemView.findViewById<TextView>(R.id.tvStyleName)

        fun bind(item: StylePromptItem, position: Int) {
            tvStyleName.text = item.name
            val isSelected = position == selectedPosition
            ivStyle.alpha = if (isSelected) 1f else 0.6f
            // 0xFFAAAAAAL exceeds Int.MAX_VALUE, so toInt() keeps the ARGB bits as a negative Int.
            tvStyleName.setTextColor(if (isSelected) 0xFFFFFFFF.toInt() else 0xFFAAAAAAL.toInt())
            // ← 从网络加载
            if (item.imageUrl.isNotEmpty()) {
                // A non-empty imageUrl wins over imageRes; with neither set the view keeps
                // whatever drawable it last showed.
                GlideUtil.load(itemView.context, item.imageUrl, ivStyle)
            } else if (item.imageRes != 0) {
                // 兜底：本地图片
                ivStyle.setImageResource(item.imageRes)
            }
            ClickUtils.setOnClickListener(itemView) {
                // Re-clicking the selected row does nothing, so the callback fires only when the
                // selection changes.
                if (selectedPosition == position) return@setOnClickListener
                val oldPos = selectedPosition
                selectedPosition = position
                // Both rows rebind; moving from 0 to 3 redraws row 0 dimmed and row 3 at full
                // alpha.
                notifyItemChanged(oldPos)
                notifyItemChanged(selectedPosition)
                onItemClick?.invoke(item, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_style_prompt, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(data[position], position)

    override fun getItemCount() = data.size

    fun setData(list: List<StylePromptItem>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun getSelectedItem(): StylePromptItem? = if (selectedPosition in data.indices) data[selectedPosition] else null
}
