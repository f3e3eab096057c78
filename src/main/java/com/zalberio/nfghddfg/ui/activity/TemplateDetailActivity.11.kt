package com.zalberio.nfghddfg.ui.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils

// This file is an excerpt: one part of a larger class that handles face-library loading,
// face filling into the left and right slots, and face-mode setup for the template screen.
// Members the excerpt uses but that are declared elsewhere in the class:
//   private fun setupFaceGalleryRecyclerView()
//   private fun setupSingleRowFaceGallery()
//   internal fun selectSide(side: String)
//   private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int)
//   private fun autoSelectFirstFace()
//   private fun updateStartButtonState()
//   private fun setupDualFaceModeEmpty()
//   private fun autoSelectFirstFaceInGallery()
//   class FaceAdapter : RecyclerView.Adapter<FaceAdapter.FaceViewHolder>
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    
    private var isJustAddedNewFace = false
    
    // 模板详情数据
    var templateDetail: SzkjModuleRespAPPVO? = null
    private val publicRepository = PublicRepository()
    
    // 人脸库列表
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()
    
    // 左右格子当前填充的人脸
    private var leftFaceUrl = ""
    private var rightFaceUrl = ""
    var leftFaceId = ""
    var rightFaceId = ""
    
    /**
     * 将新人脸添加到人脸库并自动填充到选中的格子
     */
    private fun addImageToFaceLibraryAndFill(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 开始处理新人脸填充 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        
        // 设置标志位，表示刚添加了新人脸
        isJustAddedNewFace = true
        LogUtils.d("TemplateDetailActivity", "设置标志位: isJustAddedNewFace=$isJustAddedNewFace")
        
        // 延迟1秒后执行
        Handler(Looper.getMainLooper()).postDelayed({
            LogUtils.d("TemplateDetailActivity", "延迟结束，开始刷新人脸库并处理填充切换")
            
            // 刷新人脸库列表，并传入回调处理结果
            loadFaceLibraryWithCallback {
                // 人脸库加载完成后处理后续逻辑
                handlePostUploadLogic(imageUrl, selectedSide)
            }
        }, 1000L)
    }
    
    /**
     * 处理上传完成后的后续逻辑
     */
    internal fun handlePostUploadLogic(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 处理上传完成后的逻辑 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "当前人脸库数量: ${faceList.size}")
        
        // 从刷新后的人脸库中找到新添加的人脸
        val newFace = faceList.firstOrNull { it.url == imageUrl }
        
        // Both branches fill the chosen slot and then switch to the other slot. The difference is
        // only that this branch auto-selects in the gallery without first checking that it is
        // non-empty.
        if (newFace != null) {
            val newFaceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailActivity", "找到新人脸，ID: $newFaceId")
            
            // 直接填充到选中的格子
            fillNewFaceToSelectedSide(imageUrl, selectedSide)
            
            // 自动选中人脸库中的第一个人脸
            autoSelectFirstFaceInGallery()
            
            // 切换到另一个格子，让用户可以选择填入新人脸
            val targetSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailActivity", "自动切换到另一个格子: $targetSide")
            
            // 使用统一的切换方法
            scheduleSideSwitch(targetSide, 3)
            
            LogUtils.d("TemplateDetailActivity", "=== 上传后逻辑处理完成 ===")
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到对应的人脸数据，使用备用方案")
            // 备用方案：直接使用图片URL填充
            fillNewFaceToSelectedSide(imageUrl, selectedSide)
            
            // 如果人脸库有数据，自动选中第一个人脸
            if (faceList.isNotEmpty()) {
                autoSelectFirstFaceInGallery()
            }
            
            // 备用方案也切换到另一个格子
            val targetSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailActivity", "备用方案：自动切换到另一个格子: $targetSide")
            
            // 使用统一的切换方法
            scheduleSideSwitch(targetSide, 3)
            
            LogUtils.d("TemplateDetailActivity", "=== 备用方案处理完成 ===")
        }
    }

    
    /**
     * 直接将新人脸填充到选中的格子
     * 从人脸库中找到对应的新添加人脸并填充，找不到时使用临时ID
     */
    private fun fillNewFaceToSelectedSide(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 填充新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "当前人脸库列表大小: ${faceList.size}")
        
        // 根据图片URL从人脸库中找到对应的新人脸
        val newFace = faceList.firstOrNull { it.url == imageUrl }
        
        if (newFace != null) {
            // A face whose id is null is stored with an empty ID string.
            val newFaceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailActivity", "找到新人脸，ID: $newFaceId")
            
            if (selectedSide == "left") {
                leftFaceId = newFaceId
                leftFaceUrl = imageUrl
                // 使用GlideUtil加载图片
                GlideUtil.load(this@TemplateDetailActivity, imageUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "新人脸已填充到左边格子")
            } else if (selectedSide == "right") {
                rightFaceId = newFaceId
                rightFaceUrl = imageUrl
                // 使用GlideUtil加载图片
                GlideUtil.load(this@TemplateDetailActivity, imageUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "新人脸已填充到右边格子")
            }
            
            // This runs even when selectedSide is neither "left" nor "right". In that case no slot
            // changes.
            updateStartButtonState()
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到对应的人脸数据")
            LogUtils.w("TemplateDetailActivity", "人脸库列表内容:")
            faceList.forEachIndexed { index, face ->
                LogUtils.w("TemplateDetailActivity", "索引 $index: ID=${face.id}, URL=${face.url}")
            }
            
            LogUtils.d("TemplateDetailActivity", "尝试使用图片URL直接填充作为备用方案")
            
            // 备用方案：直接使用图片URL填充
            if (selectedSide == "left") {
                // A fallback ID has the form "temp_" plus the current epoch milliseconds, for
                // example "temp_1700000000000". It lets the slot count as filled even though no
                // library ID is known.
                leftFaceId = "temp_${System.currentTimeMillis()}" // 临时ID
                leftFaceUrl = imageUrl
                // 使用GlideUtil加载图片
                GlideUtil.load(this@TemplateDetailActivity, imageUrl, binding.ivMaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "新人脸已填充到左边格子（备用方案），临时ID: $leftFaceId")
            } else if (selectedSide == "right") {
                rightFaceId = "temp_${System.currentTimeMillis()}" // 临时ID
                rightFaceUrl = imageUrl
                // 使用GlideUtil加载图片
                GlideUtil.load(this@TemplateDetailActivity, imageUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d("TemplateDetailActivity", "新人脸已填充到右边格子（备用方案），临时ID: $rightFaceId")
            }
            
            updateStartButtonState()
        }
    }
    
        /**
     * 切换到另一个格子
     * 当当前格子已填充新人脸时，自动切换到另一个格子
     */
    private fun switchToOtherSide(currentSide: String?) {
        // A null currentSide maps to "left".
        val targetSide = if (currentSide == "left") "right" else "left"
        LogUtils.d("TemplateDetailActivity", "切换到另一个格子: $targetSide")
        
        // 使用与普通点击相同的逻辑来切换格子
        selectSide(targetSide)
    }
    
    /**
     * 从响应中解析图片URL
     */
    private fun parseImageUrl(response: String): String {
        // Every failure path returns the raw response rather than an empty string, so callers
        // always get a non-empty value when the response is non-empty.
        return try {
            // 简单解析 "data" 字段的字符串值
            if (response.contains("\"data\"")) {
                // indexOf returns -1 when the key is absent, so startIndex becomes 7; the "> 7"
                // check below therefore means the key was found. Example: for {"data":"abc"} the
                // key starts at 1, so startIndex is 9 and the closing quote is at 12, giving
                // "abc".
                val startIndex = response.indexOf("\"data\":\"") + 8
                val endIndex = response.indexOf("\"", startIndex)
                if (startIndex > 7 && endIndex > startIndex) {
                    response.substring(startIndex, endIndex)
                } else {
                    // A "data" key without a quoted string value, such as "data":null, also falls
                    // back to returning the whole response unchanged.
                    response
                }
            } else {
                response
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "解析图片URL失败: ${e.message}")
            response
        }
    }
    
    /**
     * 加载人脸库列表（带回调）
     */
    private fun loadFaceLibraryWithCallback(onComplete: () -> Unit) {
        LogUtils.d("TemplateDetailActivity", "=== 开始加载人脸库列表（带回调） ===")
        
        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
                LogUtils.d("TemplateDetailActivity", "获取人脸库列表成功")
                LogUtils.d("TemplateDetailActivity", "返回数据: $data")
                
                // 清空并更新人脸库列表
                faceList.clear()
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                    LogUtils.d("TemplateDetailActivity", "人脸库列表更新完成，共 ${faceList.size} 个人脸")
                } else {
                    LogUtils.d("TemplateDetailActivity", "人脸库列表为空")
                }
                
                // 执行回调
                onComplete()
                
                // 这里不切换界面模式，由调用方处理后续逻辑
                LogUtils.d("TemplateDetailActivity", "人脸库列表更新完成，等待调用方处理后续逻辑")
            }
            
            // On error faceList is not touched and keeps its previous contents. The callback still
            // runs so the upload flow always goes on to fill the slot.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailActivity", "获取人脸库列表失败: $errorMsg")
                // 即使失败也执行回调
                onComplete()
            }
        })
    }
    
    /**
     * 检查人脸库状态并设置显示模式
     */
    private fun checkFaceLibraryStatusAndSetup() {
        LogUtils.d("TemplateDetailActivity", "=== 检查人脸库状态并设置显示模式 ===")
        LogUtils.d("TemplateDetailActivity", "模板人脸数量: ${templateDetail?.faceNum}")
        LogUtils.d("TemplateDetailActivity", "当前人脸库数量: ${faceList.size}")
        
        // 检查双人脸模板的人脸库状态
        if ((templateDetail?.faceNum ?: 0L) > 1L && faceList.isEmpty()) {
            LogUtils.w("TemplateDetailActivity", "双人脸模板但人脸库为空，可能是数据同步问题")
            LogUtils.w("TemplateDetailActivity", "保持双人脸模式，不切换到单人脸模式")
            
            // 即使人脸库为空，也要保持双人脸模式，让用户可以在双人脸框架中操作
            setupDualFaceMode()
        } else if ((templateDetail?.faceNum ?: 0L) > 1L) {
            LogUtils.d("TemplateDetailActivity", "双人脸模板，人脸库有数据，设置双人脸模式")
            setupDualFaceMode()
        } else {
            LogUtils.d("TemplateDetailActivity", "单人脸模板，设置单人脸模式")
            setupSingleFaceMode()
        }
    }
    
    /**
     * 设置双人脸模式
     */
    private fun setupDualFaceMode() {
        LogUtils.d("TemplateDetailActivity", "=== 设置双人脸模式 ===")
        
        // 显示人脸库
        if (faceList.isNotEmpty()) {
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 检查RecyclerView的adapter类型，决定如何更新
            val currentAdapter = binding.rvFaceGallery.adapter
            // An existing FaceAdapter keeps its instance and only gets new data. Any other
            // adapter, or none, is replaced by a full RecyclerView setup.
            if (currentAdapter is FaceAdapter) {
                // 如果是FaceAdapter，直接更新数据
                currentAdapter.updateFaceList(faceList)
                LogUtils.d("TemplateDetailActivity", "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 检查是否需要自动选中新添加的人脸
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 如果adapter类型不匹配，需要重新设置
                setupFaceGalleryRecyclerView()
            }
        } else {
            LogUtils.d("TemplateDetailActivity", "双人脸模板但人脸库为空，显示双人脸模式框架")
            setupDualFaceModeEmpty()
        }
    }
    
    /**
     * 设置单人脸模式
     */
    private fun setupSingleFaceMode() {
        LogUtils.d("TemplateDetailActivity", "=== 设置单人脸模式 ===")
        
        // 只有当有可用人脸时才显示人脸库横向布局
        if (faceList.isNotEmpty()) {
            binding.layoutFaceGallery.visibility = View.VISIBLE
            
            // 检查RecyclerView的adapter类型，决定如何更新
            val currentAdapter = binding.rvFaceGallery.adapter
            if (currentAdapter is FaceAdapter) {
                // 如果是FaceAdapter，直接更新数据
                currentAdapter.updateFaceList(faceList)
                LogUtils.d("TemplateDetailActivity", "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")
                
                // 检查是否需要自动选中新添加的人脸
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 如果adapter类型不匹配，需要重新设置
                setupFaceGalleryRecyclerView()
                
                // 单人脸模板且人脸库有数据时，自动选中第一个人脸
                if (faceList.isNotEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
                    LogUtils.d("TemplateDetailActivity", "单人脸模式设置完成，自动选中第一个人脸")
                    
                    // 在RecyclerView设置完成后执行
                    binding.rvFaceGallery.post {
                        autoSelectFirstFace()
                    }
                }
            }
        } else {
            LogUtils.d("TemplateDetailActivity", "人脸库为空，只显示相机按钮")
            // 设置单行相机按钮模式
            setupSingleRowFaceGallery()
        }
    }
}
