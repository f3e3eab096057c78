/*
 * Feeds a horizontal RecyclerView with a fixed list of MembershipOption items and tracks one
 * selected index. The index starts at 0, so the first option is highlighted before any tap.
 * onBindViewHolder styles each card by whether its position equals selectedPosition, fills in the
 * texts, and sizes the card to a third of the usable screen width. A tap calls
 * setSelectedPosition, which stores the index and refreshes both the old and the new row so their
 * styling is rebound. It then passes the position and option to the optional onOptionSelected
 * callback, and callers can read the choice back through getSelectedOption.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.ui.activity.MembershipActivity.MembershipOption

/**
 * 水平会员选项适配器类，用于展示水平排列的会员选项列表并支持选中状态切换
 * @param options 会员选项列表数据源
 * @param onOptionSelected 选项点击回调函数，传递位置和选项数据
 */
class HorizontalMembershipAdapter(
    private val options: List<MembershipOption>,
    private val onOptionSelected: ((Int, MembershipOption) -> Unit)? = null
) : RecyclerView.Adapter<HorizontalMembershipAdapter.ViewHolder>() {
    /**
     * 当前选中项的位置索引
     */
    private var selectedPosition = 0

    /**
     * 获取当前选中项的位置索引
     * @return 当前选中项的位置
     */
    fun getSelectedPosition(): Int = selectedPosition

    /**
     * 获取当前选中的会员选项数据
     * @return 当前选中的MembershipOption对象，如果位置无效则返回null
     */
    fun getSelectedOption(): MembershipOption? {
        // Any index outside 0 until size, such as -1 or an index past the end, returns null
        // instead of throwing, and so does any index on an empty list.
        return if (selectedPosition >= 0 && selectedPosition < options.size) {
            options[selectedPosition]
        } else null
    }

    /**
     * 设置当前选中的选项位置
     * @param position 要设置为选中状态的选项位置
     */
    fun setSelectedPosition(position: Int) {
        // The previous index is kept so that both rows can be rebound: moving from 0 to 2
        // refreshes row 0 back to normal style and row 2 to selected style.
        val oldPosition = selectedPosition
        selectedPosition = position

        // Negative indexes are skipped, so passing -1 clears the highlight without asking the
        // RecyclerView to refresh an invalid row.
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition)
        }
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition)
        }
    }

    /**
     * 创建ViewHolder实例，加载水平会员选项项布局
     * @param parent 父容器ViewGroup
     * @param viewType 视图类型标识
     * @return 新创建的ViewHolder实例
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_membership_option_horizontal, parent, false)
        return ViewHolder(view)
    }

    /**
     * 绑定数据到ViewHolder，设置会员选项内容、样式和交互事件
     * @param holder ViewHolder实例用于显示数据
     * @param position 数据项在列表中的位置索引
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val option = options[position]

        // Style depends only on this comparison, so each branch sets all four backgrounds and both
        // text colors to overwrite whatever a recycled holder last showed.
        if (position == selectedPosition) {
            holder.cardContainer.setBackgroundResource(R.drawable.bg_membership_selected_combined)

            holder.layoutTop.setBackgroundResource(R.drawable.bg_membership_horizontal_top_pink)
            holder.layoutBottom.setBackgroundResource(R.drawable.bg_membership_card_normal_r_v)

            holder.tvMembershipType.setTextColor(holder.itemView.context.getColor(android.R.color.black))
            holder.tvPopularTag.setTextColor(holder.itemView.context.getColor(android.R.color.black))
        } else {
            holder.cardContainer.setBackgroundResource(R.drawable.bg_membership_vertical_normal)

            holder.layoutTop.setBackgroundResource(android.R.color.transparent)
            holder.layoutBottom.setBackgroundResource(R.drawable.bg_membership_horizontal_bottom_dark)

            holder.tvMembershipType.setTextColor(holder.itemView.context.getColor(android.R.color.white))
            holder.tvPopularTag.setTextColor(holder.itemView.context.getColor(android.R.color.white))
        }

        holder.tvMembershipType.text = option.type
        // Strips the currency sign so only the number is shown, for example "¥199" becomes "199".
        val price = option.price.replace("¥", "")
        holder.tvPrice.text = price

        if (option.priceDetail.isNotEmpty()) {
            holder.tvPriceDetail.text = option.priceDetail
            holder.tvPriceDetail.visibility = View.VISIBLE
        } else {
            holder.tvPriceDetail.visibility = View.GONE
        }

        if (option.specialNote.isNotEmpty()) {
            holder.tvSpecialNote.text = option.specialNote
            holder.tvSpecialNote.visibility = View.GONE
        } else {
            holder.tvSpecialNote.visibility = View.GONE
        }

        holder.tvFirstWeek.visibility = View.GONE

        // Popular options show the goodsHot image, while the text tag stays hidden in both
        // branches.
        if (option.isPopular) {
            holder.goodsHot.visibility = View.VISIBLE
            holder.tvPopularTag.visibility = View.GONE
        } else {
            holder.goodsHot.visibility = View.GONE
            holder.tvPopularTag.visibility = View.GONE
        }

        // Only a positive count shows the tag, so 500 renders 限时赠送500积分, while 0 hides it.
        if (option.points > 0L) {
            holder.layoutPointsTag.visibility = View.VISIBLE
            holder.tvPointsText.text = "限时赠送${option.points}积分"
        } else {
            holder.layoutPointsTag.visibility = View.GONE
        }

        // Width is recomputed on every bind from the current display. On a screen 1080 px wide,
        // (1080 - 48 - 32) / 3 = 1000 / 3 = 333 px, because integer division drops the remainder.
        val layoutParams = holder.itemView.layoutParams
        val screenWidth = holder.itemView.context.resources.displayMetrics.widthPixels
        // 屏幕宽度减去80后三等分
        layoutParams.width = (screenWidth - 48 - 32) / 3
        holder.itemView.layoutParams = layoutParams

        // The listener captures this bind's position and option, and selection is updated before
        // the callback runs, so getSelectedOption inside the callback already returns this option.
        holder.itemView.setOnClickListener {
            setSelectedPosition(position)
            onOptionSelected?.invoke(position, option)
        }
    }

    /**
     * 获取数据项总数
     * @return 会员选项数据的总条目数
     */
    override fun getItemCount(): Int = options.size

    /**
     * Every child view is looked up once when the holder is created, so binding only sets
     * properties. Each id must exist in item_membership_option_horizontal, or construction fails
     * on the non-null property.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardContainer: View = itemView.findViewById(R.id.cardContainer)
        val layoutTop: View = itemView.findViewById(R.id.layoutTop)
        val layoutBottom: View = itemView.findViewById(R.id.layoutBottom)
        val tvPopularTag: TextView = itemView.findViewById(R.id.tvPopularTag)
        val tvMembershipType: TextView = itemView.findViewById(R.id.tvMembershipType)
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val tvFirstWeek: TextView = itemView.findViewById(R.id.tvFirstWeek)
        val tvPriceDetail: TextView = itemView.findViewById(R.id.tvPriceDetail)
        val tvSpecialNote: TextView = itemView.findViewById(R.id.tvSpecialNote)
        val goodsHot: ImageView = itemView.findViewById(R.id.goodsHot)
        val layoutPointsTag: View = itemView.findViewById(R.id.layoutPointsTag)
        val tvPointsText: TextView = itemView.findViewById(R.id.tvPointsText)
    }
}
