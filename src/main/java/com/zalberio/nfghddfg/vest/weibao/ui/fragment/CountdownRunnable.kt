/*
 * Shows a once-per-second countdown in tvCountdown by reposting itself on the fragment's
 * mainHandler, then hides the view and calls onComplete when the shared counter reaches zero.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.view.View
import kotlin.jvm.internal.Ref

internal class CountdownRunnable(
    private val remaining: Ref.IntRef,
    private val fragment: WatermarkCameraFragment,
    private val onComplete: () -> Unit
) : Runnable {
    override fun run() {
        if (remaining.element > 0) {
            val binding = fragment.binding
            binding.tvCountdown.text = remaining.element.toString()
            // Starting from 3, the runs show 3, 2 and 1, and the fourth run completes; a start of
            // 0 or less completes at once.
            remaining.element--
            fragment.mainHandler.postDelayed(this, 1000L)
        } else {
            val binding = fragment.binding
            binding.tvCountdown.visibility = View.GONE
            onComplete()
        }
    }
}
