/*
 * Continues the share flow after the pay popup check: sharing goes ahead unless the returned
 * config has necessarily set to 1.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.utils.LogUtils

private const val TAG = "CreationResultActivity"

/**
 * 分享流程中付费弹窗成功回调处理
 */
internal class ShareAfterPopupCallback(
    private val activity: MFCCreationResultActivity
) : (SzkjGoodsPayPopRespVO?) -> Unit {
    
    override fun invoke(vo: SzkjGoodsPayPopRespVO?) {
        if (vo != null) {
            LogUtils.d(TAG, "检测到付费弹窗配置或挽留弹窗关闭")
            // With necessarily equal to 1 the method returns without sharing; any other value, or
            // a null config, calls handleShareContent, so both non-blocking paths end the same
            // way.
            if (vo.necessarily == 1) {
                LogUtils.d(TAG, "硬卡模式，不继续制作流程")
                return
            } else {
                LogUtils.d(TAG, "非硬卡模式，继续制作流程")
                activity.handleShareContent()
            }
        } else {
            LogUtils.d(TAG, "无需显示付费弹窗，继续分享流程")
            activity.handleShareContent()
        }
    }
}
