package com.zalberio.nfghddfg.model

/**
 * Makes a template with a text.
 */
data class MakeModuleRequest(val moduleId: Long, val type: Int, val text: String?)
