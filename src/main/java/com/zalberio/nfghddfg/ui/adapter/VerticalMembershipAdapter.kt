/*
 * Shows membership options as a vertical list in which one row is highlighted as selected. The
 * selected index lives in selectedPosition: its setter refreshes the old and new rows, and
 * onBindViewHolder restyles each row by comparing its position with that index. A row click
 * assigns the index through the setter and then calls the optional onOptionSelected callback.
 * getSelectedOption reads the same index back and returns null when it falls outside the options
 * list.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.ui.activity.MembershipActivity

class VerticalMembershipAdapter(
    private val options: List<MembershipActivity.MembershipOption>,
    private val onOptionSelected: ((Int, MembershipActivity.MembershipOption) -> Unit)? = null
) : RecyclerView.Adapter<VerticalMembershipAdapter.ViewHolder>() {

    /**
     * 当前选中位置，设置时刷新新旧两项
     */
    var selectedPosition = 0
        set(value) {
            // The old index is saved before the field is overwritten so both rows can be redrawn;
            // if the new value equals the old one, the same row is simply notified twice.
            val oldPosition = field
            field = value
            notifyItemChanged(oldPosition)
            notifyItemChanged(field)
        }

    /**
     * 获取当前选中项
     */
    fun getSelectedOption(): MembershipActivity.MembershipOption? {
        // The range check means an empty options list gives null instead of throwing, even though
        // the index starts at 0.
        return if (selectedPosition in options.indices) {
            options[selectedPosition]
        } else null
    }

    /**
     * Each view lookup runs once per inflated row, so rebinding a recycled holder only sets values
     * on these cached references.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layoutLeft: View = itemView.findViewById(R.id.layoutLeft)
        val layoutRight: View = itemView.findViewById(R.id.layoutRight)
        val tvPopularTag: TextView = itemView.findViewById(R.id.tvPopularTag)
        val tvMembershipType: TextView = itemView.findViewById(R.id.tvMembershipType)
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val tvPriceNote: TextView = itemView.findViewById(R.id.tvPriceNote)
        val tvPriceDetail: TextView = itemView.findViewById(R.id.tvPriceDetail)
        val tvSpecialNote: TextView = itemView.findViewById(R.id.tvSpecialNote)
        val imgHot: ImageView = itemView.findViewById(R.id.imgHot)
        val layoutPointsTag: View = itemView.findViewById(R.id.layoutPointsTag)
        val tvPointsText: TextView = itemView.findViewById(R.id.tvPointsText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_membership_option_vertical, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Both selection branches below set the same backgrounds and text colors, so a recycled
        // holder never keeps the styling of the row it showed before.
        val option = options[position]

        // 设置选中状态
        if (position == selectedPosition) {
            // 使用合并后的 badge 背景
            holder.layoutLeft.setBackgroundResource(R.drawable.bg_membership_selected_combined)
            // 左边部分
            holder.layoutLeft.setBackgroundResource(R.drawable.bg_membership_left_pink)
            // 右边部分
            holder.layoutRight.setBackgroundResource(R.drawable.bg_membership_right_dark)

            // 选中状态的文本颜色（黑色）
            holder.tvMembershipType.setTextColor(holder.itemView.context.getColor(android.R.color.black))
            holder.tvPopularTag.setTextColor(holder.itemView.context.getColor(android.R.color.black))
            // 选中状态的价格详情文字颜色（淡粉色）
            holder.tvPriceDetail.setTextColor(Color.parseColor("#F3D6E8"))
        } else {
            // 未选中：保持组件各自背景
            holder.layoutLeft.setBackgroundResource(R.drawable.bg_membership_vertical_normal)
            // 左边部分：透明
            holder.layoutLeft.setBackgroundResource(android.R.color.transparent)
            // 右侧部分
            holder.layoutRight.setBackgroundResource(R.drawable.bg_membership_card_normal_r)

            // 未选中状态的文本颜色（白色）
            holder.tvMembershipType.setTextColor(holder.itemView.context.getColor(android.R.color.white))
            holder.tvPopularTag.setTextColor(holder.itemView.context.getColor(android.R.color.white))
            // 未选中状态的价格详情文字颜色（灰色）
            holder.tvPriceDetail.setTextColor(Color.parseColor("#A1A1A1"))
        }

        // 绑定数据
        holder.tvMembershipType.text = option.type
        // 去掉人民币符号
        val priceWithoutSymbol = option.price.replace("¥", "")
        // Every "¥" is removed, so an option price of "¥68" is shown as "68".
        holder.tvPrice.text = priceWithoutSymbol
        // The price note is hidden on every bind, whatever the option holds.
        holder.tvPriceNote.visibility = View.GONE
        holder.tvPriceDetail.text = option.priceDetail

        // 设置特别说明
        if (option.specialNote.isNotEmpty()) {
            holder.tvSpecialNote.visibility = View.GONE
            holder.tvSpecialNote.text = option.specialNote
        } else {
            holder.tvSpecialNote.visibility = View.GONE
        }

        // 设置热门标签
        if (option.isPopular) {
            // A popular option shows the hot image, while the text tag stays hidden in both
            // branches.
            holder.imgHot.visibility = View.VISIBLE
            holder.tvPopularTag.visibility = View.GONE
        } else {
            holder.imgHot.visibility = View.GONE
            holder.tvPopularTag.visibility = View.GONE
        }

        // 设置积分福利
        if (option.points > 0) {
            holder.layoutPointsTag.visibility = View.VISIBLE
            // With points = 200 the tag reads "限时赠送200积分"; zero or negative points hide the whole
            // tag.
            holder.tvPointsText.text = "限时赠送${option.points}积分"
        } else {
            holder.layoutPointsTag.visibility = View.GONE
        }

        // 点击事件
        holder.itemView.setOnClickListener {
            // The listener uses the position captured at bind time; the setter redraws the old and
            // new rows before the callback receives that index and its option.
            selectedPosition = position
            onOptionSelected?.invoke(position, option)
        }
    }

    override fun getItemCount(): Int = options.size
}
