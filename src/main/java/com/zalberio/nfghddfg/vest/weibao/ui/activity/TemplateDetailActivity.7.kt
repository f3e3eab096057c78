package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.os.Build
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    private var currentPhotoFile: File? = null
    private val permissionManager: XPermissionManager = XPermissionManager.getInstance()

    private var faceList: MutableList<SzkjUserImgRespAPPVO> = mutableListOf()
    /**
     * Holds "left" or "right"; setSelectedSideFace writes the chosen face into whichever side this
     * names.
     */
    private var selectedSide: String = "left" // 当前选中的头像边：left(左)、right(右)
    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""

    // 选中的人脸ID
    private var leftFaceId: String = ""  // 左边头像选中的人脸ID
    /**
     * An empty ID means no face is chosen for that side; selectSide and scheduleSideSwitch test
     * emptiness for this.
     */
    private var rightFaceId: String = "" // 右边头像选中的人脸ID

    private fun selectSide(side: String) {
        LogUtils.d("TemplateDetailActivity", "=== 选择头像 ===")
        LogUtils.d("TemplateDetailActivity", "切换前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "切换后选中边: $side")

        selectedSide = side

        // In both branches the two boxes take opposite drawables, pink for the selected side and
        // gray for the other.
        if (side == "left") {
            // 选择左边头像 - 左边头像框粉色，右边头像框灰色
            binding.ivMaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_pink)
            binding.ivFemaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_gray)

            // 更新左右圆圈样式
            binding.textView1.setBackgroundResource(R.drawable.bg_circle_empty_nv)
            binding.textView2.setBackgroundResource(R.drawable.bg_circle_empty_nan)

            LogUtils.d("TemplateDetailActivity", "左边头像框设置为粉色，右边头像框设置为灰色")

            // 如果左边没有人脸，显示提示
            if (leftFaceId.isEmpty()) {
                LogUtils.d("TemplateDetailActivity", "当前选择左边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("left")
            } else {
                LogUtils.d("TemplateDetailActivity", "当前选择左边头像，已选择人脸: $leftFaceId")
            }
        } else {
            // 选择右边头像 - 右边头像框粉色，左边头像框灰色
            binding.ivMaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_gray)
            binding.ivFemaleAvatarBox.setBackgroundResource(R.drawable.bg_head_box_pink)

            // 更新左右圆圈样式
            binding.textView1.setBackgroundResource(R.drawable.bg_circle_empty_nan)
            binding.textView2.setBackgroundResource(R.drawable.bg_circle_empty_nv)

            LogUtils.d("TemplateDetailActivity", "右边头像框设置为粉色，左边头像框设置为灰色")

            // 如果右边没有人脸，显示提示
            if (rightFaceId.isEmpty()) {
                LogUtils.d("TemplateDetailActivity", "当前选择右边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("right")
            } else {
                LogUtils.d("TemplateDetailActivity", "当前选择右边头像，已选择人脸: $rightFaceId")
            }
        }

        // 添加动画效果
        addSelectionAnimation(side)

        LogUtils.d("TemplateDetailActivity", "=== 选择头像完成 ===")
    }

    /**
     * 显示当前选择的提示
     */
    private fun showCurrentSelectionHint(side: String) {
        val sideText = if (side == "left") "左边" else "右边"
        val hint = "当前选中${sideText}头像，请从人脸库选择人脸"
        LogUtils.d("TemplateDetailActivity", "显示当前选择提示: $hint")
    }

    /**
     * 添加选择动画效果
     */
    private fun addSelectionAnimation(side: String) {
        try {
            // Scales the box to 105% over 150 ms, then back to 100% over 150 ms, about 300 ms in
            // all.
            val targetBox = if (side == "left") {
                binding.ivMaleAvatarBox
            } else {
                binding.ivFemaleAvatarBox
            }

            // 创建一个简单的缩放动画
            targetBox.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(150)
                .withEndAction {
                    targetBox.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(150)
                        .start()
                }
                .start()

            LogUtils.d("TemplateDetailActivity", "为${side}头像框添加选择动画")
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "添加选择动画失败: ${e.message}")
        }
    }

    private fun updateFaceGallery() {

        LogUtils.d("TemplateDetailActivity", "更新人脸库显示，数量: ${faceList.size}")

        // With an empty list the adapter is not called; if the adapter is unset or not a
        // FaceAdapter, the update is skipped silently.
        if (faceList.isEmpty()) {
            // 没有人脸，显示空状态
            LogUtils.d("TemplateDetailActivity", "人脸库为空，显示空状态")
        } else {
            // 有人脸，显示人脸列表
            LogUtils.d("TemplateDetailActivity", "更新人脸库列表")
            // 更新适配器
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)

            // 重新调整宽度
            adjustRecyclerViewWidth()
        }
   }

    /**
     * 执行拍照
     */
    private fun handleTakePhoto() {
        LogUtils.d("TemplateDetailActivity", "=== 开始处理拍照 ===")
        
        // 检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w("TemplateDetailActivity", "没有相机权限，请求权限")
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // A partial grant lands here rather than in onDenied, and is treated the same
                    // as a refusal.
                    if (allGranted) {
                        handleTakePhotoWithPermission()
                    } else {
                        ToastUtil.show(this@TemplateDetailActivity, "需要相机权限才能拍照")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        ToastUtil.show(this@TemplateDetailActivity, "相机权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(this@TemplateDetailActivity, "需要相机权限才能拍照")
                    }
                }
            })
        } else {
            LogUtils.d("TemplateDetailActivity", "已有相机权限，直接拍照")
            handleTakePhotoWithPermission()
        }
        
        // The permission request is asynchronous, so this end log can be written before the user
        // answers and before the camera starts.
        LogUtils.d("TemplateDetailActivity", "=== 处理拍照流程结束 ===")
    }

    /**
     * 在有权限的情况下执行拍照
     */
    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d("TemplateDetailActivity", "开始执行拍照")
            LogUtils.d("TemplateDetailActivity", "系统信息: ${Build.BRAND} ${Build.MODEL}")

            // 根据设备类型选择拍照方式
            val isOfficialHarmony2 = XPermissionManager.isHarmonyOS2()
            LogUtils.d("TemplateDetailActivity", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0: $isOfficialHarmony2")
            
            // Assigned before either branch because both branch methods dereference
            // currentPhotoFile with !!; a null there throws inside their own try and ends as a
            // toast.
            currentPhotoFile = permissionManager.createImageFile(this)
            LogUtils.d("TemplateDetailActivity", "照片文件: ${currentPhotoFile?.absolutePath}")
            
            if (isOfficialHarmony2) {
                // 鸿蒙2.0设备 - 使用专用方法
                handleHarmony2TakePhoto()
            } else {
                // 其他设备使用标准拍照方式
                handleStandardTakePhoto()
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "拍照失败: ${e.message}")
            LogUtils.e("TemplateDetailActivity", "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 鸿蒙2.0专用拍照方法
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d("TemplateDetailActivity", "使用鸿蒙2.0专用拍照方法")
            
            // 使用权限管理器的拍照方法
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)

            if (cameraIntent != null) {
                // Both launch paths use request code 2001, so a result for 2001 cannot tell which
                // camera route took the photo.
                startActivityForResult(cameraIntent, 2001)
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w("TemplateDetailActivity", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                // 如果系统相机启动失败，尝试第三方相机
                val fallbackIntent = android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                // The authority must match the FileProvider declared for this package; a file
                // outside its configured paths makes getUriForFile throw, which the catch below
                // turns into a toast.
                val photoUri = androidx.core.content.FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    currentPhotoFile!!
                )
                fallbackIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri)
                // Without these grants the camera app could not write the photo into the content
                // URI.
                fallbackIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                fallbackIntent.addFlags(android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(fallbackIntent, 2001)
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0第三方相机启动成功")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }
    
    /**
     * 标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d("TemplateDetailActivity", "使用标准拍照方法")
            
            // 使用权限管理器的拍照方法
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            
            // Unlike the HarmonyOS 2.0 path, there is no fallback intent here; a null intent only
            // shows a toast.
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, 2001)
                LogUtils.d("TemplateDetailActivity", "标准相机启动成功")
            } else {
                LogUtils.e("TemplateDetailActivity", "标准相机启动失败")
                ToastUtil.show(this, "打开相机失败，请检查相机应用")
            }
            
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "标准拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 设置选中边的人脸图片（从人脸库选择时调用）
     */
    private fun setSelectedSideFace(faceId: String, faceUrl: String) {
        LogUtils.d("TemplateDetailActivity", "=== 设置选中头像的人脸图片 ===")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "要设置的人脸ID: $faceId, URL=$faceUrl")
        LogUtils.d("TemplateDetailActivity", "设置前 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")

        // Any value other than "left" or "right" stores nothing here, while selectSide styles
        // every non-"left" value as the right side.
        if (selectedSide == "left") {
            leftFaceId = faceId
            leftFaceUrl = faceUrl

            // 加载图片到左边小头像位置
            GlideUtil.load(this, faceUrl, binding.ivMaleAvatarSmall)
            LogUtils.d("TemplateDetailActivity", "设置左边人脸图片: ID=$faceId, URL=$faceUrl")
            LogUtils.d("TemplateDetailActivity", "左边人脸设置完成，自动切换到右边选择")

            // 自动切换到右边
            scheduleSideSwitch("right", 3)
        } else if (selectedSide == "right") {
            rightFaceId = faceId
            rightFaceUrl = faceUrl

            // 加载图片到右边小头像位置
            GlideUtil.load(this, faceUrl, binding.ivFemaleAvatarSmall)
            LogUtils.d("TemplateDetailActivity", "设置右边人脸图片: ID=$faceId, URL=$faceUrl")
            LogUtils.d("TemplateDetailActivity", "右边人脸设置完成，自动切换到左边选择")

            // 自动切换到左边
            scheduleSideSwitch("left", 3)
        }

        LogUtils.d("TemplateDetailActivity", "设置后 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")

        // 更新"开始制作"按钮状态
        LogUtils.d("TemplateDetailActivity", "开始更新按钮状态...")
        // Runs right away, before the scheduled switch, so the button reflects both stored IDs
        // even while the switch is still pending.
        updateStartButtonState()
        LogUtils.d("TemplateDetailActivity", "=== 设置选中头像的人脸图片完成 ===")
    }

    /**
     * 调度格子切换 - 专门用于人脸设置后的自动切换
     */
    private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int) {
        LogUtils.d("TemplateDetailActivity", "=== 调度格子切换 ===")
        LogUtils.d("TemplateDetailActivity", "目标边: $targetSide")
        LogUtils.d("TemplateDetailActivity", "最大尝试次数: $maxAttempts")

        // Counts runs of switchRunnable across retries; it lives outside run() so each re-post
        // sees the previous count.
        var attempts = 0
        // Timing: the first run is posted 200 ms after the face is set and its check runs 100 ms
        // later, about 300 ms in; each retry adds another 200 + 100 ms, so a third try checks near
        // 900 ms.
        val switchRunnable = object : Runnable {
            override fun run() {
                attempts++
                LogUtils.d("TemplateDetailActivity", "第${attempts}次尝试切换到${targetSide}")

                // 等待下一个生命周期检查，确保界面稳定
                binding.root.postDelayed({
                    // These delayed callbacks can fire after the activity is gone; skipping them
                    // then keeps the views of a destroyed activity from being touched.
                    if (!isDestroyed) {
                        // 检查目标边是否需要切换
                        val needSwitch = if (targetSide == "left") {
                            leftFaceId.isEmpty()
                        } else {
                            rightFaceId.isEmpty()
                        }

                        // Only a side with no face ID is switched to, so once both sides hold a
                        // face, picking a new face leaves the selection where it is.
                        if (needSwitch) {
                            LogUtils.d("TemplateDetailActivity", "强制切换到${targetSide}边")
                            selectSide(targetSide)

                            // 检查切换是否成功
                            if (selectedSide != targetSide) {
                                LogUtils.w("TemplateDetailActivity", "切换失败，将在下一个生命周期重试")
                                // Inside the Kotlin lambda, `this` still means the enclosing
                                // Runnable, so a retry re-posts the whole attempt and attempts
                                // grows by one each time; with maxAttempts = 3, at most three
                                // tries run before the manual hint.
                                if (attempts < maxAttempts) {
                                    // 如果没成功，继续尝试
                                    binding.root.postDelayed(this, 200)
                                } else {
                                    LogUtils.w("TemplateDetailActivity", "切换失败达到最大尝试次数，停止尝试")
                                    showManualSwitchHint(targetSide)
                                }
                            } else {
                                LogUtils.d("TemplateDetailActivity", "切换到${targetSide}成功")
                                showSideSwitchHint(targetSide)
                            }
                        } else {
                            LogUtils.d("TemplateDetailActivity", "无需切换，${targetSide}边已选择")
                        }
                    }
                }, 100)
            }
        }

        // 启动第一次切换尝试，等待当前操作完成
        binding.root.postDelayed(switchRunnable, 200)
    }

    /**
     * 显示边切换提示信息
     */
    private fun showSideSwitchHint(targetSide: String) {

        val sideName = if (targetSide == "left") "左边" else "右边"
        val hintText = "已自动切换到${sideName}头像，请选择人脸"
        updateSideSwitchHint(targetSide)

    }

    private fun updateSideSwitchHint(targetSide: String) {
        val sideName = if (targetSide == "left") "左边" else "右边"
        LogUtils.d("TemplateDetailActivity", "已更新UI提示：当前选中${sideName}头像")
    }

    /**
     * 显示手动切换提示
     */
    private fun showManualSwitchHint(targetSide: String) {
        val sideName = if (targetSide == "left") "左边" else "右边"
        val hintText = "自动切换失败，请手动点击${sideName}头像框"
        LogUtils.w("TemplateDetailActivity", "自动切换失败，提示用户手动操作")
    }


}
