/*
 * Shows a fixed list of membership options as vertical rows, keeps one selected index, and reports
 * the user's choice. A click on a row goes through setSelectedPosition, which rebinds the old and
 * new rows, and then calls onOptionSelected. onBindViewHolder reads selectedPosition to choose
 * between two styles. One style has pink and dark backgrounds with black text. The other has a
 * transparent left side with white and grey text.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.ui.activity.MembershipActivity

/**
 * 垂直布局会员选项适配器
 */
class VerticalMembershipAdapter(
    private val options: List<MembershipActivity.MembershipOption>,
    private val onOptionSelected: ((Int, MembershipActivity.MembershipOption) -> Unit)? = null
) : RecyclerView.Adapter<VerticalMembershipAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first option is drawn as selected before any click, as long as the list
     * is not empty.
     */
    private var selectedPosition = 0

    /**
     * Rebinds both the previous and the new row, so exactly one row shows the selected style. When
     * the position is unchanged, the same row is simply rebound twice. The position is not
     * range-checked here.
     */
    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        notifyItemChanged(oldPosition)
        notifyItemChanged(selectedPosition)
    }

    fun getSelectedPosition(): Int = selectedPosition

    /**
     * Returns null when the index falls outside 0 until size. For example, an empty options list
     * with the default index 0 gives null.
     */
    fun getSelectedOption(): MembershipActivity.MembershipOption? {
        return if (selectedPosition >= 0 && selectedPosition < options.size) {
            options[selectedPosition]
        } else {
            null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_membership_option_vertical, parent, false)
        return ViewHolder(view)
    }

    /**
     * Recycled holders keep their last state, so every branch below sets colors, backgrounds and
     * visibility explicitly rather than relying on layout defaults.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]
        val isSelected = position == selectedPosition

        // 设置选中状态 - 左右两边独立背景
        if (isSelected) {
            // 整体选中背景
            holder.layoutLeft.setBackgroundResource(R.drawable.bg_membership_selected_combined)
            // 左侧选中背景
            holder.layoutLeft.setBackgroundResource(R.drawable.bg_membership_left_pink)  // 左侧粉色背景
            // 右侧选中背景
            holder.layoutRight.setBackgroundResource(R.drawable.bg_membership_right_dark)
            holder.tvMembershipType.setTextColor(holder.itemView.context.getColor(android.R.color.black))
            holder.tvPopularTag.setTextColor(holder.itemView.context.getColor(android.R.color.black))
            holder.tvPriceDetail.setTextColor(Color.parseColor("#F3D6E8"))
        } else {
            // 未选中状态
            holder.layoutLeft.setBackgroundResource(R.drawable.bg_membership_vertical_normal)
            holder.layoutLeft.setBackgroundResource(android.R.color.transparent)  // 左侧透明
            holder.layoutRight.setBackgroundResource(R.drawable.bg_membership_card_normal_r)
            holder.tvMembershipType.setTextColor(holder.itemView.context.getColor(android.R.color.white))
            holder.tvPopularTag.setTextColor(holder.itemView.context.getColor(android.R.color.white))
            holder.tvPriceDetail.setTextColor(Color.parseColor("#A1A1A1"))
        }

        // 数据绑定
        holder.tvMembershipType.text = option.type
        // Every "¥" is removed, so "¥68" is shown as "68" and the layout supplies any currency
        // sign.
        val priceText = option.price.replace("¥", "")
        holder.tvPrice.text = priceText
        // The price note is hidden for every option, whatever the data holds.
        holder.tvPriceNote.visibility = View.GONE
        holder.tvPriceDetail.text = option.priceDetail

        // specialNote始终隐藏，有内容时仍设置文本
        if (option.specialNote.isNotEmpty()) {
            holder.tvSpecialNote.visibility = View.GONE
            holder.tvSpecialNote.text = option.specialNote
        } else {
            holder.tvSpecialNote.visibility = View.GONE
        }

        // 设置热门标识
        if (option.isPopular) {
            // A popular option shows the hot image. The text tag stays hidden in both branches.
            holder.imgHot.visibility = View.VISIBLE
            holder.tvPopularTag.visibility = View.GONE
        } else {
            holder.imgHot.visibility = View.GONE
            holder.tvPopularTag.visibility = View.GONE
        }

        // 设置积分显示
        if (option.points > 0) {
            // Any points value above zero shows the tag: points = 200 gives "限时赠送200积分". Zero or
            // negative hides it.
            holder.layoutPointsTag.visibility = View.VISIBLE
            holder.tvPointsText.text = "限时赠送${option.points}积分"
        } else {
            holder.layoutPointsTag.visibility = View.GONE
        }

        // 设置点击事件
        holder.itemView.setOnClickListener {
            // Selection is updated before the callback runs, so by the time onOptionSelected
            // fires, getSelectedOption already returns this option.
            setSelectedPosition(position)
            onOptionSelected?.invoke(position, option)
        }
    }

    override fun getItemCount(): Int = options.size

    /**
     * Resolves every child view once per inflated row. The layout must contain each id, because a
     * missing one yields null and fails the non-null property at construction.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layoutLeft: android.view.View = itemView.findViewById(R.id.layoutLeft)
        val layoutRight: android.view.View = itemView.findViewById(R.id.layoutRight)
        val tvPopularTag: TextView = itemView.findViewById(R.id.tvPopularTag)
        val tvMembershipType: TextView = itemView.findViewById(R.id.tvMembershipType)
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val tvPriceNote: TextView = itemView.findViewById(R.id.tvPriceNote)
        val tvPriceDetail: TextView = itemView.findViewById(R.id.tvPriceDetail)
        val tvSpecialNote: TextView = itemView.findViewById(R.id.tvSpecialNote)
        val imgHot: ImageView = itemView.findViewById(R.id.imgHot)
        val layoutPointsTag: android.view.View = itemView.findViewById(R.id.layoutPointsTag)
        val tvPointsText: TextView = itemView.findViewById(R.id.tvPointsText)
    }
}
