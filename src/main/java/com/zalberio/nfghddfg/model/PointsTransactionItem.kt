package com.zalberio.nfghddfg.model

/**
 * 积分明细项数据类
 */
data class PointsTransactionItem (
    val description: String,
    val dateTime: String,
    val amount: String,
    val isPositive: Boolean
 )
