/*
 * Runs a watermark camera: a CameraX preview with capture, an optional 3 or 10 second countdown,
 * lens flipping, and gallery picking. Both capture and gallery end in a JPEG in the cache
 * directory. processAndSavePhoto passes that file to the watermark edit activity, together with
 * the on-screen time, date and address text. The camera starts at once when permission is already
 * granted. Otherwise an explanation dialog handles the request, and onRequestPermissionsResult
 * starts the camera on request code 100. The main handler runs the countdown and is cleared when
 * the view is destroyed.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.zalberio.nfghddfg.databinding.FragmentWatermarkCameraBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAWatermarkPhotoEditActivity
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PermissionExplanationDialog
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 水印相机：CameraX 预览和拍照（可倒计时），或从相册选一张；照片连同时间、日期交给水印编辑页
 */
class WatermarkCameraFragment : BaseFragment<FragmentWatermarkCameraBinding>() {

    val mainHandler = Handler(Looper.getMainLooper())
    var pendingPermissionTypes: List<String>? = null
    var pendingPermissionIndex = 0
    var pendingPermissionMap: Map<String, String>? = null
    /**
     * Stays null until startCamera's provider callback binds the use cases; each rebind replaces
     * it, and takePhoto refuses to shoot while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var timerSeconds = 0

    /**
     * A cancelled pick with a null uri, or a null stream, returns without action. Otherwise the
     * picked content is copied into a new cache file, so the edit screen gets a plain file path.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val input = uri?.let { requireContext().contentResolver.openInputStream(it) } ?: return@registerForActivityResult
        val file = File(requireContext().cacheDir, "watermark_${System.currentTimeMillis()}.jpg")
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        processAndSavePhoto(file)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWatermarkCameraBinding =
        FragmentWatermarkCameraBinding.inflate(inflater, container, false)

    override fun initView() {
        val now = Date()
        // Time and date are fixed when the view is built and never refreshed, so a photo taken
        // minutes later carries the earlier time.
        binding.tvWatermarkTime.text = SimpleDateFormat("HH:mm", Locale.CHINA).format(now)
        binding.tvWatermarkDate.text = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now)
        binding.btnCapture.setOnClickListener { captureWithTimer() }
        binding.btnAlbum.setOnClickListener { pickImage.launch("image/*") }
        binding.btnFlip.setOnClickListener {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
            startCamera()
        }
        binding.btnTimer.setOnClickListener {
            // Each tap cycles 0 -> 3 -> 10 -> 0 seconds, and the label is blank at 0.
            timerSeconds = when (timerSeconds) { 0 -> 3; 3 -> 10; else -> 0 }
            binding.tvTimerSeconds.text = if (timerSeconds == 0) "" else "${timerSeconds}s"
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            val dialog = PermissionExplanationDialog(requireContext(), "CAMERA")
            dialog.setOnPermissionExplanationListener(PermissionsListener(arrayOf(Manifest.permission.CAMERA), dialog, this))
            dialog.show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result counts as denied and shows the toast, as does any denied entry.
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startCamera()
        } else if (requestCode == 100) {
            ToastUtil.show(requireContext(), "未获得相机权限")
        }
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main executor once the provider is ready; the view may be gone
        // by then, hence the binding check.
        future.addListener({
            val b = binding ?: return@addListener
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(b.previewView.surfaceProvider) }
                imageCapture = ImageCapture.Builder().build()
                // Unbinding first lets a lens flip rebind preview and capture to the other camera.
                // Binding to viewLifecycleOwner ties the camera to the view's lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.Builder().requireLensFacing(lensFacing).build(), preview, imageCapture)
            } catch (e: Exception) {
                LogUtils.e("WatermarkCamera", "相机启动失败: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun captureWithTimer() {
        if (timerSeconds == 0) {
            takePhoto()
            return
        }
        binding.tvCountdown.visibility = View.VISIBLE
        // The counter is a mutable int box that starts at timerSeconds. It is handed to
        // CountdownRunnable along with this fragment and takePhoto as the final action.
        mainHandler.post(CountdownRunnable(kotlin.jvm.internal.Ref.IntRef().apply { element = timerSeconds }, this) { takePhoto() })
    }

    private fun takePhoto() {
        // Without a bound capture use case, this only shows a toast.
        val capture = imageCapture ?: return ToastUtil.show(requireContext(), "相机未就绪")
        val file = File(requireContext().cacheDir, "watermark_${System.currentTimeMillis()}.jpg")
        capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(requireContext()), PhotoSaveCallback(file, this))
    }

    fun processAndSavePhoto(photoFile: File) {
        val b = binding ?: return
        startActivity(Intent(requireContext(), WWAWatermarkPhotoEditActivity::class.java)
            .putExtra(WWAWatermarkPhotoEditActivity.EXTRA_PHOTO_PATH, photoFile.absolutePath)
            .putExtra(WWAWatermarkPhotoEditActivity.EXTRA_WATERMARK_TIME, b.tvWatermarkTime.text.toString())
            .putExtra(WWAWatermarkPhotoEditActivity.EXTRA_WATERMARK_DATE, b.tvWatermarkDate.text.toString())
            .putExtra(WWAWatermarkPhotoEditActivity.EXTRA_WATERMARK_ADDRESS, b.tvWatermarkAddress.text.toString()))
    }

    override fun onDestroyView() {
        // Drops any pending countdown steps so none runs after the view is destroyed.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
