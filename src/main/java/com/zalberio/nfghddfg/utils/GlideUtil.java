package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zalberio.nfghddfg.R;

/**
 * Glide工具类
 * 提供便捷的图片加载方法，包含缓存优化
 */
public class GlideUtil {

    // 默认缓存大小：20MB
    private static final int MAX_MEMORY_CACHE_SIZE = 20 * 1024 * 1024;
    // 默认磁盘缓存大小：100MB  
    private static final int MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024;
    
    // 图片尺寸优化
    private static final int SMALL_IMAGE_SIZE = 200;  // 小图：200x200
    private static final int MEDIUM_IMAGE_SIZE = 400; // 中图：400x400
    private static final int LARGE_IMAGE_SIZE = 600;  // 大图：600x600

    /**
     * 加载圆形图片（推荐用于头像）
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     */
    public static void loadCircle(Context context, Object src, ImageView view) {
        // Decoding is fixed at 200x200 px whatever the view size, so every avatar shares one
        // cached size.
        Glide.with(context)
                .load(src)
                .apply(new RequestOptions()
                        .error(R.drawable.ic_avatar_default)
                        .centerCrop()                                   // 居中裁剪
                        .override(SMALL_IMAGE_SIZE, SMALL_IMAGE_SIZE)   // 统一尺寸
                        .diskCacheStrategy(DiskCacheStrategy.ALL)       // 缓存所有版本
                        .skipMemoryCache(false)                         // 使用内存缓存
                        .transform(new CircleCrop()))                   // 圆形裁剪
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        android.util.Log.e("GlideUtil", "圆形图片加载失败: " + model + ", 错误: " + e.getMessage());
                        // Returning false lets Glide go on and show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        android.util.Log.d("GlideUtil", "圆形图片加载成功: " + model);
                        // Returning false lets Glide set the drawable on the view as usual.
                        return false;
                    }
                })
                .into(view);
    }

    /**
     * 加载普通图片
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     */
    public static void load(Context context, Object src, ImageView view) {
        // The source is logged on every call.
        LogUtils.d("src:" + src);
        Glide.with(context)
                .load(src)
                .apply(new RequestOptions()
                        .error(R.mipmap.gif_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)       // 缓存所有版本
                        .skipMemoryCache(false))                        // 使用内存缓存
                .into(view);
    }

    /**
     * 加载GIF图片
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     */
    public static void loadGif(Context context, Object src, ImageView view) {
        Glide.with(context)
                .asGif()
                .load(src)
                .apply(new RequestOptions()
                        .error(R.drawable.ic_avatar_default)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)  // 只缓存资源
                        .skipMemoryCache(false))                        // 使用内存缓存
                .into(view);
    }

    /**
     * 加载本地GIF资源
     *
     * @param context 上下文
     * @param resId   GIF资源ID
     * @param view    目标ImageView
     */
    public static void loadGifResource(Context context, int resId, ImageView view) {
        Glide.with(context)
                .asGif()
                .load(resId)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .skipMemoryCache(false))
                .into(view);
    }

    /**
     * 加载动图WebP
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     */
    public static void loadAnimatedWebP(Context context, Object src, ImageView view) {
        // This goes through the general drawable path, not the GIF-only path of loadGif.
        Glide.with(context)
                .asDrawable()
                .load(src)
                .apply(new RequestOptions()
                        .error(R.drawable.ic_avatar_default)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)  // 只缓存动图资源
                        .skipMemoryCache(false))                        // 使用内存缓存
                .into(view);
    }

    /**
     * 智能加载图片（自动识别GIF和WebP）
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     */
    public static void loadSmart(Context context, Object src, ImageView view) {
        // src must be non-null. The suffix match is case-sensitive and covers the whole string, so
        // "a.GIF" or a URL with a query after ".gif" goes to load(). Both suffixes go to loadWebP,
        // which does not call asGif.
        String srcStr = src.toString();
        if (srcStr.endsWith(".webp") || srcStr.endsWith(".gif")) {
            loadWebP(context, src, view);
        } else {
            load(context, src, view);
        }
    }

    /**
     * 加载WebP图片
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     */
    public static void loadWebP(Context context, Object src, ImageView view) {
        Glide.with(context)
                .load(src)
                .apply(new RequestOptions()
                        .error(R.drawable.ic_avatar_default)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)  // WebP动图只缓存资源
                        .skipMemoryCache(false))                        // 使用内存缓存
                .into(view);
    }

    /**
     * 加载圆角图片
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     * @param radius  圆角半径（dp）
     */
    public static void loadRound(Context context, Object src, ImageView view, int radius) {
        // This converts dp to px with truncation. For example, radius 8 at density 2.75 gives 22
        // px, and radius 3 gives 8 px (from 8.25).
        int radiusPx = (int) (radius * context.getResources().getDisplayMetrics().density);
        Glide.with(context)
                .load(src)
                .apply(new RequestOptions()
                        .error(R.drawable.ic_avatar_default)
                        .centerCrop()                                   // 居中裁剪
                        .transform(new CenterCrop(), new RoundedCorners(radiusPx))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)       // 缓存所有版本
                        .skipMemoryCache(false))                        // 使用内存缓存
                .into(view);
    }

    /**
     * 加载小图片（缩略图）
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     */
    public static void loadSmall(Context context, Object src, ImageView view) {
        Glide.with(context)
                .load(src)
                .apply(new RequestOptions()
                        .error(R.drawable.ic_avatar_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)       // 缓存所有版本
                        .skipMemoryCache(false))                        // 使用内存缓存
                .into(view);
    }

    /**
     * 加载大图片
     *
     * @param context 上下文
     * @param src     数据源
     * @param view    目标ImageView
     */
    public static void loadLarge(Context context, Object src, ImageView view) {
        Glide.with(context)
                .load(src)
                .apply(new RequestOptions()
                        .error(R.drawable.ic_avatar_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)       // 缓存所有版本
                        .skipMemoryCache(false))                        // 使用内存缓存
                .into(view);
    }

    /**
     * 加载默认图片
     *
     * @param context 上下文
     * @param view    目标ImageView
     */
    public static void loadDefaultImage(Context context, ImageView view) {
        // There is no error drawable here; the loading image is itself the target.
        Glide.with(context)
                .load(R.mipmap.gif_loading)
                .apply(new RequestOptions()
                        .centerCrop())
                .into(view);
    }

    /**
     * 加载默认图片（宽高参数未使用）
     *
     * @param context 上下文
     * @param view    目标ImageView
     * @param width   目标宽度
     * @param height  目标高度
     */
    public static void loadDefaultImage(Context context, ImageView view, int width, int height) {
        Glide.with(context)
                .load(R.mipmap.gif_loading)
                .apply(new RequestOptions()
                        .centerCrop())
                .into(view);
    }

    /**
     * 清除ImageView上的图片
     *
     * @param view 目标ImageView
     */
    public static void clear(ImageView view) {
        // A null view or context is skipped. Any exception from Glide, such as one for a destroyed
        // activity, is only logged.
        try {
            if (view != null && view.getContext() != null) {
                Glide.with(view.getContext())
                        .clear(view);
            }
        } catch (Exception e) {
            android.util.Log.w("GlideUtil", "清除ImageView图片时出错: " + e.getMessage());
        }
    }

    /**
     * 清除所有图片缓存
     *
     * @param context 上下文
     */
    public static void clearAllCache(Context context) {
        // 清除内存缓存
        Glide.get(context).clearMemory();

        // 注意：磁盘缓存清除需要在后台线程执行
        new Thread(() -> {
            // clearMemory above must run on the main thread, so call this method from it.
            Glide.get(context).clearDiskCache();
        }).start();
    }

    /**
     * 配置Glide全局设置
     *
     * @param context 上下文
     */
    public static void configureGlide(Context context) {
        // LOW halves the cache and bitmap pool sizes Glide computed. Glide.get initialises Glide
        // first if needed, and the setting lasts until it is changed.
        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);
    }

    /**
     * 打印内存使用信息
     *
     * @param context 上下文
     */
    public static void logMemoryInfo(Context context) {
        // The logged sizes are Glide's computed values, not the constants declared here.
        GlideManager.logMemoryInfo(context);
    }

}
