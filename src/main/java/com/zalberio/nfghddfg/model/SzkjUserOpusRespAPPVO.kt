/*
 * Holds one user work as Gson fills it from JSON under the keys named in each SerializedName.
 * Every field is nullable with a null default, so a key missing from the JSON stays null. The
 * predicates compare the type, moduleType and status codes and return false when the field is
 * null. The two description methods turn the same codes into Chinese labels.
 */
package com.zalberio.nfghddfg.model

import com.google.gson.annotations.SerializedName

/**
 * moduleList holds this same type, so works can nest inside works to any depth.
 */
data class SzkjUserOpusRespAPPVO(
    @SerializedName("id")
    val id: Long? = null,
    
    @SerializedName("moduleId")
    val moduleId: Long? = null,
    
    @SerializedName("type")
    val type: Int? = null,
    
    @SerializedName("moduleType")
    val moduleType: Int? = null,
    
    @SerializedName("name")
    val name: String? = null,
    
    @SerializedName("nameType")
    val nameType: Int? = null,
    
    @SerializedName("describe")
    val describe: String? = null,
    
    @SerializedName("cover")
    val cover: String? = null,
    
    @SerializedName("width")
    val width: Int? = null,
    
    @SerializedName("height")
    val height: Int? = null,
    
    @SerializedName("url")
    val url: String? = null,
    
    @SerializedName("status")
    val status: Int? = null,
    
    @SerializedName("moduleList")
    val moduleList: List<SzkjUserOpusRespAPPVO>? = null,
    
    @SerializedName("points")
    val points: Int? = null,
    
    @SerializedName("resultcoverTime")
    val resultcoverTime: Int? = null
) {
    /**
     * 判断是否为图片类型
     */
    fun isImageType(): Boolean = type == 1
    
    /**
     * 判断是否为视频类型
     */
    fun isVideoType(): Boolean = type == 2
    
    /**
     * 判断是否为模板类型(1:模板 2:合集)
     */
    fun isTemplate(): Boolean = moduleType == 1
    
    /**
     * 判断是否为合集类型(1:模板 2:合集)
     */
    fun isCollection(): Boolean = moduleType == 2
    
    /**
     * 判断是否处于处理中状态
     */
    fun isProcessing(): Boolean = status == 1
    
    /**
     * 判断是否处于成功状态
     */
    fun isSuccess(): Boolean = status == 2
    
    /**
     * 获取类型描述
     */
    fun getTypeDescription(): String {
        // A null type or any code other than 1 or 2 falls to else, so type 3 yields "未知类型".
        return when(type) {
            1 -> "图片"
            2 -> "视频"
            else -> "未知类型"
        }
    }
    
    /**
     * 获取状态描述
     */
    fun getStatusDescription(): String {
        // Matches isProcessing and isSuccess, so a null status, or 0, gives "未知状态".
        return when(status) {
            1 -> "处理中"
            2 -> "转存成功"
            else -> "未知状态"
        }
    }
}
