/*
 * Shows one tab and category's videos as a vertical list that snaps one item at a time, loads it
 * page by page from PublicRepository, and lets the user add a face photo to their library.
 * newInstance stores the ids in the arguments and onCreate reads them back. initView builds the
 * recycler and adapter, then requests page 1. The scroll listener fetches later pages and plays
 * the item that settles after a snap. isLoading, hasMoreData and currentPage coordinate paging.
 * The add-face path runs from the adapter callback through dialog, permission, camera or gallery,
 * onActivityResult, authorization, upload and library update, then refreshes the visible items.
 * currentPhotoFile carries the camera target across the activity round trip. The host drives
 * playback through startPlayingIfVisible, pausePlaying and stopPlaying.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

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
import com.zalberio.nfghddfg.databinding.FragmentVideoPageWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.TikTokVideoAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.PhotoSelectionDialog
import com.zalberio.nfghddfg.vest.weibao.utils.AuthorizationDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.FaceLibraryManager
import com.zalberio.nfghddfg.vest.weibao.utils.ImageUploadManager
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserImgManager
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import org.json.JSONObject
import java.io.File

/**
 * 视频页面Fragment
 * 展示单个视频分类的视频列表
 */
class QQVideoPageFragment : BaseFragment<FragmentVideoPageWeibaoBinding>() {

