/*
 * Invoking this uploads the stored image URI through the fragment, the same call as
 * ProceedUploadOnAuthorized.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.net.Uri

internal class ProceedUploadOnDismiss(
    private val fragment: BMWMineFragment,
    private val imageUri: Uri
) : () -> Unit {
    override fun invoke() {
        fragment.proceedWithImageUpload(imageUri)
    }
}
