package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.View
import android.view.ViewGroup
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestWeibaoBinding>() {
    
    companion object {
        private const val TAG = "TemplateDetailVestActivity"
        private const val ANIMATION_DURATION = 150L
    }
    
    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateId: String = ""
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""
    /**
     * Defaults to "left", so the first face chosen fills the left avatar.
     */
    private var selectedSide: String = "left" // "left" 或 "right"
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""
    /**
     * Kept separately per side so that each side keeps its own choice whichever side is currently
     * selected.
     */
    private var leftFaceId: String = ""  // 左边人脸ID
    private var rightFaceId: String = "" // 右边人脸ID
    
    /**
     * 添加头像选择动画
     */
    private fun addSelectionAnimation(side: String) {
        try {
            val targetView = if (side == "left") binding.ivMaleAvatar else binding.ivFemaleAvatar
            
            // 添加缩放动画
            targetView.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(ANIMATION_DURATION)
                .withEndAction {
                    targetView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(ANIMATION_DURATION)
                        .start()
                }
                .start()
            
            LogUtils.d(TAG, "为${side}头像框添加选择动画")
        } catch (e: Exception) {
            LogUtils.e(TAG, "添加选择动画失败: ${e.message}")
        }
    }
    
    /**
     * 设置选中的头像为人脸图片
     */
    private fun setSelectedSideFace(faceId: String, faceUrl: String) {
        LogUtils.d(TAG, "=== 设置选中头像的人脸图片 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "要设置的人脸ID: $faceId, URL=$faceUrl")
        LogUtils.d(TAG, "设置前 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")
        
        // A selectedSide other than "left" or "right" stores nothing and schedules no switch, but
        // the start button state is still refreshed below.
        if (selectedSide == "left") {
            // 左边格子选择人脸
            leftFaceId = faceId
            leftFaceUrl = faceUrl
            
            // 更新UI显示 - 设置大头像为人脸图片
            GlideUtil.load(this, faceUrl, binding.ivMaleAvatar)
            
            // 隐藏"请选择头像"提示，显示小头像
            binding.textView1.visibility = View.GONE
            binding.ivMaleAvatarSmall.visibility = View.VISIBLE
            GlideUtil.load(this, faceUrl, binding.ivMaleAvatarSmall)
            
            LogUtils.d(TAG, "设置左边人脸图片: ID=$faceId, URL=$faceUrl")
            
            // 选中人脸后，自动切换到另一边进行选择
            LogUtils.d(TAG, "左边人脸设置完成，自动切换到右边选择")
            // After one side is filled, focus moves to the other side, so the two sides are filled
            // alternately.
            scheduleSideSwitch("right", 3) // 最多尝试3次切换到右边
        } else if (selectedSide == "right") {
            // 右边格子选择人脸
            rightFaceId = faceId
            rightFaceUrl = faceUrl
            
            // 更新UI显示 - 设置大头像为人脸图片
            GlideUtil.load(this, faceUrl, binding.ivFemaleAvatar)
            
            // 隐藏"请选择头像"提示，显示小头像
            binding.textView2.visibility = View.GONE
            binding.ivFemaleAvatarSmall.visibility = View.VISIBLE
            GlideUtil.load(this, faceUrl, binding.ivFemaleAvatarSmall)
            
            LogUtils.d(TAG, "设置右边人脸图片: ID=$faceId, URL=$faceUrl")
            
            // 选中人脸后，自动切换到另一边进行选择
            LogUtils.d(TAG, "右边人脸设置完成，自动切换到左边选择")
            scheduleSideSwitch("left", 3) // 最多尝试3次切换到左边
        }
        
        LogUtils.d(TAG, "设置后 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")
        
        // 更新开始按钮状态
        LogUtils.d(TAG, "开始更新按钮状态...")
        updateStartButtonState()
        
        LogUtils.d(TAG, "=== 设置选中头像的人脸图片完成 ===")
    }
    
    /**
     * 调度格子切换
     */
    private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int) {
        LogUtils.d(TAG, "=== 调度格子切换 ===")
        LogUtils.d(TAG, "目标边: $targetSide")
        LogUtils.d(TAG, "最大尝试次数: $maxAttempts")
        var attempt = 0
        
        val switchRunnable = object : Runnable {
            override fun run() {
                // The counter sits outside run() so it keeps counting if this same runnable runs
                // again; up to maxAttempts runs refresh the hint, and any run after that shows the
                // manual hint instead.
                attempt++
                LogUtils.d(TAG, "尝试切换到${targetSide}格子，第${attempt}次")
                
                if (attempt <= maxAttempts) {
                    // 尝试切换
                    LogUtils.d(TAG, "执行格子切换: $targetSide")
                    LogUtils.d(TAG, "调用updateSideSwitchHint显示提示")
                    updateSideSwitchHint(targetSide)
                    LogUtils.d(TAG, "成功切换到${targetSide}格子，用户可手动选择人脸")
                } else {
                    // 达到最大尝试次数，显示手动点击提示
                    LogUtils.w(TAG, "自动切换失败，显示手动点击提示")
                    showManualSwitchHint(targetSide)
                }
            }
        }
        
        // 延迟执行，给用户时间看到选中效果
        binding.root.postDelayed(switchRunnable, 200L)
    }
    
    /**
     * 显示格子切换提示
     */
    private fun showSideSwitchHint(targetSide: String) {
        val hintText = "已自动切换到${if (targetSide == "left") "左边" else "右边"}头像，请选择人脸"
        updateSideSwitchHint(targetSide)
    }
    
    /**
     * 更新格子切换提示UI
     */
    private fun updateSideSwitchHint(targetSide: String) {
        LogUtils.d(TAG, "已更新UI提示：当前选中${if (targetSide == "left") "左边" else "右边"}头像")
    }
    
    /**
     * 显示手动点击提示
     */
    private fun showManualSwitchHint(targetSide: String) {
        val hintText = "自动切换失败，请手动点击${if (targetSide == "left") "左边" else "右边"}头像框"
        LogUtils.w(TAG, "自动切换失败，提示用户手动操作")
    }
    
    /**
     * 设置相机按钮点击事件
     */
    private fun setupCameraButtonClickListener() {
        ClickUtils.setOnClickListener(binding.ivCamera) {
            UmengEventTracker.trackProcessClick(this, "camera", templateId)
            openCarmeDialog()
        }
    }
    
    /**
     * 动态调整RecyclerView的宽度，确保不压缩相机按钮
     */
    private fun adjustRecyclerViewWidth() {
        // Posting delays the measuring until after layout; before that, width reads as 0.
        binding.rvFaceGallery.post {
            try {
                val cameraWidth = binding.ivCamera.width
                val totalWidth = binding.layoutFaceGallery.width
                val margin = 4 // 4px边距
                
                // 计算可用的RecyclerView宽度
                val availableWidth = totalWidth - cameraWidth - margin
                
                // 先设置为wrap_content获取内容实际宽度
                val layoutParams = binding.rvFaceGallery.layoutParams
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.rvFaceGallery.layoutParams = layoutParams
                
                // The second post waits for the relayout under WRAP_CONTENT so that width is the
                // content width. The list is only narrowed, never widened, so narrower content
                // keeps WRAP_CONTENT.
                binding.rvFaceGallery.post {
                    val contentWidth = binding.rvFaceGallery.width
                    if (contentWidth > availableWidth) {
                        // 内容宽度超过可用宽度，需要压缩
                        layoutParams.width = availableWidth
                        binding.rvFaceGallery.layoutParams = layoutParams
                        LogUtils.d(TAG, "调整RecyclerView宽度: $availableWidth")
                    }
                }
                
            } catch (e: Exception) {
                LogUtils.e(TAG, "调整RecyclerView宽度失败: ${e.message}")
            }
        }
    }
    
    /**
     * 更新人脸选择UI状态
     */
    private fun updateFaceSelectionUI() {
        LogUtils.d(TAG, "更新人脸选择UI")
        
        // 更新RecyclerView的选中状态
        (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.updateSelection(selectedFaceId)
        (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateSelection(selectedFaceId)
    }
    
    /**
     * 更新人脸库显示
     */
    private fun updateFaceGallery() {
        LogUtils.d(TAG, "更新人脸库显示，数量: ${faceList.size}")
        
        // 根据人脸库状态控制UI显示
        if (faceList.isEmpty()) {
            LogUtils.d(TAG, "人脸库为空，显示空状态")
        } else {
            // 更新人脸库列表
            LogUtils.d(TAG, "更新人脸库列表")
            // Only a FaceAdapter receives the new list; any other adapter type is left unchanged,
            // though the width is still adjusted.
            binding.rvFaceGallery.adapter?.let { adapter ->
                if (adapter is FaceAdapter) {
                    adapter.updateFaceList(faceList)
                }
            }
            adjustRecyclerViewWidth()
        }
    }
    
    /**
     * 切换到另一个格子进行选择
     */
    private fun switchToOtherSide(currentSide: String) {
        // Any value other than "left" switches to "left".
        val otherSide = if (currentSide == "left") "right" else "left"
        LogUtils.d(TAG, "切换到另一个格子: $otherSide")
        selectSide(otherSide)
    }
    
    
    /**
     * 智能添加新人脸到人脸库并填充到指定格子
     */
    private fun addNewFaceToLibraryAndFill(imagePath: String, selectedSide: String) {
        LogUtils.d(TAG, "=== 开始添加新人脸到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "选中边: $selectedSide")
        
        val file = java.io.File(imagePath)
        if (!file.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            // The method returns before the loading dialog is shown, so no dismiss is needed on
            // this path.
            return
        }
        
        // 转换为Uri
        val uri = android.net.Uri.fromFile(file)
        
        // 显示加载提示
        LoadingDialogUtils.show(this, "正在添加人脸...")
        
        // 异步上传图片到人脸库
        ImageUploadManager.uploadImage(
            this,
            uri,
            "face", // 上传到人脸库
            object : ImageUploadManager.UploadCallback {
                override fun onProgress(progress: Int) {
                    LogUtils.d(TAG, "上传进度: $progress%")
                    LoadingDialogUtils.updateMessage("正在添加人脸... $progress%")
                }
                
                override fun onSuccess(response: String) {
                    LogUtils.d(TAG, "图片上传到人脸库成功: $response")
                    // The dialog is closed before the URL is parsed, so an unparseable response
                    // leaves nothing on screen and is only logged.
                    LoadingDialogUtils.dismiss()
                    
                    // 解析返回的URL
                    val imageUrl = parseImageUrl(response)
                    if (imageUrl.isNotEmpty()) {
                        // 上传成功后，添加到人脸库并填充到指定格子
                        addImageToFaceLibraryAndFill(imageUrl, selectedSide)
                    } else {
                        LogUtils.e(TAG, "无法解析图片URL")
                    }
                }
                
                override fun onFailure(error: String) {
                    LogUtils.e(TAG, "图片上传到人脸库失败: $error")
                    LoadingDialogUtils.dismiss()
                }
            }
        )
    }
    
    
    /**
     * 自动选中第一个人脸（仅单张人脸模式）
     */
    private fun autoSelectFirstFace() {
        // A null faceNum counts as 0, so it is treated as single-face mode. An empty face list
        // selects nothing in either mode.
        if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1) {
            // 单张人脸模式，自动选中第一个
        val firstFace = faceList[0]
        selectedFaceId = firstFace.id?.toString() ?: ""
        selectedFaceUrl = firstFace.url ?: ""
        
        (binding.rvFaceGallery.adapter as? FaceGalleryAdapter)?.updateSelection(selectedFaceId)
        (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateSelection(selectedFaceId)
        
            LogUtils.d(TAG, "单张人脸模式，自动选中第一个人脸: $selectedFaceId, $selectedFaceUrl")
        updateStartButtonState()
        } else if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) > 1) {
            // 双人脸模式，不自动选中，等待用户手动选择
            LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
        }
    }
}
