package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import kotlin.jvm.internal.Ref

/**
 * One instance per image; all instances share finishedCount, and the last one to finish (loaded or
 * failed) dismisses the loading dialog and shows the single summary toast.
 */
internal class SaveResultTarget(
    private val index: Int,
    private val fragment: VestEightFragment,
    private val finishedCount: Ref.IntRef,
    private val failedCount: Ref.IntRef,
    private val totalCount: Int,
    private val imageUrl: String
) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // index is 0-based, so the file suffix starts at 1, e.g. index 2 gives "_3.jpg".
        val fileName = "HyShow_${System.currentTimeMillis()}_${index + 1}.jpg"
        if (!fragment.saveBitmapToGallery(resource, fileName)) {
            failedCount.element++
        }
        // The count is raised whether or not saving succeeded, so it counts finished images, not
        // saved ones.
        finishedCount.element++
        if (finishedCount.element == totalCount) {
            LoadingDialogUtils.dismiss()
            // Any image that failed to load or save chooses the partial-failure toast.
            if (failedCount.element == 0) {
                ToastUtil.show(
                    fragment.requireContext(),
                    "已保存${totalCount}张图片到相册"
                )
            } else {
                ToastUtil.show(fragment.requireContext(), "保存完成，部分图片可能保存失败")
            }
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        LogUtils.e("VestEightFragment", "图片加载失败: $imageUrl")
        // Failed loads also count toward totalCount so the dialog is still dismissed.
        finishedCount.element++
        failedCount.element++
        if (finishedCount.element == totalCount) {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(fragment.requireContext(), "保存完成，部分图片可能保存失败")
        }
    }
}
