/*
 * Shows a vertical list of categories in which each row holds its own horizontal list of
 * templates, taken from categoryModuleMap by the category id. onBindViewHolder looks up a row's
 * templates and hands them to CategoryViewHolder.bind, which sets the gradient title and fills the
 * inner list. Each holder builds its inner layout manager, scroll listener and
 * HorizontalTemplateAdapter once and keeps them, so recycled rows only receive new data. Item
 * clicks and load-more requests read currentCategory when they happen, so they report the category
 * the row shows at that moment.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 分类列表适配器
 * 每个分类项显示一个横向滚动的模板列表
 */
class CategoryWithHorizontalListAdapter(
    private var categoryList: List<SzkjModuleCategoryRespAPPVO>,
    private val categoryModuleMap: Map<Long, List<SzkjModuleRespAPPVO>>,
    private val onItemClick: ((
        category: SzkjModuleCategoryRespAPPVO,
        item: SzkjModuleRespAPPVO,
        position: Int,
    ) -> Unit)? = null,
    private val onLoadMore: ((category: SzkjModuleCategoryRespAPPVO) -> Unit)? = null
) : RecyclerView.Adapter<CategoryWithHorizontalListAdapter.CategoryViewHolder>() {

    companion object {
        private const val TAG = "CategoryWithHorizontalListAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_category_with_horizontal_list, parent, false)
        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        // Skips binding if the position is outside the current list, so a stale position cannot
        // index past the end.
        if (position < categoryList.size) {
            val category = categoryList[position]
            // A null id is looked up as 0L, and a category with no entry gets an empty list, which
            // clears the inner list of a recycled row.
            val modules = categoryModuleMap.getOrDefault(category.id ?: 0L, emptyList())
            holder.bind(category, modules, position)
        }
    }

    override fun getItemCount(): Int = categoryList.size

    /**
     * 更新分类列表
     */
    fun updateCategoryList(newCategoryList: List<SzkjModuleCategoryRespAPPVO>) {
        categoryList = newCategoryList
        // Rebinds every row, so each row rereads its templates from the map.
        notifyDataSetChanged()
        LogUtils.d(TAG, "更新分类列表，数量: ${categoryList.size}")
    }

    /**
     * 刷新指定分类的模板数据
     */
    fun updateCategoryModuleData(categoryId: Long, moduleList: List<SzkjModuleRespAPPVO>) {
        // indexOfFirst gives -1 for an unknown id, so nothing is refreshed; with duplicate ids
        // only the first matching row is rebound.
        val position = categoryList.indexOfFirst { it.id == categoryId }
        if (position >= 0) {
            // moduleList is only logged and is not stored; the rebound row rereads
            // categoryModuleMap, so it shows whatever that map now holds for the id.
            notifyItemChanged(position)
            LogUtils.d(TAG, "更新分类 $categoryId 的模板数据，数量: ${moduleList.size}")
        }
    }

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvCategoryName: TextView = itemView.findViewById(R.id.tvCategoryName)
        private val tvMore: TextView = itemView.findViewById(R.id.tvMore)
        private val rvHorizontalList: RecyclerView = itemView.findViewById(R.id.rvHorizontalList)

        /**
         * Replaced on every bind; the scroll listener and click lambda are created once, so they
         * must read this field instead of capturing a category.
         */
        private var currentCategory: SzkjModuleCategoryRespAPPVO? = null
        private var horizontalAdapter: HorizontalTemplateAdapter? = null

        fun bind(category: SzkjModuleCategoryRespAPPVO, moduleList: List<SzkjModuleRespAPPVO>, position: Int) {
            currentCategory = category
            tvCategoryName.text = category.name ?: ""
            setupTextGradient(tvCategoryName)

            // 设置横向RecyclerView
            setupHorizontalRecyclerView(moduleList, category)
        }

        /**
         * 设置文字渐变效果
         */
        private fun setupTextGradient(textView: TextView) {
            textView.post {
                // Before layout the height is 0, so the text size is used as the gradient height
                // instead.
                val textHeight = if (textView.height > 0) textView.height.toFloat() else textView.paint.textSize
                // Vertical gradient from the top of the view down to textHeight; CLAMP keeps the
                // bottom colour below that point.
                val gradientShader = android.graphics.LinearGradient(
                    0f, 0f, 0f, textHeight,
                    intArrayOf(
                        android.graphics.Color.parseColor("#F67FE5"), // 上方紫色
                        android.graphics.Color.parseColor("#FBB3E7")  // 下方粉色
                    ),
                    null,
                    android.graphics.Shader.TileMode.CLAMP
                )
                textView.paint.shader = gradientShader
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
            // 检查并设置LayoutManager
            if (rvHorizontalList.layoutManager == null) {
                // Built only while the layout manager is null, so a recycled holder does not gain
                // a second scroll listener on rebinding.
                val layoutManager = LinearLayoutManager(
                    itemView.context,
                    RecyclerView.HORIZONTAL,
                    false
                )
                rvHorizontalList.layoutManager = layoutManager
                rvHorizontalList.isNestedScrollingEnabled = false

                // 添加横向滚动监听器，检测是否需要加载更多
                rvHorizontalList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)

                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                        val lastVisibleItem = layoutManager?.findLastVisibleItemPosition() ?: -1
                        val totalItemCount = layoutManager?.itemCount ?: 0

                        // 当滚动到最后3个item时触发加载更多
                        if (lastVisibleItem >= totalItemCount - 3 && totalItemCount > 0) {
                            // The return leaves onScrolled if the holder has not been bound yet.
                            val shown = currentCategory ?: return
                            LogUtils.d(TAG, "触发加载更多，分类: ${shown.name}")
                            onLoadMore?.invoke(shown)
                        }
                    }
                })
            }

            // 创建或更新适配器
            if (horizontalAdapter == null) {
                // The callback receives the item and its position within the inner list, together
                // with the row's current category.
                horizontalAdapter = HorizontalTemplateAdapter { item, itemPos ->
                    currentCategory?.let { onItemClick?.invoke(it, item, itemPos) }
                }
                rvHorizontalList.adapter = horizontalAdapter
            }

            // 设置数据
            horizontalAdapter?.setData(moduleList)
        }


    }
}
