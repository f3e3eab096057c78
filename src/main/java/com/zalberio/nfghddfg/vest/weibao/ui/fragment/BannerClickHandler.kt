/*
 * Turns a banner tap into analytics plus navigation. Every tap is first reported as a click, then
 * the banner's numeric type picks the destination screen. relationParam, parsed as a Long,
 * supplies the category, template or module id. The handler is itself a function type, so it can
 * be handed over directly as a click callback. It reads categoryList and tabId from the fragment
 * at tap time, while headerBanners is the list given at construction.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZMoreTemplateActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker


/**
 * 处理Banner点击事件
 */
internal class BannerClickHandler(
    private val fragment: QQPhotoBFragment,
    private val headerBanners: List<SzkjModuleBannerRespAPPVO>
) : (SzkjModuleBannerRespAPPVO, Int) -> Unit {
    
    override fun invoke(banner: SzkjModuleBannerRespAPPVO, position: Int) {
        // These three locals only feed the log line below; the dispatch reads the same fields
        // again with defaults.
        val bannerTitle = banner.name
        val bannerType = banner.type
        val bannerRelationParam = banner.relationParam
        
        LogUtils.d("QQPhotoBFragment", "点击Banner: $bannerTitle, position: $position, type: $bannerType, relationParam: $bannerRelationParam")
        
        // 友盟事件：Banner 点击
        UmengEventTracker.trackVideoClick(
            fragment.requireContext(),
            "banner",
            bannerId = banner.id?.toString()
        )
        
        // 根据Banner类型跳转到对应的页面
        // 1. 分类 2. 模版 3. 专题 4. Web 其他. 未知
        val type = banner.type ?: 0
        // A null type becomes 0 and falls to the else branch; a null relationParam becomes "", and
        // every toLongOrNull below then yields 0, as does a non-numeric value such as "12a".
        val relationParamStr = banner.relationParam ?: ""
        
        when (type) {
            1 -> {
                // 分类类型 - 跳转到更多模板页面
                LogUtils.d("QQPhotoBFragment", "跳转到更多模板页面，relationParam: $relationParamStr")
                
                // 根据relationParam找到对应的categoryId和position
                val categoryId = relationParamStr.toLongOrNull() ?: 0L
                // indexOfFirst returns -1 when no category has this id, which includes an
                // unparsable relationParam (id 0) when no category has id 0.
                val categoryPosition = fragment.categoryList.indexOfFirst { it.id == categoryId }
                
                if (categoryPosition >= 0) {
                    // 找到对应的分类，直接跳转
                    val intent = Intent(fragment.requireContext(), QZMoreTemplateActivity::class.java)
                    // 传递tabId
                    intent.putExtra("tabId", fragment.tabId)
                    intent.putExtra("source", "QQPhotoBFragment")
                    intent.putExtra("selectedCategoryId", categoryId)
                    intent.putExtra("selectedCategoryPosition", categoryPosition)
                    fragment.startActivity(intent)
                    LogUtils.d("QQPhotoBFragment", "跳转到更多模板页面，tabId: ${fragment.tabId}, categoryId: $categoryId, position: $categoryPosition")
                } else {
                    // 未找到对应分类，使用第一个分类
                    val categoryId = fragment.categoryList.firstOrNull()?.id ?: 0L
                    
                    // Fallback uses the first category's id, or 0 when categoryList is empty, and
                    // always position 0, so the same screen still opens.
                    val intent = Intent(fragment.requireContext(), QZMoreTemplateActivity::class.java)
                    // 传递tabId
                    intent.putExtra("tabId", fragment.tabId)
                    intent.putExtra("source", "QQPhotoBFragment")
                    intent.putExtra("selectedCategoryId", categoryId)
                    intent.putExtra("selectedCategoryPosition", 0)
                    fragment.startActivity(intent)
                    LogUtils.d("QQPhotoBFragment", "未找到对应分类，使用第一个分类跳转，tabId: ${fragment.tabId}, categoryId: $categoryId")
                }
            }
            // The id is parsed twice, for the event and for the extra, and both become "0" when
            // relationParam is not a number; the title falls back to an empty string.
            2 -> {
                // 模板类型 - 跳转到模板详情页
                UmengEventTracker.trackPhotoClick(fragment.requireContext(), "module", moduleId = (relationParamStr.toLongOrNull() ?: 0L).toString())
                val intent = Intent(fragment.requireContext(), TemplateDetailActivity::class.java)
                intent.putExtra("template_id", (relationParamStr.toLongOrNull() ?: 0L).toString())
                intent.putExtra("template_title", banner.name ?: "")
                intent.putExtra("source", "QQPhotoBFragment")
                fragment.startActivity(intent)
            }
            3 -> {
                // 专题类型 - 跳转到专题界面
                val intent = Intent(fragment.requireContext(), BannerCollectionActivity::class.java)
                // The whole header list is copied into an ArrayList so it can travel as a
                // Serializable extra, not just the tapped banner.
                intent.putExtra("bannerList", ArrayList(headerBanners)) // 传递整个banner列表
                intent.putExtra("source", "QQPhotoBFragment")
                intent.putExtra("loadMode", "moduleInfo")
                intent.putExtra("parentId", fragment.tabId)
                val moduleNameValue = banner.name ?: ""
                intent.putExtra("moduleName", moduleNameValue)
                // categoryId and moduleId carry the same parsed value.
                intent.putExtra("categoryId", relationParamStr.toLongOrNull() ?: 0L) // 从relationParam获取categoryId
                intent.putExtra("moduleId", relationParamStr.toLongOrNull() ?: 0L) // 从relationParam获取moduleId
                fragment.startActivity(intent)
            }
            4 -> {
                // Web类型 - 仅记录日志
                LogUtils.d("QQPhotoBFragment", "跳转到Web页面")
            }
            else -> {
                // Any other value, including 0 from a null type, opens nothing; the click event
                // above has already been sent.
                LogUtils.w("QQPhotoBFragment", "未知的Banner类型: $type")
            }
        }
    }
}
