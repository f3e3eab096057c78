package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO

/**
 * VestEightFragment 存储预检查失败后的重试回调
 *
 * 重新执行人脸检测和创建流程
 *
 * @param fragment VestEightFragment实例，用于调用人脸检测方法
 * @param module 当前选中的模板模块对象
 * @param imagePath 图片路径
 */
class PreCheckRetryAfterStorage(
    private val fragment: VestEightFragment,
    private val module: SzkjModuleRespAPPVO,
    private val imagePath: String
) : () -> Unit {
    /**
     * Reruns face detection and creation with the module and path captured at construction, not
     * any later selection.
     */
    override fun invoke() {
        // 再次执行人脸检测和模板创建流程
        fragment.detectFaceAndStartCreationWithFaceLibrary(module, imagePath)
    }
}
