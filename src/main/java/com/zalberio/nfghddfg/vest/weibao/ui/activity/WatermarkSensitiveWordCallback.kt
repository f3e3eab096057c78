/*
 * Turns the result of a server sensitive-word check into one hasSensitiveWord flag for the
 * callback, logging under the WatermarkPhotoEdit tag. A null or false success value counts as
 * sensitive.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 敏感词检测回调类
 * @param fieldName 字段名称
 * @param callback 检测结果回调
 */
class WatermarkSensitiveWordCallback(private val fieldName: String, private val callback: (Boolean) -> Unit) :
    BaseRepository.OnResponseListener<Boolean> {
    override fun onSuccess(data: Boolean?) {
        // data为true表示无敏感词，其余情况视为包含敏感词
        val hasSensitiveWord = (data != true)
        LogUtils.d("WatermarkPhotoEdit", "$fieldName"+"敏感词检测结果: data=$data, hasSensitiveWord=$hasSensitiveWord")
        callback(hasSensitiveWord)
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("WatermarkPhotoEdit", "$fieldName"+"敏感词检测失败: code=$code, errorMsg=$errorMsg")
        // code为1或错误信息包含"敏感"时视为包含敏感词，否则按网络错误放行
        val hasSensitiveWord = code == 1 || errorMsg.contains("敏感词") || errorMsg.contains("敏感")
        if (hasSensitiveWord) {
            LogUtils.w("WatermarkPhotoEdit", "$fieldName"+"包含敏感词: $errorMsg")
        } else {
            LogUtils.w("WatermarkPhotoEdit", "$fieldName"+"敏感词检测网络错误，允许继续: $errorMsg")
        }
        callback(hasSensitiveWord)
    }
}
