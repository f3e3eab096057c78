/*
 * Runs after a face delete succeeds. It logs and reports a face_del event, then copies faceList,
 * removes the first face with a matching id and reassigns it to the fragment. Last, it turns off
 * gallery delete mode, redraws the gallery from the edited list, and calls refreshFaceList.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker

/**
 * 人脸删除成功后的回调
 * 
 * 上报事件、从本地列表移除人脸、退出删除模式并刷新列表
 */
internal class FaceDeleteCallback(
    private val faceId: Long?,
    private val fragment: QQMineFragment
) : () -> Unit {
    override fun invoke() {
        // 人脸删除成功后的回调
        LogUtils.d("MineFragment", "删除人脸成功: $faceId")
        // 上传删除人脸事件
        UmengEventTracker.trackProcessClick(fragment.requireContext(), "face_del")
        
        // 从本地列表中移除人脸
        val currentList = fragment.faceList.toMutableList()
        // If faceId is null, only an entry whose id is also null can match, and only the first
        // match is removed.
        val index = currentList.indexOfFirst { it.id == faceId }
        // With no match, the list is left as it was, but delete mode is still turned off and both
        // refreshes still run.
        if (index != -1) {
            currentList.removeAt(index)
            fragment.faceList = currentList
            LogUtils.d("MineFragment", "从本地列表中移除人脸，剩余数量: ${fragment.faceList.size}")
        }
        
        // 退出删除模式
        fragment.binding!!.faceGallery.setDeleteMode(false)
        LogUtils.d("MineFragment", "删除成功后退出删除模式")
        // 更新画廊
        fragment.updateFaceGallery()
        // 刷新人脸列表
        fragment.refreshFaceList()
    }
}
