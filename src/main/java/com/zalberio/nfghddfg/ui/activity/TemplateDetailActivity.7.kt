package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailBinding
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Left side maps to ivMaleAvatarBox and right side to ivFemaleAvatarBox. Any side value other than
 * "left" is treated as right throughout.
 */
class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailBinding>() {
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()
    private var currentPhotoFile: File? = null
    private val permissionManager = XPermissionManager.getInstance()
    private var selectedSide = "left" // left 或 right，默认左边选中
    private var leftFaceUrl = ""
    private var rightFaceUrl = ""
    private var leftFaceId = ""
    private var rightFaceId = ""

    /**
     * Retries switching to targetSide until its avatar box is visible. The counter in ref survives
     * reposts of this same instance, so all attempts share one budget.
     */
    private inner class SideSwitchRunnable(
        private val ref: Ref.IntRef,
        private val activity: TemplateDetailActivity,
        private val targetSide: String,
        private val maxAttempts: Int
    ) : Runnable {
        override fun run() {
            // The counter goes up before any check, so it counts the current run. With maxAttempts
            // = 3 there are at most three runs, at 200, 400 and 600 ms after scheduling.
            ref.element += 1
            LogUtils.d("TemplateDetailActivity", "尝试第${ref.element}次切换，目标边: ${targetSide}")

            try {
                // 检查目标边是否存在且可见
                val targetView = if (targetSide == "left") {
                    binding.ivMaleAvatarBox
                } else {
                    binding.ivFemaleAvatarBox
                }

                val targetViewVisible = targetView.visibility == View.VISIBLE
                LogUtils.d("TemplateDetailActivity", "目标边UI可见性: ${targetViewVisible}")

                if (targetViewVisible) {
                    // 目标边UI可见，切换选中边并显示提示
                    activity.selectSide(targetSide)
                    activity.showSideSwitchHint(targetSide)

                    LogUtils.d("TemplateDetailActivity", "成功切换到${targetSide}边")
                } else {
                    // 目标边UI还未准备好，继续尝试
                    if (ref.element < maxAttempts) {
                        LogUtils.d("TemplateDetailActivity", "目标边UI未准备好，${200}ms后进行第${ref.element + 1}次尝试")
                        // Reposting this instance keeps the counter. A new runnable would restart
                        // the count and could retry forever.
                        activity.binding.root.postDelayed(this, 200)
                    } else {
                        // 达到最大尝试次数，显示手动提示
                        LogUtils.w("TemplateDetailActivity", "已达到最大尝试次数${maxAttempts}次，提示用户手动切换")
                        activity.showManualSwitchHint(targetSide)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("TemplateDetailActivity", "切换过程中发生异常: ${e.message}")

                // 如果发生异常，继续尝试一次
                if (ref.element < maxAttempts) {
                    // An exception uses up an attempt like an invisible view does, so a repeating
                    // failure still ends in the manual hint.
                    activity.binding.root.postDelayed(this, 200)
                } else {
                    activity.showManualSwitchHint(targetSide)
                }
            }
        }
    }

    /**
     * 选择左边或右边头像框
     */
    private fun selectSide(side: String) {
        LogUtils.d("TemplateDetailActivity", "=== 选择头像 ===")
        LogUtils.d("TemplateDetailActivity", "切换前选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "切换后选中边: $side")
        // Stored before the UI update, so setSelectedSideFace sends the next face to this side
        // even if the code below throws.
        selectedSide = side

        if (side == "left") {
            binding.ivMaleAvatarBox.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_head_box_pink)
            binding.ivFemaleAvatarBox.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_head_box_gray)
            // textView1 and textView2 swap their two backgrounds together with the box highlight.
            // Keep both branches in step.
            binding.textView1.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_circle_empty_nv)
            binding.textView2.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_circle_empty_nan)
            LogUtils.d("TemplateDetailActivity", "左边头像框设置为粉色，右边头像框设置为灰色")
            if (leftFaceId.isEmpty()) {
                LogUtils.d("TemplateDetailActivity", "当前选择左边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("left")
            } else {
                LogUtils.d("TemplateDetailActivity", "当前选择左边头像，已选择人脸: $leftFaceId")
            }
        } else {
            binding.ivMaleAvatarBox.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_head_box_gray)
            binding.ivFemaleAvatarBox.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_head_box_pink)
            binding.textView1.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_circle_empty_nan)
            binding.textView2.setBackgroundResource(com.zalberio.nfghddfg.R.drawable.bg_circle_empty_nv)
            LogUtils.d("TemplateDetailActivity", "右边头像框设置为粉色，左边头像框设置为灰色")
            if (rightFaceId.isEmpty()) {
                LogUtils.d("TemplateDetailActivity", "当前选择右边头像，请从人脸库选择一个人脸")
                showCurrentSelectionHint("right")
            } else {
                LogUtils.d("TemplateDetailActivity", "当前选择右边头像，已选择人脸: $rightFaceId")
            }
        }

        addSelectionAnimation(side)
        LogUtils.d("TemplateDetailActivity", "=== 选择头像完成 ===")
    }

    /**
     * 显示当前选择状态的提示
     */
    private fun showCurrentSelectionHint(side: String) {
        val hintText = "当前选中${if (side == "left") "左边" else "右边"}头像，请从人脸库选择人脸"
        LogUtils.d("TemplateDetailActivity", "显示当前选择提示: $hintText")
    }

    /**
     * 添加选择动画效果
     */
    private fun addSelectionAnimation(side: String) {
        try {
            val targetView = if (side == "left") {
                binding.ivMaleAvatarBox
            } else {
                binding.ivFemaleAvatarBox
            }

            // 添加简单的缩放动画
            targetView.animate()
                .scaleX(1.05f)
                .scaleY(1.05f)
                .setDuration(150)
                .withEndAction {
                    targetView.animate()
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

    /**
     * 设置当前选中头像的人脸图片
     */
    private fun setSelectedSideFace(faceId: String, faceUrl: String) {
        LogUtils.d("TemplateDetailActivity", "=== 设置选中头像的人脸图片 ===")
        LogUtils.d("TemplateDetailActivity", "当前选中边: $selectedSide")
        LogUtils.d(
            "TemplateDetailActivity",
            "要设置的人脸ID: $faceId, URL=$faceUrl"
        )
        LogUtils.d(
            "TemplateDetailActivity",
            "设置前 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId"
        )

        // The face goes to whichever side is selected, and then selection moves to the other side.
        // Picking faces one after another fills left and right in turn. If selectedSide is neither
        // value, nothing is stored, but the button state is still refreshed.
        when (selectedSide) {
            "left" -> {
                // The id and url are stored before the image load, so updateStartButtonState sees
                // the new id even while the image is still loading.
                leftFaceId = faceId
                leftFaceUrl = faceUrl
                GlideUtil.load(this, faceUrl, binding.ivMaleAvatarSmall)
                LogUtils.d(
                    "TemplateDetailActivity",
                    "设置左边人脸图片: ID=$faceId, URL=$faceUrl"
                )
                LogUtils.d("TemplateDetailActivity", "左边人脸设置完成，自动切换到右边选择")
                // 设置左边人脸图片，自动切换到右边
                scheduleSideSwitch("right", 3)
            }

            "right" -> {
                rightFaceId = faceId
                rightFaceUrl = faceUrl
                GlideUtil.load(this, faceUrl, binding.ivFemaleAvatarSmall)
                LogUtils.d(
                    "TemplateDetailActivity",
                    "设置右边人脸图片: ID=$faceId, URL=$faceUrl"
                )
                LogUtils.d("TemplateDetailActivity", "右边人脸设置完成，自动切换到左边选择")
                // 设置右边人脸图片，自动切换到左边
                scheduleSideSwitch("left", 3)
            }
        }

        LogUtils.d("TemplateDetailActivity", "设置后 - 左边人脸ID: $leftFaceId, 右边人脸ID: $rightFaceId")

        // 检查按钮状态更新
        LogUtils.d("TemplateDetailActivity", "开始更新按钮状态...")
        updateStartButtonState()
        LogUtils.d("TemplateDetailActivity", "=== 设置选中头像的人脸图片完成 ===")
    }

    /**
     * 调度切换到另一个格子
     */
    private fun scheduleSideSwitch(targetSide: String, maxAttempts: Int) {
        LogUtils.d("TemplateDetailActivity", "=== 调度格子切换 ===")
        LogUtils.d("TemplateDetailActivity", "目标边: $targetSide")
        LogUtils.d("TemplateDetailActivity", "最大尝试次数: $maxAttempts")

        // Each call gets its own counter. A switch that is already pending from an earlier call is
        // not removed and runs on its own budget.
        val ref = Ref.IntRef()
        val switchRunnable = SideSwitchRunnable(ref, this, targetSide, maxAttempts)

        // 先延迟一段时间，然后开始尝试切换
        binding.root.postDelayed(switchRunnable, 200) // 先延迟200ms
    }

    /**
     * 显示切换格子的提示
     */
    private fun showSideSwitchHint(targetSide: String) {
        val hintText = "已自动切换到${if (targetSide == "left") "左边" else "右边"}头像，请选择人脸"
        updateSideSwitchHint(targetSide)
    }

    /**
     * 更新格子切换提示UI
     */
    private fun updateSideSwitchHint(targetSide: String) {
        LogUtils.d("TemplateDetailActivity", "已更新UI提示：当前选中${if (targetSide == "left") "左边" else "右边"}头像")
    }

    /**
     * 显示手动切换提示
     */
    private fun showManualSwitchHint(targetSide: String) {
        val hintText = "自动切换失败，请手动点击${if (targetSide == "left") "左边" else "右边"}头像框"
        LogUtils.w("TemplateDetailActivity", "自动切换失败，提示用户手动操作")
    }

    private fun updateFaceGallery() {
        LogUtils.d("TemplateDetailActivity", "更新人脸库显示，数量: ${faceList.size}")

        if (faceList.isEmpty()) {
            LogUtils.d("TemplateDetailActivity", "人脸库为空，显示空状态")
        } else {
            LogUtils.d("TemplateDetailActivity", "更新人脸库列表")
            // 更新RecyclerView数据
            (binding.rvFaceGallery.adapter as? FaceAdapter)?.updateFaceList(faceList)

            // 动态调整RecyclerView宽度
            adjustRecyclerViewWidth()
        }
    }

    private fun handleTakePhoto() {
        LogUtils.d("TemplateDetailActivity", "=== 开始处理拍照 ===")

        if (!permissionManager.hasCameraPermission(this)) {
            LogUtils.w("TemplateDetailActivity", "没有相机权限，请求权限")
            permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // A partial grant counts as a refusal, so the camera opens only when every
                    // requested permission is granted.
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
        LogUtils.d("TemplateDetailActivity", "=== 处理拍照流程结束 ===")
    }

    private fun handleTakePhotoWithPermission() {
        try {
            LogUtils.d("TemplateDetailActivity", "开始执行拍照")
            LogUtils.d("TemplateDetailActivity", "系统信息: ${Build.BRAND} ${Build.MODEL}")
            val harmonyOS2 = XPermissionManager.isHarmonyOS2()
            LogUtils.d(
                "TemplateDetailActivity",
                "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0: ${harmonyOS2}"
            )

            val photoFile = permissionManager.createImageFile(this)
            // Stored before branching because both camera handlers read currentPhotoFile with !!.
            // If createImageFile returns null, that throws inside the handler's try and ends as a
            // toast, not a crash.
            currentPhotoFile = photoFile
            LogUtils.d("TemplateDetailActivity", "照片文件: ${photoFile?.absolutePath}")

            // 鸿蒙2.0专用处理
            if (harmonyOS2) {
                handleHarmony2TakePhoto()
            } else {
                handleStandardTakePhoto()
            }

        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "拍照失败: ${e.message}")
            LogUtils.e("TemplateDetailActivity", "异常堆栈: ", e)
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }

    /**
     * 鸿蒙2.0专用拍照处理
     */
    private fun handleHarmony2TakePhoto() {
        try {
            LogUtils.d("TemplateDetailActivity", "使用鸿蒙2.0专用拍照方法")

            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            if (cameraIntent != null) {
                // Both camera paths use request code 2001, so the result is handled the same way
                // whichever path launched it.
                startActivityForResult(cameraIntent, 2001)
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0系统相机启动成功")
            } else {
                LogUtils.w("TemplateDetailActivity", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                // 尝试使用第三方相机应用
                val thirdPartyCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The authority must match the FileProvider declared for this package, or
                // getUriForFile throws and the catch below shows a toast.
                val photoUri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    currentPhotoFile!!
                )
                // With EXTRA_OUTPUT the camera app writes the full image into currentPhotoFile
                // instead of returning a thumbnail in the result.
                thirdPartyCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // These grants let the external camera app write through the content URI. Without
                // them it cannot save to the file.
                thirdPartyCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                thirdPartyCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(thirdPartyCameraIntent, 2001)
                LogUtils.d("TemplateDetailActivity", "鸿蒙2.0第三方相机启动成功")
            }

        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(this, "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 标准拍照处理
     */
    private fun handleStandardTakePhoto() {
        try {
            LogUtils.d("TemplateDetailActivity", "使用标准拍照方法")
            val cameraIntent = permissionManager.openCamera(this, currentPhotoFile!!)
            // Unlike the HarmonyOS 2 path, a null intent here has no fallback and ends with a
            // toast.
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
}
