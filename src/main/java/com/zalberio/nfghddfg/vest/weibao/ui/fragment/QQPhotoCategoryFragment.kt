/*
 * Shows one category's templates as a single group and opens a template's detail screen on tap.
 * newInstance stores the name and list in both the argument Bundle and the field. initView reads
 * the Bundle back and builds the adapter, and updateData later replaces the list in the field, the
 * Bundle and the adapter. Load-more requests from the adapter go to whichever callback
 * setOnLoadMoreListener last stored.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.zalberio.nfghddfg.databinding.FragmentPhotoCategoryWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.PhotoGroup
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.PhotoGroupAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager

/**
 * QQ分类Fragment - 显示单个分类下的模板
 */
class QQPhotoCategoryFragment : BaseFragment<FragmentPhotoCategoryWeibaoBinding>() {
    
    private var categoryName: String = ""
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    /**
     * Null until setOnLoadMoreListener is called, so earlier load-more requests are dropped. As a
     * plain field it is not kept in the Bundle, and a recreated fragment starts without it.
     */
    private var onLoadMore: ((Int) -> Unit)? = null
    
    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_MODULE_LIST = "module_list"
        
        fun newInstance(categoryName: String, moduleList: List<SzkjModuleRespAPPVO>): QQPhotoCategoryFragment {
            val fragment = QQPhotoCategoryFragment()
            val args = Bundle()
            args.putString(ARG_CATEGORY_NAME, categoryName)
            // Copied into an ArrayList because putSerializable takes a Serializable and the List
            // interface is not one.
            args.putSerializable(ARG_MODULE_LIST, ArrayList(moduleList))
            fragment.arguments = args
            // moduleList goes into the arguments Bundle too, so a fragment recreated by the
            // system shows it again.
            fragment.moduleList = moduleList
            return fragment
        }
    }
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPhotoCategoryWeibaoBinding {
        return FragmentPhotoCategoryWeibaoBinding.inflate(inflater, container, false)
    }
    
    override fun initView() {
        arguments?.let { args ->
            categoryName = args.getString(ARG_CATEGORY_NAME, "")
            // The cast is unchecked because the element type is erased. If the key is missing or
            // the value is not a List, the list set by newInstance or updateData is kept.
            @Suppress("UNCHECKED_CAST")
            moduleList = args.getSerializable(ARG_MODULE_LIST) as? List<SzkjModuleRespAPPVO> ?: moduleList
        }
        
        setupRecyclerView()
    }
    
    private fun setupRecyclerView() {
        binding?.recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        
        // The lambda reads onLoadMore at call time, so a listener set after the adapter exists
        // still receives the page number. A view type of 0 from PayPopManager opens
        // TemplateDetailVestActivity, and any other value opens TemplateDetailActivity; a null id
        // is sent as an empty string.
        binding?.recyclerView?.adapter = PhotoGroupAdapter(
            data = listOf(PhotoGroup(categoryName, moduleList)),
            onLoadMore = { page -> onLoadMore?.invoke(page) },
            onItemClick = { content ->
                // 处理模板点击事件
                LogUtils.d("PhotoCategoryFragment", "点击模版: ${content.name}, ID: ${content.id}")
                
                // 根据展示类型跳转到对应的模板详情页
                val intent = Intent(requireContext(), 
                    if (PayPopManager.getInstance()
                            .getViewType() == 0
                    ) TemplateDetailVestActivity::class.java
                    else TemplateDetailActivity::class.java)
                intent.putExtra("template_id", content.id?.toString() ?: "")
                intent.putExtra("template_title", content.name ?: "")
                startActivity(intent)
            },
            onCollectionChanged = { content, isCollected -> 
                // 处理收藏状态变化
                LogUtils.d("PhotoCategoryFragment", "收藏状态改变: ${content.name}, 收藏: $isCollected")
            }
        )
        
        // 设置空的刷新和加载更多监听
        binding?.recyclerView?.setOnRefreshListener {
        }
        
        // Load-more therefore reaches onLoadMore only through the adapter's callback above.
        binding?.recyclerView?.setOnLoadMoreListener {
        }
    }
    
    /**
     * Before the view exists, binding is null and only moduleList and its argument change.
     * initView later builds the adapter from it.
     */
    fun updateData(newModuleList: List<SzkjModuleRespAPPVO>) {
        moduleList = newModuleList
        // Keeps the argument in step so a recreated fragment shows the newest list; with no
        // arguments only the field and adapter change.
        arguments?.putSerializable(ARG_MODULE_LIST, ArrayList(newModuleList))
        (binding?.recyclerView?.adapter as? PhotoGroupAdapter)?.updateData(
            listOf(PhotoGroup(categoryName, moduleList))
        )
    }
    
    fun setOnLoadMoreListener(listener: (Int) -> Unit) {
        onLoadMore = listener
    }
}
