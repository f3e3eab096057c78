/*
 * Shows one category's videos as a vertical, one-item-per-screen list and lets the user add a face
 * photo to a face library from it. initView sets up the RecyclerView, the adapter and a
 * PagerSnapHelper, then loads page 1. A scroll listener plays the fully visible item when
 * scrolling stops and requests the next page near the end of the list; it shares isLoading,
 * hasMoreData and currentPage with loadVideoList. The adapter's add-face click opens a photo
 * dialog, and the camera or gallery result comes back through onActivityResult, passes an
 * authorization dialog, is uploaded, and the returned URL is added to the face library before the
 * visible items are refreshed. The host calls startPlayingIfVisible, pausePlaying, stopPlaying and
 * refreshFaceLibrary, and each of them checks for a missing view or adapter first.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.FragmentVideoPageBinding
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.TikTokVideoAdapter
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.utils.FaceLibraryManager
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserImgManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File
import org.json.JSONObject

/**
 * 视频列表页：
 * - 分页加载视频列表
 * - 滑动停止时自动播放可见的视频（PagerSnapHelper）
 * - 加人脸（相册/相机）→ 上传图片 → 添加到人脸库
 */
class BMWVideoPageFragment : BaseFragment<FragmentVideoPageBinding>() {

    /**
     * Filled from the fragment arguments in onCreate. The id stays 0 if the arguments lack it and
     * is passed unchanged to getModuleList.
     */
    private var tabId: Long = 0
    private var categoryId: Long = 0
    /**
     * In the shown code categoryName appears only in log output.
     */
    private var categoryName: String = ""
    
    private val publicRepository = PublicRepository()
    /**
     * Created in setupRecycler only when the binding and its recyclerView exist. The public
     * playback methods check isInitialized first, so a call made before then only logs a warning.
     */
    private lateinit var videoAdapter: TikTokVideoAdapter
    /**
     * Next page to request, counting from 1. A refresh resets it to 1, and only a non-empty
     * successful page advances it, so a failed request retries the same page.
     */
    private var currentPage = 1
    private val pageSize = 20
    /**
     * Set before each request and cleared in both callbacks. onScrolled fires many times per
     * gesture, and this flag stops those calls from starting a second request for the same page.
     */
    private var isLoading = false
    /**
     * Set false by an empty or short page. Only a refresh sets it back to true.
     */
    private var hasMoreData = true

    // 相机/相册
    private var currentPhotoFile: java.io.File? = null

