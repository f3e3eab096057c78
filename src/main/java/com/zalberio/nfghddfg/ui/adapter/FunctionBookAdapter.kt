/*
 * Shows one image for each banner entry in a fixed list and passes the tapped entry to
 * onItemClick. The list is given once at construction, and the adapter has no method to replace it
 * or to signal changes, so the row count stays at the list's size for as long as the adapter
 * lives.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil

class FunctionBookAdapter(
    private val dataList: List<SzkjModuleBannerRespAPPVO>,
    private val onItemClick: (SzkjModuleBannerRespAPPVO) -> Unit
) : RecyclerView.Adapter<FunctionBookAdapter.FunctionBookViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FunctionBookViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_function_book, parent, false)
        return FunctionBookViewHolder(view)
    }

    override fun onBindViewHolder(holder: FunctionBookViewHolder, position: Int) {
        val item = dataList[position]

        // ✅ 加载图片
        GlideUtil.load(holder.ivBookIcon.context, item.url, holder.ivBookIcon)

        // ✅ 整个 item 可点击（点击时触发 listener）
        holder.itemView.setOnClickListener {
            onItemClick(item)
        }
    }

    override fun getItemCount(): Int = dataList.size

    class FunctionBookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBookIcon: ImageView = itemView.findViewById(R.id.ivBookIcon)
    }
}
