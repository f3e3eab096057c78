/*
 * Glide target that saves one loaded bitmap to the gallery as part of a batch whose targets share
 * one savedCount and one totalCount. Each success or failure raises the shared counter. Whichever
 * target brings it to totalCount dismisses the loading dialog and shows the summary toast.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

class SaveResultTarget(
    private val index: Int,
    private val activity: WWAVestEightActivity,
    private val savedCount: Ref.IntRef,
    private val totalCount: Int,
    private val imageUrl: String
) : SimpleTarget<Bitmap>() {

    /**
     * IntRef has no equals override, so entries are keyed by counter identity and drop out once a
     * batch's counter is unreachable.
     */
    companion object {
        // Failures per batch, keyed by the batch's shared savedCount.
        private val failedCounts = WeakHashMap<Ref.IntRef, Int>()
    }
    
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // index + 1 gives a 1-based suffix, so index 0 becomes HyShow_<millis>_1.jpg.
        val filename = "HyShow_${System.currentTimeMillis()}_${index + 1}.jpg"
        val success = activity.saveBitmapToGallery(resource, filename)
        if (!success) failedCounts[savedCount] = (failedCounts[savedCount] ?: 0) + 1
        savedCount.element++
        
        // 如果所有图片都保存完成，显示提示并关闭加载弹窗
        if (savedCount.element == totalCount) {
            LoadingDialogUtils.dismiss()
            // remove returns null only when no failure was recorded, so this one call both picks
            // the message and clears the batch entry.
            val message = if (failedCounts.remove(savedCount) == null) {
                "已保存${totalCount}张图片到相册"
            } else {
                "保存完成，部分图片可能保存失败"
            }
            ToastUtil.show(activity, message)
        }
    }
    
    override fun onLoadFailed(errorDrawable: Drawable?) {
        LogUtils.e(activity.TAG, "图片加载失败: ${imageUrl}")
        failedCounts[savedCount] = (failedCounts[savedCount] ?: 0) + 1
        savedCount.element++
        
        // 如果所有图片都处理完成，关闭加载弹窗
        if (savedCount.element == totalCount) {
            LoadingDialogUtils.dismiss()
            failedCounts.remove(savedCount)
            ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
        }
    }
}
