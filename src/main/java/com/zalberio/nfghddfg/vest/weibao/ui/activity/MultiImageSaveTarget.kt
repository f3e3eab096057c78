/*
 * Saves one image of a multi-image batch to the gallery when Glide delivers its bitmap, and counts
 * the result on a counter shared by every target in the batch. Success and load failure both
 * advance the counter. Whichever callback brings the counter to totalCount shows the summary toast
 * and re-enables the save button. A failure anywhere in the batch is recorded by putting the
 * shared counter into failedBatches, which decides which summary toast the last callback shows.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import kotlin.jvm.internal.Ref
import java.util.Collections
import java.util.WeakHashMap

class MultiImageSaveTarget(
    private val activity: QWACreationResultActivity,
    private val index: Int,
    private val savedCount: Ref.IntRef,
    private val totalCount: Int,
    private val imageUrl: String
) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The file name uses a 1-based position, so index 0 becomes a name ending in "_1.jpg".
        val success = activity.saveBitmapToGallery(resource, "HyShow_${System.currentTimeMillis()}_${index + 1}.jpg")
        // The failure is recorded before the increment, so a failure in the final image is already
        // in the set when the completion check below runs.
        if (!success) failedBatches.add(savedCount)
        savedCount.element++

        if (savedCount.element == totalCount) {
            // remove both reads and clears the failure mark. For example, with totalCount 3 where
            // image 2 fails, the counter is in the set when image 3 arrives, so the
            // partial-failure toast is shown.
            if (!failedBatches.remove(savedCount)) {
                ToastUtil.show(activity, "已保存${totalCount}张图片到相册")
            } else {
                ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
            }
            activity.enableSaveButton()
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        LogUtils.e("CreationResultActivity", "图片加载失败: $imageUrl")
        failedBatches.add(savedCount)
        savedCount.element++
        if (savedCount.element == totalCount) {
            // This clears the batch's failure mark; a failure that completes the batch always ends
            // with the partial-failure toast.
            failedBatches.remove(savedCount)
            ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
            activity.enableSaveButton()
        }
    }

    companion object {
        // Batches (identified by their shared counter) in which at least one image failed.
        private val failedBatches: MutableSet<Ref.IntRef> =
            Collections.newSetFromMap(WeakHashMap<Ref.IntRef, Boolean>())
    }
}
