package com.zalberio.nfghddfg.vest.weibao.model

/**
 * 积分明细数据类
 */
data class PointsTransactionItem(
    val description: String,    // 描述
    val dateTime: String,       // 日期时间
    val amount: String,         // 金额
    val isPositive: Boolean     // 是否正数
)
