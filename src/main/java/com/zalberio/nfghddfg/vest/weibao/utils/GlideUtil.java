/*
 * Static helpers that start Glide loads into ImageViews. Each builds RequestOptions (error
 * drawable, disk-cache strategy, memory cache on) and calls
 * Glide.with(context).load(src).apply(options).into(view). The variants differ in decode mode
 * (asGif, asDrawable), in transforms such as rounded corners or a circle crop, and in size
 * override or a logging listener. loadSmart chooses between load and loadWebP by URL suffix, and
 * the remaining methods clear views and caches or delegate to GlideManager.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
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
 * Glide图片加载工具类
 */
public class GlideUtil {

    // 内存缓存大小（字节）
    private static final int MAX_MEMORY_CACHE_SIZE = 20 * 1024 * 1024; // 20MB
    
    // 磁盘缓存大小（字节）
    private static final int MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024; // 100MB
    
    // 图片尺寸阈值（像素）
    private static final int SMALL_IMAGE_SIZE = 200;
    private static final int MEDIUM_IMAGE_SIZE = 400;
    private static final int LARGE_IMAGE_SIZE = 600;
    
    /**
     * 通用图片加载方法
     * 适用于普通静态图片，自动检测并处理动图
     * 
     * @param context 上下文
     * @param src 图片源（URL或绝对路径）
     * @param imageView 目标ImageView
     */
    public static void load(Context context, Object src, ImageView imageView) {
        // Every call logs the source.
        LogUtils.d("src:"+src);
        
        // The error image here is gif_loading, unlike most loaders below, which use the default
        // avatar; no placeholder is shown while loading. ALL caches both the source data and the
        // decoded result.
        RequestOptions options = new RequestOptions()
                .error(R.mipmap.gif_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 启用磁盘缓存
                .skipMemoryCache(false); // 启用内存缓存
        
        Glide.with(context)
                .load(src)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * 动图加载方法
     * 用于加载GIF或动画WebP，确保动画正常播放
     * 
     * @param context 上下文
     * @param src 图片源（URL或本地路径）
     * @param imageView 目标ImageView
     */
    public static void loadGif(Context context, Object src, ImageView imageView) {
        // asGif only decodes GIF data, so any other source shows the error drawable. RESOURCE
        // keeps only the decoded result on disk, not the source.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_avatar_default)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE) // 动图使用RESOURCE缓存
                .skipMemoryCache(false);
        
        Glide.with(context)
                .asGif() // 明确指定加载为GIF
                .load(src)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * 加载GIF资源
     * 加载本地GIF资源并确保动画播放
     * 
     * @param context 上下文
     * @param resourceId 资源ID
     * @param imageView 目标ImageView
     */
    public static void loadGifResource(Context context, int resourceId, ImageView imageView) {
        // No error drawable is set, and the resource must be a GIF for asGif to decode it.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE) // 资源使用RESOURCE缓存
                .skipMemoryCache(false);
        
        Glide.with(context)
                .asGif()
                .load(resourceId)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * 加载WebP动图
     * 通过通用Drawable接口加载动画WebP
     * 
     * @param context 上下文
     * @param src 图片源（URL或本地路径）
     * @param imageView 目标ImageView
     */
    public static void loadAnimatedWebP(Context context, Object src, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_avatar_default)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE) // WebP动图使用RESOURCE缓存
                .skipMemoryCache(false);
        
        Glide.with(context)
                .asDrawable() // GIF接口无法解码WebP
                .load(src)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * 智能图片加载
     * 按扩展名选择加载方式
     * 
     * @param context 上下文
     * @param src 图片源
     * @param imageView 目标ImageView
     */
    public static void loadSmart(Context context, Object src, ImageView imageView) {
        // A null src throws here before any load starts. The suffix test is exact and
        // case-sensitive, so "a.gif" goes to loadWebP while "a.GIF" or "a.gif?x=1" goes to load.
        String url = src.toString();
        
        // 检测并选择合适的加载方式
        if (url.endsWith(".webp") || url.endsWith(".gif")) {
            // WebP/GIF加载
            loadWebP(context, src, imageView);
        } else {
            // 普通图片加载
            load(context, src, imageView);
        }
    }
    
    /**
     * WebP加载
     * 使用通用加载，由Glide自动检测格式
     * 
     * @param context 上下文
     * @param src 图片源
     * @param imageView 目标ImageView
     */
    public static void loadWebP(Context context, Object src, ImageView imageView) {
        // Unlike loadGif, there is no asGif, so Glide picks an animated or static decoder from the
        // data itself.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_avatar_default)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE) // WebP使用RESOURCE缓存
                .skipMemoryCache(false);
        
        // 直接使用通用加载，让Glide自动检测格式
        Glide.with(context)
                .load(src)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * 圆角图片加载
     * 适用于需要圆角效果的图片
     * 
     * @param context 上下文
     * @param src 图片源
     * @param imageView 目标ImageView
     * @param radius 圆角半径（dp）
     */
    public static void loadRound(Context context, Object src, ImageView imageView, int radius) {
        // 将dp转换为像素
        float density = context.getResources().getDisplayMetrics().density;
        // Truncates to whole pixels; for example, 3 dp at density 2.75 gives 8 px.
        int radiusPx = (int) (radius * density);
        
        // The later transform call sets the chain applied: center crop first, then corner
        // rounding, so the corners are rounded on the cropped bitmap.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_avatar_default)
                .centerCrop()
                .transform(new CenterCrop(), new RoundedCorners(radiusPx))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false);
        
        Glide.with(context)
                .load(src)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * 头像加载方法
     * 专门用于加载头像，带有圆形裁剪和默认头像
     * 
     * @param context 上下文
     * @param src 图片源（URL或Uri）
     * @param imageView 目标ImageView
     */
    public static void loadCircle(Context context, Object src, ImageView imageView) {
        // override asks Glide for a 200×200 px result whatever the view's size, and CircleCrop
        // then cuts that result to a circle.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_avatar_default) // 设置默认头像
                .centerCrop() // 中心裁剪
                .override(SMALL_IMAGE_SIZE, SMALL_IMAGE_SIZE) // 限制头像尺寸
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 缓存所有版本
                .skipMemoryCache(false) // 启用内存缓存
                .transform(new CircleCrop()); // 圆形裁剪
        
        // The listener only logs; both callbacks return false, so Glide still sets the result or
        // the error drawable itself.
        Glide.with(context)
                .load(src)
                .apply(options)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                            Target<Drawable> target, boolean isFirstResource) {
                        Log.e("GlideUtil", "圆形图片加载失败: " + model + ", 错误: " + e.getMessage());
                        return false; // 让错误占位图显示
                    }
                    
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                            Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Log.d("GlideUtil", "圆形图片加载成功: " + model);
                        return false; // 让Glide继续将图片设置到目标
                    }
                })
                .into(imageView);
    }
    
