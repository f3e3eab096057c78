package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.View
import com.zalberio.nfghddfg.databinding.ActivityTemplateDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

class TemplateDetailActivity : BaseActivity<ActivityTemplateDetailWeibaoBinding>() {

    private val publicRepository: PublicRepository = PublicRepository()

    private var templateDetail: SzkjModuleRespAPPVO? = null
    private var faceList = mutableListOf<SzkjUserImgRespAPPVO>()

    private var leftFaceId: String = ""
    private var rightFaceId: String = ""

    private var leftFaceUrl: String = ""
    private var rightFaceUrl: String = ""

    private var isJustAddedNewFace = false

    internal fun handlePostUploadLogic(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 处理上传完成后的逻辑 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "当前人脸库数量: ${faceList.size}")


        // This lookup only decides whether the gallery auto-select runs unconditionally;
        // fillNewFaceToSelectedSide repeats the search and applies its own fallback.
        val newFace = faceList.find { it.url == imageUrl }

        if (newFace != null) {
            val faceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailActivity", "找到新人脸，ID: $faceId")


            // The slot is filled before the gallery selection and the side switch, so the uploaded
            // image lands on the side the user picked.
            fillNewFaceToSelectedSide(imageUrl, selectedSide)

            autoSelectFirstFaceInGallery()

            // Any value other than "left" maps to "left".
            val otherSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailActivity", "自动切换到另一个格子: $otherSide")


            scheduleSideSwitch(otherSide, 3)

            LogUtils.d("TemplateDetailActivity", "=== 上传后逻辑处理完成 ===")
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到对应的人脸数据，使用备用方案")


            fillNewFaceToSelectedSide(imageUrl, selectedSide)


            if (faceList.isNotEmpty()) {
                autoSelectFirstFaceInGallery()
            }

            val otherSide = if (selectedSide == "left") "right" else "left"
            LogUtils.d("TemplateDetailActivity", "备用方案：自动切换到另一个格子: $otherSide")


            scheduleSideSwitch(otherSide, 3)

            LogUtils.d("TemplateDetailActivity", "=== 备用方案处理完成 ===")
        }
    }

    /**
     * 填充新人脸到选中的格子
     */
    private fun fillNewFaceToSelectedSide(imageUrl: String, selectedSide: String) {
        LogUtils.d("TemplateDetailActivity", "=== 填充新人脸到选中格子 ===")
        LogUtils.d("TemplateDetailActivity", "图片URL: $imageUrl")
        LogUtils.d("TemplateDetailActivity", "选中边: $selectedSide")
        LogUtils.d("TemplateDetailActivity", "当前人脸库列表大小: ${faceList.size}")


        val newFace = faceList.find { it.url == imageUrl }

        if (newFace != null) {
            // A face with a null id is stored with an empty id string.
            val faceId = newFace.id?.toString() ?: ""
            LogUtils.d("TemplateDetailActivity", "找到新人脸，ID: $faceId")

            // A side other than "left" or "right" changes nothing, but the start button state is
            // still refreshed below.
            when (selectedSide) {
                "left" -> {
                    leftFaceId = faceId
                    leftFaceUrl = imageUrl
                    GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d("TemplateDetailActivity", "新人脸已填充到左边格子")
                }
                "right" -> {
                    rightFaceId = faceId
                    rightFaceUrl = imageUrl
                    GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d("TemplateDetailActivity", "新人脸已填充到右边格子")
                }
            }

            updateStartButtonState()
        } else {
            LogUtils.w("TemplateDetailActivity", "未找到对应的人脸数据")


            LogUtils.w("TemplateDetailActivity", "人脸库列表内容:")
            for ((index, face) in faceList.withIndex()) {
                LogUtils.w("TemplateDetailActivity", "索引 $index: ID=${face.id}, URL=${face.url}")
            }


            LogUtils.d("TemplateDetailActivity", "尝试使用图片URL直接填充作为备用方案")

            when (selectedSide) {
                "left" -> {
                    // A face not found in the library gets a time-based placeholder id so this
                    // side still counts as filled; it is never matched against faceList.
                    leftFaceId = "temp_${System.currentTimeMillis()}"
                    leftFaceUrl = imageUrl
                    GlideUtil.load(this, imageUrl, binding.ivMaleAvatarSmall)
                    LogUtils.d("TemplateDetailActivity", "新人脸已填充到左边格子（备用方案），临时ID: $leftFaceId")
                }
                "right" -> {
                    rightFaceId = "temp_${System.currentTimeMillis()}"
                    rightFaceUrl = imageUrl
                    GlideUtil.load(this, imageUrl, binding.ivFemaleAvatarSmall)
                    LogUtils.d("TemplateDetailActivity", "新人脸已填充到右边格子（备用方案），临时ID: $rightFaceId")
                }
            }

            updateStartButtonState()
        }
    }

    /**
     * 切换到另一个格子
     */
    private fun switchToOtherSide(currentSide: String) {
        // Any value other than "left" maps to "left".
        val otherSide = if (currentSide == "left") "right" else "left"
        LogUtils.d("TemplateDetailActivity", "切换到另一个格子: $otherSide")
        selectSide(otherSide)
    }

    /**
     * Extracts the string value of the first "data" key by plain text search, not JSON parsing;
     * the response is returned unchanged whenever that value cannot be found.
     */
    private fun parseImageUrl(response: String): String {
        return try {

            if (response.contains("\"data\"")) {

                // The pattern "data":" is 8 characters long, so this points just past its opening
                // quote. When the pattern is missing, indexOf returns -1 and this gives 7, which
                // the check below rejects. For {"data":"u.png"}, the pattern starts at 1, so
                // dataStart is 9 and the result is u.png.
                val dataStart = response.indexOf("\"data\":\"") + 8
                val dataEnd = response.indexOf("\"", dataStart)
                // A key written with a space after the colon, or with a non-string value, also
                // fails this test and falls back to the raw response.
                if (dataStart > 7 && dataEnd > dataStart) {
                    response.substring(dataStart, dataEnd)
                } else {
                    response
                }
            } else {

                response
            }
        } catch (e: Exception) {
            LogUtils.e("TemplateDetailActivity", "解析图片URL失败: ${e.message}")
            response
        }
    }

    /**
     * 带回调的人脸库加载方法
     */
    private fun loadFaceLibraryWithCallback(onComplete: () -> Unit) {
        LogUtils.d("TemplateDetailActivity", "=== 开始加载人脸库列表（带回调） ===")

        publicRepository.getFaceLibraryList(object : BaseRepository.OnResponseListener<MutableList<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: MutableList<SzkjUserImgRespAPPVO>?) {
                LogUtils.d("TemplateDetailActivity", "获取人脸库列表成功")
                LogUtils.d("TemplateDetailActivity", "返回数据: $data")
                // 清空现有列表
                faceList.clear()

                // 如果data不为空，放入人脸库
                if (!data.isNullOrEmpty()) {
                    faceList.addAll(data)
                    LogUtils.d("TemplateDetailActivity", "人脸库列表更新完成，共 ${faceList.size} 个人脸")
                } else {
                    LogUtils.d("TemplateDetailActivity", "人脸库列表为空")
                }

                // 执行完成回调
                onComplete()

                // 后续逻辑将由调用方处理
                LogUtils.d("TemplateDetailActivity", "人脸库列表更新完成，等待调用方处理后续逻辑")
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("TemplateDetailActivity", "获取人脸库列表失败: $errorMsg")
                // 即使失败也要执行回调
                onComplete()
            }
        })
    }

    // ========== 人脸库相关方法 ==========

    /**
     * 检查人脸库状态并设置显示模式
     *
     * 逻辑：
     * 1. 检查人脸库状态（有人脸或没有人脸）
     * 2. 根据人脸库状态和模板人脸数量设置相应的显示模式
     */
    private fun checkFaceLibraryStatusAndSetup() {
        LogUtils.d(
            "TemplateDetailActivity",
            "=== 检查人脸库状态并设置显示模式 ==="
        )
        LogUtils.d(
            "TemplateDetailActivity",
            "模板人脸数量: ${templateDetail?.faceNum}"
        )
        LogUtils.d(
            "TemplateDetailActivity",
            "当前人脸库数量: ${faceList.size}"
        )


        // A missing template or faceNum counts as 0, which selects single-face mode. Any faceNum
        // above 1 always uses dual mode; an empty library is handled inside setupDualFaceMode.
        if ((templateDetail?.faceNum ?: 0L) > 1L && faceList.isEmpty()) {
            LogUtils.w(
                "TemplateDetailActivity",
                "双人脸模板但人脸库为空，可能是数据同步问题"
            )
            LogUtils.w(
                "TemplateDetailActivity",
                "保持双人脸模式，不切换到单人脸模式"
            )
            setupDualFaceMode()
            return
        }


        if ((templateDetail?.faceNum ?: 0L) > 1L) {

            LogUtils.d(
                "TemplateDetailActivity",
                "双人脸模板，人脸库有数据，设置双人脸模式"
            )
            setupDualFaceMode()
        } else {

            LogUtils.d(
                "TemplateDetailActivity",
                "单人脸模板，设置单人脸模式"
            )
            setupSingleFaceMode()
        }
    }


    private fun setupDualFaceMode() {
        LogUtils.d("TemplateDetailActivity", "=== 设置双人脸模式 ===")

        // 人脸库为空时显示双人脸模式框架
        if (faceList.isEmpty()) {
            LogUtils.d("TemplateDetailActivity", "双人脸模板但人脸库为空，显示双人脸模式框架")
            setupDualFaceModeEmpty()
            return
        }

        // 显示人脸库
        binding.layoutFaceGallery.visibility = View.VISIBLE

        // 左右头像选择模式：直接更新FaceAdapter，不创建横向列表
        val adapter = binding.rvFaceGallery.adapter
        // An existing FaceAdapter is refilled in place. Any other adapter, or none, is replaced by
        // building the gallery from scratch.
        if (adapter is FaceAdapter) {
            // 更新FaceAdapter的数据
            adapter.updateFaceList(faceList)
            LogUtils.d("TemplateDetailActivity", "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")

            // 仅在双人脸模板且刚添加了新人脸时自动选中，否则等待用户手动选择
            if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                autoSelectFirstFace()
            } else {
                LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
            }
        } else {
            // 如果当前不是FaceAdapter，使用统一的setupFaceGalleryRecyclerView方法
            setupFaceGalleryRecyclerView()
        }
    }


    private fun setupSingleFaceMode() {
        LogUtils.d("TemplateDetailActivity", "=== 设置单人脸模式 ===")


        if (faceList.isNotEmpty()) {

            binding.layoutFaceGallery.visibility = View.VISIBLE

            // 左右头像选择模式：直接更新FaceAdapter，不创建横向列表
            val adapter = binding.rvFaceGallery.adapter
            if (adapter is FaceAdapter) {
                // 更新FaceAdapter的数据
                adapter.updateFaceList(faceList)
                LogUtils.d("TemplateDetailActivity", "左右头像选择模式：更新FaceAdapter，人脸数量: ${faceList.size}")

                // 仅在双人脸模板且刚添加了新人脸时自动选中，否则等待用户手动选择
                if (isJustAddedNewFace && (templateDetail?.faceNum ?: 0L) > 1L) {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，检测到刚添加了新人脸，自动选中第一个人脸")
                    autoSelectFirstFace()
                } else {
                    LogUtils.d("TemplateDetailActivity", "双人脸模式，不自动选中，等待用户手动选择")
                }
            } else {
                // 如果当前不是FaceAdapter，使用统一的setupFaceGalleryRecyclerView方法
                setupFaceGalleryRecyclerView()

                // 只有单人脸模板才自动选中第一个人脸
                // 双人脸模板应该让用户手动选择，不自动填充
                if (!faceList.isEmpty() && (templateDetail?.faceNum ?: 0L) <= 1L) {
                    LogUtils.d("TemplateDetailActivity", "单人脸模式设置完成，自动选中第一个人脸")
                    // The selection is posted so it runs on the UI thread after the gallery set up
                    // just above has been applied.
                    binding.rvFaceGallery.post {
                        autoSelectFirstFace()
                    }
                }
            }
        } else {
            // With no faces, only the camera entry is shown and nothing can be auto-selected.
            LogUtils.d("TemplateDetailActivity", "人脸库为空，只显示相机按钮")
            setupSingleRowFaceGallery()
        }
    }


    private fun setupDualFaceModeEmpty() {
        LogUtils.d("TemplateDetailActivity", "=== 设置双人脸模式（人脸库为空） ===")
        
        // 显示人脸库区域
        binding.layoutFaceGallery.visibility = View.VISIBLE
        
        // 创建双行列表
        setupDualRowFaceGallery()
    }
}
