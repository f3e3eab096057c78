/*
 * Reacts to face detection on a local image file. A SUCCESS result turns the path into a file URI
 * and shows an authorization dialog before any upload. Any other result goes to FaceErrorHandler,
 * which offers retry by camera or gallery.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.net.Uri
import com.zalberio.nfghddfg.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.utils.FaceDetectionUtil
import com.zalberio.nfghddfg.utils.FaceErrorHandler
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import java.io.File

internal class ValidateImageFileCallback(
    private val imagePath: String,
    private val fragment: BMWMineFragment
) : FaceDetectionUtil.FaceDetectionCallback {
    override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
        LogUtils.d("MineFragment", "人脸检测结果: $result, 消息: $message")
        if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
            LogUtils.d("MineFragment", "✓ 人脸检测通过，转换为URI并继续上传")
            val photoUri = Uri.fromFile(File(imagePath))
            // Of the three callbacks, the first and third both upload the same URI, and only the
            // second shows the refusal toast instead.
            AuthorizationDialogUtils.showAuthorizationDialog(
                fragment.requireActivity(),
                { fragment.proceedWithImageUpload(photoUri) },
                {
                    ToastUtil.show(fragment.requireContext(), "您已拒绝授权，无法添加人脸")
                },
                { fragment.proceedWithImageUpload(photoUri) }
            )
        } else {
            LogUtils.e("MineFragment", "❌ 人脸检测失败: $result")
            // Every non-SUCCESS result is passed here with its message, so the user can retry by
            // camera or gallery.
            FaceErrorHandler.handleDetectionError(
                fragment.requireContext(),
                result,
                message,
                object : FaceErrorHandler.ErrorActionListener {
                    override fun onTakePhoto() = fragment.handleTakePhoto()
                    override fun onPickImage() = fragment.handlePickImage()
                }
            )
        }
    }
}
