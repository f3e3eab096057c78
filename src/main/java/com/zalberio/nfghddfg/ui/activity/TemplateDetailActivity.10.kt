package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.ChannelUtils
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.vest._base.VestConfig
import java.io.File

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {

    internal var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateType: Int = 3
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    /**
     * An empty string here and in the left and right ids below means "no face chosen". The button
     * logic tests isNotEmpty on these fields.
     */
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""

    private var leftFaceUrl: String = ""       // 左边人脸URL
    private var rightFaceUrl: String = ""      // 右边人脸URL
    internal var leftFaceId: String = ""
    internal var rightFaceId: String = ""
    private var isJustAddedNewFace: Boolean = false  // 标志位：是否刚添加新人脸

    private fun showImageValidationErrorDialog(message: String) {
        LogUtils.d("TemplateDetailActivity", "显示图片验证失败的错误对话框")
        
        // Only the "尺寸过小" text maps to IMAGE_TOO_SMALL, and every other message falls back to
        // IMAGE_VALIDATION_ERROR. The checks run top-down, so a message holding several phrases
        // takes the first match.
        val errorType = when {
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        // The too-small dialog gets no message text, but its buttons retry right away through the
        // gallery or the camera. Other errors show the message, and their buttons only log.
        if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            ErrorDialog.show(this, errorType, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d("TemplateDetailActivity", "用户选择相册选择")
                    handleStartCreate()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d("TemplateDetailActivity", "用户选择去拍照")
                    handleTakePhoto()
                }
            })
        } else {
            ErrorDialog.show(this, errorType, message, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d("TemplateDetailActivity", "用户点击去重新选择按钮")
                }
                
                override fun onSecondaryActionClick() {
                }
            })
        }
    }
    
    /**
     * Maps the server type pair to a screen mode. For example, type 1 with moduleType 2 gives 2,
     * the multi-image mode, and type 2 gives 1, the video mode. Unknown values give 3. With no
     * detail loaded, the stored templateType is returned, and it starts at 3.
     */
    private fun getOptimizedTemplateType(): Int {
        val detail = templateDetail ?: run {
            LogUtils.w("TemplateDetailActivity", "模板详情数据为空，使用原始templateType: $templateType")
            return templateType
        }
        
        LogUtils.d("TemplateDetailActivity", "=== 模板类型优化映射 ===")
        LogUtils.d("TemplateDetailActivity", "原始type: ${detail.type}")
        LogUtils.d("TemplateDetailActivity", "原始moduleType: ${detail.moduleType}")
        
        // 结果：1 = 视频模式，2 = 多图模式，3 = 单图/玩法模式
        val optimizedType = when (detail.type) {
            1L -> {
                when (detail.moduleType) {
                    1L -> {
                        LogUtils.d("TemplateDetailActivity", "图片类型 + 模板类型 -> 单图模式")
                        3
                    }
                    2L -> {
                        LogUtils.d("TemplateDetailActivity", "图片类型 + 合集类型 -> 多图模式")
                        2
                    }
                    else -> {
                        LogUtils.d("TemplateDetailActivity", "图片类型 + 未知moduleType -> 默认单图模式")
                        3
                    }
                }
            }
            3L -> {
                LogUtils.d("TemplateDetailActivity", "玩法类型 -> 玩法模式")
                3
            }
            2L -> {
                LogUtils.d("TemplateDetailActivity", "视频类型 -> 视频模式")
                1
            }
            else -> {
                LogUtils.d("TemplateDetailActivity", "未知类型 -> 默认单图模式")
                3
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "优化后的类型: $optimizedType")
        LogUtils.d("TemplateDetailActivity", "=== 模板类型优化映射结束 ===")
        return optimizedType
    }
    
    internal fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(R.mipmap.icon_collect)
        } else {
            imageView.setImageResource(R.mipmap.icon_collect_un)
        }
    }
    
    private fun autoSelectFirstFace() {
        // A null faceNum counts as 0, so templates without a face count also auto-select the first
        // face. With two or more faces, nothing is picked, and the user fills both sides.
        if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
            val firstFace = faceList.first()
            onFaceSelected(firstFace)
            (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.updateSelection(firstFace.id?.toString() ?: "")
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateSelection(firstFace.id?.toString() ?: "")
            LogUtils.d("TemplateDetailActivity", "单张人脸模式，自动选中第一个人脸: ${firstFace.id}, ${firstFace.url}")
            updateStartButtonState()
        } else if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) > 1L) {
            LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
        }
    }
    
    /**
     * The button is disabled only when faceNum is above 1 and leftFaceId or rightFaceId is still
     * empty. The selected face id and url are logged here but never checked.
     */
    private fun updateStartButtonState() {
        val faceNum = templateDetail?.faceNum ?: 0L
        LogUtils.d("TemplateDetailActivity", "=== 更新开始制作按钮状态 ===")
        LogUtils.d("TemplateDetailActivity", "模板人脸数量: $faceNum")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailActivity", "选中人脸ID: $selectedFaceId, URL: $selectedFaceUrl")
        when {
            faceNum > 1L -> {
                val hasLeftFace = leftFaceId.isNotEmpty()
                val hasRightFace = rightFaceId.isNotEmpty()
                val enabled = hasLeftFace && hasRightFace
                updateButtonAppearance(enabled)
                LogUtils.d("TemplateDetailActivity", "双人脸模式，按钮状态: ${if (enabled) "启用" else "禁用"}")
                LogUtils.d("TemplateDetailActivity", "左边有人脸: $hasLeftFace, 右边有人脸: $hasRightFace")
            }
            faceNum == 1L -> {
                updateButtonAppearance(true)
                LogUtils.d("TemplateDetailActivity", "单人脸模式，按钮状态: 始终启用")
            }
            else -> {
                updateButtonAppearance(true)
                LogUtils.d("TemplateDetailActivity", "无脸模式，按钮状态: 启用")
            }
        }
        LogUtils.d("TemplateDetailActivity", "=== 按钮状态更新完成 ===")
    }
    
    /**
     * The label is the same in both branches. Only the background, the enabled flag and the alpha
     * change between them. The ad wording needs viewType 0, the Huawei channel and an available
     * Huawei ad, all three at once.
     */
    private fun updateButtonAppearance(isEnabled: Boolean) {
        if (isEnabled) {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gradient)
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
            if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
                binding.tvStartCreate.text = "看广告免费制作"
            } else {
                binding.tvStartCreate.text = "立即制作"
            }
        } else {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gray)
            binding.btnStartCreate.isEnabled = false
            binding.btnStartCreate.alpha = 0.6f
            if (PayPopManager.getInstance().viewType == 0 && ChannelUtils.isHuaweiChannel() && VestConfig.isHuaweiAdAvailable()) {
                binding.tvStartCreate.text = "看广告免费制作"
            } else {
                binding.tvStartCreate.text = "立即制作"
            }
        }
    }
    
    private fun handleSingleFaceModeResult(data: Intent) {
        LogUtils.d("TemplateDetailActivity", "=== 处理单人脸模式返回结果 ===")
        
        // The image path is read only for logging. Only face_url decides whether anything is
        // added.
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""
        
        LogUtils.d("TemplateDetailActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailActivity", "人脸URL: $faceUrl")
        
        if (faceUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "单人脸模式：设置标志位")
            // The flag is set before the fill call, so it is already true while that call runs.
            isJustAddedNewFace = true
            // "single" is passed as the side when there is no left or right.
            addImageToFaceLibraryAndFill(faceUrl, "single")
        } else {
            LogUtils.e("TemplateDetailActivity", "单人脸模式返回结果数据不完整")
        }
    }
    
    private fun handleDualFaceModeResult(data: Intent) {
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val currentSelectedSide = data.getStringExtra("current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""
        
        LogUtils.d("TemplateDetailActivity", "双人脸模式返回结果：")
        LogUtils.d("TemplateDetailActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $currentSelectedSide")
        LogUtils.d("TemplateDetailActivity", "人脸URL: $faceUrl")
        
        // Both the url and the side must be present. If either is missing, nothing changes, and
        // the flag stays as it was.
        if (faceUrl.isNotEmpty() && currentSelectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "=== 设置标志位 ===")
            LogUtils.d("TemplateDetailActivity", "设置前的isJustAddedNewFace: $isJustAddedNewFace")
            isJustAddedNewFace = true
            LogUtils.d("TemplateDetailActivity", "设置后的isJustAddedNewFace: $isJustAddedNewFace")
            LogUtils.d("TemplateDetailActivity", "=== 标志位设置完成 ===")
            addImageToFaceLibraryAndFill(faceUrl, currentSelectedSide)
        } else {
            LogUtils.e("TemplateDetailActivity", "双人脸模式返回结果数据不完整")
        }
    }
    
    /**
     * The local file is uploaded first, and the returned url then goes through the same fill path
     * as a url from an activity result.
     */
    private fun addNewFaceToLibraryAndFill(imagePath: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 开始添加新人脸到人脸库 ===")
        LogUtils.d("TemplateDetailActivity", "图片路径: $imagePath")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        
        val file = File(imagePath)
        // A missing file returns before the loading dialog is shown, so there is nothing to
        // dismiss.
        if (!file.exists()) {
            LogUtils.e("TemplateDetailActivity", "图片文件不存在: $imagePath")
            return
        }
        
        val uri = Uri.fromFile(file)
        
        LoadingDialogUtils.show(this, "正在添加人脸...")
        ImageUploadManager.uploadImage(
            this,
            uri,
            "face",
            object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d("TemplateDetailActivity", "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在添加人脸... $progress%")
            }
            
            override fun onSuccess(response: String) {
                LogUtils.d("TemplateDetailActivity", "图片上传到人脸库成功: $response")
                // The dialog is dismissed on both success and failure, so it never stays on screen
                // after the upload ends.
                LoadingDialogUtils.dismiss()
                
                val imageUrl = parseImageUrl(response)
                // If no url can be parsed, the upload is only logged. No face is added, and no
                // side is filled.
                if (imageUrl.isNotEmpty()) {
                    addImageToFaceLibraryAndFill(imageUrl, selectedSide)
                } else {
                    LogUtils.e("TemplateDetailActivity", "无法解析图片URL")
                }
            }
            
            override fun onFailure(error: String) {
                LogUtils.e("TemplateDetailActivity", "图片上传到人脸库失败: $error")
                LoadingDialogUtils.dismiss()
            }
        })
    }
}
