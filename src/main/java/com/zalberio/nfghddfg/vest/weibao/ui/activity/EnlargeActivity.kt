/*
 * Runs a magnifier screen on a CameraX back-camera preview, with preset zoom buttons and a seek
 * bar from 0 to 100. initView wires the controls first, then starts the camera either at once or
 * after the camera permission is granted; a denial closes the screen. startCamera waits for the
 * ProcessCameraProvider on the main thread, and bindCameraUseCases binds the preview and
 * still-capture use cases to this activity's lifecycle and reads the device's real zoom range into
 * minZoomRatio and maxZoomRatio. Every zoom change goes through setZoom, which clamps the ratio,
 * applies it to the camera and keeps the label, the button highlight and the seek bar in step.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.LayoutInflater

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityEnlargeBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 放大镜界面
 * 用于展示放大镜功能
 */
class EnlargeActivity : BaseActivity<ActivityEnlargeBinding>() {
    
    companion object {
        private const val TAG = "EnlargeActivity"
        private const val PERMISSION_REQUEST_CODE = 200
        // 默认放大倍数
        private const val DEFAULT_ZOOM_RATIO = 5.0f
    }

    override fun getViewBinding(inflater: LayoutInflater): ActivityEnlargeBinding {
        return ActivityEnlargeBinding.inflate(inflater)
    }

