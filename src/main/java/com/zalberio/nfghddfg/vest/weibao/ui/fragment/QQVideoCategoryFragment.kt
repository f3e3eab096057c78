/*
 * Shows one category's templates as a single group in a recycler list and opens a detail screen
 * when a template is tapped. newInstance stores the name and list in the arguments and also sets
 * the list field directly. initView reads both back, keeping the field when the arguments lack a
 * usable list, and then builds the adapter. updateData swaps in a new list later. The adapter's
 * page requests are forwarded to a callback set through setOnLoadMoreListener.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.databinding.FragmentVideoCategoryWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VideoGroup
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.VideoGroupAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import me.jingbin.library.ByRecyclerView

/**
 * 视频分类Fragment
 * 显示单个分类的内容
 */
class QQVideoCategoryFragment : BaseFragment<FragmentVideoCategoryWeibaoBinding>() {
    
    companion object {
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val ARG_MODULE_LIST = "module_list"
        
        /**
         * The category name and the module list go into the arguments, so a fragment recreated
         * by the system shows the list again.
         */
        fun newInstance(categoryName: String, moduleList: List<SzkjModuleRespAPPVO>): QQVideoCategoryFragment {
            return QQVideoCategoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CATEGORY_NAME, categoryName)
                    // The list is copied into an ArrayList because putSerializable needs a
                    // Serializable value, and the List interface is not one.
                    putSerializable(ARG_MODULE_LIST, ArrayList(moduleList))
                }
                this.moduleList = moduleList
            }
        }
    }
    
    private var categoryName: String = ""
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    /**
     * Stays null until setOnLoadMoreListener is called, so page requests made before then are
     * dropped.
     */
    private var onLoadMore: ((Int) -> Unit)? = null
    
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoCategoryWeibaoBinding? {
        return FragmentVideoCategoryWeibaoBinding.inflate(inflater, container, false)
    }
    
    override fun initView() {
        arguments?.let { args ->
            categoryName = args.getString(ARG_CATEGORY_NAME, "")
            // The cast is unchecked; if the key is missing or holds no List, the list set by
            // newInstance or updateData is kept.
            @Suppress("UNCHECKED_CAST")
            moduleList = args.getSerializable(ARG_MODULE_LIST) as? List<SzkjModuleRespAPPVO> ?: moduleList
        }
        
        // Must run after the arguments are read, since the adapter is built from categoryName and
        // moduleList.
        setupRecyclerView()
    }
    
    /**
     * A tap opens the vest detail activity only when PayPopManager's view type is 0, and
     * TemplateDetailActivity for any other value; a missing id or name is sent as an empty string.
     * Collect toggles are only logged.
     */
    private fun setupRecyclerView() {
        // 设置RecyclerView
        binding?.recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        
        // 设置适配器
        val adapter = VideoGroupAdapter(
            videoGroups = listOf(VideoGroup(categoryName, moduleList)),
            onLoadMore = { page ->
                onLoadMore?.invoke(page)
            },
            onVideoClick = { video ->
                // 处理视频点击事件
                LogUtils.d("VideoCategoryFragment", "点击模版: ${video.name}, ID: ${video.id}")
                val intent = if (PayPopManager.getInstance().getViewType() == 0)
                    Intent(requireContext(), TemplateDetailVestActivity::class.java)
                else
                    Intent(requireContext(), TemplateDetailActivity::class.java)
                intent.putExtra("template_id", video.id?.toString() ?: "")
                intent.putExtra("template_title", video.name ?: "")
                startActivity(intent)
            },
            onCollectToggle = { video, isCollected ->
                // 处理收藏状态改变
                LogUtils.d("VideoCategoryFragment", "收藏状态改变: ${video.name}, 收藏: $isCollected")
            }
        )
        
        binding?.recyclerView?.adapter = adapter
        
        // 设置刷新和上拉加载
        binding?.recyclerView?.setOnRefreshListener {
            // 刷新（空实现）
        }
        
        binding?.recyclerView?.setOnLoadMoreListener {
            // 上拉加载（空实现）
        }
    }
    
    fun updateData(newModuleList: List<SzkjModuleRespAPPVO>) {
        moduleList = newModuleList
        // With null arguments the new list is kept only in the field and is not restored after
        // recreation.
        arguments?.putSerializable(ARG_MODULE_LIST, ArrayList(newModuleList))
        // Before the view exists, binding is null and only the list is stored. setupRecyclerView
        // later builds the adapter from that stored list.
        val adapter = binding?.recyclerView?.adapter as? VideoGroupAdapter
        // The category name stays unchanged; the new list is wrapped again as a single group.
        adapter?.updateData(listOf(VideoGroup(categoryName, moduleList)))
    }
    
    fun setOnLoadMoreListener(listener: (Int) -> Unit) {
        // Replaces any earlier listener. It can be set before or after the view exists, since the
        // adapter callback reads this field each time it runs.
        onLoadMore = listener
    }
}
