/*
 * Shows each category as a row with its name in gradient-colored text and a horizontal list of its
 * modules. onBindViewHolder looks up the row's modules in categoryModuleMap by category id and
 * passes them to the holder's bind. On a holder's first bind, bind sets up the horizontal
 * RecyclerView, its scroll listener and its adapter; later binds only push new data. Module clicks
 * and load-more requests report the category most recently bound to that holder. Because modules
 * are read from the map only at bind time, updateCategoryModuleData just re-binds the matching
 * row.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 分类和横向列表适配器
 * 用于在一个RecyclerView中展示分类名称和该分类下的模板列表
 */
class CategoryWithHorizontalListAdapter(
    private var categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val categoryModuleMap: Map<Long, List<SzkjModuleRespAPPVO>>,
    private val onItemClick: ((category: SzkjModuleCategoryRespAPPVO, module: SzkjModuleRespAPPVO, position: Int) -> Unit)? = null,
    private val onLoadMore: ((category: SzkjModuleCategoryRespAPPVO) -> Unit)? = null
) : RecyclerView.Adapter<CategoryWithHorizontalListAdapter.CategoryViewHolder>() {
    
    companion object {
        private const val TAG = "CategoryWithHorizontalListAdapter"
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_with_horizontal_list, parent, false)
        return CategoryViewHolder(view)
    }
    
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // Positions at or beyond the list size are skipped, so the holder keeps whatever it showed
        // before.
        if (position < categoryList.size) {
            val category = categoryList[position]
            // A null category id is looked up as key 0L. A category with no map entry gets an
            // empty list, which clears its horizontal list.
            val moduleList = categoryModuleMap[category.id ?: 0L] ?: emptyList()
            holder.bind(category, moduleList, position)
        }
    }
    
    override fun getItemCount(): Int = categoryList.size
    
    /**
     * 更新分类列表
     */
    fun updateCategoryList(newCategoryList: List<SzkjModuleCategoryRespAPPVO>) {
        // Replaces the whole list and redraws every row; categoryModuleMap is left as it was.
        categoryList = newCategoryList
        notifyDataSetChanged()
        LogUtils.d(TAG, "更新分类列表，数量: ${categoryList.size}")
    }
    
    /**
     * 更新某个分类的模板数据
     */
    fun updateCategoryModuleData(categoryId: Long, moduleList: List<SzkjModuleRespAPPVO>) {
        // Matches the first category with this id. With no match (-1) nothing is redrawn. The
        // moduleList argument appears only in the log, because the re-bound row reads its modules
        // from categoryModuleMap.
        val position = categoryList.indexOfFirst { it.id == categoryId }
        if (position >= 0) {
            notifyItemChanged(position)
            LogUtils.d(TAG, "更新分类 $categoryId 的模板数据，数量: ${moduleList.size}")
        }
    }
    
    /**
     * 分类ViewHolder
     */
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvCategoryName: TextView = itemView.findViewById(R.id.tvCategoryName)
        private val tvMore: TextView = itemView.findViewById(R.id.tvMore)
        private val rvHorizontalList: RecyclerView = itemView.findViewById(R.id.rvHorizontalList)
        
        /**
         * Set on every bind and read by the scroll and click lambdas. Those lambdas are created
         * once per holder, so their captured category parameter is only the first one bound.
         */
        private var currentCategory: SzkjModuleCategoryRespAPPVO? = null
        /**
         * Created on the first bind and reused on later binds of this holder.
         */
        private var horizontalAdapter: HorizontalTemplateAdapter? = null
        
        /**
         * 绑定数据
         */
        fun bind(
            category: SzkjModuleCategoryRespAPPVO,
            moduleList: List<SzkjModuleRespAPPVO>,
            position: Int
        ) {
            currentCategory = category
            
            // 设置分类名称
            tvCategoryName.text = category.name ?: ""
            
            // 设置文字渐变效果
            setupTextGradient(tvCategoryName)
            
            // 设置横向列表
            setupHorizontalRecyclerView(moduleList, category)
        }
        
        /**
         * 设置文字渐变效果
         */
        private fun setupTextGradient(textView: TextView) {
            // Posting defers the work until after layout, so height is measured. If height is
            // still 0, text size is used instead, which keeps the vertical gradient's span above
            // zero.
            textView.post {
                val height = if (textView.height > 0) textView.height.toFloat() else textView.paint.textSize
                val gradient = LinearGradient(
                    0f, 0f, 0f, height,
                    intArrayOf(
                        Color.parseColor("#F67FE5"),
                        Color.parseColor("#FBB3E7")
                    ),
                    null,
                    Shader.TileMode.CLAMP
                )
                // The shader stays on this view's paint across rebinds and is replaced on each
                // bind.
                textView.paint.shader = gradient
                textView.invalidate()
            }
        }
        
        /**
         * 设置横向RecyclerView
         */
        private fun setupHorizontalRecyclerView(
            moduleList: List<SzkjModuleRespAPPVO>,
            category: SzkjModuleCategoryRespAPPVO
        ) {
            // 初始化RecyclerView（如果还没有初始化）
            if (rvHorizontalList.layoutManager == null) {
                // The null layoutManager check makes this block run once per holder, so only one
                // scroll listener is ever added.
                val layoutManager = LinearLayoutManager(
                    itemView.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
                rvHorizontalList.layoutManager = layoutManager
                // Disabling nested scrolling stops this inner list from taking part in nested
                // scrolling with its scrolling parent.
                rvHorizontalList.isNestedScrollingEnabled = false
                
                // 设置滚动监听（加载更多）
                rvHorizontalList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        val lm = recyclerView.layoutManager as? LinearLayoutManager
                        // If the layout manager is missing or not linear, -1 and 0 make the
                        // condition false.
                        val lastVisibleItem = lm?.findLastVisibleItemPosition() ?: -1
                        // Example: with 10 items, loading is triggered once the last visible
                        // position reaches 7. An empty list never triggers.
                        val totalItemCount = lm?.itemCount ?: 0
                        
                        // 当滚动到倒数第3个item时，加载更多
                        if (lastVisibleItem >= totalItemCount - 3 && totalItemCount > 0) {
                            // ViewHolder 会被复用，使用当前绑定的分类
                            val target = currentCategory ?: category
                            LogUtils.d(TAG, "触发加载更多，分类: ${target.name}")
                            // The call happens on every onScrolled event while the condition
                            // holds, so the same category can be requested more than once.
                            onLoadMore?.invoke(target)
                        }
                    }
                })
            }
            
            // 初始化适配器（如果还没有初始化）
            if (horizontalAdapter == null) {
                // The click lambda reads currentCategory when the click happens, not when the
                // adapter is created. setData below runs on every bind.
                horizontalAdapter = HorizontalTemplateAdapter { module, modulePosition ->
                    onItemClick?.invoke(currentCategory ?: category, module, modulePosition)
                }
                rvHorizontalList.adapter = horizontalAdapter
            }
            
            // 更新数据
            horizontalAdapter?.setData(moduleList)
        }
    }
}
