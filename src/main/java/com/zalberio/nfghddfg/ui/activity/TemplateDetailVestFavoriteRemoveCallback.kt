/*
 * Handles the reply to removing a favorite: success sets the cached template detail's selection
 * flag to 0, and an error redraws the icon with the state held before the tap.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 取消收藏回调
 */
class TemplateDetailVestFavoriteRemoveCallback(
    private val activity: TemplateDetailVestActivity,
    private val isCurrentlyFavorite: Boolean
) : BaseRepository.OnResponseListener<Int> {
    override fun onSuccess(data: Int) {
        LogUtils.d("TemplateDetailVestActivity", "取消收藏成功: $data")
        // 更新本地状态
        activity.templateDetail?.isSelect = 0L
    }

    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("TemplateDetailVestActivity", "取消收藏失败: $errorMsg")

        // 恢复UI状态
        val ivFavorite = activity.binding.ivFavorite
        activity.updateFavoriteIcon(ivFavorite, isCurrentlyFavorite)
    }
}
