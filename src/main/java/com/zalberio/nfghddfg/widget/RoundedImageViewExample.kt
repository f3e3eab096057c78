/*
 * Builds RoundedImageView instances in code with set corner radii, and can re-apply a radius to an
 * existing view. All methods sit in the companion object, so callers need no instance and the
 * methods share no state.
 */
package com.zalberio.nfghddfg.widget

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalberio.nfghddfg.R

/**
 * RoundedImageView使用示例
 * 演示如何在代码中使用RoundedImageView实现圆角效果
 */
class RoundedImageViewExample {
    
    companion object {
        /**
         * 创建一个带圆角的ImageView示例
         */
        fun createRoundedImageView(context: Context): RoundedImageView {
            // apply runs the setters on the new view and returns that same view, so the caller
            // gets it fully configured with full parent width and content height.
            return RoundedImageView(context).apply {
                // 设置布局参数
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                
                // 设置圆角半径(单位:dp)
                setCornerRadiusDp(12f)
                
                // 设置图片
                setImageResource(R.drawable.ic_avatar_cute_vest)
                
                // 设置缩放类型
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
        
        /**
         * 动态更新圆角半径示例
         */
        fun updateCornerRadius(imageView: RoundedImageView, radiusDp: Float) {
            // radiusDp is passed straight through with no range check, so zero or negative values
            // reach the view unchanged.
            imageView.setCornerRadiusDp(radiusDp)
        }
        
        /**
         * 创建不同圆角半径的示例
         */
        fun createDifferentStyles(context: Context): List<RoundedImageView> {
            // Returns five views in a fixed order: three even radii of 4, 12 and 20 dp, then two
            // with per-corner values. None of them gets an image, scale type or layout params.
            return listOf(
                // 小圆角
                RoundedImageView(context).apply {
                    setCornerRadiusDp(4f)
                },
                
                // 中圆角
                RoundedImageView(context).apply {
                    setCornerRadiusDp(12f)
                },
                
                // 大圆角
                RoundedImageView(context).apply {
                    setCornerRadiusDp(20f)
                },
                
                // 自定义4个角不同圆角
                RoundedImageView(context).apply {
                    // Uses the four-value setCornerRadius instead of setCornerRadiusDp, so each
                    // corner gets its own value.
                    setCornerRadius(12f, 12f, 0f, 0f) // 只顶部圆角
                },
                
                // 自定义底部圆角
                RoundedImageView(context).apply {
                    // Swaps the zero and 12f pairs of the previous view.
                    setCornerRadius(0f, 0f, 12f, 12f) // 只底部圆角
                }
            )
        }
    }
}
