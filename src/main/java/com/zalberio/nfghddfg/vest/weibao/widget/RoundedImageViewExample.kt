/*
 * Builds RoundedImageView instances in code as usage samples. Each factory creates views from the
 * given context and sets corner radii through setCornerRadiusDp or the four-value setCornerRadius.
 * None of the views is attached to a parent, so the caller must add them to a layout.
 */
package com.zalberio.nfghddfg.vest.weibao.widget

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalberio.nfghddfg.R

/**
 * RoundedImageView 使用示例
 */
class RoundedImageViewExample {
    
    companion object {
        
        /**
         * 创建一个简单的圆角图片视图
         */
        fun createRoundedImageView(context: Context): RoundedImageView {
            // The only factory that also sets layout params, an image resource and a scale type;
            // it requests full width and content height.
            val roundedImageView = RoundedImageView(context)
            
            // 设置布局参数
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            roundedImageView.layoutParams = layoutParams
            
            // 设置圆角半径 (12dp)
            roundedImageView.setCornerRadiusDp(12f)
            
            // 设置图片资源
            roundedImageView.setImageResource(R.drawable.ic_avatar_cute_vest)
            
            // 设置图片缩放类型
            roundedImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            
            return roundedImageView
        }
        
        /**
         * 更新圆角半径
         */
        fun updateCornerRadius(imageView: RoundedImageView, radiusDp: Float) {
            // Passes the dp value straight to setCornerRadiusDp with no checks of its own.
            imageView.setCornerRadiusDp(radiusDp)
        }
        
        /**
         * 创建不同样式的圆角图片视图
         */
        fun createDifferentStyles(context: Context): List<RoundedImageView> {
            // 小圆角
            val smallRadius = RoundedImageView(context).apply {
                setCornerRadiusDp(4f)
            }
            
            // 大圆角
            val largeRadius = RoundedImageView(context).apply {
                setCornerRadiusDp(12f)
            }
            
            // 超大圆角
            val extraLargeRadius = RoundedImageView(context).apply {
                setCornerRadiusDp(20f)
            }
            
            // 只设置顶部圆角
            val topRounded = RoundedImageView(context).apply {
                setCornerRadius(12f, 12f, 0f, 0f) // 顶部圆角
            }
            
            // 只设置底部圆角
            val bottomRounded = RoundedImageView(context).apply {
                setCornerRadius(0f, 0f, 12f, 12f) // 底部圆角
            }
            
            // Order is small, large, extra-large, top-only, then bottom-only. These views have no
            // image and no layout params.
            return listOf(smallRadius, largeRadius, extraLargeRadius, topRounded, bottomRounded)
        }
    }
}
