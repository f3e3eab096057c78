/*
 * Runs a full-screen vertical video feed of templates in a RecyclerView, where each row shows the
 * template's video, name, description, the user's face list, a favourite star and a "do same"
 * button. Only one ExoPlayer plays at a time: the caller drives playAt, which stores the playing
 * player in currentPlayer, builds paused players for the neighbouring rows in preparedPlayers and
 * frees prepared players more than two rows away. The window attach and detach callbacks keep
 * attachedHolders up to date, and playAt and prepareNext look up views only there. A face chosen
 * in a row is stored per position in selectedFaceMap, and the row's button either starts creation
 * with that face after a pre-check or opens the template detail screen. Players are freed by
 * releasePlayer, releaseAllPlayers, setData and destroy.
 */
package com.zalberio.nfghddfg.ui.adapter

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
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.ui.activity.MFCCreationProgressActivity
import com.zalberio.nfghddfg.ui.activity.MFCCreationProgressVestActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.FaceLibraryManager
import com.zalberio.nfghddfg.utils.FavoriteManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.imageview.ShapeableImageView

/**
 * The adapter changes the given list in place through setData and addData, so the caller's list
 * changes with it. If onAddFaceClick is null, tapping the add-face button does nothing.
 */
class TikTokVideoAdapter(
    private val data: MutableList<SzkjModuleRespAPPVO>,
    private val onAddFaceClick: (() -> Unit)? = null
) : RecyclerView.Adapter<TikTokVideoAdapter.VH>() {

    /**
     * This is the player for currentIndex. playAt takes it out of preparedPlayers before it starts
     * playing, so the two never hold the same instance through playAt.
     */
    private var currentPlayer: ExoPlayer? = null

    // 已附加到窗口的 ViewHolder，按位置索引
    private val attachedHolders = mutableMapOf<Int, VH>()

    // 预加载的播放器，按位置索引
    private val preparedPlayers = mutableMapOf<Int, ExoPlayer>()

    /**
     * A value of -1 means nothing is playing. releaseAllPlayers resets it, and so does a playAt
     * call that finds no holder.
     */
    private var currentIndex = -1

    /**
     * Holds the most recently attached holder. playAt falls back to it when attachedHolders has no
     * entry for the index.
     */
    private var currentBoundViewHolder: VH? = null

    /**
     * Once destroy sets this, it is never cleared, so playAt and prepareNext stay no-ops for the
     * rest of this adapter's life.
     */
    private var isDestroyed = false

    /**
     * Only entries with a non-empty faceId are ever stored. faceUrl may be empty when the face
     * item has no url.
     */
    data class SelectedFaceInfo(
        val faceId: String,
        val faceUrl: String
    )

    // 每个位置上选中的人脸
    private val selectedFaceMap = mutableMapOf<Int, SelectedFaceInfo>()

    /**
     * Looks up all row views once, when the holder is created. Binding then only assigns values to
     * these fields.
     */
    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val playerView: PlayerView = itemView.findViewById(R.id.player_view)
        val cover: ShapeableImageView = itemView.findViewById(R.id.iv_cover)
        val title: TextView = itemView.findViewById(R.id.tv_title)
        val desc: TextView = itemView.findViewById(R.id.tv_desc)
        val rvFaces: RecyclerView = itemView.findViewById(R.id.rv_faces)
        val btnAddFace: ImageView = itemView.findViewById(R.id.btn_add_face)
        val ivFavorite: ImageView = itemView.findViewById(R.id.iv_favorite)
        val btnDoSame: TextView = itemView.findViewById(R.id.btn_do_same)
        var faceAdapter: FaceGalleryAdapter? = null
        /**
         * Records which adapter position the last face-list request was made for. An answer that
         * arrives after the holder has been rebound to another row is dropped.
         */
        var facePosition: Int = RecyclerView.NO_POSITION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tiktok_video, parent, false)
        return VH(view)
    }

    /**
     * Sets up the text, cover, player, face list, star and button listeners for a row. Playback
     * itself does not start here: only playAt and prepareNext create players.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = data[position]
        holder.title.text = item.name ?: "无标题模板"
        holder.desc.text = item.describe?.takeIf { it.isNotBlank() } ?: ""

        val context = holder.cover.context
        GlideUtil.load(context, item.cover ?: "", holder.cover)
        // An empty listener makes the whole row clickable but gives it no action.
        holder.itemView.setOnClickListener { }

        // The cover is hidden on every bind, and the video surface is shown even when no player is
        // attached yet.
        holder.cover.visibility = View.GONE
        holder.playerView.visibility = View.VISIBLE
        // Either the playing player, the prepared player for this row or null is assigned. The
        // null case means a recycled holder never keeps showing another row's player.
        holder.playerView.player = if (position == currentIndex) currentPlayer else preparedPlayers[position]

        // A new vertical layout manager is created on every bind. The face list scrolls on its
        // own, inside the video row.
        holder.rvFaces.layoutManager = LinearLayoutManager(
            holder.itemView.context,
            LinearLayoutManager.VERTICAL,
            false
        ).apply {
            isItemPrefetchEnabled = true
        }

        holder.rvFaces.setPadding(0, 0, 0, 0)

        LogUtils.d("TikTokVideoAdapter", "开始加载人脸库，position=$position")
        // This must be set before the request starts so the callback can tell whether the holder
        // still shows this position.
        holder.facePosition = position
        loadFaceLibrary(position, holder)

        holder.btnAddFace.setOnClickListener {
            onAddFaceClick?.invoke()
        }

        holder.ivFavorite.setImageResource(
            if (item.isSelected)
                R.mipmap.star_select3x
            else
                R.mipmap.star_unselect3x
        )

        holder.ivFavorite.setOnClickListener {
            // A null template id is sent as 0. On success the new state is written into
            // item.select and the star is updated on this holder while it still shows the row.
            FavoriteManager.getInstance().toggleFavoriteWithToast(
                holder.itemView.context,
                item.id ?: 0,
                item.isSelected,
                object : FavoriteManager.FavoriteCallback {
                    override fun onSuccess(isFavorite: Boolean) {
                        item.select = if (isFavorite) 1 else 0
                        if (holder.bindingAdapterPosition == position) holder.ivFavorite.setImageResource(
                            if (isFavorite)
                                R.mipmap.star_select3x
                            else
                                R.mipmap.star_unselect3x
                        )
                    }

                    override fun onError(errorMsg: String) {
                        com.zalberio.nfghddfg.utils.LogUtils.e("TikTokVideoAdapter", "toggle favorite error: $errorMsg")
                    }
                }
            )
        }

        holder.btnDoSame.setOnClickListener {
            val context = holder.itemView.context
            
            UmengEventTracker.trackVideoClick(context, "make", item.id?.toString())
            
            // Selections are keyed by adapter position, not by template id. They stay tied to the
            // row number until setData clears them.
            val selectedFaceInfo = selectedFaceMap[position]
            
            // With a stored face the user skips the detail screen. Without one, the detail screen
            // is opened so a face can be chosen there.
            if (selectedFaceInfo != null && selectedFaceInfo.faceId.isNotEmpty()) {
                // 已选中人脸，直接开始制作
                LogUtils.d("TikTokVideoAdapter", "有选中的人脸，直接开始制作 faceId=${selectedFaceInfo.faceId}")
                startCreationDirectly(context, item, selectedFaceInfo)
            } else {
                // 未选中人脸，跳转到详情页
                LogUtils.d("TikTokVideoAdapter", "没有选中的人脸，跳转到详情页")
                
                // A viewType of 0 opens the Vest variant of the detail screen. Any other value
                // opens the regular one.
                val isReviewMode = PayPopManager.getInstance().viewType == 0
                LogUtils.d("TikTokVideoAdapter", "是否审核模式: $isReviewMode")
                
                val targetActivity = if (isReviewMode) {
                    TemplateDetailVestActivity::class.java
                } else {
                    TemplateDetailActivity::class.java
                }
                
                val intent = Intent(context, targetActivity)
                // A template with a null id or name is passed as an empty string rather than left
                // out of the extras.
                intent.putExtra("template_id", item.id?.toString() ?: "")
                intent.putExtra("template_title", item.name ?: "")
                intent.putExtra("source", "VideoCFragment")
                context.startActivity(intent)
            }
        }
    }

    /**
     * 加载人脸库，人脸库仍在加载中时延迟重试
     * @param position 位置
     * @param holder ViewHolder
     * @param retryCount 已重试次数
     */
    private fun loadFaceLibrary(position: Int, holder: VH, retryCount: Int = 0) {
        // A new face list is requested on every bind. When it arrives, a fresh FaceGalleryAdapter
        // replaces any face list the holder showed before.
        FaceLibraryManager.getInstance().getFaceList(object : FaceLibraryManager.FaceListCallback {
                    override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                        // This drops the result if the holder was rebound while the request was
                        // pending, so row A's faces never appear under row B.
                        if (holder.facePosition != position) return
                        LogUtils.d("TikTokVideoAdapter", "人脸库加载成功，position=$position，数量=${faceList.size}")
                        
                        val faceAdapter = FaceGalleryAdapter(faceList) { item ->
                            val faceId = item.id?.toString() ?: ""
                            val faceUrl = item.url ?: ""
                            // A face whose id is null maps to an empty string and is ignored, so
                            // the earlier selection for this row stays in place.
                            if (faceId.isNotEmpty()) {
                                selectedFaceMap[position] = SelectedFaceInfo(faceId = faceId, faceUrl = faceUrl)
                                LogUtils.d("TikTokVideoAdapter", "select face id=$faceId url=$faceUrl at position=$position")
                            }
                        }
                        holder.faceAdapter = faceAdapter
                        holder.rvFaces.adapter = faceAdapter
                        LogUtils.d("TikTokVideoAdapter", "人脸库适配器已设置，position=$position")
                    }

                    override fun onError(errorMsg: String) {
                        LogUtils.e("TikTokVideoAdapter", "load faces error at position=$position: $errorMsg")
                        
                        // Only the "still loading" error is retried. It is retried at most 3
                        // times, 300 ms apart, so at worst 4 requests run over about 900 ms before
                        // the row is left without faces. Any other error is only logged.
                        if (errorMsg.contains("正在加载中")) {
                            if (retryCount < 3) {
                                LogUtils.d("TikTokVideoAdapter", "人脸库正在加载中，300ms后重试，position=$position, retryCount=$retryCount")
                                // Posting on the face list's view runs the retry on its thread
                                // after the delay. The retry goes back through the facePosition
                                // check in onSuccess.
                                holder.rvFaces.postDelayed({
                                    loadFaceLibrary(position, holder, retryCount + 1)
                                }, 300)
                            }
                        }
                    }
                })
    }

    override fun getItemCount(): Int = data.size

    /**
     * Players are released before the list is swapped, so no player is left tied to a position
     * that now points at a different template.
     */
    fun setData(newData: List<SzkjModuleRespAPPVO>) {
        releaseAllPlayers()
        data.clear()
        data.addAll(newData)
        notifyDataSetChanged()
        // Selections are cleared because the positions now refer to the new list.
        selectedFaceMap.clear()
    }

    /**
     * Appending keeps every existing position, so players, prepared players and face selections
     * stay valid. Only the new range is announced to the RecyclerView.
     */
    fun addData(more: List<SzkjModuleRespAPPVO>) {
        val start = data.size
        data.addAll(more)
        notifyItemRangeInserted(start, more.size)
    }

    /**
     * Makes row index the only playing video. It returns early when the adapter is destroyed, the
     * index is out of range or the index is already current. Otherwise it frees the old player,
     * trims distant preloads, then reuses or builds a player for the row's holder and preloads
     * both neighbours.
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
        // The previous current player is released, not paused. Scrolling back to that row means it
        // is built again, unless prepareAdjacentVideos has prepared it anew.
        releasePlayer()
        
        // Trimming before the new player is chosen keeps preloads only around the new index.
        cleanupDistantPreparedPlayers(index)
        
        // currentIndex is set before the URL and holder checks. A call that finds no holder resets
        // it to -1, so a repeat call with the same index can try again.
        currentIndex = index
        val videoUrl = data[index].url
        LogUtils.d("TikTokVideoAdapter", "playAt index=$index url=$videoUrl")
        // An empty url returns with currentIndex already set to index. A later playAt with the
        // same index then stops at the same-index check.
        if (videoUrl.isNullOrEmpty()) {
            LogUtils.d("TikTokVideoAdapter", "playAt: videoUrl is empty, returning")
            return
        }

        // 优先使用该位置已附加的 ViewHolder，否则退回到最近附加的那个（仅当它绑定的正是该位置）
        val viewHolder = attachedHolders[index] ?: currentBoundViewHolder?.takeIf { it.bindingAdapterPosition == index }
        if (viewHolder == null) {
            currentIndex = -1
            LogUtils.d("TikTokVideoAdapter", "playAt: no holder found for index=$index, attachedHolders=${attachedHolders.keys}, currentBoundViewHolder=$currentBoundViewHolder")
            return
        }
        val context = viewHolder.itemView.context

        viewHolder.cover.visibility = View.GONE
        viewHolder.playerView.visibility = View.VISIBLE

        // A prepared player is taken out of the map whether or not it is used. If it fails the
        // validity check or throws while being restarted, it is released and a new playing player
        // is built instead.
        currentPlayer = if (preparedPlayers.containsKey(index)) {
            // 复用预加载的播放器
            val preparedPlayer = preparedPlayers.remove(index)!!
            if (isPlayerValid(preparedPlayer)) {
                try {
                    preparedPlayer.playWhenReady = true
                    // Preloading may have moved the position, so playback is rewound to the start
                    // of the clip.
                    preparedPlayer.seekTo(0)
                    preparedPlayer
                } catch (e: Exception) {
                    LogUtils.e("TikTokVideoAdapter", "Error reusing prepared player: ${e.message}")
                    try {
                        preparedPlayer.release()
                    } catch (e1: Exception) {
                        LogUtils.e("TikTokVideoAdapter", "Error releasing invalid player: ${e1.message}")
                    }
                    createNewPlayer(context, videoUrl, playWhenReady = true)
                }
            } else {
                try {
                    preparedPlayer.release()
                } catch (e: Exception) {
                    LogUtils.e("TikTokVideoAdapter", "Error releasing invalid player: ${e.message}")
                }
                createNewPlayer(context, videoUrl, playWhenReady = true)
            }
        } else {
            createNewPlayer(context, videoUrl, playWhenReady = true)
        }

        viewHolder.playerView.player = currentPlayer
        // Zoom fills the row by cropping the video instead of leaving bars around it.
        viewHolder.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        
        // Neighbours are prepared only after the current player is set up. prepareNext skips any
        // index that already has a prepared player.
        prepareAdjacentVideos(index)
    }
    
    /**
     * Tries both neighbours of the index, leaving out any that fall outside the list. For example,
     * with 10 items and index 0 only index 1 is tried; with index 9 only index 8 is tried.
     */
    private fun prepareAdjacentVideos(currentIndex: Int) {
        // 预加载下一个
        if (currentIndex + 1 < data.size) {
            prepareNext(currentIndex + 1)
        }
        
        // 预加载上一个
        if (currentIndex - 1 >= 0) {
            prepareNext(currentIndex - 1)
        }
    }
    
    // 释放与当前位置相距超过两个的预加载播放器
    private fun cleanupDistantPreparedPlayers(currentIndex: Int) {
        // Releases prepared players more than 2 rows from the index. For example, with index 5 and
        // prepared players at 2, 4, 6 and 8, the players at 2 and 8 are released (distance 3) and
        // those at 4 and 6 stay.
        val maxDistance = 2
        
        val playersToRemove = preparedPlayers.keys.filter { index ->
            kotlin.math.abs(index - currentIndex) > maxDistance
        }
        
        for (index in playersToRemove) {
            val player = preparedPlayers.remove(index)
            player?.let {
                try {
                    it.release()
                    LogUtils.d("TikTokVideoAdapter", "Cleaned up distant prepared player at index=$index")
                } catch (e: Exception) {
                    LogUtils.e("TikTokVideoAdapter", "Error releasing distant player: ${e.message}")
                }
            }
        }
    }
    
    /**
     * Reads three player properties and treats any exception as a sign the player cannot be
     * reused. A null player counts as invalid without any reads.
     */
    private fun isPlayerValid(player: ExoPlayer?): Boolean {
        if (player == null) return false
        return try {
            // 访问播放器状态，已释放或异常的播放器会在此抛出异常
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
     * Builds a player for one url with a track selector that caps video at SD size, prefers mp4
     * and turns off adaptive switching across MIME types and non-seamless switching.
     */
    private fun createNewPlayer(
        ctx: Context,
        videoUrl: String,
        playWhenReady: Boolean = false
    ): ExoPlayer {
        val trackSelector = DefaultTrackSelector(ctx).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSizeSd()
                    .setPreferredVideoMimeType("video/mp4")
                    .setAllowVideoMixedMimeTypeAdaptiveness(false)
                    .setAllowVideoNonSeamlessAdaptiveness(false)
            )
        }

        val player = ExoPlayer.Builder(ctx)
            .setTrackSelector(trackSelector)
            .build()
        player.setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)))
        // The clip loops without end until the player is released.
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.playWhenReady = playWhenReady
        // prepare starts loading even when playWhenReady is false. This is what lets prepareNext
        // buffer a neighbour without playing it.
        player.prepare()
        return player
    }

    /**
     * Rows are registered under the position they have when they attach. A row without a position
     * is kept as the fallback but not put in the map.
     */
    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        currentBoundViewHolder = holder
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) {
            attachedHolders[pos] = holder
        }
    }

    /**
     * The fallback is cleared only if it is this exact holder, so detaching an older row does not
     * drop a newer fallback.
     */
    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        if (holder === currentBoundViewHolder) {
            currentBoundViewHolder = null
        }
        val pos = holder.bindingAdapterPosition
        if (pos != RecyclerView.NO_POSITION) {
            attachedHolders.remove(pos)
        }
    }

    /**
     * Builds a paused player for a neighbouring row. It skips destroyed adapters, bad indices,
     * empty urls, rows that already have a prepared player and rows that are not attached.
     */
    fun prepareNext(index: Int) {
        if (isDestroyed) return
        
        if (index !in data.indices) return
        val videoUrl = data[index].url
        if (videoUrl.isNullOrEmpty()) return
        if (preparedPlayers.containsKey(index)) return

        // 只为已附加到窗口的 ViewHolder 预加载
        val holder = attachedHolders[index] ?: return
        LogUtils.d("TikTokVideoAdapter", "prepareNext index=$index url=$videoUrl")

        holder.cover.visibility = View.GONE
        holder.playerView.visibility = View.VISIBLE
        val context = holder.itemView.context

        val nextPlayer = createNewPlayer(context, videoUrl, playWhenReady = false)
        // The player is attached to the view right away, so that row's surface already holds its
        // player when playAt reuses it.
        holder.playerView.player = nextPlayer
        holder.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        // After this the map owns the player. cleanupDistantPreparedPlayers, releaseAllPlayers or
        // a reuse in playAt removes it again.
        preparedPlayers[index] = nextPlayer
    }

    /** 释放当前播放器 */
    fun releasePlayer() {
        try {
            // Taking the current player out of preparedPlayers before releasing it means
            // releaseAllPlayers, which releases whatever the map still holds, never releases the
            // same instance twice.
            currentPlayer?.let { current ->
                // 从预加载列表中移除当前播放器
                preparedPlayers.entries.removeIf { it.value === current }
                current.release()
            }
        } catch (e: Exception) {
            LogUtils.e("TikTokVideoAdapter", "Error releasing current player: ${e.message}")
        }
        // currentPlayer is cleared even if release threw, so a failed release is never retried.
        currentPlayer = null
    }

    /** 释放当前播放器和全部预加载播放器 */
    fun releaseAllPlayers() {
        // Releasing the current player first also takes it out of preparedPlayers. The loop below
        // then sees only paused preloads.
        releasePlayer()
        for ((_, player) in preparedPlayers) {
            try {
                player.release()
            } catch (e: Exception) {
                LogUtils.e("TikTokVideoAdapter", "Error releasing prepared player: ${e.message}")
            }
        }
        preparedPlayers.clear()
        // Resetting the index lets a later playAt with the same index run again instead of
        // stopping at the same-index check.
        currentIndex = -1
        LogUtils.d("TikTokVideoAdapter", "releaseAllPlayers: reset currentIndex to -1")
    }
    
    /**
     * Volume is applied only to players that exist at the time of the call. Players built later by
     * createNewPlayer do not get this value.
     */
    fun setVolume(volume: Float) {
        currentPlayer?.volume = volume
        preparedPlayers.forEach { (_, player) ->
            try {
                player.volume = volume
            } catch (e: Exception) {
                LogUtils.e("TikTokVideoAdapter", "Error setting player volume: ${e.message}")
            }
        }
        LogUtils.d("TikTokVideoAdapter", "Set volume to $volume")
    }
    
    /**
     * The flag is set before the release, so callbacks that run afterwards cannot start new
     * players through playAt or prepareNext.
     */
    fun destroy() {
        isDestroyed = true
        releaseAllPlayers()
    }
    
    /**
     * 刷新指定位置的人脸库
     * @param position 位置
     * @param recyclerView 所在的 RecyclerView
     */
    fun refreshFaceLibraryAt(position: Int, recyclerView: androidx.recyclerview.widget.RecyclerView) {
        // Reloads the face list for one visible row, found through the RecyclerView rather than
        // attachedHolders. It makes no retry when the library is still loading.
        LogUtils.d("TikTokVideoAdapter", "refreshFaceLibraryAt: position=$position")
        
        // 获取ViewHolder
        val holder = recyclerView.findViewHolderForAdapterPosition(position) as? VH
        
        // A row that is not laid out has no holder, so nothing is reloaded for it. Its next bind
        // loads the faces anyway.
        if (holder == null) {
            LogUtils.w("TikTokVideoAdapter", "refreshFaceLibraryAt: holder not found at position=$position")
            return
        }
        
        // 使用FaceLibraryManager刷新人脸库
        FaceLibraryManager.getInstance().getFaceList(object : FaceLibraryManager.FaceListCallback {
            override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                LogUtils.d("TikTokVideoAdapter", "refreshFaceLibraryAt: 人脸库加载成功，position=$position，数量=${faceList.size}")
                
                // Face selection works as in loadFaceLibrary: only non-empty ids are stored, under
                // this position.
                val faceAdapter = FaceGalleryAdapter(faceList) { item ->
                    val faceId = item.id?.toString() ?: ""
                    val faceUrl = item.url ?: ""
                    if (faceId.isNotEmpty()) {
                        selectedFaceMap[position] = SelectedFaceInfo(faceId = faceId, faceUrl = faceUrl)
                        LogUtils.d("TikTokVideoAdapter", "select face id=$faceId url=$faceUrl at position=$position")
                    }
                }
                
                holder.faceAdapter = faceAdapter
                holder.rvFaces.adapter = faceAdapter
                LogUtils.d("TikTokVideoAdapter", "refreshFaceLibraryAt: 人脸库适配器已更新，position=$position")
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("TikTokVideoAdapter", "refreshFaceLibraryAt: 加载失败，position=$position, error=$errorMsg")
            }
        })
    }
    
    /**
     * 直接开始制作
     */
    private fun startCreationDirectly(context: Context, item: SzkjModuleRespAPPVO, selectedFaceInfo: SelectedFaceInfo) {
        // Runs the creation pre-check for the template and the selected face, then opens the
        // progress screen through performCreationWithFace.
        LogUtils.d("TikTokVideoAdapter", "=== 开始直接制作 ===")
        LogUtils.d("TikTokVideoAdapter", "模板ID: ${item.id}")
        LogUtils.d("TikTokVideoAdapter", "模板名称: ${item.name}")
        LogUtils.d("TikTokVideoAdapter", "人脸ID: ${selectedFaceInfo.faceId}")
        LogUtils.d("TikTokVideoAdapter", "人脸URL: ${selectedFaceInfo.faceUrl}")
        
        // The pre-check needs an Activity. A context of any other type stops here after logging.
        val activity = context as? Activity ?: run {
            LogUtils.e("TikTokVideoAdapter", "Context不是Activity类型，无法进行预检查")
            return
        }
        
        // 使用预检查管理器
        val preCheckManager = CreationPreCheckManager(activity)
        
        preCheckManager.startPreCheck("", 0, object : CreationPreCheckManager.PreCheckCallback {
            override fun onPreCheckSuccess() {
                // 预检查通过，开始制作
                performCreationWithFace(activity, item, selectedFaceInfo)
            }
            
            override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                LogUtils.e("TikTokVideoAdapter", "预检查失败: $errorType, $message")
                
                // 根据错误类型进行处理
                when (errorType) {
                    // Storage and network failures show a toast and stop, so no creation starts.
                    CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                        com.zalberio.nfghddfg.utils.ToastUtil.show(
                            activity,
                            "存储空间不足，请清理后再试"
                        )
                    }
                    CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                        com.zalberio.nfghddfg.utils.ToastUtil.show(
                            activity,
                            "网络连接失败，请检查网络后再试"
                        )
                    }
                    // These two image problems still lead to creation. Any other error type is
                    // only logged and nothing else happens.
                    CreationPreCheckManager.ErrorType.NO_FACE_DETECTED,
                    CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                        // 图片问题不阻止制作，直接继续
                        performCreationWithFace(activity, item, selectedFaceInfo)
                    }
                    else -> {
                    }
                }
            }
        })
    }
    
    /**
     * 使用人脸直接制作
     */
    private fun performCreationWithFace(activity: Activity, item: SzkjModuleRespAPPVO, selectedFaceInfo: SelectedFaceInfo) {
        // 准备imgIds
        val imgIds = mutableListOf<Long>()
        // A face id that is not a number, such as "abc", leaves imgIds empty, so an empty array is
        // sent while face_id still carries the string.
        val faceIdLong = selectedFaceInfo.faceId.toLongOrNull()
        if (faceIdLong != null) {
            imgIds.add(faceIdLong)
        }

        // 获取模板人脸数量，默认为1
        val faceNum = item.faceNum ?: 1L
        
        // 优化模板类型逻辑，基于type和moduleType字段
        val templateType = getOptimizedTemplateType(item)
        
        LogUtils.d("TikTokVideoAdapter", "=== 制作参数准备 ===")
        LogUtils.d("TikTokVideoAdapter", "模板ID: ${item.id}")
        LogUtils.d("TikTokVideoAdapter", "原始type: ${item.type}")
        LogUtils.d("TikTokVideoAdapter", "原始moduleType: ${item.moduleType}")
        LogUtils.d("TikTokVideoAdapter", "优化后的模板类型: $templateType")
        LogUtils.d("TikTokVideoAdapter", "人脸数量: $faceNum")
        LogUtils.d("TikTokVideoAdapter", "人脸URL: ${selectedFaceInfo.faceUrl}")
        LogUtils.d("TikTokVideoAdapter", "imgIds: $imgIds")

        // 根据设置决定跳转到哪个制作进度页面
        val isReviewMode = PayPopManager.getInstance().viewType == 0

        LogUtils.d("TikTokVideoAdapter", "是否审核模式: $isReviewMode")

        // As on the detail path, a viewType of 0 picks the Vest progress screen.
        val targetActivity = if (isReviewMode) {
            MFCCreationProgressVestActivity::class.java
        } else {
            MFCCreationProgressActivity::class.java
        }

        // 跳转到制作进度页 - 使用faceNum参数和优化后的模板类型
        val intent = Intent(activity, targetActivity)
        // faceNum defaults to 1 and makeTime to 0 when they are null. A null template id or name
        // becomes an empty string.
        intent.putExtra("processing_image_url", selectedFaceInfo.faceUrl)
        intent.putExtra("template_id", item.id?.toString() ?: "")
        intent.putExtra("template_title", item.name ?: "")
        intent.putExtra("template_type", templateType) // 使用优化后的类型逻辑
        intent.putExtra("is_using_face_library", true) // 标记使用人脸库
        intent.putExtra("face_num", faceNum) // 传递人脸数量参数
        intent.putExtra("face_id", selectedFaceInfo.faceId) // 传递faceId
        intent.putExtra("make_time", item.makeTime ?: 0L) // 传递制作时间
        intent.putExtra("img_ids", imgIds.toLongArray()) // 传递imgIds
        intent.putExtra("template_cover_url", item.cover ?: "") // 传递模板封面图URL
        
        LogUtils.d("TikTokVideoAdapter", "跳转到CreationProgressActivity")
        activity.startActivity(intent)
    }
    
    /**
     * 优化模板类型逻辑：基于type和moduleType字段
     * @param item 模板数据
     * @return 优化后的模板类型
     */
    private fun getOptimizedTemplateType(item: SzkjModuleRespAPPVO): Int {
        // Maps type and moduleType to a progress-screen constant. For example, type 1 with
        // moduleType 2 gives TYPE_MULTI_IMAGE, type 2 gives TYPE_VIDEO, and type 3, a null type or
        // any other value gives TYPE_SINGLE_IMAGE. moduleType matters only when type is 1.
        return when {
            // type=1 表示图片类型
            item.type == 1L -> {
                when (item.moduleType) {
                    1L -> {
                        LogUtils.d("TikTokVideoAdapter", "图片类型 + 模板类型 -> 单图模式")
                        MFCCreationProgressActivity.TYPE_SINGLE_IMAGE // 模板类型 - 对应单图
                    }
                    2L -> {
                        LogUtils.d("TikTokVideoAdapter", "图片类型 + 合集类型 -> 多图模式")
                        MFCCreationProgressActivity.TYPE_MULTI_IMAGE // 合集类型 - 对应多图
                    }
                    else -> {
                        LogUtils.d("TikTokVideoAdapter", "图片类型 + 未知moduleType -> 默认单图模式")
                        MFCCreationProgressActivity.TYPE_SINGLE_IMAGE // 默认为单图模式
                    }
                }
            }
            // type=2 表示视频类型
            item.type == 2L -> {
                LogUtils.d("TikTokVideoAdapter", "视频类型 -> 视频模式")
                MFCCreationProgressActivity.TYPE_VIDEO // 视频模式
            }
            // type=3 表示玩法类型
            item.type == 3L -> {
                LogUtils.d("TikTokVideoAdapter", "玩法类型 -> 玩法模式")
                MFCCreationProgressActivity.TYPE_SINGLE_IMAGE // 玩法模式
            }
            // 其他情况
            else -> {
                LogUtils.d("TikTokVideoAdapter", "未知类型 -> 默认单图模式")
                MFCCreationProgressActivity.TYPE_SINGLE_IMAGE // 默认单图模式
            }
        }
    }
}
