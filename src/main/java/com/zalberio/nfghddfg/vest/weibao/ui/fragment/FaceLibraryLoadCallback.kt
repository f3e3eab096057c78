/*
 * Handles the face-library list response by finding the entry whose url equals the imageUrl this
 * callback was built with. It saves a mapping from the local image's MD5 to that face ID, then
 * passes module, face ID and URL to the fragment to start creation. Every path dismisses the
 * loading dialog. An empty list, no match or a request error ends in a toast instead of
 * navigation.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil

/**
 * VestEightFragment 人脸库加载回调
 *
 * 用于加载人脸库并进行人脸匹配，然后开始制作
 *
 * @property imagePath 图片路径
 * @property fragment VestEightFragment实例，用于调用相关方法
 * @property module 当前选中的模板模块对象
 * @property imageUrl 图片的网络URL
 */
class FaceLibraryLoadCallback(
    private val imagePath: String,
    private val fragment: VestEightFragment,
    private val module: SzkjModuleRespAPPVO,
    private val imageUrl: String
) : BaseRepository.OnResponseListener<List<SzkjUserImgRespAPPVO>> {

    /**
     * 获取人脸库列表成功回调
     */
    override fun onSuccess(data: List<SzkjUserImgRespAPPVO>?) {
        LogUtils.d("VestEightFragment", "获取人脸库列表成功，共${data?.size ?: 0}张人脸")

        // A null or empty list can hold no match, so it stops here. requireContext throws if the
        // fragment is no longer attached.
        if (data.isNullOrEmpty()) {
            LogUtils.w("VestEightFragment", "人脸库列表为空")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(fragment.requireContext(), "人脸库列表为空，请重试")
            return
        }

        // 通过URL匹配人脸
        val matchedFace = data.find { it.url == imageUrl }

        // find returns the first entry with an equal url, so when URLs repeat the earliest entry
        // wins. An entry that matches but has a null id goes to the else branch, like no match.
        if (matchedFace?.id != null) {
            val faceId = matchedFace.id!!
            LogUtils.d("VestEightFragment", "找到匹配的人脸，ID: $faceId, URL: ${matchedFace.url}")

            // 保存MD5和人脸ID的映射关系
            if (imagePath.isNotEmpty()) {
                // Caching is skipped for an empty path or when calculateMD5 returns null, and
                // navigation below happens either way.
                val md5 = FaceIdCacheManager.calculateMD5(imagePath)
                if (md5 != null && matchedFace.id != null) {
                    FaceIdCacheManager.saveFaceIdMapping(fragment.requireActivity(), md5, matchedFace.id!!)
                    LogUtils.d("VestEightFragment", "已保存MD5和人脸ID映射: MD5=$md5, FaceID=${matchedFace.id}")
                }
            }

            // 使用上传时得到的URL开始制作
            LoadingDialogUtils.dismiss()
            fragment.navigateToCreationProgressWithFace(module, faceId, imageUrl)
        } else {
            // 未找到匹配的人脸或人脸ID为空，提示重试
            LogUtils.w("VestEightFragment", "未找到匹配的人脸，使用URL开始制作")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(fragment.requireContext(), "未找到人脸信息，请重试")
        }
    }

    /**
     * 获取人脸库列表失败回调
     */
    override fun onError(code: Int, errorMsg: String) {
        LogUtils.e("VestEightFragment", "获取人脸库列表失败: $errorMsg")
        LoadingDialogUtils.dismiss()
        ToastUtil.show(fragment.requireContext(), "获取人脸信息失败: $errorMsg")
    }
}
