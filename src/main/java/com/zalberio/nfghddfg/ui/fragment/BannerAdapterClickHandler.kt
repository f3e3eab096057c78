/*
 * Handles a tap on a header banner by logging it, recording a click event, and opening one of
 * three screens chosen by the banner's type. A null type counts as 0, which falls to the
 * unknown-type branch. The fragment's category list and tab id are read at tap time, so they must
 * already be loaded for a tap to route correctly. The full header banner list is kept only to hand
 * to the collection screen.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent

import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCMoreTemplateActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker

internal class BannerAdapterClickHandler(
    private val fragment: BMWPhotoBFragment,
    private val headerBanners: List<SzkjModuleBannerRespAPPVO>
) : (SzkjModuleBannerRespAPPVO, Int) -> Unit {
    
    override fun invoke(banner: SzkjModuleBannerRespAPPVO, position: Int) {
        // The position is only logged; which screen opens depends solely on the banner's own
        // fields.
        LogUtils.d("QQPhotoBFragment", "点击Banner: ${banner.name}, position: $position, type: ${banner.type}, relationParam: ${banner.relationParam}")
        
        // 友盟统计：Banner点击事件
        UmengEventTracker.trackVideoClick(fragment.requireContext(), "banner", null, banner.id?.toString())
        
        // 处理跳转逻辑
        when (val type = banner.type ?: 0) {
            // Type 1 parses relationParam as a category id; a missing or non-numeric value becomes
            // 0, which matches only a category whose id is 0.
            1 -> {
                // 更多模板页面
                LogUtils.d("QQPhotoBFragment", "跳转到更多模板页面，relationParam: ${banner.relationParam ?: ""}")
                
                // 通过relationParam找到对应的分类
                val categoryId = (banner.relationParam ?: "").toLongOrNull() ?: 0L
                val selectedCategoryPosition = fragment.categoryList.indexOfFirst { it.id == categoryId }
                
                // When nothing matches, for example relationParam "abc" giving id 0 with no
                // category of id 0, the intent gets the first category's id and position 0, or id
                // 0 if the category list is empty.
                if (selectedCategoryPosition >= 0) {
                    // 找到对应的分类，直接跳转
                    val intent = Intent(fragment.requireContext(), MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", fragment.tabId)
                    intent.putExtra("source", "QQPhotoBFragment")
                    intent.putExtra("selectedCategoryId", categoryId)
                    intent.putExtra("selectedCategoryPosition", selectedCategoryPosition)
                    fragment.startActivity(intent)
                    LogUtils.d("QQPhotoBFragment", "跳转到更多模板页面，tabId: ${fragment.tabId}, categoryId: $categoryId, position: $selectedCategoryPosition")
                } else {
                    // 未找到对应分类，使用第一个分类
                    val targetCategoryId = fragment.categoryList.firstOrNull()?.id ?: 0L
                    val intent = Intent(fragment.requireContext(), MFCMoreTemplateActivity::class.java)
                    intent.putExtra("tabId", fragment.tabId)
                    intent.putExtra("source", "QQPhotoBFragment")
                    intent.putExtra("selectedCategoryId", targetCategoryId)
                    intent.putExtra("selectedCategoryPosition", 0)
                    fragment.startActivity(intent)
                    LogUtils.d("QQPhotoBFragment", "未找到对应分类，使用第一个分类跳转，tabId: ${fragment.tabId}, categoryId: $targetCategoryId")
                }
            }
            // The template id is sent as a string, so an unparsable relationParam arrives as "0"
            // rather than as its raw text.
            2 -> {
                // 模板详情页面
                val templateId = (banner.relationParam ?: "").toLongOrNull() ?: 0L

                UmengEventTracker.trackPhotoClick(
                    fragment.requireContext(),
                    "module",
                    templateId.toString()
                )
                val intent = Intent(fragment.requireContext(), TemplateDetailActivity::class.java)
                intent.putExtra("template_id", templateId.toString())
                intent.putExtra("template_title", banner.name ?: "")
                intent.putExtra("source", "QQPhotoBFragment")
                fragment.startActivity(intent)
            }
            3 -> {
                // 模板集合页面
                val intent = Intent(fragment.requireContext(), BannerCollectionActivity::class.java)
                // The copy goes through the Serializable overload of putExtra, so the banner
                // objects must also be serializable for the intent to be delivered.
                intent.putExtra("bannerList", ArrayList(headerBanners)) // 传入所有的banner数据
                intent.putExtra("source", "QQPhotoBFragment")
                intent.putExtra("loadMode", "moduleInfo") // 设置为moduleInfo模式
                intent.putExtra("parentId", fragment.tabId) // 设置parentId为当前tab的ID
                intent.putExtra("moduleName", banner.name ?: "") // 传入模块名称
                // categoryId and moduleId both get the same parsed relationParam, which is 0 when
                // it is missing or not numeric.
                intent.putExtra("categoryId", banner.relationParam?.toLongOrNull() ?: 0L) // 传入分类ID
                intent.putExtra("moduleId", banner.relationParam?.toLongOrNull() ?: 0L) // 传入模块ID
                
                fragment.startActivity(intent)
            }
            // Type 4 only writes a log line; no screen is opened.
            4 -> {
                // Web页面，暂不处理
                LogUtils.d("QQPhotoBFragment", "跳转到Web页面")
            }
            else -> {
                LogUtils.w("QQPhotoBFragment", "未知的Banner类型: $type")
            }
        }
    }
}
