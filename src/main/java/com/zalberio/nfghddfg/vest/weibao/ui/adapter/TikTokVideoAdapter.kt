/*
 * Runs a vertically paged feed of template videos: each row shows a title, description, favorite
 * star, a face picker list and a make button, and each row's video plays through an ExoPlayer. The
 * host calls playAt for the row in view, which releases the previous player and reuses or creates
 * one, then prepareNext builds paused players for the attached neighbours. Players live in
 * currentPlayer and preparedPlayers, both keyed by adapter position and located through
 * attachedHolders, which the attach and detach callbacks keep. Picking a face stores it per
 * position in selectedFaceMap, and the make button reads it to either start creation directly or
 * open the detail screen.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.vest.weibao.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.vest.weibao.utils.FaceLibraryManager
import com.zalberio.nfghddfg.vest.weibao.utils.FavoriteManager
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.material.imageview.ShapeableImageView

/**
 * data is mutated in place by setData and addData, so every map here keyed by position refers to
 * indices in this list; onAddFaceClick is optional and a null value makes the add-face button do
 * nothing.
 */
class TikTokVideoAdapter(private val data: MutableList<SzkjModuleRespAPPVO>, private val onAddFaceClick: (() -> Unit)? = null) : RecyclerView.Adapter<TikTokVideoAdapter.VH>() {

    /**
     * The single player currently playing, owned by this adapter until releasePlayer releases it
     * and sets it to null; playAt never leaves it stored in preparedPlayers.
     */
    private var currentPlayer: ExoPlayer? = null
    /**
     * Despite the name, this is set when a holder is attached to the window, not when it is bound,
     * so it is the most recently attached holder.
     */
    private var currentBoundViewHolder: VH? = null // 当前绑定的ViewHolder
    /**
     * One-way flag set by destroy; playAt and prepareNext return early once it is true, but the
     * other public methods still run.
     */
    private var isDestroyed = false // 销毁标志
    /**
     * Position of the row that playAt last targeted, or -1 after releaseAllPlayers or when no
     * holder was found; playAt skips any call whose index equals it.
     */
    private var currentIndex = -1 // 记录当前位置
    /**
     * Paused players built ahead of time, keyed by adapter position; cleanupDistantPreparedPlayers
     * keeps only keys within two positions of the playing row.
     */
    private val preparedPlayers = mutableMapOf<Int, ExoPlayer>() // 预加载播放器缓存

    // 使用Map来存储每个位置的选中人脸信息
    private val selectedFaceMap = mutableMapOf<Int, SelectedFaceInfo>()

    // 已附加的ViewHolder，按位置记录
    private val attachedHolders = mutableMapOf<Int, VH>()

    // 选中人脸信息
    data class SelectedFaceInfo(
        val faceId: String,
        val faceUrl: String
    )

