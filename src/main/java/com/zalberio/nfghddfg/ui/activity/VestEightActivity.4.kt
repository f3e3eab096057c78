package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.fragment.BMWVestEightCategoryFragment
import com.zalberio.nfghddfg.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import org.json.JSONObject
import java.io.File

class VestEightActivity : BaseActivity<ActivityVestEightBinding>(), BMWVestEightCategoryFragment.OnLoadMoreListener {
    
    var TAG = "VestEightActivity"

    private var currentPhotoFile: File? = null
    
    private val permissionManager = XPermissionManager.getInstance()
    private val publicRepository = PublicRepository()


    /**
     * Requires currentPhotoFile to be set first. If it is null, the !! throws inside the try, so
     * the user gets the failure toast and no camera opens.
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d(TAG, "使用鸿蒙2.0专用拍照方法")
            
            // 优先使用系统相机API
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                // Both capture paths use request code 2001, so the result handler treats their
                // output the same way.
                startActivityForResult(intent, 2001)
                LogUtils.d(TAG, "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w(TAG, "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                
                // 备用方案：使用第三方相机
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The authority must match the FileProvider declared for this package. Otherwise
                // getUriForFile throws and the catch below reports the failure.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, packageName + ".fileprovider", currentPhotoFile!!))
                // The grant flags let the external camera app write the photo into our
                // FileProvider URI.
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(captureIntent, 2001)
                LogUtils.d(TAG, "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        // Unlike the Harmony 2.0 path, there is no fallback intent here. A null intent only
        // produces a toast.
        try {
            LogUtils.d(TAG, "使用标准拍照方法")
            
            // 优先使用系统相机
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (intent != null) {
                startActivityForResult(intent, 2001)
                LogUtils.d(TAG, "标准相机启动成功")
            } else {
                    LogUtils.e(TAG, "标准相机启动失败")
                    ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "标准拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 上传图片到人脸库
     */
    private fun uploadImageToFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        LogUtils.d(TAG, "=== 开始上传图片到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "模板faceNum: ${module.faceNum}")
        // 验证图片文件是否存在
        val imageFile = File(imagePath)
        if (!imageFile.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            ToastUtil.show(this, "图片文件不存在，请重新选择")
            return
        }
        if ((module.faceNum ?: 0L) == 0L) {
            LogUtils.d(TAG, "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            val originalUri = Uri.fromFile(imageFile)
            validateAndProceedWithCreation(module, imagePath, originalUri)
            return
        }
        val originalUri = Uri.fromFile(imageFile)
        // This loading dialog stays open through upload, adding to the library and the face ID
        // lookup. Every failure branch, and the final navigation, must dismiss it.
        LoadingDialogUtils.show(this, "正在上传图片...")
        ImageUploadManager.uploadImage(this, originalUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }

            override fun onSuccess(response: String) {
                LogUtils.d(TAG, "图片上传成功: $response")
                // 解析上传结果，获取图片URL
                val (isSuccess, imageUrl) = parseImageUrl(response)
                if (isSuccess) {
                    LogUtils.d(TAG, "解析到的图片URL: $imageUrl")
                    // 添加图片到人脸库
                    addImageToFaceLibrary(module, imageUrl, imagePath)
                } else {
                    LogUtils.e(TAG, "解析图片URL失败: $imageUrl")
                    LoadingDialogUtils.dismiss()
                    
                    // 检查是否为照片违规（通过错误信息判断）
                    if (imageUrl.contains("1008007004") || imageUrl.contains("违规")) {
                        // The fixed code guarantees that checkAndHandlePhotoViolationError takes
                        // its violation branch and shows the dialog.
                        checkAndHandlePhotoViolationError(1008007004, imageUrl)
                    } else {
                    ToastUtil.show(this@VestEightActivity, "图片上传失败: $imageUrl")
                    }
                }
            }

            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传失败: $error")
                LoadingDialogUtils.dismiss()
                
                // 直接显示原始错误信息
                ToastUtil.show(this@VestEightActivity, "图片上传失败: $error")
            }
        })
    }
    
    /**
     * 解析图片URL（返回Pair<成功标志, 图片URL或错误信息>）
     */
    private fun parseImageUrl(response: String): Pair<Boolean, String> {
        return try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            val json = JSONObject(response)
            // A missing code becomes -1 and falls into the generic error branch.
            val code = json.optInt("code", -1)
            val msg = json.optString("msg", "")
            val data = json.optString("data", "")
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            when {
                // This is checked before the success codes, so a 0 or 200 response whose msg
                // reports a violation still counts as a failure.
                code == 1008007004 || msg.contains("1008007004") || msg.contains("违规") -> {
                    LogUtils.e(TAG, "检测到照片违规错误，code: $code, msg: $msg")
                    Pair(false, msg)
                }
                code == 0 || code == 200 -> {
                    LogUtils.d(TAG, "服务器返回成功，code: $code")
                    if (data.isNotEmpty() && isValidImageUrl(data)) {
                        LogUtils.d(TAG, "提取到有效的图片URL: $data")
                        Pair(true, data)
                    } else {
                        LogUtils.e(TAG, "成功响应但data字段无效: $data")
                        Pair(false, "图片URL无效")
                    }
                }
                else -> {
                    LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                    Pair(false, msg)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            if (isValidImageUrl(response)) {
                LogUtils.d(TAG, "JSON解析失败，但响应是有效URL: $response")
                Pair(true, response)
            } else {
                LogUtils.e(TAG, "JSON解析失败且响应不是有效URL: $response")
                Pair(false, "解析图片URL失败")
            }
        }
    }

    /**
     * 验证图片URL是否有效
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否包含错误信息格式
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            // A string containing all three words "code", "msg" and "data" is treated as a
            // serialized error response, not an address.
            LogUtils.w(TAG, "检测到错误信息格式的URL: $url")
            return false
        }
        
        // 检查是否包含照片违规错误码
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        
        // 检查URL格式是否合理
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }

    /**
     * 添加图片到人脸库
     */
    private fun addImageToFaceLibrary(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d(TAG, "=== 开始添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        // 验证图片URL是否有效
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e(TAG, "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(this, "图片处理失败，请重新选择")
            return
        }
        
        // 保持加载弹框显示，更新消息
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        // 调用添加图片到人脸库的接口
        publicRepository.addUserImg(
            imageUrl,
            imageUrl,
            object : BaseRepository.OnResponseListener<Boolean> {
                override fun onSuccess(data: Boolean?) {
                    // A null result is treated the same as false.
                    if (data == true) {
                        LogUtils.d(TAG, "图片添加到人脸库成功")
                        // 获取人脸ID并开始制作
                        getFaceIdAndStartCreation(module, imageUrl, imagePath)
                    } else {
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@VestEightActivity, "图片添加到人脸库失败")
                    }
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    // 检查是否为未检测到人脸的错误
                    if (isFaceDetectionError(errorMsg)) {
                        showNoFaceDetectedDialog()
                    } else {
                        ToastUtil.show(this@VestEightActivity, "图片添加到人脸库失败: $errorMsg")
                    }
                }
            }
        )
    }
    
    /**
     * 检查是否为人脸检测错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // Plain substring matches. The English phrases are case-sensitive.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") || 
               errorMsg.contains("no face") ||
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001")
    }
    
    /**
     * 检查是否为照片违规错误，并显示专用弹窗
     * @param code 错误码
     * @param msg 错误信息
     * @return 是否为照片违规错误并已处理
     */
    private fun checkAndHandlePhotoViolationError(code: Int, msg: String): Boolean {
        // Returns true only when the violation dialog was shown. Both dialog actions restart image
        // selection, either from the album or from the camera.
        if (code == 1008007004 || msg.contains("1008007004") || msg.contains("违规")) {
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")
            LoadingDialogUtils.dismiss()
            
            // 显示专用的错误弹窗，支持相册和拍照操作
            ErrorDialog.show(this, ErrorDialog.ErrorType.IMAGE_VIOLATION, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d(TAG, "用户点击了关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                    // 打开相册选择
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                    // 打开拍照
                    handleTakePhoto()
                }
            })
            return true
        }
        return false
    }

    /**
     * 获取人脸ID并开始制作
     */
    private fun getFaceIdAndStartCreation(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d(TAG, "=== 开始获取人脸ID ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        // 保持加载弹框显示，更新消息
        LoadingDialogUtils.updateMessage("正在获取人脸信息...")
        
        // 调用获取人脸库列表的接口，根据图片URL匹配人脸ID
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d(TAG, "获取人脸库列表成功，共${data?.size ?: 0}张人脸")
                // The whole library list is fetched, and the new face is found by exact URL
                // equality with the uploaded URL.
                if (data != null && data.isNotEmpty()) {
                    // 根据图片URL匹配人脸信息
                    val faceInfo = data.find { it.url == imageUrl }
                    if (faceInfo != null && faceInfo.id != null) {
                        LogUtils.d(TAG, "找到匹配的人脸，ID: ${faceInfo.id}, URL: ${faceInfo.url}")
                        // 保存MD5到人脸ID的映射关系，用于缓存
                        if (imagePath.isNotEmpty()) {
                            val md5 = FaceIdCacheManager.calculateMD5(imagePath)
                            if (md5 != null && faceInfo.id != null) {
                                FaceIdCacheManager.saveFaceIdMapping(this@VestEightActivity, md5, faceInfo.id!!)
                                LogUtils.d(TAG, "已保存MD5和人脸ID映射: MD5=$md5, FaceID=${faceInfo.id}")
                            }
                        }
                        // 开始制作，faceId是必须的
                        LoadingDialogUtils.dismiss()
                        navigateToCreationProgressWithFace(module, faceInfo.id!!, imageUrl)
                    } else {
                        LogUtils.w(TAG, "未找到匹配的人脸，使用URL开始制作")
                        // 没有找到人脸ID，提示用户重试
                        LoadingDialogUtils.dismiss()
                        ToastUtil.show(this@VestEightActivity, "未找到人脸信息，请重试")
                    }
                } else {
                    LogUtils.w(TAG, "人脸库列表为空")
                    // 没有获取到人脸库列表，提示用户重试
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@VestEightActivity, "人脸库列表为空，请重试")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                // 获取人脸库列表失败，提示用户重试
                LoadingDialogUtils.dismiss()
                ToastUtil.show(this@VestEightActivity, "获取人脸信息失败: $errorMsg")
            }
        })
    }
    
}
