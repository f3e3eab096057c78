/*
 * Adapter for a RecyclerView of watermark templates, each shown either as a picture or as styled
 * sample text, with at most one item selected. setData copies the caller's list and clears the
 * selection. The selection is a single index shared by the adapter and its holders.
 * onBindViewHolder compares each position with that index and passes the result to the holder's
 * bind, which picks the image or text path and colours the row. A row click runs
 * setSelectedPosition, which rebinds only the old and new rows, and then hands the clicked item to
 * the optional callback.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R

/**
 * The callback is optional; when it is present, a row click calls it with the item and its
 * position, after the selection has already moved, so a call to getSelectedPosition inside it
 * returns the clicked index.
 */
class WatermarkAdapter(
    private val onItemClick: ((WatermarkItem, Int) -> Unit)? = null
) : RecyclerView.Adapter<WatermarkAdapter.WatermarkViewHolder>() {
    
    /**
     * The adapter's own copy of the data. setData fills it by copying, so later changes to the
     * caller's list do not reach the adapter until setData is called again.
     */
    private val watermarkList = mutableListOf<WatermarkItem>()
    /**
     * -1 means nothing is selected. The setter accepts any value; an index outside the list simply
     * matches no bound row, so nothing is highlighted.
     */
    private var selectedPosition = -1
    
    /**
     * A nonzero imageResId sends bind down the picture path, where style is ignored. With the
     * default 0, style decides the sample text and the colours.
     */
    data class WatermarkItem(
        val time: String,
        val date: String,
        val address: String,
        val label: String = "经典时间地点",
        val style: WatermarkStyle = WatermarkStyle.STYLE_CLASSIC,
        val imageResId: Int = 0 // 图片资源ID，0表示无图片
    )
    
    /**
     * Each constant needs a case in getExampleTextForStyle, whose when is an expression and so
     * must cover every constant, and a branch in applyStyleToPreview for its colours and size.
     */
    enum class WatermarkStyle {
        STYLE_CLASSIC,    // 经典样式
        STYLE_MODERN,     // 现代样式
        STYLE_MINIMAL,    // 简约样式
        STYLE_BOLD,       // 加粗样式
        STYLE_ELEGANT,    // 优雅样式
        STYLE_CASUAL,     // 休闲样式
        STYLE_LARGE_FONT, // 大字体
        STYLE_SMALL_FONT, // 小字体
        STYLE_RED_COLOR,  // 红色主题
        STYLE_BLUE_COLOR, // 蓝色主题
        STYLE_GREEN_COLOR, // 绿色主题
        STYLE_GRADIENT_BLUE, // 蓝紫色渐变
        STYLE_GRADIENT_ORANGE, // 橙红色渐变
        STYLE_GRADIENT_PURPLE, // 紫粉色渐变
        STYLE_WHITE_OUTLINE, // 白色描边
        STYLE_BLACK_OUTLINE, // 黑色描边
        STYLE_SHADOW       // 带阴影
    }
    
    /**
     * The selection is cleared because the old index could now point at a different item or past
     * the end. notifyDataSetChanged makes every visible row rebind against the new list.
     */
    fun setData(list: List<WatermarkItem>) {
        watermarkList.clear()
        watermarkList.addAll(list)
        selectedPosition = -1
        notifyDataSetChanged()
    }
    
    /**
     * Only the two affected rows are refreshed. For example, selecting 3 while 1 is selected
     * notifies 1 and then 3. Each index is range-checked first, so passing -1 clears the highlight
     * and notifies only the old row.
     */
    fun setSelectedPosition(position: Int) {
        val oldPosition = selectedPosition
        selectedPosition = position
        if (oldPosition >= 0 && oldPosition < watermarkList.size) {
            notifyItemChanged(oldPosition)
        }
        if (selectedPosition >= 0 && selectedPosition < watermarkList.size) {
            notifyItemChanged(selectedPosition)
        }
    }
    
    /**
     * 获取当前选中的位置
     */
    fun getSelectedPosition(): Int {
        // Stays -1 until a row is clicked or set, and returns to -1 after every setData.
        return selectedPosition
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WatermarkViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself; parent is passed
        // only so the layout parameters resolve.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_watermark, parent, false)
        return WatermarkViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: WatermarkViewHolder, position: Int) {
        // Guards against a position past the end of the current list; such a row is left unbound.
        if (position < watermarkList.size) {
            // Selection is worked out at bind time from the shared index, so rows rebound through
            // notifyItemChanged show the new state.
            holder.bind(watermarkList[position], position == selectedPosition, position)
        }
    }
    
    override fun getItemCount(): Int = watermarkList.size
    
    /**
     * Inner so that bind and the click listener can reach watermarkList, selectedPosition,
     * setSelectedPosition and onItemClick on the owning adapter.
     */
    inner class WatermarkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder and reused for every item later bound to it.
         */
        private val viewSelectedBorder: View = itemView.findViewById(R.id.viewSelectedBorder)
        private val viewBackground: View = itemView.findViewById(R.id.viewBackground)
        private val watermarkPreview: LinearLayout = itemView.findViewById(R.id.watermarkPreview)
        private val ivWatermarkPreview: ImageView = itemView.findViewById(R.id.ivWatermarkPreview)
        private val tvPreviewTime: TextView = itemView.findViewById(R.id.tvPreviewTime)
        private val tvPreviewDate: TextView = itemView.findViewById(R.id.tvPreviewDate)
        private val tvPreviewAddress: TextView = itemView.findViewById(R.id.tvPreviewAddress)
        private val tvWatermarkLabel: TextView = itemView.findViewById(R.id.tvWatermarkLabel)
        
        fun bind(item: WatermarkItem, isSelected: Boolean, position: Int) {
            // Holders are recycled between image and text items, so each branch below sets the
            // visibility of every preview view it relies on.
            tvWatermarkLabel.text = item.label
            
            if (item.imageResId != 0) {
                // 显示图片样式
                ivWatermarkPreview.visibility = View.VISIBLE
                ivWatermarkPreview.setImageResource(item.imageResId)
                // 隐藏文字样式
                tvPreviewTime.visibility = View.GONE
                tvPreviewDate.visibility = View.GONE
                tvPreviewAddress.visibility = View.GONE
            } else {
                // 显示文字样式
                ivWatermarkPreview.visibility = View.GONE
                
                // 在预览区域只显示标准文字，不包含时间和日期
                tvPreviewTime.visibility = View.GONE // 不显示时间
                tvPreviewDate.visibility = View.GONE // 不显示日期
                
                // 显示标准地址文字（根据不同样式显示不同的示例文字）
                val exampleText = getExampleTextForStyle(item.style)
                // Each sample string holds one line break, giving two lines, which maxLines 2 lets
                // show in full. After this the text styling for the style is applied, including
                // the selected colours.
                tvPreviewAddress.text = exampleText
                tvPreviewAddress.maxLines = 2 // 最多显示两行
                tvPreviewAddress.visibility = View.VISIBLE
                
                // 根据样式设置对应的背景和文字样式
                applyStyleToPreview(item.style, isSelected)
            }
            
            // 处理选中状态
            if (isSelected) {
                // For picture items the background drawable follows the selection here. Text items
                // skip it because applyStyleToPreview, called earlier in this method, has already
                // set a colour background.
                viewSelectedBorder.visibility = View.VISIBLE
                if (item.imageResId != 0) {
                    viewBackground.setBackgroundResource(R.drawable.bg_watermark_item_selected)
                }
            } else {
                viewSelectedBorder.visibility = View.GONE
                if (item.imageResId != 0) {
                    viewBackground.setBackgroundResource(R.drawable.bg_watermark_item_normal)
                }
            }
            
            // A new listener is set on every bind and uses the position this row was bound with.
            // The selection changes before the callback runs, and getOrNull skips the callback
            // when that position is no longer in the list.
            itemView.setOnClickListener {
                setSelectedPosition(position)
                watermarkList.getOrNull(position)?.let { item ->
                    onItemClick?.invoke(item, position)
                }
            }
        }
        
        /**
         * 获取不同样式的示例文字
         */
        private fun getExampleTextForStyle(style: WatermarkStyle): String {
            // Being an expression, this when fails to compile until every constant has a sample
            // string.
            return when (style) {
                WatermarkStyle.STYLE_CLASSIC -> "星河文创工作室\n滨海街道海景大道88号"
                WatermarkStyle.STYLE_MODERN -> "科技园区大厦\n北京市朝阳区中关村大街1号"
                WatermarkStyle.STYLE_MINIMAL -> "咖啡厅\n上海市黄浦区南京东路100号"
                WatermarkStyle.STYLE_BOLD -> "商业中心广场\n广州市天河区天河路123号"
                WatermarkStyle.STYLE_ELEGANT -> "艺术展览馆\n杭州市西湖区文三路456号"
                WatermarkStyle.STYLE_CASUAL -> "休闲公园\n成都市锦江区春熙路789号"
                WatermarkStyle.STYLE_LARGE_FONT -> "大型购物中心\n深圳市福田区深南大道888号"
                WatermarkStyle.STYLE_SMALL_FONT -> "精品小店\n厦门市思明区中山路321号"
                WatermarkStyle.STYLE_RED_COLOR -> "红色主题餐厅\n西安市雁塔区小寨路654号"
                WatermarkStyle.STYLE_BLUE_COLOR -> "蓝色海洋馆\n青岛市市南区香港中路987号"
                WatermarkStyle.STYLE_GREEN_COLOR -> "绿色生态园\n昆明市五华区翠湖路147号"
                WatermarkStyle.STYLE_GRADIENT_BLUE -> "蓝紫渐变主题\n重庆市渝中区解放碑258号"
                WatermarkStyle.STYLE_GRADIENT_ORANGE -> "橙红渐变主题\n长沙市芙蓉区五一广场369号"
                WatermarkStyle.STYLE_GRADIENT_PURPLE -> "紫粉渐变主题\n南京市鼓楼区新街口741号"
                WatermarkStyle.STYLE_WHITE_OUTLINE -> "白色描边效果\n武汉市江汉区江汉路852号"
                WatermarkStyle.STYLE_BLACK_OUTLINE -> "黑色描边效果\n郑州市金水区花园路963号"
                WatermarkStyle.STYLE_SHADOW -> "阴影效果展示\n天津市和平区滨江道159号"
            }
        }
        
        /**
         * 根据样式应用到预览
         */
        private fun applyStyleToPreview(style: WatermarkStyle, isSelected: Boolean) {
            // 基础设置
            tvPreviewAddress.gravity = Gravity.START
            // Gravity and shadow are reset first because a recycled view may still carry the
            // centring from STYLE_ELEGANT or the shadow from STYLE_SHADOW.
            tvPreviewAddress.setShadowLayer(0f, 0f, 0f, 0)
            
            // 选中状态显示边框
            if (isSelected) {
                // Repeats the border toggle from bind, so this method also leaves the border right
                // on its own.
                viewSelectedBorder.visibility = View.VISIBLE
            } else {
                viewSelectedBorder.visibility = View.GONE
            }
            
            // 背景色设置
            if (!isSelected) {
                // For unselected rows, the four empty cases get their colour in the second when.
                // Every other style gets light grey first, which the gradient, black-outline and
                // other branches that set their own colour then overwrite.
                when (style) {
                    WatermarkStyle.STYLE_MODERN -> {} // 后面设置
                    WatermarkStyle.STYLE_BOLD -> {} // 后面设置
                    WatermarkStyle.STYLE_WHITE_OUTLINE -> {} // 后面设置
                    WatermarkStyle.STYLE_SHADOW -> {} // 后面设置
                    else -> viewBackground.setBackgroundColor(Color.parseColor("#F5F5F5"))
                }
            } else {
                // Selected rows start with the blue background. Any branch below that calls
                // setBackgroundColor replaces it: MODERN, BOLD, the three gradients, both outlines
                // and SHADOW. The other nine styles keep the blue.
                viewBackground.setBackgroundColor(Color.parseColor("#007AFF")) // 选中背景
            }
            
            // Each branch sets text colour, size and typeface, so no value from an earlier bind
            // survives. In every branch a selected row gets white text.
            when (style) {
                WatermarkStyle.STYLE_CLASSIC -> {
                    // 经典样式：标准黑色文字
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE) // 选中时白色文字
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#000000"))
                    }
                    // The float setter takes scaled pixels, so these sizes follow the user's font
                    // scale.
                    tvPreviewAddress.textSize = 12f
                    // A null family keeps the view's default typeface and applies only the bold or
                    // normal style to it.
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_MODERN -> {
                    // 现代样式：深色背景，白色醒目文字
                    viewBackground.setBackgroundColor(Color.parseColor("#80000000")) // 半透明黑色
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#FFFFFF"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_MINIMAL -> {
                    // 简约样式：浅灰色，干净简洁
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#999999"))
                    }
                    tvPreviewAddress.textSize = 10f
                    tvPreviewAddress.setTypeface(null, Typeface.NORMAL)
                }
                
                WatermarkStyle.STYLE_BOLD -> {
                    // 加粗样式：深色背景，白色粗体文字
                    viewBackground.setBackgroundColor(Color.parseColor("#CC000000")) // 深黑色
                    // This is the one branch that ignores selection for the text colour, since the
                    // text is white either way. At 14 it is larger than the usual 12.
                    tvPreviewAddress.setTextColor(Color.WHITE)
                    tvPreviewAddress.textSize = 14f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_ELEGANT -> {
                    // 优雅样式：黑色居中文字
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#000000"))
                    }
                    tvPreviewAddress.textSize = 11f
                    tvPreviewAddress.setTypeface(null, Typeface.NORMAL)
                    // Only this branch centres the text; the reset at the top restores start
                    // alignment for the other styles.
                    tvPreviewAddress.gravity = Gravity.CENTER
                }
                
                WatermarkStyle.STYLE_CASUAL -> {
                    // 休闲样式：蓝色文字
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#007AFF"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_LARGE_FONT -> {
                    // 大字体样式
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#000000"))
                    }
                    tvPreviewAddress.textSize = 16f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_SMALL_FONT -> {
                    // 小字体样式
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#666666"))
                    }
                    tvPreviewAddress.textSize = 9f
                    tvPreviewAddress.setTypeface(null, Typeface.NORMAL)
                }
                
                WatermarkStyle.STYLE_RED_COLOR -> {
                    // 红色主题
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#FF3B30"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_BLUE_COLOR -> {
                    // 蓝色主题
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#007AFF"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_GREEN_COLOR -> {
                    // 绿色主题
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#34C759"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_GRADIENT_BLUE -> {
                    // 蓝紫色渐变
                    viewBackground.setBackgroundColor(Color.parseColor("#E6F2FF"))
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#007AFF"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_GRADIENT_ORANGE -> {
                    // 橙红色渐变
                    viewBackground.setBackgroundColor(Color.parseColor("#FFF4E6"))
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#FF9500"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_GRADIENT_PURPLE -> {
                    // 紫粉色渐变
                    viewBackground.setBackgroundColor(Color.parseColor("#F5E6FF"))
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#AF52DE"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_WHITE_OUTLINE -> {
                    // 白色描边：深色背景，白色文字
                    viewBackground.setBackgroundColor(Color.parseColor("#333333"))
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#FFFFFF"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_BLACK_OUTLINE -> {
                    // 黑色描边：浅色背景，黑色文字
                    viewBackground.setBackgroundColor(Color.parseColor("#F5F5F5"))
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#000000"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                }
                
                WatermarkStyle.STYLE_SHADOW -> {
                    // 带阴影效果
                    viewBackground.setBackgroundColor(Color.parseColor("#F5F5F5"))
                    if (isSelected) {
                        tvPreviewAddress.setTextColor(Color.WHITE)
                    } else {
                        tvPreviewAddress.setTextColor(Color.parseColor("#FFFFFF"))
                    }
                    tvPreviewAddress.textSize = 12f
                    tvPreviewAddress.setTypeface(null, Typeface.BOLD)
                    // The only branch that sets a shadow: radius 4 with a 2-pixel offset right and
                    // down. The reset at the top of this method clears it when the view is next
                    // bound to another style.
                    tvPreviewAddress.setShadowLayer(4f, 2f, 2f, Color.parseColor("#80000000"))
                }
            }
        }
    }
}
