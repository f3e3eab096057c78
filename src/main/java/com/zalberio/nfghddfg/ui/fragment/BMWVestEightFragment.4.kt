package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import org.json.JSONObject
import java.io.File

/**
 * Photo capture and face-library upload for a chosen template. Each step chains into the next
 * through callbacks, and every failure branch dismisses the shared loading dialog.
 */
class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(),
    BMWVestEightCategoryFragment.OnLoadMoreListener {

    /**
     * Target file the camera writes into. It is replaced on each capture, and both camera paths
     * read it with !!, so it must be set before either runs.
     */
    private var currentPhotoFile: File? = null
    private val permissionManager = XPermissionManager.getInstance()
    private val publicRepository = PublicRepository()

    /**
     * 拍照（根据系统自动选择拍照方法）
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d("VestEightFragment", "开始执行拍照")
            LogUtils.d("VestEightFragment", "系统信息: ${Build.BRAND} ${Build.MODEL}")
            // Only HarmonyOS 2 gets a fallback camera intent when openCamera returns null. Other
            // systems stop with a toast.
            val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            LogUtils.d("VestEightFragment", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0: ${isHarmonyOS2}")

            // 创建照片文件
            currentPhotoFile = permissionManager.createImageFile(requireActivity())
            LogUtils.d("VestEightFragment", "照片文件: ${currentPhotoFile?.absolutePath}")

            // 根据系统版本选择不同的拍照方法
            if (isHarmonyOS2) {
                // 鸿蒙2.0使用专用拍照逻辑
                handleHarmony2TakePhoto()
            } else {
                // 其他系统使用标准拍照逻辑
                handleStandardTakePhoto()
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "拍照失败: ${e.message}")
            LogUtils.e("VestEightFragment", "异常堆栈: ", e)
            ToastUtil.show(requireContext(), "拍照失败: ${e.message}")
        }
    }

    /**
     * 鸿蒙2.0专用拍照方法
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d("VestEightFragment", "使用鸿蒙2.0专用拍照方法")

            // 使用XPermissionManager的专用方法
            val cameraIntent = permissionManager.openCamera(requireActivity(), currentPhotoFile!!)
            if (cameraIntent != null) {
                // All three launch paths use request code 2001, so the result arrives under one
                // code whichever camera was started.
                startActivityForResult(cameraIntent, 2001)
                LogUtils.d("VestEightFragment", "鸿蒙2.0系统相机启动成功")
            } else {
                // 如果专用方法失败，尝试使用第三方相机
                LogUtils.w("VestEightFragment", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // getUriForFile throws unless a FileProvider with authority
                // "<packageName>.fileprovider" covers this file's directory.
                val photoUri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileprovider",
                    currentPhotoFile!!
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // The grant flags let the external camera app write the photo through the content
                // URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(intent, 2001)
                LogUtils.d("VestEightFragment", "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(requireContext(), "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d("VestEightFragment", "使用标准拍照方法")

            // 使用XPermissionManager的openCamera方法
            val cameraIntent = permissionManager.openCamera(requireActivity(), currentPhotoFile!!)
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, 2001)
                LogUtils.d("VestEightFragment", "标准相机启动成功")
            } else {
                LogUtils.e("VestEightFragment", "标准相机启动失败")
                ToastUtil.show(requireContext(), "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "标准拍照失败: ${e.message}")
            ToastUtil.show(requireContext(), "拍照失败: ${e.message}")
        }
    }

    /**
     * 上传图片到人脸库
     */
    private fun uploadImageToFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        LogUtils.d("VestEightFragment", "=== 开始上传图片到人脸库 ===")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")
        LogUtils.d("VestEightFragment", "模板faceNum: ${module.faceNum}")

        val faceFile = File(imagePath)
        if (!faceFile.exists()) {
            LogUtils.e("VestEightFragment", "图片文件不存在: $imagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择")
            return
        }

        // 检查faceNum，如果是0或null，跳过上传到人脸库环节
        if ((module.faceNum ?: 0L) == 0L) {
            LogUtils.d("VestEightFragment", "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            val faceUri = Uri.fromFile(faceFile)
            // 直接开始制作流程
            validateAndProceedWithCreation(module, imagePath, faceUri)
            return
        }

        val faceUri = Uri.fromFile(faceFile)

        // 显示上传对话框
        LoadingDialogUtils.show(requireContext(), "正在上传图片...")

        // 使用ImageUploadManager上传图片
        ImageUploadManager.uploadImage(requireActivity(), faceUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d("VestEightFragment", "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }

            override fun onSuccess(response: String) {
                LogUtils.d("VestEightFragment", "图片上传成功: $response")
                val parseResult = parseImageUrl(response)
                // On success result is the image URL. Otherwise it is the server message or a
                // fixed error text.
                val (success, result) = parseResult
                if (success) {
                    LogUtils.d("VestEightFragment", "解析到的图片URL: $result")
                    // 将URL添加到人脸库
                    addImageToFaceLibrary(module, result, imagePath)
                } else {
                    LogUtils.e("VestEightFragment", "解析图片URL失败: $result")
                    LoadingDialogUtils.dismiss()
                    // 检查是否是照片违规错误
                    if (result.contains("1008007004") || result.contains("违规")) {
                        checkAndHandlePhotoViolationError(1008007004, result)
                    } else {
                        ToastUtil.show(requireContext(), "图片上传失败: $result")
                    }
                }
            }

            override fun onFailure(error: String) {
                LogUtils.e("VestEightFragment", "图片上传失败: $error")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(requireContext(), "图片上传失败: $error")
            }
        })
    }

    /**
     * 解析图片URL（检查业务错误码）
     */
    private fun parseImageUrl(response: String): Pair<Boolean, String> {
        return try {
            LogUtils.d("VestEightFragment", "开始解析图片URL，响应: $response")
            
            val jsonObject = JSONObject(response)
            // The defaults make a missing "code" count as an error (-1 is neither 0 nor 200). A
            // missing "data" fails the isNotEmpty check below.
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            LogUtils.d("VestEightFragment", "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 检查是否是照片违规错误
            if (code == 1008007004 || msg.contains("1008007004") || msg.contains("违规")) {
                LogUtils.e("VestEightFragment", "检测到照片违规错误，code: $code, msg: $msg")
                return Pair(false, msg)
            }
            
            // 检查其他错误码
            if (code != 0 && code != 200) {
                LogUtils.e("VestEightFragment", "服务器返回错误，code: $code, msg: $msg")
                return Pair(false, msg)
            }
            
            // 成功情况，返回data字段
            LogUtils.d("VestEightFragment", "服务器返回成功，code: $code")
            if (data.isNotEmpty() && isValidImageUrl(data)) {
                LogUtils.d("VestEightFragment", "提取到有效的图片URL: $data")
                Pair(true, data)
            } else {
                LogUtils.e("VestEightFragment", "成功响应但data字段无效: $data")
                Pair(false, "图片URL无效")
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "解析图片URL失败: ${e.message}")
            // 如果解析失败，检查原始响应是否是有效URL
            val isValidUrl = isValidImageUrl(response)
            if (isValidUrl) {
                LogUtils.d("VestEightFragment", "JSON解析失败，但响应是有效URL: $response")
                Pair(true, response)
            } else {
                LogUtils.e("VestEightFragment", "JSON解析失败且响应不是有效URL: $response")
                Pair(false, "解析图片URL失败")
            }
        }
    }

    /**
     * 验证URL是否有效
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否包含错误信息格式
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            LogUtils.w("VestEightFragment", "检测到错误信息格式的URL: $url")
            return false
        }
        
        // 检查是否包含业务错误代码
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w("VestEightFragment", "检测到错误代码的URL: $url")
            return false
        }
        
        // 检查是否是有效的URL格式
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }

    /**
     * 添加图片到人脸库
     */
    private fun addImageToFaceLibrary(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d("VestEightFragment", "=== 开始添加图片到人脸库 ===")
        LogUtils.d("VestEightFragment", "图片URL: $imageUrl")
        
        // 验证URL是否有效
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e("VestEightFragment", "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "图片处理失败，请重新选择")
            return
        }
        
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                // A null result is treated the same as false.
                if (data == true) {
                    LogUtils.d("VestEightFragment", "图片添加到人脸库成功")
                    // 图片上传成功，添加成功，获取人脸ID并开始制作
                    getFaceIdAndStartCreation(module, imageUrl, imagePath)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                // The loader is closed before the no-face dialog or toast appears.
                LoadingDialogUtils.dismiss()
                // 检查是否是未检测到人脸的错误
                if (isFaceDetectionError(errorMsg)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }

    /**
     * 检查是否是人脸检测错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // This is a plain substring match. Code 1008007001 is grouped with the no-face messages,
        // and isValidImageUrl also rejects any string containing it.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") ||
               errorMsg.contains("no face") ||
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001") // 处理1008007001错误码
    }

    /**
     * 检查并处理照片违规错误
     * @param code 错误码
     * @param errorMsg 错误消息
     * @return 是否已处理照片违规错误
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 检查是否为照片违规错误码 1008007004
        if (code == 1008007004 || errorMsg.contains("1008007004") || errorMsg.contains("违规")) {
            LogUtils.d("VestEightFragment", "检测到照片违规错误，显示专用错误弹窗")
            
            // 关闭加载弹窗
            LoadingDialogUtils.dismiss()
            
            // 显示专用错误弹窗
            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.IMAGE_VIOLATION, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d("VestEightFragment", "用户点击了'相册选择'按钮")
                    // 调用相册选择方法
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d("VestEightFragment", "用户点击了'去拍照'按钮")
                    // 调用拍照方法
                    handleTakePhoto()
                }
            })
            
            return true
        }
        
        return false
    }

    /**
     * 获取人脸ID并开始制作流程
     */
    private fun getFaceIdAndStartCreation(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d("VestEightFragment", "=== 开始获取人脸ID ===")
        LogUtils.d("VestEightFragment", "图片URL: $imageUrl")

        LoadingDialogUtils.updateMessage("正在获取人脸信息...")

        // 调用接口获取用户人脸图片列表
        publicRepository.getUserImgList(FaceIdResponseListener(imagePath, this, module, imageUrl))
    }
}
