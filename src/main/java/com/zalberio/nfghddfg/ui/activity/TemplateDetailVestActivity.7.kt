package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.net.Uri
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSCompatUtils
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOErrorHandler
import com.zalberio.nfghddfg.utils.OPPOImageValidationUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import java.io.File

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {

    // 模板数据
    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateId: String = ""
    private var templateTitle: String = "作品名称"
    private var templateType: Int = 3  // 模板类型

    // Repository
    private val publicRepository = PublicRepository()


    // 人脸库列表
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()

    // 当前选中的边框
    private var selectedSide: String = "left" // "left" 或 "right"

    // 左右边框的人脸信息
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    private var leftFaceId: String = ""
    private var rightFaceId: String = ""

    // 当前拍照文件（用于鸿蒙2.0路径保存）
    private var currentPhotoFile: File? = null
    
    // 标志位：标记是否刚刚添加了新人脸
    private var isJustAddedNewFace = false

    /**
     * 加载人脸库列表并执行回调
     */
    private fun loadFaceLibraryWithCallback(onComplete: () -> Unit) {
        // Both callbacks always end in onComplete, so the caller continues whether or not the list
        // refreshed.
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // A successful response replaces the whole list, so a null or empty result leaves
                // faceList empty rather than keeping stale entries.
                faceList.clear()
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                }
                LogUtils.d("TemplateDetailVestActivity", "人脸库刷新成功，数量: ${faceList.size}")
                
                // 执行完成回调
                onComplete()
            }

            // On error faceList keeps its previous contents, and any later lookup by URL runs
            // against that older list.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailVestActivity", "获取人脸库列表失败: $errorMsg")
                
                // 即使失败也要执行回调，避免界面卡住
                onComplete()
            }
        })
    }

    /**
     * 处理上传完成后的逻辑判断
     * @param imageUrl 上传图片的URL
     * @param selectedSide 当前选中的格子
     */
    private fun handlePostUploadLogic(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailVestActivity", "=== 处理上传完成后的逻辑 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库数量: ${faceList.size}")
        
        // 直接在本地查找新添加的人脸
        val newFace = faceList.find { it.url == imageUrl }
        // Both branches fill the selected side and switch sides. The fallback also skips the
        // gallery auto-select when the library is empty.
        if (newFace != null) {
            val newFaceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailVestActivity", "找到新人脸，ID: $newFaceId")

            // 填充到选中的格子
            fillNewFaceToSelectedSide(imageUrl, selectedSide)

            // 自动选中画廊中的第一个人脸
            autoSelectFirstFaceInGallery()

            // 自动切换到另一个格子
            val nextSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailVestActivity", "自动切换到另一个格子: $nextSide")
            // 最多尝试3次
            scheduleSideSwitch(nextSide, maxAttempts = 3)
            
            LogUtils.d("TemplateDetailVestActivity", "=== 上传后逻辑处理完成 ===")
        } else {
            LogUtils.w("TemplateDetailVestActivity", "未找到对应的人脸数据，使用备用方案")
            fillNewFaceToSelectedSide(imageUrl, selectedSide)
            if (faceList.isNotEmpty()) {
                autoSelectFirstFaceInGallery()
            }
            val nextSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailVestActivity", "备用方案：自动切换到另一个格子: $nextSide")
            scheduleSideSwitch(nextSide, maxAttempts = 3)
            LogUtils.d("TemplateDetailVestActivity", "=== 备用方案处理完成 ===")
        }
    }

    /**
     * 填充新人脸到选中的格子
     * @param imageUrl 新人脸图片URL
     * @param selectedSide 当前选中的格子
     */
    private fun fillNewFaceToSelectedSide(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailVestActivity", "=== 填充新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库列表大小: ${faceList.size}")
        
        // 直接从人脸库列表中找到新添加的人脸
        val newFace = faceList.find { face ->
            face.url == imageUrl
        }
        
        if (newFace != null) {
            // A face with a null id yields an empty id string, which still counts as found.
            val newFaceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailVestActivity", "找到新人脸，ID: $newFaceId")
            
            // A side other than "left" or "right" fills neither slot, but the start button state
            // is still refreshed below.
            if (selectedSide == "left") {
                leftFaceId = newFaceId
                leftFaceUrl = imageUrl
                
                // 更新左侧头像
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatar)
                
                // The placeholder text is hidden and the small avatar shown, so both avatars
                // display the same URL.
                binding.textView1.visibility = android.view.View.GONE
                binding.ivMaleAvatarSmall.visibility = android.view.View.VISIBLE
                
                // 更新小头像
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = newFaceId
                rightFaceUrl = imageUrl
                
                // 更新右侧头像
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatar)
                
                binding.textView2.visibility = android.view.View.GONE
                binding.ivFemaleAvatarSmall.visibility = android.view.View.VISIBLE
                
                // 更新小头像
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到右边格子")
            }
            
            // 更新开始按钮状态
            updateStartButtonState()
        } else {
            LogUtils.w("TemplateDetailVestActivity", "未找到对应的人脸数据")
            LogUtils.w("TemplateDetailVestActivity", "人脸库列表内容:")
            faceList.forEachIndexed { index, face ->
                LogUtils.w("TemplateDetailVestActivity", "索引 $index: ID=${face.id}, URL=${face.url}")
            }
            
            // 备用方案：直接使用图片URL填充
            LogUtils.d("TemplateDetailVestActivity", "尝试使用图片URL直接填充作为备用方案")
            // With no matching library entry the slot is filled from the URL alone. This keeps the
            // upload visible even if the list refresh failed or lagged.
            if (selectedSide == "left") {
                // The id is "temp_" plus the current epoch milliseconds. It is not a library id,
                // so anything sending it onward gets this placeholder.
                leftFaceId = "temp_${System.currentTimeMillis()}" // 临时ID
                leftFaceUrl = imageUrl
                
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatar)
                binding.textView1.visibility = android.view.View.GONE
                binding.ivMaleAvatarSmall.visibility = android.view.View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到左边格子（备用方案），临时ID: $leftFaceId")
            } else if (selectedSide == "right") {
                rightFaceId = "temp_${System.currentTimeMillis()}" // 临时ID
                rightFaceUrl = imageUrl
                
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatar)
                binding.textView2.visibility = android.view.View.GONE
                binding.ivFemaleAvatarSmall.visibility = android.view.View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到右边格子（备用方案），临时ID: $rightFaceId")
            }
            
            // 更新开始按钮状态
            updateStartButtonState()
        }
    }

    /**
     * 鸿蒙2.0专用：处理照片文件查找
     */
    private fun handleHarmony2PhotoSearch() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始鸿蒙2.0照片文件查找")
            
            // 鸿蒙2.0专用查找
            val photoFile = HarmonyOSCompatUtils.findHarmony2PhotoFile(this, "JPEG_")
            
            if (photoFile != null) {
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0找到照片文件，继续处理")
                
                // 更新当前照片文件引用
                currentPhotoFile = photoFile
                
                // 继续原有的处理流程
                LogUtils.d("TemplateDetailVestActivity", "=== 鸿蒙2.0照片文件处理 ===")
                
                // OPPO图片验证
                val validationResult = OPPOImageValidationUtils.validateOPPOImageFile(this, photoFile.absolutePath)
                // A failed validation stops here and shows its own error, with no navigation and
                // no toast.
                if (!validationResult.isValid) {
                    LogUtils.e("TemplateDetailVestActivity", "OPPO图片验证失败: ${validationResult.message}")
                    OPPOErrorHandler.showOPPOImageValidationError(this, validationResult.message)
                    return
                }
                
                // 鸿蒙2.0图片处理
                val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(photoFile))
                if (harmonyResult.success) {
                    LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0照片处理成功: ${harmonyResult.message}")
                    // When processing succeeds but gives no finalUri, the unprocessed file URI is
                    // passed on instead.
                    navigateToPhotoSelection(harmonyResult.finalUri ?: Uri.fromFile(photoFile))
                } else {
                    LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0照片处理失败: ${harmonyResult.message}")
                    ToastUtil.show(this, "照片处理失败: ${harmonyResult.message}")
                }
                
            } else {
                LogUtils.w("TemplateDetailVestActivity", "鸿蒙2.0未找到照片文件")
                ToastUtil.show(this, "未找到照片文件，请重试拍照")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0照片查找失败: ${e.message}")
            ToastUtil.show(this, "照片查找失败: ${e.message}")
        }
    }

    /**
     * 跳转到照片选择页面
     */
    private fun navigateToPhotoSelection(imageUri: android.net.Uri) {
        LogUtils.d("TemplateDetailVestActivity", "跳转到图片选择展示页面")
        LogUtils.d("TemplateDetailVestActivity", "图片URI: $imageUri")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: ${templateDetail?.faceNum}")

        // 优化模板类型判断：使用多重判断逻辑
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailVestActivity", "优化后的模板类型: $optimizedTemplateType")

        // 获取视频URL（如果是视频模板）
        val videoUrl = if (optimizedTemplateType == 1) {
            findBestVideoUrl(templateDetail)
        } else {
            ""
        }

        LogUtils.d("TemplateDetailVestActivity", "跳转到PhotoSelectionActivity，模板类型: $optimizedTemplateType, 视频URL: $videoUrl")

        val intent = Intent(this, MFCPhotoSelectionActivity::class.java).apply {
            putExtra("image_uri", imageUri.toString())
            putExtra("template_id", templateId)
            putExtra("template_title", templateTitle)
            putExtra("template_type", optimizedTemplateType) // 使用优化的模板类型
            // faceNum, makeTime and points go in as Long extras with a default of 0L, so the
            // receiver must read them as longs.
            putExtra("face_num", templateDetail?.faceNum ?: 0L) // 添加人脸数量参数
            // 模板封面、制作时间、积分和免费标识
            putExtra("template_cover_url", templateDetail?.cover ?: "")
            putExtra("make_time", templateDetail?.makeTime ?: 0L)
            putExtra("template_points", templateDetail?.points ?: 0L)
            // A missing template detail sends "is_free_template" as false.
            putExtra("is_free_template", templateDetail?.isFree ?: false)
            // 视频模板的videoUrl
            if (videoUrl.isNotEmpty()) {
                putExtra("template_video_url", videoUrl)
            }
            // 双人脸模式标识
            val faceNum = templateDetail?.faceNum
            // Dual-face extras are added only for more than one face. A null faceNum or a value of
            // 0 or 1 omits them, so the receiver sees no side or ids.
            if (faceNum != null && faceNum > 1L) {
                putExtra("is_dual_face_mode", true)
                putExtra("current_selected_side", selectedSide)
                putExtra("left_face_id", leftFaceId)
                putExtra("right_face_id", rightFaceId)
            }
        }
        // The result returns with request code 1001.
        startActivityForResult(intent, 1001)
    }

    // 处理单人脸模式的返回结果
    private fun handleSingleFaceModeResult(data: Intent) {
        LogUtils.d("TemplateDetailVestActivity", "=== 处理单人脸模式返回结果 ===")
        val imagePath = data.getStringExtra("selected_image_path") ?: ""
        val faceUrl = data.getStringExtra("face_url") ?: ""
        
        LogUtils.d("TemplateDetailVestActivity", "选择的图片路径: $imagePath")
        LogUtils.d("TemplateDetailVestActivity", "人脸URL: $faceUrl")
        
        // An empty face_url only logs. The flag stays unchanged and nothing is added to the
        // library.
        if (faceUrl.isNotEmpty()) {
            // 单人脸模式的处理逻辑
            LogUtils.d("TemplateDetailVestActivity", "单人脸模式：设置标志位")
            // The flag is set before the add call, so it is already true while that call runs.
            isJustAddedNewFace = true
            
            // 添加到人脸库并刷新，单人脸模式不需要格子选择
            addImageToFaceLibraryAndFill(faceUrl, "single")
        } else {
            LogUtils.e("TemplateDetailVestActivity", "单人脸模式返回结果数据不完整")
        }
    }

}
