/*
 * Handles the reply to a face-library list request by finding the entry whose url exactly equals
 * imageUrl. On a match it stores the MD5 of the local image file against that entry's id and has
 * the fragment start creation with that id. Every outcome closes the loading dialog once: a match,
 * an empty list, no match or an error. Only a match moves on; the other outcomes end with a toast
 * and the user has to retry.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil

/**
 * 人脸库查找回调类
 * 用于根据URL匹配人脸库中的人脸ID
 */
class FaceLibraryLookupListener(
    private val imagePath: String,
    private val fragment: BMWVestEightFragment,
    private val module: SzkjModuleRespAPPVO,
    private val imageUrl: String
) : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {
    
    override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
        LogUtils.d("VestEightFragment", "获取人脸库列表成功，共${data?.size ?: 0}张人脸")
        
        // A null list is handled the same way as an empty one: toast and return without any
        // lookup.
        if (data.isNullOrEmpty()) {
            LogUtils.w("VestEightFragment", "人脸库列表为空")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(fragment.requireContext(), "人脸库列表为空，请重试")
            return
        }
        
        // 根据URL匹配找到对应的人脸ID
        val matchedFace = data.find { it.url == imageUrl }
        // find returns the first entry with an equal url, so of duplicates only the first is used;
        // a matching entry whose id is null goes to the else branch, the same as no match.
        if (matchedFace != null && matchedFace.id != null) {
            val faceId = matchedFace.id
            val faceUrl = matchedFace.url
            LogUtils.d("VestEightFragment", "找到匹配的人脸，ID: $faceId, URL: $faceUrl")
            
            // 保存MD5和人脸ID的映射
            if (imagePath.isNotEmpty()) {
                // The cache key is the MD5 of the file at imagePath, not the URL. If the path is
                // empty or the MD5 is null, nothing is cached, but navigation still happens.
                val imageMd5 = FaceIdCacheManager.calculateMD5(imagePath)
                if (imageMd5 != null && matchedFace.id != null) {
                    FaceIdCacheManager.saveFaceIdMapping(
                        fragment.requireActivity(),
                        imageMd5,
                        matchedFace.id!!
                    )
                    LogUtils.d("VestEightFragment", "已保存MD5和人脸ID映射: MD5=$imageMd5, FaceID=${matchedFace.id}")
                }
            }
            
            // 关闭进度提示
            LoadingDialogUtils.dismiss()
            
            // 跳转到创作进度
            fragment.navigateToCreationProgressWithFace(module, matchedFace.id!!, imageUrl)
        } else {
            LogUtils.w("VestEightFragment", "未找到匹配的人脸，使用URL开始制作")
            // 未找到匹配的人脸，提示重试
            LoadingDialogUtils.dismiss()
            // This branch ends the flow with no retry.
            ToastUtil.show(fragment.requireContext(), "未找到人脸信息，请重试")
        }
    }
    
    /**
     * code is not used; the raw errorMsg is added to the user-facing toast.
     */
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("VestEightFragment", "获取人脸库列表失败: $errorMsg")
        LoadingDialogUtils.dismiss()
        ToastUtil.show(fragment.requireContext(), "获取人脸信息失败: $errorMsg")
    }
}
