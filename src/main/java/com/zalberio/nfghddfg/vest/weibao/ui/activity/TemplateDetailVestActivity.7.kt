package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSCompatUtils
import com.zalberio.nfghddfg.vest.weibao.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOErrorHandler
import com.zalberio.nfghddfg.vest.weibao.utils.OPPOImageValidationUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import java.io.File

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {

    // 照片相关
    private var currentPhotoFile: File? = null
    private val publicRepository = PublicRepository()
    private val faceList = mutableListOf<SzkjUserImgRespAPPVO>()

    // 双人模板相关
    private var selectedSide: String = "left" // 当前选中的格子：left, right
    /**
     * An empty string marks an unfilled slot. Fallback fills use a "temp_" ID that is not from the
     * face library.
     */
    private var leftFaceId: String = ""      // 左边格子的人脸ID
    private var rightFaceId: String = ""     // 右边格子的人脸ID
    private var leftFaceUrl: String = ""     // 左边格子的人脸URL
    private var rightFaceUrl: String = ""    // 右边格子的人脸URL

    // 模板详情
    private var templateDetail: SzkjModuleRespAPPVO? = null
    /**
     * This default stays in effect until a template detail sets another type.
     */
    private var templateType = 3
    private var templateId = ""
    private var templateTitle = "作品名称"

    /**
     * 刷新人脸库（带回调）
     */
    private fun loadFaceLibraryWithCallback(onComplete: () -> Unit) {
        // Both callbacks end in onComplete, so the caller always continues. On error faceList
        // keeps its previous contents, so later URL lookups run against the old list.
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>?> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                // On success the list is cleared first, so a null or empty response leaves it
                // empty rather than stale.
                faceList.clear()
                data?.takeIf { it.isNotEmpty() }?.let {
                    faceList.addAll(it)             
                }
                LogUtils.d("TemplateDetailVestActivity", "人脸库刷新成功，数量: ${faceList.size}")
                onComplete()
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailVestActivity", "获取人脸库列表失败: $errorMsg")
                onComplete()
            }
        })
    }

    /**
     * 处理上传完成后的逻辑
     */
    fun handlePostUploadLogic(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailVestActivity", "=== 处理上传完成后的逻辑 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库数量: ${faceList.size}")
        
        // 通过URL找到新添加的人脸ID
        val newFaceData = faceList.find { it.url == imageUrl }
        // The slot is filled by the parameter selectedSide, not the field of the same name. The
        // opposite side is computed only from that parameter.
        if (newFaceData != null) {
            val newFaceId = newFaceData.id?.toString() ?: ""
            LogUtils.d("TemplateDetailVestActivity", "找到新人脸，ID: $newFaceId")

            // 1. 直接填充新人脸到当前选中的格子
            fillNewFaceToSelectedSide(imageUrl, selectedSide)

            // 2. 然后自动选择第一张人脸
            autoSelectFirstFaceInGallery()

            // 3. 自动切换到另一个格子
            val targetSide = if (selectedSide == "left") "right" else "left"
            // Any side value other than "left", including an unexpected one, is mapped to "left"
            // here.
            LogUtils.d("TemplateDetailVestActivity", "自动切换到另一个格子: $targetSide")
            
            // 使用公共的自动切换方法
            scheduleSideSwitch(targetSide, maxAttempts = 3)

            LogUtils.d("TemplateDetailVestActivity", "=== 上传后逻辑处理完成 ===")
        } else {
            LogUtils.w("TemplateDetailVestActivity", "未找到对应的人脸数据，使用备用方案")
            
            // 备用方案：直接填充图片到选中的格子
            fillNewFaceToSelectedSide(imageUrl, selectedSide)
            
            // 人脸库不为空时自动选择第一张人脸
            if (faceList.isNotEmpty()) {
                // In this branch the URL was not found, so the list may be empty. Auto-select runs
                // only when there is at least one face.
                autoSelectFirstFaceInGallery()
            }
            
            // 自动切换到另一个格子
            val targetSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailVestActivity", "备用方案：自动切换到另一个格子: $targetSide")
            
            // 使用公共的自动切换方法
            scheduleSideSwitch(targetSide, maxAttempts = 3)
            
            LogUtils.d("TemplateDetailVestActivity", "=== 备用方案处理完成 ===")
        }
    }

    /**
     * 填充新人脸到选中格子
     */
    private fun fillNewFaceToSelectedSide(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailVestActivity", "=== 填充新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailVestActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailVestActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailVestActivity", "当前人脸库列表大小: ${faceList.size}")
        
        // 通过URL找到新添加的人脸ID
        val newFaceData = faceList.find { it.url == imageUrl }
        // The list is searched by exact URL equality, so a URL that differs only in query or
        // encoding falls through to the temporary-ID branch.
        if (newFaceData != null) {
            // A face with a null id produces an empty ID, the same value as an unfilled slot.
            val newFaceId = newFaceData.id?.toString() ?: ""
            LogUtils.d("TemplateDetailVestActivity", "找到新人脸，ID: $newFaceId")
            
            // A side that is neither "left" nor "right" fills nothing, but the start button state
            // is still re-evaluated below.
            if (selectedSide == "left") {
                leftFaceId = newFaceId
                leftFaceUrl = imageUrl
                
                // 用新图片显示左边格子的头像
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatar)
                // 隐藏+号图标，显示新图片
                binding.textView1.visibility = View.GONE
                binding.ivMaleAvatarSmall.visibility = View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = newFaceId
                rightFaceUrl = imageUrl
                
                // 用新图片显示右边格子的头像
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatar)
                // 隐藏+号图标，显示新图片
                binding.textView2.visibility = View.GONE
                binding.ivFemaleAvatarSmall.visibility = View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到右边格子")
            }
            
            // Called after the ID and URL fields are written, so the button reflects the new slot
            // contents.
            updateStartButtonState()
        } else {
            LogUtils.w("TemplateDetailVestActivity", "未找到对应的人脸数据")
            LogUtils.w("TemplateDetailVestActivity", "人脸库列表内容:")
            
            faceList.forEachIndexed { index, face ->
                LogUtils.w("TemplateDetailVestActivity", "索引 $index: ID=${face.id}, URL=${face.url}")
            }
            
            // 尝试使用图片URL直接填充
            LogUtils.d("TemplateDetailVestActivity", "尝试使用图片URL直接填充作为备用方案")
            
            if (selectedSide == "left") {
                // The "temp_" plus current-millis ID keeps the slot non-empty even though the face
                // is not in the library. Two fills within the same millisecond get the same ID.
                leftFaceId = "temp_${System.currentTimeMillis()}" // 使用临时ID
            leftFaceUrl = imageUrl

                GlideUtil.load(this, imageUrl, binding.ivMaleAvatar)
                // 隐藏+号图标，显示新图片
                binding.textView1.visibility = View.GONE
                binding.ivMaleAvatarSmall.visibility = View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到左边格子（备用方案），临时ID: $leftFaceId")
            } else if (selectedSide == "right") {
                rightFaceId = "temp_${System.currentTimeMillis()}" // 使用临时ID
                rightFaceUrl = imageUrl

                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatar)
                // 隐藏+号图标，显示新图片
                binding.textView2.visibility = View.GONE
                binding.ivFemaleAvatarSmall.visibility = View.VISIBLE
                GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                
                LogUtils.d("TemplateDetailVestActivity", "新人脸已填充到右边格子（备用方案），临时ID: $rightFaceId")
            }
            
            updateStartButtonState()
        }
    }

    /**
     * 鸿蒙2.0照片文件查找
     */
    private fun handleHarmony2PhotoSearch() {
        try {
            LogUtils.d("TemplateDetailVestActivity", "开始鸿蒙2.0照片文件查找")
            
            // 使用鸿蒙2.0兼容工具查找照片文件
            val harmonyPhotoFile = HarmonyOSCompatUtils.findHarmony2PhotoFile(this, "JPEG_")
            
                    if (harmonyPhotoFile != null) {
            LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0找到照片文件，继续处理")
            
            // This is stored before validation, so it stays set even when validation or processing
            // fails below.
            currentPhotoFile = harmonyPhotoFile // 设置为成员变量
            
            LogUtils.d("TemplateDetailVestActivity", "=== 鸿蒙2.0照片文件处理 ===")
            
            // OPPO图片验证
            val oppoValidationResult = OPPOImageValidationUtils.validateOPPOImageFile(
                this, 
                harmonyPhotoFile.absolutePath
            )
            
            // Validation runs before any processing. On failure the error is shown and nothing is
            // navigated.
            if (!oppoValidationResult.isValid) {
                LogUtils.e("TemplateDetailVestActivity", "OPPO图片验证失败: ${oppoValidationResult.message}")
                OPPOErrorHandler.showOPPOImageValidationError(this, oppoValidationResult.message)
                return
            }
            
            // 使用鸿蒙OS图片处理系统
            val harmonyResult = HarmonyOSImageProcessor.processHarmonyOSImage(this, Uri.fromFile(harmonyPhotoFile))
            
            if (harmonyResult.success) {
                // 使用处理后的文件
                val finalUri = harmonyResult.finalUri ?: Uri.fromFile(harmonyPhotoFile)
                
                // When processing succeeds without a finalUri, the original photo file's URI is
                // used instead.
                LogUtils.d("TemplateDetailVestActivity", "鸿蒙2.0照片处理成功: ${harmonyResult.message}")
                
                // 直接跳转到图片选择展示页面
                navigateToPhotoSelection(finalUri)
            } else {
                LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0照片处理失败: ${harmonyResult.message}")
                ToastUtil.show(this, "照片处理失败: ${harmonyResult.message}")
            }
        } else {
            LogUtils.w("TemplateDetailVestActivity", "鸿蒙2.0未找到照片文件")
            
        ToastUtil.show(this, "未找到照片文件，请重试拍照")

        }
            
        } catch (e: Exception) {
            // Any exception from lookup, validation or processing ends here. The user sees its
            // message, which may be null.
            LogUtils.e("TemplateDetailVestActivity", "鸿蒙2.0照片查找失败: ${e.message}")
            
            ToastUtil.show(this, "照片查找失败: ${e.message}")
        }
    }



    /**
     * 跳转到图片选择展示页面
     */
    private fun navigateToPhotoSelection(imageUri: Uri) {
        LogUtils.d("TemplateDetailVestActivity", "跳转到图片选择展示页面")
        LogUtils.d("TemplateDetailVestActivity", "图片URI: $imageUri")
        LogUtils.d("TemplateDetailVestActivity", "模板ID: $templateId")
        LogUtils.d("TemplateDetailVestActivity", "模板标题: $templateTitle")
        LogUtils.d("TemplateDetailVestActivity", "模板类型: $templateType")
        LogUtils.d("TemplateDetailVestActivity", "人脸数量: ${templateDetail?.faceNum}")
        
        // 获取优化后的模板类型
        val optimizedTemplateType = getOptimizedTemplateType()
        LogUtils.d("TemplateDetailVestActivity", "优化后的模板类型: $optimizedTemplateType")
        
        // 获取视频URL（如果是视频模板）
        val videoUrl = if (optimizedTemplateType == 1) {
            // A video URL is resolved only for template type 1. Every other type gets an empty
            // string, and the extra below is then omitted.
            findBestVideoUrl(templateDetail)
        } else {
            ""
        }
        
        LogUtils.d("TemplateDetailVestActivity", "跳转到PhotoSelectionActivity，模板类型: $optimizedTemplateType, 视频URL: $videoUrl")
        
        // The extra keys below must match the ones QZPhotoSelectionActivity reads. Renaming one on
        // either side silently yields its default.
        val intent = Intent(this, QZPhotoSelectionActivity::class.java)
        intent.putExtra("image_uri", imageUri.toString())
        intent.putExtra("template_id", templateId)
        intent.putExtra("template_title", templateTitle)
        // This sends the optimized type, not the templateType field.
        intent.putExtra("template_type", optimizedTemplateType) // 使用优化后的模板类型
        // faceNum is sent as a Long, with 0 when no detail is loaded. The receiver has to read it
        // with getLongExtra.
        intent.putExtra("face_num", templateDetail?.faceNum ?: 0L)
        
        // 传递模板相关信息，用于预览页面显示
        intent.putExtra("template_cover_url", templateDetail?.cover ?: "")
        intent.putExtra("make_time", templateDetail?.makeTime ?: 0L)
        intent.putExtra("template_points", templateDetail?.points ?: 0L)
        intent.putExtra("is_free_template", templateDetail?.isFree ?: false)
        
        // 传递视频路径（如果是视频模板）
        if (videoUrl.isNotEmpty()) {
            // This key is present only for video templates with a non-empty URL.
            intent.putExtra("template_video_url", videoUrl)
        }
        
        // 传递双人模板的按格子存储信息
        if (templateDetail?.faceNum != null && templateDetail!!.faceNum!! > 1) {
            // Dual-face extras are added only when faceNum is greater than 1. Here the field
            // selectedSide is sent, not a parameter.
            intent.putExtra("is_dual_face_mode", true)
            intent.putExtra("current_selected_side", selectedSide)
            intent.putExtra("left_face_id", leftFaceId)
            intent.putExtra("right_face_id", rightFaceId)
        }
        
        // The result for request code 1001 has to be handled under this same code.
        startActivityForResult(intent, 1001)
    }

}
