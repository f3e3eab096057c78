package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.net.Uri
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import java.io.File

class VestEightFragment : BaseFragment<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {
    
    companion object {
        private const val TAG = "VestEightFragment"
        /**
         * Request code passed to startActivityForResult so the camera result can be told apart
         * from other results.
         */
        private const val REQUEST_TAKE_PHOTO = 2001
    }
    
    private val permissionManager = XPermissionManager.getInstance()
    private var currentPhotoFile: File? = null
    
    private val publicRepository = PublicRepository()

    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d(TAG, "开始执行拍照")
            LogUtils.d(TAG, "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
            
            // 检查是否为鸿蒙系统
            val isHarmony2 = XPermissionManager.isHarmonyOS2()
            val isHarmony = XPermissionManager.isHarmonyOS()
            LogUtils.d(TAG, "鸿蒙系统: $isHarmony, 鸿蒙2.0: $isHarmony2")
            
            // 创建拍照文件
            currentPhotoFile = permissionManager.createImageFile(requireActivity())
            // The file is created before either camera handler runs. Both handlers dereference
            // currentPhotoFile with !!, so they must only be called after this assignment. A
            // failure here is caught below and shown as a toast.
            LogUtils.d(TAG, "照片文件: ${currentPhotoFile?.absolutePath}")
            
            // 根据系统类型选择拍照方式
            if (isHarmony2) {
                // 鸿蒙2.0系统使用专用相机应用
                handleHarmony2TakePhoto()
            } else {
                // 其他系统使用标准拍照方法
                handleStandardTakePhoto()
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "拍照失败: ${e.message}")
            LogUtils.e(TAG, "异常堆栈: ", e)
            ToastUtil.show(requireContext(), "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 处理鸿蒙2.0系统的拍照
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d(TAG, "使用鸿蒙2.0专用拍照方法")
            
            // 使用鸿蒙2.0专用拍照方法
            val intent = permissionManager.openCamera(requireActivity() as android.app.Activity, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w(TAG, "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                // 如果鸿蒙2.0专用相机失败，尝试使用第三方相机
                val fallbackIntent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider", or getUriForFile throws and the catch below shows a toast.
                fallbackIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, 
                    androidx.core.content.FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", currentPhotoFile!!))
                // These grant flags let the camera app write the photo through the content URI.
                fallbackIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                fallbackIntent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(fallbackIntent, REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(requireContext(), "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }
    
    /**
     * 处理标准系统的拍照
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d(TAG, "使用标准拍照方法")
            
            // 使用标准拍照方法
            val intent = permissionManager.openCamera(requireActivity() as android.app.Activity, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, REQUEST_TAKE_PHOTO)
                LogUtils.d(TAG, "标准相机启动成功")
            } else {
                // Unlike the HarmonyOS 2 path, this path has no fallback intent. A null intent
                // only ends in a toast.
                LogUtils.e(TAG, "标准相机启动失败")
                ToastUtil.show(requireContext(), "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准拍照失败: ${e.message}")
            ToastUtil.show(requireContext(), "拍照失败: ${e.message}")
        }
    }
    


    /**
     * 上传图片到用户图库
     */
    private fun uploadImageToFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        LogUtils.d(TAG, "=== 开始上传图片到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "模板faceNum: ${module.faceNum}")
        
        // 检查图片文件是否存在
        val file = java.io.File(imagePath)
        // This is checked before the loading dialog is shown, so the early return leaves nothing
        // to dismiss.
        if (!file.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择")
            return
        }
        
        // 检查faceNum是否为0（为空时按0处理），如果为0则跳过上传到人脸库
        if ((module.faceNum ?: 0L) == 0L) {
            // A null faceNum counts as 0. In that case there is no upload and no face library
            // call, and creation starts straight from the local file.
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            // 直接跳转到验证函数，传递正确的图片URI
            val fileUri = Uri.fromFile(file)
            validateAndProceedWithCreation(module, imagePath, fileUri)
            return
        }
        
        // 直接使用原始图片路径
        val originalUri = Uri.fromFile(file)
        
        // 显示上传进度
        LoadingDialogUtils.show(requireContext(), "正在上传图片...")
        
        // 上传图片
        ImageUploadManager.uploadImage(requireActivity(), originalUri, "face", object : ImageUploadManager.UploadCallback {
            // The loading dialog shown above stays up through the upload, the add and the face
            // lookup. Every end of that chain dismisses it.
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }
            
            override fun onSuccess(response: String) {
                LogUtils.d(TAG, "图片上传成功: $response")
                
                // 解析响应获取图片URL
                val (isSuccess, imageUrl) = parseImageUrl(response)
                
                // On failure the second value holds error text, not a URL.
                if (isSuccess) {
                    LogUtils.d(TAG, "解析到的图片URL: $imageUrl")
                    // 上传成功后，调用添加人脸接口
                    addImageToFaceLibrary(module, imageUrl, imagePath)
                } else {
                    LogUtils.e(TAG, "解析图片URL失败: $imageUrl")
                    LoadingDialogUtils.dismiss()
                    
                    // 检查是否为照片违规错误
                    if (imageUrl.contains("1008007004") || imageUrl.contains("违规")) {
                        // The code is passed as a constant because the violation was already found
                        // in the text.
                        checkAndHandlePhotoViolationError(1008007004, imageUrl)
                    } else {
                        ToastUtil.show(requireContext(), "图片上传失败: $imageUrl")
                    }
                }
            }
            
            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传失败: $error")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(requireContext(), "图片上传失败: $error")
            }
        })
    }
    
    /**
     * 解析图片URL从上传响应
     */
    private fun parseImageUrl(response: String): Pair<Boolean, String> {
        // Returns (true, url) on success. On failure the second value is the server msg or a fixed
        // text, which callers search for violation markers and show to the user.
        return try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            // Input that is not JSON throws here and falls to the catch, where a bare URL string
            // is still accepted.
            val jsonObject = org.json.JSONObject(response)
            
            // 首先检查code字段，处理错误情况
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            // A missing code reads as -1, so it lands in the error branch.
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 检查是否是照片违规错误
            if (code == 1008007004 || msg.contains("1008007004") || msg.contains("违规")) {
                // This runs before the success check, so a violation msg is reported as a failure
                // even when code is 0 or 200.
                LogUtils.e(TAG, "检测到照片违规错误，code: $code, msg: $msg")
                return Pair(false, msg)
            }
            
            // 检查返回状态码，0或200表示成功，其他都是错误
            if (code == 0 || code == 200) {
                LogUtils.d(TAG, "服务器返回成功，code: $code")
                
                // 如果成功且有data字段，返回图片URL
                if (data.isNotEmpty() && isValidImageUrl(data)) {
                    // A success code alone is not enough. data must also pass isValidImageUrl; for
                    // example, a data value containing "1008007004" is rejected.
                    LogUtils.d(TAG, "提取到有效的图片URL: $data")
                    return Pair(true, data)
                } else {
                    LogUtils.e(TAG, "成功响应但data字段无效: $data")
                    return Pair(false, "图片URL无效")
                }
            } else {
                LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                return Pair(false, msg)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            
            // 检查是否直接是URL字符串
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                return Pair(true, response)
            }
            
            // 如果都不是，返回失败
            LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
            return Pair(false, "解析图片URL失败")
        }
    }
    
    /**
     * 验证是否是有效的图片URL
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 避免将错误信息格式的数据当作URL
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            // A string holding all three words "code", "msg" and "data" is taken as an echoed JSON
            // body, not a URL.
            LogUtils.w(TAG, "检测到错误信息格式的URL: $url")
            return false
        }
        
        // 避免包含特定错误代码的URL
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        
        // Only these three schemes count. A relative path or a bare host is rejected.
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }
    
    /**
     * 添加图片到用户图库
     */
    private fun addImageToFaceLibrary(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d(TAG, "=== 开始添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        // 检查URL有效性
        if (!isValidImageUrl(imageUrl)) {
            // The URL is checked again before the network call. A failure dismisses the loading
            // dialog started before the upload.
            LogUtils.e(TAG, "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "图片处理失败，请重新选择")
            return
        }
        
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        // 第一步：调用addUserImg添加图片到人脸库
        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                // Only an explicit true counts; false and null both end the flow.
                if (data == true) {
                    LogUtils.d(TAG, "图片添加到人脸库成功")
                    
                    // 第二步：调用getUserImgList获取人脸ID
                    getFaceIdAndStartCreation(module, imageUrl, imagePath)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                
                // 检查是否是人脸检测错误
                if (isFaceDetectionError(errorMsg)) {
                    // Messages matched by isFaceDetectionError get a dedicated dialog instead of a
                    // toast.
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 检查是否是照片违规错误
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 按错误代码或错误信息检测照片违规
        if (code == 1008007004 || errorMsg.contains("1008007004") || errorMsg.contains("违规")) {
            // Returns true only when the violation dialog is shown. Its buttons restart selection
            // from the album or the camera.
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")
            LoadingDialogUtils.dismiss()
            
            // 显示照片违规错误弹窗
            com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog.show(
                requireActivity(),
                com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog.ErrorType.IMAGE_VIOLATION,
                object : com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                    }
                    
                    override fun onMainActionClick() {
                        // 相册选择
                        LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                        handleAddImage() // 重新打开相册选择
                    }
                    
                    override fun onSecondaryActionClick() {
                        // 去拍照
                        LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                        handleTakePhoto() // 重新打开拍照
                    }
                }
            )
            return true
        }
        return false
    }
    
    /**
     * 检查是否是人脸检测失败的错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // Matching is by substring, so any message that merely contains one of these phrases or
        // the code 1008007001 counts.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") ||
               errorMsg.contains("no face") ||
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001")
    }
    
    /**
     * 获取人脸ID并开始制作
     */
    private fun getFaceIdAndStartCreation(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d(TAG, "=== 开始获取人脸ID ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        LoadingDialogUtils.updateMessage("正在获取人脸信息...")
        
        // 调用getUserImgList获取人脸列表
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<Any?> {
            override fun onSuccess(data: Any?) {
                // The dialog is dismissed before data is checked, so both outcomes leave it
                // closed. Any non-null data lets creation proceed, and creation uses the local
                // file path, not the uploaded URL.
                LoadingDialogUtils.dismiss()
                if (data != null) {
                    LogUtils.d(TAG, "获取人脸信息成功: $imageUrl")
                    validateAndProceedWithCreation(module, imagePath, Uri.fromFile(File(imagePath)))
                } else {
                    ToastUtil.show(requireContext(), "获取人脸信息失败")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                ToastUtil.show(requireContext(), "获取人脸信息失败: $errorMsg")
            }
        })
    }
    

}
