/*
 * Shows the ByRecyclerView "no more data" footer and later clears it by calling loadMoreComplete
 * and then turning load-more off and back on. Both showLoadMoreEndWithAutoHide overloads schedule
 * hideLoadMoreEnd on one shared main-looper Handler. The reset steps inside hideLoadMoreEnd and
 * resetLoadMoreListener are posted on the view itself. Every step sits in its own try block, so
 * failures are only logged and never reach the caller or the main loop.
 */
package com.zalberio.nfghddfg.utils

import android.os.Handler
import android.os.Looper
import me.jingbin.library.ByRecyclerView

/**
 * 加载更多提示工具类
 */
object LoadMoreEndHelper {

    /** 默认隐藏延迟时间(毫秒) */
    private const val DEFAULT_HIDE_DELAY = 2000L

    /** 主线程Handler，用于延迟执行自动隐藏任务 */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 显示LoadMoreEnd并在指定时间后自动隐藏
     * @param recyclerView ByRecyclerView实例
     * @param delayMillis 隐藏延迟时间(毫秒)
     */
    @JvmStatic
    fun showLoadMoreEndWithAutoHide(
        recyclerView: ByRecyclerView,
        delayMillis: Long = DEFAULT_HIDE_DELAY
    ) {
        recyclerView.loadMoreEnd()
        // With the default 2000 ms, the footer shows now, hideLoadMoreEnd runs at 2000 ms, and
        // load-more comes back on about 100 ms later, after one more posted message.
        handler.postDelayed({
            try {
                hideLoadMoreEnd(recyclerView)
            } catch (e: Exception) {
                LogUtils.e("LoadMoreEndHelper", "自动隐藏失败: ${e.message}")
            }
        }, delayMillis)
    }

    /**
     * 显示LoadMoreEnd并在指定时间后自动隐藏
     * @param recyclerView ByRecyclerView实例
     * @param delayMillis 隐藏延迟时间(毫秒)
     * @param onHideComplete 隐藏完成后的回调
     */
    @JvmStatic
    fun showLoadMoreEndWithAutoHide(
        recyclerView: ByRecyclerView,
        delayMillis: Long,
        onHideComplete: (() -> Unit)? = null
    ) {
        recyclerView.loadMoreEnd()
        handler.postDelayed({
            try {
                hideLoadMoreEnd(recyclerView)
                // The callback runs as soon as hideLoadMoreEnd returns, which is before its posted
                // disable and re-enable have run; if the callback throws, the catch below only
                // logs it.
                onHideComplete?.invoke()
            } catch (e: Exception) {
                LogUtils.e("LoadMoreEndHelper", "自动隐藏失败: ${e.message}")
            }
        }, delayMillis)
    }

    /**
     * 安全地重新设置加载更多监听器
     * @param recyclerView ByRecyclerView实例
     * @param loadMoreListener 新的加载更多监听器
     */
    @JvmStatic
    fun resetLoadMoreListener(
        recyclerView: ByRecyclerView,
        loadMoreListener: () -> Unit
    ) {
        try {
            // Load-more goes off now and back on at 200 ms, and the new listener is attached about
            // 100 ms after that. For roughly 300 ms, reaching the end triggers no new listener.
            recyclerView.setLoadMoreEnabled(false)
            recyclerView.postDelayed({
                try {
                    recyclerView.setLoadMoreEnabled(true)
                    LogUtils.d("LoadMoreEndHelper", "重新启用加载更多功能成功")
                    recyclerView.postDelayed({
                        try {
                            // If this nested step throws, setOnLoadMoreListener is never reached,
                            // so the previous listener stays in place and only the error is
                            // logged.
                            recyclerView.setOnLoadMoreListener {
                                loadMoreListener.invoke()
                            }
                            LogUtils.d("LoadMoreEndHelper", "重新设置加载更多监听器成功")
                        } catch (e: Exception) {
                            LogUtils.e("LoadMoreEndHelper", "重新设置加载更多监听器失败: ${e.message}")
                        }
                    }, 100)
                } catch (e: Exception) {
                    LogUtils.e("LoadMoreEndHelper", "重新启用加载更多功能失败: ${e.message}")
                }
            }, 200)
            LogUtils.d("LoadMoreEndHelper", "开始重新设置加载更多监听器")
        } catch (e: Exception) {
            LogUtils.e("LoadMoreEndHelper", "重新设置加载更多监听器失败: ${e.message}")
        }
    }

    /**
     * 隐藏/重置 "没有更多数据了" 提示
     * @param recyclerView ByRecyclerView实例
     */
    @JvmStatic
    fun hideLoadMoreEnd(recyclerView: ByRecyclerView) {
        try {
            recyclerView.loadMoreComplete()
            recyclerView.setRefreshing(false)
            // The disable and re-enable wait until the current message finishes, and load-more
            // then stays off for 100 ms before it is switched back on.
            recyclerView.post {
                try {
                    recyclerView.setLoadMoreEnabled(false)
                    recyclerView.postDelayed({
                        try {
                            recyclerView.setLoadMoreEnabled(true)
                            LogUtils.d("LoadMoreEndHelper", "重新启用加载更多功能成功")
                        } catch (e: Exception) {
                            LogUtils.e("LoadMoreEndHelper", "重新启用加载更多功能失败: ${e.message}")
                        }
                    }, 100)
                    LogUtils.d("LoadMoreEndHelper", "开始重置加载更多状态")
                } catch (e: Exception) {
                    LogUtils.e("LoadMoreEndHelper", "重置状态失败: ${e.message}")
                }
            }
            // This log means only that the reset was scheduled, not that it has run.
            LogUtils.d("LoadMoreEndHelper", "成功隐藏'没有更多数据了'提示并开始重置状态")
        } catch (e: Exception) {
            LogUtils.e("LoadMoreEndHelper", "隐藏提示失败: ${e.message}")
        }
    }

    /**
     * 取消所有自动隐藏任务
     */
    @JvmStatic
    fun cancelAllAutoHideTasks() {
        // A null token removes every pending hide on the shared handler for all views, but not the
        // steps that hideLoadMoreEnd or resetLoadMoreListener posted on the view.
        handler.removeCallbacksAndMessages(null)
        LogUtils.d("LoadMoreEndHelper", "已取消所有自动隐藏任务")
    }

    /**
     * 设置默认隐藏延迟时间（仅输出日志，默认值不变）
     */
    @JvmStatic
    fun setDefaultHideDelay(delayMillis: Long) {
        LogUtils.d("LoadMoreEndHelper", "设置默认隐藏延迟时间: ${delayMillis}ms")
    }
}
