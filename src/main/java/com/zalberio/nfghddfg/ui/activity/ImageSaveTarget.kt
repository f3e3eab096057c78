package com.zalberio.nfghddfg.ui.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import kotlin.jvm.internal.Ref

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

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // 生成文件名
        val fileName = "HyShow_${System.currentTimeMillis()}_${index + 1}.jpg"

        // 保存到相册
        val success = activity.saveBitmapToGallery(resource, fileName)

        // savedCount is shared by every target in one batch, so whichever target finishes last
        // closes the dialog.
        savedCount.element++

        // 所有图片保存完成
        if (savedCount.element == totalCount) {
            LoadingDialogUtils.dismiss()
            // Only this last image's result decides whether the full-success message is shown.
            if (savedCount.element == totalCount && success) {
                ToastUtil.show(activity, "已保存${savedCount.element}张图片到相册")
            } else {
                ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
            }
        }
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        LogUtils.e(activity.TAG, "图片加载失败: $imageUrl")
        // A failed load still counts toward totalCount, so the batch can finish and the dialog
        // close.
        savedCount.element++

        // 所有图片处理完成
        if (savedCount.element == totalCount) {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
        }
    }
}
