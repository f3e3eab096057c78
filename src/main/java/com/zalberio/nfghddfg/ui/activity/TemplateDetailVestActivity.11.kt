package com.zalberio.nfghddfg.ui.activity

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailVestBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.ui.adapter.FaceGalleryAdapter
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker
import java.io.File

class TemplateDetailVestActivity : BaseActivity<ActivityTemplateDetailVestBinding>() {
    companion object {
        private const val TAG = "TemplateDetailVestActivity"
    }
    
    var templateDetail: SzkjModuleRespAPPVO? = null
    private var templateId: String = ""
    private var faceList: List<SzkjUserImgRespAPPVO> = ArrayList()
    private var selectedFaceId: String = ""
    private var selectedFaceUrl: String = ""
    var selectedSide: String = "left" // "left" 或 "right" - 标识头像子控件的占位选择状态，表示当前等待用户选择左边还是右边头像
    
    // 记录左右两边子控件当前显示的人脸图片URL
    private var leftFaceUrl: String = ""  // 头像占位子控件当前显示的人脸URL
    private var rightFaceUrl: String = ""
    
    // 记录左右两边子控件当前显示的人脸图片ID
    var leftFaceId: String = ""  // 头像占位子控件当前显示的人脸ID
    var rightFaceId: String = ""
    
