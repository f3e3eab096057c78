/*
 * Holds one user work read by Gson from JSON keys that match each SerializedName, with every field
 * nullable and null when absent. Derived flags and Chinese labels interpret the numeric type,
 * moduleType and status codes, and moduleList nests further works of the same shape.
 */
package com.zalberio.nfghddfg.vest.weibao.model

import com.google.gson.annotations.SerializedName

data class SzkjUserOpusRespAPPVO(

    /**
     * ID
     */
    @SerializedName("id")
    val id: Long? = null,

    /**
     * 模板id或者合集Id
     */
    @SerializedName("moduleId")
    val moduleId: Long? = null,

    /**
     * 生产作品类型 1图片 2视频
     */
    @SerializedName("type")
    val type: Int? = null,

    /**
     * 模块类型 1模板 2合集
     */
    @SerializedName("moduleType")
    val moduleType: Int? = null,

    /**
     * 名称
     */
    @SerializedName("name")
    val name: String? = null,

    /**
     * 名称类型
     */
    @SerializedName("nameType")
    val nameType: Int? = null,

    /**
     * 描述
     */
    @SerializedName("describe")
    val describe: String? = null,

    /**
     * 封面
     */
    @SerializedName("cover")
    val cover: String? = null,

    /**
     * 宽
     */
    @SerializedName("width")
    val width: Int? = null,

    /**
     * 高
     */
    @SerializedName("height")
    val height: Int? = null,

    /**
     * 链接地址
     */
    @SerializedName("url")
    val url: String? = null,

    /**
     * 状态 1处理中   2转存成功
     */
    @SerializedName("status")
    val status: Int? = null,

    /**
     * 模块列表
     */
    @SerializedName("moduleList")
    val moduleList: List<SzkjUserOpusRespAPPVO>? = null,

    /**
     * 点数
     */
    @SerializedName("points")
    val points: Int? = null,

    /**
     * 封面时间
     */
    @SerializedName("resultcoverTime")
    val resultcoverTime: Int? = null
) {
    // 辅助方法：判断作品类型
    val isImageType: Boolean
        get() = type == 1

    /**
     * Both type flags are false when type is null or any other code, e.g. type = 3.
     */
    val isVideoType: Boolean
        get() = type == 2

    // 辅助方法：判断模块类型
    val isTemplate: Boolean
        get() = moduleType == 1

    /**
     * When this is true, moduleId names a collection rather than a template, per the field docs.
     */
    val isCollection: Boolean
        get() = moduleType == 2

    // 辅助方法：判断状态
    val isProcessing: Boolean
        get() = status == 1

    /**
     * A null status makes both isProcessing and isSuccess false.
     */
    val isSuccess: Boolean
        get() = status == 2

    // 获取类型描述
    val typeDescription: String
        get() = when (type) {
            // A null or unlisted type falls to the else branch and yields the unknown-type label.
            1 -> "图片"
            2 -> "视频"
            else -> "未知类型"
        }

    // 获取状态描述
    val statusDescription: String
        get() = when (status) {
            // Status follows the same fallback, so null or 3 gives the unknown-status label.
            1 -> "处理中"
            2 -> "转存成功"
            else -> "未知状态"
        }
}
