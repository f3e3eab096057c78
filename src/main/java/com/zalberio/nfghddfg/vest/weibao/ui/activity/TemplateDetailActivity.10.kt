package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import java.io.File

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    companion object {
        const val TEMPLATE_TYPE_SINGLE_IMAGE = 3     // 单图模式
        const val TEMPLATE_TYPE_MULTI_IMAGE = 2      // 多图模式
        const val TEMPLATE_TYPE_VIDEO = 1            // 视频模式
    }

    private var templateDetail: SzkjModuleRespAPPVO? = null
    /**
     * Holds a TEMPLATE_TYPE_* value. It is read only as the fallback when templateDetail is null.
     */
    private var templateType = 3

    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()

    // 逻辑状态 - 存储人脸ID和URL
    private var selectedFaceId: String = ""      // 选中人脸的ID
    private var selectedFaceUrl: String = ""     // 选中人脸的URL
    /**
     * Left and right are used only when faceNum > 1. Single mode uses selectedFaceId and
     * selectedFaceUrl instead.
     */
    private var leftFaceId: String = ""          // 左边人脸的ID
    private var rightFaceId: String = ""         // 右边人脸的ID
    private var leftFaceUrl: String = ""         // 左边人脸的URL
    private var rightFaceUrl: String = ""        // 右边人脸的URL

    private var isJustAddedNewFace = false

    // 智能类型映射：根据模板类型和模块类型自动判断处理方式
    private fun getOptimizedTemplateType(): Int {
        val detail = templateDetail
        if (detail != null) {
            LogUtils.d("TemplateDetailActivity", "=== 模板类型优化映射 ===")
            LogUtils.d("TemplateDetailActivity", "原始type: ${detail.type}")
            LogUtils.d("TemplateDetailActivity", "原始moduleType: ${detail.moduleType}")

            // Server type 1 splits on moduleType, and the result uses this class's own numbering,
            // which runs the other way. For example, type=1 with moduleType=2 gives 2
            // (multi-image), and type=2 gives 1 (video).
            return when (detail.type) {
                1L -> {
                    // 图片类型 - 根据moduleType判断具体处理方式
                    when (detail.moduleType) {
                        1L -> {
                            LogUtils.d("TemplateDetailActivity", "图片类型 + 模板类型 -> 单图模式")
                            TEMPLATE_TYPE_SINGLE_IMAGE
                        }
                        2L -> {
                            LogUtils.d("TemplateDetailActivity", "图片类型 + 合集类型 -> 多图模式")
                            TEMPLATE_TYPE_MULTI_IMAGE
                        }
                        else -> {
                            LogUtils.d("TemplateDetailActivity", "图片类型 + 未知moduleType -> 默认单图模式")
                            TEMPLATE_TYPE_SINGLE_IMAGE
                        }
                    }
                }
                2L -> {
                    // 视频类型
                    LogUtils.d("TemplateDetailActivity", "视频类型 -> 视频模式")
                    TEMPLATE_TYPE_VIDEO
                }
                // Type 3 and any unknown type reuse the single-image flow, so a new server type
                // silently becomes single-image unless a branch is added here.
                3L -> {
                    // 玩法类型
                    LogUtils.d("TemplateDetailActivity", "玩法类型 -> 玩法模式")
                    TEMPLATE_TYPE_SINGLE_IMAGE
                }
                else -> {
                    LogUtils.d("TemplateDetailActivity", "未知类型 -> 默认单图模式")
                    TEMPLATE_TYPE_SINGLE_IMAGE
                }
            }.also { newType ->
                LogUtils.d("TemplateDetailActivity", "优化后的类型: $newType")
                LogUtils.d("TemplateDetailActivity", "=== 模板类型优化映射结束 ===")
            }
        } else {
            // With no detail loaded, the stored field is returned unchanged. It defaults to 3,
            // which equals TEMPLATE_TYPE_SINGLE_IMAGE.
            LogUtils.w("TemplateDetailActivity", "模板详情数据为空，使用原始templateType: $templateType")
            return templateType
        }
    }

    /**
     * 更新收藏图标
     * @param imageView 收藏按钮的ImageView
     * @param isFavorite 是否已收藏
     */
    fun updateFavoriteIcon(imageView: ImageView, isFavorite: Boolean) {
        if (isFavorite) {
            imageView.setImageResource(R.mipmap.icon_collect)
        } else {
            imageView.setImageResource(R.mipmap.icon_collect_un)
        }
    }

    private fun showImageValidationErrorDialog(errorMessage: String) {
        LogUtils.d("TemplateDetailActivity", "显示图片验证失败的错误对话框")

        // 按错误类型显示不同的对话框
        val dialogType = when {
            // The checks are substring matches and the first match wins. Only the too-small case
            // gets its own dialog with retry actions; every other message falls through to the
            // generic type with the text shown.
            errorMessage.contains("尺寸过小") -> {
                ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            }
            errorMessage.contains("尺寸过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR  // 使用通用验证错误提示
            }
            errorMessage.contains("文件大小过小") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR  // 使用通用验证错误提示
            }
            errorMessage.contains("文件大小过大") -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR  // 使用通用验证错误提示
            }
            else -> {
                ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            }
        }

        // 根据错误类型选择显示方式和回调
        if (dialogType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 尺寸过小错误：主要操作选择照片；次要操作拍照
            ErrorDialog.show(this, dialogType, object : ErrorDialog.OnErrorDialogClickListener {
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
            // 其他验证错误：使用自定义消息和回调
            ErrorDialog.show(
                this,
                dialogType,
                errorMessage,
                ImageValidationErrorClickListener()
            )
        }
    }

    /**
     * 图片验证错误点击监听器
     */
    private class ImageValidationErrorClickListener : ErrorDialog.OnErrorDialogClickListener {
        override fun onCloseClick() {
            LogUtils.d("TemplateDetailActivity", "用户点击关闭按钮")
        }

        override fun onMainActionClick() {
            LogUtils.d("TemplateDetailActivity", "用户选择相册选择")
        }

        override fun onSecondaryActionClick() {
            LogUtils.d("TemplateDetailActivity", "用户选择去拍照")
        }
    }

    /**
     * 自动选中第一个人脸（仅限单人脸模式）
     */
    private fun autoSelectFirstFace() {
        // A null faceNum counts as 0, so templates with no faces also auto-select the first face.
        // Templates needing two faces wait for the user to fill each side.
        if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
            // 只有单人脸模板才自动选中第一个人脸
            val firstFace = faceList.first()
            onFaceSelected(firstFace)

            // 更新RecyclerView中的选中状态（支持两种适配器）
            val currentAdapter = binding.rvFaceGallery.adapter
            // Both checks run independently rather than as else-if, so either adapter class picks
            // up the selection. A face with a null id selects by "".
            if (currentAdapter is FaceGalleryAdapter) {
                currentAdapter.updateSelection(firstFace.id?.toString() ?: "")
            }
            if (currentAdapter is FaceAdapter) {
                currentAdapter.updateSelection(firstFace.id?.toString() ?: "")
            }

            LogUtils.d("TemplateDetailActivity", "单张人脸模式，自动选中第一个人脸: ${firstFace.id}, ${firstFace.url}")

            // 验证按钮状态
            updateStartButtonState()
        } else if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) > 1L) {
            LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
        }
    }

    /**
     * 更新开始制作按钮状态
     */
    private fun updateStartButtonState() {
        val faceNum = templateDetail?.faceNum ?: 0L

        LogUtils.d("TemplateDetailActivity", "=== 更新开始制作按钮状态 ===")
        LogUtils.d("TemplateDetailActivity", "模板人脸数量: $faceNum")
        LogUtils.d("TemplateDetailActivity", "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d("TemplateDetailActivity", "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        LogUtils.d("TemplateDetailActivity", "选中人脸ID: $selectedFaceId, URL: $selectedFaceUrl")

        when {
            // Dual mode is gated on the left and right ids, not the URLs. A side with a URL but an
            // empty id keeps the button disabled.
            faceNum > 1 -> {
                // 双人脸模式：需要左右两边都有人脸
                val isEnabled = leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()
                updateButtonAppearance(isEnabled)
                LogUtils.d("TemplateDetailActivity", "双人脸模式，按钮状态: ${if (isEnabled) "启用" else "禁用"}")
                LogUtils.d("TemplateDetailActivity", "左边有人脸: ${leftFaceId.isNotEmpty()}, 右边有人脸: ${rightFaceId.isNotEmpty()}")
            }
            // With zero or one face, the button is enabled even if nothing is selected yet.
            faceNum == 1L -> {
                // 单人脸模式：始终启用
                val isEnabled = true
                updateButtonAppearance(isEnabled)
                LogUtils.d("TemplateDetailActivity", "单人脸模式，按钮状态: 始终启用")
            }
            else -> {
                // 无人脸模式：直接启用
                updateButtonAppearance(true)
                LogUtils.d("TemplateDetailActivity", "无脸模式，按钮状态: 启用")
            }
        }
        LogUtils.d("TemplateDetailActivity", "=== 按钮状态更新完成 ===")
    }

    /**
     * 更新按钮外观
     */
    private fun updateButtonAppearance(isEnabled: Boolean) {
        if (isEnabled) {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gradient)
            binding.btnStartCreate.isEnabled = true
            binding.btnStartCreate.alpha = 1.0f
        } else {
            binding.btnStartCreate.background = getDrawable(R.drawable.bg_button_gray)
            // Sets isEnabled as well as the look, so a grey button also ignores taps.
            binding.btnStartCreate.isEnabled = false
            binding.btnStartCreate.alpha = 0.6f
        }
    }

    /**
     * 处理单人脸模式的结果
     */
    private fun handleSingleFaceModeResult(data: Intent) {
        LogUtils.d("TemplateDetailActivity", "=== 处理单人脸模式返回结果 ===")

        // The image path is only logged. The face_url extra alone decides whether anything is
        // added.
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d("TemplateDetailActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailActivity", "人脸URL: $faceUrl")

        // 单人脸模式：直接添加并选中
        if (faceUrl.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "单人脸模式：设置标志位")
            isJustAddedNewFace = true

            // 直接从URL添加，不需要重新上传
            addImageToFaceLibraryAndFill(faceUrl, "single")
        } else {
            LogUtils.e("TemplateDetailActivity", "单人脸模式返回结果数据不完整")
        }
    }

    /**
     * 处理双人脸模式的结果
     */
    private fun handleDualFaceModeResult(data: Intent) {
        val selectedImagePath = data.getStringExtra("selected_image_path") ?: ""
        val selectedSide = data.getStringExtra("current_selected_side") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""

        LogUtils.d("TemplateDetailActivity", "双人脸模式返回结果：")
        LogUtils.d("TemplateDetailActivity", "选择的图片路径: $selectedImagePath")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "人脸URL: $faceUrl")

        // Both extras are required. selectedSide is expected to be "left" or "right" and is passed
        // through as-is.
        if (faceUrl.isNotEmpty() && selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "=== 设置标志位 ===")
            LogUtils.d("TemplateDetailActivity", "设置前的isJustAddedNewFace: $isJustAddedNewFace")
            isJustAddedNewFace = true
            LogUtils.d("TemplateDetailActivity", "设置后的isJustAddedNewFace: $isJustAddedNewFace")
            LogUtils.d("TemplateDetailActivity", "=== 标志位设置完成 ===")

            // 直接从URL添加，不需要重新上传
            addImageToFaceLibraryAndFill(faceUrl, selectedSide)
        } else {
            LogUtils.e("TemplateDetailActivity", "双人脸模式返回结果数据不完整")
        }
    }

    /**
     * 添加新人脸到人脸库并填充
     */
    private fun addNewFaceToLibraryAndFill(imagePath: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 开始添加新人脸到人脸库 ===")
        LogUtils.d("TemplateDetailActivity", "图片路径: $imagePath")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")

        // 检查图片文件是否存在
        val imageFile = File(imagePath)
        // A missing file returns before the loading dialog is shown, so no dismiss is needed on
        // this path.
        if (!imageFile.exists()) {
            LogUtils.e("TemplateDetailActivity", "图片文件不存在: $imagePath")
            return
        }

        // 将图片路径转换为Uri
        val imageUri = Uri.fromFile(imageFile)

        // 显示加载对话框
        LoadingDialogUtils.show(this, "正在添加人脸...")

        // 上传图片到人脸库
        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d("TemplateDetailActivity", "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在添加人脸... $progress%")
            }

            override fun onSuccess(response: String) {
                LogUtils.d("TemplateDetailActivity", "图片上传到人脸库成功: $response")
                // The dialog is dismissed before parsing, so an unparsable response leaves no
                // dialog open. That case only writes a log line.
                LoadingDialogUtils.dismiss()

                // 解析返回结果，提取图片URL
                val newFaceImageUrl = parseImageUrl(response)
                if (newFaceImageUrl.isNotEmpty()) {
                    // 开始填充和切换
                    addImageToFaceLibraryAndFill(newFaceImageUrl, selectedSide)
                } else {
                    LogUtils.e("TemplateDetailActivity", "无法解析图片URL")
                }
            }

            // On failure, nothing is filled and the flag is left as it was.
            override fun onFailure(error: String) {
                LogUtils.e("TemplateDetailActivity", "图片上传到人脸库失败: $error")
                LoadingDialogUtils.dismiss()
            }
        })
    }

    /**
     * 添加图片到人脸库，然后填充到选中的位置
     */
    private fun addImageToFaceLibraryAndFill(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 开始处理新人脸填充 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")

        // 再次设置标志位
        isJustAddedNewFace = true
        LogUtils.d("TemplateDetailActivity", "设置标志位: isJustAddedNewFace=$isJustAddedNewFace")

        // 延迟后刷新人脸库，再进行填充操作
        val activity = this@TemplateDetailActivity
        // Waits 1000 ms on the main thread before reloading the library, so the new face can
        // appear in the refreshed list. The side fill then happens only after the reload callback
        // runs.
        Handler(Looper.getMainLooper()).postDelayed({
            LogUtils.d("TemplateDetailActivity", "延迟结束，开始刷新人脸库并处理填充切换")

            // 刷新人脸库，完成后处理填充切换
            activity.loadFaceLibraryWithCallback {
                LogUtils.d("TemplateDetailActivity", "=== 人脸库刷新完成，开始处理填充切换 ===")
                LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
                LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")

                // 在刷新后的人脸列表中查找新添加的人脸
                val newFace = activity.faceList.firstOrNull { it.url == imageUrl }
                if (newFace != null) {
                    val faceId = newFace.id?.toString() ?: ""
                    LogUtils.d("TemplateDetailActivity", "找到新添加的人脸ID: $faceId")

                    // Only "single", "left" and "right" assign anything. Any other side string
                    // still refreshes the button but leaves every selection unchanged.
                    when (selectedSide) {
                        "single" -> activity.onFaceSelected(newFace)
                        "left" -> {
                            activity.leftFaceId = faceId
                            activity.leftFaceUrl = imageUrl
                        }
                        "right" -> {
                            activity.rightFaceId = faceId
                            activity.rightFaceUrl = imageUrl
                        }
                    }
                    activity.updateStartButtonState()
                } else {
                    LogUtils.e("TemplateDetailActivity", "新添加的人脸ID为空，填充失败")
                }

                // 重置标志位
                activity.isJustAddedNewFace = false
            }
        }, 1000) // 延迟1秒
    }
}
