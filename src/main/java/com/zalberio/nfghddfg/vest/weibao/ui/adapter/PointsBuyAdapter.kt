/*
 * Shows points purchase options as a single-choice list and reports the chosen option to one
 * listener. submitList replaces the data and preselects the first option, and a row click moves
 * the selection. Both paths call the listener with the current option, and its Boolean tells a
 * user click (true) from the default selection (false). The listener must be set before
 * submitList, or that default selection is never reported.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.PayPopPointsVO

/**
 * 积分购买页面的积分选项适配器
 */
class PointsBuyAdapter : RecyclerView.Adapter<PointsBuyAdapter.ViewHolder>() {

    private val items = mutableListOf<PayPopPointsVO>()
    /**
     * This is an index into items for the chosen option, or NO_POSITION (-1) when the list is
     * empty; getSelected uses getOrNull to turn that into null.
     */
    private var selected = RecyclerView.NO_POSITION
    private var onItemSelectedListener: ((PayPopPointsVO?, Boolean) -> Unit)? = null

    fun submitList(list: List<PayPopPointsVO>) {
        items.clear()
        items.addAll(list)
        // Every new list resets the choice to the first entry: three options give selected = 0,
        // while an empty list gives NO_POSITION and a null selection.
        selected = if (items.isNotEmpty()) 0 else RecyclerView.NO_POSITION
        notifyDataSetChanged()
        // 通知默认选中项（false 表示非用户点击）
        onItemSelectedListener?.invoke(getSelected(), false)
    }

    fun getSelected(): PayPopPointsVO? = items.getOrNull(selected)

    fun setOnItemSelectedListener(listener: (PayPopPointsVO?, Boolean) -> Unit) {
        this.onItemSelectedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_points_buy_option, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvPoints.text = "${item.points}"
        holder.tvPrice.text = "¥ ${item.price}"
        
        // 根据积分数量设置不同的礼物图片
        val giftImageRes = when {
            item.points.toInt() >= 5000 -> R.drawable.placeholder_vest_weibao
            item.points.toInt() >= 4000 -> R.drawable.placeholder_vest_weibao
            item.points.toInt() >= 3000 -> R.drawable.placeholder_vest_weibao
            item.points.toInt() >= 2000 -> R.drawable.placeholder_vest_weibao
            item.points.toInt() >= 1000 -> R.drawable.placeholder_vest_weibao
            else -> R.drawable.placeholder_vest_weibao
        }
        holder.ivGift.setImageResource(giftImageRes)
        
        // 处理赠送积分显示
        val giftPoints = item.giftPoints.toInt()
        if(giftPoints > 0 ){
            holder.giftTag.visibility = View.VISIBLE
            holder.tvGiftText.text = "赠送$giftPoints"
        } else {
            holder.giftTag.visibility = View.GONE
        }
        
        // 处理选中状态的UI变化
        holder.container.setBackgroundResource(
            if (position == selected) R.mipmap.bg_item_buy_sel else R.mipmap.bg_item_buy_nor
        )

        // 点击事件处理
        holder.itemView.setOnClickListener {
            val oldPosition = selected
            // A click on another row redraws just the old and new rows; the old one is skipped
            // when it is NO_POSITION, since notifyItemChanged would otherwise get -1.
            if (oldPosition != position) {
                selected = position
                if (oldPosition >= 0) {
                    notifyItemChanged(oldPosition)
                }
                notifyItemChanged(position)
                // 通知选择变化（true 表示用户点击）
                onItemSelectedListener?.invoke(getSelected(), true)
            } else {
                // 如果点击的是已选中的项，也触发一次回调
                onItemSelectedListener?.invoke(getSelected(), true)
            }
        }
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: View = v.findViewById(R.id.container)
        val ivGift: ImageView = v.findViewById(R.id.iv_gift)
        val tvPoints: TextView = v.findViewById(R.id.tv_points)
        val tvPrice: TextView = v.findViewById(R.id.tv_price)
        val giftTag: View = v.findViewById(R.id.gift_tag)
        val tvGiftText: TextView = v.findViewById(R.id.tv_gift_text)
    }
}
