/*
 * Handles one Glide bitmap load in a batch save and writes it to the gallery through the activity.
 * All targets in a batch share one counter, bumped on every success or failure. The target that
 * brings it to totalCount shows the summary toast and re-enables the save button. A shared weak
 * map records whether any image in the batch failed.
 */
package com.zalberio.nfghddfg.ui.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

private const val TAG = "CreationResultActivity"

/**
 * 对于多图批量保存，我们需要一个能区分当前目标和总目标数量的 Target。
 * 这个 Target 将协调多个图片加载和保存操作。
 */
class SaveImageTarget(
    private val activity: MFCCreationResultActivity,
    private val index: Int,
    private val savedCount: Ref.IntRef,
    private val totalCount: Int,
    private val imageUrl: String
) : SimpleTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        // The name joins the current time with the 1-based position, e.g. index 0 gives a name
        // ending in _1.jpg.
        val success = activity.saveBitmapToGallery(resource, "HyShow_${System.currentTimeMillis()}_${index + 1}.jpg")
        if (!success) failedTargets[savedCount] = true
        // The counter rises whether or not the write worked, so a failed write still counts toward
        // completion.
        savedCount.element++
        
        if (savedCount.element == totalCount) {
            // Example: with totalCount 3, if the second image failed, its flag stays in the map,
            // so the third target's remove returns true and the partial-failure toast shows even
            // though its own save worked; remove also clears this batch's entry.
            if (failedTargets.remove(savedCount) == null && success) {
                ToastUtil.show(activity, "已保存${totalCount}张图片到相册")
            } else {
                ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
            }
            activity.enableSaveButton()
        }
    }
    
    /**
     * Kept in the companion so all targets of one batch see the same failure flag; weak keys let
     * an entry go once its counter is no longer referenced.
     */
    companion object {
        // Batches that had at least one failed image, keyed by their shared counter.
        private val failedTargets = WeakHashMap<Ref.IntRef, Boolean>()
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        LogUtils.e(TAG, "图片加载失败: $imageUrl")
        // A failed load counts as a finished image and marks the batch, so if it reports last the
        // toast is the partial-failure one.
        failedTargets[savedCount] = true
        savedCount.element++
        
        if (savedCount.element == totalCount) {
            failedTargets.remove(savedCount)
            ToastUtil.show(activity, "保存完成，部分图片可能保存失败")
            activity.enableSaveButton()
        }
    }
}
