/*
 * Shows a two-column grid of modules or banners, choosing where its data comes from by the intent
 * extras it was started with. initView reads the extras, installs the refresh and load-more
 * listeners through setupRecyclerView, and then loads by one of three routes. The first fetches
 * one module by id and fills the grid with its moduleList. The second uses a child module list
 * passed in the intent, and the third pages through CategoryDataManager by parent and category id.
 * The isLoading flag is shared by the module-info and paged routes, so only one request of either
 * kind runs at a time, and their callbacks clear it and stop the refresh indicator. Tapping a
 * module records an analytics event and opens TemplateDetailActivity, while the nested adapter
 * toggles favorites through PublicRepository.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityBannerCollectionWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class BannerCollectionActivity : BaseActivity<ActivityBannerCollectionWeibaoBinding>() {
    internal var TAG = "BannerCollection"

    /**
     * Filled only from the EXTRA_BANNER_LIST parcelable extra; when it is non-empty,
     * setupRecyclerView shows it with BannerCollectionAdapter until a later load replaces the
     * adapter.
     */
    private var bannerList: List<SzkjModuleBannerRespAPPVO> = emptyList()
    /**
     * A non-empty list here skips network loading in initView, makes pull-to-refresh rebuild the
     * adapter from this same list, and turns load-more into a no-op.
     */
    private var childModuleList: List<SzkjModuleRespAPPVO> = emptyList()
    private var parentId: Long = 0
    private var categoryId: Long = 0
    /**
     * Shared guard for loadModuleInfoData and loadBannerCollectionData; set before a request and
     * cleared in every success and error callback.
     */
    private var isLoading = false
    private var source: String = ""
    /**
     * Only the value "moduleInfo" is checked; any other value, including the empty default,
     * selects the passed-list or paged route.
     */
    private var loadMode: String = ""
    /**
     * Must be positive; loadModuleInfoData sends no request for 0, which is also the default when
     * the extra is absent.
     */
    private var moduleId: Long = 0
    private var moduleName: String = ""

    private val categoryDataManager = CategoryDataManager()
    private val publicRepository = PublicRepository()

    /**
     * Keys callers use to fill the intent; loadMode, moduleId, moduleName and childModuleList are
     * read by literal keys instead.
     */
    companion object {
        const val EXTRA_BANNER_LIST = "bannerList"
        const val EXTRA_PARENT_ID = "parentId"
        const val EXTRA_CATEGORY_ID = "categoryId"
        const val EXTRA_SOURCE = "source"
    }

    override fun getViewBinding(inflater: LayoutInflater): ActivityBannerCollectionWeibaoBinding {
        return ActivityBannerCollectionWeibaoBinding.inflate(inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            LogUtils.d(TAG, "=== onCreate 开始 ===")
            super.onCreate(savedInstanceState)
            LogUtils.d(TAG, "=== onCreate 结束 ===")
        } catch (e: Exception) {
            LogUtils.e(TAG, "onCreate 异常: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Extras are read before setupRecyclerView and the title because both depend on loadMode and
     * bannerList, and the listeners are installed before any load starts. Exceptions in the whole
     * body are logged.
     */
    override fun initView() {
        try {
            LogUtils.d(TAG, "=== initView 开始 ===")
            super.initView()
        
        // 获取传递的数据
        source = intent.getStringExtra(EXTRA_SOURCE) ?: ""
        loadMode = intent.getStringExtra("loadMode") ?: ""
        moduleId = intent.getLongExtra("moduleId", 0)
        moduleName = intent.getStringExtra("moduleName") ?: ""
        parentId = intent.getLongExtra(EXTRA_PARENT_ID, 0)
        categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0)
        
        LogUtils.d(TAG, "初始化数据: source=$source, loadMode=$loadMode, moduleId=$moduleId, moduleName=$moduleName, parentId=$parentId, categoryId=$categoryId")
        
        // 兼容原有方式传入的数据
        bannerList = intent.getParcelableArrayListExtra<SzkjModuleBannerRespAPPVO>(EXTRA_BANNER_LIST)?.toList() ?: emptyList()
        
        // The list arrives as a Serializable; the safe cast gives an empty list when the extra is
        // not an ArrayList, and the element type is not checked.
        val childModuleListObj = intent.getSerializableExtra("childModuleList")
        childModuleList = if (childModuleListObj != null) {
            try {
                (childModuleListObj as? ArrayList<SzkjModuleRespAPPVO>)?.toList() ?: emptyList()
            } catch (e: Exception) {
                LogUtils.e(TAG, "获取childModuleList异常: ${e.message}")
                emptyList()
            }
        } else {
            emptyList()
        }
        
        LogUtils.d(TAG, "兼容数据: bannerList.size=${bannerList.size}, childModuleList.size=${childModuleList.size}")

        // 设置工具栏
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 根据loadMode设置标题
        if (loadMode == "moduleInfo") {
            // moduleInfo mode titles the page with the module name; the other routes use a fixed
            // title.
            binding.tvTitle.text = moduleName.ifEmpty { "" }
        } else {
            binding.tvTitle.text = "集合"
        }

        // 设置RecyclerView
        setupRecyclerView()

        // 根据loadMode加载数据
        if (loadMode == "moduleInfo") {
            // 使用getModuleInfo方式加载数据
            LogUtils.d(TAG, "使用getModuleInfo方式加载数据")
            // The spinner is shown before the request, and loadModuleInfoData clears it on each
            // exit except the early return for a request already running.
            binding.recyclerView.setRefreshing(true)
            loadModuleInfoData()
        } else {
            // 原有方式加载数据
            if (childModuleList.isNotEmpty()) {
                LogUtils.d(TAG, "使用传入的childModuleList数据")
                setupModuleAdapter(childModuleList)
            } else {
                LogUtils.d(TAG, "使用原有API方式加载数据")
                // Passing true makes the first page replace whatever adapter setupRecyclerView
                // installed.
                loadBannerCollectionData(true)
            }
        }
        } catch (e: Exception) {
            LogUtils.e(TAG, "initView 异常: ${e.message}")
            e.printStackTrace()
        }
    }



    /**
     * Fetches the module by moduleId and shows its children. It returns without a request when the
     * id is not positive (clearing the spinner) or when another load is running (leaving the
     * spinner to that load).
     */
    private fun loadModuleInfoData() {
        LogUtils.d(TAG, "=== loadModuleInfoData 开始 ===")
        LogUtils.d(TAG, "moduleId: $moduleId, isLoading: $isLoading")
        
        if (moduleId <= 0) {
            LogUtils.e(TAG, "moduleId无效: $moduleId")
            binding.recyclerView.setRefreshing(false)
            return
        }

        if (isLoading) {
            LogUtils.w(TAG, "正在加载中，跳过重复请求")
            return
        }

        isLoading = true
        LogUtils.d(TAG, "设置isLoading = true，开始网络请求")

        publicRepository.getModuleInfo(moduleId, object : BaseRepository.OnResponseListener<SzkjModuleRespAPPVO> {
            override fun onSuccess(data: SzkjModuleRespAPPVO?) {
                LogUtils.d(TAG, "=== getModuleInfo 成功回调 ===")
                // isLoading is cleared first, so a later refresh can run even when the response is
                // empty or null.
                isLoading = false
                binding.recyclerView.setRefreshing(false)
                LogUtils.d(TAG, "设置isLoading = false, 关闭刷新状态")
                
                if (data != null) {
                    LogUtils.d(TAG, "getModuleInfo成功，模块名称: ${data.name}")
                    
                    // getModuleInfo返回的整个对象就是模块对象
                    // 这个模块对象的moduleList字段才是子模块列表
                    val moduleList = data.moduleList ?: emptyList()
                    LogUtils.d(TAG, "模块包含的子模块数量: ${moduleList.size}")
                    
                    if (moduleList.isNotEmpty()) {
                        // 打印前几个子模块信息用于调试
                        moduleList.take(3).forEachIndexed { index, module ->
                            LogUtils.d(TAG, "子模块[$index]: name='${module.name}', id=${module.id}")
                        }
                        
                        setupModuleAdapter(moduleList)
                    } else {
                        // With no children the adapter is not replaced, so the grid keeps whatever
                        // it showed before.
                        LogUtils.w(TAG, "模块的子模块列表为空")
                        binding.recyclerView.setRefreshing(false)
                    }
                } else {
                    LogUtils.e(TAG, "getModuleInfo返回数据为空")
                    binding.recyclerView.setRefreshing(false)
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "=== getModuleInfo 失败回调 ===")
                LogUtils.e(TAG, "getModuleInfo失败: code=$code, errorMsg=$errorMsg")
                isLoading = false
                binding.recyclerView.setRefreshing(false)
                LogUtils.d(TAG, "设置isLoading = false, 关闭刷新状态")
            }
        })
    }

    /**
     * Replaces the adapter with one over a mutable copy of the list, so later addData calls never
     * change the caller's list, and turns load-more off because the list is already complete.
     * Errors are logged and the spinner is cleared.
     */
    private fun setupModuleAdapter(moduleList: List<SzkjModuleRespAPPVO>) {
        try {
            LogUtils.d(TAG, "设置模块适配器，数据数量: ${moduleList.size}")
            
            // 打印模块数据详情
            if (moduleList.isNotEmpty()) {
                val firstModule = moduleList[0]
                LogUtils.d(TAG, "第一个模块信息: id=${firstModule.id}, name=${firstModule.name}, cover=${firstModule.cover}")
            }
            
            val adapter = ModuleCollectionAdapter(moduleList.toMutableList()) { module, position ->
                LogUtils.d(TAG, "点击模板: ${module.name}, position: $position")
                // 处理模板点击
                handleModuleClick(module, position)
            }
            
            LogUtils.d(TAG, "ModuleCollectionAdapter 创建成功")
            binding.recyclerView.setAdapter(adapter)
            LogUtils.d(TAG, "RecyclerView adapter 设置成功")
            
            binding.recyclerView.setRefreshing(false)
            LogUtils.d(TAG, "刷新状态关闭")
            
            binding.recyclerView.setLoadMoreEnabled(false) // disable load more for module list
            LogUtils.d(TAG, "加载更多功能禁用")
            
            LogUtils.d(TAG, "setupModuleAdapter 完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "setupModuleAdapter 异常: ${e.message}")
            e.printStackTrace()
            binding.recyclerView.setRefreshing(false)
        }
    }

    private fun setupRecyclerView() {
        // Two columns for every route; the item layout is shared by both adapters' content.
        binding.recyclerView.layoutManager = GridLayoutManager(this, 2)
        
        // 如果传入了bannerList，直接使用BannerCollectionAdapter
        if (bannerList.isNotEmpty()) {
            binding.recyclerView.adapter = BannerCollectionAdapter(bannerList) { banner, position ->
                LogUtils.d(TAG, "点击Banner: ${banner.name}, position: $position")
                // 处理Banner点击
                handleBannerClick(banner, position)
            }
        }

        // 刷新监听器
        binding.recyclerView.setOnRefreshListener {
            LogUtils.d(TAG, "用户手动下拉刷新，loadMode: $loadMode")
            if (loadMode == "moduleInfo") {
                // 使用getModuleInfo方式刷新，避免重复请求
                if (!isLoading) {
                    LogUtils.d(TAG, "执行手动刷新")
                    loadModuleInfoData()
                } else {
                    LogUtils.d(TAG, "正在加载中，忽略手动刷新")
                    binding.recyclerView.setRefreshing(false)
                }
            } else if (childModuleList.isNotEmpty()) {
                // 如果是传递的childModuleList，重新设置adapter
                setupModuleAdapter(childModuleList)
            } else {
                // A paged request is already running, so only the spinner is hidden and that
                // request finishes normally.
                if (isLoading) {
                    binding.recyclerView.setRefreshing(false)
                } else {
                    // Paging is reset so page 1 is fetched and replaces the adapter instead of
                    // appending.
                    currentPage = 1
                    hasMoreData = true
                    loadBannerCollectionData(false)
                }
            }
        }

        // 加载更多监听器
        binding.recyclerView.setOnLoadMoreListener {
            if (loadMode == "moduleInfo") {
                // getModuleInfo方式不需要加载更多
                binding.recyclerView.setRefreshing(false)
                binding.recyclerView.loadMoreComplete()
            } else if (childModuleList.isNotEmpty()) {
                // 如果是传递的childModuleList，不需要加载更多
                binding.recyclerView.setRefreshing(false)
                binding.recyclerView.loadMoreComplete()
            } else if (hasMoreData && !isLoading) {
                loadMoreData()
            } else {
                binding.recyclerView.setRefreshing(false)
                binding.recyclerView.loadMoreComplete()
            }
        }
        
        LogUtils.d(TAG, "setupRecyclerView 完成")
    }

    /**
     * 1-based page number; loadMoreData raises it before a request and a failed load-more lowers
     * it again.
     */
    private var currentPage = 1
    /**
     * Set to false after an empty page and back to true only by a paged refresh.
     */
    private var hasMoreData = true

    /**
     * Requests page currentPage with 20 items and returns at once if isLoading is set. With
     * isRefresh false, page 1 still replaces the adapter, while later pages are appended.
     */
    private fun loadBannerCollectionData(isRefresh: Boolean = false) {
        if (isLoading) return

        isLoading = true
        LogUtils.d(TAG, "开始加载Banner集合数据，parentId: $parentId, categoryId: $categoryId, page: $currentPage")

        categoryDataManager.getModuleList(
            parentId = parentId,
            cateId = categoryId,
            pageNo = currentPage,
            pageSize = 20,
            callback = object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d(TAG, "Banner集合数据获取成功，数量: ${moduleList.size}")
                    isLoading = false
                    binding.recyclerView.setRefreshing(false)
                    binding.recyclerView.loadMoreComplete()

                    // An empty page ends paging; for example, if page 3 is empty, later load-more
                    // events only complete the footer.
                    if (moduleList.isEmpty()) {
                        hasMoreData = false
                    }

                    // Page 1 or a refresh swaps in a new adapter and toggles the empty view; for
                    // example, a refresh returning 0 items hides the grid and shows emptyView.
                    if (isRefresh || currentPage == 1) {
                        if (moduleList.isEmpty()) {
                            binding.emptyView.visibility = View.VISIBLE
                            binding.recyclerView.visibility = View.GONE
                        } else {
                            binding.emptyView.visibility = View.GONE
                            binding.recyclerView.visibility = View.VISIBLE
                            
                            // 使用ModuleCollectionAdapter处理模块数据
                            val adapter = ModuleCollectionAdapter(moduleList.toMutableList()) { module, position ->
                                LogUtils.d(TAG, "点击模板: ${module.name}, position: $position")
                                handleModuleClick(module, position)
                            }
                            binding.recyclerView.adapter = adapter
                        }
                    } else {
                        // 追加数据
                        val adapter = binding.recyclerView.adapter as? ModuleCollectionAdapter
                        adapter?.addData(moduleList)
                    }
                }

                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "Banner集合数据获取失败: $errorMsg")
                    isLoading = false
                    // The page is rolled back so the same page is asked for again; if page 2
                    // fails, currentPage returns to 1 and the next load-more requests 2. Page 1
                    // and refreshes keep their value.
                    if (!isRefresh && currentPage > 1) {
                        currentPage--
                    }
                    binding.recyclerView.setRefreshing(false)
                    binding.recyclerView.loadMoreComplete()
                }
            }
        )
    }

    /**
     * Raises the page before the request, so the result always goes to the append branch; for
     * example, page 1 becomes 2 and the returned items are added after the existing ones.
     */
    private fun loadMoreData() {
        if (hasMoreData && !isLoading) {
            currentPage++
            loadBannerCollectionData(false)
        }
    }

    /**
     * Records the click as a photo or a video event, depending on whether source contains "Photo"
     * in any case, then branches on the banner type. A null type counts as 0 and falls into the
     * else branch.
     */
    private fun handleBannerClick(banner: SzkjModuleBannerRespAPPVO, position: Int) {
        LogUtils.d(TAG, "处理Banner点击: ${banner.name}, type: ${banner.type}, relationParam: ${banner.relationParam}")
        
        // 根据source来统计点击事件
        if (source.contains("Photo", true)) {
            UmengEventTracker.trackPhotoClick(
                this, "banner", bannerId = banner.id?.toString()
            )
        } else {
            UmengEventTracker.trackVideoClick(
                this, "banner", bannerId = banner.id?.toString()
            )
        }
        
        // 根据Banner类型区分处理
        when (val type = banner.type ?: 0) {
            1 -> {
                LogUtils.d(TAG, "跳转到二级分类页面")
            }
            2, 3 -> {
                LogUtils.d(TAG, "跳转到模板详情页面")
            }
            4 -> {
                LogUtils.d(TAG, "跳转到Web页面")
            }
            else -> {
                LogUtils.w(TAG, "未知的Banner类型: $type")
            }
        }
    }

    // 模块点击处理
    fun handleModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        // 添加详细的调试日志
        LogUtils.d(TAG, "=== 模板点击详细信息 ===")
        LogUtils.d(TAG, "模板名称: ${module.name}")
        LogUtils.d(TAG, "模板ID: ${module.id}")
        LogUtils.d(TAG, "模板位置: $position")
        LogUtils.d(TAG, "来源: BannerCollectionActivity, source=$source")
        LogUtils.d(TAG, "模板积分: ${module.points}")
        LogUtils.d(TAG, "模板玩法类型: ${module.getPlayTypeDescription()}")
        LogUtils.d(TAG, "模板是否免费: ${module.isFree()}")
        LogUtils.d(TAG, "模板制作时长: ${module.makeTime}秒")
        LogUtils.d(TAG, "模板是否已收藏: ${module.isSelected()}")
        LogUtils.d(TAG, "模板描述: ${module.describe}")
        LogUtils.d(TAG, "模板封面: ${module.cover}")
        LogUtils.d(TAG, "=== 模板点击详细信息结束 ===")
        
        // 根据source来统计点击事件
        if (source.contains("Photo", true)) {
            UmengEventTracker.trackPhotoClick(
                this, "module", module.id?.toString()
            )
        } else {
            UmengEventTracker.trackVideoClick(
                this, "module", module.id?.toString()
            )
        }

        // 跳转到模板详情页面
        val intent = Intent(this, TemplateDetailActivity::class.java)
        intent.putExtra("template_type", getTemplateType(module.type))
        intent.putExtra("template_id", module.id?.toString() ?: "")
        intent.putExtra("template_title", module.name ?: "")
        startActivity(intent)
    }
    
    // 获取模板类型
    private fun getTemplateType(type: Long?): Int {
        return when (type) {
            1L -> TYPE_SINGLE_IMAGE
            2L -> TYPE_VIDEO
            else -> TYPE_SINGLE_IMAGE
        }
    }

    /**
     * Holds the list it is given and changes it in place through addData. Clicks are reported
     * through onModuleClick with the tapped module and its position.
     */
    class ModuleCollectionAdapter(
        private var moduleList: MutableList<SzkjModuleRespAPPVO>,
        private val onModuleClick: (SzkjModuleRespAPPVO, Int) -> Unit
    ) : RecyclerView.Adapter<ModuleCollectionAdapter.ModuleViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_template, parent, false)
            return ModuleViewHolder(view)
        }

        override fun onBindViewHolder(holder: ModuleViewHolder, position: Int) {
            val module = moduleList[position]
            holder.bind(module)
        }

        override fun getItemCount(): Int = moduleList.size

        /**
         * Appends in place and notifies only the new range; with 20 items and 20 new, it reports
         * an insertion starting at 20 with 20 items.
         */
        fun addData(newModuleList: List<SzkjModuleRespAPPVO>) {
            val startPosition = moduleList.size
            moduleList.addAll(newModuleList)
            notifyItemRangeInserted(startPosition, newModuleList.size)
        }

        inner class ModuleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            
            /**
             * Views are looked up on each bind, and both click listeners are set again each time,
             * so a recycled holder always acts on the module it currently shows.
             */
            fun bind(module: SzkjModuleRespAPPVO) {
                val ivCover = itemView.findViewById<ImageView>(R.id.iv_cover)
                val tvTitle = itemView.findViewById<TextView>(R.id.tv_title)
                val ivFavorite = itemView.findViewById<ImageView>(R.id.ivFavorite)
                
                // 加载封面图片
                if (!module.cover.isNullOrEmpty()) {
                    GlideUtil.load(itemView.context, module.cover, ivCover)
                } else {
                    ivCover.setImageResource(R.drawable.ic_avatar_default)
                }

                // 显示模块名称
                tvTitle.text = module.name ?: ""
                
                // 设置收藏状态
                updateFavoriteIcon(ivFavorite, module.isSelected())

                // 设置点击事件
                itemView.setOnClickListener {
                    // The position is read when tapped, not when bound; RecyclerView returns
                    // NO_POSITION (-1) while the holder has no settled position.
                    onModuleClick(module, adapterPosition)
                }
                
                // 设置收藏点击事件
                ivFavorite.setOnClickListener {
                    // The state is changed in the model and the icon before the request; the
                    // earlier state is kept here so an error callback can restore it, while
                    // success leaves the UI as it is.
                    val isCurrentlyFavorite = module.isSelected()
                    val newFavoriteState = !isCurrentlyFavorite
                    
                    // 更新UI
                    module.setSelect(if (newFavoriteState) 1L else 0L)
                    updateFavoriteIcon(ivFavorite, newFavoriteState)
                    
                    LogUtils.d("ModuleCollectionAdapter", "收藏状态改变: ${module.name}, 收藏: $newFavoriteState")
                    
                    // 调用API更新收藏状态
                    val repository = PublicRepository()
                    if (newFavoriteState) {
                        // A null module id is sent as 0.
                        repository.addFavorite(module.id ?: 0, object : BaseRepository.OnResponseListener<Int> {
                            override fun onSuccess(data: Int) {
                                LogUtils.d("ModuleCollectionAdapter", "添加收藏成功: $data")
                            }
                            
                            override fun onError(code: Int, errorMsg: String) {
                                LogUtils.e("ModuleCollectionAdapter", "添加收藏失败: code=$code, errorMsg=$errorMsg")
                                // 失败时恢复UI状态
                                module.setSelect(if (isCurrentlyFavorite) 1L else 0L)
                                updateFavoriteIcon(ivFavorite, module.isSelected())
                            }
                        })
                    } else {
                        repository.removeFavorite(module.id ?: 0, object : BaseRepository.OnResponseListener<Int> {
                            override fun onSuccess(data: Int) {
                                LogUtils.d("ModuleCollectionAdapter", "取消收藏成功: $data")
                            }
                            
                            override fun onError(code: Int, errorMsg: String) {
                                LogUtils.e("ModuleCollectionAdapter", "取消收藏失败: code=$code, errorMsg=$errorMsg")
                                // 失败时恢复UI状态
                                module.setSelect(if (isCurrentlyFavorite) 1L else 0L)
                                updateFavoriteIcon(ivFavorite, module.isSelected())
                            }
                        })
                    }
                }
            }
            
            /**
             * Shows the filled icon for a favorite and the outline icon otherwise; used for the
             * first display and for every toggle or rollback.
             */
            private fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
                if (isFavorite) {
                    imageView.setImageResource(R.mipmap.icon_collect)
                } else {
                    imageView.setImageResource(R.mipmap.icon_collect_un)
                }
            }
        }
    }
}