    /**
     * newInstance writes the argument keys and onCreate reads them. The two request codes let
     * onActivityResult tell a camera result from a gallery result.
     */
    companion object {
        private const val ARG_TAB_ID = "tab_id"
        private const val ARG_CATEGORY_ID = "category_id"
        private const val ARG_CATEGORY_NAME = "category_name"
        private const val REQUEST_CODE_CAMERA = 2001
        private const val REQUEST_CODE_GALLERY = 2002
        
        /**
         * Putting the values in the arguments Bundle rather than in fields lets the fragment
         * framework hand them back when it recreates the fragment, so onCreate can read them
         * again.
         */
        fun newInstance(tabId: Long, categoryId: Long, categoryName: String): QQVideoPageFragment {
            val fragment = QQVideoPageFragment()
            val args = Bundle().apply {
                putLong(ARG_TAB_ID, tabId)
                putLong(ARG_CATEGORY_ID, categoryId)
                putString(ARG_CATEGORY_NAME, categoryName)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Inflates without attaching to the container, as the fragment framework expects. categoryName
     * is already filled in because onCreate runs before the view is created.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentVideoPageWeibaoBinding {
        LogUtils.d("VideoPageFragment", "getViewBinding called, categoryName=$categoryName")
        return FragmentVideoPageWeibaoBinding.inflate(inflater, container, false)
    }

    /**
     * The repository is created per fragment and used only by loadVideoList.
     */
    private val publicRepository = PublicRepository()

    private lateinit var videoAdapter: TikTokVideoAdapter
    /**
     * currentPage is the next page to request and starts at 1. It advances only after a non-empty
     * page arrives.
     */
    private var currentPage = 1
    /**
     * A page that returns fewer than pageSize items is treated as the last one.
     */
    private val pageSize = 20
    /**
     * isLoading stops overlapping requests while onScrolled fires repeatedly. Both repository
     * callbacks clear it again.
     */
    private var isLoading = false
    private var hasMoreData = true
    private var tabId: Long = 0
    private var categoryId: Long = 0
    private var categoryName: String = ""

    // 拍照相关
    private var currentPhotoFile: File? = null

    /**
     * Missing arguments leave the ids at 0 and the name empty, and those values are sent to the
     * repository as they are.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            tabId = it.getLong(ARG_TAB_ID, 0)
            categoryId = it.getLong(ARG_CATEGORY_ID, 0)
            categoryName = it.getString(ARG_CATEGORY_NAME, "")
        }
        LogUtils.d("VideoPageFragment", "onCreate tabId=$tabId categoryId=$categoryId name=$categoryName")
    }

    /**
     * The order matters: loadVideoList's success callback uses the lateinit videoAdapter, and
     * setupRecycler is what assigns it.
     */
    override fun initView() {
        LogUtils.d("VideoPageFragment", "initView called, tabId=$tabId categoryId=$categoryId name=$categoryName")
        setupRecycler()
        loadVideoList(true)

    }

    /**
     * Only RESULT_OK is handled, so a cancelled camera or picker does nothing. The camera result
     * is read from currentPhotoFile, because the image was written to the EXTRA_OUTPUT location;
     * the gallery result arrives as the Intent's data Uri.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CAMERA -> {
                    currentPhotoFile?.let { file ->
                        if (file.exists()) {
                            val uri = Uri.fromFile(file)
                            handleImageUploadAndAddFace(uri)
                        }
                    }
                }

                REQUEST_CODE_GALLERY -> {
                    data?.data?.let { handleImageUploadAndAddFace(it) }
                }
            }
        }
    }

    /**
     * Nothing is set up, including the adapter, if binding or its recyclerView is null.
     */
    private fun setupRecycler() {
        binding?.recyclerView?.let { recyclerView ->
        val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        
        // 创建适配器，传入空列表和添加人脸按钮点击回调
        videoAdapter = TikTokVideoAdapter(
            data = mutableListOf(),
            onAddFaceClick = { 
                // 处理添加人脸按钮点击，弹出照片选择对话框
                LogUtils.d("VideoPageFragment", "onAddFaceClick")
                showPhotoSelectionDialog()
            }
        )
        // The adapter starts empty; loadVideoList fills it through setData or addData.
        recyclerView.adapter = videoAdapter

            // 使用 PagerSnapHelper 实现分页效果
            val pagerSnapHelper = PagerSnapHelper()
            // PagerSnapHelper makes each fling settle on exactly one item, so the first completely
            // visible item is the one shown on screen.
            pagerSnapHelper.attachToRecyclerView(recyclerView)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Prefetch threshold example: with 20 items loaded, totalItemCount - 3 is 17.
                // Reaching position 17 requests the next page while 2 items remain below it.
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisiblePosition = lm.findLastVisibleItemPosition()
                val totalItemCount = lm.itemCount

                // 当滚动到倒数第3个item时，开始加载下一页
                if (!isLoading && hasMoreData && lastVisiblePosition >= totalItemCount - 3) {
                    loadVideoList(false)
                }
            }

            // Playback is triggered only once scrolling stops, not for every item that passes
            // during a fling.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                
                // 当滚动停止时，播放当前可见的视频
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                    // findFirstCompletelyVisibleItemPosition returns -1 (NO_POSITION) when no item
                    // is fully on screen; the -1 default also covers a missing layout manager.
                    val centerPosition = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: -1
                    if (centerPosition != -1) {
                            videoAdapter.playAt(centerPosition)
                        }
                }
            }
        })
        }
    }

    /**
     * A refresh resets paging to page 1 and allows more data. A load-more call is dropped when the
     * last page has been reached. Either call is ignored while a request is in flight.
     */
    private fun loadVideoList(isRefresh: Boolean) {
        if (isLoading) {
            LogUtils.d("VideoPageFragment", "loadVideoList: 正在加载中，跳过")
            return 
        }
        if (!isRefresh && !hasMoreData) {
            LogUtils.d("VideoPageFragment", "loadVideoList: 没有更多数据，跳过")
            return
        }
        
        if (isRefresh) {
            currentPage = 1
            hasMoreData = true
        }
        // The flag is set before the request starts, so scroll events during the network call
        // cannot start a second request.
        isLoading = true
        LogUtils.d("VideoPageFragment", "loadVideoList: refresh=$isRefresh, page=$currentPage, tabId=$tabId, categoryId=$categoryId")
        
        publicRepository.getModuleList(
            currentPage,
            pageSize,
            tabId,
            categoryId,
            object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>> {
            // An empty or null result ends paging and leaves both the adapter and currentPage
            // unchanged, so an empty refresh keeps the old list on screen.
            override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                isLoading = false
                val items = data ?: emptyList()
                LogUtils.d("VideoPageFragment", "load success: page=$currentPage size=${items.size}")
                if (items.isEmpty()) {
                    hasMoreData = false
                    return 
                }

                // A short page, for example 12 items against a pageSize of 20, is still shown but
                // marks the end of the list.
                if (items.size < pageSize) hasMoreData = false

                if (isRefresh) {
                    videoAdapter.setData(items.toMutableList())
                    // 数据更新后，播放第一个视频
                    binding?.recyclerView?.post {
                        videoAdapter.playAt(0)
                        LogUtils.d("VideoPageFragment", "loadVideoList: 视频列表加载完成，开始播放")
                    }
                } else {
                    videoAdapter.addData(items)
                }
                // Example: a refresh loads page 1 and sets currentPage to 2, so the next load-more
                // asks for page 2.
                currentPage++
                }

                // Only the loading flag is cleared; currentPage and hasMoreData stay as they were,
                // so the next scroll near the end retries the same page.
                override fun onError(code: Int, errorMsg: String) {
                    isLoading = false
                    LogUtils.e("VideoPageFragment", "load error: $errorMsg")
                }
            }
        )
    }

    // 显示照片选择对话框
    private fun showPhotoSelectionDialog() {
        // The photo and album choices open the camera or gallery directly, while the permission
        // callbacks go through the request helpers below. Each of the direct choices is tracked as
        // a click event first.
        val dialog = PhotoSelectionDialog(requireContext(), PhotoSelectionDialog.STYLE_NORMAL)
        dialog.setOnPhotoSelectionListener(object : PhotoSelectionDialog.OnPhotoSelectionListener {
            override fun onTakePhoto() {
                UmengEventTracker.trackProcessClick(requireContext(), "camera")
                openCamera()
            }
            
            override fun onStartCreate() {
                UmengEventTracker.trackProcessClick(requireContext(), "album")
                pickImageFromGallery()
            }
            
            override fun onRequestCameraPermission() {
                requestCameraPermissionAndOpen()
            }
            
            override fun onRequestStoragePermission() {
                requestStoragePermissionAndPick()
            }
        })
        dialog.show()
    }

    // 检查相机权限，如果未授权则请求权限
    private fun requestCameraPermissionAndOpen() {
        // The camera opens only when every requested permission was granted; a denial shows a
        // toast.
        XPermissionManager.getInstance().requestCameraPermission(
            requireActivity(),
            object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) openCamera()
                }
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    ToastUtil.show(requireContext(), "需要相机权限")
                }
            }
        )
    }

    // 检查存储权限，如果未授权则请求权限
    private fun requestStoragePermissionAndPick() {
        // The gallery opens only when every requested permission was granted; a denial is silently
        // ignored.
        XPermissionManager.getInstance().requestStoragePermission(
            requireActivity(),
            object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) pickImageFromGallery()
                }
                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    // 用户拒绝了权限
                }
            }
        )
    }

    // 打开相机拍照
    private fun openCamera() {
        // The file is created and stored in currentPhotoFile before launching, so onActivityResult
        // can find it. Any failure, including file creation or an authority that FileProvider does
        // not know, is caught and shown as a toast.
        try {
            // 使用XPermissionManager创建图片文件
            val photoFile = XPermissionManager.getInstance().createImageFile(requireContext())
            currentPhotoFile = photoFile

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // FileProvider.getUriForFile needs a provider declared with the authority
            // "<packageName>.fileprovider" whose paths cover the created file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, androidx.core.content.FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.fileprovider", photoFile))
            startActivityForResult(intent, REQUEST_CODE_CAMERA)
        } catch (e: Exception) {
            LogUtils.e("VideoPageFragment", "openCamera error: ${e.message}")
            ToastUtil.show(requireContext(), "打开相机失败")
        }
    }

    // 从相册选择照片
    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    /**
     * The upload goes ahead when the user confirms and also when the authorization dialog reports
     * an error; only an explicit cancel stops it.
     */
    private fun handleImageUploadAndAddFace(uri: Uri) {
        LogUtils.d("VideoPageFragment", "handleImageUploadAndAddFace uri=$uri")
        
        // 显示授权声明确认对话框
        AuthorizationDialogUtils.showAuthorizationDialog(
            activity = requireActivity(),
            onConfirm = { proceedWithImageUpload(uri) },
            onCancel = { ToastUtil.show(requireContext(), "您已拒绝授权，无法添加人脸") },
            onError = { proceedWithImageUpload(uri) }
        )
    }
    
    /**
     * The upload is tagged "face". Progress is only logged.
     */
    private fun proceedWithImageUpload(imageUri: Uri) {
        // 显示加载提示
        ToastUtil.show(requireContext(), "正在上传图片...")
        
        // 上传图片
        ImageUploadManager.uploadImage(requireContext(), imageUri, "face",
            object : ImageUploadManager.UploadCallback {
                // The isAdded checks in these callbacks stop requireContext from throwing when a
                // result arrives after the fragment has been detached. The failure is logged even
                // in that case.
                override fun onProgress(progress: Int) {
                    LogUtils.d("VideoPageFragment", "图片上传进度: $progress%")
                }

                // The parsed URL is passed as both arguments of addFaceToLibrary.
                override fun onSuccess(response: String) {
                    if (!isAdded) return
                    // 从响应中解析真实的图片URL
                    val responseUrl = parseImageUrlFromResponse(response)
                    if (responseUrl.isNotEmpty()) {
                        addFaceToLibrary(responseUrl, responseUrl)
                    } else {
                        ToastUtil.show(requireContext(), "图片上传成功但获取地址失败")
                    }
                }

                override fun onFailure(error: String) {
                    LogUtils.e("VideoPageFragment", "图片上传失败: $error")
                    if (!isAdded) return
                    ToastUtil.show(requireContext(), "图片上传失败: $error")
                }
            })
    }

    // 从API响应中解析图片URL
    private fun parseImageUrlFromResponse(response: String): String {
        // Reads the top-level "data" field as a string. A missing field gives "" through
        // optString, and malformed JSON is caught and also gives "". The caller treats "" as a
        // failure.
        return try {
            val json = JSONObject(response)
            // 根据API返回格式解析图片URL
            json.optString("data", "")
        } catch (e: Exception) {
            LogUtils.e("VideoPageFragment", "解析图片URL失败: ${e.message}")
            ""
        }
    }

    /**
     * On success the face list is refreshed and the same success toast is shown whether or not
     * that refresh works, because the face was already added.
     */
    private fun addFaceToLibrary(oldUrl: String, url: String) {
        ToastUtil.show(requireContext(), "正在添加人脸...")
        
        UserImgManager.getInstance().addUserImg(oldUrl, url, object : UserImgManager.UserImgCallback {
            override fun onSuccess() {
                LogUtils.d("VideoPageFragment", "添加人脸成功")
                context?.let { UmengEventTracker.trackProcessClick(it, "face_add") }
                FaceLibraryManager.getInstance().refreshFaceList(object : FaceLibraryManager.FaceListCallback {
                    override fun onSuccess(faceList: List<SzkjUserImgRespAPPVO>) {
                        if (!isAdded) return
                        ToastUtil.show(requireContext(), "人脸添加成功")
                        LogUtils.d("VideoPageFragment", "人脸库刷新成功，数量=${faceList.size}")
                        
                        // 延迟刷新所有可见item
                        binding?.recyclerView?.postDelayed({
                            refreshVisibleItemsFaceLibrary()
                        }, 600)
                    }
                    
                    override fun onError(errorMsg: String) {
                        LogUtils.e("VideoPageFragment", "刷新人脸库失败: $errorMsg")
                        if (!isAdded) return
                        ToastUtil.show(requireContext(), "人脸添加成功")
                    }
                })
            }
            
            override fun onError(errorMsg: String) {
                // A no-face error is recognised by Chinese or English substrings in the message.
                // It opens an error dialog that offers retaking or re-picking through the
                // permission helpers; any other error is shown as a toast.
                if (!isAdded) return
                // 检查是否为未检测到人脸的错误
                if (errorMsg.contains("未检测到人脸") || 
                    errorMsg.contains("人脸检测失败") || 
                    errorMsg.contains("no face") ||
                    errorMsg.contains("face not found")) {
                    // 使用ErrorDialogUtils显示错误对话框
                    ErrorDialogUtils.showNoFaceDetectedError(requireContext(), object : ErrorDialog.OnErrorDialogClickListener {
                        override fun onMainActionClick() {
                            // 拍照按钮点击
                            requestCameraPermissionAndOpen()
                        }
                        
                        override fun onSecondaryActionClick() {
                            // 选择照片按钮点击
                            requestStoragePermissionAndPick()
                        }
                        
                        override fun onCloseClick() {
                            // 关闭按钮点击，不需要特殊处理
                        }
                    })
                } else {
                    ToastUtil.show(requireContext(), "添加失败: $errorMsg")
                }
            }
        })
    }

    // 刷新视频Item人脸库状态
    private fun refreshVisibleItemsFaceLibrary() {
        // Refreshes every position from the first to the last visible item, skipping any outside
        // the adapter's range. NO_POSITION at either end means the list is empty, and the method
        // returns.
        binding?.let { binding ->
            val layoutManager = binding.recyclerView.layoutManager as? LinearLayoutManager
            if (layoutManager == null) return
            
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            
            if (firstVisibleItem == RecyclerView.NO_POSITION || lastVisibleItem == RecyclerView.NO_POSITION) {
                LogUtils.w("VideoPageFragment", "refreshVisibleItemsFaceLibrary: 没有可见的视频项")
                return
            }
            
            LogUtils.d("VideoPageFragment", "refreshVisibleItemsFaceLibrary: 刷新位置 $firstVisibleItem 到 $lastVisibleItem")
            
            // 刷新可见位置的Item
            for (position in firstVisibleItem..lastVisibleItem) {
                if (position >= 0 && position < videoAdapter.itemCount) {
                    videoAdapter.refreshFaceLibraryAt(position, binding.recyclerView)
                    LogUtils.d("VideoPageFragment", "refreshVisibleItemsFaceLibrary: 刷新位置 $position")
                }
            }
        }
    }
    
    // 刷新视频Item人脸库状态
    fun refreshFaceLibrary() {
        LogUtils.d("VideoPageFragment", "refreshFaceLibrary: categoryName=$categoryName")
        refreshVisibleItemsFaceLibrary()
    }

    /**
     * The resume and pause callbacks only log; the host controls playback through the methods
     * below.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.d("VideoPageFragment", "onResume: categoryName=$categoryName")
    }
    
    override fun onPause() {
        super.onPause()
        LogUtils.d("VideoPageFragment", "onPause: categoryName=$categoryName")
    }

    // 开始播放可见视频
    fun startPlayingIfVisible() {
        LogUtils.d("VideoPageFragment", "startPlayingIfVisible: categoryName=$categoryName, binding=${binding != null}, view=${view != null}")
        
        // 检查Fragment的view是否已创建
        if (binding == null) {
            LogUtils.w("VideoPageFragment", "startPlayingIfVisible: binding is null, Fragment view not created yet")
            return
        }
        
        binding?.recyclerView?.post {
            if (::videoAdapter.isInitialized && videoAdapter.itemCount > 0) {
                val layoutManager = binding?.recyclerView?.layoutManager as? LinearLayoutManager
                // -1 from findFirstCompletelyVisibleItemPosition fails the range check below, so
                // nothing plays; a missing layout manager defaults to position 0.
                val visibleItem = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
                LogUtils.d("VideoPageFragment", "startPlayingIfVisible: playing at position=$visibleItem")
                if (visibleItem >= 0 && visibleItem < videoAdapter.itemCount) {
                    // The volume goes back to 1 because pausePlaying only sets it to 0.
                    videoAdapter.setVolume(1f)
                        videoAdapter.playAt(visibleItem)
                    }
            } else {
                LogUtils.w("VideoPageFragment", "startPlayingIfVisible: adapter not initialized or no items, adapter=${::videoAdapter.isInitialized}, itemCount=${if (::videoAdapter.isInitialized) videoAdapter.itemCount else 0}")
            }
            }
        }
    
    // 暂停视频播放
    fun pausePlaying() {
        LogUtils.d("VideoPageFragment", "pausePlaying: categoryName=$categoryName, adapter initialized=${::videoAdapter.isInitialized}")
        if (::videoAdapter.isInitialized) {
            videoAdapter.setVolume(0f)
            LogUtils.d("VideoPageFragment", "pausePlaying: 已设置音量为0")
        } else {
            LogUtils.w("VideoPageFragment", "pausePlaying: videoAdapter未初始化")
        }
    }
    
    // 停止视频播放
    fun stopPlaying() {
        LogUtils.d("VideoPageFragment", "stopPlaying: categoryName=$categoryName, adapter initialized=${::videoAdapter.isInitialized}")
        if (::videoAdapter.isInitialized) {
            videoAdapter.releaseAllPlayers()
            LogUtils.d("VideoPageFragment", "stopPlaying: 已释放所有播放器")
        } else {
            LogUtils.w("VideoPageFragment", "stopPlaying: videoAdapter未初始化")
        }
    }

}
