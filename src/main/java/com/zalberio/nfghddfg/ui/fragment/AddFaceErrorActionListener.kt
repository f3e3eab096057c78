/*
 * Sends the two face-error recovery choices, take photo and pick image, to the matching
 * BMWMineFragment handlers.
 */
package com.zalberio.nfghddfg.ui.fragment

import com.zalberio.nfghddfg.utils.FaceErrorHandler

internal class AddFaceErrorActionListener(private val fragment: BMWMineFragment) : FaceErrorHandler.ErrorActionListener {
    override fun onTakePhoto() = fragment.handleTakePhoto()
    override fun onPickImage() = fragment.handlePickImage()
}
