package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Image compression before upload. */
public class ImageUtils {
    /** The compressed copy of the image, or null when it can't be made. */
    public static File compressImage(Context context, Uri imageUri) {
        String path = ImageCompressionUtils.compressAndSaveImage(context, imageUri);
        return path != null ? new File(path) : null;
    }
}
