/*
 * Reduces the sensitive-word check response to one Boolean for the callback, where true means a
 * sensitive word was found.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 敏感词检测监听器
 * 检测失败时仅在 code 为 1 或错误信息提示敏感词时拦截，其余错误不拦截
 */
class SensitiveWordCheckListener(
    private val fieldName: String,
    private val callback: (Boolean) -> Unit
) : BaseRepository.OnResponseListener<Boolean> {
    override fun onSuccess(data: Boolean?) {
        // Only an explicit true counts as clean, so false and null both report a sensitive word.
        val hasSensitiveWord = data != true
        LogUtils.d("WatermarkCamera", "${fieldName}敏感词检测结果: data=$data, hasSensitiveWord=$hasSensitiveWord")
        callback(hasSensitiveWord)
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("WatermarkCamera", "${fieldName}敏感词检测失败: code=$code, errorMsg=$errorMsg")
        // Code 1, or any message containing 敏感, blocks the field. A code of 500 with an unrelated
        // message gives false and lets the user continue.
        val hasSensitiveWord = code == 1 || 
            errorMsg.contains("敏感词") || 
            errorMsg.contains("敏感")
        
        if (hasSensitiveWord) {
            LogUtils.w("WatermarkCamera", "${fieldName}包含敏感词: $errorMsg")
        } else {
            LogUtils.w("WatermarkCamera", "${fieldName}敏感词检测网络错误，允许继续: $errorMsg")
        }
        callback(hasSensitiveWord)
    }
}
