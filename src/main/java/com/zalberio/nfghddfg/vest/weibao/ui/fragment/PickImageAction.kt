/*
 * A no-argument callback that forwards to the fragment's handlePickImage method.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

/**
 * 选择图片回调
 */
class PickImageAction(private val fragment: ChangeFragment) : () -> Unit {
    override fun invoke() {
        fragment.handlePickImage()
    }
}
