/*
 * A RecyclerView adapter for recommended module records that keeps its own list, filled through
 * setData (replace), addData (append) or clear. Each change is followed by the matching notify
 * call, so the RecyclerView re-reads getItemCount and rebinds rows. onBindViewHolder passes the
 * record, the position and the click callback to RecommendViewHolder.bind. That method hides the
 * text block when both the trimmed name and the trimmed description are empty, and it shows a
 * loading placeholder until 300 ms after the cover load starts. Both a row tap and the Go button
 * call the same callback.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 推荐模块适配器（RecyclerView Adapter）
 */
class RecommendAdapter(
    private val onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null
) : RecyclerView.Adapter<RecommendAdapter.RecommendViewHolder>() {

    /**
     * This is the only copy of the rows, and every change goes through the methods below so the
     * notifications match the contents.
     */
    private val data = mutableListOf<SzkjModuleRespAPPVO>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecommendViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recommend, parent, false)
        return RecommendViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecommendViewHolder, position: Int) {
        // A position at or beyond the list size leaves the holder unchanged instead of throwing.
        if (position < data.size) {
            holder.bind(data[position], position, onItemClick)
        }
    }

    override fun getItemCount(): Int = data.size

    /**
     * The old rows are cleared, then the new ones are copied in. An empty list leaves the adapter
     * empty and still triggers a full refresh.
     */
    fun setData(list: List<SzkjModuleRespAPPVO>) {
        data.clear()
        if (list.isNotEmpty()) {
            data.addAll(list)
        }
        notifyDataSetChanged()
        LogUtils.d("RecommendAdapter", "setData完成，数据数量: ${data.size}")
    }

    fun addData(list: List<SzkjModuleRespAPPVO>) {
        // The start is captured before appending. For example, with 10 rows and 5 new ones,
        // notifyItemRangeInserted(10, 5) covers positions 10 to 14. An empty list gives an insert
        // of zero items.
        val startPosition = data.size
        data.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
        LogUtils.d("RecommendAdapter", "addData完成，新增数量: ${list.size}, 总数量: ${data.size}")
    }

    /**
     * This empties the list and refreshes everything; the callback is kept.
     */
    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    class RecommendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_cover)
        private val ivLoading: ImageView = itemView.findViewById(R.id.ivLoading)
        private val loadingLayout: View = itemView.findViewById(R.id.loadingLayout)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)
        private val btnGo: TextView = itemView.findViewById(R.id.btnGo)
        private val infoLayout: ConstraintLayout = itemView.findViewById(R.id.infoLayout)

        fun bind(item: SzkjModuleRespAPPVO, position: Int, onItemClick: ((SzkjModuleRespAPPVO, Int) -> Unit)?) {
            // 标题和描述都为空时隐藏标题、描述
            val title = item.name?.trim() ?: ""
            val description = item.describe?.trim() ?: ""
            // The values are trimmed first, so a name and description made only of whitespace
            // count as empty and hide the text block.
            val hideText = title.isEmpty() && description.isEmpty()

            // 标题
            tvTitle.text = title

            // 按制作类型比较，结果未使用
            if (item.makeType != 0L) {
                val makeType = item.makeType
                if (makeType != null) {
                    makeType.compareTo(1L)
                }
            }

            // 描述
            tvSubtitle.text = description

            // 标题和描述都为空时，隐藏标题、描述和Go按钮
            if (hideText) {
                // All four views are set in both branches because holders are reused; skipping one
                // would carry over a previous row's visibility.
                tvTitle.visibility = View.GONE
                tvSubtitle.visibility = View.GONE
                btnGo.visibility = View.GONE
                infoLayout.visibility = View.GONE
            } else {
                tvTitle.visibility = View.VISIBLE
                tvSubtitle.visibility = View.VISIBLE
                btnGo.visibility = View.VISIBLE
                infoLayout.visibility = View.VISIBLE
            }

            // 默认显示loading占位图，隐藏真实图片
            loadingLayout.visibility = View.VISIBLE
            ivCover.visibility = View.GONE

            // 加载封面图
            val coverUrl = item.cover ?: ""
            if (coverUrl.isNotEmpty()) {
                // 使用GlideUtil加载图片
                GlideUtil.load(itemView.context, coverUrl, ivCover)

                // 延迟300ms后隐藏loading，显示图片
                ivCover.postDelayed({
                    loadingLayout.visibility = View.GONE
                    ivCover.visibility = View.VISIBLE
                }, 300)
            } else {
                // URL为空时隐藏loading，直接显示图片
                loadingLayout.visibility = View.GONE
                ivCover.visibility = View.VISIBLE
            }

            // 点击事件
            itemView.setOnClickListener {
                // A row tap and the Go button pass the same record and position, so callers cannot
                // tell which was pressed.
                LogUtils.d("RecommendAdapter", "点击推荐项: ${item.name}, position: $position")
                onItemClick?.invoke(item, position)
            }

            // Go按钮点击事件
            ClickUtils.setOnClickListener(btnGo) {
                LogUtils.d("RecommendAdapter", "点击Go按钮: ${item.name}, position: $position")
                onItemClick?.invoke(item, position)
            }
        }
    }
}
