package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WatermarkAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

import java.io.File

class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {
    
    companion object {
        /**
         * 启动照片编辑页面
         */
        fun start(
            context: Context,
            photoPath: String,
            watermarkTime: String = "",
            watermarkDate: String = "",
            watermarkAddress: String = "",
            watermarkLocationName: String = "",
            watermarkDetailAddress: String = "",
            watermarkWeather: String = "",
            watermarkLabel: String = ""
        ) {
            // Every extra is a string, and empty defaults mean the receiver gets "" rather than a
            // missing value.
            val intent = Intent(context, WWAWatermarkPhotoEditActivity::class.java).apply {
                putExtra("photo_path", photoPath)
                putExtra("watermark_time", watermarkTime)
                putExtra("watermark_date", watermarkDate)
                putExtra("watermark_address", watermarkAddress)
                putExtra("watermark_location_name", watermarkLocationName)
                putExtra("watermark_detail_address", watermarkDetailAddress)
                putExtra("watermark_weather", watermarkWeather)
                putExtra("watermark_label", watermarkLabel)
            }
            context.startActivity(intent)
        }
    }
    
    private var currentPhotoBitmap: Bitmap? = null
    private var currentWatermarkTemplate: WatermarkAdapter.WatermarkItem? = null
    private var editedPhotoBitmap: Bitmap? = null
    private var watermarkTime = ""
    private var watermarkDate = ""
    private var watermarkAddress = ""
    private var watermarkLocationName = ""
    private var watermarkDetailAddress = ""
    private var watermarkWeather = ""
    
    /**
     * 保存照片到相册
     */
    private fun savePhoto() {
        // Prefers the edited bitmap and falls back to the unedited photo when no edit exists; only
        // when both are null does it stop with a toast.
        val bitmap = editedPhotoBitmap ?: currentPhotoBitmap
        if (bitmap == null) {
            ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "照片数据为空")
            return
        }
        
        try {
            val fileName = "watermark_${System.currentTimeMillis()}.jpg"
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // Places the image under DCIM/WatermarkCamera in shared storage, so it shows in
                // the gallery without writing to a file path directly.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/WatermarkCamera")
            }
            
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            
            if (uri != null) {
                // openOutputStream can return null, in which case the elvis branch shows the
                // failure toast; use closes the stream either way.
                contentResolver.openOutputStream(uri)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                    ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "照片已保存")
                    LogUtils.d("WatermarkPhotoEdit", "照片已保存到相册: $fileName")
                    
                    // 获取当前水印标签，如果有则记录最近使用
                    val currentLabel = currentWatermarkTemplate?.label ?: ""
                    // Only templates with a non-empty label are recorded as recently used; a null
                    // template records nothing.
                    if (currentLabel.isNotEmpty()) {
                        saveWatermarkToRecent(currentLabel)
                    }
                } ?: ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "保存照片失败")
            } else {
                ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "保存照片失败")
            }
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "保存照片失败: ${e.message}")
            e.printStackTrace()
            ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "保存照片失败")
        }
    }
    
    /**
     * 分享照片
     */
    private fun sharePhoto() {
        val bitmap = editedPhotoBitmap ?: currentPhotoBitmap
        if (bitmap == null) {
            ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "照片数据为空")
            return
        }
        
        try {
            // 先保存到临时目录
            val tempFile = File(cacheDir, "share_${System.currentTimeMillis()}.jpg")
            tempFile.outputStream().use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
            }
            
            // 使用 FileProvider 获取 URI
            val uri = FileProvider.getUriForFile(
                this@WWAWatermarkPhotoEditActivity,
                "${packageName}.fileprovider",
                tempFile
            )
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app read access to the content URI for this share only.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            startActivity(Intent.createChooser(shareIntent, "分享照片"))
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "分享照片失败: ${e.message}")
            e.printStackTrace()
            ToastUtil.show(this@WWAWatermarkPhotoEditActivity, "分享照片失败")
        }
    }
    
    private fun selectLocation() {
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 1001 is applied; a cancelled or empty-name result
        // leaves the current location unchanged.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            val locationName = data?.getStringExtra("location_name") ?: ""
            val locationAddress = data?.getStringExtra("location_address") ?: ""
            
            if (locationName.isNotEmpty()) {
                watermarkLocationName = locationName
                // An empty address falls back to the name, so both address fields always end up
                // non-empty.
                watermarkDetailAddress = if (locationAddress.isNotEmpty()) locationAddress else locationName
                watermarkAddress = if (locationAddress.isNotEmpty()) locationAddress else locationName
                // Clearing the template means a save made after this records no recent label until
                // another template is chosen.
                currentWatermarkTemplate = null
                renderPhoto()
                LogUtils.d("WatermarkPhotoEdit", "位置已更新: 名称=$watermarkLocationName, 地址=$watermarkDetailAddress")
            }
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Recycling frees pixel memory; neither bitmap may be drawn or compressed after this
        // point.
        currentPhotoBitmap?.recycle()
        editedPhotoBitmap?.recycle()
    }
    
    override fun initData() {
    }
    
    override fun initListener() {
    }
    
    /**
     * 水印数据类
     */
    private data class WatermarkData(
        val time: String,
        val date: String,
        val locationName: String,
        val detailAddress: String,
        val weather: String
    )
}
