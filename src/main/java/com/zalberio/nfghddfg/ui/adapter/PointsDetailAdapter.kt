/*
 * Lists point transactions, putting each one's description, time and amount into a row and
 * coloring the amount by its sign. The caller's mutable list is the backing store. setData
 * replaces its contents and redraws everything, while appendData adds to the end and notifies only
 * the new range. Each row compares its position with the current size to decide whether its bottom
 * divider is shown.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.PointsTransactionItem
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 点数交易明细适配器
 */
class PointsDetailAdapter(
    private val data: MutableList<PointsTransactionItem>
) : RecyclerView.Adapter<PointsDetailAdapter.PointsDetailViewHolder>() {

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
        val colorRes = if (item.isPositive) {
            R.color.green_positive
        } else {
            R.color.red_negative
        }
        holder.tvAmount.setTextColor(holder.itemView.context.resources.getColor(colorRes))

        // 最后一项不显示分隔线
        if (position == data.size - 1) {
            holder.divider.visibility = View.GONE
        } else {
            holder.divider.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int = data.size

    fun setData(list: List<PointsTransactionItem>) {
        LogUtils.d(
            "PointsDetailAdapter",
            "setData被调用，数据条数: ${list.size}"
        )
        // Clears and refills the same list object passed to the constructor, so the caller's
        // reference to it sees the new contents.
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * 追加数据
     */
    fun appendData(list: List<PointsTransactionItem>) {
        if (list.isEmpty()) return
        // The old size is captured before adding, so 20 existing rows plus 10 new ones notify
        // positions 20 to 29.
        val start = data.size
        data.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    class PointsDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDescription: TextView = itemView.findViewById(R.id.tv_description)
        val tvDateTime: TextView = itemView.findViewById(R.id.tv_date_time)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        val divider: View = itemView.findViewById(R.id.divider)
    }
}
