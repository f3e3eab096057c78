/*
 * A Glide target for one image in a batch that is saved to the gallery. Every target in the batch
 * shares one counter object, and each load result, success or failure, bumps it once. The callback
 * that brings the counter to totalCount closes the loading dialog and shows the summary toast.
 * Failures are tallied per batch in a static map keyed by the shared counter, and that entry is
 * removed when the batch completes.
 */
package com.zalberio.nfghddfg.ui.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import kotlin.jvm.internal.Ref
import java.util.WeakHashMap

/**
 * 图片保存目标类
 */
class ImageSaveTarget(
    private val index: Int,
    private val activity: VestEightActivity,
    private val savedCount: Ref.IntRef,
    private val totalCount: Int,
    private val imageUrl: String
) : SimpleTarget<Bitmap>() {

    /**
     * Weak keys let a batch's entry drop away once its counter is no longer referenced.
     */
    companion object {
        // 每批次（以共享的 savedCount 区分）失败的图片数量
        private val failedCounts = WeakHashMap<Ref.IntRef, Int>()
    }

    /**
     * The file name joins the current time with the 1-based position, so index 0 gives the suffix
     * _1.jpg.
     */
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // 生成文件名
        val fileName = "HyShow_${System.currentTimeMillis()}_${index + 1}.jpg"

        // 保存到相册
        val success = activity.saveBitmapToGallery(resource, fileName)

        savedCount.element++

        if (!success) {
            failedCounts[savedCount] = (failedCounts[savedCount] ?: 0) + 1
        }

        // 所有图片保存完成
        if (savedCount.element == totalCount) {
            LoadingDialogUtils.dismiss()
            // The full-success message is shown only when no image in the batch failed.
            val failedCount = failedCounts.remove(savedCount) ?: 0
            if (savedCount.element == totalCount && failedCount == 0) {
                ToastUtil.show(activity, "已保存${savedCount.element}张图片到相册")
            } else {
                ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
            }
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        LogUtils.e(activity.TAG, "图片加载失败: $imageUrl")
        savedCount.element++
        failedCounts[savedCount] = (failedCounts[savedCount] ?: 0) + 1

        // 所有图片处理完成
        if (savedCount.element == totalCount) {
            // This callback is itself a failure, so finishing here always shows the
            // partial-failure toast.
            failedCounts.remove(savedCount)
            LoadingDialogUtils.dismiss()
            ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
        }
    }
}
