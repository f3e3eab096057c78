/*
 * Handles the reply to a remove-favorite request for TemplateDetailVestActivity: success sets the
 * loaded template's isSelect to 0, and failure redraws the favorite icon with the
 * isCurrentlyFavorite value given at construction.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 取消收藏回调处理类
 */
class RemoveFavoriteCallback(
    private val activity: TemplateDetailVestActivity,
    private val isCurrentlyFavorite: Boolean
) : BaseRepository.OnResponseListener<Int> {
    override fun onSuccess(data: Int) {
        LogUtils.d("TemplateDetailVestActivity", "取消收藏成功: $data")
        // Skipped when no template detail is loaded.
        activity.templateDetail?.let {
            it.isSelect = 0
        }
    }
    
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("TemplateDetailVestActivity", "取消收藏失败: $errorMsg")
        // 恢复图标状态
        activity.updateFavoriteIcon(activity.binding.ivFavorite, isCurrentlyFavorite)
    }
}
