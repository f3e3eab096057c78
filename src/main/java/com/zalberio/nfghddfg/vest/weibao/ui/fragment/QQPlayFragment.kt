/*
 * Shows a gallery-style carousel and opens a detail or collection screen when an item is tapped.
 * When the view is created, the carousel is styled first, and then module data for category 2 is
 * requested from CategoryDataManager. On success the list is stored in moduleList and wrapped in
 * QZBannerModuleAdapter. A tap goes through handleModuleBannerClick, which records an analytics
 * event, then navigateToTemplateDetail, which picks the target screen from makeType and moduleType
 * and, for detail screens, from PayPopManager's viewType. loadBannerData and setupBannerWithTitle
 * fill the same carousel from header banners, so whichever adapter is assigned last is the one
 * shown.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalberio.nfghddfg.databinding.FragmentPlayWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.model.BannerModuleData
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZBannerModuleAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ModuleDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator

/**
 * QQ玩法页面Fragment
 * 展示多个模块的Banner轮播，并支持点击跳转
 */
class QQPlayFragment : BaseFragment<FragmentPlayWeibaoBinding>() {

    /**
     * Obtained through getInstance, so this fragment uses a shared ModuleDataManager; within this
     * class only handleBannerClick calls it.
     */
    private val moduleDataManager = ModuleDataManager.getInstance()
    /**
     * Created per fragment; it serves both the banner list request and the template data request.
     */
    private val categoryDataManager = CategoryDataManager()
    private val publicRepository = PublicRepository()

