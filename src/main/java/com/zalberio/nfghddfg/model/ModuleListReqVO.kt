package com.zalberio.nfghddfg.model

/**
 * A page of templates of a tab and category.
 */
data class ModuleListReqVO(val pageNo: Int, val pageSize: Int, val tabId: Long, val categoryId: Long)
