/*
 * Shows purchasable point packs in a RecyclerView with one selected pack at a time. submitList
 * replaces the items, selects the first pack (or none when the list is empty) and reports it with
 * byUser=false. Taps handled in onBindViewHolder move the selection, redraw only the old and new
 * rows, and report with byUser=true. selectedPosition is the only selection state; getSelected
 * reads it, and binding uses it to choose each row's background. Set the listener before calling
 * submitList if the caller needs the initial selection callback.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.PayPopPointsVO
import com.zalberio.nfghddfg.utils.GlideUtil

/**
 * 点数购买选项适配器（有赠送时显示角标）
 */
class PointsBuyAdapter :
    RecyclerView.Adapter<PointsBuyAdapter.ViewHolder>() {

    private val items = mutableListOf<PayPopPointsVO>()
    /**
     * Index into items of the selected pack; -1 means nothing is selected, which getSelected turns
     * into null through getOrNull.
     */
    private var selectedPosition = -1

    fun submitList(list: List<PayPopPointsVO>) {
        items.clear()
        items.addAll(list)
        // Each new list resets the selection to the first pack: a 3-item list gives 0, and an
        // empty list gives -1.
        selectedPosition = if (items.isNotEmpty()) 0 else -1
        notifyDataSetChanged()
        // Fires even for an empty list, passing null, so the caller can clear any UI that depends
        // on the selection.
        onItemSelectedListener?.invoke(getSelected(), false)
    }

    fun getSelected(): PayPopPointsVO? = items.getOrNull(selectedPosition)

    /**
     * Receives the current selection and whether a tap (true) or a list reload (false) produced
     * it.
     */
    private var onItemSelectedListener: ((selected: PayPopPointsVO?, byUser: Boolean) -> Unit)? = null

    fun setOnItemSelectedListener(listener: (selected: PayPopPointsVO?, byUser: Boolean) -> Unit) {
        onItemSelectedListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_points_buy_option, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.tvPoints.text = "${item.points}"
        holder.tvPrice.text = "¥ ${item.price}"

        val iconUrl = item.icon
        if (!iconUrl.isNullOrEmpty()) {
            // iconUrl is a local copy that was checked non-empty just above, so this assertion
            // cannot fail here.
            GlideUtil.load(holder.itemView.context, iconUrl!!, holder.ivGift)
        } else {
            holder.ivGift.setImageResource(R.drawable.placeholder_vest_mxj)
        }

        // 角标：有赠送时显示小贴图，并显示“赠送N”
        val giftPoints = item.giftPoints.toInt()
        if (giftPoints > 0) {
            holder.giftTag.visibility = View.VISIBLE
            holder.tvGiftText.text = "赠送${giftPoints}"
        } else {
            holder.giftTag.visibility = View.GONE
        }

        // 根据选中状态切换背景图
        val backgroundRes = if (position == selectedPosition) {
            R.mipmap.bg_item_buy_sel
        } else {
            R.mipmap.bg_item_buy_nor
        }
        holder.container.setBackgroundResource(backgroundRes)

        holder.itemView.setOnClickListener {
            val prev = selectedPosition
            // Moving from row 0 to row 2 redraws only rows 0 and 2. Tapping the row that is
            // already selected skips the redraw but still reports it below.
            if (prev != position) {
                selectedPosition = position
                // prev is -1 when nothing was selected yet, and that is not a row that can be
                // notified.
                if (prev >= 0) notifyItemChanged(prev)
                notifyItemChanged(selectedPosition)
            }
            onItemSelectedListener?.invoke(getSelected(), true)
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
