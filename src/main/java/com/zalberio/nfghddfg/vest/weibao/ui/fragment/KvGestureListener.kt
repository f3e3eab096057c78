/*
 * Snaps a horizontal KV list by whole pages. Each fling derives the current page from the first
 * visible position, moves one page in the fling's direction within bounds, and smooth-scrolls rvKv
 * to that page's first item.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.view.GestureDetector
import android.view.MotionEvent

import androidx.recyclerview.widget.LinearLayoutManager

import com.zalberio.nfghddfg.vest.weibao.model.KvItem

/**
 * KV手势监听器 - 用于实现翻页效果
 */
class KvGestureListener(
    private val layoutManager: LinearLayoutManager,
    private val kvList: List<KvItem>,
    private val pageSize: Int,
    private val fragment: QQPhotoBFragment
) : GestureDetector.SimpleOnGestureListener() {
    
    /**
     * 处理滑动手势，实现翻页效果
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        
        val totalItems = kvList.size
        val currentPage = firstVisiblePosition / pageSize
        // Ceiling division: 10 items with page size 4 give 9 / 4 + 1 = 3 pages. Position 5 is page
        // 1, and a leftward fling (negative velocityX) targets page 2, position 8.
        val totalPages = (totalItems - 1) / pageSize + 1
        
        // 根据滑动方向决定翻页
        val deltaX = velocityX
        val targetPage = when {
            deltaX < 0 && currentPage < totalPages - 1 -> currentPage + 1  // 向左滑动，下一页
            deltaX > 0 && currentPage > 0 -> currentPage - 1  // 向右滑动，上一页
            else -> currentPage  // 保持当前页
        }
        
        val targetPosition = targetPage * pageSize
        
        // 安全地调用RecyclerView方法
        fragment.binding?.rvKv?.smoothScrollToPosition(targetPosition)
        return true
    }
}
