/*
 * Routes a tapped header banner to a screen chosen by its numeric type, after logging the tap and
 * reporting it through UmengEventTracker. The handler is a function value taking a banner and a
 * position. It holds the fragment, whose context, tabId and categoryList feed the launch intents,
 * and the full header banner list, which type 3 forwards whole. Type 1 opens the more-templates
 * screen on a matching or fallback category, type 2 opens a template detail, type 3 opens a banner
 * collection, and type 4 or any other value only logs.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent

import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker

import java.util.ArrayList

/**
 * Banner 点击统一处理逻辑
 */
class BannerClickHandler(
    private val fragment: BMWVideoBFragment,
    private val headerBanners: List<SzkjModuleBannerRespAPPVO>
) : (SzkjModuleBannerRespAPPVO, Int) -> Unit {

    override fun invoke(banner: SzkjModuleBannerRespAPPVO, position: Int) {
        val bannerName = banner.name
        val bannerType = banner.type
        val relationParam = banner.relationParam
        LogUtils.d("VideoBFragment", "点击Banner: $bannerName, position: $position, type: $bannerType, relationParam: $relationParam")

        // requireContext runs here before any branch, so a fragment that is no longer attached
        // throws before any navigation happens; a null banner id is passed on as null.
        UmengEventTracker.trackVideoClick(fragment.requireContext(), "banner", null, banner.id?.toString())

        // A null type becomes 0, which no branch matches, so it ends in the warning case.
        when (val bannerTypeValue = banner.type ?: 0) {
            1 -> {
                val relationParamValue = banner.relationParam ?: ""
                LogUtils.d("VideoBFragment", "跳转到更多模板页面，relationParam: $relationParamValue")
                // relationParam is read as a category id: "12" gives 12, while null, empty or
                // non-numeric text gives 0; categories whose id is null never match.
                val categoryId = relationParamValue.toLongOrNull() ?: 0L
                val categoryIndex = fragment.categoryList.indexOfFirst { it.id?.toLong() == categoryId }
                if (categoryIndex >= 0) {
                    val intent = Intent(fragment.requireContext(), MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", fragment.tabId)
                    intent.putExtra("source", "VideoBFragment")
                    intent.putExtra("selectedCategoryId", categoryId)
                    intent.putExtra("selectedCategoryPosition", categoryIndex)
                    fragment.startActivity(intent)
                    LogUtils.d("VideoBFragment", "跳转到更多模板页面，tabId: ${fragment.tabId}, categoryId: $categoryId, position: $categoryIndex")
                } else {
                    // With no matching category, the first category is selected at position 0; an
                    // empty category list sends id 0.
                    val firstCategoryId = fragment.categoryList.firstOrNull()?.id?.toLong() ?: 0L
                    val intent = Intent(fragment.requireContext(), MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", fragment.tabId)
                    intent.putExtra("source", "VideoBFragment")
                    intent.putExtra("selectedCategoryId", firstCategoryId)
                    intent.putExtra("selectedCategoryPosition", 0)
                    fragment.startActivity(intent)
                    LogUtils.d("VideoBFragment", "未找到对应分类，使用第一个分类跳转，tabId: ${fragment.tabId}, categoryId: $firstCategoryId")
                }
            }
            2 -> {
                // Unparseable text again becomes 0, so the detail screen then receives template id
                // "0"; text such as "007" is sent as "7".
                val relationParamId = banner.relationParam?.toLongOrNull() ?: 0L
                UmengEventTracker.trackPhotoClick(fragment.requireContext(), "module", relationParamId.toString())
                val intent = Intent(fragment.requireContext(), TemplateDetailActivity::class.java)
                intent.putExtra("template_id", relationParamId.toString())
                intent.putExtra("template_title", banner.name ?: "")
                intent.putExtra("source", "VideoBFragment")
                fragment.startActivity(intent)
            }
            3 -> {
                val intent = Intent(fragment.requireContext(), BannerCollectionActivity::class.java)
                // Copying into an ArrayList lets the list go through the Serializable overload of
                // putExtra.
                intent.putExtra("bannerList", ArrayList(headerBanners))
                intent.putExtra("source", "VideoBFragment")
                intent.putExtra("loadMode", "moduleInfo")
                intent.putExtra("parentId", fragment.tabId)
                intent.putExtra("moduleName", banner.name ?: "")
                // The same parsed relationParam fills both categoryId and moduleId, with 0 when it
                // is missing or not numeric.
                intent.putExtra("categoryId", banner.relationParam?.toLongOrNull() ?: 0L)
                intent.putExtra("moduleId", banner.relationParam?.toLongOrNull() ?: 0L)
                fragment.startActivity(intent)
            }
            4 -> {
                LogUtils.d("VideoBFragment", "跳转到Web页面")
            }
            else -> {
                LogUtils.w("VideoBFragment", "未知的Banner类型: $bannerTypeValue")
            }
        }
    }
}
