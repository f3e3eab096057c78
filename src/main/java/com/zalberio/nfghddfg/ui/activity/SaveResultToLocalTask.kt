/*
 * Saves video URLs one after another through OPPOCompatibilityUtils and counts the successes. It
 * then switches to the main thread to close the loading dialog and report the result. One success
 * is enough for the success toast, so with three URLs and one success the user still sees it.
 */
package com.zalberio.nfghddfg.ui.activity

import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存结果到本地任务
 */
internal class SaveResultToLocalTask(private val urlsToSave: List<String>, private val activity: VestEightActivity) {
    suspend fun run() {
        try {
            var successCount = 0
            for (url in urlsToSave) {
                // Empty URLs are skipped and count as neither success nor failure, so an all-empty
                // list reports failure.
                if (url.isNotEmpty()) {
                    val fileName = "HyShow_${System.currentTimeMillis()}.mp4"
                    
                    // 使用增强版兼容性工具保存视频
                    val success = OPPOCompatibilityUtils.saveVideoEnhanced(activity, url, fileName)
                    if (success) {
                        successCount++
                    }
                }
            }

            // The dialog and toasts are UI calls, hence the switch to Dispatchers.Main.
            withContext(Dispatchers.Main) {
                LoadingDialogUtils.dismiss()
                if (successCount > 0) {
                    ToastUtil.show(activity, "保存成功")
                } else {
                    ToastUtil.show(activity, "保存失败")
                }
            }
        } catch (e: Exception) {
            // Any exception ends the loop, so the remaining URLs are not attempted.
            LogUtils.e(activity.TAG, "保存失败", e)
            withContext(Dispatchers.Main) {
                LoadingDialogUtils.dismiss()
                ToastUtil.show(activity, "保存失败：${e.message}")
            }
        }
    }
}
