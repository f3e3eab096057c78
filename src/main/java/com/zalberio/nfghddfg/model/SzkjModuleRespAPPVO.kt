/*
 * Holds one module record read by Gson, whose SerializedName keys match the JSON, and nests child
 * modules through moduleList when the record is a collection. Helpers turn the numeric codes into
 * booleans and labels: free equal to 0 means free, isSelect equal to 1 means selected, and
 * moduleType 1 or 2 marks a template or a collection. Only id and isSelect can change after
 * construction. Several accessors carry JvmName overrides so that a Kotlin property and a method
 * with the same base name can both exist on the JVM.
 */
package com.zalberio.nfghddfg.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 应用端 - 模块信息 Response VO
 */
data class SzkjModuleRespAPPVO(
    /**
     * 封面
     */
    @SerializedName("cover")
    val cover: String? = null,

    /**
     * 描述
     */
    @SerializedName("describe")
    val describe: String? = null,

    /**
     * 人脸个数
     */
    @SerializedName("faceNum")
    val faceNum: Long? = null,

    /**
     * 人脸类型
     */
    @SerializedName("faceType")
    val faceType: Long? = null,

    /**
     * 脸部URL
     */
    @SerializedName("faceUrl")
    val faceURL: String? = null,

    /**
     * 是否免费(0:免费)
     */
    @SerializedName("free")
    val free: Long? = null,

    /**
     * 图片/视频高度
     */
    @SerializedName("height")
    val height: Long? = null,

    /**
     * 编号
     */
    @SerializedName("id")
    var id: Long? = null,

    /**
     * 是否选择
     */
    @SerializedName("isSelect")
    @set:JvmName("setIsSelect")
    var isSelect: Long? = null,

    /**
     * 合成时长
     */
    @SerializedName("makeTime")
    val makeTime: Long? = null,

    /**
     * 合成类型
     */
    @SerializedName("makeType")
    val makeType: Long? = null,

    /**
     * 模块列表
     */
    @SerializedName("moduleList")
    val moduleList: List<SzkjModuleRespAPPVO>? = null,

    /**
     * 模块类型(1:模板,2:合集)
     */
    @SerializedName("moduleType")
    val moduleType: Long? = null,

    /**
     * 模块名称
     */
    @SerializedName("name")
    val name: String? = null,

    /**
     * 名称类型
     */
    @SerializedName("nameType")
    val nameType: Long? = null,

    /**
     * 平台(1:火山,2:腾讯,3:阿里)
     */
    @SerializedName("platform")
    val platform: Long? = null,

    /**
     * 玩法
     */
    @SerializedName("playType")
    val playType: Long? = null,

    /**
     * 点数
     */
    @SerializedName("points")
    val points: Long? = null,

    /**
     * 结果封面时间
     */
    @SerializedName("resultcoverTime")
    val resultcoverTime: Long? = null,

    /**
     * 排序
     */
    @SerializedName("sort")
    val sort: Long? = null,

    /**
     * 类型
     */
    @SerializedName("type")
    val type: Long? = null,

    /**
     * 视频/图片URL
     */
    @SerializedName("url")
    val url: String? = null,

    /**
     * 图片/视频宽度
     */
    @SerializedName("width")
    val width: Long? = null
) : Serializable {

    // callers use these in the property form as well as the call form
    @get:JvmName("freeValue")
    val isFree: Boolean get() = isFree()

    // True only when isSelect is exactly 1, so null or 0 read as unselected; the getter is renamed
    // because the isSelected() method already owns that JVM name.
    @get:JvmName("selectedValue")
    val isSelected: Boolean get() = isSelected()

    // Alias for isSelect; the setter must be renamed because setSelect(Long?) is declared below,
    // and both accessors share the name selectValue, told apart by their parameters.
    @get:JvmName("selectValue")
    @set:JvmName("selectValue")
    var select: Long?
        get() = isSelect
        set(value) { isSelect = value }

    // Takes the JVM name setSelect, which is why the isSelect property's setter is renamed to
    // setIsSelect.
    fun setSelect(value: Long?) {
        isSelect = value
    }

    /**
     * 是否免费
     */
    fun isFree(): Boolean = free == 0L

    /**
     * 是否被选择
     */
    fun isSelected(): Boolean = isSelect == 1L

    /**
     * 是否为合集
     */
    fun isCollection(): Boolean = moduleType == 2L

    /**
     * 是否为模板
     */
    fun isTemplate(): Boolean = moduleType == 1L

    /**
     * 获取玩法描述
     */
    val playTypeDescription: String get() = when (playType) {
        // Codes are matched exactly, so a null playType or any code outside 1–6, 201, 301 and 302
        // gives the unknown label.
        1L -> "高清化"
        2L -> "老照片修复"
        3L -> "表情编辑"
        4L -> "卡通风格化"
        5L -> "希区柯克特效"
        6L -> "一键美颜"
        201L -> "表情动图"
        301L -> "悦动人像"
        302L -> "舞动人像"
        else -> "未知玩法"
    }

    /**
     * 获取平台描述
     */
    fun getPlatformDescription(): String = when (platform) {
        // A null platform or any value other than 1, 2 or 3 gives the unknown-platform label.
        1L -> "火山"
        2L -> "腾讯"
        3L -> "阿里"
        else -> "未知平台"
    }
}
