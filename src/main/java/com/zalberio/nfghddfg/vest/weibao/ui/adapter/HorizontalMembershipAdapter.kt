/*
 * An adapter for a RecyclerView that shows a fixed list of membership options as cards, each one a
 * third of the screen wide, with exactly one position highlighted at a time. The highlight is held
 * in selectedPosition, which starts at 0. Tapping a card calls setSelectedPosition, which rebinds
 * the old and new rows, and then passes the position and option to the optional callback.
 * onBindViewHolder sets every background, colour and visibility on each call, so a reused holder
 * keeps nothing from the item it showed before.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.ui.activity.MembershipActivity

/**
 * 水平会员选项Adapter - 3列横向滑动
 */
class HorizontalMembershipAdapter(
    private val options: List<MembershipActivity.MembershipOption>,
    private val onOptionSelected: ((Int, MembershipActivity.MembershipOption) -> Unit)? = null
) : RecyclerView.Adapter<HorizontalMembershipAdapter.ViewHolder>() {

    /**
     * This is an index into options and starts at 0, so the first card is drawn as selected before
     * the user taps anything.
     */
    private var selectedPosition = 0

    /**
     * The method rebinds both the previously selected row and the newly selected row so that only
     * one card shows the highlight. A negative value skips its notify call, so passing -1 leaves
     * no row highlighted.
     */
    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition)
        }
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition)
        }
    }

    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun getSelectedOption(): MembershipActivity.MembershipOption? {
        // This returns null whenever the stored index falls outside the list, for example -1, or
        // options.size when the list has three items and the index is 3.
        return if (selectedPosition >= 0 && selectedPosition < options.size) {
            options[selectedPosition]
        } else null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_membership_option_horizontal, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each styling branch sets both backgrounds and both text colours. If either branch left
        // one of them out, a recycled holder would keep the look of the item it showed before.
        val option = options[position]
        
        // 设置选中状态
        if (position == selectedPosition) {
            // 选中状态：粉色背景 + 黑色文字
            holder.cardContainer.setBackgroundResource(R.drawable.bg_membership_selected_combined)
            holder.layoutTop.setBackgroundResource(R.drawable.bg_membership_horizontal_top_pink)
            holder.layoutBottom.setBackgroundResource(R.drawable.bg_membership_card_normal_r_v)
            holder.tvMembershipType.setTextColor(holder.itemView.context.getColor(android.R.color.black))
            holder.tvPopularTag.setTextColor(holder.itemView.context.getColor(android.R.color.black))
        } else {
            // 未选中状态：默认背景 + 白色文字
            holder.cardContainer.setBackgroundResource(R.drawable.bg_membership_vertical_normal)
            holder.layoutTop.setBackgroundResource(android.R.color.transparent)
            holder.layoutBottom.setBackgroundResource(R.drawable.bg_membership_horizontal_bottom_dark)
            holder.tvMembershipType.setTextColor(holder.itemView.context.getColor(android.R.color.white))
            holder.tvPopularTag.setTextColor(holder.itemView.context.getColor(android.R.color.white))
        }

        holder.tvMembershipType.text = option.type

        // 移除价格中的¥符号
        val priceWithoutSymbol = option.price.replace("¥", "")
        holder.tvPrice.text = priceWithoutSymbol

        // 处理价格详情
        if (option.priceDetail.isNotEmpty()) {
            holder.tvPriceDetail.text = option.priceDetail
            holder.tvPriceDetail.visibility = View.VISIBLE
        } else {
            holder.tvPriceDetail.visibility = View.GONE
        }

        // 处理特殊说明（文字会设置，但始终隐藏）
        if (option.specialNote.isNotEmpty()) {
            holder.tvSpecialNote.text = option.specialNote
            holder.tvSpecialNote.visibility = View.GONE
        } else {
            holder.tvSpecialNote.visibility = View.GONE
        }

        // 处理首周特价
        holder.tvFirstWeek.visibility = View.GONE

        // 处理热门标签 - 使用goodsHot图片显示，tvPopularTag保持隐藏
        if (option.isPopular) {
            holder.goodsHot.visibility = View.VISIBLE
            holder.tvPopularTag.visibility = View.GONE
        } else {
            holder.goodsHot.visibility = View.GONE
            holder.tvPopularTag.visibility = View.GONE
        }

        // 处理限时赠送积分
        if (option.points > 0) {
            holder.layoutPointsTag.visibility = View.VISIBLE
            holder.tvPointsText.text = "限时赠送${option.points}积分"
        } else {
            holder.layoutPointsTag.visibility = View.GONE
        }

        // 设置卡片宽度占据1/3屏幕（扣除边距）
        val layoutParams = holder.itemView.layoutParams
        val screenWidth = holder.itemView.context.resources.displayMetrics.widthPixels
        // The width is worked out in raw pixels with integer division. On a screen 1080 px wide,
        // (1080 - 30 - 50) / 3 gives 333 px, and the remainder of 1 is dropped.
        val cardWidth = (screenWidth - 30 - 50) / 3
        layoutParams.width = cardWidth
        holder.itemView.layoutParams = layoutParams

        // 点击事件
        holder.itemView.setOnClickListener {
            setSelectedPosition(position)
            onOptionSelected?.invoke(position, option)
        }
    }

    override fun getItemCount(): Int = options.size

    class ViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView) {
        val cardContainer: android.view.View = itemView.findViewById(R.id.cardContainer)
        val layoutTop: android.view.View = itemView.findViewById(R.id.layoutTop)
        val layoutBottom: android.view.View = itemView.findViewById(R.id.layoutBottom)
        val tvPopularTag: TextView = itemView.findViewById(R.id.tvPopularTag)
        val tvMembershipType: TextView = itemView.findViewById(R.id.tvMembershipType)
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val tvFirstWeek: TextView = itemView.findViewById(R.id.tvFirstWeek)
        val tvPriceDetail: TextView = itemView.findViewById(R.id.tvPriceDetail)
        val tvSpecialNote: TextView = itemView.findViewById(R.id.tvSpecialNote)
        val goodsHot: android.widget.ImageView = itemView.findViewById(R.id.goodsHot)
        val layoutPointsTag: android.view.View = itemView.findViewById(R.id.layoutPointsTag)
        val tvPointsText: TextView = itemView.findViewById(R.id.tvPointsText)
    }
}
