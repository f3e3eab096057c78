/*
 * Wraps PublicRepository's listener-based requests for tabs, second-level categories, modules and
 * banners so that callers get non-null lists and a plain error message. The single-request methods
 * log the result, turn a null payload into an empty list and drop the numeric error code.
 * getTemplateData and both getCategoryData overloads chain these requests. They fetch the tab list
 * first, then the categories of one chosen tab, and for templates the modules of the first
 * category. Each step starts only inside the previous step's success callback. A failed request or
 * an empty tab list ends the chain with a single onError and no further requests.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository

/**
 * 共享的数据获取工具类
 */
class CategoryDataManager {
    
    /**
     * Each manager builds its own PublicRepository instance, and every request method below goes
     * through it.
     */
    private val publicRepository = PublicRepository()
    
    companion object {
        // Tag used by every LogUtils call in this class.
        private const val TAG = "CategoryDataManager"
    }
    
    /**
     * 回调接口：tab分类列表获取成功
     */
    interface TabListCallback {
        fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>)
        fun onError(errorMsg: String)
    }
    
    /**
     * 回调接口：二级分类列表获取成功
     */
    interface CategoryListCallback {
        fun onSuccess(categoryList: List<SzkjModuleCategoryRespAPPVO>)
        fun onError(errorMsg: String)
    }
    
    /**
     * 回调接口：完整数据获取成功（tab列表和二级分类列表）
     */
    interface CategoryDataCallback {
        fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>)
        fun onError(errorMsg: String)
    }

    /**
     * Receives the three lists from getTemplateData in a single call, and only after all three
     * chained requests have succeeded.
     */
    interface TemplateDataCallback {
        fun onSuccess(
            tabList: List<SzkjModuleCategoryRespAPPVO>,
            categoryList: List<SzkjModuleCategoryRespAPPVO>,
            moduleList: List<SzkjModuleRespAPPVO>
        )
        fun onError(errorMsg: String)
    }
    
    /**
     * 获取tab分类列表
     * @param callback 回调接口
     */
    fun getTabList(callback: TabListCallback) {
        LogUtils.d(TAG, "开始获取tab分类列表")
        // The repository reports a nullable mutable list, and onSuccess maps null to an empty list
        // so callers never check for null. onError passes on only the message and discards the
        // code.
        publicRepository.getTabList(object : BaseRepository.OnResponseListener<MutableList<SzkjModuleCategoryRespAPPVO>?> {
            override fun onSuccess(data: MutableList<SzkjModuleCategoryRespAPPVO>?) {
                LogUtils.d(TAG, "tab分类列表获取成功，数量: ${data?.size ?: 0}")
                callback.onSuccess(data ?: emptyList())
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "tab分类列表获取失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }

    /**
     * Fetches the second-level categories under one tab id, with the same null-to-empty and
     * code-dropping conversion as getTabList.
     */
    fun getCategoryList(tabId:Long, callback: CategoryListCallback) {
        LogUtils.d(TAG, "开始获取二级分类列表，tabId: $tabId")
        publicRepository.getCategoryList(tabId, object : BaseRepository.OnResponseListener<MutableList<SzkjModuleCategoryRespAPPVO>?> {
            override fun onSuccess(data: MutableList<SzkjModuleCategoryRespAPPVO>?) {
                LogUtils.d(TAG, "二级分类列表获取成功，数量: ${data?.size ?: 0}")
                callback.onSuccess(data ?: emptyList())
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "二级分类列表获取失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }

    /**
     * pageNo and pageSize default to 1 and 1000. The repository receives them first, in the order
     * pageNo, pageSize, parentId, cateId, which differs from this method's own parameter order.
     * Unlike the other fetches, this one logs nothing before sending the request.
     */
    fun getModuleList(parentId: Long,cateId: Long,pageNo: Int = 1,pageSize: Int=1000, callback: ModuleListCallback) {
        publicRepository.getModuleList(pageNo, pageSize,parentId,cateId, object : BaseRepository.OnResponseListener<MutableList<SzkjModuleRespAPPVO>?> {
            override fun onSuccess(data: MutableList<SzkjModuleRespAPPVO>?) {
                LogUtils.d(TAG, "111111b模板列表获取成功，数量: ${data?.size ?: 0}")
                callback.onSuccess(data ?: emptyList())
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "模板列表获取失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 获取banner轮播图列表
     * @param tabId tab分类ID
     * @param callback 回调接口
     */
    fun getBannerList(tabId: Long, callback: BannerListCallback) {
        LogUtils.d(TAG, "开始获取banner列表，tabId: $tabId")
        // Banners use the same conversion, so an empty or null banner payload is reported as a
        // success with an empty list.
        publicRepository.getBannerList(tabId, object : BaseRepository.OnResponseListener<MutableList<SzkjModuleBannerRespAPPVO>?> {
            override fun onSuccess(data: MutableList<SzkjModuleBannerRespAPPVO>?) {
                LogUtils.d(TAG, "banner列表获取成功，数量: ${data?.size ?: 0}")
                callback.onSuccess(data ?: emptyList())
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "banner列表获取失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 回调接口：banner列表获取成功
     */
    interface BannerListCallback {
        fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>)
        fun onError(errorMsg: String)
    }

    /**
     * Delivered by getModuleList with a list that is never null.
     */
    interface ModuleListCallback {
        fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>)
        fun onError(errorMsg: String)
    }
    /**
     * 获取模板数据（先获取tab列表，再获取二级分类列表，最后获取第一个二级分类的模板列表）
     * @param tabId 默认选择的tab索引
     * @param callback 回调接口
     */
    fun getTemplateData(tabId: Long, callback: TemplateDataCallback) {
        // tabId is used as a position in the fetched tab list, not compared against any tab's id
        // field. The whole chain runs inside nested callbacks, so the caller hears back exactly
        // once, either through onSuccess or through onError.
        LogUtils.d(TAG, "=== 开始获取模板数据 ===")
        LogUtils.d(TAG, "请求参数 - tabId: $tabId")
        
        // 先获取tab列表
        getTabList(object : TabListCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>) {
                tabList.forEachIndexed { index, tab ->
                    val tabId = tab.id
                    val tabName = tab.name
                    LogUtils.d(TAG, "  [$index] id: ${tabId}, name: '${tabName}', 其他字段: $tab")
                }
                
                // An empty tab list ends with an error rather than a success with empty data,
                // because there is no tab whose categories could be requested.
                if (tabList.isEmpty()) {
                    LogUtils.w(TAG, "tabList为空，无法获取数据")
                    callback.onError("tabList为空")
                    return
                }
                
                // 默认选择第一个tab，或者使用传入的tabId
                var selectedTabIndex = 0
              
                // Example: with 3 tabs, tabId 5 falls back to index 0 and tabId 2 selects index 2.
                // The Long is narrowed with toInt only after it has been found to be below the
                // list size.
                if (tabId >= tabList.size) {
                    LogUtils.w(TAG, "tabId超出范围: $tabId, 总数: ${tabList.size}，使用第0位tab")
                } else {
                    selectedTabIndex = tabId.toInt()
                }
                
                val selectedTab = tabList[selectedTabIndex]
                
                // 再获取二级分类列表
                getCategoryList(selectedTab.id!!, object : CategoryListCallback {
                    override fun onSuccess(categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                        categoryList.forEachIndexed { index, category ->
                            val categoryId = category.id
                            val categoryName = category.name
                            LogUtils.d(TAG, "  [$index] id: ${categoryId}, name: '${categoryName}', 其他字段: $category")
                        }
                        
                        // An empty category list also ends in onError here, because the module
                        // request needs the first category's id.
                        if (categoryList.isEmpty()) {
                            LogUtils.w(TAG, "二级分类列表为空，无法获取模板数据")
                            callback.onError("二级分类列表为空")
                            return
                        }

                        // Modules are requested with the selected tab as parentId and the first
                        // category as cateId, on page 1 with up to 1000 items. A null category id
                        // is sent as 0.
                        getModuleList(selectedTab.id!!,categoryList.first().id?:0L,1,1000,object : ModuleListCallback {
                            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                                moduleList.forEachIndexed { index, module ->
                                    val moduleId = module.id
                                    val moduleName = module.name
                                    val moduleType = module.type
                                    LogUtils.d(TAG, "  [$index] id: ${moduleId}, name: '${moduleName}', type: ${moduleType}, 其他字段: $module")
                                }
                                // tabList and categoryList are captured from the enclosing
                                // callbacks, so all three lists reach the caller together at the
                                // end.
                                callback.onSuccess(tabList, categoryList, moduleList)
                            }
                            
                            override fun onError(errorMsg: String) {
                                callback.onError(errorMsg)
                            }

                        })
                      
                    }
                    
                    override fun onError(errorMsg: String) {
                        callback.onError(errorMsg)
                    }
                })
            }
            
            override fun onError(errorMsg: String) {
                callback.onError(errorMsg)
            }
        })
    }

    /**
     * 获取完整的分类数据（先获取tab列表，再获取对应的二级分类列表）
     * @param tabId 默认选择的tab索引
     * @param callback 回调接口
     */
    fun getCategoryData(tabId: Int, callback: CategoryDataCallback) {
        // Runs the same first two steps as getTemplateData but stops after the categories. Here
        // tabId is an Int position in the tab list.
        LogUtils.d(TAG, "开始获取二级分类数据，tabId: $tabId")
        
        // 先获取tab列表
        getTabList(object : TabListCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(TAG, "tab分类列表获取成功，继续获取二级分类")
                
                if (tabList.isEmpty()) {
                    LogUtils.w(TAG, "tabList为空，无法获取数据")
                    callback.onError("tabList为空")
                    return
                }
                
                // 默认选择第一个tab，或者使用传入的tabId
                var selectedTabIndex = tabId
                // Positions at or above the list size fall back to the first tab. For example,
                // with 4 tabs a tabId of 4 selects index 0.
                if (tabId >= tabList.size) {
                    LogUtils.w(TAG, "tabId超出范围: $tabId, 总数: ${tabList.size}，使用第0位tab")
                    selectedTabIndex = 0
                }
                
                val selectedTab = tabList[selectedTabIndex]
                
                // 再获取二级分类列表
                getCategoryList(selectedTab.id!!, object : CategoryListCallback {
                    override fun onSuccess(categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                        LogUtils.d(TAG, "二级分类列表获取成功，完整流程完成：categoryLis。size${categoryList.size}")
                        // Unlike getTemplateData, this overload passes an empty category list to
                        // onSuccess instead of reporting an error.
                        callback.onSuccess(tabList, categoryList)
                    }
                    
                    override fun onError(errorMsg: String) {
                        LogUtils.e(TAG, "二级分类列表获取失败: $errorMsg")
                        callback.onError(errorMsg)
                    }
                })
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "tab分类列表获取失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }

    /**
     * 获取完整的分类数据（先获取tab列表，再获取对应的二级分类列表）
     * @param tabId 默认选择的tab索引
     * @param curTab 为true时优先选择视频tab
     * @param callback 回调接口
     */
    fun getCategoryData(tabId: Int,curTab:Boolean, callback: CategoryDataCallback) {
        // When curTab is true, this overload picks a video tab and does not use tabId for the
        // selection. When curTab is false, it behaves like the two-argument overload, except that
        // a null tab id is sent as 0 instead of throwing.
        LogUtils.d(TAG, "开始获取二级分类数据，tabId: $tabId")

        // 先获取tab列表
        getTabList(object : TabListCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(TAG, "tab分类列表获取成功，继续获取二级分类")

                if (tabList.isEmpty()) {
                    LogUtils.w(TAG, "tabList为空，无法获取数据")
                    callback.onError("tabList为空")
                    return
                }

                // 默认选择第一个tab，或者使用传入的tabId
                var selectedTabIndex = tabId
                if (tabId >= tabList.size) {
                    LogUtils.w(TAG, "tabId超出范围: $tabId, 总数: ${tabList.size}，使用第0位tab")
                    selectedTabIndex = 0
                }

                // currentTabId starts at 0 and every branch below assigns it. A selected tab with
                // a null id is therefore requested as 0.
                var currentTabId: Long = 0
                if (curTab){
                    // 按 id 为 1 或名称为“视频”查找视频 tab，找不到则用第0位tab
                    if (tabList.size>=2) {
                        // The first tab matching either id 1 or the name wins. Example: tabs [id 3
                        // "A", id 7 "视频"] select id 7, tabs [id 1, id 4] select id 1, and with no
                        // match the first tab's id is used. A list with a single tab skips the
                        // search and uses that tab.
                        val videoTab = tabList.find { it.id== 1L||it.name=="视频"}
                        if (videoTab != null) {
                             // videoTab.id can be null only when the tab matched by name. In that
                             // case the first tab's id, or 0, is used instead.
                             currentTabId = videoTab.id ?: tabList[0].id ?: 0L
                        } else {
                            currentTabId = tabList[0].id ?: 0L
                        }
                    } else {
                        currentTabId = tabList[0].id?:0L
                    }
                }else{
                    // Without curTab, the index checked above picks the tab. For example, with 2
                    // tabs a tabId of 1 selects the second tab and a tabId of 3 selects the first.
                    currentTabId = tabList[selectedTabIndex].id ?: 0L
                }

                LogUtils.d(TAG, "tab分类列表获取成功，继续获取二级分类 currentTabId:$currentTabId")

                // 再获取二级分类列表
                getCategoryList(currentTabId, object : CategoryListCallback {
                    override fun onSuccess(categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                        LogUtils.d(TAG, "二级分类列表获取成功，完整流程完成：categoryLis。size${categoryList.size}")
                        // The caller receives the full tab list together with the chosen tab's
                        // categories, but not which tab id was chosen.
                        callback.onSuccess(tabList, categoryList)
                    }

                    override fun onError(errorMsg: String) {
                        LogUtils.e(TAG, "二级分类列表获取失败: $errorMsg")
                        callback.onError(errorMsg)
                    }
                })
            }

            // Failures of the tab request are logged here a second time, after getTabList has
            // already logged them, before the message is passed on.
            override fun onError(errorMsg: String) {
                LogUtils.e(TAG, "tab分类列表获取失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
}
