/*
 * Shows a two-column grid of modules, filled in one of three ways chosen from the launching
 * intent. If loadMode is "moduleInfo", one module is fetched by id through PublicRepository and
 * its child modules are listed. Otherwise a serializable childModuleList from the intent is shown
 * as is, or, failing that, pages of 20 are fetched from CategoryDataManager using parentId and
 * categoryId. The fields isLoading, currentPage and hasMoreData are shared by initView, the
 * refresh and load-more listeners and the async callbacks, and keep requests from overlapping.
 * Tapping a module opens TemplateDetailActivity, and the favorite icon in each cell is toggled at
 * once and reverted if the server call fails.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityBannerCollectionBinding
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker

/**
 * Banner集合页面Activity
 */
class BannerCollectionActivity : BaseActivity<ActivityBannerCollectionBinding>() {

    /**
     * Keys for intent extras; initView also reads the literal keys "loadMode", "moduleId",
     * "moduleName" and "childModuleList".
     */
    companion object {
        const val EXTRA_PARENT_ID = "parentId"
        const val EXTRA_CATEGORY_ID = "categoryId"
        const val EXTRA_BANNER_LIST = "bannerList"
        const val EXTRA_SOURCE = "source"
    }
    
    var TAG="BannerCollection"
    
    /**
     * Every field from here through moduleName is filled once in initView; a missing extra leaves
     * 0L or an empty string, and a moduleId of 0 makes loadModuleInfoData stop early.
     */
    private var parentId: Long = 0L
    private var categoryId: Long = 0L
    private var bannerList: List<SzkjModuleBannerRespAPPVO> = emptyList()
    private var childModuleList: List<SzkjModuleRespAPPVO> = emptyList()
    private var source: String = ""
    private var loadMode: String = ""
    private var moduleId: Long = 0L
    private var moduleName: String = ""
    
    // 数据管理器
    private val categoryDataManager = CategoryDataManager()
    /**
     * Shared by loadModuleInfoData only; the favorite toggle in the adapter builds its own
     * repository per click.
     */
    private val publicRepository = PublicRepository()
    
    // 分页参数
    private var currentPage = 1
    /**
     * Set before any request and cleared in every success and error callback, so a second refresh
     * or load-more during a request is dropped.
     */
    private var isLoading = false
    /**
     * Cleared only when a page comes back empty, so a short final page still allows one more
     * request, which returns nothing and then stops paging.
     */
    private var hasMoreData = true
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityBannerCollectionBinding {
        return ActivityBannerCollectionBinding.inflate(inflater)
    }
    
