/*
 * Shows the end-of-list footer on a ByRecyclerView and clears it later by switching load-more off
 * and on again. The show methods call loadMoreEnd() at once and queue hideLoadMoreEnd on one
 * shared main-thread handler. hideLoadMoreEnd then posts its own steps on the view, so with the
 * default delay the footer is cleared at about 2000 ms and load-more is back on about 100 ms
 * later. resetLoadMoreListener uses the same pattern and also attaches a new listener.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.os.Handler
import android.os.Looper
import me.jingbin.library.ByRecyclerView

/**
 * 加载更多结束提示工具类
 * - 统一管理 loadMoreEnd() 调用
 * - 提供2秒后自动隐藏"没有更多数据了"提示的功能
 */
object LoadMoreEndHelper {
    
    private const val TAG = "LoadMoreEndHelper"
    
    // 默认隐藏时间（毫秒）
    private const val DEFAULT_HIDE_DELAY = 2000L
    
    // 全局Handler，用于延迟任务
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * 显示加载更多结束提示并在指定时间后自动隐藏
     * @param recyclerView ByRecyclerView实例
     * @param delayMillis 延迟时间（毫秒），默认2000ms
     */
    @JvmStatic
    fun showLoadMoreEndWithAutoHide(
        recyclerView: ByRecyclerView, 
        delayMillis: Long = DEFAULT_HIDE_DELAY
    ) {
        // 1. 显示"已经到底啦"提示（使用 loadMoreEnd()）
        recyclerView.loadMoreEnd()
        
        // 2. 设置延迟任务，在几秒后自动隐藏该提示
        handler.postDelayed({
            // This runs on the main thread after the delay, outside the caller's stack, so an
            // exception from the hide is caught and logged here instead of reaching the looper.
            try {
                hideLoadMoreEnd(recyclerView)
            } catch (e: Exception) {
                LogUtils.e(TAG, "自动隐藏失败: ${e.message}")
            }
        }, delayMillis)
    }
    
    /**
     * 显示加载更多结束提示并在指定时间后自动隐藏（带回调）
     * @param recyclerView ByRecyclerView实例
     * @param delayMillis 延迟时间（毫秒）
     * @param onHideComplete 隐藏完成后的回调
     */
    @JvmStatic
    fun showLoadMoreEndWithAutoHide(
        recyclerView: ByRecyclerView, 
        delayMillis: Long,
        onHideComplete: (() -> Unit)? = null
    ) {
        // 1. 显示"已经到底啦"提示（使用 loadMoreEnd()）
        recyclerView.loadMoreEnd()
        
        // 2. 设置延迟任务，在几秒后自动隐藏该提示
        handler.postDelayed({
            // The callback runs only if hideLoadMoreEnd returns normally. Because hideLoadMoreEnd
            // catches its own errors, this happens once the reset steps are queued, before the
            // delayed re-enable has run.
            try {
                hideLoadMoreEnd(recyclerView)
                onHideComplete?.invoke()
            } catch (e: Exception) {
                LogUtils.e(TAG, "自动隐藏失败: ${e.message}")
            }
        }, delayMillis)
    }
    
    /**
     * 安全地重新启用加载更多功能并重新设置监听器
     * @param recyclerView ByRecyclerView实例
     * @param loadMoreListener 加载更多监听器
     */
    @JvmStatic
    fun resetLoadMoreListener(
        recyclerView: ByRecyclerView,
        loadMoreListener: () -> Unit
    ) {
        // Three steps run on the view's queue: disable now, re-enable after about 200 ms, then
        // attach the listener about 100 ms after that, so load-more stays off for roughly 300 ms.
        // Each posted block has its own try because the outer one has already returned when they
        // run.
        try {
            // 先禁用加载更多功能
            recyclerView.setLoadMoreEnabled(false)
            
            // 延迟200ms后重新启用加载更多功能
            recyclerView.postDelayed({
                try {
                    // 重新启用加载更多功能
                    recyclerView.setLoadMoreEnabled(true)
                    LogUtils.d(TAG, "重新启用加载更多功能成功")
                    
                    // 再次延迟100ms后重新设置加载更多监听器
                    recyclerView.postDelayed({
                        try {
                            // 重新设置加载更多监听器，恢复正常功能
                            recyclerView.setOnLoadMoreListener {
                                loadMoreListener.invoke()
                            }
                            LogUtils.d(TAG, "重新设置加载更多监听器成功")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "重新设置加载更多监听器失败: ${e.message}")
                        }
                    }, 100)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "重新启用加载更多功能失败: ${e.message}")
                }
            }, 200)
            
            // This is logged right after scheduling, before either delayed step has run.
            LogUtils.d(TAG, "开始重新设置加载更多监听器")
        } catch (e: Exception) {
            LogUtils.e(TAG, "重新设置加载更多监听器失败: ${e.message}")
        }
    }
    
    /**
     * 隐藏"没有更多数据了"提示
     * @param recyclerView ByRecyclerView实例
     */
    @JvmStatic
    fun hideLoadMoreEnd(recyclerView: ByRecyclerView) {
        // Ends the load-more state and any refresh first. On the next turn of the view's queue it
        // switches load-more off, then back on 100 ms later, and leaves the existing listener in
        // place.
        try {
            // 先调用loadMoreComplete()
            recyclerView.loadMoreComplete()
            
            // 确保刷新状态为false
            recyclerView.setRefreshing(false)
            
            // 通过post在下一帧执行状态重置
            recyclerView.post {
                try {
                    // 禁用加载更多功能，让RecyclerView隐藏"没有更多数据了"提示
                    recyclerView.setLoadMoreEnabled(false)
                    
                    // 延迟100ms后重新启用加载更多功能，但不重新设置监听器
                    recyclerView.postDelayed({
                        try {
                            // 重新启用加载更多功能
                            recyclerView.setLoadMoreEnabled(true)
                            LogUtils.d(TAG, "重新启用加载更多功能成功")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "重新启用加载更多功能失败: ${e.message}")
                        }
                    }, 100)
                    
                    LogUtils.d(TAG, "开始重置加载更多状态")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "重置状态失败: ${e.message}")
                }
            }
            
            LogUtils.d(TAG, "成功隐藏'没有更多数据了'提示并开始重置状态")
        } catch (e: Exception) {
            LogUtils.e(TAG, "隐藏提示失败: ${e.message}")
        }
    }
    
    /**
     * 取消所有延迟任务（可选，用于清理）
     */
    @JvmStatic
    fun cancelAllAutoHideTasks() {
        // A null token removes every pending callback on the shared handler, so auto-hide tasks
        // for all views are dropped. Steps already posted on a view by hideLoadMoreEnd or
        // resetLoadMoreListener still run.
        handler.removeCallbacksAndMessages(null)
        LogUtils.d(TAG, "已取消所有自动隐藏任务")
    }
    
    /**
     * 设置默认的隐藏延迟时间
     * @param delayMillis 延迟时间（毫秒）
     */
    @JvmStatic
    fun setDefaultHideDelay(delayMillis: Long) {
        // 仅记录日志，实际仍使用默认常量
        LogUtils.d(TAG, "设置默认隐藏延迟时间: ${delayMillis}ms")
    }
}
