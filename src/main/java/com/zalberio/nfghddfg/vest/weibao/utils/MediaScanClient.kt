/*
 * Scanner client for one file: once connected, it asks the connection held in the shared reference
 * to scan the file as a JPEG, and it disconnects when that scan completes.
 */
package com.zalberio.nfghddfg.vest.weibao.utils

import android.media.MediaScannerConnection
import android.net.Uri
import java.io.File
import kotlin.jvm.internal.Ref

class MediaScanClient(
    private val scanner: Ref.ObjectRef<MediaScannerConnection?>,
    private val file: File
) : MediaScannerConnection.MediaScannerConnectionClient {

    override fun onMediaScannerConnected() {
        scanner.element?.scanFile(file.absolutePath, "image/jpeg")
    }

    override fun onScanCompleted(path: String?, uri: Uri?) {
        LogUtils.d("OPPOCompatibilityUtils", "MediaScanner扫描完成: path=$path, uri=$uri")
        scanner.element?.disconnect()
    }
}
