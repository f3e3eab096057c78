package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalberio.nfghddfg.R;

/**
 * Animated WebP Loading Utility
 */
public class AnimatedWebPUtil {

    /**
     * Load animated WebP image
     * @param context context
     * @param url image URL
     * @param imageView target ImageView
     */
    public static void loadAnimatedWebP(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_avatar_default)
                        .error(R.drawable.ic_avatar_default)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .into(imageView);
    }
    
    /**
     * Smart loading of images and avatars, falls back to the default avatar for an empty URL
     * @param context context
     * @param url image URL
     * @param imageView target ImageView
     */
    public static void loadSmart(Context context, String url, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            imageView.setImageResource(R.drawable.ic_avatar_default);
            return;
        }
        
        // Use unified Glide loading, Glide can automatically handle static and dynamic images
        GlideUtil.load(context, url, imageView);
    }
    
    /**
     * Check if it is animated image
     * @param url image URL
     * @return true is animated image
     */
    public static boolean isAnimatedImage(String url) {
        if (url == null) {
            return false;
        }
        
        // Check common animated image formats
        String lowerUrl = url.toLowerCase();
        return lowerUrl.endsWith(".webp") || 
               lowerUrl.endsWith(".gif") ||
               lowerUrl.contains("animated") ||
               lowerUrl.contains("dynamic");
    }
    
    /**
     * Preload animated WebP
     * @param context context
     * @param url image URL
     */
    public static void preloadAnimatedWebP(Context context, String url) {
        Glide.with(context)
                .asDrawable()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .preload();
    }
}
