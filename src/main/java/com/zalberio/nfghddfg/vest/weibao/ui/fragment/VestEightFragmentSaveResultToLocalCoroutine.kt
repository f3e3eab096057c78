/*
 * Saves each non-empty URL to the gallery as an .mp4 through OPPOCompatibilityUtils and counts the
 * successes. It then switches to the main dispatcher to show a toast with that count. Any
 * exception stops the loop and shows a failure toast instead.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOCompatibilityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * VestEightFragment 的协程保存方法
 */
internal suspend fun VestEightFragment.saveResultToLocalCoroutine(urlsToSave: List<String>) {
    try {
        // Only successful saves are counted, and empty URLs are skipped. For example, three URLs
        // with one empty and one failing give a count of 1.
        var savedCount = 0
        
        // 保存视频到相册
        for (videoUrl in urlsToSave) {
            if (videoUrl.isNotEmpty()) {
                val fileName = "HyShow_${System.currentTimeMillis()}.mp4"
                val success = OPPOCompatibilityUtils.saveVideoEnhanced(
                    requireActivity(),
                    videoUrl,
                    fileName
                )
                if (success) {
                    savedCount++
                }
            }
        }
        
        withContext(Dispatchers.Main) {
            showSaveResultToast(this@saveResultToLocalCoroutine, savedCount)
        }
    } catch (e: Exception) {
        LogUtils.e("VestEightFragment", "保存失败", e)
        withContext(Dispatchers.Main) {
            showSaveFailureToast(this@saveResultToLocalCoroutine, e)
        }
    }
}
