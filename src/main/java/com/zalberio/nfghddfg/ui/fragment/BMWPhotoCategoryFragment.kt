/*
 * Shows one category of template modules as a single group in a vertical list, and opens a
 * template detail screen when an item is tapped. newInstance stores the category name and the
 * module list in the arguments. initView reads them back and then builds the adapter in
 * setupRecyclerView. updateData later swaps the list in both the arguments and the live adapter.
 * Load-more requests from the adapter go to the callback set by setOnLoadMoreListener, and are
 * dropped while none is set.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.FragmentPhotoCategoryBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.adapter.PhotoGroup
import com.zalberio.nfghddfg.ui.adapter.PhotoGroupAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager

class BMWPhotoCategoryFragment : BaseFragment<FragmentPhotoCategoryBinding>() {
    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_MODULE_LIST = "module_list"

        /**
         * The list is copied into an ArrayList because putSerializable needs a Serializable value,
         * which an arbitrary List need not be.
         */
        fun newInstance(categoryName: String, moduleList: List<SzkjModuleRespAPPVO>): BMWPhotoCategoryFragment {
            return BMWPhotoCategoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_NAME, categoryName)
                    putSerializable(ARG_MODULE_LIST, ArrayList(moduleList))
                }
                // The module list also goes into the arguments Bundle, so a fragment the system
                // recreates from its arguments shows it again.
                this.moduleList = moduleList
            }
        }
    }

    private var categoryName: String = ""
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    /**
     * Set by setOnLoadMoreListener; while it is null, load-more requests from the adapter do
     * nothing.
     */
    private var onLoadMore: ((Int) -> Unit)? = null

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPhotoCategoryBinding {
        return FragmentPhotoCategoryBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        // Without arguments both fields keep what they already hold, which is the defaults or the
        // list assigned directly in newInstance.
        arguments?.let {
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
            // If the stored value is missing or not a List, the safe cast yields null and the list
            // already held is kept rather than cleared.
            @Suppress("UNCHECKED_CAST")
            moduleList = it.getSerializable(ARG_MODULE_LIST) as? List<SzkjModuleRespAPPVO> ?: moduleList
        }

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        binding?.recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        
        // The whole category forms one group, titled by categoryName.
        val photoGroups = listOf(PhotoGroup(categoryName, moduleList))
        
        val adapter = PhotoGroupAdapter(
            photoGroups = photoGroups,
            onLoadMore = { groupIndex ->
                onLoadMore?.invoke(groupIndex)
            },
            onItemClick = { module ->
                // 处理item点击，跳转到模板详情页
                LogUtils.d("PhotoCategoryFragment", "点击模版: ${module.name}, ID: ${module.id}")
                
                // 根据PayPopManager的viewType选择Activity
                val activityClass = if (PayPopManager.getInstance().viewType == 0) {
                    // A viewType of 0 picks the vest detail screen, and any other value picks the
                    // regular one.
                    TemplateDetailVestActivity::class.java
                } else {
                    TemplateDetailActivity::class.java
                }
                
                val intent = Intent(requireContext(), activityClass)
                intent.putExtra("template_id", module.id?.toString() ?: "")
                intent.putExtra("template_title", module.name ?: "")
                startActivity(intent)
            },
            onFavoriteClick = { module, isFavorite ->
                // 记录收藏状态改变
                LogUtils.d("PhotoCategoryFragment", "收藏状态改变: ${module.name}, 收藏: $isFavorite")
            }
        )
        
        // Every step goes through the nullable binding, so nothing is attached when the view is
        // gone.
        binding?.recyclerView?.adapter = adapter
        
        binding?.recyclerView?.setOnRefreshListener {
        }

        binding?.recyclerView?.setOnLoadMoreListener {
        }
    }





    /**
     * The arguments are also rewritten, so a fragment recreated from them shows this list rather
     * than the one from newInstance.
     */
    fun updateData(newModuleList: List<SzkjModuleRespAPPVO>) {
        this.moduleList = newModuleList
        arguments?.putSerializable(ARG_MODULE_LIST, ArrayList(newModuleList))
        // Before the view exists there is no adapter and only the list is stored; setupRecyclerView
        // later builds the single group from that updated list.
        val adapter = binding?.recyclerView?.adapter as? PhotoGroupAdapter
        // This rebuilds the same single group that setupRecyclerView creates.
        adapter?.updateData(listOf(PhotoGroup(categoryName, moduleList)))
    }

    /**
     * This replaces any earlier callback. The adapter's lambda reads onLoadMore when it is called,
     * so a callback set after setupRecyclerView still takes effect.
     */
    fun setOnLoadMoreListener(listener: (Int) -> Unit) {
        this.onLoadMore = listener
    }
}
