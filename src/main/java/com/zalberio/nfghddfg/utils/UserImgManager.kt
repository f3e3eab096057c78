/*
 * Wraps the repository's add, delete and update calls for user face images behind a lazily created
 * singleton, turning each repository listener into the simpler UserImgCallback, which reports
 * success with no data and errors as a message only. The three plain methods log and forward.
 * operateUserImgWithToast picks one of them from an OperationType code, checks that the arguments
 * that operation needs are non-null, and adds toasts around the result. deleteFaceWithConfirm asks
 * the user through a dialog before running the delete. Every path shares the one PublicRepository
 * held by the instance.
 */
package com.zalberio.nfghddfg.utils

import android.app.AlertDialog
import android.content.Context
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.repository.PublicRepository

/**
 * 用户人脸管理工具类
 * 
 * 提供便捷的方法来管理用户人脸数据
 */
class UserImgManager private constructor() {
    
    /**
     * Because the manager is a singleton, every face operation in the process goes through this
     * one repository object.
     */
    private val publicRepository = PublicRepository()
    
    companion object {
        private const val TAG = "UserImgManager"
        
        @Volatile
        private var instance: UserImgManager? = null
        
        fun getInstance(): UserImgManager {
            // Double-checked locking: the first null check skips the lock once the instance
            // exists. The second check, inside the lock, stops two threads that both saw null from
            // each building a manager, and @Volatile makes the finished instance visible to other
            // threads.
            return instance ?: synchronized(this) {
                instance ?: UserImgManager().also { instance = it }
            }
        }
    }
    
    /**
     * 人脸操作类型
     */
    object OperationType {
        /**
         * These are plain Int codes rather than an enum, so operateUserImgWithToast accepts any
         * Int. A value other than 1, 2 or 3 matches no branch, shows no toast and never calls the
         * callback.
         */
        const val ADD = 1      // 添加
        const val DELETE = 2   // 删除
        const val UPDATE = 3   // 更新
    }
    
    /**
     * 人脸操作结果回调
     */
    interface UserImgCallback {
        fun onSuccess()
        fun onError(errorMsg: String)
    }
    
    /**
     * 添加用户人脸
     * 
     * @param oldUrl 原始图片URL
     * @param url 处理后的图片URL
     * @param callback 操作结果回调
     */
    fun addUserImg(oldUrl: String, url: String, callback: UserImgCallback) {
        LogUtils.d(TAG, "添加人脸: oldUrl=$oldUrl, url=$url")
        
        publicRepository.addUserImg(oldUrl, url, object : BaseRepository.OnResponseListener<Boolean> {
            // The Boolean payload, including null or false, is dropped, so any response the
            // repository routes to onSuccess counts as success.
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "添加人脸成功")
                callback.onSuccess()
            }
            
            // The numeric error code is discarded here and in the other two methods; only the
            // message reaches UserImgCallback.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "添加人脸失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 删除用户人脸
     * 
     * @param id 人脸记录ID
     * @param callback 操作结果回调
     */
    fun deleteUserImg(id: Long, callback: UserImgCallback) {
        LogUtils.d(TAG, "删除人脸: id=$id")
        
        publicRepository.deleteUserImg(id, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "删除人脸成功")
                callback.onSuccess()
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "删除人脸失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 更新用户人脸
     * 
     * @param id 人脸记录ID
     * @param oldUrl 原始图片URL
     * @param url 处理后的图片URL
     * @param callback 操作结果回调
     */
    fun updateUserImg(id: Long, oldUrl: String, url: String, callback: UserImgCallback) {
        LogUtils.d(TAG, "更新人脸: id=$id, oldUrl=$oldUrl, url=$url")
        
        publicRepository.updateUserImg(id, oldUrl, url, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "更新人脸成功")
                callback.onSuccess()
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "更新人脸失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }
    
    /**
     * 带Toast提示的人脸操作方法
     * 
     * @param context 上下文
     * @param operation 操作类型
     * @param id 人脸记录ID（删除和更新操作需要）
     * @param oldUrl 原始图片URL
     * @param url 处理后的图片URL
     * @param callback 操作结果回调（可选）
     */
    fun operateUserImgWithToast(
        context: Context,
        operation: Int,
        id: Long? = null,
        oldUrl: String? = null,
        url: String? = null,
        callback: UserImgCallback? = null
    ) {
        when (operation) {
            OperationType.ADD -> {
                // ADD shows no toast on success, on failure or when a URL is missing; it only
                // relays to the optional callback. A caller that passes no callback therefore gets
                // no feedback at all.
                if (oldUrl != null && url != null) {
                    addUserImg(oldUrl, url, object : UserImgCallback {
                        override fun onSuccess() {
                            callback?.onSuccess()
                        }
                        
                        override fun onError(errorMsg: String) {
                            callback?.onError(errorMsg)
                        }
                    })
                } else {
                    callback?.onError("参数错误")
                }
            }
            
            OperationType.DELETE -> {
                // DELETE checks only the id; any URLs passed are ignored.
                if (id != null) {
                    deleteUserImg(id, object : UserImgCallback {
                        override fun onSuccess() {
                            ToastUtil.show(context, "人脸删除成功")
                            callback?.onSuccess()
                        }
                        
                        override fun onError(errorMsg: String) {
                            ToastUtil.show(context, "删除失败: $errorMsg")
                            callback?.onError(errorMsg)
                        }
                    })
                } else {
                    // When the id is missing, the toast comes before the callback, the same order
                    // used for the repository outcomes.
                    ToastUtil.show(context, "参数错误")
                    callback?.onError("参数错误")
                }
            }
            
            OperationType.UPDATE -> {
                // UPDATE needs the id as well as both URLs. Here each outcome also shows a toast
                // before the callback runs.
                if (id != null && oldUrl != null && url != null) {
                    updateUserImg(id, oldUrl, url, object : UserImgCallback {
                        override fun onSuccess() {
                            ToastUtil.show(context, "人脸更新成功")
                            callback?.onSuccess()
                        }
                        
                        override fun onError(errorMsg: String) {
                            ToastUtil.show(context, "更新失败: $errorMsg")
                            callback?.onError(errorMsg)
                        }
                    })
                } else {
                    ToastUtil.show(context, "参数错误")
                    callback?.onError("参数错误")
                }
            }
        }
    }
    
    /**
     * 删除人脸前的确认对话框
     * 
     * @param context 上下文
     * @param faceId 人脸记录ID
     * @param onSuccess 删除成功后的回调
     */
    fun deleteFaceWithConfirm(context: Context, faceId: Long, onSuccess: (() -> Unit)? = null) {
        // The delete request is sent only when the positive button is pressed. Cancel dismisses
        // the dialog without calling the repository.
        AlertDialog.Builder(context)
            .setTitle("删除人脸")
            .setMessage("确定要删除这张人脸吗？删除后无法恢复。")
            .setPositiveButton("删除") { _, _ ->
                deleteUserImg(faceId, object : UserImgCallback {
                    override fun onSuccess() {
                        ToastUtil.show(context, "人脸删除成功")
                        onSuccess?.invoke()
                    }
                    
                    // Failure only shows a toast: onSuccess is not invoked and no error reaches
                    // the caller.
                    override fun onError(errorMsg: String) {
                        ToastUtil.show(context, "删除失败: $errorMsg")
                    }
                })
            }
            .setNegativeButton("取消", null)
            .create()
            .show()
    }
}
