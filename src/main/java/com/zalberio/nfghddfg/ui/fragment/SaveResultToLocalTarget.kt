package com.zalberio.nfghddfg.ui.fragment

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

/**
 * One target per image. All targets share finishedCount, which counts finished images whether or not
 * they saved, so whichever callback finishes last dismisses the dialog and shows the toast.
 */
class SaveResultToLocalTarget(
    private val index: Int,
    private val fragment: BMWVestEightFragment,
    private val finishedCount: Ref.IntRef,
    private val totalCount: Int,
    private val imageUrl: String,
) : SimpleTarget<Bitmap>() {
    private companion object {
        private val failedBatches = WeakHashMap<Ref.IntRef, Boolean>()
    }

    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        // index is zero-based but the suffix is one-based, so index 0 gives _1.jpg.
        val fileName = "HyShow_${System.currentTimeMillis()}_${index + 1}.jpg"
        val success = fragment.saveBitmapToGallery(resource, fileName)
        if (!success) failedBatches[finishedCount] = true
        finishedCount.element++
        if (finishedCount.element == totalCount) {
            val anyFailed = failedBatches.remove(finishedCount) == true
            LoadingDialogUtils.dismiss()
            // Every image in the batch must have saved for the full-success message to appear.
            if (finishedCount.element == totalCount && success && !anyFailed) {
                ToastUtil.show(fragment.requireContext(), "已保存${totalCount}张图片到相册")
            } else {
                ToastUtil.show(fragment.requireContext(), "保存完成，部分图片可能保存失败")
            }
        }
    }

    /**
     * A failed load still counts as finished, so the dialog still closes when images fail.
     */
    override fun onLoadFailed(errorDrawable: Drawable?) {
        LogUtils.e("VestEightFragment", "图片加载失败: $imageUrl")
        failedBatches[finishedCount] = true
        finishedCount.element++
        if (finishedCount.element == totalCount) {
            failedBatches.remove(finishedCount)
            LoadingDialogUtils.dismiss()
            ToastUtil.show(fragment.requireContext(), "保存完成，部分图片可能保存失败")
        }
    }

}