    private val permissionManager = XPermissionManager.getInstance()
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Stays null until binding succeeds, and setZoom does nothing while it is null, so zoom taps
     * made before the camera is ready have no effect.
     */
    private var camera: androidx.camera.core.Camera? = null
    private var cameraExecutor: ExecutorService? = null
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    /**
     * Assigned only in bindCameraUseCases, so reading it before a successful bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageCapture: ImageCapture
    
    // 放大镜的最大放大倍数（从CameraX获取）
    private var maxZoomRatio: Float = 10.0f
    // 放大镜的最小放大倍数（从CameraX获取）
    private var minZoomRatio: Float = 1.0f
    // 默认放大倍数
    private var currentZoomRatio: Float = DEFAULT_ZOOM_RATIO

    /**
     * The controls are set up before the camera starts, so the label shows the default 5.0x even
     * before any zoom is applied.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化放大镜界面")
        
        // 设置Toolbar
        setupToolbar()
        
        // 设置放大倍数控制器
        setupZoomControls()
        
        // 检查并请求相机权限
        if (permissionManager.hasCameraPermission(this)) {
            startCamera()
        } else {
            requestCameraPermission()
        }
    }
    
    /**
     * 设置Toolbar
     */
    private fun setupToolbar() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding.btnBack) { view ->
            LogUtils.d(TAG, "点击返回按钮")
            finish()
        }
    }
    
    /**
     * 设置放大倍数控制器
     */
    private fun setupZoomControls() {
        // 初始化显示默认放大倍数
        updateZoomRatioDisplay(currentZoomRatio)
        
        // 1x按钮
        ClickUtils.setOnClickListener(binding.btnZoom1x) { view ->
            setZoom(1.0f)
        }
        
        // 3x按钮
        ClickUtils.setOnClickListener(binding.btnZoom3x) { view ->
            setZoom(3.0f)
        }
        
        // 5x按钮
        ClickUtils.setOnClickListener(binding.btnZoom5x) { view ->
            setZoom(5.0f)
        }
        
        // 10x按钮
        ClickUtils.setOnClickListener(binding.btnZoom10x) { view ->
            setZoom(10.0f)
        }
        
        // 放大倍数进度条
        binding.seekBarZoom.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set from code in setZoom arrives here with fromUser false and is
                // ignored, which prevents a feedback loop. The range check avoids a zero span. For
                // example, with a range of 1 to 10, progress 50 gives 1 + 0.5 × 9 = 5.5.
                if (fromUser && maxZoomRatio > minZoomRatio) {
                    // 根据进度计算放大倍数 (使用实际的最小和最大值)
                    val ratio = minZoomRatio + (progress / 100.0f) * (maxZoomRatio - minZoomRatio)
                    setZoom(ratio)
                }
            }
            
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar) {}
        })
    }

    /**
     * 请求相机权限
     */
    private fun requestCameraPermission() {
        permissionManager.requestCameraPermission(this, object : com.hjq.permissions.OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                // The camera starts only when every requested permission was granted. On a partial
                // grant the screen stays open with no preview.
                if (all) {
                    LogUtils.d(TAG, "相机权限已获取")
                    startCamera()
                }
            }

            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                LogUtils.e(TAG, "相机权限被拒绝")
                ToastUtil.show(this@EnlargeActivity, "需要相机权限才能使用放大镜功能")
                finish()
            }
        })
    }

    /**
     * 启动相机
     */
    private fun startCamera() {
        LogUtils.d(TAG, "启动相机")
        // A new single-thread executor is created on each start and is shut down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()
        
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so get() returns an already completed result and
        // the binding touches views on the main thread. Failures are caught and shown as a toast.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                bindCameraUseCases()
            } catch (e: Exception) {
                LogUtils.e(TAG, "启动相机失败: ${e.message}", e)
                ToastUtil.show(this@EnlargeActivity, "启动相机失败，请重试")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * 绑定相机用例
     */
    private fun bindCameraUseCases() {
        val cameraProvider = cameraProvider ?: run {
            LogUtils.e(TAG, "cameraProvider为null")
            return
        }

        // 预览用例
        val preview = Preview.Builder()
            .build()
            .also {
                it.setSurfaceProvider(binding.previewView.surfaceProvider)
            }

        // 图像捕获用例
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()

        // 选择相机
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        // unbindAll runs before binding so that a repeated bind does not add use cases on top of
        // ones already attached to this lifecycle.
        try {
            // 解绑所有用例
            cameraProvider.unbindAll()

            // 绑定用例到生命周期
            camera = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageCapture
            )

            LogUtils.d(TAG, "相机绑定成功")
            
            // 获取放大镜的实际放大倍数范围
            camera?.let { cam ->
                val zoomState = cam.cameraInfo.zoomState.value
                // The zoom LiveData may have no value right after binding. In that case the 1 to
                // 10 defaults stay in place and no default zoom is applied.
                if (zoomState != null) {
                    // 更新实际的放大倍数范围
                    minZoomRatio = zoomState.minZoomRatio
                    maxZoomRatio = zoomState.maxZoomRatio
                    
                    LogUtils.d(TAG, "焦距范围: $minZoomRatio - $maxZoomRatio")
                    
                    // 设置默认放大倍数（5倍）
                    val defaultRatio = DEFAULT_ZOOM_RATIO.coerceIn(minZoomRatio, maxZoomRatio)
                    
                    // 通过预览视图稍后设置
                    binding.previewView.post {
                        setZoom(defaultRatio)
                        // 更新进度条位置（根据实际范围计算）
                        val progress = if (maxZoomRatio > minZoomRatio) {
                            ((defaultRatio - minZoomRatio) / (maxZoomRatio - minZoomRatio) * 100).toInt()
                        } else {
                            0
                        }
                        // Setting the progress here fires the listener with fromUser false, so it
                        // does not trigger a second zoom.
                        binding.seekBarZoom.progress = progress
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "绑定相机用例失败: ${e.message}", e)
            ToastUtil.show(this, "启动相机失败，请重试")
        }
    }

    /**
     * 设置放大倍数（焦距）
     * @param ratio 焦距倍数
     */
    private fun setZoom(ratio: Float) {
        camera?.let { cam ->
            val cameraInfo = cam.cameraInfo
            val zoomState = cameraInfo.zoomState.value
            if (zoomState != null) {
                // 确保放大倍数在范围内
                val clampedRatio = ratio.coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio)
                
                // 将实际放大倍数转换为线性缩放值（0-1的范围）
                val linearZoom = if (zoomState.maxZoomRatio > zoomState.minZoomRatio) {
                    (clampedRatio - zoomState.minZoomRatio) / (zoomState.maxZoomRatio - zoomState.minZoomRatio)
                } else {
                    0f
                }
                
                // 设置焦距（使用实际放大倍数）
                cam.cameraControl.setZoomRatio(clampedRatio)
                
                // 更新当前缩放倍数
                currentZoomRatio = clampedRatio
                
                // 更新UI显示
                updateZoomRatioDisplay(clampedRatio)
                
                // 更新按钮样式（根据实际倍数）
                updateZoomButtonStyle(clampedRatio)
                
                // 更新进度条位置（避免循环更新）
                val progress = if (maxZoomRatio > minZoomRatio) {
                    ((clampedRatio - minZoomRatio) / (maxZoomRatio - minZoomRatio) * 100).toInt()
                } else {
                    0
                }
                // Writing only on a change avoids an extra listener callback when the slider
                // already matches.
                if (binding.seekBarZoom.progress != progress) {
                    binding.seekBarZoom.progress = progress
                }
                
                LogUtils.d(TAG, "设置焦距: $clampedRatio, linearZoom: $linearZoom")
            } else {
                LogUtils.w(TAG, "zoomState为null，无法设置焦距")
            }
        }
    }
    
    /**
     * 更新缩放倍数显示
     */
    private fun updateZoomRatioDisplay(ratio: Float) {
        // Formatting follows the default locale, so 5.0f shows as "5.0x", or with a comma in
        // locales that use a decimal comma.
        binding.tvZoomRatio.text = String.format("%.1fx", ratio)
    }
    
    /**
     * 更新按钮样式（选中状态）
     */
    private fun updateZoomButtonStyle(currentRatio: Float) {
        // 根据当前实际倍数更新按钮样式
        val buttons = listOf(
            binding.btnZoom1x to 1.0f,
            binding.btnZoom3x to 3.0f,
            binding.btnZoom5x to 5.0f,
            binding.btnZoom10x to 10.0f
        )
        
        buttons.forEach { (button, ratio) ->
            // 判断是否是当前选中的倍数（允许0.1的误差）
            val isSelected = kotlin.math.abs(currentRatio - ratio) < 0.1f
            
            if (isSelected) {
                button.setTextColor(android.graphics.Color.WHITE)
                button.setBackgroundResource(R.drawable.bg_enlarge_zoom_button_selected)
            } else {
                // The literal is a Long because it exceeds the Int range, so toInt is needed. It
                // is white with alpha 0xCC, which is partly transparent.
                button.setTextColor(0xCCFFFFFF.toInt())
                button.setBackgroundResource(R.drawable.bg_enlarge_zoom_button)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor is shut down here. Because the camera use cases are bound with
        // bindToLifecycle, CameraX releases them when this lifecycle is destroyed.
        cameraExecutor?.shutdown()
    }
}
