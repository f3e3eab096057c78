/*
 * Shows a gallery banner of play templates and sends taps on it to detail screens. initView sets
 * up the shared galleryBanner, then asks CategoryDataManager for template data. The success
 * callback stores moduleList and installs a QZBannerModuleAdapter, whose clicks pass through
 * handleModuleBannerClick to navigateToTemplateDetail. A second path, loadBannerData, fetches
 * banners, keeps the place-1 items as bannerDataList and installs an image adapter on the same
 * galleryBanner, so whichever setup runs last owns the view. Navigation picks
 * BannerCollectionActivity, TemplateDetailVestActivity or TemplateDetailActivity from module
 * fields and PayPopManager's view type.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.FragmentPlayBinding
import com.zalberio.nfghddfg.model.BannerModuleData
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.adapter.QZBannerModuleAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ModuleDataManager
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator

/**
 * Every view access goes through binding?., so a callback that arrives after the view is gone
 * leaves the UI alone instead of throwing; the requireContext() calls, by contrast, need the
 * fragment to be attached.
 */
class BMWPlayFragment : BaseFragment<FragmentPlayBinding>() {
    
    // 模块数据管理器
    private val moduleDataManager = ModuleDataManager.getInstance()
    /**
     * One instance serves both requests made here: the banner list with id 0 and the template data
     * with id 2.
     */
    private val categoryDataManager = CategoryDataManager()
    private val publicRepository = PublicRepository()
    
    // 当前显示的数据列表
    var bannerDataList: List<BannerModuleData> = emptyList()

    /**
     * Only the template success callback fills this; while it is empty, setupModuleBanner returns
     * without touching the banner.
     */
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    
    companion object {
        private const val TAG = "PlayFragment"
    }
    
    /**
     * attachToParent is false because the fragment framework adds the returned root to container
     * itself.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPlayBinding {
        return FragmentPlayBinding.inflate(inflater, container, false)
    }
    
    /**
     * setupBanner must run first so the gallery effect, corners and indicator are already in place
     * when the template callback sets an adapter and calls start().
     */
    override fun initView() {
        // 初始化Banner
        setupBanner()
        
        // 加载模块数据
        loadModuleData()
    }
    
    /**
     * 设置Banner
     */
    private fun setupBanner() {
        binding?.galleryBanner?.apply {
            // 设置是否自动轮播
            isAutoLoop(false)
            // 设置Gallery效果，露出两边各24dp，间距10dp，中间图缩放88%
            setBannerGalleryEffect(24, 10, 0.88f)
            setBannerRound(10f)
            // 设置指示器
            setIndicator(CircleIndicator(requireContext()))
        }
    }
    
