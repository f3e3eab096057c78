package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.zalberio.nfghddfg.databinding.ActivityWatermarkPhotoEditBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class WWAWatermarkPhotoEditActivity : BaseActivity<ActivityWatermarkPhotoEditBinding>() {

    /**
     * Builds a single "city+district" label from a free-form address; empty input or nothing
     * recognizable yields the fixed default. Example: "深圳市南山区粤海街道" gives "深圳市南山区".
     */
    private fun formatLocationForLocationCheck23(address: String): String {
        if (address.isEmpty()) return "深圳市南山区"
        
        // 城市匹配
        val cityRegex = Regex("([^市•·,，]+市)")
        // The match runs from the start of the text up to the first 市, so a leading province stays
        // in the city, e.g. "广东省深圳市".
        var city = cityRegex.find(address)?.groupValues?.get(1) ?: ""
        
        var district = ""
        if (city.isNotEmpty()) {
            // The city is escaped so it is matched literally, and the district must directly
            // follow it in the address.
            val districtInCityRegex = Regex(Regex.escape(city) + "([^区•·,，]+区)")
            district = districtInCityRegex.find(address)?.groupValues?.get(1) ?: ""
        }
        if (district.isEmpty()) {
            // Excluding 市 and 区 keeps this fallback from spanning across a city or a second
            // district.
            val anyDistrictRegex = Regex("([^市区•·,，]+区)")
            val dMatch = anyDistrictRegex.find(address)?.groupValues?.get(1)
            if (dMatch != null) {
                district = if (city.isNotEmpty() && dMatch.contains(city)) dMatch.replace(city, "") else dMatch
            }
        }

        // 解析•结构
        if (address.contains("•") || address.contains("·")) {
            // When both separators occur, "•" wins and "·" stays inside the parts.
            val parts = address.split(if (address.contains("•")) "•" else "·")
                .map { it.trim() }.filter { it.isNotEmpty() }
            // The split parts only fill fields the regexes left empty, and only parts[0] and
            // parts[1] are read.
            if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                city = parts[0]
            }
            if (district.isEmpty() && parts.size >= 2) {
                val d = parts[1]
                val cleanD = if (city.isNotEmpty() && d.contains(city)) d.replace(city, "") else d
                if (cleanD.endsWith("区")) {
                    district = cleanD
                }
            }
        }
        
        // 解析,结构
        if (address.contains(",") || address.contains("，")) {
            // An ASCII comma takes precedence over the full-width one when both are present.
            val parts = address.split(if (address.contains(",")) "," else "，")
                .map { it.trim() }.filter { it.isNotEmpty() }
            for ((idx, part) in parts.withIndex()) {
                when (idx) {
                    0 -> if (part.endsWith("市") && city.isEmpty()) city = part
                    1 -> if (part.endsWith("区") && district.isEmpty()) {
                        district = if (city.isNotEmpty() && part.contains(city)) part.replace(city, "") else part
                    }
                }
            }
        }

        // 最终组合
        return when {
            city.isNotEmpty() && district.isNotEmpty() -> {
                // The city is stripped again so a district that repeats the city text is not
                // printed twice.
                val finalDistrict = if (district.contains(city)) district.replace(city, "") else district
                city + finalDistrict
            }
            city.isNotEmpty() -> city
            district.isNotEmpty() -> district
            else -> "深圳市南山区"
        }
    }
    
    // 饭记专用：格式化地址显示
    private fun formatLocationForFoodDiary36(address: String): String {
        // Same parsing as the location-check variant; only the default and the joined output use
        // "•".
        if (address.isEmpty()) return "深圳市•南山区"
        
        // 城市匹配
        val cityRegex = Regex("([^市•·,，]+市)")
        var city = cityRegex.find(address)?.groupValues?.get(1) ?: ""
        
        var district = ""
        if (city.isNotEmpty()) {
            val districtInCityRegex = Regex(Regex.escape(city) + "([^区•·,，]+区)")
            district = districtInCityRegex.find(address)?.groupValues?.get(1) ?: ""
        }
        if (district.isEmpty()) {
            val anyDistrictRegex = Regex("([^市区•·,，]+区)")
            val dMatch = anyDistrictRegex.find(address)?.groupValues?.get(1)
            if (dMatch != null) {
                district = if (city.isNotEmpty() && dMatch.contains(city)) dMatch.replace(city, "") else dMatch
            }
        }

        // 解析•结构
        if (address.contains("•") || address.contains("·")) {
            val parts = address.split(if (address.contains("•")) "•" else "·")
                .map { it.trim() }.filter { it.isNotEmpty() }
            if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                city = parts[0]
            }
            if (district.isEmpty() && parts.size >= 2) {
                val d = parts[1]
                val cleanD = if (city.isNotEmpty() && d.contains(city)) d.replace(city, "") else d
                if (cleanD.endsWith("区")) {
                    district = cleanD
                }
            }
        }
        
        // 解析,结构
        if (address.contains(",") || address.contains("，")) {
            val parts = address.split(if (address.contains(",")) "," else "，")
                .map { it.trim() }.filter { it.isNotEmpty() }
            for ((idx, part) in parts.withIndex()) {
                when (idx) {
                    0 -> if (part.endsWith("市") && city.isEmpty()) city = part
                    1 -> if (part.endsWith("区") && district.isEmpty()) {
                        district = if (city.isNotEmpty() && part.contains(city)) part.replace(city, "") else part
                    }
                }
            }
        }

        // 最终组合
        return when {
            city.isNotEmpty() && district.isNotEmpty() -> {
                val finalDistrict = if (district.contains(city)) district.replace(city, "") else district
                // Example: "深圳市" and "南山区" become "深圳市•南山区". A lone city or district is returned
                // without a separator.
                city + "•" + finalDistrict  // 饭记使用不同的分隔符
            }
            city.isNotEmpty() -> city
            district.isNotEmpty() -> district
            else -> "深圳市•南山区"
        }
    }
    
    // 简短地址：市 + 区 + 街道/镇/乡，超过12个字符时截断
    private fun formatLocationForShortDisplay(address: String): String {
        if (address.isEmpty()) return "未知位置"
        try {
            // 城市匹配
            var city = Regex("([^市•·,，]+市)").find(address)?.groupValues?.get(1) ?: ""
            
            var district = if (city.isNotEmpty()) {
                Regex(Regex.escape(city) + "([^区•·,，]+区)").find(address)?.groupValues?.get(1) ?: ""
            } else {
                ""
            }
            if (district.isEmpty()) {
                val dMatch = Regex("([^市区•·,，]+区)").find(address)?.groupValues?.get(1)
                if (dMatch != null) {
                    district = if (city.isNotEmpty() && dMatch.contains(city)) dMatch.replace(city, "") else dMatch
                }
            }

            // 街道/镇/乡匹配
            var street = ""
            // 区 is not excluded here, so the match can include the district; the city and district
            // are stripped from it below.
            val sMatch = Regex("([^市•·,，]+(?:街道|镇|乡))").find(address)?.groupValues?.get(1)
            if (sMatch != null) {
                val withoutCity = if (city.isNotEmpty() && sMatch.contains(city)) sMatch.replace(city, "") else sMatch
                street = (if (district.isNotEmpty() && withoutCity.contains(district)) withoutCity.replace(district, "") else withoutCity).trim()
            }

            // 解析•结构
            if (address.contains("•") || address.contains("·")) {
                val parts = address.split(if (address.contains("•")) "•" else "·")
                    .map { it.trim() }.filter { it.isNotEmpty() }
                if (city.isEmpty() && parts.isNotEmpty() && parts[0].endsWith("市")) {
                    city = parts[0]
                }
                if (district.isEmpty() && parts.size >= 2) {
                    var d = parts[1]
                    if (city.isNotEmpty() && d.contains(city)) {
                        d = d.replace(city, "")
                    }
                    if (d.endsWith("区")) {
                        district = d
                    }
                }
                // The third bullet part only counts if it contains 街道, 镇 or 乡.
                if (street.isEmpty() && parts.size >= 3) {
                    val s = parts[2]
                    var cleanS = if (city.isNotEmpty() && s.contains(city)) s.replace(city, "") else s
                    if (district.isNotEmpty() && cleanS.contains(district)) {
                        cleanS = cleanS.replace(district, "")
                    }
                    if (cleanS.contains("街道") || cleanS.contains("镇") || cleanS.contains("乡")) {
                        street = cleanS.trim()
                    }
                }
            }

            // 最终组合
            val builder = StringBuilder()
            if (city.isNotEmpty()) {
                builder.append(city)
            }
            if (district.isNotEmpty()) {
                builder.append(if (district.contains(city)) district.replace(city, "") else district)
            }
            if (street.isNotEmpty()) {
                val withoutCity = if (city.isNotEmpty() && street.contains(city)) street.replace(city, "") else street
                builder.append((if (district.isNotEmpty() && withoutCity.contains(district)) withoutCity.replace(district, "") else withoutCity).trim())
            }
            val formatted = builder.toString()
            // When nothing is recognized, the raw address is cut instead. Example: a 15-character
            // address becomes its first 12 characters plus "...".
            if (formatted.isEmpty()) {
                val head = address.take(12)
                return if (address.length > 12) "$head..." else head
            }
            // The limit applies to the combined text, so a long city and district can cut the
            // street off completely.
            return if (formatted.length > 12) formatted.take(12) + "..." else formatted
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "格式化地址失败: ${e.message}")
            return if (address.length > 12) address.take(12) + "..." else address
        }
    }
    
    /**
     * 绘制图片水印
     */
    private fun drawImageWatermark(canvas: Canvas, bitmap: Bitmap, imageResId: Int) {
        try {
            val watermarkBitmap = BitmapFactory.decodeResource(resources, imageResId)
            // An undecodable resource draws no watermark and throws nothing.
            if (watermarkBitmap == null) {
                return
            }
            
            // 计算图片水印的尺寸（占图片宽度的90%）
            val targetWidth = (bitmap.width * 0.9f).toInt()
            // Keeps the watermark's aspect ratio. Example: a 400x100 watermark on a 1000-px-wide
            // photo is scaled to 900x225.
            val targetHeight = ((watermarkBitmap.height * targetWidth).toFloat() / watermarkBitmap.width).toInt()
            
            // 缩放图片水印
            val scaledWatermark = Bitmap.createScaledBitmap(watermarkBitmap, targetWidth, targetHeight, true)
            
            // 计算水印位置（左下角，距离左边和底部各5%）
            val x = bitmap.width * 0.05f
            val marginY = bitmap.height * 0.05f
            // y is the top edge, so the watermark's bottom sits 5% of the photo height above the
            // bottom.
            val y = bitmap.height - marginY - scaledWatermark.height
            
            // 绘制图片水印
            canvas.drawBitmap(scaledWatermark, x, y, null)
            
            // 清理资源
            if (scaledWatermark != watermarkBitmap) {
                scaledWatermark.recycle()
            }
            watermarkBitmap.recycle()
            
            LogUtils.d("WatermarkPhotoEdit", "绘制图片水印成功: $imageResId")
            
        } catch (e: Exception) {
            LogUtils.e("WatermarkPhotoEdit", "绘制图片水印失败: ${e.message}")
            e.printStackTrace()
        }
    }
    
    /**
     * 绘制经典样式
     */
    private fun drawClassicStyle(canvas: Canvas, bitmap: Bitmap, locationName: String, detailAddress: String) {
        val startX = bitmap.height * 0.05f
        val endY = bitmap.height - bitmap.height * 0.05f
        
        val paint1 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = bitmap.height * 0.045f
            typeface = Typeface.DEFAULT_BOLD
        }
        val paint2 = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = bitmap.height * 0.028f
            typeface = Typeface.DEFAULT
        }
        
        // The name's baseline sits 1.3 of its own text size above the detail line. Example: for
        // height 1000, endY is 950 and the text size is 45, so the name is drawn at 891.5.
        canvas.drawText(locationName, startX, endY - paint1.textSize * 1.3f, paint1)
        canvas.drawText(detailAddress, startX, endY, paint2)
    }

}
