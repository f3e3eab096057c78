/*
 * Lists points transactions with a description, a time and an amount coloured by sign, backed by a
 * mutable list that the adapter edits in place. setData replaces the whole list and redraws
 * everything, while appendData adds a page at the end with a range insert. Every row except the
 * last shows a divider, so the row that stops being last must be redrawn when data is appended.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.PointsTransactionItem
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * setData and appendData clear and fill this passed-in list, so the caller's list changes along
 * with the adapter.
 */
class PointsDetailAdapter(private val data: MutableList<PointsTransactionItem>) : RecyclerView.Adapter<PointsDetailAdapter.PointsDetailViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointsDetailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_points_transaction, parent, false)
        return PointsDetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: PointsDetailViewHolder, position: Int) {
        val item = data[position]
        holder.tvDescription.text = item.description
        holder.tvDateTime.text = item.dateTime
        holder.tvAmount.text = item.amount
        
        // 根据是否为正数设置颜色
        val context = holder.itemView.context
        val colorRes = if (item.isPositive) {
            R.color.green_positive // 绿色表示正数
        } else {
            R.color.red_negative // 红色表示负数
        }
        holder.tvAmount.setTextColor(context.resources.getColor(colorRes))
        
        // 最后一个item隐藏分割线
        if (position == data.size - 1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int = data.size

    fun setData(list: List<PointsTransactionItem>) {
        LogUtils.d("PointsDetailAdapter", "setData被调用，数据条数: ${list.size}")
        data.clear()
        data.addAll(list)
        notifyDataSetChanged() // 数据变更时刷新视图
    }

    fun appendData(list: List<PointsTransactionItem>) {
        if (list.isEmpty()) return
        val startIndex = data.size
        data.addAll(list)
        notifyItemRangeInserted(startIndex, list.size)
        // 原来的最后一项不再是最后一项，刷新以显示分割线
        if (startIndex > 0) {
            notifyItemChanged(startIndex - 1)
        }
    }

    class PointsDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDescription: TextView = itemView.findViewById(R.id.tv_description)
        val tvDateTime: TextView = itemView.findViewById(R.id.tv_date_time)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        val divider: View = itemView.findViewById(R.id.divider)
    }
}
