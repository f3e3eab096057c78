package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.LayoutInflater
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.WatermarkAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shows a photo from a file path with the selected watermark template drawn in its lower-left
 * corner.
 */
class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    // 当前照片位图
    private var currentPhotoBitmap: Bitmap? = null
    
    // 编辑后的照片位图
    private var editedPhotoBitmap: Bitmap? = null
    
    // 当前选中的水印模板
    private var currentWatermarkTemplate: WatermarkAdapter.WatermarkItem? = null
    
    // 原始照片路径
    private var originalPhotoPath: String = ""
    
    // 水印内容数据
    private var watermarkTime: String = ""
    private var watermarkDate: String = ""
    private var watermarkAddress: String = ""
    private var watermarkLocationName: String = ""
    private var watermarkDetailAddress: String = ""
    private var watermarkWeather: String = ""
    
    /**
     * 加载照片
     */
    private fun loadPhoto() {
        if (originalPhotoPath.isEmpty()) {
            ToastUtil.show(this, "照片路径为空")
            finish()
            return
        }
        
        try {
            val photoFile = File(originalPhotoPath)
            if (!photoFile.exists()) {
                ToastUtil.show(this, "照片文件不存在")
                finish()
                return
            }
            
            // 加载Bitmap
            currentPhotoBitmap = BitmapFactory.decodeFile(originalPhotoPath)
            
            // 处理照片方向
            val exif = ExifInterface(originalPhotoPath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // decodeFile returns null for an unreadable image, so the !! throws here, and the
            // catch below ends the screen.
            currentPhotoBitmap = rotateBitmap(currentPhotoBitmap!!, orientation)
            
            renderPhoto()
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "加载照片失败: ${e.message}")
            e.printStackTrace()
            ToastUtil.show(this, "加载照片失败")
            finish()
        }
    }
    
    /**
     * 根据方向旋转图片
     */
    private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            // Only flips and quarter turns are handled; transpose, transverse and unknown values
            // return the bitmap unchanged.
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f) // 垂直翻转
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        
        return try {
            // createBitmap can hand back the same instance when nothing changes, so the source is
            // recycled only when a new bitmap came out.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            rotatedBitmap
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "旋转图片失败: ${e.message}")
            // On failure the photo is kept unrotated rather than lost.
            bitmap
        }
    }
    
    /**
     * 渲染照片（应用水印）
     */
    private fun renderPhoto() {
        val bitmap = currentPhotoBitmap ?: return
        editedPhotoBitmap = addWatermark(bitmap)
        binding.ivPhoto.setImageBitmap(editedPhotoBitmap)
    }
    
    /**
     * 添加水印
     */
    private fun addWatermark(originalBitmap: Bitmap): Bitmap {
        // 创建新的Bitmap
        val watermarkedBitmap = originalBitmap.copy(originalBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(watermarkedBitmap)
        
        // The copy is made before the template checks, so the caller always gets a new mutable
        // bitmap, even with no watermark.
        val template = currentWatermarkTemplate ?: return watermarkedBitmap
        
        // 加载水印布局
        val layoutRes = watermarkLayoutMap[template.label] ?: return watermarkedBitmap
        
        try {
            val watermarkView = LayoutInflater.from(this).inflate(layoutRes, null)
            
            val watermarkData = getWatermarkData()
            
            fillWatermarkData(watermarkView, template.label, watermarkData)
            
            // 测量水印View
            watermarkView.measure(
                View.MeasureSpec.makeMeasureSpec(originalBitmap.width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(originalBitmap.height, View.MeasureSpec.AT_MOST)
            )
            // Without a layout pass the view has no bounds and draw() paints nothing.
            watermarkView.layout(0, 0, watermarkView.measuredWidth, watermarkView.measuredHeight)
            
            // 转换为Bitmap
            val watermarkBitmap = viewToBitmap(watermarkView) ?: return watermarkedBitmap
            
            // 计算左下角位置
            val padding = (originalBitmap.width * 0.02f).toInt()
            // Insets are 2% of each side. For a 4000x3000 photo with a 200 px tall watermark, left
            // = 80 and top = 3000 - 60 - 200 = 2740.
            val verticalPadding = (originalBitmap.height * 0.02f).toInt()
            val left = padding
            val top = originalBitmap.height - verticalPadding - watermarkBitmap.height
            
            // 绘制水印
            canvas.drawBitmap(watermarkBitmap, left.toFloat(), top.toFloat(), null)
            // The pixels are already copied onto the photo, so the temporary bitmap can be freed
            // at once.
            watermarkBitmap.recycle()
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "添加水印失败: ${e.message}")
            e.printStackTrace()
        }
        
        return watermarkedBitmap
    }
    
    /**
     * 将View转换为Bitmap
     */
    private fun viewToBitmap(view: View): Bitmap? {
        return try {
            val width = view.measuredWidth
            val height = view.measuredHeight
            
            // An empty or unmeasured layout gives zero size, and createBitmap throws for zero
            // dimensions.
            if (width <= 0 || height <= 0) {
                LogUtils.e("WatermarkPhotoEdit", "View 尺寸无效: width=$width, height=$height")
                return null
            }
            
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            bitmap
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "View 转 Bitmap 失败: ${e.message}")
            e.printStackTrace()
            null
        }
    }
    
    /**
     * 获取水印数据（用于填充水印）
     */
    private fun getWatermarkData(): WatermarkData {
        // Empty time and date fall back to now, location name and detail fall back to the address,
        // and weather falls back to a fixed text.
        return WatermarkData(
            watermarkTime.ifEmpty { getCurrentTime() },
            watermarkDate.ifEmpty { getCurrentDate() },
            watermarkLocationName.ifEmpty { watermarkAddress },
            watermarkDetailAddress.ifEmpty { watermarkAddress },
            watermarkWeather.ifEmpty { "晴 19°C" }
        )
    }
    
    /**
     * 获取当前时间
     */
    private fun getCurrentTime(): String {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        return format.format(Date())
    }
    
    /**
     * 获取当前日期
     */
    private fun getCurrentDate(): String {
        // The weekday name and digits follow the device locale, and two spaces separate the date
        // from the weekday.
        val format = SimpleDateFormat("yyyy/MM/dd  EEEE", Locale.getDefault())
        return format.format(Date())
    }
    
}
