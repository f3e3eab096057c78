/*
 * Saves each non-empty URL as an MP4 through the compatibility helper and counts the successes. It
 * then hands that count to a completion action on the main thread, or runs a failure toast action
 * there if anything throws.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BMWVestEightFragment.saveResultToLocalJob(
    urlsToSave: List<String>,
) {
    try {
        var savedCount = 0
        for (url in urlsToSave) {
            if (url.isNotEmpty()) {
                // The name comes from the current millisecond, so two saves within one millisecond
                // get the same name.
                val fileName = "HyShow_${System.currentTimeMillis()}.mp4"
                val success = OPPOCompatibilityUtils.saveVideoEnhanced(
                    requireActivity(),
                    url,
                    fileName
                )
                if (success) savedCount++
            }
        }
        // With three URLs, one empty and one failing, the count is 1.
        withContext(Dispatchers.Main, SaveResultCompletionAction(savedCount, this))
    } catch (e: Exception) {
        LogUtils.e("VestEightFragment", "保存失败", e)
        withContext(Dispatchers.Main, SaveFailureToastAction(this, e))
    }
}
