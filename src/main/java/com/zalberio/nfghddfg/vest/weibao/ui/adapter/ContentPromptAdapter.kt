/*
 * Shows a single-choice list of prompt titles in which selectedPosition marks the highlighted row,
 * and -1 means no row is highlighted. Tapping a different row moves the selection, rebinds the old
 * and new rows so their selected state updates, and then calls onItemClick. Tapping the row that
 * is already selected does nothing. setData replaces the items but leaves selectedPosition
 * unchanged, so the same index stays highlighted in the new list.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils

class ContentPromptAdapter(
    private val onItemClick: ((item: ContentPromptItem, position: Int) -> Unit)? = null
) : RecyclerView.Adapter<ContentPromptAdapter.ViewHolder>() {

    private val data = mutableListOf<ContentPromptItem>()
    private var selectedPosition = -1

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvPrompt: TextView = itemView.findViewById(R.id.tvPrompt)

        fun bind(item: ContentPromptItem, position: Int) {
            tvPrompt.text = item.title
            // isSelected lets the view's state-based drawables show the highlight.
            tvPrompt.isSelected = position == selectedPosition

            // The listener uses the position captured at bind time; if rows shift without a
            // rebind, it would select the old index.
            ClickUtils.setOnClickListener(itemView) {
                if (selectedPosition != position) {
                    val previousPosition = selectedPosition
                    selectedPosition = position
                    // There is no previous row to redraw when nothing was selected.
                    if (previousPosition != -1) {
                        notifyItemChanged(previousPosition)
                    }
                    notifyItemChanged(position)
                    onItemClick?.invoke(item, position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_content_prompt, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position], position)
    }

    override fun getItemCount(): Int = data.size

    fun setData(list: List<ContentPromptItem>) {
        // The list is cleared and refilled in place.
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }
}
