/*
 * Holds a list of template records and shows each one as a row with a title, a cover image and a
 * favorite icon, using a single item layout. setData replaces the whole list and redraws every
 * row, addData appends and notifies only the new range, and clear empties the list. Tapping the
 * heart flips the item's selection and icon at once, then calls the repository's add or remove
 * endpoint, and reverts both if the request fails. Tapping the row passes the item to the click
 * callback when one was supplied; otherwise it opens one of two detail activities, chosen by
 * PayPopManager's view type.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager

/**
 * 模板适配器
 */
class TemplateAdapter(
    private val onTemplateClick: ((SzkjModuleRespAPPVO, Int) -> Unit)? = null,
    private val sourceType: String = "video"
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The only backing list. getItemCount and onBindViewHolder read it, and setData, addData and
     * clear are the only writers, each followed by a notify call so the RecyclerView stays in step
     * with it.
     */
    private val data = mutableListOf<SzkjModuleRespAPPVO>()

    /**
     * Every row uses the same layout and holder class, and the viewType argument is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template, parent, false)
        return TemplateViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        LogUtils.d("TemplateAdapter", "onBindViewHolder被调用，position: $position, 数据数量: ${data.size}")
        // If the position is past the end of the list or the holder is another type, the row is
        // left as it was and only an error is logged.
        if (position < data.size && holder is TemplateViewHolder) {
            val item = data[position]
            LogUtils.d("TemplateAdapter", "绑定模板数据项: ${item.name}")
            // The callback is passed in explicitly because TemplateViewHolder is a nested class
            // without an outer reference, so it cannot read the adapter's fields.
            holder.bind(item, position, onTemplateClick)
        } else {
            LogUtils.e("TemplateAdapter", "position超出范围: $position >= ${data.size}")
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * 设置数据
     * @param list 新的数据列表
     */
    fun setData(list: List<SzkjModuleRespAPPVO>) {
        LogUtils.d("TemplateAdapter", "setData被调用，数据数量: ${list.size}")
        // 详细记录数据内容
        val dataInfo = list.map { it.name }
        LogUtils.d("TemplateAdapter", "数据内容: $dataInfo")

        // The caller's list is not kept. Its elements are moved into the adapter's own list, so
        // later changes to the caller's list do not reach the adapter.
        data.clear()
        data.addAll(list)

        LogUtils.d("TemplateAdapter", "数据已添加到适配器，当前数据数量: ${data.size}")
        // The old and new lists are not compared, so every visible row is rebound.
        notifyDataSetChanged()
        LogUtils.d("TemplateAdapter", "notifyDataSetChanged已调用")
    }

    /**
     * 添加数据
     * @param list 要添加的数据列表
     */
    fun addData(list: List<SzkjModuleRespAPPVO>) {
        LogUtils.d("TemplateAdapter", "addData被调用，新增模板数量: ${list.size}")
        // The start index must be read before addAll. For example, with 10 rows and 5 new items,
        // startPosition is 10 and rows 10 to 14 are reported as inserted.
        val startPosition = data.size
        data.addAll(list)
        notifyItemRangeInserted(startPosition, list.size)
        LogUtils.d("TemplateAdapter", "addData完成，新增数据数量: ${list.size}, 总数据数量: ${data.size}")
    }

    /**
     * 清空数据
     */
    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * 模板ViewHolder
     */
    class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holders are recycled. This records which item the holder shows right now, so a late
         * repository error can tell whether the row still shows the item it started with.
         */
        private var boundItem: SzkjModuleRespAPPVO? = null
        
        /**
         * 绑定数据
         * @param item 模板数据
         * @param position 位置
         * @param onTemplateClick 点击回调
         */
        fun bind(item: SzkjModuleRespAPPVO, position: Int, onTemplateClick: ((SzkjModuleRespAPPVO, Int) -> Unit)?) {
            // This is set before anything else, so callbacks from an earlier bind compare against
            // the newest item.
            boundItem = item
            val ivCover = itemView.findViewById<ImageView>(R.id.iv_cover)
            val ivFavorite = itemView.findViewById<ImageView>(R.id.ivFavorite)
            val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
            val ivLoading = itemView.findViewById<ImageView>(R.id.ivLoading)
            val pointsContainer = itemView.findViewById<View>(R.id.points_container)
            val tvPoints = itemView.findViewById<TextView>(R.id.tv_points)

            LogUtils.d("TemplateAdapter", "=== 绑定模板数据 ===")
            LogUtils.d("TemplateAdapter", "位置: $position")
            LogUtils.d("TemplateAdapter", "模板名称: ${item.name}")
            LogUtils.d("TemplateAdapter", "模板名称长度: ${item.name?.length}")
            LogUtils.d("TemplateAdapter", "模板名称是否为空: ${item.name.isNullOrEmpty()}")
            LogUtils.d("TemplateAdapter", "模板名称是否为null: ${item.name == null}")
            LogUtils.d("TemplateAdapter", "模板积分: ${item.points}")

            // A null name shows the fallback text, but an empty name is shown as an empty title.
            val displayText = item.name ?: "无标题"
            tvTitle.text = displayText
            LogUtils.d("TemplateAdapter", "设置标题文本: '$displayText'")
            
            // 隐藏积分容器
            pointsContainer.visibility = View.GONE

            // 确保文本显示
            tvTitle.visibility = View.VISIBLE
            LogUtils.d("TemplateAdapter", "模板预览不显示积分，始终显示模板名称")

            LogUtils.d("TemplateAdapter", "TextView当前文本: '${tvTitle.text}'")
            LogUtils.d("TemplateAdapter", "TextView可见性: ${tvTitle.visibility}")
            LogUtils.d("TemplateAdapter", "TextView宽度: ${tvTitle.width}, 高度: ${tvTitle.height}")


            // 设置收藏状态图标
            updateFavoriteIcon(ivFavorite, item.isSelected)
            
            // 加载封面图
            if (item.cover?.isNotEmpty() == true) {
                // 加载网络图片
                LogUtils.d("TemplateAdapter", "加载网络图片: ${item.cover}")
                ivLoading.visibility = View.VISIBLE
                ivCover.visibility = View.VISIBLE
                GlideUtil.load(itemView.context, item.cover, ivCover)

                // 延迟隐藏加载动画
                ivLoading.postDelayed({
                    ivLoading.visibility = View.GONE
                }, 300)
            } else {
                LogUtils.d("TemplateAdapter", "加载默认图片")
                ivLoading.visibility = View.GONE
                ivCover.visibility = View.VISIBLE
                ivCover.setImageResource(R.drawable.ic_avatar_default)
            }
            
            // 收藏按钮点击事件
            ClickUtils.setOnClickListener(ivFavorite, {
                // The update is optimistic. The flag and the icon change before the network call,
                // and only onError changes them back.
                val newSelectedState = !item.isSelected
                item.setSelect(if (newSelectedState) 1L else 0L)
                updateFavoriteIcon(ivFavorite, newSelectedState)
                LogUtils.d("TemplateAdapter", "收藏状态改变: ${item.name}, 收藏: $newSelectedState")

                // 根据收藏状态调用不同的接口
                val publicRepository = PublicRepository()
                if (newSelectedState) {
                    // 添加收藏
                    publicRepository.addFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("TemplateAdapter", "添加收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("TemplateAdapter", "添加收藏失败: $errorMsg")
                            // 恢复收藏状态
                            item.setSelect(if (!newSelectedState) 1L else 0L)
                            // The icon is repainted only if this holder still shows the same item
                            // object. Otherwise only the data flag is restored.
                            if (boundItem === item) updateFavoriteIcon(ivFavorite, item.isSelected)
                        }
                    })
                } else {
                    // 取消收藏
                    publicRepository.removeFavorite(item.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                        override fun onSuccess(data: Int) {
                            LogUtils.d("TemplateAdapter", "取消收藏成功: $data")
                        }

                        override fun onError(code: Int, errorMsg: String) {
                            LogUtils.e("TemplateAdapter", "取消收藏失败: $errorMsg")
                            // 恢复收藏状态
                            item.setSelect(if (!newSelectedState) 1L else 0L)
                            if (boundItem === item) updateFavoriteIcon(ivFavorite, item.isSelected)
                        }
                    })
                }
            })
            
            // 整个item的点击事件
            ClickUtils.setOnClickListener(itemView, {
                // 详细记录模板点击信息
                LogUtils.d("TemplateAdapter", "=== 模板点击详细信息 ===")
                LogUtils.d("TemplateAdapter", "模板名称: ${item.name}")
                LogUtils.d("TemplateAdapter", "模板ID: ${item.id}")
                LogUtils.d("TemplateAdapter", "模板位置: $position")
                LogUtils.d("TemplateAdapter", "模板积分: ${item.points}")
                LogUtils.d("TemplateAdapter", "模板玩法类型: ${item.playTypeDescription}")
                LogUtils.d("TemplateAdapter", "模板是否免费: ${item.isFree}")
                LogUtils.d("TemplateAdapter", "模板制作时长: ${item.makeTime}秒")
                LogUtils.d("TemplateAdapter", "模板是否已收藏: ${item.isSelected}")
                LogUtils.d("TemplateAdapter", "模板描述: ${item.describe}")
                LogUtils.d("TemplateAdapter", "模板封面: ${item.cover}")
                LogUtils.d("TemplateAdapter", "=== 模板点击详细信息结束 ===")
                
                // position is the value captured at bind time, not the holder's current adapter
                // position.
                onTemplateClick?.invoke(item, position)
                
                // 如果没有提供回调，默认跳转到模板详情页
                if (onTemplateClick == null) {
                    LogUtils.d("TemplateAdapter", "=== 跳转模板详情页 ===")
                    LogUtils.d("TemplateAdapter", "模板名称: ${item.name}")
                    LogUtils.d("TemplateAdapter", "模板ID: ${item.id}")
                    LogUtils.d("TemplateAdapter", "模板type: ${item.type}")
                    LogUtils.d("TemplateAdapter", "模板moduleType: ${item.moduleType}")
                    
                    // 根据审核模式选择详情页
                    val isReviewMode = PayPopManager.getInstance().getViewType() == 0
                    LogUtils.d("TemplateAdapter", "是否审核模式: $isReviewMode")
                    
                    val targetActivity = if (isReviewMode) {
                        TemplateDetailVestActivity::class.java
                    } else {
                        TemplateDetailActivity::class.java
                    }
                    
                    val intent = Intent(itemView.context, targetActivity).apply {
                        // Both extras are sent as strings. A null id or name becomes an empty
                        // string, so the receiving activity never gets null for these keys.
                        putExtra("template_id", item.id?.toString() ?: "")
                        putExtra("template_title", item.name ?: "")
                    }
                    LogUtils.d("TemplateAdapter", "=== 跳转模板详情页结束 ===")
                    // The activity is started from the item view's context.
                    itemView.context.startActivity(intent)
                }
            })
        }

        /**
         * 更新收藏图标状态
         * @param imageView 收藏图标
         * @param isFavorite 是否已收藏
         */
        fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
            // Only the two icon resources change here. The item's own flag is not touched.
            if (isFavorite) {
                imageView.setImageResource(R.mipmap.icon_collect)
            } else {
                imageView.setImageResource(R.mipmap.icon_collect_un)
            }
        }

    }

}
