/*
 * Shows the first count labels of LOGOUT_DATA_LABELS in a single row layout, three by default.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.ItemLogoutDataVestWeibaoBinding

/** 注销弹窗的资料列表（马甲包） */
class LogoutDataVestAdapter : RecyclerView.Adapter<LogoutDataVestAdapter.ViewHolder>() {

    /**
     * Keeps the binding so onBindViewHolder sets tvLabel without a view lookup.
     */
    class ViewHolder(val binding: ItemLogoutDataVestWeibaoBinding) : RecyclerView.ViewHolder(binding.root)

    private var count = 3

    fun setItemCount(count: Int) {
        // Capped at the label count so binding never reads past the list; 10 becomes 4, and the
        // whole list redraws.
        this.count = count.coerceAtMost(LOGOUT_DATA_LABELS.size)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemLogoutDataVestWeibaoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvLabel.text = LOGOUT_DATA_LABELS[position]
    }

    override fun getItemCount(): Int = count
}
