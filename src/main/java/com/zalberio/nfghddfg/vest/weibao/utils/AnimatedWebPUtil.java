/*
 * Static helpers that load, check and pre-cache images that may be animated, using Glide with a
 * default avatar drawable as the fallback. loadSmart hands non-empty URLs to GlideUtil and sets
 * the avatar directly for null or empty ones, while isAnimatedImage only inspects the URL string.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalberio.nfghddfg.R;

/**
 * WebP动图加载工具类
 */
public class AnimatedWebPUtil {
    
    /**
     * 加载WebP动图
     */
    public static void loadAnimatedWebP(Context context, String url, ImageView imageView) {
        // The default avatar serves as both the placeholder and the error image, and RESOURCE
        // caching stores the decoded result rather than the downloaded bytes.
        Glide.with(context)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.ic_avatar_default)
                        .error(R.drawable.ic_avatar_default)
                        // 磁盘缓存解码后的资源
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                )
                .into(imageView);
    }
    
    /**
     * 智能判断并加载图片
     */
    public static void loadSmart(Context context, String url, ImageView imageView) {
        // Null or empty URLs never reach GlideUtil.
        if (url != null && !url.isEmpty()) {
            // 交给GlideUtil加载
            GlideUtil.load(context, url, imageView);
        } else {
            imageView.setImageResource(R.drawable.ic_avatar_default);
        }
    }
    

    
    /**
     * 检查URL是否为动图格式
     */
    public static boolean isAnimatedImage(String url) {
        if (url == null) return false;
        // Matching ignores case, so "A.GIF" matches, but "a.webp?x=1" does not because the suffix
        // check needs the extension at the very end.
        String lowerUrl = url.toLowerCase();
        return lowerUrl.endsWith(".webp") ||
               lowerUrl.endsWith(".gif") ||
               lowerUrl.contains("animated") ||
               lowerUrl.contains("dynamic");
    }
    
    /**
     * 预加载动图
     */
    public static void preloadAnimatedWebP(Context context, String url) {
        // Fetches the image into Glide's caches without a target view, using the same RESOURCE
        // disk strategy as loadAnimatedWebP.
        Glide.with(context)
                .asDrawable()
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .preload();
    }
}
