/*
 * Lists prompt titles and allows one of them to be selected at a time, with selectedPosition
 * holding the chosen row. A click on a new row moves the selection, redraws the old and new rows,
 * and passes the item to onItemClick. setData replaces the items but leaves selectedPosition
 * unchanged.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.utils.ClickUtils

class ContentPromptAdapter(
    private val onItemClick: ((ContentPromptItem, Int) -> Unit)? = null
) : RecyclerView.Adapter<ContentPromptAdapter.ViewHolder>() {

    private val data = mutableListOf<ContentPromptItem>()
    /**
     * -1 means no row is selected.
     */
    private var selectedPosition = -1

    fun setData(list: List<ContentPromptItem>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_content_prompt, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position], position)
    }

    override fun getItemCount(): Int = data.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvPrompt: TextView = itemView.findViewById(R.id.tvPrompt)

        fun bind(item: ContentPromptItem, position: Int) {
            tvPrompt.text = item.title
            tvPrompt.isSelected = position == selectedPosition

            ClickUtils.setOnClickListener(itemView) {
                // Clicking the row that is already selected does nothing, and no callback is made.
                if (selectedPosition != position) {
                    val previousPosition = selectedPosition
                    selectedPosition = position
                    if (previousPosition != -1) {
                        // The previous row is redrawn so that its selected highlight is cleared.
                        // The position used here is the one captured at bind time.
                        notifyItemChanged(previousPosition)
                    }
                    notifyItemChanged(position)
                    onItemClick?.invoke(item, position)
                }
            }
        }
    }
}
