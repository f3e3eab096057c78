/*
 * Handles the result of face detection on a local image file before it is uploaded. On SUCCESS,
 * the path is turned into a file Uri and an authorization dialog is shown. Its first and third
 * callbacks both pass that Uri to proceedWithImageUpload, and its second shows a refusal toast.
 * Any other result goes with its message to FaceErrorHandler.handleDetectionError. There, the
 * retake and pick actions call the fragment's photo and gallery handlers.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.net.Uri
import com.zalberio.nfghddfg.vest.weibao.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceDetectionUtil
import com.zalberio.nfghddfg.vest.weibao.utils.FaceErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import java.io.File

/**
 * 图片文件上传前的人脸检测回调
 * 
 * 检测通过时弹出授权对话框后上传，失败时显示错误处理对话框
 */
internal class ImageFileFaceDetectionCallback(
    private val imagePath: String,
    private val fragment: QQMineFragment
) : FaceDetectionUtil.FaceDetectionCallback {
    override fun onFaceDetectionResult(result: FaceDetectionUtil.DetectionResult, message: String) {
        LogUtils.d("MineFragment", "人脸检测结果: $result, 消息: $message")
        if (result == FaceDetectionUtil.DetectionResult.SUCCESS) {
            // 人脸检测通过，转换为URI并继续上传
            LogUtils.d("MineFragment", "✓ 人脸检测通过，转换为URI并继续上传")
            // The Uri is built only after a successful detection, so a failed check never reaches
            // the upload step.
            val imageUri = Uri.fromFile(File(imagePath))
            
            // 显示授权对话框，而不是直接上传
            AuthorizationDialogUtils.showAuthorizationDialog(
                fragment.requireActivity(),
                {
                    fragment.proceedWithImageUpload(imageUri)
                },
                {
                    ToastUtil.show(fragment.requireContext(), "您已拒绝授权，无法添加人脸")
                },
                {
                    // The third dialog callback continues the upload exactly as the first one
                    // does, with the same Uri.
                    fragment.proceedWithImageUpload(imageUri)
                }
            )
        } else {
            // 检测失败，显示错误提示
            LogUtils.e("MineFragment", "❌ 人脸检测失败: $result")
            FaceErrorHandler.handleDetectionError(
                fragment.requireContext(),
                result,
                message,
                object : FaceErrorHandler.ErrorActionListener {
                    override fun onTakePhoto() {
                        fragment.handleTakePhoto()
                    }

                    override fun onPickImage() {
                        fragment.handlePickImage()
                    }
                }
            )
        }
    }
}
