/*
 * Routes favorite add and remove requests through PublicRepository behind one shared instance, and
 * turns each response into a FavoriteCallback result that carries the favorite state after the
 * call. toggleFavorite turns the caller's current state into an ADD or REMOVE type code for a
 * single request. addFavorite and removeFavorite each call their own repository method and report
 * a fixed state. The two convenience wrappers delegate to toggleFavorite: one shows a toast for
 * each outcome, and the other only forwards results. No favorite state is stored here, so callers
 * must supply the current state on every call.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository

/**
 * 收藏功能管理器
 * 负责处理收藏的添加和取消操作
 */
class FavoriteManager private constructor() {
    
    companion object {
        private const val TAG = "FavoriteManager"
        
        @Volatile
        private var INSTANCE: FavoriteManager? = null
        
        /**
         * The second check inside the lock keeps concurrent first callers from creating two
         * managers.
         */
        fun getInstance(): FavoriteManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FavoriteManager().also { INSTANCE = it }
            }
        }
    }
    
    private val publicRepository = PublicRepository()
    
    /**
     * 收藏操作回调接口
     */
    interface FavoriteCallback {
        fun onSuccess(isFavorite: Boolean)
        fun onError(errorMsg: String)
    }
    
    /**
     * 收藏类型常量
     */
    object FavoriteType {
        /**
         * These codes are sent as the favoriteType argument of publicRepository.toggleFavorite.
         */
        const val ADD = 1  // 添加收藏
        const val REMOVE = 2  // 取消收藏
    }
    
    /**
     * 切换模板收藏状态
     * @param id 数据ID
     * @param isFavorite 当前是否已收藏
     * @param callback 回调
     */
    fun toggleFavorite(id: Long, isFavorite: Boolean, callback: FavoriteCallback) {
        // For example, isFavorite=true sends REMOVE (2) and logs "取消收藏", while isFavorite=false
        // sends ADD (1) and logs "添加收藏".
        val favoriteType = if (isFavorite) FavoriteType.REMOVE else FavoriteType.ADD
        val operation = if (isFavorite) "取消收藏" else "添加收藏"
        
        LogUtils.d(TAG, "$operation 模板ID: $id")
        
        publicRepository.toggleFavorite(id, favoriteType, object : BaseRepository.OnResponseListener<Int> {
            override fun onSuccess(data: Int?) {
                LogUtils.d(TAG, "$operation 成功")
                // The Int payload is not read. A successful call means the state flipped, so the
                // inverse of the input is reported, for example true in gives false out.
                callback.onSuccess(!isFavorite) // 返回新的收藏状态
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "$operation 失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 添加收藏
     * @param id 数据ID
     * @param callback 回调
     */
    fun addFavorite(id: Long, callback: FavoriteCallback) {
        LogUtils.d(TAG, "添加收藏 模板ID: $id")
        
        publicRepository.addFavorite(id, object : BaseRepository.OnResponseListener<Int> {
            override fun onSuccess(data: Int?) {
                LogUtils.d(TAG, "添加收藏成功")
                // This reports true whatever the response body holds, because a successful add
                // leaves the item favorited.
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
     * @param id 数据ID
     * @param callback 回调
     */
    fun removeFavorite(id: Long, callback: FavoriteCallback) {
        LogUtils.d(TAG, "取消收藏 模板ID: $id")
        
        publicRepository.removeFavorite(id, object : BaseRepository.OnResponseListener<Int> {
            override fun onSuccess(data: Int?) {
                LogUtils.d(TAG, "取消收藏成功")
                // This reports false whatever the response body holds, because a successful
                // removal leaves the item unfavorited.
                callback.onSuccess(false)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "取消收藏失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 便捷方法：切换收藏状态并显示Toast提示
     * @param context 上下文
     * @param id 数据ID
     * @param isFavorite 当前是否已收藏
     * @param callback 回调
     */
    fun toggleFavoriteWithToast(context: Context, id: Long, isFavorite: Boolean, callback: FavoriteCallback? = null) {
        // The operation is taken from the state before the toggle, so the failure toast names the
        // attempted action; for example, isFavorite=false gives "添加收藏失败: " followed by the server
        // message.
        val operation = if (isFavorite) "取消收藏" else "添加收藏"
        
        toggleFavorite(id, isFavorite, object : FavoriteCallback {
            override fun onSuccess(newIsFavorite: Boolean) {
                // The toast text follows the new state from toggleFavorite: true means the item
                // was added and false means it was removed.
                val message = if (newIsFavorite) "已添加到收藏" else "已取消收藏"
                ToastUtil.show(context, message)
                // The callback is optional, so with null only the toast reports the result.
                callback?.onSuccess(newIsFavorite)
            }
            
            override fun onError(errorMsg: String) {
                ToastUtil.show(context, "${operation}失败: $errorMsg")
                callback?.onError(errorMsg)
            }
        })
    }
    
    /**
     * 便捷方法：切换收藏状态
     * @param context 上下文
     * @param id 数据ID
     * @param isFavorite 当前是否已收藏
     * @param showLoading 是否显示Loading（当前未使用）
     * @param callback 回调
     */
    fun toggleFavoriteWithLoading(
        context: Context, 
        id: Long, 
        isFavorite: Boolean, 
        showLoading: Boolean = true,
        callback: FavoriteCallback? = null
    ) {
        // Results pass straight to the optional callback, so with a null callback the request
        // still runs but its outcome is dropped.
        toggleFavorite(id, isFavorite, object : FavoriteCallback {
            override fun onSuccess(newIsFavorite: Boolean) {
                callback?.onSuccess(newIsFavorite)
            }
            
            override fun onError(errorMsg: String) {
                callback?.onError(errorMsg)
            }
        })
    }
    
    /**
     * 清除所有收藏数据（目前仅输出日志）
     */
    fun clearAllFavorites() {
        LogUtils.d(TAG, "清除所有收藏数据")
    }
}
