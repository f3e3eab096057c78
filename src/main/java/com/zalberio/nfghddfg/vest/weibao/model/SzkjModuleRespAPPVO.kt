/*
 * Holds one template entry that Gson builds from the JSON keys named in SerializedName. Every
 * field is nullable, so missing keys stay null. moduleList nests the same type, so a collection
 * entry holds its scene entries. The helper functions turn numeric codes into booleans or display
 * text, and the properties below give the same results in property form. Only id and isSelect are
 * mutable, and three write paths lead to that one selection field.
 */
package com.zalberio.nfghddfg.vest.weibao.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * C端-模板场景 Response VO
 */
data class SzkjModuleRespAPPVO(
    /**
     * 封面url
     */
    @SerializedName("cover")
    val cover: String? = null,

    /**
     * 模板描述
     */
    @SerializedName("describe")
    val describe: String? = null,

    /**
     * 面部数量
     */
    @SerializedName("faceNum")
    val faceNum: Long? = null,

    /**
     * 脸类型
     */
    @SerializedName("faceType")
    val faceType: Long? = null,

    /**
     * 脸url
     */
    @SerializedName("faceUrl")
    val faceURL: String? = null,

    /**
     * 0 表示免费
     */
    @SerializedName("free")
    val free: Long? = null,

    /**
     * 高度
     */
    @SerializedName("height")
    val height: Long? = null,

    /**
     * 主键
     */
    @SerializedName("id")
    var id: Long? = null,

    /**
     * 是否选中，1 表示选中
     */
    @SerializedName("isSelect")
    @set:JvmName("setIsSelect")
    var isSelect: Long? = null,

    /**
     * 生成时间
     */
    @SerializedName("makeTime")
    val makeTime: Long? = null,

    /**
     * 生成类型
     */
    @SerializedName("makeType")
    val makeType: Long? = null,

    /**
     * 场景模板列表
     */
    @SerializedName("moduleList")
    val moduleList: List<SzkjModuleRespAPPVO>? = null,

    /**
     * 模板类型：1场景模板，2集合模板
     */
    @SerializedName("moduleType")
    val moduleType: Long? = null,

    /**
     * 模板名称
     */
    @SerializedName("name")
    val name: String? = null,

    /**
     * 命名类型
     */
    @SerializedName("nameType")
    val nameType: Long? = null,

    /**
     * 平台 (1、火山 2、腾讯 3、阿里)
     */
    @SerializedName("platform")
    val platform: Long? = null,

    /**
     * 玩法
     */
    @SerializedName("playType")
    val playType: Long? = null,

    /**
     * 费用
     */
    @SerializedName("points")
    val points: Long? = null,

    @SerializedName("resultcoverTime")
    val resultcoverTime: Long? = null,

    /**
     * 排序字段
     */
    @SerializedName("sort")
    val sort: Long? = null,

    /**
     * 模板类型
     */
    @SerializedName("type")
    val type: Long? = null,

    /**
     * 样例效果路径
     */
    @SerializedName("url")
    val url: String? = null,

    /**
     * 宽度
     */
    @SerializedName("width")
    val width: Long? = null
) : Serializable {

    // callers use these in the property form as well as the call form
    @get:JvmName("freeValue")
    val isFree: Boolean get() = isFree()

    // Without JvmName, this getter would compile to isSelected() and clash with the function of
    // the same name; the same holds for the other renamed getters.
    @get:JvmName("selectedValue")
    val isSelected: Boolean get() = isSelected()

    @get:JvmName("collectionValue")
    val isCollection: Boolean get() = isCollection()

    @get:JvmName("playTypeDescriptionValue")
    val playTypeDescription: String get() = getPlayTypeDescription()

    // select has no field of its own and only forwards to isSelect; its setter is renamed because
    // the default name setSelect is taken by the function below.
    @get:JvmName("selectValue")
    @set:JvmName("selectValue")
    var select: Long?
        get() = isSelect
        set(value) { isSelect = value }

    // The default setter of a property named isSelect would also be setSelect, which is why
    // isSelect's setter is renamed setIsSelect.
    fun setSelect(value: Long?) {
        isSelect = value
    }

    /**
     * 检查是否免费
     */
    fun isFree(): Boolean {
        // Only an explicit 0 counts as free; null or 5 both give false.
        return free != null && free == 0L
    }

    /**
     * 检查是否被选中
     */
    fun isSelected(): Boolean {
        // Only 1 counts as selected; null or 0 gives false.
        return isSelect != null && isSelect == 1L
    }

    /**
     * 检查是否是集合模板
     */
    fun isCollection(): Boolean {
        // moduleType 2 means collection and 1 means scene template; null or any other value makes
        // both checks false.
        return moduleType != null && moduleType == 2L
    }

    /**
     * 检查是否是场景模板
     */
    fun isTemplate(): Boolean {
        return moduleType != null && moduleType == 1L
    }

    /**
     * 获取玩法描述
     */
    fun getPlayTypeDescription(): String {
        // A null playType or an unlisted code such as 7 falls through to the else text.
        return when (playType) {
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
    }

    /**
     * 获取平台描述
     */
    fun getPlatformDescription(): String {
        // A null platform or an unlisted code such as 4 gives the unknown-platform text.
        return when (platform) {
            1L -> "火山"
            2L -> "腾讯"
            3L -> "阿里"
            else -> "未知平台"
        }
    }
}
