/*
 * Turns a horizontal fling on the KV list into a jump of exactly one page forward or back,
 * starting from the page that holds the first visible item, then smooth-scrolls to the first item
 * of that page.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.LinearLayoutManager

import com.zalberio.nfghddfg.model.KvItem

/**
 * KV区域滑动监听器
 */
class KvFlingListener internal constructor(
    private val layoutManager: LinearLayoutManager,
    private val kvList: List<KvItem>,
    private val pageSize: Int,
    private val fragment: BMWPhotoBFragment
) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val totalItems = kvList.size
        val currentPageIndex = firstVisible / pageSize
        val maxPage = (totalItems - 1) / pageSize

        val targetPageIndex = when {
            // A leftward fling (negative velocityX) advances, unless already on the last page. For
            // example, with firstVisible 4 and pageSize 3, the current page is 1, the target is 2,
            // and the list scrolls to position 6.
            velocityX < 0 && currentPageIndex < maxPage -> currentPageIndex + 1
            velocityX > 0 && currentPageIndex > 0 -> currentPageIndex - 1
            else -> currentPageIndex
        }

        val targetPosition = targetPageIndex * pageSize
        fragment.binding?.rvKv?.smoothScrollToPosition(targetPosition)
        return true
    }
}
