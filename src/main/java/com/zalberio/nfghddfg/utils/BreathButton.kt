package com.zalberio.nfghddfg.utils

import android.view.View
import android.view.animation.AnimationUtils
import com.zalberio.nfghddfg.R

/**
 * 按钮呼吸动画工具类
 */
object BreathButton {

    /**
     * 开始呼吸动画
     * @param view 要添加呼吸效果的View
     */
    fun start(view: View) {
        // 如果已经存在动画，不重复添加
        if (view.animation != null) return

        // 加载动画资源
        val anim = AnimationUtils.loadAnimation(view.context, R.anim.breath_button)

        // 启动动画
        view.startAnimation(anim)
    }

    /**
     * 停止呼吸动画
     * @param view 要停止呼吸效果的View
     */
    fun stop(view: View) {
        // clearAnimation() leaves view.animation null, so start() can run again afterwards.
        view.clearAnimation()
    }
}
