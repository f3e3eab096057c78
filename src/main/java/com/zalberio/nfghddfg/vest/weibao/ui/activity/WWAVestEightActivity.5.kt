package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Context
import com.zalberio.nfghddfg.databinding.ActivityVestEightWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.ui.fragment.VestEightCategoryFragment
import com.zalberio.nfghddfg.vest.weibao.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import org.json.JSONObject

class WWAVestEightActivity : BaseActivity<ActivityVestEightWeibaoBinding>(),
    VestEightCategoryFragment.OnLoadMoreListener {
    
    private val publicRepository = PublicRepository()
    private var TAG = "VestEightActivity"
    
    /**
     * 解析图片URL
     */
    private fun parseImageUrl(response: String): Pair<Boolean, String> {
        return try {
            LogUtils.d(TAG, "开始解析图片URL，响应: $response")
            
            // 尝试解析JSON响应
            val jsonResponse = org.json.JSONObject(response)
            val code = jsonResponse.optInt("code", -1)
            val msg = jsonResponse.optString("msg", "")
            val data = jsonResponse.optString("data", "")
            
            LogUtils.d(TAG, "解析结果 - code: $code, msg: $msg, data: $data")
            
            // The violation check runs before the success check, so a response with code 0 or 200
            // whose msg contains "违规" still fails. A missing code reads as -1 and falls to the
            // generic error branch.
            when {
                // 照片违规错误
                code == 1008007004 || msg.contains("1008007004") || msg.contains("违规") -> {
                    LogUtils.e(TAG, "检测到照片违规错误，code: $code, msg: $msg")
                    Pair(false, msg)
                }
                // 服务器成功响应
                code == 0 || code == 200 -> {
                    // Success needs a non-empty data that passes isValidImageUrl; a missing data
                    // field reads as "" and fails here.
                    LogUtils.d(TAG, "服务器返回成功，code: $code")
                    if (data.isNotEmpty() && isValidImageUrl(data)) {
                        LogUtils.d(TAG, "提取到有效的图片URL: $data")
                        Pair(true, data)
                    } else {
                        LogUtils.e(TAG, "成功响应但data字段无效: $data")
                        Pair(false, "图片URL无效")
                    }
                }
                // 其他错误
                else -> {
                    LogUtils.e(TAG, "服务器返回错误，code: $code, msg: $msg")
                    Pair(false, msg)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析图片URL失败: ${e.message}")
            
            // 如果JSON解析失败，检查响应本身是否为有效URL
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
        // Any string holding all three words "code", "msg" and "data" is rejected, even one that
        // starts with http.
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            LogUtils.w(TAG, "检测到错误信息格式的URL: $url")
            return false
        }
        
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w(TAG, "检测到错误代码的URL: $url")
            return false
        }
        
        // Only these three schemes pass. Content URIs and bare paths return false.
        return url.startsWith("http://") || 
               url.startsWith("https://") || 
               url.startsWith("file://")
    }
    
    /**
     * 将图片添加到人脸库
     */
    private fun addImageToFaceLibrary(module: com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d(TAG, "=== 开始添加图片到人脸库 ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e(TAG, "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(this@WWAVestEightActivity, "图片处理失败，请重新选择")
            return
        }
        
        // The URL doubles as the image name sent to the repository.
        val imageName = imageUrl
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        publicRepository.addUserImg(imageName, imageUrl, object : BaseRepository.OnResponseListener<Boolean>() {
            override fun onSuccess(data: Boolean?) {
                // On success the loading dialog stays open. getFaceIdAndStartCreation updates its
                // message and dismisses it on every path.
                if (data == true) {
                    LogUtils.d(TAG, "图片添加到人脸库成功")
                    getFaceIdAndStartCreation(module, imageUrl, imagePath)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@WWAVestEightActivity, "图片添加到人脸库失败")
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                if (isFaceDetectionError(errorMsg)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(this@WWAVestEightActivity, "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 检查是否为人脸检测错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // 1008007001 counts as a face-detection failure here. isValidImageUrl also rejects URLs
        // containing it.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") || 
               errorMsg.contains("no face") || 
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001")
    }
    
    /**
     * 检查并处理照片违规错误
     * 
     * @param code 错误代码
     * @param errorMsg 错误消息
     * @return 是否检测到照片违规错误
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 检查是否为照片违规错误
        if (code == 1008007004 || errorMsg.contains("1008007004") || errorMsg.contains("违规")) {
            // Returns true after showing the dialog so the caller can stop its own error handling.
            // Both action buttons restart image selection.
            LogUtils.d(TAG, "检测到照片违规错误，显示专用错误弹窗")
            
            // 关闭loading对话框
            LoadingDialogUtils.dismiss()
            
            // 显示照片违规专用错误弹窗
            ErrorDialog.show(
                this@WWAVestEightActivity,
                ErrorDialog.ErrorType.IMAGE_VIOLATION,
                object : ErrorDialog.OnErrorDialogClickListener() {
                    // Closing leaves the screen as it is, with loading already dismissed.
                    override fun onCloseClick() {
                        LogUtils.d(TAG, "用户点击了关闭按钮")
                        // 不执行任何操作，保持当前状态
                    }
                    
                    override fun onMainActionClick() {
                        LogUtils.d(TAG, "用户点击了'相册选择'按钮")
                        // 调用照片选择
                        handleAddImage()
                    }
                    
                    override fun onSecondaryActionClick() {
                        LogUtils.d(TAG, "用户点击了'去拍照'按钮")
                        // 调用拍照功能
                        handleTakePhoto()
                    }
                }
            )
            
            return true
        }
        
        return false
    }
    
    /**
     * 获取人脸ID并开始制作
     */
    private fun getFaceIdAndStartCreation(module: com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        LogUtils.d(TAG, "=== 开始获取人脸ID ===")
        LogUtils.d(TAG, "图片URL: $imageUrl")
        LoadingDialogUtils.updateMessage("正在获取人脸信息...")
        
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>>() {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d(TAG, "获取人脸库列表成功，共${data?.size ?: 0}张人脸")
                
                if (data.isNullOrEmpty()) {
                    LogUtils.w(TAG, "人脸库列表为空")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@WWAVestEightActivity, "人脸库列表为空，请重试")
                    return
                }
                
                // 通过URL匹配找到对应的人脸ID
                val targetFace = data.find { it.url == imageUrl }
                // The face ID is found by exact string equality between the stored URL and the
                // uploaded one. If nothing matches, the flow stops and nothing is created.
                if (targetFace == null || targetFace.id == null) {
                    LogUtils.w(TAG, "未找到匹配的人脸，使用URL开始制作")
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(this@WWAVestEightActivity, "未找到人脸信息，请重试")
                    return
                }
                
                LogUtils.d(TAG, "找到匹配的人脸，ID: ${targetFace.id}, URL: ${targetFace.url}")
                
                // 保存MD5到人脸ID的映射
                if (imagePath.isNotEmpty()) {
                    // The cache entry is only written when a local path exists and its MD5 can be
                    // computed. If either is missing, creation still goes ahead without caching.
                    val md5 = FaceIdCacheManager.calculateMD5(imagePath)
                    if (md5 != null && targetFace.id != null) {
                        FaceIdCacheManager.saveFaceIdMapping(this@WWAVestEightActivity, md5, targetFace.id!!)
                        LogUtils.d(TAG, "已保存MD5和人脸ID映射: MD5=$md5, FaceID=${targetFace.id}")
                    }
                }
                
                LoadingDialogUtils.dismiss()
                // id was checked non-null above, so !! cannot throw here.
                navigateToCreationProgressWithFace(module, targetFace.id!!, imageUrl)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(this@WWAVestEightActivity, "获取人脸信息失败: $errorMsg")
            }
        })
    }
    
    /**
     * 通过人脸ID获取URL并跳转
     */
    private fun getFaceUrlAndNavigate(module: SzkjModuleRespAPPVO, faceId: Long) {
        LogUtils.d(TAG, "=== 获取人脸URL并跳转 ===")
        LogUtils.d(TAG, "人脸ID: $faceId")

        
        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>>() {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // Every failure path in this listener still starts creation, passing an empty URL.
                // Only faceId is required to proceed.
                if (data.isNullOrEmpty()) {
                    LogUtils.w(TAG, "人脸库列表为空，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                    return
                }
                
                // 通过人脸ID找到对应的URL
                val targetFace = data.find { it.id == faceId }
                if (targetFace == null || targetFace.url == null) {
                    LogUtils.w(TAG, "未找到匹配的人脸URL，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                    return
                }
                
                LogUtils.d(TAG, "找到匹配的人脸，ID: ${targetFace.id}, URL: ${targetFace.url}")
                navigateToCreationProgressWithFace(module, faceId, targetFace.url!!)
            }
            
            // A list request error also falls back to an empty URL rather than aborting.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "获取人脸库列表失败: $errorMsg")
                navigateToCreationProgressWithFace(module, faceId, "")
            }
        })
    }
    
    /**
     * 在当前页面以人脸库模式开始制作
     */
    private fun navigateToCreationProgressWithFace(module: SzkjModuleRespAPPVO, faceId: Long, faceImageUrl: String) {
        LogUtils.d(TAG, "在当前页面开始制作（人脸库制作模式）")
        LogUtils.d(TAG, "模板ID: ${module.id}, 人脸ID: $faceId, 人脸图片URL: $faceImageUrl")
        
        // 在当前页面显示遮罩并开始制作
        val moduleType = when {
            // type 2 maps to 1 whatever moduleType is. type 1 with moduleType 2 maps to 2.
            // Everything else maps to 3, for example type 1 with moduleType 1.
            module.type == 2L -> 1
            module.type == 1L && module.moduleType == 2L -> 2
            else -> 3
        }
        // The mask is shown before creation starts so the page is covered while it runs.
        showCreatingMask()
        // The single faceId is passed both on its own and as a one-element list.
        startModuleCreationInCurrentActivity(module, moduleType, true, faceId, listOf(faceId))
    }
}
