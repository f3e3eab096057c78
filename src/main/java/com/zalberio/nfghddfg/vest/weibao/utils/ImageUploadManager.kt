/*
 * Uploads an image by delegating to FileUploadManager as an IMAGE file, and relays that upload's
 * progress, success and failure to the caller's own callback.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.content.Context
import android.net.Uri

/** Uploads a picked image (a face photo) and hands back the server's reply. */
object ImageUploadManager {

    interface UploadCallback {
        fun onProgress(progress: Int)
        fun onSuccess(response: String)
        fun onFailure(error: String)
    }

    /**
     * The type argument is only logged. The success string handed on is the url that
     * FileUploadManager reports.
     */
    @JvmStatic
    fun uploadImage(context: Context, imageUri: Uri, type: String, callback: UploadCallback) {
        LogUtils.d("ImageUploadManager", "upload $type: $imageUri")
        FileUploadManager.uploadFile(context, imageUri, FileUploadManager.FileType.IMAGE,
            object : FileUploadManager.UploadCallback {
                override fun onProgress(progress: Int) = callback.onProgress(progress)
                override fun onSuccess(url: String) = callback.onSuccess(url)
                override fun onFailure(error: String) = callback.onFailure(error)
            })
    }
}
