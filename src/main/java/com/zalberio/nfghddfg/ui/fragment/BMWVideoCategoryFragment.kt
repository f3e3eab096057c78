/*
 * Shows one category's modules as a single group in a vertical list, and opens a template's detail
 * screen when one is tapped. The name and list travel through the fragment arguments, which
 * initView reads back before setupRecyclerView builds the adapter. updateData changes the field,
 * the arguments and the adapter together. Page requests from the adapter go to the callback that
 * setOnLoadMoreListener last stored, read at the moment of each request.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.FragmentVideoCategoryBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.adapter.VideoGroup
import com.zalberio.nfghddfg.ui.adapter.VideoGroupAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import me.jingbin.library.ByRecyclerView

/**
 * 单个分类的视频列表Fragment
 */
class BMWVideoCategoryFragment : BaseFragment<FragmentVideoCategoryBinding>() {

    companion object {
        /**
         * Argument keys shared by newInstance, initView and updateData.
         */
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_MODULE_LIST = "module_list"

        /**
         * The module list is put in the arguments too, so a fragment the system recreates from
         * them shows it again.
         */
        fun newInstance(categoryName: String, moduleList: List<SzkjModuleRespAPPVO>): BMWVideoCategoryFragment {
            val fragment = BMWVideoCategoryFragment()
            val args = Bundle().apply {
                putString(ARG_CATEGORY_NAME, categoryName)
                // The list is copied into an ArrayList because a Bundle stores a Serializable, and
                // List itself is not declared as one.
                putSerializable(ARG_MODULE_LIST, ArrayList(moduleList))
            }
            fragment.arguments = args
            fragment.moduleList = moduleList
            return fragment
        }
    }

    private var categoryName: String = ""
    // 默认空集合
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    // 加载更多回调
    private var onLoadMore: ((Int) -> Unit)? = null

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentVideoCategoryBinding {
        return FragmentVideoCategoryBinding.inflate(inflater, container, false)
    }

    override fun initView() {
        arguments?.let {
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
            // If the key is missing or holds something other than a List, the cast gives null and
            // the list already in the field is kept; element types are not checked.
            @Suppress("UNCHECKED_CAST")
            moduleList = it.getSerializable(ARG_MODULE_LIST) as? List<SzkjModuleRespAPPVO> ?: moduleList
        }

        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        binding?.recyclerView?.layoutManager = LinearLayoutManager(requireContext())

        // The adapter gets one group holding the current list. The load-more lambda reads the
        // onLoadMore field at each call, so a listener set after setup still receives the page;
        // with none set, the page is dropped.
        binding?.recyclerView?.adapter = VideoGroupAdapter(
            groups = listOf(VideoGroup(categoryName, moduleList)),
            // 分页加载回调
            onLoadMore = { page ->
                onLoadMore?.invoke(page)
            },
            // 模板点击回调
            onTemplateClick = { template ->
                LogUtils.d("VideoCategoryFragment", "点击模版: ${template.name}, ID: ${template.id}")
                val intent = Intent(
                    requireContext(), if (PayPopManager.getInstance().getViewType() == 0) {
                        // A view type of 0 opens TemplateDetailVestActivity and any other value
                        // opens TemplateDetailActivity; either way a null template id or name is
                        // sent as an empty string.
                        TemplateDetailVestActivity::class.java
                    } else {
                        TemplateDetailActivity::class.java
                    }
                )
                intent.putExtra("template_id", template.id?.toString() ?: "")
                intent.putExtra("template_title", template.name ?: "")
                startActivity(intent)
            },
            // 收藏状态变更回调
            onFavoriteChange = { template, isFavorite ->
                LogUtils.d("VideoCategoryFragment", "收藏状态改变: ${template.name}, 收藏: $isFavorite")
            }
        )

        binding?.recyclerView?.setOnRefreshListener {
        }

        binding?.recyclerView?.setOnLoadMoreListener {

        }
    }

    /**
     * Before the view exists the adapter is not reached, but the field and arguments still change,
     * so the next initView shows the new list.
     */
    fun updateData(newModuleList: List<SzkjModuleRespAPPVO>) {
        moduleList = newModuleList
        arguments?.putSerializable(ARG_MODULE_LIST, ArrayList(newModuleList))
        val adapter = binding?.recyclerView?.adapter as? VideoGroupAdapter
        adapter?.updateData(listOf(VideoGroup(categoryName, moduleList)))
    }
    // 设置加载更多回调
    fun setOnLoadMoreListener(listener: (Int) -> Unit) {
        // Only one listener is kept; a later call replaces the earlier one.
        onLoadMore = listener
    }
}
