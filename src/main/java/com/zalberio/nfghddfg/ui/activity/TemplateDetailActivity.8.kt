package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjFaceCheckResp
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.PayPopTriggerManager
import com.zalberio.nfghddfg.utils.PayUtils
import com.zalberio.nfghddfg.utils.SystemDetectionUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager

import java.io.File

/**
 * 模板详情页面
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    internal var templateDetail: SzkjModuleRespAPPVO? = null
    private var isNavigatingToCreationProgress = false
    private val permissionManager = XPermissionManager.getInstance()
    private var currentPhotoFile: File? = null
    private var isJustAddedNewFace = false // 标识是否刚添加了新人脸
    internal var selectedSide: String = "left" // 当前选中的一侧

     override fun initData() {
        // 处理单张或多张模板部分的点击事件
        binding.startCreateButton.setOnClickListener {
            // 检查是否已付费且未过期
            if (!PayUtils.canBusiness()) {
                // 未付费或已过期，跳转到会员界面
                MembershipActivity.startForResult(this)
            } else {
                handleStartCreate()
            }
        }

        // 处理双人脸模板按钮的点击事件（单张图片）
        binding.doublePersonTemplateButton.setOnClickListener {
            // 检查是否已付费且未过期
            if (!PayUtils.canBusiness()) {
                // 未付费或已过期，跳转到会员界面
                MembershipActivity.startForResult(this)
            } else {
                // 已付费且未过期，允许访问双人脸模板
                handleStartCreate()
            }
        }

        // 处理双人脸模板部分的点击事件（多张图片）
        binding.doublePersonTemplateMultiButton.setOnClickListener {
            // 检查是否已付费且未过期
            if (!PayUtils.canBusiness()) {
                // 未付费或已过期，跳转到会员界面
                MembershipActivity.startForResult(this)
            } else {
                // 已付费且未过期，允许访问双人脸模板
                handleStartCreate()
            }
        }

        // 处理单人脸模板部分的点击事件
        binding.singlePersonTemplateButton.setOnClickListener {
            // 检查是否已付费且未过期
            if (!PayUtils.canBusiness()) {
                // 未付费或已过期，跳转到会员界面
                MembershipActivity.startForResult(this)
            } else {
                handleStartCreate()
            }
        }

        // 处理悬浮窗"s特权开"点击事件
        binding.superPrivilegeButton.setOnClickListener {
            // 检查是否已付费且未过期
            if (PayUtils.canBusiness()) {
                // 已付费且未过期，隐藏悬浮窗
                binding.superPrivilegeButton.visibility = android.view.View.GONE
                // 保存设置到SharedPreferences
                val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
                // The hidden flag is written only for paying users; initView reads it on the next
                // launch.
                sharedPref.edit().putBoolean("super_privilege_button_hidden", true).apply()
            } else {
                // 未付费或已过期，跳转到会员界面
                MembershipActivity.startForResult(this)
            }
        }

        // 加载存储状态设置
        loadStorageStatus()

        // 加载人脸库列表
        loadFaceLibrary()

        // 加载模板详情
        val templateId = intent.getIntExtra("id", 0)
        // A positive id loads the detail from the view model; the observer then calls updateUI.
        if (templateId > 0) {
            mainViewModel.getTemplateDetail(templateId.toString())
        } else {
            // 如果没有传递ID，尝试从Intent中获取完整数据
            templateDetail = intent.getSerializableExtra("templateDetail") as? SzkjModuleRespAPPVO
            updateUI()
        }
    }

    override fun initView() {
        // 隐藏状态栏，显示沉浸式背景
        window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // 隐藏标题栏
        hideTitle()

        // 保持原有标题栏颜色
        binding.titleBar.setBackgroundResource(R.drawable.title_shape)
        // 保持返回按钮为白色箭头
        binding.backButton.setImageResource(R.drawable.arrow_left_white)

        // 显示悬浮窗，除非用户之前隐藏过
        val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // The default false keeps the button visible until a paying user has hidden it.
        val isHidden = sharedPref.getBoolean("super_privilege_button_hidden", false)
        if (!isHidden) {
            binding.superPrivilegeButton.visibility = android.view.View.VISIBLE
        }

        // 初始设置为默认选中状态
        selectSide("left")

        // 确保RecyclerView正确显示在左侧
        adjustRecyclerViewWidth()
    }

    override fun createObserver() {
        // 观察人脸库列表，立即更新UI
        mFaceLibraryViewModel.faceList.observe(this) { faces ->
            faceList = faces as MutableList<SzkjFaceCheckResp>
            // 返回结果的时候，自动第一个头像为已选中状态
            if (faces.isNotEmpty() && selectedFaceIndex == -1) {
                selectedFaceIndex = 0
            }
            try {
                // 提交列表数据
                faceLibraryAdapter.submitList(faces)
            } catch (e: IllegalStateException) {
                // 忽略布局计算冲突，等待下一次UI更新周期
            }
            // This runs even when submitList threw, so the header state still follows the new
            // list.
            updateFaceLibraryUI()
            
            // 如果刚添加了新人脸但isJustAddedNewFace标志位未重置，在这里重置
            if (isJustAddedNewFace && faces.isNotEmpty()) {
                LogUtils.d("TemplateDetailActivity", "人脸列表已更新且包含数据，重置isJustAddedNewFace标志位")
                isJustAddedNewFace = false
            }
        }

        // 观察人脸添加结果，成功后立即刷新UI
        mFaceLibraryViewModel.faceAddSuccess.observe(this) { success ->
            if (true == success) {
                ToastUtil.showLong(this,"人脸添加成功啦")
                // 刷新人脸库列表，准备立即更新UI
                refreshFaceLibraryImmediately()

                // 设置标志位，标识刚添加了新人脸
                isJustAddedNewFace = true
                LogUtils.d("TemplateDetailActivity", "人脸添加成功，已设置isJustAddedNewFace=$isJustAddedNewFace，并刷新人脸列表")

                // 人脸添加成功后直接开始创建
                if (pendingRequest != null) {
                    startCreateOperation()
                }
            } else if (false == success) {
                ToastUtil.showLong(this,"人脸添加失败，请重试～")
            }
        }

        // 观察选中的人脸ID，立即更新选中状态
        mFaceLibraryViewModel.selectedFaceId.observe(this) { faceId ->
            if (faceId > 0) {
                // 在UI线程中立即更新选中状态
                runOnUiThread {
                    // 通过faceId查找面部在列表中的位置
                    val faceIndex = faceList.indexOfFirst { it.faceId == faceId }
                    // If the face is not yet in the current list, the selection is left unchanged
                    // until a later selectedFaceId value.
                    if (faceIndex >= 0) {
                        selectedFaceIndex = faceIndex
                        updateFaceLibraryUI()
                    }
                }
            }
        }

        mainViewModel.isLoading.observe(this) { isLoading ->
            if (isLoading) {
                showLoading()
            } else {
                hideLoading()
            }
        }

        // 观察模板详情
        mainViewModel.templateDetail.observe(this) { detail ->
            templateDetail = detail
            updateUI()
        }

        // 观察错误消息
        mainViewModel.errorMessage.observe(this) { error ->
            error?.let {
                showToast(it)
                // The error is cleared after showing so LiveData does not redeliver the same
                // message when the observer is re-attached.
                mainViewModel.clearError()
            }
        }

    }

    /**
     * 处理开始制作操作（检查存储权限后打开相册）
     */
    private fun handleStartCreate() {
        LogUtils.d("TemplateDetailActivity", "=== 开始处理相册选择 ===")

        // 检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            LogUtils.w("TemplateDetailActivity", "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(this, object : com.hjq.permissions.OnPermissionCallback {
                override fun onGranted(permissions: List<String>, all: Boolean) {
                    // Only a full grant opens the gallery; a partial grant does nothing.
                    if (all) {
                        // 权限申请成功后直接打开相册
                        handleStartCreateWithPermission()
                    }
                }

                override fun onDenied(permissions: List<String>, never: Boolean) {
                    // A toast is shown only on permanent denial; an ordinary denial is silent so
                    // the user can tap again.
                    if (never) {
                        ToastUtil.show(this@TemplateDetailActivity,"存储权限被拒绝，请在设置中手动开启")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailActivity", "已有存储权限，直接打开相册")
            // 已有存储权限，直接打开相册
            handleStartCreateWithPermission()
        }

        // The permission request is asynchronous, so this line can log before the gallery is
        // opened.
        LogUtils.d("TemplateDetailActivity", "=== 处理相册选择流程结束 ===")
    }

    /**
     * 执行开始制作操作（在权限检查通过后）
     */
    private fun handleStartCreateWithPermission() {
        try {
            LogUtils.d("TemplateDetailActivity", "开始执行相册选择")
            // 打开系统相册
            val galleryIntent = permissionManager.openGallery(this)
            // The request code must stay 2002 to match the gallery branch in onActivityResult.
            startActivityForResult(galleryIntent, 2002)
            LogUtils.d("TemplateDetailActivity", "打开相册成功")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "打开相册失败: ${e.message}")
        }
    }

    override fun onResume() {
        super.onResume()
        LogUtils.d("TemplateDetailActivity", "onResume - 恢复视频播放")
        // Reset on every resume so navigation to the creation progress screen can be triggered
        // again after returning.
        isNavigatingToCreationProgress = false

        // 延迟检查是否有待处理的弹窗（会员界面关闭后）
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                LogUtils.d("TemplateDetailActivity", "检查是否有待处理的弹窗（会员界面关闭后）")
                // 检查并显示待处理的弹窗
                PayPopTriggerManager.checkPendingDialogAfterMembershipClosed(this)
            }
        }, 200) // 延迟200ms
        
        // 如果是视频类型，恢复播放
        templateDetail?.let {
            // Type 2 is treated as video; playback resumes only while the player is visible.
            if (it.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                LogUtils.d("TemplateDetailActivity", "检测到视频类型，恢复视频播放")
                resumeVideoPlayback()
                
                // 恢复视频播放器布局
                restoreVideoPlayerLayout()
            }
        }
        
        // 如果是双人脸模板，刷新人脸库
        templateDetail?.let {
            // A null faceNum counts as 0, so only templates with more than one face refresh the
            // face library here.
            if ((it.faceNum ?: 0L) > 1L) {
                LogUtils.d("TemplateDetailActivity", "双人脸模板，检查是否需要刷新人脸库")
                // 检查是否刚添加了新人脸
                if (isJustAddedNewFace) {
                    LogUtils.d("TemplateDetailActivity", "刚添加了新人脸，延迟3秒后刷新人脸库")
                    LogUtils.d("TemplateDetailActivity", "延迟前isJustAddedNewFace: $isJustAddedNewFace")
                    // 延迟后刷新人脸库
                    Handler(Looper.getMainLooper()).postDelayed({
                        LogUtils.d("TemplateDetailActivity", "延迟结束，开始刷新人脸库")
                        LogUtils.d("TemplateDetailActivity", "延迟后isJustAddedNewFace: $isJustAddedNewFace")
                        loadFaceLibrary()
                        // 重置标志位
                        isJustAddedNewFace = false
                        LogUtils.d("TemplateDetailActivity", "标志位已重置: $isJustAddedNewFace")
                    }, 1000) // 1秒延迟
                } else {
                    LogUtils.d("TemplateDetailActivity", "刷新人脸库列表")
                    // 直接刷新人脸库
                    loadFaceLibrary()
                }
            }
        }
        
        LogUtils.d("TemplateDetailActivity", "onResume完成，当前isJustAddedNewFace: $isJustAddedNewFace")
        
        // 恢复选中状态UI
        if (selectedSide.isNotEmpty()) {
            LogUtils.d("TemplateDetailActivity", "恢复选中状态: $selectedSide")
            // The side selection UI is reapplied because views may have been reset while paused.
            selectSide(selectedSide)
        }
        
        // 确保RecyclerView宽度正确设置
        adjustRecyclerViewWidth()
    }

    override fun onPause() {
        super.onPause()
        LogUtils.d("TemplateDetailActivity", "onPause - 暂停视频播放")
        // 如果是视频类型，暂停播放
        templateDetail?.let {
            // Uses the same type-2 and visibility condition as onResume, so pause and resume stay
            // paired.
            if (it.type == 2L && binding.videoPlayer.visibility == View.VISIBLE) {
                LogUtils.d("TemplateDetailActivity", "检测到视频类型，暂停视频播放")
                pauseVideoPlayback()
            }
        }
    }
    
    /**
     * 恢复视频播放
     */
    private fun resumeVideoPlayback() {
        try {
            // Returning early avoids restarting a player that is already running.
            if (binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailActivity", "视频正在播放，无需恢复")
                return
            }
            
            LogUtils.d("TemplateDetailActivity", "尝试恢复视频播放")
            binding.videoPlayer.start()
            LogUtils.d("TemplateDetailActivity", "视频播放已恢复")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "恢复视频播放失败: ${e.message}")
            // 如果恢复播放失败，重新设置视频内容
            setupVideoContent(templateDetail)
        }
    }
    
    /**
     * 暂停视频播放
     */
    private fun pauseVideoPlayback() {
        try {
            // Pausing is skipped when nothing is playing; errors are only logged.
            if (!binding.videoPlayer.isPlaying) {
                LogUtils.d("TemplateDetailActivity", "视频未在播放，无需暂停")
                return
            }
            
            LogUtils.d("TemplateDetailActivity", "暂停视频播放")
            binding.videoPlayer.pause()
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "暂停视频播放失败: ${e.message}")
        }
    }

    /**
     * 处理Activity返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 打印返回结果信息
        LogUtils.d("TemplateDetailActivity", "=== onActivityResult ===")
        LogUtils.d("TemplateDetailActivity", "requestCode: $requestCode")
        LogUtils.d("TemplateDetailActivity", "resultCode: $resultCode")
        LogUtils.d("TemplateDetailActivity", "data: $data")
        LogUtils.d("TemplateDetailActivity", "系统信息: ${android.os.Build.BRAND} ${android.os.Build.MODEL}")
        LogUtils.d("TemplateDetailActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}")
        LogUtils.d("TemplateDetailActivity", "鸿蒙2.0: ${XPermissionManager.isHarmonyOS2()}")

        // requestCode 1001：PhotoSelectionActivity 返回的结果
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            LogUtils.d("TemplateDetailActivity", "=== 收到PhotoSelectionActivity返回结果 ===")

            // 检查是否为双人脸模式的返回结果
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)

            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailActivity", "检测到双人脸模式返回结果")
                // 双人脸模式：处理双人脸创建逻辑
                handleDualFaceModeResult(data)
            } else {
                LogUtils.d("TemplateDetailActivity", "检测到单人脸模式返回结果")
                // 单人脸模式：处理单人脸创建逻辑
                handleSingleFaceModeResult(data)
            }

            return
        }

        // 处理双人脸模式返回结果的另一种情况
        if (resultCode == RESULT_OK && data != null) {
            // 检查是否为双人脸模式的返回结果
            val isDualFaceMode = data.getBooleanExtra("is_dual_face_mode", false)
            if (isDualFaceMode) {
                LogUtils.d("TemplateDetailActivity", "=== 处理双人脸模式返回结果 ===")
                handleDualFaceModeResult(data)
                return
            }
        }

        // 检查resultCode
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    2001 -> {
                        LogUtils.d("TemplateDetailActivity", "=== 拍照完成 ===")
                        LogUtils.d("TemplateDetailActivity", "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}")

                        // 检查照片文件是否存在
                        val file = currentPhotoFile
                        // The camera result's data is not read; the photo is located through
                        // currentPhotoFile, so a null field or a missing file falls through to the
                        // failure path below.
                        if (file != null && file.exists()) {
                            val filePath = file.absolutePath
                            val fileSize = file.length()
                            val fileCanRead = file.canRead()

                            LogUtils.d("TemplateDetailActivity", "照片路径: $filePath")
                            LogUtils.d("TemplateDetailActivity", "照片大小: ${fileSize} bytes")
                            LogUtils.d("TemplateDetailActivity", "照片权限: $fileCanRead")
                            LogUtils.d("TemplateDetailActivity", "=== 拍照完成结束 ===")

                            // 检查拍照返回的图片质量（OPPO X Find过滤）
                            LogUtils.d("TemplateDetailActivity", "=== 开始OPPO X Find图片验证 ===")
                            // Both checks must pass in order, OPPO validation then HarmonyOS
                            // processing; either failure shows the error dialog and returns
                            // without navigating.
                            val oppoXFindCheckResult = OPPOXFindImageValidator.validateImageFile(this, filePath)
                            if (!oppoXFindCheckResult.isValid) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${oppoXFindCheckResult.message}")
                                // 显示错误弹框
                                showImageValidationErrorDialog(oppoXFindCheckResult.message)
                                return
                            }

                            // 鸿蒙系统图片处理
                            val imageUri = android.net.Uri.fromFile(java.io.File(filePath))
                            val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(this@TemplateDetailActivity, imageUri)
                            if (!processResult.success) {
                                LogUtils.e("TemplateDetailActivity", "鸿蒙系统图片处理失败: ${processResult.message}")
                                showImageValidationErrorDialog(processResult.message)
                                return
                            }
                            
                            // 使用处理后的图片路径和URI
                            val finalPath = processResult.compressedPath ?: filePath
                            val finalUri = processResult.finalUri ?: Uri.fromFile(java.io.File(filePath))
                            LogUtils.d("TemplateDetailActivity", "鸿蒙系统图片处理成功: ${processResult.message}")
                            LogUtils.d("TemplateDetailActivity", "最终图片路径: $finalPath")
                            LogUtils.d("TemplateDetailActivity", "最终图片URI: $finalUri")

                            // 跳转到照片选择页面
                            navigateToPhotoSelection(finalUri)
                            return
                        }

                        LogUtils.w("TemplateDetailActivity", "拍照失败，文件不存在")
                        LogUtils.w("TemplateDetailActivity", "currentPhotoFile: $currentPhotoFile")

                        // 详细检查拍照失败原因
                        currentPhotoFile?.let { photoFile ->
                            LogUtils.w("TemplateDetailActivity", "文件路径: ${photoFile.absolutePath}")
                            LogUtils.w("TemplateDetailActivity", "文件存在: ${photoFile.exists()}")
                            LogUtils.w("TemplateDetailActivity", "文件可读: ${photoFile.canRead()}")
                        }

                        // 鸿蒙2.0系统尝试查找照片文件
                        if (XPermissionManager.isHarmonyOS2()) {
                            LogUtils.d("TemplateDetailActivity", "鸿蒙2.0系统，尝试查找照片文件")
                            handleHarmony2PhotoSearch()
                        } else {
                            ToastUtil.show(this,"拍照失败，照片文件不存在")
                        }
                    }
                    // 2002 is the request code used by handleStartCreateWithPermission when it
                    // opens the gallery.
                    2002 -> {
                        LogUtils.d("TemplateDetailActivity", "=== 相册选择完成 ===")

                        val imageUri = data?.data

                        imageUri?.let { originalUri ->
                            // MIUI系统复制图片到私有目录
                            val imagePath = if (SystemDetectionUtils.isMIUI()) {
                                LogUtils.d("TemplateDetailActivity", "检测到MIUI系统，复制图片到私有目录")
                                ImagePathAdapter.copyImageToPrivateDir(this@TemplateDetailActivity, originalUri)
                            } else {
                                permissionManager.getImagePath(this@TemplateDetailActivity, originalUri)
                            }
                            LogUtils.d("TemplateDetailActivity", "图片URI: $originalUri")
                            LogUtils.d("TemplateDetailActivity", "图片路径: $imagePath")
                            LogUtils.d("TemplateDetailActivity", "=== 相册选择完成结束 ===")

                            // 检查图片质量（OPPO X Find过滤）
                            LogUtils.d("TemplateDetailActivity", "=== 开始OPPO X Find图片验证 ===")
                            // Validation and processing use the URI returned by the picker, not
                            // imagePath.
                            val oppoXFindCheckResult = OPPOXFindImageValidator.validateImage(this@TemplateDetailActivity, originalUri)
                            if (!oppoXFindCheckResult.isValid) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${oppoXFindCheckResult.message}")
                                // 显示错误弹框
                                showImageValidationErrorDialog(oppoXFindCheckResult.message)
                                return
                            }

                            // 鸿蒙系统图片处理
                            val processResult = HarmonyOSImageProcessor.processHarmonyOSImage(this@TemplateDetailActivity, originalUri)
                            if (!processResult.success) {
                                LogUtils.e("TemplateDetailActivity", "图片验证失败: ${processResult.message}")
                                showImageValidationErrorDialog(processResult.message)
                                return
                            }
                            
                            // 使用处理后的图片URI
                            val finalUri = processResult.finalUri ?: originalUri
                            LogUtils.d("TemplateDetailActivity", "鸿蒙系统图片处理成功: ${processResult.message}")
                            if (processResult.compressedPath != null) {
                                LogUtils.d("TemplateDetailActivity", "使用压缩后的图片: ${processResult.compressedPath}")
                            } else {
                                LogUtils.d("TemplateDetailActivity", "使用原始图片")
                            }
                            
                            // 导航到照片选择页面
                            navigateToPhotoSelection(finalUri)
                        } ?: run {
                            // 相册选择失败，imageUri为空
                            LogUtils.w("TemplateDetailActivity", "相册选择失败，图片URI为空")
                            ToastUtil.show(this,"相册选择失败，请重试")
                        }
                    }
                }
            }
            RESULT_CANCELED -> {
                // 用户取消了操作
                LogUtils.d("TemplateDetailActivity", "用户取消了操作")
            }
            else -> {
                // 操作失败
                LogUtils.w("TemplateDetailActivity", "操作失败，resultCode: $resultCode")
            }
        }
    }

}