    // 设置选中头像的人脸图片
    // 这是核心的数据设置函数，负责更新UI显示和内部状态
    // 参数：faceId - 人脸记录的唯一标识ID，faceUrl - 人脸图片的URL地址
    private fun setSelectedSideFace(faceId: String, faceUrl: String) {
        LogUtils.d(TAG, "=== 设置选中头像的人脸图片 ===")
        LogUtils.d(TAG, "当前选中边: $selectedSide")
        LogUtils.d(TAG, "要设置的人脸ID: $faceId, URL=$faceUrl")
        LogUtils.d(TAG, "设置前 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")
        
        // 步骤1：根据当前选中的边，更新对应的数据存储和UI显示
        // selectedSide是重要的状态变量，决定了更新哪一边的内容
        when (selectedSide) {
            "left" -> {
                // 设置左边头像：既要更新数据存储，也要更新UI显示
                leftFaceId = faceId
                leftFaceUrl = faceUrl  // 保存URL用于后续判断
                // 使用Glide加载图片
                GlideUtil.load(this, faceUrl, binding.ivMaleAvatar)
                // 同步更新小图标，保持显示一致性
                binding.textView1.visibility = View.GONE  // 隐藏"+"文字
                binding.ivMaleAvatarSmall.visibility = View.VISIBLE  // 显示小图标
                GlideUtil.load(this, faceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(TAG, "设置左边人脸图片: ID=$faceId, URL=$faceUrl")
                LogUtils.d(TAG, "左边人脸设置完成，自动切换到右边选择")
                // 延迟切换到右边
                scheduleSideSwitch("right", maxAttempts = 3)
            }
            "right" -> {
                rightFaceId = faceId
                rightFaceUrl = faceUrl  // 保存URL用于后续判断
                GlideUtil.load(this, faceUrl, binding.ivFemaleAvatar)
                // 同步更新小图标
                binding.textView2.visibility = View.GONE  // 隐藏"+"文字
                binding.ivFemaleAvatarSmall.visibility = View.VISIBLE  // 显示小图标
                GlideUtil.load(this, faceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(TAG, "设置右边人脸图片: ID=$faceId, URL=$faceUrl")
                LogUtils.d(TAG, "右边人脸设置完成，自动切换到左边选择")
                scheduleSideSwitch("left", maxAttempts = 3)
            }
        }
        
        LogUtils.d(TAG, "设置后 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")
        // 步骤2：更新按钮状态，确保按钮的启用/禁用状态正确
        LogUtils.d(TAG, "开始更新按钮状态...")
        updateStartButtonState()
        LogUtils.d(TAG, "=== 设置选中头像的人脸图片完成 ===")
    }
    
    /**
     * 调度格子切换
     * 延迟200ms后执行格子切换任务
     * @param targetSide 目标格子（"left" 或 "right"）
     * @param maxAttempts 最大尝试次数
     */
    private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int) {
        LogUtils.d(TAG, "=== 调度格子切换 ===")
        LogUtils.d(TAG, "目标边: $targetSide")
        LogUtils.d(TAG, "最大尝试次数: $maxAttempts")
        
        var attempts = 0
        val switchRunnable = object : Runnable {
            override fun run() {
                attempts++
                LogUtils.d(TAG, "第${attempts}次切换尝试，目标格子：$targetSide")
                selectSide(targetSide)
                // 切换成功则提示，否则重试直至达到最大尝试次数
                if (selectedSide == targetSide) {
                    showSideSwitchHint(targetSide)
                } else if (attempts < maxAttempts) {
                    // Reposting this object retries after another 200 ms. With maxAttempts = 3,
                    // tries run at about 200, 400 and 600 ms before falling back to the manual
                    // hint.
                    binding.root.postDelayed(this, 200L)
                } else {
                    showManualSwitchHint(targetSide)
                }
            }
        }
        
        // The first try is also delayed, so selectedSide still holds the old side when
        // setSelectedSideFace goes on to updateStartButtonState.
        binding.root.postDelayed(switchRunnable, 200L)
    }
    
    /**
     * 显示自动切换提示
     * @param targetSide 目标格子，"left" 或 "right"
     */
    fun showSideSwitchHint(targetSide: String) {
        val message = "已自动切换到${if (targetSide == "left") "左边" else "右边"}头像，请选择人脸"
        updateSideSwitchHint(targetSide)
    }
    
    /**
     * 记录自动切换提示
     * @param targetSide 目标格子
     */
    private fun updateSideSwitchHint(targetSide: String) {
        LogUtils.d(TAG, "已更新UI提示：当前选中${if (targetSide == "left") "左边" else "右边"}头像")
    }
    
    /**
     * 显示手动切换提示
     * 当自动切换失败时，提示用户手动点击相应的格子
     * @param targetSide 目标格子，"left" 或 "right"
     */
    fun showManualSwitchHint(targetSide: String) {
        val message = "自动切换失败，请手动点击${if (targetSide == "left") "左边" else "右边"}头像框"
        
        // 记录日志，便于调试
        LogUtils.w(TAG, "自动切换失败，提示用户手动操作")
    }
    
    private fun setupCameraButtonClickListener() {
        // 拍照按钮
        ClickUtils.setOnClickListener(binding.ivCamera) {
            UmengEventTracker.trackProcessClick(this, "camera", templateId)
            openCarmeDialog()
        }
    }
    
    /**
     * 调整RecyclerView宽度，避免与拍照按钮一起超出容器宽度
     */
    private fun adjustRecyclerViewWidth() {
        binding.rvFaceGallery.post {
            try {
                val cameraButtonWidth = binding.ivCamera.width
                val containerWidth = binding.layoutFaceGallery.width
                
                // 更新RecyclerView的LayoutParams
                val layoutParams = binding.rvFaceGallery.layoutParams
                // Resetting to WRAP_CONTENT first lets the next measurement reflect the content,
                // not a cap left over from an earlier call.
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                binding.rvFaceGallery.layoutParams = layoutParams
                
                // 延迟执行，确保布局完成后再调整
                binding.rvFaceGallery.post {
                    val recyclerViewWidth = binding.rvFaceGallery.width
                    // The 4 px gap is counted on both checks. Example: container 1000, camera 120,
                    // list 950 gives a total of 1074, so the list is capped at 1000 - 120 - 4 =
                    // 876.
                    val totalWidth = cameraButtonWidth + recyclerViewWidth + 4 // 加上间距
                    
                    if (totalWidth > containerWidth) {
                        // 如果总宽度超出容器，限制RecyclerView宽度
                        val maxRecyclerWidth = containerWidth - cameraButtonWidth - 4
                        layoutParams.width = maxRecyclerWidth
                        binding.rvFaceGallery.layoutParams = layoutParams
                        
                        LogUtils.d(TAG, "调整RecyclerView宽度: $maxRecyclerWidth")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "调整RecyclerView宽度失败: ${e.message}")
            }
        }
    }

    
    /**
     * 更新人脸选择UI状态
     * 高亮显示选中的人脸，取消其他人脸的高亮
     */
    private fun updateFaceSelectionUI() {
        LogUtils.d(TAG, "更新人脸选择UI")
        
        // 根据当前显示的适配器类型进行更新
        when {
            // FaceGalleryAdapter is tested first. Adapters of any other type are left untouched.
            binding.rvFaceGallery.adapter is FaceGalleryAdapter -> {
                (binding.rvFaceGallery.adapter as FaceGalleryAdapter).updateSelection(selectedFaceId)
            }
            binding.rvFaceGallery.adapter is FaceAdapter -> {
                (binding.rvFaceGallery.adapter as FaceAdapter).updateSelection(selectedFaceId)
            }
        }
    }
    
    private fun updateFaceGallery() {
        LogUtils.d(TAG, "更新人脸库显示，数量: ${faceList.size}")
        
        // An empty list leaves the adapter's current data in place and skips the width adjustment.
        if (faceList.isEmpty()) {
            LogUtils.d(TAG, "人脸库为空，显示空状态")
        } else {
            // 更新适配器数据
            LogUtils.d(TAG, "更新人脸库列表")
            
            // 根据当前显示的适配器类型进行更新
            when {
                // Only a FaceAdapter receives the new list. A FaceGalleryAdapter is not updated
                // here.
                binding.rvFaceGallery.adapter is FaceAdapter -> {
                    (binding.rvFaceGallery.adapter as FaceAdapter).updateFaceList(faceList)
                }
            }
            
            // 延迟调整RecyclerView宽度，确保布局完成
            adjustRecyclerViewWidth()
        }
    }
    
    /**
     * 切换到另一个格子
     * 如果当前选中左边，则切换到右边；如果当前选中右边，则切换到左边
     * @param currentSide 当前选中的格子，"left" 或 "right"
     */
    private fun switchToOtherSide(currentSide: String) {
        // Any value other than "left", including an unexpected one, maps to "left".
        val otherSide = if (currentSide == "left") "right" else "left"
        LogUtils.d(TAG, "切换到另一个格子: $otherSide")
        selectSide(otherSide)
    }
    
    /**
     * 添加新人脸到人脸库并自动填充到对应格子
     * 
     * 流程：
     * 1. 检查本地图片文件是否存在
     * 2. 上传图片到服务器，获取网络URL地址
     * 3. 将网络URL加入人脸库并填充到记录的格子位置
     * 
     * @param imagePath 本地图片路径
     * @param side 选中的格子位置，"left" 表示左边，"right" 表示右边
     */
    private fun addNewFaceToLibraryAndFill(imagePath: String, side: String) {
        LogUtils.d(TAG, "=== 开始添加新人脸到人脸库 ===")
        LogUtils.d(TAG, "图片路径: $imagePath")
        LogUtils.d(TAG, "选中边: $side")
        
        // 步骤1：验证图片文件是否存在
        val imageFile = File(imagePath)
        // This returns before the loading dialog is shown, so there is nothing to dismiss on this
        // path.
        if (!imageFile.exists()) {
            LogUtils.e(TAG, "图片文件不存在: $imagePath")
            return
        }
        
        // 步骤2：将本地图片上传到服务器
        val imageUri = Uri.fromFile(imageFile)
        
        // 显示加载中提示
        LoadingDialogUtils.show(this, "正在添加人脸...")
        
        // side is captured here rather than read from selectedSide in the callback. The face still
        // goes to the side recorded when the upload started, even if the user switches sides
        // meanwhile.
        ImageUploadManager.uploadImage(this, imageUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d(TAG, "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在添加人脸... $progress%")
            }
            
            override fun onSuccess(response: String) {
                LogUtils.d(TAG, "图片上传到人脸库成功: $response")
                LoadingDialogUtils.dismiss()
                
                // 解析上传响应，获取服务器返回的网络URL地址
                val imageUrl = parseImageUrl(response)
                
                // An empty parsed URL only logs. The dialog is already dismissed and no side is
                // filled.
                if (imageUrl.isNotEmpty()) {
                    // 步骤3：将网络URL加入人脸库，然后填充到之前选中的格子
                    addImageToFaceLibraryAndFill(imageUrl, side)
                } else {
                    LogUtils.e(TAG, "无法解析图片URL")
                }
            }
            
            override fun onFailure(error: String) {
                LogUtils.e(TAG, "图片上传到人脸库失败: $error")
                LoadingDialogUtils.dismiss()
            }
        })
    }
    
