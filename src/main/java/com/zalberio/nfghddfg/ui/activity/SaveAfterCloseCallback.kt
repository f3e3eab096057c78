/*
 * Runs after the retention popup closes during saving and resumes the save unless the popup config
 * requires stopping.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO
import com.zalberio.nfghddfg.utils.LogUtils

private const val TAG = "CreationResultActivity"

/**
 * 保存流程中挽留弹窗关闭处理
 */
internal class SaveAfterCloseCallback(
    private val activity: MFCCreationResultActivity
) : (SzkjGoodsPayPopRespVO?) -> Unit {
    
    override fun invoke(vo: SzkjGoodsPayPopRespVO?) {
        LogUtils.d(TAG, "挽留弹窗关闭，检查硬卡并阻止保存")
        // Only a non-null config with necessarily equal to 1 stops here; a null config or any
        // other value, such as 0, goes on to handleSaveContent.
        if (vo != null && vo.necessarily == 1) {
            LogUtils.d(TAG, "硬卡模式，不继续保存流程")
        } else {
            LogUtils.d(TAG, "非硬卡模式或无配置，继续保存流程")
            activity.handleSaveContent()
        }
    }
}
