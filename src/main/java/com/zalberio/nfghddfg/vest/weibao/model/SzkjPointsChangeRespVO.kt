package com.zalberio.nfghddfg.vest.weibao.model

/**
 * 用户积分变更 Response VO
 */
data class SzkjPointsChangeRespVO(
    /**
     * 主键
     */
    val id: Long?,

    /**
     * 积分变更类型
     */
    val type: Int?,

    /**
     * 动态参数
     */
    val param: String?,

    /**
     * 用户编号
     */
    val uid: Long?,

    /**
     * 积分分数
     */
    val points: Int?,

    /**
     * 创建时间
     */
    val createTime: String?
)
