/*
 * Listener for the add-favorite request: success marks the activity's template detail as selected,
 * and failure redraws the favorite icon using a flag captured when the listener was built.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * TemplateDetailActivity的收藏添加回调类
 * 处理添加收藏结果
 */
class FavoriteAddCallback(
    private val activity: TemplateDetailActivity,
    private val isCurrentlyFavorite: Boolean
) : BaseRepository.OnResponseListener<Int> {
    
    /**
     * If templateDetail is null, the select flag update is skipped without error.
     */
    override fun onSuccess(data: Int) {
        LogUtils.d("TemplateDetailActivity", "添加收藏成功: $data")
        // 收藏成功，select字段设置为1
        activity.templateDetail?.isSelect = 1L
    }
    
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("TemplateDetailActivity", "添加收藏失败: $errorMsg")
        // 添加失败，恢复UI状态
        val binding = activity.binding
        // The flag fixed at construction decides the icon state, so ivFavorite shows the
        // pre-request state again.
        activity.updateFavoriteIcon(binding.ivFavorite, isCurrentlyFavorite)
    }
}