    /**
     * 自动选中一张默认人脸
     * 只有单人脸模式才自动选中第一张人脸，双人脸模式不自动选中
     */
    private fun autoSelectFirstFace() {
        // A null templateDetail also gives 0 here, so it is treated as single-face mode and the
        // first face is auto-selected. An empty list selects nothing.
        if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
            // 单人脸模式：自动选中第一个人脸
            val firstFace = faceList[0]
            // A null id or url becomes "". An empty selectedFaceId is passed on to the adapter as
            // is.
            selectedFaceId = firstFace.id?.toString() ?: ""
            selectedFaceUrl = firstFace.url ?: ""
            
            // 更新适配器显示
            when {
                binding.rvFaceGallery.adapter is FaceGalleryAdapter -> {
                    (binding.rvFaceGallery.adapter as FaceGalleryAdapter).updateSelection(selectedFaceId)
                }
                binding.rvFaceGallery.adapter is FaceAdapter -> {
                    (binding.rvFaceGallery.adapter as FaceAdapter).updateSelection(selectedFaceId)
                }
            }
            
            LogUtils.d(TAG, "单人脸模式，自动选中第一个人脸: $selectedFaceId, $selectedFaceUrl")
            updateStartButtonState()
        } else if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) > 1L) {
            // 双人脸模式：不自动选中，等待用户手动选择
            LogUtils.d(TAG, "双人脸模式，不自动选中，等待用户手动选择")
        }
    }

    /**
     * 更新开始制作按钮状态
     * 根据人脸数量和选中情况启用/禁用按钮
     *
     * 逻辑规则：
     * 1. 单人脸模式（faceNum == 1）：始终启用，允许用户直接开始制作
     * 2. 双人脸模式（faceNum > 1）：
     *    - 需要同时选择左边和右边的人脸
     *    - 两边都选中时启用，否则禁用
     * 3. 无人脸模式：正常启用
     */
    private fun updateStartButtonState() {
        // A null templateDetail counts as 0 faces, so the button falls into the always-enabled
        // branch.
        val faceNum = templateDetail?.faceNum ?: 0L

        LogUtils.d(TAG, "=== 更新开始制作按钮状态 ===")
        LogUtils.d(TAG, "模板人脸数量: $faceNum")
        LogUtils.d(TAG, "左边人脸ID: $leftFaceId, URL: $leftFaceUrl")
        LogUtils.d(TAG, "右边人脸ID: $rightFaceId, URL: $rightFaceUrl")
        LogUtils.d(TAG, "选中人脸ID: $selectedFaceId, URL: $selectedFaceUrl")
        
        // Only faceNum > 1 can disable the button. A value of 1, 0 or below always enables it.
        when {
            // 双人脸模式：需要同时选择左边和右边的人脸
            faceNum > 1 -> {
                // 检查左右两边是否都已选择人脸
                val bothSidesSelected = leftFaceId.isNotEmpty() && rightFaceId.isNotEmpty()
                updateButtonAppearance(bothSidesSelected)
                LogUtils.d(TAG, "双人脸模式，按钮状态: ${if (bothSidesSelected) "启用" else "禁用"}")
                LogUtils.d(TAG, "左边有人脸: ${leftFaceId.isNotEmpty()}, 右边有人脸: ${rightFaceId.isNotEmpty()}")
            }
            // 单人脸模式：始终启用，允许快速制作
            faceNum == 1L -> {
                updateButtonAppearance(true)
                LogUtils.d(TAG, "单人脸模式，按钮状态: 始终启用")
            }
            // 无人脸模式：正常启用
            else -> {
                updateButtonAppearance(true)
                LogUtils.d(TAG, "无人脸模式，按钮状态: 启用")
            }
        }
        LogUtils.d(TAG, "=== 按钮状态更新完成 ===")
    }
    
}
