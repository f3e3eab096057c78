package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 取消收藏回调类
 * 处理取消收藏操作的成功和失败回调
 * 
 * @param activity 模板详情Activity实例
 * @param isCurrentlyFavorite 操作前的收藏状态
 */
class TemplateDetailFavoriteRemoveCallback(
    private val activity: TemplateDetailActivity, // 直接传入具体的Activity类型
    private val isCurrentlyFavorite: Boolean
) : BaseRepository.OnResponseListener<Int> {
    
    /**
     * 取消收藏成功时的回调方法
     * 
     * @param data 响应数据
     */
    override fun onSuccess(data: Int) {
        // Success only updates the cached detail and does nothing when templateDetail is null; the
        // icon stays as already set.
        LogUtils.d("TemplateDetailActivity", "取消收藏成功: $data")
        // 更新模板详情数据中的收藏状态
        activity.templateDetail?.let { it.isSelect = 0L } // 0表示未收藏
    }
    
    /**
     * 取消收藏失败时的回调方法
     * 
     * @param code 错误码
     * @param errorMsg 错误信息
     */
    override fun onError(code: Int, errorMsg: String) {
        // Failure restores the icon to the pre-request state; select keeps its old value.
        LogUtils.e("TemplateDetailActivity", "取消收藏失败: $errorMsg")
        // 恢复原图标
        activity.updateFavoriteIcon(activity.binding.ivFavorite, isCurrentlyFavorite)
    }
}
