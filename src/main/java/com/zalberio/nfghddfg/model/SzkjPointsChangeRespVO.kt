/*
 * Carries one points-change record; every field is nullable and has no default, so each must be
 * passed explicitly.
 */
package com.zalberio.nfghddfg.model

data class SzkjPointsChangeRespVO(
    val id: Long?,
    val type: Int?,                  // 操作类型
    val param: String?,              // 操作参数
    val uid: Long?,             // 用户编号
    val points: Int?,                // 积分
    val createTime: String?     // 创建时间
)
