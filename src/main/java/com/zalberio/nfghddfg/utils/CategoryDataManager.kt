/*
 * Loads tab categories, second-level categories, module lists and banners through one
 * PublicRepository and reports each result through small callback interfaces. The single-request
 * methods turn a null success payload into an empty list and forward only the error message on
 * failure. getTemplateData and both getCategoryData overloads chain these requests. Each chain
 * asks for the tab list first, then for the categories of one chosen tab, and getTemplateData goes
 * on to the module list. Each next request starts only inside the previous onSuccess. Any failure
 * goes to the caller's onError and ends the chain.
 */
package com.zalberio.nfghddfg.utils

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository

/**
 * 分类数据管理器
 * 统一管理tab分类、二级分类的API请求和业务逻辑
 */
class CategoryDataManager {
    companion object {
        /**
         * Used as the log tag for every LogUtils call in this class.
         */
        private const val TAG = "CategoryDataManager"
    }

    /**
     * All requests go through this one repository instance, created together with the manager.
     */
    private val publicRepository = PublicRepository()

    /**
     * 分类数据回调接口
     */
    interface CategoryDataCallback {
        // Receives the whole tab list, not only the tab that was selected, together with the
        // categories of the selected tab.
        fun onSuccess(
            tabList: List<SzkjModuleCategoryRespAPPVO>,
            categoryList: List<SzkjModuleCategoryRespAPPVO>
        )
        fun onError(errorMsg: String)
    }