    /**
     * Any exception from the base onCreate is logged and swallowed, so the activity keeps running
     * instead of crashing.
     */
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
     * The branches pick a data source in a fixed order: "moduleInfo" mode first, then a non-empty
     * childModuleList, then the paged API. setupRecyclerView runs before any load so that the
     * layout manager and listeners exist when data arrives.
     */
    override fun initView() {
        try {
            LogUtils.d(TAG, "=== initView 开始 ===")
            super.initView()
            
            // 获取传递的数据
            source = intent.getStringExtra(EXTRA_SOURCE) ?: ""
            loadMode = intent.getStringExtra("loadMode") ?: ""
            moduleId = intent.getLongExtra("moduleId", 0L)
            moduleName = intent.getStringExtra("moduleName") ?: ""
            parentId = intent.getLongExtra(EXTRA_PARENT_ID, 0L)
            categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0L)
            
            LogUtils.d(TAG, "初始化数据: source=$source, loadMode=$loadMode, moduleId=$moduleId, moduleName=$moduleName, parentId=$parentId, categoryId=$categoryId")
            
            // 兼容旧的数据传递方式
            bannerList = intent.getParcelableArrayListExtra<SzkjModuleBannerRespAPPVO>(EXTRA_BANNER_LIST)?.toList() ?: emptyList()
            
            // 对于childModuleList，需要特殊处理
            val childModuleListObj = intent.getSerializableExtra("childModuleList")
            if (childModuleListObj != null) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val moduleList = childModuleListObj as? java.util.ArrayList<SzkjModuleRespAPPVO>
                    childModuleList = moduleList?.toList() ?: emptyList()
                } catch (e: Exception) {
                    LogUtils.e(TAG, "获取childModuleList异常: ${e.message}")
                    childModuleList = emptyList()
                }
            }
            
            LogUtils.d(TAG, "兼容数据: bannerList.size=${bannerList.size}, childModuleList.size=${childModuleList.size}")
            
            // 设置标题
            binding.toolbar.setNavigationOnClickListener { finish() }
            if (loadMode == "moduleInfo") {
                binding.tvTitle.text = moduleName.ifEmpty { "" }
            } else {
                binding.tvTitle.text = "集合"
            }
            
            // 设置RecyclerView
            setupRecyclerView()
            
            // 根据加载模式加载数据
            if (loadMode == "moduleInfo") {
                // 使用getModuleInfo方式加载数据
                LogUtils.d(TAG, "使用getModuleInfo方式加载数据")
                // The spinner is shown before the request because loadModuleInfoData turns it off
                // on every exit except the isLoading early return.
                binding.recyclerView.setRefreshing(true)
                loadModuleInfoData()
            } else if (childModuleList.isNotEmpty()) {
                // 向后兼容：如果有传入的childModuleList数据，直接使用
                LogUtils.d(TAG, "使用传入的childModuleList数据")
                setupModuleAdapter(childModuleList)
            } else {
                // 向后兼容：使用原有的API方式加载数据
                LogUtils.d(TAG, "使用原有API方式加载数据")
                loadBannerCollectionData(true)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "initView 异常: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 加载模块信息数据（使用getModuleInfo接口）
     */
    private fun loadModuleInfoData() {
        // Fetches one module and shows its moduleList. It returns without a request when moduleId
        // is 0 or negative, the default when the extra is missing, and also when a request is
        // already running.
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
        
        publicRepository.getModuleInfo(moduleId, object : BaseRepository.OnResponseListener<com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO> {
            override fun onSuccess(data: com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO?) {
                LogUtils.d(TAG, "=== getModuleInfo 成功回调 ===")
                // isLoading is cleared before any UI work so a later manual refresh can still run
                // even if the result is unusable.
                isLoading = false
                binding.recyclerView.setRefreshing(false)
                LogUtils.d(TAG, "设置isLoading = false, 关闭刷新状态")
                
                if (data != null) {
                    LogUtils.d(TAG, "getModuleInfo成功，模块名称: ${data.name}")
                    
                    val moduleList = data.moduleList ?: emptyList()
                    LogUtils.d(TAG, "模块包含的子模块数量: ${moduleList.size}")
                    
                    // An empty child list keeps whatever adapter is already attached; only the
                    // spinner is stopped.
                    if (moduleList.isNotEmpty()) {
                        moduleList.take(3).forEachIndexed { index, module ->
                            LogUtils.d(TAG, "子模块[$index]: name='${module.name}', id=${module.id}")
                        }
                        setupModuleAdapter(moduleList)
                    } else {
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
                // On failure the current list stays on screen; only the loading flag and spinner
                // are reset.
                isLoading = false
                binding.recyclerView.setRefreshing(false)
                LogUtils.d(TAG, "设置isLoading = false, 关闭刷新状态")
            }
        })
    }
    
    /**
     * 设置模块适配器（使用getModuleInfo返回的数据）
     */
    private fun setupModuleAdapter(moduleList: List<com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO>) {
        // Replaces the adapter outright instead of updating it; the list is copied into a mutable
        // list because the adapter's addData mutates its list. Load-more is turned off because
        // this path always shows the complete list.
        try {
            LogUtils.d(TAG, "设置模块适配器，数据数量: ${moduleList.size}")
            
            // 打印第一个模块的信息
            if (moduleList.isNotEmpty()) {
                val firstModule = moduleList[0]
                LogUtils.d(TAG, "第一个模块信息: id=${firstModule.id}, name=${firstModule.name}, cover=${firstModule.cover}")
            }
            
            val adapter = ModuleCollectionAdapter(moduleList.toMutableList()) { module, position ->
                LogUtils.d(TAG, "点击模板: ${module.name}, position: $position")
                handleModuleClick(module, position)
            }
            
            LogUtils.d(TAG, "ModuleCollectionAdapter 创建成功")
            
            binding.recyclerView.adapter = adapter
            LogUtils.d(TAG, "RecyclerView adapter 设置成功")
            
            binding.recyclerView.setRefreshing(false)
            LogUtils.d(TAG, "刷新状态关闭")
            
            binding.recyclerView.setLoadMoreEnabled(false)
            LogUtils.d(TAG, "加载更多功能禁用")
            
            LogUtils.d(TAG, "setupModuleAdapter 完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "setupModuleAdapter 异常: ${e.message}")
            e.printStackTrace()
            binding.recyclerView.setRefreshing(false)
        }
    }
    
    private fun setupRecyclerView() {
        // Two items per row for every data source.
        val gridLayoutManager = androidx.recyclerview.widget.GridLayoutManager(this, 2)
        binding.recyclerView.layoutManager = gridLayoutManager
        
        // 创建适配器
        if (bannerList.isNotEmpty()) {
            val adapter = BannerCollectionAdapter(bannerList) { banner, position ->
                // 处理Banner点击事件
                LogUtils.d(TAG, "点击Banner: ${banner.name}, position: $position")
                handleBannerClick(banner, position)
            }
            binding.recyclerView.adapter = adapter
        }
        
        // 下拉刷新
        binding.recyclerView.setOnRefreshListener {
            // The branches mirror the data-source order in initView, so a pull-to-refresh reloads
            // from the same source the screen was opened with.
            LogUtils.d(TAG, "用户手动下拉刷新，loadMode: $loadMode")
            
            if (loadMode == "moduleInfo") {
                // 使用getModuleInfo模式的刷新
                if (!isLoading) {
                    LogUtils.d(TAG, "执行手动刷新")
                    loadModuleInfoData()
                } else {
                    LogUtils.d(TAG, "正在加载中，忽略手动刷新")
                    // The spinner must be stopped here because loadModuleInfoData returns while
                    // loading without touching it.
                    binding.recyclerView.setRefreshing(false)
                }
            } else if (childModuleList.isNotEmpty()) {
                // 如果有传入的childModuleList数据，刷新时重新设置适配器
                setupModuleAdapter(childModuleList)
            } else {
                // 使用原有API方式的刷新
                if (isLoading) {
                    binding.recyclerView.setRefreshing(false)
                } else {
                    // Paging is reset before reloading. The call passes isRefresh false, but with
                    // currentPage at 1 onSuccess still takes the replace branch instead of
                    // appending.
                    currentPage = 1
                    hasMoreData = true
                    loadBannerCollectionData()
                }
            }
        }
        
        // 加载更多
        binding.recyclerView.setOnLoadMoreListener {
            // In the two non-paged modes, load-more only ends the indicator so the list does not
            // wait on a request that never comes.
            if (loadMode == "moduleInfo") {
                // getModuleInfo模式不需要加载更多，直接完成
                binding.recyclerView.setRefreshing(false)
                binding.recyclerView.loadMoreComplete()
            } else if (childModuleList.isNotEmpty()) {
                // 如果有传入的childModuleList数据，不需要加载更多
                binding.recyclerView.setRefreshing(false)
                binding.recyclerView.loadMoreComplete()
            } else {
                if (hasMoreData && !isLoading) {
                    // loadMoreData checks the same two conditions again before changing the page
                    // number.
                    loadMoreData()
                } else {
                    binding.recyclerView.setRefreshing(false)
                    binding.recyclerView.loadMoreComplete()
                }
            }
        }
        
        LogUtils.d(TAG, "setupRecyclerView 完成")
    }
    
    /**
     * 加载Banner集合数据
     */
    private fun loadBannerCollectionData(isRefresh: Boolean = false) {
        // Uses the current currentPage with a fixed page size of 20. A call made while another is
        // running is dropped, so the caller must set currentPage before calling.
        if (isLoading) return
        
        isLoading = true
        
        // 直接使用传入的parentId和categoryId
        LogUtils.d(TAG, "开始加载Banner集合数据，parentId: $parentId, categoryId: $categoryId, page: $currentPage")
        
        categoryDataManager.getModuleList(
            parentId,
            categoryId,
            currentPage,
            20,
            object : CategoryDataManager.ModuleListCallback {
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d(TAG, "Banner集合数据获取成功，数量: ${moduleList.size}")
                    
                    isLoading = false
                    binding.recyclerView.setRefreshing(false)
                    binding.recyclerView.loadMoreComplete()
                    
                    if (moduleList.isEmpty()) {
                        hasMoreData = false
                    }
                    
                    // Appends only for later pages. For example, after loadMoreData raises
                    // currentPage to 2, a result of 20 items is added after the existing rows. If
                    // the attached adapter is not a ModuleCollectionAdapter, the as? cast gives
                    // null and the page is dropped.
                    if (!isRefresh && currentPage != 1) {
                        // 加载更多，追加数据
                        val currentAdapter = binding.recyclerView.adapter as? ModuleCollectionAdapter
                        currentAdapter?.addData(moduleList)
                    } else {
                        // 重新加载，更新适配器
                        if (moduleList.isEmpty()) {
                            // An empty first page shows the empty view and hides the list; a
                            // non-empty page swaps them back.
                            binding.emptyView.visibility = android.view.View.VISIBLE
                            binding.recyclerView.visibility = android.view.View.GONE
                        } else {
                            binding.emptyView.visibility = android.view.View.GONE
                            binding.recyclerView.visibility = android.view.View.VISIBLE
                            
                            val adapter = ModuleCollectionAdapter(moduleList.toMutableList()) { module, position ->
                                LogUtils.d(TAG, "点击模板: ${module.name}, position: $position")
                                handleModuleClick(module, position)
                            }
                            binding.recyclerView.adapter = adapter
                        }
                    }
                }
                
                // On a failed next page, currentPage is rolled back so the same page is requested
                // again.
                override fun onError(errorMsg: String) {
                    LogUtils.e(TAG, "Banner集合数据获取失败: $errorMsg")
                    isLoading = false
                    if (!isRefresh && currentPage > 1) {
                        // Example: a failed request for page 3 sets currentPage back to 2, so the
                        // next load-more increments it to 3 again.
                        currentPage--
                    }
                    binding.recyclerView.setRefreshing(false)
                    binding.recyclerView.loadMoreComplete()
                }
            }
        )
    }
    
    /**
     * The page number is raised before the request, and the error callback in
     * loadBannerCollectionData undoes it.
     */
    private fun loadMoreData() {
        if (hasMoreData && !isLoading) {
            currentPage++
            loadBannerCollectionData()
        }
    }

    private fun handleBannerClick(banner: SzkjModuleBannerRespAPPVO, position: Int) {
        // The click is reported as a photo event when source contains "Photo" in any letter case,
        // and as a video event otherwise. A null banner type is treated as 0 and falls into the
        // else branch.
        LogUtils.d(TAG, "处理Banner点击: ${banner.name}, type: ${banner.type}, relationParam: ${banner.relationParam}")
        
        // 统计Banner点击
        if (source.contains("Photo", true)) {
            UmengEventTracker.trackPhotoClick(this, "banner", bannerId = banner.id?.toString())
        } else {
            UmengEventTracker.trackVideoClick(this, "banner", bannerId = banner.id?.toString())
        }
        
        // 根据Banner类型处理点击事件
        val type = banner.type ?: 0
        val relationParam = banner.relationParam
        
        when (type) {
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
    
    /**
     * Logs the module, reports a photo or video click with the same source rule as banner clicks,
     * then opens TemplateDetailActivity. A null id is passed as an empty string and a null name as
     * an empty title.
     */
    private fun handleModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(TAG, "=== 模板点击详细信息 ===")
        LogUtils.d(TAG, "模板名称: ${module.name}")
        LogUtils.d(TAG, "模板ID: ${module.id}")
        LogUtils.d(TAG, "模板位置: $position")
        LogUtils.d(TAG, "来源: BannerCollectionActivity, source=$source")
        LogUtils.d(TAG, "模板积分: ${module.points}")
        LogUtils.d(TAG, "模板玩法类型: ${module.playTypeDescription}")
        LogUtils.d(TAG, "模板是否免费: ${module.isFree()}")
        LogUtils.d(TAG, "模板制作时长: ${module.makeTime}秒")
        LogUtils.d(TAG, "模板是否已收藏: ${module.isSelected()}")
        LogUtils.d(TAG, "模板描述: ${module.describe}")
        LogUtils.d(TAG, "模板封面: ${module.cover}")
        LogUtils.d(TAG, "=== 模板点击详细信息结束 ===")
        
        // 统计模板点击
        if (source.contains("Photo", true)) {
            UmengEventTracker.trackPhotoClick(this, "module", moduleId = module.id?.toString())
        } else {
            UmengEventTracker.trackVideoClick(this, "module", moduleId = module.id?.toString())
        }
        
        // 跳转到模板详情页面
        val intent = Intent(this, TemplateDetailActivity::class.java)
        intent.putExtra("template_type", getTemplateType(module.type))
        intent.putExtra("template_id", module.id?.toString() ?: "")
        intent.putExtra("template_title", module.name ?: "")
        startActivity(intent)
    }
    
    /**
     * Maps the module type to a detail-screen type: 2 gives TYPE_VIDEO, while 1, null and every
     * other value give TYPE_SINGLE_IMAGE.
     */
    private fun getTemplateType(type: Long?): Int {
        return when (type) {
            1L -> TYPE_SINGLE_IMAGE
            2L -> TYPE_VIDEO
            else -> TYPE_SINGLE_IMAGE
        }
    }
    
    /**
     * 模板集合适配器
     */
    class ModuleCollectionAdapter(
        private var moduleList: MutableList<SzkjModuleRespAPPVO>,
        private val onModuleClick: (SzkjModuleRespAPPVO, Int) -> Unit
    ) : RecyclerView.Adapter<ModuleCollectionAdapter.ModuleViewHolder>() {
        
        /**
         * The adapter owns a mutable module list that addData grows in place; each cell inflates
         * item_template and reports clicks through onModuleClick with the module and its current
         * adapter position.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(com.zalberio.nfghddfg.R.layout.item_template, parent, false)
            return ModuleViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ModuleViewHolder, position: Int) {
            val module = moduleList[position]
            holder.bind(module)
        }
        
        override fun getItemCount(): Int = moduleList.size
        
        /**
         * Notifies only the new range so existing cells are not rebound; for example, 20 existing
         * rows plus 20 new ones gives notifyItemRangeInserted(20, 20).
         */
        fun addData(newModuleList: List<SzkjModuleRespAPPVO>) {
            val startPosition = moduleList.size
            moduleList.addAll(newModuleList)
            notifyItemRangeInserted(startPosition, newModuleList.size)
        }
        
        inner class ModuleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            
            /**
             * The views are looked up on every bind, and both click listeners are set again each
             * time so they capture the module now shown, since holders are reused for different
             * rows.
             */
            fun bind(module: SzkjModuleRespAPPVO) {
                val ivCover = itemView.findViewById<android.widget.ImageView>(com.zalberio.nfghddfg.R.id.iv_cover)
                val tvTitle = itemView.findViewById<android.widget.TextView>(com.zalberio.nfghddfg.R.id.tv_title)
                val ivFavorite = itemView.findViewById<android.widget.ImageView>(com.zalberio.nfghddfg.R.id.ivFavorite)
                
                // 加载模板封面
                if (module.cover.isNullOrEmpty()) {
                    // A null or empty cover shows the default placeholder; without it, a recycled
                    // cell could keep the previous row's image.
                    ivCover.setImageResource(com.zalberio.nfghddfg.R.drawable.ic_avatar_default)
                } else {
                    GlideUtil.load(itemView.context, module.cover, ivCover)
                }
                
                // 设置模板名称
                tvTitle.text = module.name ?: ""
                
                // 设置收藏状态
                updateFavoriteIcon(ivFavorite, module.isSelected())
                
                // 设置点击事件
                itemView.setOnClickListener {
                    // The position is read at click time rather than at bind time, so it reflects
                    // moves since binding; RecyclerView reports NO_POSITION (-1) for a holder that
                    // is no longer bound.
                    onModuleClick(module, adapterPosition)
                }
                
                // 设置收藏点击事件
                ivFavorite.setOnClickListener {
                    // The favorite state is flipped optimistically before the server call:
                    // isSelect becomes 1L when favorited and 0L when not, and the icon is updated
                    // at once. The model object is changed in place, so a rebind of this row shows
                    // the new state.
                    val newSelectedState = !module.isSelected()
                    module.isSelect = if (newSelectedState) 1L else 0L
                    updateFavoriteIcon(ivFavorite, newSelectedState)
                    LogUtils.d("ModuleCollectionAdapter", "收藏状态改变: ${module.name}, 收藏: $newSelectedState")
                    
                    // 调用收藏API
                    val publicRepository = PublicRepository()
                    if (newSelectedState) {
                        // 添加收藏
                        publicRepository.addFavorite(module.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                            override fun onSuccess(data: Int) {
                                LogUtils.d("ModuleCollectionAdapter", "添加收藏成功: $data")
                            }
                            override fun onError(code: Int, errorMsg: String) {
                                LogUtils.e("ModuleCollectionAdapter", "添加收藏失败: code=$code, errorMsg=$errorMsg")
                                // 恢复原状态
                                module.isSelect = if (!newSelectedState) 1L else 0L
                                updateFavoriteIcon(ivFavorite, module.isSelected())
                            }
                        })
                    } else {
                        // 取消收藏
                        publicRepository.removeFavorite(module.id ?: 0L, object : BaseRepository.OnResponseListener<Int> {
                            override fun onSuccess(data: Int) {
                                LogUtils.d("ModuleCollectionAdapter", "取消收藏成功: $data")
                            }
                            override fun onError(code: Int, errorMsg: String) {
                                LogUtils.e("ModuleCollectionAdapter", "取消收藏失败: code=$code, errorMsg=$errorMsg")
                                // 恢复原状态
                                module.isSelect = if (!newSelectedState) 1L else 0L
                                updateFavoriteIcon(ivFavorite, module.isSelected())
                            }
                        })
                    }
                }
            }
            
            /**
             * Picks the filled icon for a favorited module and the outline icon otherwise; both
             * bind and the favorite callbacks use it so the icon always matches isSelect.
             */
            private fun updateFavoriteIcon(imageView: android.widget.ImageView, isFavorite: Boolean) {
                if (isFavorite) {
                    imageView.setImageResource(com.zalberio.nfghddfg.R.mipmap.icon_collect)
                } else {
                    imageView.setImageResource(com.zalberio.nfghddfg.R.mipmap.icon_collect_un)
                }
            }
        }
    }
}
