/*
 * Shows an image clipped to a circle centred in the padded content area, with an optional stroked
 * ring drawn on top, and loads remote avatars through Glide. onSizeChanged works out the padded
 * content size and rebuilds the shared circlePath, which onDraw uses both as the clip for the
 * image and as the outline for the ring. loadAvatar and loadGifAvatar set isLoading and call
 * onLoadStart before each request, then clear isLoading in both Glide callbacks. A failed GIF
 * request falls back to loadAvatar through post.
 */
package com.zalberio.nfghddfg.vest.weibao.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.AnimatedImageDrawable
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestOptions
import com.zalberio.nfghddfg.R
import kotlin.math.min

class RoundedAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    
    /**
     * Read once by initPaints; setBorderColor afterwards updates both this field and borderPaint
     * so they stay in sync.
     */
    private var borderColor = Color.WHITE
    /**
     * In pixels: the XML value goes through getDimension, which converts dp or sp to px, but the
     * 4f default is used as raw pixels.
     */
    private var borderWidth = 4f // 默认边框宽度
    private var showBorder = true // 是否显示边框
    
    /**
     * Assigned in initPaints from init; the border setters write to it directly, so they need init
     * to have finished.
     */
    private lateinit var borderPaint: Paint
    /**
     * One path serves as both the clip for the image and the outline for the ring, so both always
     * share the same circle.
     */
    private val circlePath = Path() // 圆形路径
    /**
     * Half the smaller content side; for example, 100x80 of content gives a radius of 40.
     */
    private var radius = 0f // 圆的半径
    private var availableWidth = 0 // 可用宽度
    private var availableHeight = 0 // 可用高度
    
    // 加载状态标记
    var isLoading = false
        private set
    private var loadListener: OnLoadListener? = null
    
    /**
     * Attributes are read before initPaints so the paint picks up XML values. Forcing CENTER_CROP
     * afterwards overrides any scaleType given in XML.
     */
    init {
        attrs?.let {
            // Every attribute falls back to the same defaults as the field initialisers, so a view
            // with no XML attributes looks like one with attrs == null.
            val typedArray = context.obtainStyledAttributes(it, R.styleable.CircularAvatarView, 0, 0)
            
            // 从自定义属性中获取边框颜色和宽度
            borderColor = typedArray.getColor(R.styleable.CircularAvatarView_borderColor, Color.WHITE)
            borderWidth = typedArray.getDimension(R.styleable.CircularAvatarView_borderWidth, 4f)
            showBorder = typedArray.getBoolean(R.styleable.CircularAvatarView_showBorder, true)
            
            // Recycling hands the TypedArray back to the system, so it must happen after the last
            // read.
            typedArray.recycle()
        }
        
        // 初始化边框画笔
        initPaints()
        
        // 设置图片缩放类型
        scaleType = ImageView.ScaleType.CENTER_CROP
        
        // 关闭自动调整视图边界
        adjustViewBounds = false
        
        // 关闭硬件加速，确保更好的圆形裁剪效果
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        
        // 设置透明背景
        setBackgroundColor(Color.TRANSPARENT)
    }
    
    private fun initPaints() {
        // 边框画笔
        borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // A stroke is centred on the path, so half of the ring's width covers the image edge
            // and the other half lies outside the circle.
            style = Paint.Style.STROKE
            color = borderColor
            strokeWidth = borderWidth
            isAntiAlias = true
        }
    }
    
    fun setBorderColor(color: Int) {
        this.borderColor = color
        borderPaint.color = color
        invalidate()
    }
    
    /**
     * Only the paint changes, because radius does not depend on border width. A width of 0 or less
     * hides the ring, since onDraw checks borderWidth > 0.
     */
    fun setBorderWidth(width: Float) {
        this.borderWidth = width
        borderPaint.strokeWidth = width
        invalidate()
    }
    
    /**
     * Only onDraw reads this flag, so invalidate alone is enough to apply the change.
     */
    fun setShowBorder(show: Boolean) {
        this.showBorder = show
        invalidate()
    }
    
    fun getBorderColor(): Int = borderColor
    
    fun getBorderWidth(): Float = borderWidth
    
    fun isShowBorder(): Boolean = showBorder
    
    /**
     * Passing null stops all further callbacks; requests already running still update isLoading.
     */
    fun setOnLoadListener(listener: OnLoadListener?) {
        loadListener = listener
    }
    
    /**
     * Example: a 120x100 view with 10px padding on each side gives 100x80 of content.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        
        // 更新可用宽高
        availableWidth = w - paddingLeft - paddingRight
        availableHeight = h - paddingTop - paddingBottom
        
        // 更新圆形裁剪路径
        updateCirclePath()
    }
    
    // 更新圆形裁剪路径
    private fun updateCirclePath() {
        // Guards against padding that is at least as large as the view. In that case the path
        // keeps its previous shape, or stays empty if no shape was ever built.
        if (availableWidth <= 0 || availableHeight <= 0) return
        
        // 取宽高的较小值作为直径
        val diameter = min(availableWidth, availableHeight)
        radius = diameter / 2f
        
        // 计算圆心坐标
        val cx = paddingLeft + availableWidth / 2f
        // With paddingLeft 10 and width 100, cx = 10 + 50 = 60. With paddingTop 10 and height 80,
        // cy = 10 + 40 = 50.
        val cy = paddingTop + availableHeight / 2f
        
        // 创建圆形路径
        circlePath.reset()
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW)
        circlePath.close()
    }
    
    override fun onDraw(canvas: Canvas) {
        // 使用裁剪路径绘制图片
        canvas.save()
        // save/restore limits the clip to the image, so the ring drawn afterwards is not cut down
        // to the circle's interior.
        canvas.clipPath(circlePath)
        super.onDraw(canvas)
        canvas.restore()
        
        // 如果需要显示边框，绘制边框
        if (showBorder && borderWidth > 0) {
            // 绘制边框
            canvas.drawPath(circlePath, borderPaint)
        }
    }
    
    /**
     * 加载头像，支持GIF和普通图片
     * @param url 头像URL
     * @param placeholderResId 占位图资源ID
     */
    fun loadAvatar(url: String, @DrawableRes placeholderResId: Int) {
        // An empty url sets the placeholder without starting a request, so no listener callback
        // fires and isLoading stays as it was.
        if (url.isEmpty()) {
            setImageResource(placeholderResId)
            return
        }
        
        // Set before onLoadStart so a listener that reads isLoading inside that callback sees
        // true.
        isLoading = true
        loadListener?.onLoadStart()
        
        // The placeholder doubles as the error image. DATA caches the downloaded source bytes, and
        // dontTransform keeps Glide from cropping, so CENTER_CROP and the circle clip decide the
        // framing.
        val requestOptions = RequestOptions()
            .placeholder(placeholderResId)
            .error(placeholderResId)
            .diskCacheStrategy(DiskCacheStrategy.DATA) // 缓存原始数据
            .dontTransform() // 禁用转换
        
        // 首先尝试直接加载原始URL
        Log.d(TAG, "开始加载头像: $url")
        // into(this) makes this view the request's target, so Glide sets the loaded drawable on it
        // with a cross-fade.
        Glide.with(context)
            .load(url)
            .apply(requestOptions)
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : com.bumptech.glide.request.RequestListener<android.graphics.drawable.Drawable> {
                override fun onResourceReady(
                    resource: android.graphics.drawable.Drawable,
                    model: Any,
                    target: com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>,
                    dataSource: com.bumptech.glide.load.DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.d(TAG, "头像加载成功: $url")
                    isLoading = false
                    
                    // 检查是否为动图
                    val isAnimated = resource is AnimatedImageDrawable
                    
                    // 确保动图在加载后开始播放
                    if (isAnimated) {
                        val animatedDrawable = resource as AnimatedImageDrawable
                        animatedDrawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                        animatedDrawable.start()
                    }
                    
                    // True for either animated type, so the listener cannot tell a GIF from a
                    // platform-decoded animation.
                    val isGif = resource is GifDrawable || isAnimated
                    Log.d(TAG, "是否为动图: $isGif")
                    loadListener?.onLoadSuccess(isGif)
                    // Returning false tells Glide the listener has not consumed the result, so
                    // Glide still places the drawable into the view.
                    return false
                }

                override fun onLoadFailed(
                    e: com.bumptech.glide.load.engine.GlideException?,
                    model: Any?,
                    target: com.bumptech.glide.request.target.Target<android.graphics.drawable.Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.e(TAG, "头像加载失败: $url", e)
                    isLoading = false
                    // GlideException can be null, so the fixed message is used instead.
                    loadListener?.onLoadError(e?.message ?: "加载失败")
                    // False lets Glide show the error drawable, which is the placeholder.
                    return false
                }
            })
            .into(this)
    }
    
    /**
     * 单独加载GIF格式的头像
     * @param url 头像URL
     * @param placeholderResId 占位图资源ID
     */
    fun loadGifAvatar(url: String, @DrawableRes placeholderResId: Int) {
        if (url.isEmpty()) {
            setImageResource(placeholderResId)
            return
        }
        
        isLoading = true
        loadListener?.onLoadStart()
        
        val requestOptions = RequestOptions()
            .placeholder(placeholderResId)
            .error(placeholderResId)
            .diskCacheStrategy(DiskCacheStrategy.DATA) // 缓存原始数据
            .dontTransform() // 禁用转换
        
        // asGif accepts only GIF data, so any other format ends in onLoadFailed and then in the
        // fallback.
        Glide.with(context)
            .asGif()
            .load(url)
            .apply(requestOptions)
            .listener(object : com.bumptech.glide.request.RequestListener<GifDrawable> {
                override fun onResourceReady(
                    resource: GifDrawable,
                    model: Any,
                    target: com.bumptech.glide.request.target.Target<GifDrawable>,
                    dataSource: com.bumptech.glide.load.DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.d(TAG, "GIF加载成功")
                    isLoading = false
                    // Always true here, because this request can only succeed with a GifDrawable.
                    loadListener?.onLoadSuccess(true)
                    return false
                }

                override fun onLoadFailed(
                    e: com.bumptech.glide.load.engine.GlideException?,
                    model: Any?,
                    target: com.bumptech.glide.request.target.Target<GifDrawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.e(TAG, "GIF加载失败", e)
                    // No onLoadError fires on this path. post runs loadAvatar after this callback
                    // returns, and loadAvatar calls onLoadStart a second time and sets isLoading
                    // back to true.
                    isLoading = false
                    // 尝试普通方式加载
                    post { loadAvatar(url, placeholderResId) }
                    return false
                }
            })
            .into(this)
    }
    
    
    /**
     * 加载监听接口
     */
    interface OnLoadListener {
        /**
         * Called only when a non-empty url starts a request, before any result arrives.
         */
        fun onLoadStart()
        fun onLoadSuccess(isAnimated: Boolean)
        /**
         * Receives the GlideException message, or a fixed fallback text when that message is
         * missing.
         */
        fun onLoadError(errorMsg: String)
    }
    
    companion object {
        private const val TAG = "RoundedAvatarView"
    }
}
