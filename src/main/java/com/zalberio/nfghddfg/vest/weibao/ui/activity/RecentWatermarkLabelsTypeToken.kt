package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.google.gson.reflect.TypeToken

/**
 * 最近使用的水印标签数据类型
 */
class RecentWatermarkLabelsTypeToken : TypeToken<List<String>>()
