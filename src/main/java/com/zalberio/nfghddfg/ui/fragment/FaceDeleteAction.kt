/*
 * Runs after a face is deleted. It logs and tracks the event, removes the face from the fragment's
 * local list, and leaves delete mode. It then redraws the gallery and asks for a fresh list.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.UmengEventTracker

internal class FaceDeleteAction(
    private val faceId: Long?,
    private val fragment: BMWMineFragment
) : () -> Unit {
    override fun invoke() {
        LogUtils.d("MineFragment", "删除人脸成功: $faceId")
        UmengEventTracker.trackProcessClick(fragment.requireContext(), "face_del")
        val newList = fragment.faceList.toMutableList()
        // A null faceId matches only an entry whose id is also null; with no match, the list stays
        // unchanged.
        val index = newList.indexOfFirst { it.id == faceId }
        if (index != -1) {
            newList.removeAt(index)
            fragment.faceList = newList
            LogUtils.d("MineFragment", "从本地列表中移除人脸，剩余数量: ${fragment.faceList.size}")
        }
        // Needs a non-null binding at this point; delete mode is left whether or not an entry was
        // removed.
        fragment.binding!!.faceGallery.setDeleteMode(false)
        LogUtils.d("MineFragment", "删除成功后退出删除模式")
        fragment.updateFaceGallery()
        fragment.refreshFaceList()
    }
}
