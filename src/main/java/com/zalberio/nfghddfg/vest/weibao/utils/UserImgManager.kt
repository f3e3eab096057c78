/*
 * Wraps the add, delete and update requests for the user's face library in one process-wide
 * instance. Each of the three request methods logs the call, forwards it to PublicRepository with
 * a listener, and passes the outcome on to the caller's UserImgCallback with the error code
 * dropped. operateUserImgWithToast picks one of those methods from an OperationType integer. It
 * first checks that the arguments that operation needs are non-null, and adds toast messages to
 * delete and update results. deleteFaceWithConfirm shows a confirmation AlertDialog and sends the
 * delete only after the user confirms.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.app.AlertDialog
import android.content.Context

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository

/**
 * 用户人脸管理器
 * 统一管理用户人脸的增删改操作，提供便捷的调用接口
 */
class UserImgManager private constructor() {

    /**
     * Holds the lazily created single instance that every caller shares.
     */
    companion object {
        private const val TAG = "UserImgManager"

        @Volatile
        private var instance: UserImgManager? = null

        fun getInstance(): UserImgManager {
            return instance ?: synchronized(this) {
                instance ?: UserImgManager().also { instance = it }
            }
        }
    }

    /**
     * One repository serves every request made through this singleton.
     */
    private val publicRepository = PublicRepository()

    /**
     * 操作结果回调接口
     */
    interface UserImgCallback {
        // Success carries no payload and failure carries only the message, because each wrapper
        // below discards the repository's error code.
        fun onSuccess()
        fun onError(errorMsg: String)
    }

    /**
     * 操作类型
     */
    object OperationType {
        /**
         * These are plain Int constants, so operateUserImgWithToast accepts any Int. A value other
         * than 1, 2 or 3 matches no branch, and then neither a toast nor the callback fires.
         */
        const val ADD = 1
        const val DELETE = 2
        const val UPDATE = 3
    }

    /**
     * 添加人脸到用户人脸库
     * @param oldUrl 原图URL
     * @param url 变换后图片URL
     * @param callback 操作结果回调
     */
    fun addUserImg(oldUrl: String, url: String, callback: UserImgCallback) {
        LogUtils.d(TAG, "添加人脸: oldUrl=$oldUrl, url=$url")

        // The Boolean the repository delivers is never inspected, so onSuccess counts as success
        // whatever its value, for example false.
        publicRepository.addUserImg(oldUrl, url, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean) {
                LogUtils.d(TAG, "添加人脸成功")
                callback.onSuccess()
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "添加人脸失败: $errorMsg")
                callback.onError(errorMsg)
            }
        })
    }

    /**
     * 删除用户人脸
     * @param id 人脸ID
     * @param callback 操作结果回调
     */
    fun deleteUserImg(id: Long, callback: UserImgCallback) {
        LogUtils.d(TAG, "删除人脸: id=$id")

        // Same pattern as add: log, forward, then report success or the bare error message.
        publicRepository.deleteUserImg(id, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean) {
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
     * @param id 人脸ID
     * @param oldUrl 原图URL
     * @param url 变换后图片URL
     * @param callback 操作结果回调
     */
    fun updateUserImg(id: Long, oldUrl: String, url: String, callback: UserImgCallback) {
        LogUtils.d(TAG, "更新人脸: id=$id, oldUrl=$oldUrl, url=$url")

        publicRepository.updateUserImg(id, oldUrl, url, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean) {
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
     * 带Toast提示的人脸操作
     * @param context 上下文
     * @param operation 操作类型 (OperationType.ADD/DELETE/UPDATE)
     * @param id 人脸ID (删除和更新时需要)
     * @param oldUrl 原图URL (添加和更新时需要)
     * @param url 变换后图片URL (添加和更新时需要)
     * @param callback 操作结果回调 (可选)
     */
    fun operateUserImgWithToast(
        context: Context,
        operation: Int,
        id: Long? = null,
        oldUrl: String? = null,
        url: String? = null,
        callback: UserImgCallback? = null
    ) {
        // This when has no else branch, so an unknown operation returns silently.
        when (operation) {
            OperationType.ADD -> {
                // 添加操作不弹出Toast
                if (oldUrl != null && url != null) {
                    // This wrapper only makes the caller's callback optional and adds no behaviour
                    // of its own.
                    addUserImg(oldUrl, url, object : UserImgCallback {
                        override fun onSuccess() {
                            callback?.onSuccess()
                        }

                        override fun onError(errorMsg: String) {
                            callback?.onError(errorMsg)
                        }
                    })
                } else {
                    // Unlike DELETE and UPDATE, missing URLs here are reported only to the
                    // callback, with no toast.
                    callback?.onError("参数错误")
                }
            }

            OperationType.DELETE -> {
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
                    // The toast and the callback both fire, so the user still sees a message when
                    // callback is null.
                    ToastUtil.show(context, "参数错误")
                    callback?.onError("参数错误")
                }
            }

            OperationType.UPDATE -> {
                // UPDATE needs the id and both URLs.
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
     * 删除人脸（带确认对话框）
     * @param context 上下文
     * @param faceId 人脸ID
     * @param onSuccess 删除成功回调
     */
    fun deleteFaceWithConfirm(
        context: Context,
        faceId: Long,
        onSuccess: (() -> Unit)? = null
    ) {
        // The request is sent only when the positive button is tapped. Cancelling dismisses the
        // dialog with no request and no callback.
        AlertDialog.Builder(context)
            .setTitle("删除人脸")
            .setMessage("确定要删除这张人脸吗？删除后无法恢复。")
            .setPositiveButton("删除") { _, _ ->
                deleteUserImg(faceId, object : UserImgCallback {
                    override fun onSuccess() {
                        ToastUtil.show(context, "人脸删除成功")
                        onSuccess?.invoke()
                    }

                    // Failure only shows a toast. onSuccess is not invoked and no error callback
                    // exists, so the caller is not told of the failure.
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