    companion object {
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_CATEGORY_NAME = "category_name"
        
        /**
         * The values travel in the arguments Bundle rather than a constructor and are read back in
         * onCreate, so they survive the system recreating the fragment.
         */
        fun newInstance(tabId: Long, categoryId: Long, categoryName: String): BMWVideoPageFragment {
            return BMWVideoPageFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_TAB_ID, tabId)
                    putLong(ARG_CATEGORY_ID, categoryId)
                    putString(ARG_CATEGORY_NAME, categoryName)
                }
            }
        }
    }


    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoPageBinding {
        LogUtils.d("VideoPageFragment", "getViewBinding called, categoryName=$categoryName")
        return FragmentVideoPageBinding.inflate(inflater, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabId = arguments?.getLong(ARG_TAB_ID, 0L) ?: 0L
        categoryId = arguments?.getLong(ARG_CATEGORY_ID, 0L) ?: 0L
        categoryName = arguments?.getString(ARG_CATEGORY_NAME, "") ?: ""
        LogUtils.d("VideoPageFragment", "onCreate tabId=$tabId categoryId=$categoryId name=$categoryName")
    }

    override fun initView() {
        LogUtils.d("VideoPageFragment", "initView called, tabId=$tabId categoryId=$categoryId name=$categoryName")
        setupRecycler()
        // refresh = true resets the paging state, so the first load always requests page 1.
        loadVideoList(refresh = true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled pick, is ignored without feedback.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                XPermissionManager.REQUEST_TAKE_PHOTO -> { // camera
                    // The camera writes to the file given as EXTRA_OUTPUT in openCamera, so the
                    // image is read from currentPhotoFile and not from data. The exists check
                    // skips the upload when no file was written.
                    currentPhotoFile?.let { file ->
                        if (file.exists()) {
                            val uri = android.net.Uri.fromFile(file)
                            handleImageUploadAndAddFace(uri)
                        }
                    }
                }
                XPermissionManager.REQUEST_PICK_IMAGE -> { // gallery
                    // The gallery returns the chosen image's Uri in data. A null intent or Uri is
                    // ignored.
                    val uri = data?.data
                    if (uri != null) handleImageUploadAndAddFace(uri)
                }
            }
        }
    }

    private fun setupRecycler() {
        // All of the setup below, including creating the adapter, runs only if the binding and its
        // recyclerView are present.
        binding?.recyclerView?.let { rv ->
            rv.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            videoAdapter = TikTokVideoAdapter(mutableListOf(), onAddFaceClick = {
                LogUtils.d("VideoPageFragment", "onAddFaceClick")
                showPhotoSelectionDialog()
            })
            rv.adapter = videoAdapter

            // PagerSnapHelper settles each scroll on a single item, so when scrolling goes idle
            // one item is normally fully visible.
            val snapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(rv)
            
            // 设置滚动监听器：当停止滚动时，自动播放可见的视频
            rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    
                    // 当停止滚动时，自动播放可见的视频
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val manager = recyclerView.layoutManager as? LinearLayoutManager
                        // If no item is fully visible, NO_POSITION comes back and nothing is
                        // started.
                        val completelyVisible = manager?.findFirstCompletelyVisibleItemPosition() ?: RecyclerView.NO_POSITION
                        if (completelyVisible != RecyclerView.NO_POSITION) {
                            videoAdapter.playAt(completelyVisible)
                        }
                    }
                }
                
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // 提前3个item触发加载
                    val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val lastVisible = manager.findLastVisibleItemPosition()
                    val total = manager.itemCount
                    // Example: with 20 items loaded, a last visible position of 17 or more (17 >=
                    // 20 - 3) requests the next page. isLoading blocks repeats while a request is
                    // in flight, and hasMoreData blocks them after the last page.
                    if (!isLoading && hasMoreData && lastVisible >= total - 3) {
                        loadVideoList(refresh = false)
                    }
                }
            })
        }
    }
    
    private fun loadVideoList(refresh: Boolean) {
        // The same checks run here because both initView and the scroll listener call this method.
        if (isLoading) {
            LogUtils.d("VideoPageFragment", "loadVideoList: 正在加载中，跳过")
            return
        }
        // A refresh bypasses this check because it resets hasMoreData just below.
        if (!refresh && !hasMoreData) {
            LogUtils.d("VideoPageFragment", "loadVideoList: 没有更多数据，跳过")
            return
        }
        
        if (refresh) {
            currentPage = 1
            hasMoreData = true
        }
        isLoading = true
        LogUtils.d("VideoPageFragment", "loadVideoList: refresh=$refresh, page=$currentPage, tabId=$tabId, categoryId=$categoryId")
        
        // Requests currentPage with pageSize for this tab and category. currentPage is read again
        // inside onSuccess and advanced only there.
        publicRepository.getModuleList(currentPage, pageSize, tabId, categoryId, object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
            override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                // Cleared first so that every exit below, including the empty-list return, lets
                // the next request run.
                isLoading = false
                val list = data ?: emptyList()
                LogUtils.d("VideoPageFragment", "load success: page=$currentPage size=${list.size}")
                // An empty page ends paging without touching the adapter. On a refresh, the
                // previous items stay in place and currentPage stays at 1.
                if (list.isEmpty()) {
                    hasMoreData = false
                    return
                }
                
                // A short page marks the end. Example: 12 items with pageSize 20 sets hasMoreData
                // false, while exactly 20 keeps it true, and a following empty page then ends
                // paging.
                if (list.size < pageSize) hasMoreData = false
                
                if (refresh) {
                    // A refresh replaces the whole list, while later pages are appended.
                    videoAdapter.setData(list.toMutableList())
                    // 刷新后等待RecyclerView布局完成再播放第一个视频
                    binding?.recyclerView?.post {
                        videoAdapter.playAt(0)
                        LogUtils.d("VideoPageFragment", "loadVideoList: 视频列表加载完成，开始播放")
                    }
                } else {
                    videoAdapter.addData(list)
                }
                // Advanced after the data is applied, so a successful page 1 leads to a request
                // for page 2.
                currentPage++
            }
            
            override fun onError(code: Int, errorMsg: String) {
                // currentPage and hasMoreData stay as they were, so the next scroll near the end
                // asks for the same page again.
                isLoading = false
                LogUtils.e("VideoPageFragment", "load error: $errorMsg")
            }
        })
    }

    /**
     * 统一的照片选择对话框处理
     * 兼容1：照片选择 -> 权限获取 弹窗 -> 打开相机
     * 兼容2：照片选择 -> 权限获取 弹窗 -> 打开相册
     */
    private fun showPhotoSelectionDialog() {
        // Each dialog choice is recorded as a tracked click with a label before launching. The two
        // permission callbacks go through the permission requests, and their grant handlers call
        // the same openCamera and pickImageFromGallery.
        val photoDialog = PhotoSelectionDialog(requireContext(), PhotoSelectionDialog.STYLE_NORMAL)
        photoDialog.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                UmengEventTracker.trackProcessClick(requireContext(), "camera")
                openCamera()
            }
            override fun onStartCreate() {
                UmengEventTracker.trackProcessClick(requireContext(), "album")
                pickImageFromGallery()
            }
            override fun onRequestCameraPermission() { requestCameraPermissionAndOpen() }
            override fun onRequestStoragePermission() { requestStoragePermissionAndPick() }
        })
        photoDialog.show()
    }

    private fun requestCameraPermissionAndOpen() {
        XPermissionManager.getInstance().requestCameraPermission(requireActivity(), object : OnPermissionCallback {
            // The camera opens only if every requested permission was granted. A partial grant
            // does nothing.
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) { if (allGranted) openCamera() }
            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                ToastUtil.show(requireContext(), "需要相机权限")
            }
        })
    }

    private fun requestStoragePermissionAndPick() {
        XPermissionManager.getInstance().requestStoragePermission(requireActivity(), object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) { if (allGranted) pickImageFromGallery() }
            // A refused storage permission does nothing, whereas the camera path shows a toast.
            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) { }
        })
    }

    private fun openCamera() {
        try {
            // Kept in a field because the result arrives later in onActivityResult, which reads
            // this file. A second camera launch overwrites it.
            currentPhotoFile = XPermissionManager.getInstance().createImageFile(requireContext())
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The file is shared through a FileProvider content Uri whose authority is built from
            // the package name. getUriForFile throws if no provider matches that authority, and
            // the catch below then handles it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, androidx.core.content.FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", currentPhotoFile!!))
            // Started from the fragment, so the result is delivered to this fragment's
            // onActivityResult with REQUEST_TAKE_PHOTO.
            startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
        } catch (e: Exception) {
            LogUtils.e("VideoPageFragment", "openCamera error: ${e.message}")
            ToastUtil.show(requireContext(), "打开相机失败")
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        // The chosen image comes back with REQUEST_PICK_IMAGE and its Uri in the result's data.
        startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
    }


    /**
     * 统一处理图片上传和添加人脸功能
     * 包括：显示提示、上传图片、添加面部到头像库
     */
    private fun handleImageUploadAndAddFace(imageUri: android.net.Uri) {
        // Only onCancel stops the flow. Both onConfirm and onError go on to proceedWithImageUpload
        // with the same Uri.
        LogUtils.d("VideoPageFragment", "handleImageUploadAndAddFace uri=$imageUri")

        // 显示授权提示弹窗
        AuthorizationDialogUtils.showAuthorizationDialog(
            activity = requireActivity(),
            onConfirm = {
                // 用户同意授权，上传图片并添加人脸
                proceedWithImageUpload(imageUri)
            },
            onCancel = {
                // 用户拒绝授权
                ToastUtil.show(requireContext(), "您已拒绝授权，无法添加人脸")
            },
            onError = {
                // 继续上传图片并添加人脸
                proceedWithImageUpload(imageUri)
            }
        )
    }
    
    /**
     * 处理图片上传逻辑
     */
    private fun proceedWithImageUpload(imageUri: android.net.Uri) {

        // This toast is the only feedback before the upload result. Progress goes to the log only.
        ToastUtil.show(requireContext(), "正在上传图片...")

        ImageUploadManager.uploadImage(
            context = requireContext(),
            imageUri = imageUri,
            prefixUrl = "face", // 使用face路径前缀上传添加人脸的图片
            callback = object : ImageUploadManager.UploadCallback {
                override fun onSuccess(response: String) {
                    // The upload finishes asynchronously, and requireContext would throw once the
                    // fragment is detached, so the result is dropped in that case.
                    if (!isAdded) return
                    // 从响应中解析图片URL用于添加人脸到人脸库
                    val newImageUrl = parseImageUrlFromResponse(response)
                    // An empty string means the response could not be parsed or had no data field.
                    if (newImageUrl.isNotEmpty()) {
                        // 图片上传成功后，自动添加面部到头像库
                        addFaceToLibrary(newImageUrl, newImageUrl)
                    } else {
                        ToastUtil.show(requireContext(), "图片上传成功但获取地址失败")
                    }
                }

                override fun onProgress(progress: Int) {
                    LogUtils.d("VideoPageFragment", "图片上传进度: $progress%")
                }

                override fun onFailure(error: String) {
                    LogUtils.e("VideoPageFragment", "图片上传失败: $error")
                    // The failure is always logged, but the toast is shown only while the fragment
                    // is attached.
                    if (!isAdded) return
                    ToastUtil.show(requireContext(), "图片上传失败: $error")
                }
            }
        )
    }

    /**
     * 从上传响应中解析图片URL（取响应JSON的"data"字段）
     */
    private fun parseImageUrlFromResponse(response: String): String {
        return try {
            // Expects a JSON object whose data field holds the URL. A missing field gives the
            // empty default, and a response that is not a JSON object throws and also yields an
            // empty string.
            val itemJson = org.json.JSONObject(response)
            val newUrl = itemJson.optString("data", "")
            newUrl
        } catch (e: Exception) {
            LogUtils.e("VideoPageFragment", "解析图片URL失败: ${e.message}")
            ""
        }
    }

    /**
     * 添加面部到头像库
     */
    private fun addFaceToLibrary(oldImgUrl: String, newImgUrl: String) {
        ToastUtil.show(requireContext(), "正在添加人脸...")
        
        // The same uploaded URL is passed as both the old and the new image URL.
        UserImgManager.getInstance().addUserImg(oldImgUrl,newImgUrl, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d("VideoPageFragment", "添加人脸成功")
                // Uses context?.let rather than requireContext, because this callback may run
                // after the fragment is detached, and the event is then skipped.
                context?.let { UmengEventTracker.trackProcessClick(it, "face_add") }
                // 添加成功后刷新人脸库并更新当前可见的视频列表项
                FaceLibraryManager.getInstance().refreshFaceList(object : FaceLibraryManager.FaceListCallback {
                    override fun onSuccess(faceList: List<com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO>) {
                        if (!isAdded) return
                        ToastUtil.show(requireContext(), "人脸添加成功")
                        LogUtils.d("VideoPageFragment", "人脸库刷新成功，数量=${faceList.size}")
                        
                        // 延迟刷新可见项，确保人脸库数据已更新
                        binding?.recyclerView?.postDelayed({
                            refreshVisibleItemsFaceLibrary()
                        }, 600)
                    }
                    
                    override fun onError(errorMsg: String) {
                        LogUtils.e("VideoPageFragment", "刷新人脸库失败: $errorMsg")
                        if (!isAdded) return
                        // 即使刷新失败，也继续处理
                        ToastUtil.show(requireContext(), "人脸添加成功")
                    }
                })
            }

            override fun onError(errorMsg: String) {
                // Errors whose message contains one of four no-face phrases (matched
                // case-sensitively) open a dialog offering a camera retake or a different gallery
                // image. Any other message is shown as a toast.
                if (!isAdded) return
                // 检查是否是"未检测到人脸"的错误
                if (errorMsg.contains("未检测到人脸") ||
                    errorMsg.contains("人脸检测失败") ||
                    errorMsg.contains("no face") ||
                    errorMsg.contains("face not found")) {

                    // 显示专门的未检测到人脸错误弹窗
                    ErrorDialogUtils.showNoFaceDetectedError(requireContext(), object : ErrorDialog.OnErrorDialogClickListener {
                        override fun onMainActionClick() {
                            // 重新拍照 - 申请相机权限后打开相机
                            requestCameraPermissionAndOpen()
                        }

                        override fun onSecondaryActionClick() {
                            // 更换照片 - 申请存储权限后打开图库
                            requestStoragePermissionAndPick()
                        }

                        // Closing the dialog ends the flow with no further action.
                        override fun onCloseClick() {
                        }
                    })
                } else {
                    ToastUtil.show(requireContext(), "添加失败: $errorMsg")
                }
            }
        })
    }

    /**
     * 刷新当前可见项的人脸库数据
     * 在添加人脸成功后调用
     */
    private fun refreshVisibleItemsFaceLibrary() {
        // Runs only while the view exists. Only the visible positions are refreshed, and
        // off-screen items are left as they are.
        binding?.recyclerView?.let { recyclerView ->
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

            // Both ends are NO_POSITION when nothing is laid out, for example when the list is
            // empty.
            if (firstVisibleItem != RecyclerView.NO_POSITION && lastVisibleItem != RecyclerView.NO_POSITION) {
                LogUtils.d("VideoPageFragment", "refreshVisibleItemsFaceLibrary: 刷新位置 $firstVisibleItem 到 $lastVisibleItem")
                
                // 刷新可见范围内的所有视频项
                for (position in firstVisibleItem..lastVisibleItem) {
                    // Example: with positions 4 to 5 visible and 5 items in the adapter, only
                    // position 4 is refreshed, because the check rejects 5 as not below itemCount.
                    if (position >= 0 && position < videoAdapter.itemCount) {
                        // 刷新该位置的人脸库数据
                        videoAdapter.refreshFaceLibraryAt(position, recyclerView)
                        LogUtils.d("VideoPageFragment", "refreshVisibleItemsFaceLibrary: 刷新位置 $position")
                    }
                }
            } else {
                LogUtils.w("VideoPageFragment", "refreshVisibleItemsFaceLibrary: 没有可见的视频项")
            }
        }
    }
    

    
    /**
     * 刷新人脸库数据（公共方法供外部调用）
     */
    fun refreshFaceLibrary() {
        // Runs the same refresh immediately, without the 600 ms delay used after adding a face.
        LogUtils.d("VideoPageFragment", "refreshFaceLibrary: categoryName=$categoryName")
        // 刷新当前可见范围内的视频项人脸库数据
        refreshVisibleItemsFaceLibrary()
    }

    override fun onResume() {
        super.onResume()
        // Only logs. In the shown code, playback is driven by the public methods below and not by
        // these lifecycle callbacks.
        LogUtils.d("VideoPageFragment", "onResume: categoryName=$categoryName")
    }
    
    override fun onPause() {
        super.onPause()
        LogUtils.d("VideoPageFragment", "onPause: categoryName=$categoryName")
    }
    
    /**
     * 开始播放（供外部调用）
     */
    fun startPlayingIfVisible() {
        LogUtils.d("VideoPageFragment", "startPlayingIfVisible: categoryName=$categoryName, binding=${binding != null}, view=${view != null}")
        
        // 检查Fragment的view是否已创建（这是最基本的检查）
        if (binding == null) {
            LogUtils.w("VideoPageFragment", "startPlayingIfVisible: binding is null, Fragment view not created yet")
            return
        }
        
        // Posted so the checks and playAt run after any pending layout. The adapter may still be
        // uninitialized or empty if the first page has not arrived.
        binding?.recyclerView?.post {
            // 检查videoAdapter是否已初始化（视频列表是否已加载）
            if (!::videoAdapter.isInitialized || videoAdapter.itemCount <= 0) {
                LogUtils.w("VideoPageFragment", "startPlayingIfVisible: adapter not initialized or no items, adapter=${::videoAdapter.isInitialized}, itemCount=${if (::videoAdapter.isInitialized) videoAdapter.itemCount else 0}")
                return@post
            }
            
            val manager = binding?.recyclerView?.layoutManager as? LinearLayoutManager
            // A missing layout manager falls back to 0, while no fully visible item gives -1,
            // which the range check below rejects.
            val pos = manager?.findFirstCompletelyVisibleItemPosition() ?: 0
            LogUtils.d("VideoPageFragment", "startPlayingIfVisible: playing at position=$pos")
            if (pos >= 0 && pos < videoAdapter.itemCount) {
                // 设置音量为100%并播放
                videoAdapter.setVolume(1.0f)
                videoAdapter.playAt(pos)
            }
        }
    }
    
    /**
     * 暂停播放（供外部调用）
     */
    fun pausePlaying() {
        LogUtils.d("VideoPageFragment", "pausePlaying: categoryName=$categoryName, adapter initialized=${::videoAdapter.isInitialized}")
        if (::videoAdapter.isInitialized) {
            // Only the volume is set to 0. This method neither calls playAt nor releases players,
            // and startPlayingIfVisible later sets the volume back to 1.0.
            videoAdapter.setVolume(0.0f)
            LogUtils.d("VideoPageFragment", "pausePlaying: 已设置音量为0")
        } else {
            LogUtils.w("VideoPageFragment", "pausePlaying: videoAdapter未初始化")
        }
    }
    
    /**
     * 停止播放并释放资源（供外部调用）
     */
    fun stopPlaying() {
        LogUtils.d("VideoPageFragment", "stopPlaying: categoryName=$categoryName, adapter initialized=${::videoAdapter.isInitialized}")
        if (::videoAdapter.isInitialized) {
            // After this, playback starts again only through a later playAt call, such as from
            // startPlayingIfVisible or when a scroll stops.
            videoAdapter.releaseAllPlayers()
            LogUtils.d("VideoPageFragment", "stopPlaying: 已释放所有播放器")
        } else {
            LogUtils.w("VideoPageFragment", "stopPlaying: videoAdapter未初始化")
        }
    }
}