    /**
     * 加载Banner数据
     */
    private fun loadBannerData() {
        LogUtils.d(TAG, "开始加载Banner数据")
        // The loading state just hides the banner until one of the callbacks below decides its
        // visibility.
        showLoadingState()
        
        // 使用CategoryDataManager统一获取Banner数据
        categoryDataManager.getBannerList(0L, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d(TAG, "Banner数据获取成功，数量: ${bannerList.size}")
                
                // place 1 marks header banners and place 2 marks gold-slot entries; only the
                // header group is displayed, while the gold-slot group is only counted in the log.
                val headerBanners = bannerList.filter { it.place == 1 }
                val goldSlotBanners = bannerList.filter { it.place == 2 }
                
                LogUtils.d(TAG, "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${goldSlotBanners.size}")
                
                // 设置头部Banner
                if (headerBanners.isNotEmpty()) {
                    // Mapping example: an item with id null, name "a.png", remark null, content
                    // "Sale", url null and icon "i.png" becomes id 0, cover "a.png", name "Sale"
                    // and url "i.png"; cover is the string the image adapter loads.
                    binding?.galleryBanner?.visibility = View.VISIBLE
                    // 将接口数据转换为BannerModuleData
                    bannerDataList = headerBanners.map { appvo ->
                        BannerModuleData(
                            id = appvo.id ?: 0L,
                            cover = appvo.name ?: "",
                            name = appvo.remark ?: appvo.content ?: "",
                            url = appvo.url ?: appvo.icon ?: "",
                            type = 0L, describe = ""
                        )
                    }
                    // This puts an image adapter on galleryBanner and replaces any template
                    // adapter set there earlier.
                    setupBannerWithTitle()
                } else {
                    binding?.galleryBanner?.visibility = View.GONE
                }
                
                hideLoadingState()
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "Banner数据获取失败: $errorMsg")
                // hideLoadingState makes the banner visible, so the GONE on the next line has to
                // come after it for the area to end up hidden.
                hideLoadingState()
                // 失败时隐藏Banner区域
                binding?.galleryBanner?.visibility = View.GONE
            }
        })
    }
    
    /**
     * 加载模板数据
     */
    private fun loadModuleData() {
        LogUtils.d(TAG, "开始加载模板数据")

        // 使用CategoryDataManager统一获取模板数据
        categoryDataManager.getTemplateData(2L, object : CategoryDataManager.TemplateDataCallback {
            override fun onSuccess(
                tabList: List<SzkjModuleCategoryRespAPPVO>,
                categoryList: List<SzkjModuleCategoryRespAPPVO>,
                moduleList: List<SzkjModuleRespAPPVO>
            ) {
                LogUtils.d(TAG, "模板数据获取成功，数量: ${moduleList.size}")
                // The qualifier is required because the callback parameter moduleList shadows the
                // field, and the bare name would refer to the parameter.
                this@BMWPlayFragment.moduleList = moduleList
                
                // 设置模板Banner
                setupModuleBanner()
                
                // 打印模块信息
                moduleList.forEach { module ->
                    LogUtils.d(TAG, "模板: ${module.name}, 描述: ${module.describe}")
                }
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "模板数据获取失败: $errorMsg")
            }
        })

    }

    /**
     * 设置带标题的Banner
     */
    private fun setupBannerWithTitle() {
        val titles = bannerDataList.map { it.cover }
        // The pages are the cover strings of bannerDataList in list order, so a page's position is
        // also its index in bannerDataList and the tap handler uses it to fetch the full item.
        val adapter = object : BannerImageAdapter<String>(titles) {
            override fun onBindView(holder: BannerImageHolder, data: String, position: Int, size: Int) {
                // 加载图片
                GlideUtil.load(holder.imageView.context, data, holder.imageView)
                // 设置点击事件
                holder.imageView.setOnClickListener {
                    handleBannerClick(bannerDataList[position], position)
                }
            }
        }
        binding?.galleryBanner?.setAdapter(adapter)
        binding?.galleryBanner?.start()
    }
    
    /**
     * 设置模块Banner
     */
    private fun setupModuleBanner() {
        // With no templates, the banner keeps whatever adapter it already had instead of getting
        // an empty one.
        if (moduleList.isEmpty()) {
            LogUtils.w(TAG, "Banner模块数据为空，跳过设置")
            return
        }
        
        LogUtils.d(TAG, "设置模块Banner，数据数量: ${moduleList.size}")
        
        // The adapter calls this lambda with the tapped module and its page index.
        val adapter = QZBannerModuleAdapter(moduleList) { item, position ->
            handleModuleBannerClick(item, position)
        }
        
        binding?.galleryBanner?.setAdapter(adapter)
        binding?.galleryBanner?.start()
        
        LogUtils.d(TAG, "模块Banner设置完成")
    }
    
    /**
     * 处理Banner点击事件
     */
    private fun handleBannerClick(data: BannerModuleData, position: Int) {
        // Header banner taps end here: the module info is fetched by the banner's id and the
        // result is only logged.
        LogUtils.d(TAG, "点击Banner: ${data.name}, position: $position")
        
        // 获取模板详情
        moduleDataManager.getModuleInfo(data.id, object : ModuleDataManager.ModuleInfoCallback {
            override fun onSuccess(moduleData: BannerModuleData) {
                LogUtils.d(TAG, "获取模板详情成功: ${moduleData.name}")
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "获取模板详情失败: $errorMsg")
            }
        })

    }
    
    /**
     * 处理模块Banner点击事件
     */
    private fun handleModuleBannerClick(item: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d(TAG, "点击模块Banner: ${item.name}, position: $position")
        LogUtils.d(TAG, "模板ID: ${item.id}")
        LogUtils.d(TAG, "玩法类型: ${item.playType}")

        // 埋点：More按钮点击
        val moduleId = item.id?.toString() ?: ""
        // A null module id is sent as an empty string, and the event is tagged "result".
        UmengEventTracker.trackMoreClick(requireContext(), "result", moduleId)

        // 跳转到模板详情
        navigateToTemplateDetail(item)

    }
    
    /**
     * 跳转到模板详情页面
     */
    private fun navigateToTemplateDetail(module: SzkjModuleRespAPPVO) {
        LogUtils.d("QQPlayFragment", "跳转到模板详情页面")

        // 检查是否处于审核模式
        val isReviewMode = PayPopManager.getInstance().getViewType() == 0
        // Review mode means a view type of 0; in that mode the vest detail activity is chosen
        // below.
        LogUtils.d("QQPlayFragment", "是否审核模式: $isReviewMode")

        // 根据审核模式选择跳转页面
        val targetActivityClass = if (isReviewMode) {
            TemplateDetailVestActivity::class.java
        } else {
            TemplateDetailActivity::class.java
        }

        // 记录模块详细信息
        val moduleId = module.id
        val moduleName = module.name
        val makeType = module.makeType
        LogUtils.d("QQQQPlayFragment", "模块详细信息 - id: $moduleId, name: $moduleName, makeType: $makeType")

        // 检查是否需要跳转到BannerCollectionActivity（直接不调用接口）
        if (module.makeType == 0L && module.moduleType == 2L) {
            // makeType 0 together with moduleType 2 opens BannerCollectionActivity and skips
            // targetActivityClass. makeType 0 with moduleType 1, for example, falls through to the
            // detail activity.
            LogUtils.d(
                "QQQQPlayFragment",
                "makeType=0且moduleType=2，跳转到BannerCollectionActivity"
            )

            // 记录将使用的接口
            val moduleId = module.id
            val moduleType = module.moduleType
            LogUtils.d("QQQQPlayFragment", "module.id: $moduleId, moduleType: $moduleType")
            LogUtils.d("QQQQPlayFragment", "将使用getModuleInfo接口获取模块详情")

            val intent = Intent(requireContext(), BannerCollectionActivity::class.java)
            // A null id is passed as 0L; loadMode "moduleInfo" and moduleName go to the collection
            // screen along with the source tag.
            intent.putExtra("moduleId", module.id ?: 0L)
            intent.putExtra("source", "QQQQPlayFragment")  // 传递来源标识
            intent.putExtra("loadMode", "moduleInfo")  // 直接获取模块总信息
            intent.putExtra("moduleName", module.name ?: "")  // 传递模块名称

            LogUtils.d("QQQQPlayFragment", "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(intent)
            LogUtils.d("QQQQPlayFragment", "BannerCollectionActivity启动完成")

            // Returning here keeps the photo-click event and the second startActivity below from
            // also running.
            return
        }

        // 其他情况正常跳转到TemplateDetailActivity
        LogUtils.d("QQQQPlayFragment", "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")

        // Unlike the More-click event, this passes the id string as-is, which is null when
        // module.id is null.
        UmengEventTracker.trackPhotoClick(requireContext(), "module", module.id?.toString())
        val intent = Intent(requireContext(), targetActivityClass)
        // The detail screens get the id as a String under "template_id", with a null id becoming
        // ""; the collection branch sends a Long under "moduleId".
        intent.putExtra("template_id", module.id?.toString() ?: "")
        intent.putExtra("template_title", module.name ?: "")
        intent.putExtra("source", "QQQQPlayFragment")

        startActivity(intent)
    }
    
    /**
     * 显示加载状态
     */
    private fun showLoadingState() {
        // The loading state has no indicator of its own; it only hides the banner.
        binding?.galleryBanner?.visibility = View.GONE
        LogUtils.d("PlayFragment", "显示加载状态")
    }

    /**
     * 隐藏加载状态
     */
    private fun hideLoadingState() {
        // This sets the banner visible whether or not data arrived, so a caller that wants it
        // hidden has to set GONE after this call.
        binding?.galleryBanner?.visibility = View.VISIBLE
        LogUtils.d("PlayFragment", "隐藏加载状态")
    }
}
