/*
 * Media scanner client that scans one file as image/jpeg once connected and disconnects when the
 * scan ends; it reads the connection through scannerRef because the connection needs this client
 * in order to be created.
 */
package com.zalberio.nfghddfg.utils

import android.media.MediaScannerConnection
import android.net.Uri
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * OPPO设备MediaScanner连接客户端
 */
internal class OPPOMediaScannerClient(
    private val scannerRef: Ref.ObjectRef<MediaScannerConnection?>,
    private val file: File
) : MediaScannerConnection.MediaScannerConnectionClient {
    override fun onMediaScannerConnected() {
        scannerRef.element?.scanFile(file.absolutePath, "image/jpeg")
    }
    
    override fun onScanCompleted(path: String?, uri: Uri?) {
        LogUtils.d("OPPOCompatibilityUtils", "MediaScanner扫描完成: path=$path, uri=$uri")
        scannerRef.element?.disconnect()
    }
}
