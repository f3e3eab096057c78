/*
 * Saves each non-empty URL as a video through the compatibility helper and counts the successes.
 * Then, on the main thread, it dismisses the loading dialog and shows a single toast. Any
 * exception stops the loop, is logged, and produces a failure toast that includes its message.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存结果到本地
 */
suspend fun WWAVestEightActivity.saveResultToLocal(urlsToSave: List<String>) {
    try {
        var successCount = 0
        for (url in urlsToSave) {
            if (url.isNotEmpty()) {
                // The name comes from the current time in milliseconds, so each save gets a
                // timestamped name.
                val fileName = "HyShow_${System.currentTimeMillis()}.mp4"

                // 使用OPPO兼容工具类保存视频
                val success = OPPOCompatibilityUtils.saveVideoEnhanced(this, url, fileName)
                if (success) {
                    successCount++
                }
            }
        }

        withContext(Dispatchers.Main) {
            LoadingDialogUtils.dismiss()
            // One success is enough for the success toast; for example, if 1 of 3 URLs is saved,
            // the toast still says it worked.
            if (successCount > 0) {
                ToastUtil.show(this@saveResultToLocal, "保存成功")
            } else {
                ToastUtil.show(this@saveResultToLocal, "保存失败")
            }
        }
    } catch (e: Exception) {
        LogUtils.e(TAG, "保存失败", e)
        withContext(Dispatchers.Main) {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(this@saveResultToLocal, "保存失败：${e.message}")
        }
    }
}
