package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 添加收藏回调类
 * 处理添加收藏操作的成功和失败回调
 * 
 * @param activity 模板详情Activity实例
 * @param isCurrentlyFavorite 操作前的收藏状态
 */
class TemplateDetailFavoriteAddCallback(
    private val activity: TemplateDetailActivity, // 直接传入具体的Activity类型
    private val isCurrentlyFavorite: Boolean
) : BaseRepository.OnResponseListener<Int> {
    
    /**
     * 添加收藏成功时的回调方法
     * 
     * @param data 响应数据
     */
    override fun onSuccess(data: Int) {
        // Success only updates the cached detail and does nothing when templateDetail is null; the
        // icon is not touched here.
        LogUtils.d("TemplateDetailActivity", "添加收藏成功: $data")
        // 更新模板详情数据中的收藏状态（通过直接访问Activity的字段）
        activity.templateDetail?.let { it.isSelect = 1L } // 1表示已收藏
    }
    
    /**
     * 添加收藏失败时的回调方法
     * 
     * @param code 错误码
     * @param errorMsg 错误信息
     */
    override fun onError(code: Int, errorMsg: String) {
        // Failure puts the icon back to its state before the request; templateDetail.select is
        // left unchanged.
        LogUtils.e("TemplateDetailActivity", "添加收藏失败: $errorMsg")
        // 恢复原图标（通过直接访问Activity的binding）
        activity.updateFavoriteIcon(activity.binding.ivFavorite, isCurrentlyFavorite)
    }
}