    // 数据
    private var bannerDataList: List<BannerModuleData> = emptyList()
    /**
     * Replaced as a whole on each successful template load; the module adapter receives this list,
     * so click positions index into it.
     */
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentPlayWeibaoBinding {
        return FragmentPlayWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * Order matters: the carousel is styled before any adapter arrives from the asynchronous
     * template load.
     */
    override fun initView() {
        setupBanner()
        loadModuleData()
    }

    /**
     * 设置Banner
     */
    private fun setupBanner() {
        // Automatic paging is off, so pages change only when the user swipes; the gallery effect
        // leaves neighbouring pages visible at the sides at 0.88 scale, and corners are rounded to
        // 10.
        binding?.galleryBanner?.apply {
            isAutoLoop(false)
            setBannerGalleryEffect(24, 10, 0.88f)
            setBannerRound(10f)
            setIndicator(CircleIndicator(requireContext()))
        }
    }

    /**
     * 加载Banner数据
     */
    private fun loadBannerData() {
        // Requests banners for id 0 and keeps only place 1 entries for the carousel; place 2
        // entries are counted in the log and not used further.
        LogUtils.d("PlayFragment", "开始加载Banner数据")

        // 显示加载状态
        showLoadingState()

        // 获取Banner数据
        categoryDataManager.getBannerList(0L, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                LogUtils.d("PlayFragment", "Banner数据获取成功，数量: ${bannerList.size}")

                // 分离头部Banner(place==1)和金刚位Banner(place==2)
                val headerBanners = bannerList.filter { it.place == 1 }
                val kingkongBanners = bannerList.filter { it.place == 2 }

                LogUtils.d("PlayFragment", "头部Banner数量: ${headerBanners.size}, 金刚位数量: ${kingkongBanners.size}")

                // 设置头部Banner数据
                if (headerBanners.isNotEmpty()) {
                    binding?.galleryBanner?.visibility = View.VISIBLE

                    // Fallbacks: a null id becomes 0; describe takes remark, then content, then
                    // ""; cover takes url, then icon, then "".
                    bannerDataList = headerBanners.map { banner ->
                        BannerModuleData(
                            id = banner.id ?: 0L,
                            name = banner.name ?: "",
                            describe = banner.remark ?: banner.content ?: "",
                            cover = banner.url ?: banner.icon ?: ""
                        )
                    }

                    // 设置Banner适配器和点击监听
                    setupBannerWithTitle()
                } else {
                    // 如果头部Banner没有数据，隐藏Banner
                    binding?.galleryBanner?.visibility = View.GONE
                }

                hideLoadingState()
            }

            // On failure the carousel is hidden after hideLoadingState runs, so the last
            // visibility write is GONE.
            override fun onError(errorMsg: String) {
                LogUtils.e("PlayFragment", "Banner数据获取失败: $errorMsg")
                hideLoadingState()

                // 隐藏头部Banner
                binding?.galleryBanner?.visibility = View.GONE
            }
        })
    }

    /**
     * 加载模块数据
     */
    private fun loadModuleData() {
        LogUtils.d("PlayFragment", "开始加载模板数据")

        // 使用CategoryDataManager获取模块数据
        categoryDataManager.getTemplateData(2L, object : CategoryDataManager.TemplateDataCallback {
            // tabList and categoryList are ignored here; only the module list drives the carousel.
            override fun onSuccess(
                tabList: List<SzkjModuleCategoryRespAPPVO>,
                categoryList: List<SzkjModuleCategoryRespAPPVO>,
                moduleList: List<SzkjModuleRespAPPVO>
            ) {
                // The list is stored in the field before setupModuleBanner runs, because that
                // method reads the field rather than this parameter.
                LogUtils.d("PlayFragment", "模板数据获取成功，数量: ${moduleList.size}")

                // 保存模块数据
                this@QQPlayFragment.moduleList = moduleList

                // 设置模块Banner适配器和点击监听
                setupModuleBanner()

                // 打印模块信息用于调试
                moduleList.forEach { module ->
                    LogUtils.d("PlayFragment", "模板: ${module.name}, 描述: ${module.describe}")
                }
            }

            // A failure only logs, leaving moduleList and the carousel adapter as they were.
            override fun onError(errorMsg: String) {
                LogUtils.e("PlayFragment", "模板数据获取失败: $errorMsg")
            }
        })
    }

    /**
     * 设置带标题的Banner
     */
    private fun setupBannerWithTitle() {
        // Covers are taken in the same order as bannerDataList, so an adapter position also
        // indexes bannerDataList; for example, the third image maps to bannerDataList[2].
        val imageList = bannerDataList.map { it.cover }

        val bannerAdapter = object : BannerImageAdapter<String>(imageList) {
            override fun onBindView(
                holder: BannerImageHolder,
                data: String,
                position: Int,
                size: Int
            ) {
                // The click listener is reattached on every bind, so a reused holder reports the
                // position it currently shows.
                GlideUtil.load(holder.imageView.context, data, holder.imageView)
                holder.imageView.setOnClickListener {
                    val bannerData = bannerDataList[position]
                    handleBannerClick(bannerData, position)
                }
            }
        }

        // Assigning this adapter replaces any module adapter already on galleryBanner, and
        // setupModuleBanner does the same in reverse.
        binding?.galleryBanner?.adapter = bannerAdapter
        binding?.galleryBanner?.start()
    }

    /**
     * 设置模块Banner
     */
    private fun setupModuleBanner() {
        // With an empty list no adapter is set, so the carousel keeps its previous content or
        // stays empty.
        if (this.moduleList.isEmpty()) {
            LogUtils.w("PlayFragment", "Banner模块数据为空，跳过设置")
            return
        }

        LogUtils.d("PlayFragment", "设置模块Banner，数据数量: ${this.moduleList.size}")

        // 创建适配器
        val adapter = QZBannerModuleAdapter(
            dataList = this.moduleList,
            onItemClick = { item, position ->
                handleModuleBannerClick(item, position)
            }
        )

        // 设置Banner适配器
        binding?.galleryBanner?.adapter = adapter
        binding?.galleryBanner?.start()
        LogUtils.d("PlayFragment", "模块Banner设置完成")
    }

    /**
     * 处理Banner点击事件
     */
    fun handleBannerClick(data: BannerModuleData, position: Int) {
        // A banner whose id was null arrives here with id 0. The detail lookup only logs its
        // outcome, and no screen is opened from this path.
        LogUtils.d("PlayFragment", "点击Banner: ${data.name}, position: $position")

        // 获取模板详情
        moduleDataManager.getModuleInfo(data.id, object : ModuleDataManager.ModuleInfoCallback {
            override fun onSuccess(moduleData: BannerModuleData) {
                LogUtils.d("PlayFragment", "获取模板详情成功: ${moduleData.name}")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("PlayFragment", "获取模板详情失败: $errorMsg")
            }
        })
    }

    /**
     * 处理模块Banner点击事件
     */
    private fun handleModuleBannerClick(item: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("PlayFragment", "点击模块Banner: ${item.name}, position: $position")
        LogUtils.d("PlayFragment", "模板ID: ${item.id}")
        LogUtils.d("PlayFragment", "玩法类型: ${item.playType}")

        // 友盟数据统计 - 模板点击(来自more位置)
        UmengEventTracker.trackMoreClick(requireContext(), "result", item.id?.toString() ?: "")

        // The more-click event is recorded before navigating; a null id is tracked as an empty
        // string.
        navigateToTemplateDetail(item)
    }

    /**
     * 导航到模板详情页面
     */
    private fun navigateToTemplateDetail(module: SzkjModuleRespAPPVO) {
        LogUtils.d("QQPlayFragment", "跳转到模板详情页面")
        // 获取审核模式状态
        val isVestOpen = PayPopManager.getInstance().viewType == 0
        // A viewType of 0 selects TemplateDetailVestActivity and any other value selects
        // TemplateDetailActivity; the choice is used only in the else branch below.
        LogUtils.d("QQPlayFragment", "是否审核模式: $isVestOpen")

        // 根据审核模式选择不同的Activity
        val targetActivity =
            if (isVestOpen) TemplateDetailVestActivity::class.java else TemplateDetailActivity::class.java

        // 跳转到模板详情页面
        val id = module.id
        val name = module.name
        val makeType = module.makeType
        LogUtils.d("QQQQPlayFragment", "模块详细信息 - id: $id, name: $name, makeType: $makeType")

        // Only makeType 0 together with moduleType 2 opens BannerCollectionActivity; for example,
        // makeType 0 with moduleType 1 falls through to the detail screen.
        if (module.makeType == 0L && module.moduleType == 2L) {
            // makeType为0且moduleType为2的模块跳转到BannerCollectionActivity
            LogUtils.d("QQQQPlayFragment", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            LogUtils.d("QQQQPlayFragment", "module.id: ${module.id}, moduleType: ${module.moduleType}")
            LogUtils.d("QQQQPlayFragment", "将使用getModuleInfo接口获取模块详情")
            // The collection screen gets the id as a Long, 0 when null, plus a loadMode flag of
            // moduleInfo; the detail screen below gets the id as a String instead.
            val intent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
                putExtra("moduleId", module.id ?: 0L)
                putExtra("source", "QQQQPlayFragment")
                putExtra("loadMode", "moduleInfo")  // 参数标识加载方式
                putExtra("moduleName", module.name ?: "")  // 传递模块名称
            }
            LogUtils.d("QQQQPlayFragment", "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(intent)
            LogUtils.d("QQQQPlayFragment", "BannerCollectionActivity启动完成")
        } else {
            // 其他情况跳转到TemplateDetailActivity
            LogUtils.d("QQQQPlayFragment", "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")
            // 友盟数据统计 - 模板点击
            UmengEventTracker.trackPhotoClick(requireContext(), "module", module.id?.toString())

            // Together with trackMoreClick in handleModuleBannerClick, a tap that reaches this
            // branch has recorded two events, while a tap that opens the collection screen records
            // one.
            val intent = Intent(requireContext(), targetActivity).apply {
                // A null id becomes an empty string, and a null name becomes an empty title.
                putExtra("template_id", module.id?.toString() ?: "")
                putExtra("template_title", module.name ?: "")
                putExtra("source", "QQQQPlayFragment")
            }
            startActivity(intent)
        }
    }

    /**
     * 显示加载状态
     */
    private fun showLoadingState() {
        // The loading state is shown only by hiding the carousel; no separate progress view is
        // changed.
        binding?.galleryBanner?.visibility = View.GONE
        LogUtils.d("PlayFragment", "显示加载状态")
    }

    /**
     * 隐藏加载状态
     */
    private fun hideLoadingState() {
        // Makes the carousel visible in every case; a caller that needs it hidden must set GONE
        // after this call, as onError does.
        binding?.galleryBanner?.visibility = View.VISIBLE
        LogUtils.d("PlayFragment", "隐藏加载状态")
    }
}