    /**
     * 小尺寸图片加载
     * 适用于缩略图、列表项等小图片
     * 
     * @param context 上下文
     * @param src 图片源
     * @param imageView 目标ImageView
     */
    public static void loadSmall(Context context, Object src, ImageView imageView) {
        // Apart from the name, the options match loadLarge; there is no size override, so Glide
        // sizes the image to the view.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_avatar_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false);
        
        Glide.with(context)
                .load(src)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * 大尺寸图片加载
     * 适用于全屏图片、详情页等大图片
     * 
     * @param context 上下文
     * @param src 图片源
     * @param imageView 目标ImageView
     */
    public static void loadLarge(Context context, Object src, ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_avatar_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false);
        
        Glide.with(context)
                .load(src)
                .apply(options)
                .into(imageView);
    }
    
    /**
     * 加载默认图片（gif_loading）
     * 适用于需要显示默认loading图片的场景
     * 
     * @param context 上下文
     * @param imageView 目标ImageView
     */
    public static void loadDefaultImage(Context context, ImageView imageView) {
        // No error drawable or cache options are set, so Glide's defaults apply.
        Glide.with(context)
                .load(R.mipmap.gif_loading)
                .apply(new RequestOptions()
                        .centerCrop())
                .into(imageView);
    }
    
    /**
     * 加载默认图片（gif_loading）
     * 
     * @param context 上下文
     * @param imageView 目标ImageView
     * @param width 宽度（未使用）
     * @param height 高度（未使用）
     */
    public static void loadDefaultImage(Context context, ImageView imageView, int width, int height) {
        Glide.with(context)
                .load(R.mipmap.gif_loading)
                .apply(new RequestOptions()
                        .centerCrop())
                .into(imageView);
    }
    
    /**
     * 清除ImageView中的图片
     * 适用于需要释放图片资源的场景
     * 
     * @param imageView 目标ImageView
     */
    public static void clear(ImageView imageView) {
        // A null view, or any exception Glide throws, results only in a logged warning.
        try {
            if (imageView != null && imageView.getContext() != null) {
                Glide.with(imageView.getContext()).clear(imageView);
            }
        } catch (Exception e) {
            // 静默处理异常，不影响正常流程
            Log.w("GlideUtil", "清除ImageView图片时出错: " + e.getMessage());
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
        
        // 清除磁盘缓存（需要在后台线程执行）
        new Thread(() -> Glide.get(context).clearDiskCache()).start();
    }
    
    /**
     * 配置全局Glide设置
     * 
     * @param context 上下文
     */
    public static void configureGlide(Context context) {
        // 设置内存占用级别
        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);
    }
    
    /**
     * 输出当前内存缓存信息
     */
    public static void logMemoryInfo(Context context) {
        // Logs Glide's computed default cache and bitmap pool sizes, not the sizes configured in
        // GlideManager.applyOptions.
        GlideManager.logMemoryInfo(context);
    }
}
