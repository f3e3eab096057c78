package com.zalberio.nfghddfg.base;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zalberio.nfghddfg.ui.dialog.LoadingDialog;

/**
 * The loading dialog of the base screens: the app's LoadingDialog with its default text.
 */
public class BaseLoadingDialog extends LoadingDialog {

    public BaseLoadingDialog(@NonNull Context context) {
        super(context);
    }
}
