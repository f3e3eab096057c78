/*
 * Sends favorite add and remove requests for a template id through PublicRepository and reports
 * the resulting favorite state to a callback. The manager keeps no favorite state itself.
 * toggleFavorite takes the caller's current state, picks the operation from it and reports the
 * opposite state on success, while addFavorite and removeFavorite use separate repository calls
 * and report a fixed true or false on success. toggleFavoriteWithToast and
 * toggleFavoriteWithLoading wrap toggleFavorite: the first shows a toast for each outcome, and
 * both pass results on to an optional callback.
 */
package com.zalberio.nfghddfg.utils

import android.content.Context
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.repository.PublicRepository

/**
 * 收藏功能管理器
 * 负责收藏操作，包括添加收藏和取消收藏
 */
class FavoriteManager private constructor() {
    
    private val publicRepository = PublicRepository()
    
    companion object {
        private const val TAG = "FavoriteManager"
        
        // 单例实例
        @Volatile
        private var INSTANCE: FavoriteManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(): FavoriteManager {
            return INSTANCE ?: synchronized(this) {
                // Double-checked locking on the volatile field yields one instance even when the
                // first calls race.
                INSTANCE ?: FavoriteManager().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 收藏操作类型
     */
    object FavoriteType {
        /**
         * These codes are passed as the type argument of the repository toggle call, so isFavorite
         * = true maps to REMOVE (2) and false maps to ADD (1).
         */
        const val ADD = 1        // 添加收藏
        const val REMOVE = 2     // 取消收藏
    }
    
    /**
     * 收藏操作回调接口
     */
    interface FavoriteCallback {
        /**
         * 操作成功
         * @param isFavorite 当前收藏状态
         */
        fun onSuccess(isFavorite: Boolean)
        
        /**
         * 操作失败
         * @param errorMsg 错误信息
         */
        fun onError(errorMsg: String)
    }
    
    /**
     * 切换收藏状态（根据当前状态自动切换）
     * @param id 模板ID
     * @param isFavorite 当前是否已收藏
     * @param callback 回调
     */
    fun toggleFavorite(
        id: Long,
        isFavorite: Boolean,
        callback: FavoriteCallback
    ) {
        val type = if (isFavorite) FavoriteType.REMOVE else FavoriteType.ADD
        // The same flag chooses the log label, so each log line names the attempted operation.
        val action = if (isFavorite) "取消收藏" else "添加收藏"
        
        LogUtils.d(TAG, "$action 模板ID: $id")
        
        publicRepository.toggleFavorite(id, type, object : BaseRepository.OnResponseListener<Int> {
            // The returned Int is not read, and the reported state is the inverse of the flag the
            // caller passed: isFavorite = false yields onSuccess(true).
            override fun onSuccess(data: Int) {
                LogUtils.d(TAG, "$action 成功")
                // 切换状态：如果之前是收藏状态，现在变成未收藏；如果之前是未收藏状态，现在变成收藏
                callback.onSuccess(!isFavorite)
            }
            
            // The error code is dropped, so only the message reaches the callback and no state is
            // reported.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "$action 失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 添加到收藏
     * @param id 模板ID
     * @param callback 回调
     */
    fun addFavorite(id: Long, callback: FavoriteCallback) {
        LogUtils.d(TAG, "添加收藏 模板ID: $id")
        
        publicRepository.addFavorite(id, object : BaseRepository.OnResponseListener<Int> {
            override fun onSuccess(data: Int) {
                LogUtils.d(TAG, "添加收藏成功")
                // Success reports favorited regardless of the Int the repository returns.
                callback.onSuccess(true)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "添加收藏失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 取消收藏
     * @param id 模板ID
     * @param callback 回调
     */
    fun removeFavorite(id: Long, callback: FavoriteCallback) {
        LogUtils.d(TAG, "取消收藏 模板ID: $id")
        
        publicRepository.removeFavorite(id, object : BaseRepository.OnResponseListener<Int> {
            override fun onSuccess(data: Int) {
                LogUtils.d(TAG, "取消收藏成功")
                // Success likewise reports not favorited regardless of the returned Int.
                callback.onSuccess(false)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "取消收藏失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 带Toast提示的收藏切换
     * @param context 上下文
     * @param id 模板ID
     * @param isFavorite 当前是否已收藏
     * @param callback 额外回调（可选）
     */
    fun toggleFavoriteWithToast(
        context: Context,
        id: Long,
        isFavorite: Boolean,
        callback: FavoriteCallback? = null
    ) {
        // This is computed from the pre-toggle flag so the error toast names the attempted
        // operation, for example a removal when isFavorite is true.
        val action = if (isFavorite) "取消收藏" else "添加收藏"
        
        toggleFavorite(id, isFavorite, object : FavoriteCallback {
            // The toast text follows the new state, so a successful add (newIsFavorite = true)
            // shows the added-to-favorites message.
            override fun onSuccess(newIsFavorite: Boolean) {
                // 显示成功提示
                val message = if (newIsFavorite) "已添加到收藏" else "已取消收藏"
                // The toast is shown before the optional callback runs, on both success and error.
                ToastUtil.show(context, message)
                
                // 调用额外的成功回调
                callback?.onSuccess(newIsFavorite)
            }
            
            override fun onError(errorMsg: String) {
                // 显示错误提示
                ToastUtil.show(context, "${action}失败: $errorMsg")
                
                // 调用额外的错误回调
                callback?.onError(errorMsg)
            }
        })
    }
    
    /**
     * 收藏切换，结果转发给额外回调
     * @param context 上下文
     * @param id 模板ID
     * @param isFavorite 当前是否已收藏
     * @param showLoading 是否显示加载状态（当前未使用）
     * @param callback 额外回调（可选）
     */
    fun toggleFavoriteWithLoading(
        context: Context,
        id: Long,
        isFavorite: Boolean,
        showLoading: Boolean = true,
        callback: FavoriteCallback? = null
    ) {
        // Without a callback both outcomes are dropped silently. With one, it receives exactly
        // what toggleFavorite reports, and no toast is shown.
        toggleFavorite(id, isFavorite, object : FavoriteCallback {
            override fun onSuccess(newIsFavorite: Boolean) {
                // 调用额外的成功回调
                callback?.onSuccess(newIsFavorite)
            }
            
            override fun onError(errorMsg: String) {
                // 调用额外的错误回调
                callback?.onError(errorMsg)
            }
        })
    }
    
    /**
     * 清除所有收藏数据（目前仅记录日志）
     */
    fun clearAllFavorites() {
        LogUtils.d(TAG, "清除所有收藏数据")
    }
}
