/*
 * An ImageView that clips whatever drawable it shows to the largest circle fitting inside its
 * padding, and can stroke a border along that same circle. The circle is recomputed in
 * onSizeChanged and held in one Path, which onDraw uses both as the clip and as the border
 * outline. The two load methods fetch an image URL through Glide into the view itself and set
 * isLoading while a request is in flight. They report start, success with an animated flag, or
 * failure to an optional OnLoadListener, and a failed GIF load retries through the general loader.
 */
package com.zalberio.nfghddfg.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.zalberio.nfghddfg.R

class RoundedAvatarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Created in initPaints from init, after the XML attributes are read, so the setters below can
     * update it at any later time.
     */
    private lateinit var borderPaint: Paint
    private var borderColor: Int = Color.WHITE
    private var borderWidth: Float = 4.0f
    private var showBorder = true

    private var loadListener: OnLoadListener? = null

    /**
     * Set true when a request starts and false in either Glide callback; an empty URL leaves it
     * untouched.
     */
    var isLoading = false
        private set


    private val circlePath = Path() // 圆形裁剪路径，用于onDraw时裁剪内容

    private var availableWidth: Int = 0
    private var availableHeight: Int = 0
    private var radius = 0f

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.CircularAvatarView, 0, 0
            )

            borderColor = typedArray.getColor(R.styleable.CircularAvatarView_borderColor, Color.WHITE)
            // getDimension returns pixels, so the 4.0f default means 4 pixels, while an XML value
            // given in dp is converted by the framework.
            borderWidth =
                typedArray.getDimension(R.styleable.CircularAvatarView_borderWidth, 4.0f)
            this.showBorder = typedArray.getBoolean(R.styleable.CircularAvatarView_showBorder, true)

            typedArray.recycle()
        }

        initPaints()
        // 设置 ImageView 属性
        setScaleType(ImageView.ScaleType.CENTER_CROP)
        setAdjustViewBounds(false)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * 初始化画笔
     */
    private fun initPaints() {
        // 边框画笔
        borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.setColor(borderColor)
        borderPaint.strokeWidth = borderWidth
        borderPaint.isAntiAlias = true
    }


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // 重新计算可用尺寸，但不改变本View的宽高
        availableWidth = w - getPaddingLeft() - getPaddingRight()
        // Padding is subtracted here so the circle is placed within the content area only.
        availableHeight = h - getPaddingTop() - getPaddingBottom()

        // 重新创建圆形路径
        updateCirclePath()
    }

    /**
     * 更新圆形路径
     */
    private fun updateCirclePath() {
        // With no content area, the previous path, possibly still empty, is kept.
        if (availableWidth <= 0 || availableHeight <= 0) {
            return
        }

        // 使用可用空间的较小值作为直径
        val diameter = minOf(availableWidth, availableHeight).toFloat()
        // For a 120 by 100 view with padding 10 on every side, the available area is 100 by 80, so
        // the diameter is 80, the radius 40 and the center (60, 50).
        radius = diameter / 2f

        // 计算圆心（基于可用空间）
        val centerX = getPaddingLeft() + availableWidth / 2f
        val centerY = getPaddingTop() + availableHeight / 2f

        // 创建圆形路径用于普通视图的裁剪
        circlePath.reset()
        circlePath.addCircle(centerX, centerY, radius, Path.Direction.CW)
        circlePath.close()
    }

    /**
     * The clip is saved and restored so it limits only the image. The border drawn afterwards is
     * centered on the circle, so half of borderWidth extends outside the clipped content.
     */
    override fun onDraw(canvas: Canvas) {
        // 无论是否显示边框，都先绘制内容（圆角裁剪）
        canvas.save()
        canvas.clipPath(circlePath)
        super.onDraw(canvas)
        canvas.restore()

        // 根据开关决定是否绘制边框
        if (this.showBorder && borderWidth > 0) {
            // 绘制边框（不在圆形路径内）
            canvas.drawPath(circlePath, borderPaint)
        }
    }

    /**
     * 设置圆形头像图片 - 普通图片加载（支持渐变动画）
     *
     * @param url 图片URL
     * @param placeholderResId 占位图资源ID
     */
    fun loadAvatar(url: String, placeholderResId: Int) {
        // An empty URL shows the placeholder directly, makes no request and calls no listener
        // method.
        if (url.isEmpty()) {
            setImageResource(placeholderResId)
            return
        }

        // 标记加载中并通知监听器
        this.isLoading = true
        if (null != loadListener) {
            loadListener!!.onLoadStart()
        }
      Log.d(TAG, "开始加载头像: $url")

        // The same resource serves as placeholder and error image, and DATA caches the fetched
        // source data on disk. dontTransform stops Glide from adding its own crop, leaving
        // cropping to the CENTER_CROP scale type and the circular clip.
        val options = RequestOptions()
            .placeholder(placeholderResId)
            .error(placeholderResId)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontTransform()


        Glide.with(context)
            .load(url)
            .apply(options)
            .transition(DrawableTransitionOptions.withCrossFade())
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                  Log.d(TAG, "头像加载成功: $url")
                    isLoading = false

                    // GIF and animated-image results both count as animated, but only the
                    // AnimatedImageDrawable is started here, set to repeat forever.
                    val isAnimated = resource is GifDrawable    // GIF动画
                    // 如果是动画Drawable（如WebP动画），自动启动动画
                    val isAnimatedImage = resource is AnimatedImageDrawable
                    if (isAnimatedImage) {
                        val animatedDrawable = resource as AnimatedImageDrawable
                        animatedDrawable.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                        animatedDrawable.start()
                    }
                  Log.d(
                        TAG,
                        "是否为动图: " + (isAnimated || isAnimatedImage)
                    )

                    if (null != loadListener) {
                        // 同时检查传统GIF和WebP动画
                        loadListener!!.onLoadSuccess(
                            isAnimated || isAnimatedImage
                        )
                    }
                    // Returning false lets Glide go on to set the drawable into this view, with
                    // the cross-fade.
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                  Log.e(TAG, "头像加载失败: $url", e)
                    isLoading = false
                    if (null != loadListener) {
                        // A null exception or null message is reported as the fixed fallback text.
                        val errorMsg = e?.message ?: "加载失败"
                        loadListener!!.onLoadError(errorMsg)
                    }
                    return false
                }
            })
            .into(this)
    }

    /**
     * 设置圆形头像图片 - 支持GIF动图显示
     *
     * @param url GIF图片URL
     * @param placeholderResId 占位图资源ID
     */
    fun loadGifAvatar(url: String, placeholderResId: Int) {
        if (url.isEmpty()) {
            setImageResource(placeholderResId)
            return
        }

        // 标记加载中并通知监听器
        isLoading = true
        if (null != loadListener) {
            loadListener!!.onLoadStart()
        }

        val options = RequestOptions()
            .placeholder(placeholderResId)
            .error(placeholderResId)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .dontTransform()

        // asGif decodes the data only as a GIF, so a non-GIF URL ends in onLoadFailed below.
        Glide.with(context)
            .asGif()
            .load(url)
            .apply(options)
            .listener(object : RequestListener<GifDrawable> {
                override fun onResourceReady(
                    resource: GifDrawable,
                    model: Any,
                    target: Target<GifDrawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                  Log.d(TAG, "GIF加载成功")
                    isLoading = false
                    if (null != loadListener) {
                        loadListener!!.onLoadSuccess(true)
                    }
                    return false
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable>,
                    isFirstResource: Boolean
                ): Boolean {
                  Log.e(TAG, "GIF加载失败", e)
                    // The retry is posted to the view's message queue rather than started inside
                    // this callback. loadAvatar then sets isLoading again and calls onLoadStart a
                    // second time, and this path itself never calls onLoadError.
                    isLoading = false
                    // 如果GIF加载失败，尝试作为普通Drawable加载
                    post { loadAvatar(url, placeholderResId) }
                    return false
                }
            })
            .into(this)
    }

    fun setBorderColor(color: Int) {
        borderColor = color
        borderPaint.color = color
        invalidate()
    }

    /**
     * Only the stroke changes; the circle path keeps its radius, so a wider border extends further
     * on both sides of the same line.
     */
    fun setBorderWidth(width: Float) {
        borderWidth = width
        borderPaint.strokeWidth = width
        invalidate()
    }

    fun setShowBorder(show: Boolean) {
        showBorder = show
        invalidate()
    }

    fun getBorderColor(): Int = borderColor

    fun getBorderWidth(): Float = borderWidth

    fun isShowBorder(): Boolean = showBorder

    /**
     * Passing null removes the listener. Running loads read the field when they call back, so they
     * report to whichever listener is set at that time.
     */
    fun setOnLoadListener(listener: OnLoadListener?) {
        loadListener = listener
    }

    companion object {
        private const val TAG = "RoundedAvatarView"
    }

    /**
     * 加载监听器接口
     */
    interface OnLoadListener {
        /**
         * 加载失败
         * @param errorMsg 错误信息
         */
        fun onLoadError(errorMsg: String?)

        /**
         * 加载开始
         */
        fun onLoadStart()

        /**
         * 加载成功
         * @param isAnimated 是否为GIF或WebP动图
         */
        fun onLoadSuccess(isAnimated: Boolean)
    }
}
