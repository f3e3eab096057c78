/*
 * Function object that, when invoked, passes its stored image URI to
 * BMWMineFragment.proceedWithImageUpload.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.net.Uri

internal class ProceedUploadOnAuthorized(
    private val fragment: BMWMineFragment,
    private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        fragment.proceedWithImageUpload(imageUri)
    }
}
