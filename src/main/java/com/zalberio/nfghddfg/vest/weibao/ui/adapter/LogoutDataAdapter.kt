/*
 * Lists the first count labels of LOGOUT_DATA_LABELS in one of two row layouts; setItemCount and
 * setVerticalLayout each redraw the whole list.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ItemLogoutDataVerticalWeibaoBinding
import com.zalberio.nfghddfg.databinding.ItemLogoutDataWeibaoBinding

/** 注销弹窗中会被清除的资料项 */
internal val LOGOUT_DATA_LABELS = listOf("会员权益", "积分余额", "创作作品", "人脸素材")

/** 注销弹窗的资料列表：横向或竖向两种条目 */
class LogoutDataAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Defaults to three rows, showing the first three labels.
    private var count = 3
    private var verticalLayout = false

    fun setItemCount(count: Int) {
        // Capped at the label count, so 6 gives 4 rows and onBindViewHolder never indexes past the
        // list.
        this.count = count.coerceAtMost(LOGOUT_DATA_LABELS.size)
        notifyDataSetChanged()
    }

    fun setVerticalLayout(vertical: Boolean) {
        verticalLayout = vertical
        notifyDataSetChanged()
    }

    // All rows share one view type, so switching layout redraws every row with the other item
    // layout.
    override fun getItemViewType(position: Int): Int = if (verticalLayout) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val root = if (viewType == 1) ItemLogoutDataVerticalWeibaoBinding.inflate(inflater, parent, false).root
        else ItemLogoutDataWeibaoBinding.inflate(inflater, parent, false).root
        return object : RecyclerView.ViewHolder(root) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both item layouts must contain a TextView with id tvLabel, since the lookup is by id.
        holder.itemView.findViewById<TextView>(R.id.tvLabel).text = LOGOUT_DATA_LABELS[position]
    }

    override fun getItemCount(): Int = count
}
