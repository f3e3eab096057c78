/*
 * Builds the picture tab, starting from initView with refreshPoints and loadCategoryData: a points
 * entry that opens the points purchase screen and is hidden when Const.isFree, the user's points,
 * the category pages, and the banner and icon row. loadCategoryData's success handler may replace
 * tabId with the first returned tab's id. Only after that does it call loadBannerData, so banners
 * are requested for the updated id. Banner taps go to BannerClickHandler and icon-row taps to
 * KvItemClickHandler.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayoutMediator
import com.zalberio.nfghddfg.databinding.FragmentPhotoBWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.common.Const
import com.zalberio.nfghddfg.vest.weibao.model.KvItem
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPointsBuyActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.KvAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.PhotoBCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.QZBannerSimpleAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 图片 tab：积分、头部 Banner、金刚位和图片分类（tab 1）的模板页；Banner 和金刚位的点击交给 BannerClickHandler
 */
class QQPhotoBFragment : BaseFragment<FragmentPhotoBWeibaoBinding>() {

    /**
     * Starts at 1 and may be overwritten once categories load; loadBannerData reads whatever value
     * it holds at that point.
     */
    var tabId: Long = 1
    var categoryList = listOf<SzkjModuleCategoryRespAPPVO>()
    private val categoryDataManager = CategoryDataManager()

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentPhotoBWeibaoBinding =
        FragmentPhotoBWeibaoBinding.inflate(inflater, container, false)

    override fun initView() {
        binding.pointsContainer.visibility = if (Const.isFree) View.GONE else View.VISIBLE
        ClickUtils.setOnClickListener(binding.pointsContainer) {
            startActivity(Intent(requireContext(), QZPointsBuyActivity::class.java))
        }
        refreshPoints()
        loadCategoryData()
    }

    fun refreshPoints() {
        PublicRepository().getUserInfo(object : BaseRepository.OnResponseListener<SzkjUserRespAPPVO> {
            override fun onSuccess(data: SzkjUserRespAPPVO?) {
                // A null response or null points both display 0, as does any error below; the safe
                // calls skip the update when the view is gone.
                binding?.tvPointsValue?.text = (data?.points ?: 0).toString()
            }

            override fun onError(code: Int, errorMsg: String) {
                binding?.tvPointsValue?.text = "0"
            }
        })
    }

    private fun loadCategoryData() {
        categoryDataManager.getCategoryData(tabId.toInt(), object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                // The reply can arrive after the fragment left its activity or lost its view, so
                // both are checked before views or requireActivity are touched.
                if (!isAdded) return
                val b = binding ?: return
                categoryList = categories
                // An empty tabList keeps the current tabId.
                tabId = tabList.firstOrNull()?.id ?: tabId
                b.viewPager.adapter = PhotoBCategoryPagerAdapter(requireActivity(), categories, emptyMap(), tabId)
                // Tab titles are looked up by position in the same categories list the pager
                // adapter was given.
                TabLayoutMediator(b.tabLayout, b.viewPager) { tab, position -> tab.text = categories[position].name }.attach()
                loadBannerData()
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("QQPhotoBFragment", "分类数据获取失败: $errorMsg")
            }
        })
    }

    private fun loadBannerData() {
        categoryDataManager.getBannerList(tabId, object : CategoryDataManager.BannerListCallback {
            override fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>) {
                if (!isAdded) return
                val b = binding ?: return
                // place picks the slot: 1 feeds the header banner and 2 the horizontal icon row,
                // and other values are dropped. For example, places [1, 2, 2, 3] give one header
                // banner and two icons.
                val headerBanners = bannerList.filter { it.place == 1 }
                val kvBanners = bannerList.filter { it.place == 2 }
                // With no header banners, the banner view's visibility is left as the layout set
                // it.
                if (headerBanners.isNotEmpty()) {
                    b.banner.visibility = View.VISIBLE
                    b.banner.setAdapter(QZBannerSimpleAdapter(headerBanners, BannerClickHandler(this@QQPhotoBFragment, headerBanners)))
                }
                b.rvKv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                // A null url or name becomes an empty string in the KvItem.
                b.rvKv.adapter = KvAdapter(kvBanners.map { KvItem(iconUrl = it.url ?: "", title = it.name ?: "") },
                    KvItemClickHandler(kvBanners, this@QQPhotoBFragment))
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("QQPhotoBFragment", "Banner数据获取失败: $errorMsg")
            }
        })
    }

    fun handleBannerClick(banner: SzkjModuleBannerRespAPPVO) {
        // Wraps the single banner in a one-element list and fires it as position 0, so it goes
        // through the same handling as a carousel tap.
        BannerClickHandler(this, listOf(banner)).invoke(banner, 0)
    }
}
