/*
 * Shows tags as selectable rows; clicks report the tag and its position, and the caller marks the
 * choice through setSelectedPosition.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.ItemTagBinding

/** 提示词标签：一行一个可选中的标签，点击回调标签文字和位置 */
class TagAdapter(
    private val tags: List<String>,
    private val onTagClick: (String, Int) -> Unit
) : RecyclerView.Adapter<TagAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemTagBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * -1 means no tag is selected.
     */
    private var selectedPosition = -1

    fun setSelectedPosition(position: Int) {
        val old = selectedPosition
        selectedPosition = position
        // Redraws only the old and new rows; moving from 2 to 5 redraws rows 2 and 5.
        if (old >= 0) notifyItemChanged(old)
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemTagBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvTag.text = tags[position]
        holder.binding.tvTag.isSelected = position == selectedPosition
        // Reads bindingAdapterPosition at click time, so a row reports its current position;
        // clicking does not change the selection by itself.
        holder.itemView.setOnClickListener { onTagClick(tags[holder.bindingAdapterPosition], holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = tags.size
}
