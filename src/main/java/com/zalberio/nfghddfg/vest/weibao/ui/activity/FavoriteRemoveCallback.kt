/*
 * Listener for the remove-favorite request: success marks the activity's template detail as
 * unselected, and failure redraws the favorite icon using a flag captured when the listener was
 * built.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * TemplateDetailActivity的收藏移除回调类
 * 处理取消收藏结果
 */
class FavoriteRemoveCallback(
    private val activity: TemplateDetailActivity,
    private val isCurrentlyFavorite: Boolean
) : BaseRepository.OnResponseListener<Int> {
    
    /**
     * If templateDetail is null, the select flag update is skipped without error.
     */
    override fun onSuccess(data: Int) {
        LogUtils.d("TemplateDetailActivity", "取消收藏成功: $data")
        // 取消收藏成功，select字段设置为0
        activity.templateDetail?.isSelect = 0L
    }
    
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("TemplateDetailActivity", "取消收藏失败: $errorMsg")
        // 取消失败，恢复UI状态
        val binding = activity.binding
        // The flag fixed at construction decides the icon state, so ivFavorite shows the
        // pre-request state again.
        activity.updateFavoriteIcon(binding.ivFavorite, isCurrentlyFavorite)
    }
}
