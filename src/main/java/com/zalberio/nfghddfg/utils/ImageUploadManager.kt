package com.zalberio.nfghddfg.utils

import android.content.Context
import android.net.Uri

/**
 * Uploads a picked image (compressed) into a folder of the upload server, e.g. "face"; the
 * callback gets the server's reply, whose "data" is the image's URL.
 */
object ImageUploadManager {

    interface UploadCallback : FileUploadManager.UploadCallback

    @JvmStatic
    fun uploadImage(context: Context, imageUri: Uri?, prefixUrl: String, callback: UploadCallback) {
        FileUploadManager.uploadFile(context, imageUri, FileUploadManager.FileType.IMAGE, prefixUrl, callback)
    }
}