    /**
     * 模块列表回调接口
     */
    interface ModuleListCallback {
        fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>)
        fun onError(errorMsg: String)
    }

    /**
     * Tab分类列表回调接口
     */
    interface TabListCallback {
        /**
         * getTabList passes an empty list here when the repository reports success with null data.
         */
        fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>)
        fun onError(errorMsg: String)
    }

    /**
     * 二级分类列表回调接口
     */
    interface CategoryListCallback {
        fun onSuccess(categoryList: List<SzkjModuleCategoryRespAPPVO>)
        fun onError(errorMsg: String)
    }

    /**
     * Banner列表回调接口
     */
    interface BannerListCallback {
        fun onSuccess(bannerList: List<SzkjModuleBannerRespAPPVO>)
        fun onError(errorMsg: String)
    }

    /**
     * 获取完整的模板数据（tab分类 + 二级分类 + 模板列表）
     */
    fun getTemplateData(tabId: Long, callback: TemplateDataCallback) {
        // tabId is used as a position in the fetched tab list, not as a tab id.
        LogUtils.d(TAG, "=== 开始获取模板数据 ===")
        LogUtils.d(TAG, "请求参数 - tabId: $tabId")
        
        // 首先获取tab列表
        getTabList(object : TabListCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>) {
                // 打印tab列表的所有属性
                tabList.forEachIndexed { index, tab ->
                    val id = tab.id
                    val name = tab.name
                    LogUtils.d(TAG, "  [$index] id: $id, name: '$name', 其他字段: $tab")
                }
                
                // An empty list is reported as an error, because the indexing below needs at least
                // one tab.
                if (tabList.isEmpty()) {
                    LogUtils.w(TAG, "tabList为空，无法获取数据")
                    callback.onError("tabList为空")
                    return
                }

                // Only values at or above the list size fall back to position 0. For example, with
                // 3 tabs, tabId 5 selects position 0 and tabId 2 selects position 2. The Long is
                // narrowed to Int only after this check.
                val actualTabId = if (tabId >= tabList.size) {
                    LogUtils.w(TAG, "tabId超出范围: $tabId, 总数: ${tabList.size}，使用第0位tab")
                    0
                } else {
                    tabId.toInt()
                }
                
                // The !! on the following call requires the selected tab to have a non-null id.
                val selectedTab = tabList[actualTabId]
                // 然后获取二级分类
                getCategoryList(selectedTab.id!!, object : CategoryListCallback {
                    override fun onSuccess(categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                        // 打印二级分类列表的所有属性
                        categoryList.forEachIndexed { index, category ->
                            val id = category.id
                            val name = category.name
                            LogUtils.d(TAG, "  [$index] id: $id, name: '$name', 其他字段: $category")
                        }
                        
                        // No module request is made when the chosen tab has no categories.
                        if (categoryList.isEmpty()) {
                            LogUtils.w(TAG, "二级分类列表为空，无法获取模板数据")
                            callback.onError("二级分类列表为空")
                            return
                        }
                        
                        // 最后获取模板列表（取第一个二级分类的ID）
                        val secondCategoryId = categoryList.first().id
                        // A single request for page 1 with size 1000 loads the modules in one
                        // call, with no later pages.
                        getModuleList(selectedTab.id!!, secondCategoryId ?: 0, 1, 1000, object : ModuleListCallback {
                            override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                                // 打印模板列表的所有属性
                                moduleList.forEachIndexed { index, module ->
                                    val id = module.id
                                    val name = module.name
                                    val type = module.type
                                    LogUtils.d(TAG, "  [$index] id: $id, name: '$name', type: $type, 其他字段: $module")
                                }
                                // The three lists reach the caller together, and only after all
                                // three requests have succeeded.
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
     * 获取Tab分类列表
     */
    fun getTabList(callback: TabListCallback) {
        LogUtils.d(TAG, "开始获取tab分类列表")
        
        // The repository listener also receives an error code, which is logged nowhere and not
        // passed on; callers see only the message.
        publicRepository.getTabList(object : BaseRepository.OnResponseListener<List<SzkjModuleCategoryRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjModuleCategoryRespAPPVO>?) {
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
     * 获取二级分类列表
     */
    fun getCategoryList(tabId: Long, callback: CategoryListCallback) {
        LogUtils.d(TAG, "开始获取二级分类列表，tabId: $tabId")
        
        publicRepository.getCategoryList(tabId, object : BaseRepository.OnResponseListener<List<SzkjModuleCategoryRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjModuleCategoryRespAPPVO>?) {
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
     * 获取模板列表
     */
    fun getModuleList(parentId: Long, cateId: Long, pageNo: Int = 1, pageSize: Int = 1000, callback: ModuleListCallback) {
        // The repository takes the paging arguments first, so the order here differs from this
        // method's own signature.
        publicRepository.getModuleList(pageNo, pageSize,parentId, cateId, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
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
     * 获取Banner列表
     */
    fun getBannerList(tabId: Long, callback: BannerListCallback) {
        LogUtils.d(TAG, "开始获取banner列表，tabId: $tabId")
        
        publicRepository.getBannerList(tabId, object : BaseRepository.OnResponseListener<List<SzkjModuleBannerRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjModuleBannerRespAPPVO>?) {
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
     * 获取完整的分类数据（tab分类 + 二级分类）
     */
    fun getCategoryData(tabId: Int, callback: CategoryDataCallback) {
        // Picks the tab in the same way as getTemplateData but stops after the category request.
        // tabId is already an Int here, so no narrowing is needed.
        LogUtils.d(TAG, "开始获取二级分类数据，tabId: $tabId")
        
        // 首先获取tab列表
        getTabList(object : TabListCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(TAG, "tab分类列表获取成功，继续获取二级分类")
                
                // 然后获取二级分类
                if (tabList.isEmpty()) {
                    LogUtils.w(TAG, "tabList为空，无法获取数据")
                    callback.onError("tabList为空")
                    return
                }

                val actualTabId = if (tabId >= tabList.size) {
                    LogUtils.w(TAG, "tabId超出范围: $tabId, 总数: ${tabList.size}，使用第0位tab")
                    0
                } else {
                    tabId
                }

                // The !! requires the selected tab to have a non-null id.
                getCategoryList(tabList[actualTabId].id!!, object : CategoryListCallback {
                    override fun onSuccess(categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                        // The caller receives the full tab list, so it has to work out again which
                        // tab was used.
                        LogUtils.d(TAG, "二级分类列表获取成功，完整流程完成：categoryLis。size${categoryList.size}")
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
     * Works like the other overload, except that curTab true replaces the position-based choice
     * with a search for a fixed tab.
     */
    fun getCategoryData(tabId: Int,curTab: Boolean,callback: CategoryDataCallback) {
        LogUtils.d(TAG, "开始获取二级分类数据，tabId: $tabId")

        // 首先获取tab列表
        getTabList(object : TabListCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d(TAG, "tab分类列表获取成功，继续获取二级分类")

                // 然后获取二级分类
                if (tabList.isEmpty()) {
                    LogUtils.w(TAG, "tabList为空，无法获取数据")
                    callback.onError("tabList为空")
                    return
                }

                val actualTabId = if (tabId >= tabList.size) {
                    LogUtils.w(TAG, "tabId超出范围: $tabId, 总数: ${tabList.size}，使用第0位tab")
                    0
                } else {
                    tabId
                }

                // Unlike the other overload, a null id becomes 0L here instead of being required
                // non-null.
                var currentTabId :Long = tabList[actualTabId].id ?: 0L

               // Example: for tabs [id 3 "图片", id 1 "其他"], the search matches id 1, so 1 is used.
               // If nothing matches, the id of the first tab is used, or 0 when that id is null. A
               // single tab always gives the first tab's id.
               if (curTab){
                   // 至少两个元素时，查找 id 为 1 或名称为 "视频" 的 tab，找不到则使用第0位tab
                   if (tabList.size >= 2 ) {
                       currentTabId  = tabList.find { it.id == 1L || it.name == "视频" }?.id ?: tabList[0].id ?: 0L
                   }else{
                       currentTabId  = tabList[0].id ?: 0L
                   }
               }

                LogUtils.d(TAG, "tab分类列表获取成功，继续获取二级分类 currentTabId:$currentTabId")

                // The categories come from currentTabId, which can differ from the tab at
                // actualTabId when curTab is true.
                getCategoryList(currentTabId,object : CategoryListCallback {
                    override fun onSuccess(categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                        LogUtils.d(TAG, "二级分类列表获取成功，完整流程完成：categoryLis。size${categoryList.size}")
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
     * Used only by getTemplateData. onSuccess is called once, with all three lists.
     */
    interface TemplateDataCallback {
        fun onSuccess(
            tabList: List<SzkjModuleCategoryRespAPPVO>,
            categoryList: List<SzkjModuleCategoryRespAPPVO>,
            moduleList: List<SzkjModuleRespAPPVO>
        )
        fun onError(errorMsg: String)
    }
}
