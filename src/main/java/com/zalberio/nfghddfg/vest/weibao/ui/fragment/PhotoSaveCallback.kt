/*
 * Receives CameraX's result for a capture written to photoFile. On success it passes that same
 * file to the fragment's processAndSavePhoto, and on failure it logs the exception message and
 * shows it in a toast.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import java.io.File

/**
         * 拍照回调
         */
        class PhotoSaveCallback(
            private val photoFile: File,
            private val fragment: WatermarkCameraFragment,
        ) : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                LogUtils.d("WatermarkCamera", "照片保存成功: ${photoFile.absolutePath}")
                // The constructor's file is used, not anything from output, so it must be the same
                // file the capture was told to write.
                fragment.processAndSavePhoto(photoFile)
            }

            override fun onError(exception: ImageCaptureException) {
                LogUtils.e("WatermarkCamera", "拍照失败: ${exception.message}")
                ToastUtil.show(fragment.requireContext(), "拍照失败: ${exception.message}")
            }
        }