    /**
     * Holds one row's views plus the face picker state, which is rebuilt on each bind.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val playerView: PlayerView = itemView.findViewById(R.id.player_view)
        val cover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        val title: TextView = itemView.findViewById(R.id.tv_title)
        val desc: TextView = itemView.findViewById(R.id.tv_desc)
        val rvFaces: RecyclerView = itemView.findViewById(R.id.rv_faces)
        val btnAddFace: ImageView = itemView.findViewById(R.id.btn_add_face)
        val ivFavorite: ImageView = itemView.findViewById(R.id.iv_favorite)
        val btnDoSame: TextView = itemView.findViewById(R.id.btn_do_same) // 做同款按钮
        // Replaced, not updated, each time a face list arrives, so any selection highlight inside
        // the old adapter is lost.
        var faceAdapter: FaceGalleryAdapter? = null
        // Position this holder last requested a face list for; loadFaceLibrary compares it in its
        // callback so a list fetched for an earlier bind is not shown on a recycled row.
        var facePosition: Int = RecyclerView.NO_POSITION
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tiktok_video, parent, false)
        return VH(v)
    }
    
    /**
     * Resets every view and listener from the item at position, since holders are recycled between
     * rows; the listeners capture position and item from this bind.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = data[position] // 获取当前项的数据
        holder.title.text = item.name ?: "无标题模板"
        // A blank description, such as "   ", is shown as an empty string rather than whitespace.
        holder.desc.text = item.describe?.takeIf { it.isNotBlank() } ?: ""
        // 添加null安全检查
        val cover = item.cover
        GlideUtil.load(holder.cover.context, cover ?: "", holder.cover)

        // Installing a no-op listener makes the row clickable, so taps on empty parts of the row
        // are consumed by the row itself.
        holder.itemView.setOnClickListener { }
        holder.cover.visibility = View.GONE
        holder.playerView.visibility = View.VISIBLE
        // A recycled view gets the playing player only if this is the playing row, otherwise the
        // prepared player for the position, or null, which detaches any player left from the row
        // it showed before.
        holder.playerView.player = if (position == currentIndex) currentPlayer else preparedPlayers[position]

        // 初始化人脸库RecyclerView - 强制加载，无论是否有模板人脸数据
        holder.rvFaces.layoutManager = LinearLayoutManager(holder.itemView.context, RecyclerView.VERTICAL, false).apply {
            // 设置预加载数量，提升流畅度
            isItemPrefetchEnabled = true
        }

        // Clears any padding the face list had, so rows always start with zero padding.
        holder.rvFaces.setPadding(0, 0, 0, 0)

        // 强制加载人脸库，无论当前内存中是否有数据
        LogUtils.d("TikTokVideoAdapter", "开始加载人脸库，position=$position")
        // Must be set before loadFaceLibrary so its success callback sees the matching position.
        holder.facePosition = position
        loadFaceLibrary(position, holder)

        // 设置添加人脸按钮点击事件 - 始终显示
        holder.btnAddFace.setOnClickListener {
            onAddFaceClick?.invoke()
        }

        // 设置收藏按钮状态和点击事件
        val isFavorite = item.isSelected()
        // The star icon is read from item.isSelected() at bind time; onSuccess below writes
        // item.select so the next bind agrees.
        holder.ivFavorite.setImageResource(
            if (isFavorite) R.mipmap.star_select3x else R.mipmap.star_unselect3x
        )

        // 设置收藏按钮点击事件
        holder.ivFavorite.setOnClickListener {
            // The id falls back to 0 when the template has none; the current state is passed so
            // the manager knows which way to toggle.
            FavoriteManager.getInstance().toggleFavoriteWithToast(
                holder.itemView.context,
                item.id ?: 0L,
                item.isSelected(),
                object : FavoriteManager.FavoriteCallback {
                    // item is the object from data captured at bind time, so the new state is
                    // written to the list even if the row has scrolled away.
                    override fun onSuccess(isFavorite: Boolean) {
                        // 更新数据中的收藏状态
                        item.select = if (isFavorite) 1L else 0L
                        // 更新按钮图标（仅当该行仍显示此模板）
                        if (holder.bindingAdapterPosition == position) holder.ivFavorite.setImageResource(
                            if (isFavorite) R.mipmap.star_select3x else R.mipmap.star_unselect3x
                        )
                    }

                    override fun onError(errorMsg: String) {
                        LogUtils.e("TikTokVideoAdapter", "toggle favorite error: $errorMsg")
                    }
                }
            )
        }

        // Reads the selection at click time, so a face picked after binding is still used.
        holder.btnDoSame.setOnClickListener {
            // 统计按钮点击事件 - 视频页面添加同款点击
            UmengEventTracker.trackVideoClick(holder.itemView.context, "make", item.id?.toString())

            // 获取当前位置的人脸信息
            val selectedFaceInfo = selectedFaceMap[position]

            // Example: picking a face whose id is 42 stores faceId "42" for this position and the
            // click starts creation; with no pick, or a face without id, the detail screen opens
            // instead.
            if (selectedFaceInfo != null && selectedFaceInfo.faceId.isNotEmpty()) {
                // 有选中的人脸，直接开始制作
                LogUtils.d("TikTokVideoAdapter", "有选中的人脸，直接开始制作 faceId=${selectedFaceInfo.faceId}")
                startCreationDirectly(holder.itemView.context, item, selectedFaceInfo)
            } else {
                // 用户还没有选择人脸，跳转到详情页让用户选择
                LogUtils.d("TikTokVideoAdapter", "没有选中的人脸，跳转到详情页")

                // When getViewType() returns 0 the Vest variant of the detail screen is chosen,
                // otherwise the standard one; the same test picks the progress screen later.
                val isVestMode = PayPopManager.getInstance().getViewType() == 0
                LogUtils.d("TikTokVideoAdapter", "是否审核模式: $isVestMode")

                val targetActivity = if (isVestMode) {
                    TemplateDetailVestActivity::class.java
                } else {
                    TemplateDetailActivity::class.java
                }
                // The id is passed as a string and a missing id or name becomes an empty string.
                val intent = Intent(holder.itemView.context, targetActivity).apply {
                    putExtra("template_id", item.id?.toString() ?: "")
                    putExtra("template_title", item.name ?: "")
                    // 传递数据来源标识 - 从VideoCFragment进入
                    putExtra("source", "VideoCFragment")
                }
                holder.itemView.context.startActivity(intent)
            }
        }
    }

    /**
     * 加载人脸库数据
     */
    private fun loadFaceLibrary(position: Int, holder: VH, retryCount: Int = 0) {
        // Each call asks the manager anew; the callback may arrive after the holder was rebound,
        // which the facePosition check handles.
        FaceLibraryManager.getInstance().getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                // Drops the result if the holder now shows another row; for example a holder bound
                // to 3 then rebound to 7 ignores the list fetched for 3.
                if (holder.facePosition != position) return
                LogUtils.d("TikTokVideoAdapter", "人脸库加载成功，position=$position，数量=${faceList.size}")
                // The selection lambda writes selectedFaceMap for this bind's position, not for
                // whatever the holder shows later.
                holder.faceAdapter = FaceGalleryAdapter(faceList) { selectedFace ->
                    // 保存选中的人脸信息
                    val faceId = selectedFace.id?.toString() ?: ""
                    val faceUrl = selectedFace.url ?: ""
                    // A face whose id is null gives an empty faceId and is not stored, so the make
                    // button keeps opening the detail screen.
                    if (faceId.isNotEmpty()) {
                        selectedFaceMap[position] = SelectedFaceInfo(faceId, faceUrl)
                        LogUtils.d("TikTokVideoAdapter", "select face id=$faceId url=$faceUrl at position=$position")
                    }
                }
                holder.rvFaces.adapter = holder.faceAdapter
                LogUtils.d("TikTokVideoAdapter", "人脸库适配器已设置，position=$position")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("TikTokVideoAdapter", "load faces error at position=$position: $errorMsg")
                // 如果是正在加载的错误，延迟重试（最多重试3次）
                if (errorMsg.contains("正在加载中") && retryCount < 3) {
                    LogUtils.d("TikTokVideoAdapter", "人脸库正在加载中，300ms后重试，position=$position, retryCount=$retryCount")
                    // The retry is posted on the face list view, so it runs on that view's thread
                    // after 300 ms and keeps the same holder and position.
                    holder.rvFaces.postDelayed({
                        loadFaceLibrary(position, holder, retryCount + 1)
                    }, 300)
                }
            }
        })
    }

    /**
     * Counts the mutable list directly, so it reflects setData and addData immediately.
     */
    override fun getItemCount(): Int = data.size

    /**
     * 开始直接制作
     */
    private fun startCreationDirectly(context: Context, item: SzkjModuleRespAPPVO, selectedFace: SelectedFaceInfo) {
        // Called only from the make button, and only when a non-empty faceId was stored for the
        // row.
        LogUtils.d("TikTokVideoAdapter", "=== 开始直接制作 ===")
        LogUtils.d("TikTokVideoAdapter", "模板ID: ${item.id}")
        LogUtils.d("TikTokVideoAdapter", "模板名称: ${item.name}")
        LogUtils.d("TikTokVideoAdapter", "人脸ID: ${selectedFace.faceId}")
        LogUtils.d("TikTokVideoAdapter", "人脸URL: ${selectedFace.faceUrl}")

        // 预检查需要Activity
        if (context !is Activity) {
            LogUtils.e("TikTokVideoAdapter", "Context不是Activity类型，无法进行预检查")
            return
        }

        // 创建预检查管理器
        val preCheckManager = CreationPreCheckManager(context)

        // 开始预检查（不传图片）
        preCheckManager.startPreCheck("", 0, object : CreationPreCheckManager.PreCheckCallback {
            // Success and the two image-related failures below lead to the same creation path.
            override fun onPreCheckSuccess() {
                // 预检查通过，直接开始制作
                performCreationWithFace(context, item, selectedFace)
            }

            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e("TikTokVideoAdapter", "预检查失败: $errorType, $message")

                // Storage and network failures show a message and stop; image-related failures are
                // treated as passable because the face comes from the library; every other error
                // type ends silently after logging.
                when (errorType) {
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        ToastUtil.show(context, "存储空间不足，请清理后再试")
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        ToastUtil.show(context, "网络连接失败，请检查网络后再试")
                    }
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL,
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                        // 图片相关的错误，但这里我们有选中的人脸，可以继续
                        performCreationWithFace(context, item, selectedFace)
                    }
                    else -> {
                        // 其他错误不做处理
                    }
                }
            }
        })
    }

    /**
     * 执行制作操作
     */
    private fun performCreationWithFace(activity: Activity, item: SzkjModuleRespAPPVO, selectedFace: SelectedFaceInfo) {
        // 准备制作参数
        val imgIds = mutableListOf<Long>().apply {
            // A non-numeric faceId yields an empty array instead of failing; for example "42"
            // gives [42].
            selectedFace.faceId.toLongOrNull()?.let { add(it) }
        }

        // 根据模板信息确定参数
        val faceNum = item.faceNum ?: 1L

        // 优化模板类型判断逻辑
        val templateType = getOptimizedTemplateType(item)

        LogUtils.d("TikTokVideoAdapter", "=== 制作参数准备 ===")
        LogUtils.d("TikTokVideoAdapter", "模板ID: ${item.id}")
        LogUtils.d("TikTokVideoAdapter", "原始type: ${item.type}")
        LogUtils.d("TikTokVideoAdapter", "原始moduleType: ${item.moduleType}")
        LogUtils.d("TikTokVideoAdapter", "优化后的模板类型: $templateType")
        LogUtils.d("TikTokVideoAdapter", "人脸数量: $faceNum")
        LogUtils.d("TikTokVideoAdapter", "人脸URL: ${selectedFace.faceUrl}")
        LogUtils.d("TikTokVideoAdapter", "imgIds: $imgIds")

        // 检查是否为审核模式，决定使用哪个ProgressActivity
        val isVestMode = PayPopManager.getInstance().getViewType() == 0
        LogUtils.d("TikTokVideoAdapter", "是否审核模式: $isVestMode")

        // Same getViewType() test as the detail screen choice: 0 selects the Vest progress screen.
        val progressActivityClass = if (isVestMode) {
            QWACreationProgressVestActivity::class.java
        } else {
            QWACreationProgressActivity::class.java
        }

        // 跳转到制作进度页面
        val intent = Intent(activity, progressActivityClass).apply {
            // 传递图片信息
            putExtra("processing_image_url", selectedFace.faceUrl)

            // 传递模板信息
            putExtra("template_id", item.id?.toString() ?: "")
            putExtra("template_title", item.name ?: "")
            putExtra("template_type", templateType)

            // 传递人脸库相关参数
            putExtra("is_using_face_library", true)
            putExtra("face_num", faceNum)
            putExtra("face_id", selectedFace.faceId)

            // 传递其他参数
            putExtra("make_time", item.makeTime ?: 0L)
            // Passed as a primitive long array, so the receiver reads it as LongArray.
            putExtra("img_ids", imgIds.toLongArray())

            // 传递模板封面URL用于显示
            putExtra("template_cover_url", item.cover ?: "")
        }

        LogUtils.d("TikTokVideoAdapter", "跳转到CreationProgressActivity")
        activity.startActivity(intent)
    }

    /**
     * 优化后的模板类型判断逻辑
     * @param item 模板数据
     * @return 模板类型：1=视频模式, 2=多图模式, 3=单图模式
     */
    private fun getOptimizedTemplateType(item: SzkjModuleRespAPPVO): Int {
        // Example: type 1 with moduleType 2 gives TYPE_MULTI_IMAGE; type 1 with moduleType 1 or
        // anything else, type 3, or an unknown or null type all give TYPE_SINGLE_IMAGE; only type
        // 2 gives TYPE_VIDEO.
        return when (item.type) {
            1L -> { // 图片类型
                when (item.moduleType) {
                    1L -> {
                        LogUtils.d("TikTokVideoAdapter", "图片类型 + 模板类型 -> 单图模式")
                        QWACreationProgressActivity.TYPE_SINGLE_IMAGE // 单图模式
                    }
                    2L -> {
                        LogUtils.d("TikTokVideoAdapter", "图片类型 + 合集类型 -> 多图模式")
                        QWACreationProgressActivity.TYPE_MULTI_IMAGE // 多图模式
                    }
                    else -> {
                        LogUtils.d("TikTokVideoAdapter", "图片类型 + 未知moduleType -> 默认单图模式")
                        QWACreationProgressActivity.TYPE_SINGLE_IMAGE // 默认单图模式
                    }
                }
            }
            2L -> {
                LogUtils.d("TikTokVideoAdapter", "视频类型 -> 视频模式")
                QWACreationProgressActivity.TYPE_VIDEO // 视频模式
            }
            3L -> {
                LogUtils.d("TikTokVideoAdapter", "玩法类型 -> 玩法模式")
                // 玩法模式归类为单图模式
                QWACreationProgressActivity.TYPE_SINGLE_IMAGE // 单图模式
            }
            else -> {
                LogUtils.d("TikTokVideoAdapter", "未知类型 -> 默认单图模式")
                QWACreationProgressActivity.TYPE_SINGLE_IMAGE // 默认单图模式
            }
        }
    }

    /**
     * Players are released before the list changes because their keys are old positions;
     * releaseAllPlayers also resets currentIndex, so playAt for any index runs again afterwards.
     */
    fun setData(newData: List<SzkjModuleRespAPPVO>) {
        releaseAllPlayers() // 清理现有播放器
        data.clear()
        data.addAll(newData)
        // A full refresh rebinds every visible row, which reloads the face lists.
        notifyDataSetChanged()

        // 清空选中的人脸信息
        selectedFaceMap.clear()
    }

    /**
     * Appending leaves existing positions unchanged, so players, attached holders and face picks
     * keep their keys; an empty list notifies a zero-length range.
     */
    fun addData(more: List<SzkjModuleRespAPPVO>) {
        val start = data.size
        data.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    /**
     * Makes index the playing row: skips destroyed, out-of-range and already current indices,
     * releases the old player, trims distant prepared players, then reuses or creates a player and
     * prepares neighbours.
     */
    fun playAt(index: Int) {
        LogUtils.d("TikTokVideoAdapter", "playAt called: index=$index, isDestroyed=$isDestroyed, dataSize=${data.size}, currentIndex=$currentIndex")
        if (isDestroyed) {
            LogUtils.d("TikTokVideoAdapter", "playAt: adapter is destroyed, returning")
            return
        }
        if (index !in data.indices) {
            LogUtils.d("TikTokVideoAdapter", "playAt: invalid index, returning")
            return
        }
        if (currentIndex == index) {
            LogUtils.d("TikTokVideoAdapter", "playAt: same index, returning")
            return
        }

        // Releasing first keeps at most one playing player; releasePlayer also removes that
        // instance from preparedPlayers.
        releasePlayer()
        // 清理远离当前位置的预加载播放器
        cleanupDistantPreparedPlayers(index)

        // currentIndex is updated before the url and holder checks. If no holder is found it is
        // reset, so a later playAt with the same index can try again.
        currentIndex = index // 更新当前位置
        val item = data[index]
        val url = item.url
        LogUtils.d("TikTokVideoAdapter", "playAt index=$index url=$url")
        // currentIndex stays at index on this return, so a repeat playAt for the same index stops
        // at the same-index check.
        if (url.isNullOrEmpty()) {
            LogUtils.d("TikTokVideoAdapter", "playAt: videoUrl is empty, returning")
            return
        }

        // If the target row is not recorded as attached, this falls back to the most recently
        // attached holder, but only when that holder is bound to the same row.
        val holder = attachedHolders[index] ?: currentBoundViewHolder?.takeIf { it.bindingAdapterPosition == index }
        // Resetting to -1 lets the host call playAt for this index again once the row is attached.
        if (holder == null) {
            currentIndex = -1
            LogUtils.d("TikTokVideoAdapter", "playAt: no holder found for index=$index, attachedHolders=${attachedHolders.keys}, currentBoundViewHolder=$currentBoundViewHolder")
            return
        }

        val context = holder.itemView.context

        // 设置当前项的UI
        holder.cover.visibility = View.GONE
        holder.playerView.visibility = View.VISIBLE

        // 检查是否有预加载的播放器
        currentPlayer = if (preparedPlayers.containsKey(index)) {
            val preparedPlayer = preparedPlayers.remove(index)!!
            // 检查预加载的播放器是否有效
            if (isPlayerValid(preparedPlayer)) {
                try {
                    // 使用预加载的播放器
                    preparedPlayer.playWhenReady = true
                    // Prepared players may have been looping paused, so playback restarts from
                    // zero.
                    preparedPlayer.seekTo(0) // 重置到开始位置
                    preparedPlayer
                } catch (e: Exception) {
                    LogUtils.e("TikTokVideoAdapter", "Error reusing prepared player: ${e.message}")
                    // 如果预加载播放器出错，释放它并创建新的
                    try {
                        preparedPlayer.release()
                    } catch (e2: Exception) {
                        LogUtils.e("TikTokVideoAdapter", "Error releasing invalid player: ${e2.message}")
                    }
                    // Falls back to a fresh player only after the prepared one fails; the fresh
                    // one starts playing as soon as it is ready.
                    createNewPlayer(context, url, true)
                }
            } else {
                // 如果预加载播放器无效，释放它并创建新的
                try {
                    preparedPlayer.release()
                } catch (e: Exception) {
                    LogUtils.e("TikTokVideoAdapter", "Error releasing invalid player: ${e.message}")
                }
                createNewPlayer(context, url, true)
            }
        } else {
            createNewPlayer(context, url, true)
        }

        // 设置播放器到UI
        holder.playerView.player = currentPlayer
        // ZOOM fills the view by cropping instead of letterboxing.
        holder.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM

        // 预加载相邻视频
        prepareAdjacentVideos(index)
    }

    /**
     * 创建新的播放器实例
     */
    private fun createNewPlayer(ctx: Context, videoUrl: String, playWhenReady: Boolean = false): ExoPlayer {
        // Caps video at SD size, prefers MP4 and forbids adaptive switches that would mix MIME
        // types or break seamless playback.
        val trackSelector = DefaultTrackSelector(ctx)
        val parameters = trackSelector.buildUponParameters()
            .setMaxVideoSizeSd()
            .setPreferredVideoMimeType(MimeTypes.VIDEO_MP4)
            .setAllowVideoMixedMimeTypeAdaptiveness(false)
            .setAllowVideoNonSeamlessAdaptiveness(false)
        trackSelector.setParameters(parameters)

        val player = ExoPlayer.Builder(ctx)
            .setTrackSelector(trackSelector)
            .build()

        // Uri.parse does not check the string, so a bad URL only surfaces later as a player error.
        player.setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)))
        // Loops one item, so a row's video repeats until playAt moves on.
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.playWhenReady = playWhenReady
        // prepare starts loading immediately; with playWhenReady false the player buffers but
        // stays paused.
        player.prepare()

        return player
    }

    /**
     * 预加载相邻视频
     */
    private fun prepareAdjacentVideos(currentIndex: Int) {
        // Tries the next row first, then the previous; for index 0 only row 1 is tried, and
        // prepareNext skips rows that are not attached.
        val nextIndex = currentIndex + 1
        if (nextIndex < data.size) {
            prepareNext(nextIndex)
        }
        val prevIndex = currentIndex - 1
        if (prevIndex >= 0) {
            prepareNext(prevIndex)
        }
    }

    /**
     * 清理远离当前位置的预加载播放器 - 优化内存使用
     */
    private fun cleanupDistantPreparedPlayers(currentIndex: Int) {
        // 只保留当前位置附近的播放器（前后各2个位置）
        val keepRange = (currentIndex - 2)..(currentIndex + 2)
        // Keys are collected into a list first so the map is not changed while its key set is
        // iterated; example: playing index 5 keeps keys 3 to 7 and releases the rest.
        val keysToRemove = preparedPlayers.keys.filter { it !in keepRange }

        keysToRemove.forEach { key ->
            val player = preparedPlayers.remove(key)
            player?.let {
                try {
                    it.release()
                    LogUtils.d("TikTokVideoAdapter", "Cleaned up distant prepared player at index=$key")
                } catch (e: Exception) {
                    LogUtils.e("TikTokVideoAdapter", "Error releasing distant player: ${e.message}")
                }
            }
        }
    }

    /**
     * 检查播放器是否有效
     */
    private fun isPlayerValid(player: ExoPlayer?): Boolean {
        // Returns false only for null or when one of the three reads below throws; the values read
        // are discarded.
        if (player == null) {
            return false
        }

        return try {
            // 尝试访问播放器的基本属性来检查有效性
            player.playbackState
            player.applicationLooper
            player.currentMediaItem
            true
        } catch (e: IllegalStateException) {
            LogUtils.e("TikTokVideoAdapter", "Player is in invalid state: ${e.message}")
            false
        } catch (e: Exception) {
            LogUtils.e("TikTokVideoAdapter", "Player is invalid: ${e.message}")
            false
        }
    }

    /**
     * Attach, not bind, fills attachedHolders, so playAt and prepareNext only find rows
     * RecyclerView has put on screen.
     */
    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        currentBoundViewHolder = holder
        // 记录ViewHolder的位置
        val position = holder.bindingAdapterPosition
        // A holder with no adapter position, such as one whose item was just removed, is not
        // recorded.
        if (position != RecyclerView.NO_POSITION) {
            attachedHolders[position] = holder
        }
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        // Cleared only if the detaching holder is the last attached one, so playAt's fallback
        // never points at a detached holder.
        if (holder == currentBoundViewHolder) {
            currentBoundViewHolder = null
        }
        // 移除ViewHolder记录
        val position = holder.bindingAdapterPosition
        // Removes by the holder's current position; if it has no position here, its old entry
        // stays in the map.
        if (position != RecyclerView.NO_POSITION) {
            attachedHolders.remove(position)
        }
    }

    /**
     * Builds a paused player for index and shows it in that row; it does nothing if the adapter is
     * destroyed, the index is out of range, the URL is empty, a player already exists there, or
     * the row is not attached.
     */
    fun prepareNext(index: Int) {
        if (isDestroyed || index !in data.indices) {
            return
        }
        val item = data[index]
        val url = item.url
        if (url.isNullOrEmpty()) return

        // 避免重复预加载同一个位置
        if (preparedPlayers.containsKey(index)) {
            return
        }

        // 检查这个位置是否已经有ViewHolder
        val holder = attachedHolders[index] ?: return
        LogUtils.d("TikTokVideoAdapter", "prepareNext index=$index url=$url")

        // 显示视频播放器
        holder.cover.visibility = View.GONE
        holder.playerView.visibility = View.VISIBLE

        val context = holder.itemView.context
        val nextPlayer = createNewPlayer(context, url, false)

        // Attaching now lets the row show the first frame before it becomes current; playAt later
        // reuses this same instance.
        holder.playerView.player = nextPlayer
        holder.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        // Once stored, onBindViewHolder hands this player to any view rebound at this position.
        preparedPlayers[index] = nextPlayer
    }

    /**
     * 释放当前播放器
     */
    fun releasePlayer() {
        // Any map entry holding the same instance is removed first so the same player is not
        // released twice.
        try {
            currentPlayer?.let { player ->
                // 从预加载映射中移除
                preparedPlayers.entries.removeIf { it.value == player }
                // 释放播放器
                player.release()
            }
        } catch (e: Exception) {
            LogUtils.e("TikTokVideoAdapter", "Error releasing current player: ${e.message}")
        } finally {
            // Cleared in finally so a throwing release still leaves no reference to the released
            // player.
            currentPlayer = null
        }
    }

    /**
     * 释放所有播放器
     */
    fun releaseAllPlayers() {
        releasePlayer()
        preparedPlayers.values.forEach { player ->
            try {
                // Each prepared player is released separately so one failure does not skip the
                // rest.
                player.release()
            } catch (e: Exception) {
                LogUtils.e("TikTokVideoAdapter", "Error releasing prepared player: ${e.message}")
            }
        }
        preparedPlayers.clear()
        currentIndex = -1 // 重置当前位置
        LogUtils.d("TikTokVideoAdapter", "releaseAllPlayers: reset currentIndex to -1")
    }

    /**
     * 设置播放器音量
     */
    fun setVolume(volume: Float) {
        currentPlayer?.volume = volume
        preparedPlayers.values.forEach { player ->
            try {
                player.volume = volume
            } catch (e: Exception) {
                LogUtils.e("TikTokVideoAdapter", "Error setting player volume: ${e.message}")
            }
        }
        LogUtils.d("TikTokVideoAdapter", "Set volume to $volume")
    }

    /**
     * 销毁adapter，清理资源
     */
    fun destroy() {
        isDestroyed = true
        releaseAllPlayers()
    }

    /**
     * 刷新指定位置的人脸库数据
     */
    fun refreshFaceLibraryAt(position: Int, recyclerView: RecyclerView) {
        LogUtils.d("TikTokVideoAdapter", "refreshFaceLibraryAt: position=$position")
        val holder = recyclerView.findViewHolderForAdapterPosition(position) as? VH
        if (holder == null) {
            LogUtils.w("TikTokVideoAdapter", "refreshFaceLibraryAt: holder not found at position=$position")
            return
        }

        // 重新获取人脸库
        FaceLibraryManager.getInstance().getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("TikTokVideoAdapter", "refreshFaceLibraryAt: 人脸库加载成功，position=$position，数量=${faceList.size}")
                // Like loadFaceLibrary, the lambda stores picks under the position given to this
                // call.
                holder.faceAdapter = FaceGalleryAdapter(faceList) { selectedFace ->
                    // 保存选中的人脸信息
                    val faceId = selectedFace.id?.toString() ?: ""
                    val faceUrl = selectedFace.url ?: ""
                    if (faceId.isNotEmpty()) {
                        selectedFaceMap[position] = SelectedFaceInfo(faceId, faceUrl)
                        LogUtils.d("TikTokVideoAdapter", "select face id=$faceId url=$faceUrl at position=$position")
                    }
                }
                holder.rvFaces.adapter = holder.faceAdapter
                LogUtils.d("TikTokVideoAdapter", "refreshFaceLibraryAt: 人脸库适配器已更新，position=$position")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("TikTokVideoAdapter", "refreshFaceLibraryAt: 加载失败，position=$position, error=$errorMsg")
            }
        })
    }
}
