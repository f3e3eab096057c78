/*
 * Runs one screen where the user picks a photo, chooses a template from paged category lists,
 * submits a creation job, and then views or saves the result. Categories come from
 * CategoryDataManager and become tabs bound to a ViewPager2 of per-category fragments. Each page
 * is filled 20 templates at a time through loadCategoryData, and per-category maps stop duplicate
 * requests. Pressing start runs membership and points checks, resolves a local file for the image,
 * and then either registers it in a face library and submits by face id, or submits the local file
 * directly. The returned request id is polled on a main-thread handler until success, failure or
 * ten query errors. Picking a new image clears the chosen template, so the template must be chosen
 * after the image.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import com.blankj.utilcode.util.ThreadUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.hjq.permissions.OnPermissionCallback
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.common.Const
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.MFCMyProfileActivity
import com.zalberio.nfghddfg.ui.activity.MFCPointsBuyActivity
import com.zalberio.nfghddfg.ui.activity.QZWorksCollectionActivity
import com.zalberio.nfghddfg.ui.adapter.BannerStringAdapter
import com.zalberio.nfghddfg.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.ErrorDialogUtils
import com.zalberio.nfghddfg.utils.FaceErrorHandler
import com.zalberio.nfghddfg.utils.FaceIdCacheManager
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor
import com.zalberio.nfghddfg.utils.ImagePathAdapter
import com.zalberio.nfghddfg.utils.ImageUploadManager
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.OPPOCompatibilityUtils
import com.zalberio.nfghddfg.utils.OPPOXFindImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UserInfoManager
import com.zalberio.nfghddfg.utils.XPermissionManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hosts the whole flow and also serves as the load-more listener for its category pages. A page
 * asks for page N through onLoadMore, and the templates come back through setTemplateData on the
 * fragment found at that category's position.
 */
class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(),
    BMWVestEightCategoryFragment.OnLoadMoreListener {

    /**
     * Supplies the category tree through getCategoryData and template pages through getModuleList.
     * Results arrive in callbacks, and the UI work they trigger is pushed to the main thread with
     * ThreadUtils.runOnUiThread.
     */
    private val categoryDataManager = CategoryDataManager()
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()

    // 制作功能相关字段
    private val publicRepository = PublicRepository()
    /**
     * Built in initView from the host activity. Both creation paths run their pre-checks through
     * it, so nothing may reach startPreCheck before initView has run.
     */
    lateinit var preCheckManager: CreationPreCheckManager
    /**
     * Categories in tab order. A tab or page position is an index into this list, which is why the
     * position handlers check position < categoryList.size before reading it. The list is empty
     * until loadTemplateData succeeds.
     */
    private var categoryList = emptyList<SzkjModuleCategoryRespAPPVO>()
    /**
     * Last requested page for each category id. It is set to 1 when categories load, raised by
     * onLoadMore, and stepped back by one when a later page fails.
     */
    private val categoryPageMap = mutableMapOf<Long, Int>()
    /**
     * True while a getModuleList request for that category is in flight. loadCategoryData returns
     * early while it is set, and both of its callbacks clear it, so each category has at most one
     * request at a time.
     */
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    /**
     * Seeded true for every category when categories load, and set false when a page comes back
     * with no templates.
     */
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()// 分类是否有更多数据

    // 基础信息
    private var selectedModule: SzkjModuleRespAPPVO? = null
    /**
     * Request id returned by the make call. While it is empty, startQueryingResult and
     * queryMakeResult both return without querying. On success it is also copied into
     * creationTaskId.
     */
    private var makeRequestId: String = ""
    /**
     * Bound to the main looper, so the polling runnable and each of its reposts run on the UI
     * thread.
     */
    private val queryHandler = Handler(Looper.getMainLooper())
    /**
     * The self-reposting poll task. It is kept so stopQueryingResult can remove it from
     * queryHandler, and it is null whenever no poll is scheduled.
     */
    private var queryRunnable: Runnable? = null
    /**
     * Delay between polls in milliseconds. It is recomputed from the selected template's makeTime
     * each time polling starts.
     */
    private var queryInterval = 10000L
    /**
     * Failed status queries, counted on the main thread. It is reset to 0 when polling starts, on
     * a processing status, and on a final success or failure status. Polling stops once it reaches
     * MAX_QUERY_ERROR_COUNT.
     */
    private var queryErrorCount = 0
    private val MAX_QUERY_ERROR_COUNT = 10 // 最大错误次数
    /**
     * Set in handleMakeSuccess. showResultView reads it to pick the layout, and saveResultToLocal
     * reads it to choose between video and image saving. hideResultView leaves it unchanged.
     */
    private var resultType: Int = 0 // 1=视频，2=多图，3=单张

    /**
     * URLs of the finished job, with the result field first and resultList after it. A new list
     * replaces it on each success, and hideResultView empties it.
     */
    private var resultImages = mutableListOf<String>()
    /**
     * Request id of the job whose result is on screen. It is set on success and cleared when the
     * result view closes.
     */
    private var creationTaskId = ""

    /**
     * Created empty in setupViewPager and replaced in loadTemplateData once categories arrive.
     * getFragmentAtPosition reads whichever adapter is current.
     */
    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    /**
     * Parent tab id sent with every template page request. It stays 0 until loadTemplateData picks
     * a tab.
     */
    private var currentTabId: Long = 0







    /**
     * The TYPE_* values are this class's template kinds. Module type 2 is video, type 1 with
     * moduleType 2 is multi-image, and anything else is a single image. They are passed to the
     * pre-check and mapped to the msgType of the make request.
     */
    companion object {
        const val TYPE_VIDEO = 1
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
        private const val TAG = "VestEightFragment"
        /**
         * Request codes for the startActivityForResult launches. onActivityResult dispatches on
         * these two values and ignores any other code.
         */
        private const val REQUEST_CAMERA = 2001
        private const val REQUEST_GALLERY = 2002
    }

    /**
     * Inflates with attachToParent false, so the returned root is not added to container here.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ActivityVestEightBinding {
        return ActivityVestEightBinding.inflate(inflater, container, false)
    }

    /**
     * The order matters. preCheckManager must exist before any creation path runs. setupViewPager
     * installs the page-change callback on the ViewPager2 that loadTemplateData later re-adapts.
     * The start button begins grey because no template is selected yet.
     */
    override fun initView() {
        LogUtils.d("VestEightFragment", "初始化VestEightFragment")

        // 初始化预检管理器
        preCheckManager = CreationPreCheckManager(requireActivity())

        // 设置点击事件
        setupClickListeners()
        setupResultClickListeners()

        // 设置ViewPager2
        setupViewPager()

        // 初始化开始制作按钮背景
        updateStartCreateButtonBackground()

        // 加载分类数据
        loadTemplateData()

        LogUtils.d("VestEightFragment", "VestEightFragment初始化完成")
    }

    /**
     * 设置ViewPager2
     */
    private fun setupViewPager() {
        LogUtils.d("VestEightFragment", "设置ViewPager2和TabLayout")

        // Swiping is turned off, so pages change only through tab selection or setCurrentItem.
        binding.viewPager.isUserInputEnabled = false
        // 创建适配器
        categoryPagerAdapter = VestEightCategoryPagerAdapter(
            fragmentActivity = requireActivity(),
            tabId = 0L,
            categoryList = emptyList(),
            onItemClick = { module, position ->
                handleTemplateItemClick(module, position)
            }
        )

        // The page-change callback registered below belongs to the ViewPager2 itself, so it keeps
        // working after loadTemplateData swaps in the real adapter.
        binding.viewPager.adapter = categoryPagerAdapter

        // ViewPager2页面切换监听
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // On every page change, makes sure the page's fragment has templates. When the
            // fragment exists, holds no data and has no request in flight, page 1 of its category
            // is loaded.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // 页面切换后，确保对应的Fragment有数据
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id ?: 0

                    LogUtils.d("VestEightFragment", "ViewPager2切换到页面: $position, 分类: ${category.name}, categoryId: $categoryId")

                    // Posted so the check runs after the ViewPager2 has laid out and possibly
                    // created the fragment for this position. A fragment that is still missing
                    // gets one more try after 100 ms, and if it is missing then too, nothing is
                    // loaded.
                    binding.viewPager.post {
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() == true

                        LogUtils.d("VestEightFragment", "ViewPager切换后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")

                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d("VestEightFragment", "ViewPager切换后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // 如果fragment尚未创建，延迟加载
                            binding.viewPager.postDelayed({
                                // Second and last attempt. The same three conditions as the first
                                // check must hold.
                                val retryFragment = getFragmentAtPosition(position)
                                if (retryFragment != null && !retryFragment.hasData() && !categoryLoadingMap.getOrDefault(categoryId, false)) {
                                    LogUtils.d("VestEightFragment", "ViewPager延迟后触发数据加载")
                                    loadCategoryData(categoryId, currentTabId, 1, position)
                                }
                            }, 100)
                        }
                    }
                }
            }
        })
    }

    /**
     * 设置TabLayout
     */
    private fun setupTabLayout() {
        // Runs after categoryList is filled. It styles the tabs, binds them to the ViewPager2 and
        // adds the selection listener. Calling it a second time would add a second listener on top
        // of the first.
        LogUtils.d("VestEightFragment", "设置TabLayout，分类数量: ${categoryList.size}")

        // 禁用TabLayout的选中指示器
        binding.tabLayout.setSelectedTabIndicator(null)
        // The indicator is removed three ways (null drawable, colour 0, height 0), so no selection
        // underline shows whatever the theme sets.
        binding.tabLayout.setSelectedTabIndicatorColor(0)
        binding.tabLayout.setSelectedTabIndicatorHeight(0)
        
        // 禁用水波纹效果，方法不可用时忽略
        try {
            // Any exception here is only logged, and the tab keeps its default ripple.
            binding.tabLayout.setTabRippleColorResource(android.R.color.transparent)
        } catch (e: Exception) {
            LogUtils.d("VestEightFragment", "setTabRippleColorResource方法不可用，使用其他方法")
        }

        // 设置未选中文字颜色为 #AEAEAE，选中文字颜色为白色
        binding.tabLayout.setTabTextColors(
            Color.parseColor("#AEAEAE"),  // 未选中文字颜色
            Color.WHITE  // 选中文字颜色
        )

        // 清除现有Tab
        binding.tabLayout.removeAllTabs()

        // 添加分类Tab
        categoryList.forEach { category ->
            val tab = binding.tabLayout.newTab().setText(category.name)
            // These tabs do not last. attach() on the mediator below rebuilds the tab list from
            // the adapter's pages and names each tab through its lambda.
            binding.tabLayout.addTab(tab)
        }

        // 绑定TabLayout和ViewPager2
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            if (position < categoryList.size) {
                // Names each tab after the category at its position. The guard covers an adapter
                // that reports more pages than categoryList holds.
                tab.text = categoryList[position].name
            }
        }.attach()

        // 移除所有Tab的背景和选中效果
        binding.tabLayout.post {
            // Posted so the tab views exist before their backgrounds are cleared. Nulling the
            // background and then setting it transparent removes the grey press highlight.
            for (i in 0 until binding.tabLayout.tabCount) {
                binding.tabLayout.getTabAt(i)?.view?.background = null
                // 设置Tab点击时的背景为透明，禁用灰色效果
                binding.tabLayout.getTabAt(i)?.view?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // 监听Tab点击事件
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Moves the pager to the chosen page and then runs the same fill-on-demand check as
            // onPageSelected. loadCategoryData sets the loading flag synchronously, so whichever
            // of the two checks runs second returns without a second request.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // 移除Tab的背景效果
                tab.view?.background = null
                // 设置Tab点击时的背景为透明，禁用灰色效果
                tab.view?.setBackgroundColor(Color.TRANSPARENT)
                
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id ?: 0

                    LogUtils.d("VestEightFragment", "选中Tab: ${category.name}, position: $position, categoryId: $categoryId")

                    // 切换到对应的ViewPager2页面
                    binding.viewPager.setCurrentItem(position, true)

                    // 立即检查并加载数据
                    binding.viewPager.post {
                        // Runs after setCurrentItem so the target page's fragment has had a chance
                        // to be created. A missing fragment gets one retry after 100 ms.
                        val fragment = getFragmentAtPosition(position)
                        val isLoading = categoryLoadingMap.getOrDefault(categoryId, false)
                        val hasData = fragment?.hasData() == true

                        LogUtils.d("VestEightFragment", "Tab选中后检查，fragment: ${fragment != null}, isLoading: $isLoading, hasData: $hasData")

                        if (fragment != null && !hasData && !isLoading) {
                            LogUtils.d("VestEightFragment", "Tab选中后触发数据加载")
                            loadCategoryData(categoryId, currentTabId, 1, position)
                        } else if (fragment == null) {
                            // 如果fragment尚未创建，延迟加载
                            binding.viewPager.postDelayed({
                                val retryFragment = getFragmentAtPosition(position)
                                if (retryFragment != null && !retryFragment.hasData() && !categoryLoadingMap.getOrDefault(categoryId, false)) {
                                    LogUtils.d("VestEightFragment", "延迟后触发数据加载")
                                    loadCategoryData(categoryId, currentTabId, 1, position)
                                }
                            }, 100)
                        }
                    }
                }
            }

            // Unselect and reselect only repeat the background clearing, so no tab is left with a
            // highlight.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 移除背景和选中效果
                tab.view?.background = null
                // 设置背景为透明
                tab.view?.setBackgroundColor(Color.TRANSPARENT)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // 移除背景和选中效果
                tab.view?.background = null
                // 设置背景为透明
                tab.view?.setBackgroundColor(Color.TRANSPARENT)
            }
        })

        LogUtils.d("VestEightFragment", "TabLayout设置完成")
    }

    /**
     * 获取指定位置的Fragment
     */
    private fun getFragmentAtPosition(position: Int): BMWVestEightCategoryFragment? {
        // Returns the adapter's fragment for a position, or null when there is none or the lookup
        // throws. Callers treat null as "not ready yet".
        return try {
            categoryPagerAdapter.getFragmentAt(position)
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "获取Fragment失败: ${e.message}")
            null
        }
    }

    /**
     * 设置点击事件
     */
    private fun setupClickListeners() {
        // 添加图片按钮
        ClickUtils.setOnClickListener(binding.imgAdd) {
            LogUtils.d("VestEightFragment", "点击添加图片按钮")
            handleAddImage()
        }

        // 开始制作按钮
        ClickUtils.setOnClickListener(binding.tvStartCreate) {
            LogUtils.d("VestEightFragment", "点击开始制作按钮")
            handleStartCreate()
        }

        // MyWorker按钮
        ClickUtils.setOnClickListener(binding.tvMyWorker) {
            LogUtils.d("VestEightFragment", "点击制作结果按钮")
            startActivity(Intent(requireContext(), QZWorksCollectionActivity::class.java))
        }

        // Settings按钮
        ClickUtils.setOnClickListener(binding.tvSettings) {
            LogUtils.d("VestEightFragment", "点击设置按钮")
            startActivity(Intent(requireContext(),MFCMyProfileActivity::class.java))
        }

        // 左侧拍照按钮
        ClickUtils.setOnClickListener(binding.ivCameraLeft) {
            LogUtils.d("VestEightFragment", "点击左侧拍照按钮")
            // The left button asks for the camera permission when it is missing. The right button
            // shares handleAddImage with the large add-image area.
            handleTakePhoto()
        }

        // 右侧相册按钮
        ClickUtils.setOnClickListener(binding.ivGalleryRight) {
            LogUtils.d("VestEightFragment", "点击右侧相册按钮")
            handleAddImage()
        }
    }

    /**
     * Current photo as a Uri. handleStartCreate refuses to start while it is null, and the later
     * creation steps read it with !! on the strength of that check.
     */
    private var selectedImageUri: Uri? = null

    // 选中的图片信息
    private var selectedImagePath: String? = null

    /**
     * File the camera writes into. It is created just before the camera launches and read when the
     * result arrives, in onActivityResult or in cameraLauncher.
     */
    private var currentPhotoFile: File? = null

    // 用于图片选择的Activity Result
    private val imagePickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A successful pick stores the Uri, tries to resolve a real path and shows the
            // preview. A cancel or a null Uri leaves the current selection unchanged.
            val data = result.data
            val imageUri = data?.data
            if (imageUri != null) {
                selectedImageUri = imageUri
                selectedImagePath = getRealPathFromUri(imageUri)
                updateImagePreview(imageUri)
            }
        }
    }

    // 用于拍照的Activity Result
    private val cameraLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Prefers the file created before launch, because with EXTRA_OUTPUT the camera writes
            // into that file and may return no data Intent.
            val file = currentPhotoFile
            if (file != null && file.exists()) {
                val fileSize = file.length()
                // 10 * 1024 * 1024 is 10,485,760 bytes. A photo of 10,485,761 bytes or more is
                // deleted, and the previous selection stays in place.
                if (fileSize > 10 * 1024 * 1024) {
                    showToast("图片大小不能超过10MB")
                    file.delete()
                    currentPhotoFile = null
                    return@registerForActivityResult
                }
                // The authority must match the FileProvider authority, which here is the package
                // name plus ".fileprovider".
                selectedImageUri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileprovider",
                    file
                )
                selectedImagePath = file.absolutePath
                updateImagePreview(selectedImageUri!!)
            } else {
                // When the expected file is missing, Android 10 and above use the Uri from the
                // result Intent instead. That Uri is held to the same 10 MB limit when it maps to
                // an existing file. Below Android 10 the capture counts as failed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    selectedImageUri = result.data?.data
                    selectedImageUri?.let { uri ->
                        selectedImagePath = getRealPathFromUri(uri)
                        val pathFile = selectedImagePath?.let { File(it) }
                        if (pathFile != null && pathFile.exists()) {
                            val fileSize = pathFile.length()
                            if (fileSize > 10 * 1024 * 1024) {
                                showToast("图片大小不能超过10MB")
                                pathFile.delete()
                                selectedImageUri = null
                                selectedImagePath = null
                                return@registerForActivityResult
                            }
                        }
                        updateImagePreview(uri)
                    }
                } else {
                    Toast.makeText(requireContext(), "拍照保存失败", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // On cancel the prepared file is deleted, so no empty photo file is left in the
            // pictures directory.
            Toast.makeText(requireContext(), "拍照取消", Toast.LENGTH_SHORT).show()
            currentPhotoFile?.delete()
            currentPhotoFile = null
        }
    }

    /**
     * 处理添加图片
     * 先检查权限，如果没有权限则请求，有权限才打开相册
     */
    internal fun handleAddImage() {
        // Checks storage permission first. Without it, the grant callback calls this method again
        // once every permission is granted. With it, the permission manager's gallery Intent is
        // launched under REQUEST_GALLERY, and the pick arrives in onActivityResult.
        LogUtils.d("VestEightFragment", "处理添加图片")
        
        // 先检查存储权限
        if (!permissionManager.hasStoragePermission(requireActivity())) {
            LogUtils.d("VestEightFragment", "没有存储权限，请求权限")
            requestStoragePermission()
            return
        }
        
        // 有权限才打开相册
        try {
            val intent = permissionManager.openGallery(requireActivity())
            // REQUEST_GALLERY is the request code for the gallery pick. The activity result must be
            // matched against this same value.
            startActivityForResult(intent, REQUEST_GALLERY)
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "打开相册失败: ${e.message}")
            ToastUtil.show(requireContext(), "打开相册失败: ${e.message}")
        }
    }

    /**
     * Prefers ACTION_PICK on the image collection. When no app resolves it, falls back to a
     * chooser over ACTION_GET_CONTENT. In both cases the result goes to imagePickerLauncher.
     */
    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            imagePickerLauncher.launch(intent)
        } else {
            openImagePickerWithIntentChooser()
        }
    }

    /**
     * CATEGORY_OPENABLE limits results to content that can be opened as a stream, which the later
     * copy steps read.
     */
    private fun openImagePickerWithIntentChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        val chooser = Intent.createChooser(intent, "选择图片")
        imagePickerLauncher.launch(chooser)
    }

    /**
     * Resolves the path again from the Uri, overwriting whatever the caller stored. It then loads
     * the image into imgAdd with 16 px rounded corners, and clears the padding so the photo fills
     * the add button.
     */
    private fun updateImagePreview(uri: Uri) {
        selectedImagePath = getRealPathFromUri(uri)
        Glide.with(requireContext())
            .load(uri)
            .placeholder(R.drawable.icon_default_error)
            .error(R.drawable.icon_default_error)
            .transform(RoundedCorners(16))
            .into(binding.imgAdd)
        binding.imgAdd.setPadding(0, 0, 0, 0)
    }

    /**
     * Reads the legacy DATA column for the Uri. If the query throws, or yields a null cursor or no
     * row, the content is copied into the cache directory and that copy's path is returned
     * instead. Both API branches run the same query. The result is still null when the DATA value
     * is null or the copy fails.
     */
    private fun getRealPathFromUri(uri: Uri): String? {
        // Android 10+ (包括Android 11)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val cursor: Cursor? = requireContext().contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null
                )

                // use closes the cursor even when the block returns early from inside.
                cursor?.use {
                    val columnIndex: Int = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    if (it.moveToFirst()) {
                        return it.getString(columnIndex)
                    }
                }
            } catch (e: Exception) {
                // 如果获取不到路径，复制到私有目录
                return copyUriToCache(uri)
            }
        } else {
            // Android 9及以下
            try {
                val projection = arrayOf(MediaStore.Images.Media.DATA)
                val cursor: Cursor? = requireContext().contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null
                )

                cursor?.use {
                    val columnIndex: Int = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    if (it.moveToFirst()) {
                        return it.getString(columnIndex)
                    }
                }
            } catch (e: Exception) {
                return copyUriToCache(uri)
            }
        }

        // 如果都失败，尝试复制到缓存
        return copyUriToCache(uri)
    }

    /**
     * Copies the Uri's bytes into cacheDir as IMG_<yyyyMMdd_HHmmss>.jpg and returns the copy's
     * absolute path. Any exception returns null.
     */
    private fun copyUriToCache(uri: Uri): String? {
        return try {
            // 创建缓存文件
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "IMG_$timeStamp.jpg"

            val storageDir = requireContext().cacheDir
            val imageFile = File(storageDir, imageFileName)

            // 复制内容
            val inputStream: InputStream? = requireContext().contentResolver.openInputStream(uri)
            val outputStream = FileOutputStream(imageFile)

            inputStream?.use { input ->
                outputStream.use { output ->
                    input.copyTo(output)
                }
            }

            imageFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 处理去拍照
     */
    fun handleTakePhoto() {
        // Requests the camera permission only when it is missing. Both the granted path and the
        // already-held path end in handleTakePhotoWithPermission.
        LogUtils.d("VestEightFragment", "=== 开始处理拍照 ===")

        // 检查相机权限
        if (!permissionManager.hasCameraPermission(requireActivity())) {
            LogUtils.w("VestEightFragment", "没有相机权限，请求权限")
            permissionManager.requestCameraPermission(
                requireActivity(),
                object : OnPermissionCallback {
                    // A partial grant, with allGranted false, does not open the camera and only
                    // shows a toast.
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        if (allGranted) {
                            handleTakePhotoWithPermission()
                        } else {
                            ToastUtil.show(requireContext(), "需要相机权限才能拍照")
                        }
                    }

                    override fun onDenied(
                        permissions: MutableList<String>,
                        doNotAskAgain: Boolean
                    ) {
                        if (doNotAskAgain) {
                            ToastUtil.show(requireContext(), "相机权限被拒绝，请在设置中手动开启")
                        } else {
                            ToastUtil.show(requireContext(), "需要相机权限才能拍照")
                        }
                    }
                }
            )
        } else {
            LogUtils.d("VestEightFragment", "已有相机权限，直接拍照")
            // 已有权限，直接拍照
            handleTakePhotoWithPermission()
        }
        // The permission answer arrives asynchronously, so this line runs right after the request
        // is issued, not after a photo is taken.
        LogUtils.d("VestEightFragment", "=== 处理拍照流程结束 ===")
    }

    /**
     * Launches the system capture Intent through cameraLauncher with a FileProvider Uri for a
     * fresh file, so the full photo is written to currentPhotoFile. An IOException while creating
     * the file shows a toast, and nothing launches.
     */
    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            try {
                val photoFile = createImageFile()
                currentPhotoFile = photoFile
                    val photoURI: Uri = FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.fileprovider",
                        photoFile
                    )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                cameraLauncher.launch(intent)
            } catch (e: IOException) {
                Toast.makeText(requireContext(), "无法创建照片文件", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(requireContext(), "没有可用的相机应用", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * createTempFile adds a random part after the JPEG_<timestamp>_ prefix, so names stay unique
     * within the same second. If getExternalFilesDir returns null, the file goes to the default
     * temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    /**
     * Confirms with the user before sending them to this app's system settings page.
     */
    private fun showPermissionSettingsDialog() {
        val dialog = xyz.doikki.videoplayer.dialog.CommonDialog.Builder(requireActivity())
            .setTitle("权限被拒绝")
            .setMessage("需要相关权限才能继续操作，请到设置中开启")
            .setCancelable(true)
            .setPositiveButton("去设置") {
                permissionManager.openAppSettings(requireActivity())
            }
            .setNegativeButton("取消", null)
            .create()

        dialog.show()

        // Set after show(), once the dialog window exists. The width is 85% of the screen, so a
        // 1080 px screen gives 918 px. The transparent background lets the dialog's own layout
        // draw its shape.
        dialog.window?.let { window ->
            window.setLayout(
                (requireActivity().resources.displayMetrics.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
    }

    override fun onResume() {
        super.onResume()
        // 可在此刷新UI状态
    }

    /**
     * 设置结果页面点击事件
     */
    private fun setupResultClickListeners() {
        // 再次制作按钮
        ClickUtils.setOnClickListener(binding.btnRecreate) {
            // Returns to the main screen. Image and template selection are kept, so the same pair
            // can be submitted again.
            LogUtils.d("VestEightFragment", "点击再次制作按钮")
            hideResultView()
        }
        
        // 保存按钮
        ClickUtils.setOnClickListener(binding.btnResultSave) {
            LogUtils.d("VestEightFragment", "点击保存按钮")
            handleSaveResult()
        }
    }

    /**
     * 处理开始制作按钮点击逻辑
     */
    private fun handleStartCreate() {
        // Entry point of the creation flow, and it needs both an image and a template. Templates
        // with faces go through the membership and points checks first. The others go straight to
        // validation without any points check.
        LogUtils.d("VestEightFragment", "=== 开始制作按钮被点击 ===")
        
        // 检查是否选择了图片
        if (selectedImageUri == null) {
            ToastUtil.show(requireContext(), "请先选择一张图片")
            return
        }
        
        // 检查是否选择了模板
        val module = selectedModule
        if (module == null) {
            ToastUtil.show(requireContext(), "请先选择一个模板")
            return
        }
        
        LogUtils.d("VestEightFragment", "开始制作，模板ID: ${module.id}, 模板名称: ${module.name}")
        
        // 检查是否有人脸 - 只有有人脸的模板才需要检查权限
        val hasFaceNum = (module.faceNum ?: 0L) > 0L
        LogUtils.d("VestEightFragment", "是否有人脸: $hasFaceNum")
        
        // A null faceNum counts as 0. So faceNum null or 0 takes the no-face branch, and faceNum 2
        // takes the membership branch.
        if (hasFaceNum) {
            // 有人脸的模板，需要检查会员权限
            LogUtils.d("VestEightFragment", "有人脸，检查会员权限")
            checkMembershipPermission(module)
        } else {
            // 没有人脸的模板，直接进入图片验证流程
            LogUtils.d("VestEightFragment", "没有人脸，直接进入图片验证流程")
            proceedWithImageValidation(module)
        }
    }
    
    /**
     * 更新开始制作按钮背景颜色
     * 如果模板没有选中，背景色为灰色（#666666）
     * 如果模板选中了，背景色为绿色（#65EEC9）
     */
    private fun updateStartCreateButtonBackground() {
        // Builds a fresh rounded drawable from selectedModule on each call. It runs whenever the
        // selection changes, including when a new image clears the template.
        val isModuleSelected = (selectedModule != null)
        
        // 创建圆角矩形背景
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        // The radius is 24 dp converted to pixels, for example 72 px at density 3.0.
        backgroundDrawable.cornerRadius = 24f * resources.displayMetrics.density // 圆角半径
        
        // 根据模板选中状态设置背景色
        val backgroundColor = if (isModuleSelected) {
            android.graphics.Color.parseColor("#65EEC9") // 绿色：模板已选中
        } else {
            android.graphics.Color.parseColor("#666666") // 灰色：模板未选中
        }
        
        backgroundDrawable.setColor(backgroundColor)
        
        // 设置背景
        binding.tvStartCreate.background = backgroundDrawable
        
        LogUtils.d("VestEightFragment", "更新开始制作按钮背景色，模板已选中: $isModuleSelected")
    }
    
    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        // A full grant re-enters handleAddImage, which now passes the permission check and opens
        // the gallery. A partial grant does nothing further.
        permissionManager.requestStoragePermission(requireActivity(), object : com.hjq.permissions.OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                if (all) {
                    LogUtils.d("VestEightFragment", "存储权限获取成功")
                    // 权限获取成功后，重新调用handleAddImage打开相册
                    handleAddImage()
                }
            }
            
            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                LogUtils.d("VestEightFragment", "存储权限被拒绝")
                ToastUtil.show(requireContext(), "需要存储权限才能选择图片")
            }
        })
    }

    /**
     * 加载分类和模板数据
     */
    private fun loadTemplateData() {
        // Fetches categories for tab group 1, picks a tab id and seeds the per-category maps.
        // Then, on the main thread, it builds the real pager adapter, sets up the tabs and loads
        // page 1 of the first category. An error or an empty category list ends with a toast and
        // leaves the pager empty.
        LogUtils.d("VestEightFragment", "开始加载分类数据，固定使用图片分类（QQPhotoBFragment）的数据")
        
        // 步骤1: 使用图片分类的 tabId=1
        categoryDataManager.getCategoryData(1, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categories: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("VestEightFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categories.size}")
                
                if (categories.isEmpty()) {
                    LogUtils.e("VestEightFragment", "二级分类列表为空")
                    showEmptyState()
                    return
                }
                
                // 只有一个tab时使用第一个，否则使用第二个
                val realTabId = if (tabList.size == 1) {
                    // With exactly one tab, that tab's id is used. With two or more, the second
                    // tab's id is used. A null id becomes 0.
                    tabList[0].id ?: 0L
                } else {
                    tabList[1].id ?: 0L
                }
                
                // 步骤2: 保存tabId和分类列表
                this@BMWVestEightFragment.currentTabId = realTabId
                // Stored before the adapter is built, because the tab and page callbacks index
                // into categoryList.
                this@BMWVestEightFragment.categoryList = categories
                LogUtils.d("VestEightFragment", "使用tabId: $realTabId, 分类数量: ${categories.size}")
                
                // 初始化分类页码状态
                categories.forEach { category ->
                    val categoryId = category.id ?: 0L
                    // Every category starts at page 1, idle, and assumed to have more. A null
                    // category id maps to key 0, so all categories without ids share one set of
                    // entries.
                    categoryPageMap[categoryId] = 1
                    categoryLoadingMap[categoryId] = false
                    categoryHasMoreMap[categoryId] = true  // 初始状态假设有更多数据，等待接口返回验证
                }
                
                // 步骤3: 初始化ViewPager
                ThreadUtils.runOnUiThread {
                    // 创建适配器
                    categoryPagerAdapter = VestEightCategoryPagerAdapter(
                        fragmentActivity = requireActivity(),
                        tabId = realTabId,
                        categoryList = categoryList,
                        onItemClick = ::handleTemplateItemClick
                    )
                    
                    // 步骤4: 设置ViewPager
                    binding.viewPager.adapter = categoryPagerAdapter
                    
                    // 步骤5: 设置Tab标签
                    setupTabLayout()
                    
                    // 步骤6: 加载第一个分类的模板数据
                    if (categories.isNotEmpty()) {
                        // The first page is loaded directly at position 0. If a page callback also
                        // fires for that page, the loading flag set here makes its call return
                        // early.
                        val firstCategoryId = categories[0].id ?: 0L
                        val firstTabId = realTabId
                        loadCategoryData(firstCategoryId, firstTabId, 1, 0)
                    }
                }
            }
            
            // A fetch failure is shown the same way as an empty category list.
            override fun onError(errorMsg: String) {
                LogUtils.e("VestEightFragment", "分类数据获取失败: $errorMsg")
                showEmptyState()
            }
        })
    }


    /**
     * 加载分类模板数据
     */
    private fun loadCategoryData(categoryId: Long, tabId: Long, page: Int, position: Int) {
        // Requests one page of 20 templates for a category under tabId and delivers them to the
        // fragment at position, an index into categoryList. The in-flight flag is set before the
        // request and cleared in both callbacks, so a repeat call made while waiting is dropped,
        // not queued.
        LogUtils.d("VestEightFragment", "开始加载分类数据，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // 检查是否正在加载中
        if (categoryLoadingMap[categoryId] == true) {
            LogUtils.d("VestEightFragment", "分类 $categoryId 正在加载中，跳过")
            return
        }
        
        categoryLoadingMap[categoryId] = true
        
        categoryDataManager.getModuleList(
            parentId = tabId,
            cateId = categoryId,
            pageNo = page,
            pageSize = 20,
            callback = object : CategoryDataManager.ModuleListCallback {
                // A non-empty page is delivered with its page number. The fragment is looked up on
                // the main thread at delivery time, so it is whichever fragment the adapter holds
                // by then.
                override fun onSuccess(moduleList: List<SzkjModuleRespAPPVO>) {
                    LogUtils.d("VestEightFragment", "模板数据获取成功，数量: ${moduleList.size}")
                    
                    // 重置加载状态
                    categoryLoadingMap[categoryId] = false
                    
                    // A page with no templates marks the category as exhausted and delivers
                    // nothing to the fragment.
                    if (moduleList.isEmpty()) {
                        // 没有更多数据
                        categoryHasMoreMap[categoryId] = false
                        LogUtils.d("VestEightFragment", "分类 $categoryId 没有更多数据")
                    } else {
                        // 使用 position 定位 Fragment
                        ThreadUtils.runOnUiThread {
                            val fragment = getFragmentAtPosition(position)
                            if (fragment != null) {
                                fragment.setTemplateData(moduleList.toMutableList(), page)
                            } else {
                                LogUtils.w("VestEightFragment", "无法获取Fragment，position: $position")
                            }
                        }
                    }
                }
                
                // Clears both this class's flag and the fragment's own loading state, so a later
                // scroll or tab switch can ask again.
                override fun onError(errorMsg: String) {
                    LogUtils.e("VestEightFragment", "模板数据获取失败: $errorMsg")
                    
                    // 重置加载状态
                    categoryLoadingMap[categoryId] = false
                    
                    // 重置加载状态，允许重试
                    val fragment = getFragmentAtPosition(position)
                    fragment?.resetLoadingState()
                    
                    // 回退页码（如果是下一页加载失败）
                    if (page > 1) {
                        // Steps the recorded page back by one after a later page fails, so a
                        // failed page 3 leaves 2. A failed page 1 leaves the entry unchanged.
                        categoryPageMap[categoryId] = page - 1
                    }
                }
            }
        )
    }

    /**
     * 实现OnLoadMoreListener接口
     * @param categoryId 分类ID
     * @param tabId Tab ID
     * @param page 页码
     */
    override fun onLoadMore(categoryId: Long, tabId: Long, page: Int) {
        // Called by a category page when it needs more templates. The position is found by
        // matching ids in categoryList so the results reach the right page. An id that is not in
        // the list is logged, and nothing loads.
        LogUtils.d("VestEightFragment", "onLoadMore被调用，categoryId: $categoryId, tabId: $tabId, page: $page")
        
        // 找到对应的分类位置
        val position = categoryList.indexOfFirst { it.id == categoryId }
        if (position >= 0) {
            // 更新页码状态
            categoryPageMap[categoryId] = page
            
            // 加载数据
            loadCategoryData(categoryId, tabId, page, position)
        } else {
            LogUtils.e("VestEightFragment", "未找到对应的分类，categoryId: $categoryId")
        }
    }

    /**
     * 显示空状态
     */
    private fun showEmptyState() {
        // Only shows a toast; the tab bar and pager stay as they were.
        LogUtils.d("VestEightFragment", "显示空状态")
        ThreadUtils.runOnUiThread {
            ToastUtil.show(requireContext(), "暂无数据，请稍后重试")
        }
    }

    /**
     * 处理模板item点击事件
     */
    internal fun handleTemplateItemClick(module: SzkjModuleRespAPPVO, position: Int) {
        // Stores the chosen template, turns the start button green and passes the template id to
        // every existing category page, so the selection is reflected across tabs.
        LogUtils.d("VestEightFragment", "=== 点击模板item开始 ===")
        LogUtils.d("VestEightFragment", "模板名称: ${module.name}, position: $position")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}")
        
        // 保存选中的模板
        selectedModule = module
        
        // 更新开始制作按钮背景色
        updateStartCreateButtonBackground()
        
        // 更新所有分类Fragment中的模板选中状态
        updateTemplateSelectionInAllFragments(module.id)
        
        LogUtils.d("VestEightFragment", "模板已选中，模板ID: ${module.id}, 模板名称: ${module.name}")
        
        LogUtils.d("VestEightFragment", "=== 点击模板item结束 ===")
    }

    /**
     * 更新所有分类Fragment中的模板选中状态
     * @param selectedModuleId 当前选中的模板ID
     */
    private fun updateTemplateSelectionInAllFragments(selectedModuleId: Long?) {
        // 更新所有分类Fragment中的模板项选中状态
        for (i in categoryList.indices) {
            // Pages that have not been created yet come back null and are skipped. A null id is
            // passed when a new image clears the template.
            val fragment = getFragmentAtPosition(i)
            fragment?.updateTemplateSelection(selectedModuleId)
        }
    }

    /**
     * 检查会员权限
     */
    private fun checkMembershipPermission(module: SzkjModuleRespAPPVO) {
        // Checks run in this order: a free template proceeds, an active member proceeds, and
        // otherwise a template with a positive points cost goes to the points check while one
        // costing 0 or null proceeds. Every "proceeds" is a call to proceedWithImageValidation.
        LogUtils.d("VestEightFragment", "=== 检查会员权限 ===")
        // 1. 检查是否为免费模板
        if (module.isFree) {
            LogUtils.d("VestEightFragment", "免费模板，跳过所有会员和激励视频流程，直接进入制作流程")
            // 免费模板直接进入图片验证流程
            proceedWithImageValidation(module)
            return
        }
        
        // 2. 检查用户是否已经是会员
        val userInfoManager = com.zalberio.nfghddfg.utils.UserInfoManager.getInstance()
        if (userInfoManager.isActiveMember()) {
            LogUtils.d("VestEightFragment", "用户已经是会员，直接开始制作")
            proceedWithImageValidation(module)
        } else {
            // 3. 非会员，检查模板积分要求
            LogUtils.d("VestEightFragment", "用户不是会员，检查模板积分要求")
            val requiredPoints = module.points ?: 0L
            if (requiredPoints > 0L) {
                LogUtils.d("VestEightFragment", "模板需要积分: $requiredPoints，检查用户积分")
                checkUserPointsAndProceed(module, requiredPoints)
            } else {
                LogUtils.d("VestEightFragment", "模板积分为0，直接进入制作流程（审核页简化流程）")
                // 积分为0，直接进入制作流程
                proceedWithImageValidation(module)
            }
        }
        LogUtils.d("VestEightFragment", "=== 检查会员权限结束 ===")
    }

    /**
     * 检查用户积分并决定是否可以继续
     */
    private fun checkUserPointsAndProceed(targetModule: SzkjModuleRespAPPVO, requiredPoints: Long) {
        // Uses cached user info when it is present. Otherwise it shows a loading dialog and hands
        // the check to UserPointsCheckCallback, with the required points, this fragment and the
        // template.
        LogUtils.d("VestEightFragment", "=== 开始检查用户积分 ===")
        LogUtils.d("VestEightFragment", "模板需要积分: $requiredPoints")

        // 先尝试从缓存获取用户积分
        val userInfoManager = UserInfoManager.getInstance()
        if (userInfoManager.hasCachedUserInfo()) {
            val cachedPoints = userInfoManager.getPoints()
            LogUtils.d("VestEightFragment", "从缓存获取用户积分: $cachedPoints")

            // Compares against requiredPoints converted to Int. For example, 50 cached and 50
            // required proceeds, while 30 cached and 50 required does not. No points are deducted
            // here.
            if (cachedPoints >= requiredPoints.toInt()) {
                LogUtils.d("VestEightFragment", "积分充足，继续下一步操作")
            // 传入已经获取的模板信息，直接继续图片验证流程
            proceedWithImageValidation(targetModule)
            } else {
                LogUtils.d("VestEightFragment", "积分不足")

                // When Const.isFree is false, the buy screen opens with the current balance under
                // the extra "points". When it is true, only a toast shows. In both cases creation
                // stops here.
                if (!Const.isFree) {
                // 显示积分购买界面
                    val intent = Intent(requireContext(), MFCPointsBuyActivity::class.java)
                    intent.putExtra("points", cachedPoints)
                startActivity(intent)
                LogUtils.d("VestEightFragment", "跳转到积分购买界面")
                } else {
                    // 免费版本，积分购买功能已禁用
                    ToastUtil.show(requireContext(), "免费版本暂不支持积分功能")
                    LogUtils.d("VestEightFragment", "免费版本，积分购买功能已禁用")
                }
            }
        } else {
            // 没有缓存，调用接口获取最新积分
            LogUtils.d("VestEightFragment", "没有缓存的用户信息，开始获取")
            LoadingDialogUtils.show(requireContext(), "正在获取用户信息...")

            userInfoManager.getUserInfo(UserPointsCheckCallback(requiredPoints, this, targetModule))
        }
    }

    /**
     * 继续图片验证和创建流程
     */
    fun proceedWithImageValidation(targetModule: SzkjModuleRespAPPVO) {
        LogUtils.d("VestEightFragment", "=== 开始图片验证流程 ===")

        // 确保有图片路径
        var imagePath = permissionManager.getImagePath(requireActivity(), selectedImageUri!!)
        LogUtils.d("VestEightFragment", "获取到的图片路径: $imagePath")

        // 如果getImagePath返回空，尝试其他方式获取路径
        if (imagePath.isNullOrEmpty()) {
            LogUtils.w("VestEightFragment", "getImagePath返回空，尝试从URI获取路径")
            // Other schemes get no second attempt here and fall through to selectedImagePath.
            when {
                selectedImageUri!!.scheme == "file" -> {
                    imagePath = selectedImageUri!!.path
                    LogUtils.d("VestEightFragment", "从file scheme获取路径: $imagePath")
                }
                selectedImageUri!!.scheme == "content" -> {
                    // 对于content URI，尝试创建临时文件
                    try {
                        val inputStream = requireActivity().contentResolver.openInputStream(selectedImageUri!!)
                        if (inputStream != null) {
                            inputStream.use { input ->
                                val tempFile = File.createTempFile("temp_image_", ".jpg", requireContext().cacheDir)
                                tempFile.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                                imagePath = tempFile.absolutePath
                                LogUtils.d("VestEightFragment", "创建临时文件: $imagePath")
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
                    }
                }
            }
        }
        // A freshly found path replaces the stored one, so later fallbacks see it.
        if (!imagePath.isNullOrEmpty()) selectedImagePath = imagePath

        var imagePathToUse = imagePath ?: ""
        if (imagePathToUse.isEmpty()) {
            val currentSelectedPath = selectedImagePath
            if (currentSelectedPath != null && currentSelectedPath.isNotEmpty()) {
                imagePathToUse = currentSelectedPath
                LogUtils.d("VestEightFragment", "使用selectedImagePath: $imagePathToUse")
            }
        }
        if (imagePathToUse.isEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取图片路径，无法继续")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重新选择图片")
            return
        }

        LogUtils.d("VestEightFragment", "开始制作，模板ID: ${targetModule.id}, 图片路径: $imagePathToUse")

        // 检查模板是否有人脸
        if ((targetModule.faceNum ?: 0L) > 0L) {
            // Uses the same faceNum test as handleStartCreate, so the route matches the check made
            // there.
            LogUtils.d("VestEightFragment", "模板有人脸，使用人脸库制作模式")
            // 模板有人脸，使用人脸库制作模式
            detectFaceAndStartCreationWithFaceLibrary(targetModule, imagePathToUse)
        } else {
            LogUtils.d("VestEightFragment", "模板无人脸，使用本地文件制作模式")
            // 模板无人脸，使用本地文件制作模式
            validateAndProceedWithCreation(targetModule, imagePathToUse, selectedImageUri!!)
        }
    }

    /**
     * 人脸检测和制作流程（人脸库制作模式）
     */
    fun detectFaceAndStartCreationWithFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        // Face-library flow. It normalises the path and reuses a cached face id for that file when
        // one exists. Otherwise it runs the pre-check and, on success, uploads the file and
        // registers it in the face library.
        LogUtils.d("VestEightFragment", "=== 开始人脸检测（人脸库制作模式） ===")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")

        // 如果是content:// URI，需要先转换为文件路径
        val finalImagePath = if (imagePath.startsWith("content://")) {
            LogUtils.d("VestEightFragment", "检测到content:// URI，需要先处理成文件路径")
            ImagePathAdapter.getUnifiedImagePath(requireActivity(), Uri.parse(imagePath))
                ?: imagePath
        } else {
            imagePath
        }
        LogUtils.d("VestEightFragment", "最终使用的图片路径: $finalImagePath")

        // 检查缓存的人脸ID
        val cachedFaceId =
            FaceIdCacheManager.getFaceIdByFilePath(requireActivity(), finalImagePath)
        // A cache hit skips both the pre-check and the upload and goes straight to the face URL
        // lookup and submission.
        if (cachedFaceId != null) {
            LogUtils.d("VestEightFragment", "找到缓存的人脸ID: $cachedFaceId，跳过上传步骤")

            // 直接获取人脸URL并跳转
            getFaceUrlAndNavigate(module, cachedFaceId)
            return
        }

            LogUtils.d("VestEightFragment", "未找到缓存的人脸ID，走正常上传流程")

        // 根据模板类型确定模板类型参数
        val templateType = when {
            // For example, type 2 gives TYPE_VIDEO whatever moduleType is. Type 1 with moduleType
            // 2 gives TYPE_MULTI_IMAGE. Type 1 with moduleType 1, or a null type, gives
            // TYPE_SINGLE_IMAGE.
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }
        LogUtils.d("VestEightFragment", "模板类型: $templateType")

        // 使用制作预检查管理器
        preCheckManager.startPreCheck(
            finalImagePath,
            templateType,
            object : CreationPreCheckManager.PreCheckCallback {
                // The upload uses finalImagePath, the converted path, not the caller's original.
                override fun onPreCheckSuccess() {
                    LogUtils.d("VestEightFragment", "人脸检测通过，开始上传图片到人脸库")
                    // 检测通过，开始上传图片到人脸库
                    uploadImageToFaceLibrary(module, finalImagePath)
                }

                override fun onPreCheckFailed(
                    errorType: CreationPreCheckManager.ErrorType,
                    message: String
                ) {
                    // No-face and too-small failures offer re-picking from the gallery or camera.
                    // Storage and network failures offer settings or a retry. Any other error type
                    // ends the flow with only a log line.
                    LogUtils.e("VestEightFragment", "检测失败: $errorType, $message")

                    when (errorType) {
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            // 无人脸提示
                            showNoFaceDetectedDialog()
                        }

                        // Retrying here runs this face-library flow again with the original
                        // imagePath.
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            // 存储空间不足
                            preCheckManager.showErrorDialog(
                                CreationPreCheckManager.ErrorType.STORAGE_FULL,
                                { },
                                { preCheckManager.openStorageSettings() },
                                {
                                    // 重试制作
                                    detectFaceAndStartCreationWithFaceLibrary(
                                        module,
                                        imagePath
                                    )
                                }
                            )
                        }

                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            // 网络错误
                            preCheckManager.showErrorDialog(
                                CreationPreCheckManager.ErrorType.NETWORK_ERROR,
                                { },
                                { preCheckManager.openNetworkSettings() },
                                {
                                    // 重试制作
                                    detectFaceAndStartCreationWithFaceLibrary(
                                        module,
                                        imagePath
                                    )
                                }
                            )
                        }

                        // The dialog buttons reuse the normal pick paths, so a completed new pick
                        // also clears the selected template.
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            ErrorDialog.show(
                                requireActivity(),
                                ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
                                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                                object : ErrorDialog.OnErrorDialogClickListener {
                                    override fun onCloseClick() {
                                        LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                                    }

                                    override fun onMainActionClick() {
                                        LogUtils.d("VestEightFragment", "用户点击了'相册选择'按钮")
                                        handleAddImage()
                                    }

                                    override fun onSecondaryActionClick() {
                                        LogUtils.d("VestEightFragment", "用户点击了'去拍照'按钮")
                                        handleTakePhoto()
                                    }
                                }
                            )
                        }

                        else -> {
                            // 其他错误
                        }
                    }
                }
            })
    }

    /**
     * 显示无人脸检测提示
     */
    private fun showNoFaceDetectedDialog() {
        // Both actions start a fresh pick. A completed pick reaches onActivityResult, which
        // replaces the image and resets the selected template.
        ErrorDialogUtils.showNoFaceDetectedError(requireActivity(), object : ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
            }

            override fun onMainActionClick() {
                LogUtils.d("VestEightFragment", "用户点击了'相册选择'按钮")
                handleAddImage()
            }

            override fun onSecondaryActionClick() {
                LogUtils.d("VestEightFragment", "用户点击了'去拍照'按钮")
                handleTakePhoto()
            }
        })
    }

    /**
     * 拍照（根据系统自动选择拍照方法）
     */
    private fun handleTakePhotoWithPermission() {
        // Creates the output file first, then chooses a camera launch path from the system check.
        // Any exception, including one from creating the file, ends with a toast.
        try {
            LogUtils.d("VestEightFragment", "开始执行拍照")
            LogUtils.d("VestEightFragment", "系统信息: ${Build.BRAND} ${Build.MODEL}")
            val isHarmonyOS2 = XPermissionManager.isHarmonyOS2()
            LogUtils.d("VestEightFragment", "鸿蒙系统: ${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0: ${isHarmonyOS2}")

            // 创建照片文件
            currentPhotoFile = permissionManager.createImageFile(requireActivity())
            LogUtils.d("VestEightFragment", "照片文件: ${currentPhotoFile?.absolutePath}")

            // 根据系统版本选择不同的拍照方法
            if (isHarmonyOS2) {
                // 鸿蒙2.0使用专用拍照逻辑
                handleHarmony2TakePhoto()
            } else {
                // 其他系统使用标准拍照逻辑
                handleStandardTakePhoto()
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "拍照失败: ${e.message}")
            LogUtils.e("VestEightFragment", "异常堆栈: ", e)
            ToastUtil.show(requireContext(), "拍照失败: ${e.message}")
        }
    }

    /**
     * 鸿蒙2.0专用拍照方法
     */
    private fun handleHarmony2TakePhoto() {
        // Tries the permission manager's camera Intent first. If that returns null, it builds a
        // plain capture Intent with a FileProvider Uri and read/write grants for the camera app.
        // Both launches write to currentPhotoFile.
        try {
            LogUtils.d("VestEightFragment", "使用鸿蒙2.0专用拍照方法")

            // 使用XPermissionManager的专用方法
            val cameraIntent = permissionManager.openCamera(requireActivity(), currentPhotoFile!!)
            if (cameraIntent != null) {
                // All three launch paths use REQUEST_CAMERA, so the result arrives under one
                // code whichever camera was started.
                startActivityForResult(cameraIntent, REQUEST_CAMERA)
                LogUtils.d("VestEightFragment", "鸿蒙2.0系统相机启动成功")
            } else {
                // 如果专用方法失败，尝试使用第三方相机
                LogUtils.w("VestEightFragment", "鸿蒙2.0系统相机启动失败，尝试第三方相机")
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val photoUri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileprovider",
                    currentPhotoFile!!
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(intent, REQUEST_CAMERA)
                LogUtils.d("VestEightFragment", "鸿蒙2.0第三方相机启动成功")
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "鸿蒙2.0拍照失败: ${e.message}")
            ToastUtil.show(requireContext(), "鸿蒙2.0系统拍照失败: ${e.message}")
        }
    }

    /**
     * 标准拍照方法
     */
    private fun handleStandardTakePhoto() {
        // Unlike the branch above there is no second Intent here; a null Intent from the
        // permission manager shows a toast.
        try {
            LogUtils.d("VestEightFragment", "使用标准拍照方法")

            // 使用XPermissionManager的openCamera方法
            val cameraIntent = permissionManager.openCamera(requireActivity(), currentPhotoFile!!)
            if (cameraIntent != null) {
                startActivityForResult(cameraIntent, REQUEST_CAMERA)
                LogUtils.d("VestEightFragment", "标准相机启动成功")
            } else {
                LogUtils.e("VestEightFragment", "标准相机启动失败")
                ToastUtil.show(requireContext(), "打开相机失败，请检查相机应用")
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "标准拍照失败: ${e.message}")
            ToastUtil.show(requireContext(), "拍照失败: ${e.message}")
        }
    }

    /**
     * 上传图片到人脸库
     */
    private fun uploadImageToFaceLibrary(module: SzkjModuleRespAPPVO, imagePath: String) {
        // Checks that the file exists, and goes straight to local creation when faceNum is 0 or
        // null. Otherwise it uploads the file as type "face" under a progress dialog. The dialog
        // stays open on success, carrying on into the face-library steps, and is dismissed by each
        // failure here.
        LogUtils.d("VestEightFragment", "=== 开始上传图片到人脸库 ===")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")
        LogUtils.d("VestEightFragment", "模板faceNum: ${module.faceNum}")

        val faceFile = File(imagePath)
        if (!faceFile.exists()) {
            LogUtils.e("VestEightFragment", "图片文件不存在: $imagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择")
            return
        }

        // 检查faceNum，如果是0或null，跳过上传到人脸库环节
        if ((module.faceNum ?: 0L) == 0L) {
            LogUtils.d("VestEightFragment", "faceNum=0，跳过上传到人脸库，直接使用本地路径开始制作")
            val faceUri = Uri.fromFile(faceFile)
            // 直接开始制作流程
            validateAndProceedWithCreation(module, imagePath, faceUri)
            return
        }

        val faceUri = Uri.fromFile(faceFile)

        // 显示上传对话框
        LoadingDialogUtils.show(requireContext(), "正在上传图片...")

        // 使用ImageUploadManager上传图片
        ImageUploadManager.uploadImage(requireActivity(), faceUri, "face", object : ImageUploadManager.UploadCallback {
            override fun onProgress(progress: Int) {
                LogUtils.d("VestEightFragment", "上传进度: $progress%")
                LoadingDialogUtils.updateMessage("正在上传图片... $progress%")
            }

            // parseImageUrl returns (true, url) on success and (false, message) otherwise. The
            // message is then checked for violation markers to choose the dedicated dialog over a
            // plain toast.
            override fun onSuccess(response: String) {
                LogUtils.d("VestEightFragment", "图片上传成功: $response")
                val parseResult = parseImageUrl(response)
                val (success, result) = parseResult
                if (success) {
                    LogUtils.d("VestEightFragment", "解析到的图片URL: $result")
                    // 将URL添加到人脸库
                    addImageToFaceLibrary(module, result, imagePath)
                } else {
                    LogUtils.e("VestEightFragment", "解析图片URL失败: $result")
                    LoadingDialogUtils.dismiss()
                    // 检查是否是照片违规错误
                    if (result.contains("1008007004") || result.contains("违规")) {
                        checkAndHandlePhotoViolationError(FaceErrorHandler.ErrorCode.IMAGE_VIOLATION, result)
                    } else {
                        ToastUtil.show(requireContext(), "图片上传失败: $result")
                    }
                }
            }

            override fun onFailure(error: String) {
                LogUtils.e("VestEightFragment", "图片上传失败: $error")
                LoadingDialogUtils.dismiss()
                ToastUtil.show(requireContext(), "图片上传失败: $error")
            }
        })
    }

    /**
     * 解析图片URL（检查业务错误码）
     */
    private fun parseImageUrl(response: String): Pair<Boolean, String> {
        return try {
            LogUtils.d("VestEightFragment", "开始解析图片URL，响应: $response")
            
            val jsonObject = JSONObject(response)
            val code = jsonObject.optInt("code", -1)
            val msg = jsonObject.optString("msg", "")
            val data = jsonObject.optString("data", "")
            
            LogUtils.d("VestEightFragment", "解析结果 - code: $code, msg: $msg, data: $data")
            
            // 检查是否是照片违规错误
            if (code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || msg.contains("1008007004") || msg.contains("违规")) {
                LogUtils.e("VestEightFragment", "检测到照片违规错误，code: $code, msg: $msg")
                return Pair(false, msg)
            }
            
            // 检查其他错误码
            if (code != 0 && code != 200) {
                LogUtils.e("VestEightFragment", "服务器返回错误，code: $code, msg: $msg")
                return Pair(false, msg)
            }
            
            // 成功情况，返回data字段
            LogUtils.d("VestEightFragment", "服务器返回成功，code: $code")
            if (data.isNotEmpty() && isValidImageUrl(data)) {
                LogUtils.d("VestEightFragment", "提取到有效的图片URL: $data")
                Pair(true, data)
            } else {
                LogUtils.e("VestEightFragment", "成功响应但data字段无效: $data")
                Pair(false, "图片URL无效")
            }
        } catch (e: Exception) {
            // Input that is not JSON, such as a plain https URL, is still accepted when
            // isValidImageUrl passes it.
            LogUtils.e("VestEightFragment", "解析图片URL失败: ${e.message}")
            // 如果解析失败，检查原始响应是否是有效URL
            val isValidUrl = isValidImageUrl(response)
            if (isValidUrl) {
                LogUtils.d("VestEightFragment", "JSON解析失败，但响应是有效URL: $response")
                Pair(true, response)
            } else {
                LogUtils.e("VestEightFragment", "JSON解析失败且响应不是有效URL: $response")
                Pair(false, "解析图片URL失败")
            }
        }
    }

    /**
     * 验证URL是否有效
     */
    private fun isValidImageUrl(url: String): Boolean {
        // 检查是否包含错误信息格式
        if (url.contains("code") && url.contains("msg") && url.contains("data")) {
            LogUtils.w("VestEightFragment", "检测到错误信息格式的URL: $url")
            return false
        }
        
        // 检查是否包含业务错误代码
        if (url.contains("1008007004") || url.contains("1008007001") || url.contains("违规")) {
            LogUtils.w("VestEightFragment", "检测到错误代码的URL: $url")
            return false
        }
        
        // 检查是否是有效的URL格式
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
    }

    /**
     * 添加图片到人脸库
     */
    private fun addImageToFaceLibrary(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        // Checks the URL again, then registers it with addUserImg, passing the same URL as both
        // arguments. Only a true response moves on to the face id lookup; false, null or an error
        // dismisses the loading dialog.
        LogUtils.d("VestEightFragment", "=== 开始添加图片到人脸库 ===")
        LogUtils.d("VestEightFragment", "图片URL: $imageUrl")
        
        // 验证URL是否有效
        if (!isValidImageUrl(imageUrl)) {
            LogUtils.e("VestEightFragment", "检测到无效的图片URL: $imageUrl")
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "图片处理失败，请重新选择")
            return
        }
        
        LoadingDialogUtils.updateMessage("添加到人脸库中...")
        
        publicRepository.addUserImg(imageUrl, imageUrl, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean?) {
                if (data == true) {
                    LogUtils.d("VestEightFragment", "图片添加到人脸库成功")
                    // 图片上传成功，添加成功，获取人脸ID并开始制作
                    getFaceIdAndStartCreation(module, imageUrl, imagePath)
                } else {
                    LoadingDialogUtils.dismiss()
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败")
                }
            }

            // Messages recognised by isFaceDetectionError get the no-face dialog with re-pick
            // actions. Any other message gets a toast.
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                // 检查是否是未检测到人脸的错误
                if (isFaceDetectionError(errorMsg)) {
                    showNoFaceDetectedDialog()
                } else {
                    ToastUtil.show(requireContext(), "图片添加到人脸库失败: $errorMsg")
                }
            }
        })
    }

    /**
     * 检查是否是人脸检测错误
     */
    private fun isFaceDetectionError(errorMsg: String): Boolean {
        // A case-sensitive substring match on the message, so the English phrases match only in
        // exactly this lowercase form.
        return errorMsg.contains("未检测到人脸") || 
               errorMsg.contains("人脸检测失败") ||
               errorMsg.contains("no face") ||
               errorMsg.contains("face not found") ||
               errorMsg.contains("1008007001") // 处理1008007001错误码
    }

    /**
     * 检查并处理照片违规错误
     * @param code 错误码
     * @param errorMsg 错误消息
     * @return 是否已处理照片违规错误
     */
    private fun checkAndHandlePhotoViolationError(code: Int, errorMsg: String): Boolean {
        // 检查是否为照片违规错误码 1008007004
        if (code == FaceErrorHandler.ErrorCode.IMAGE_VIOLATION || errorMsg.contains("1008007004") || errorMsg.contains("违规")) {
            // Dismisses the loading dialog before showing the violation dialog. The return value
            // tells the caller whether the message was handled, and false comes back with no UI
            // shown.
            LogUtils.d("VestEightFragment", "检测到照片违规错误，显示专用错误弹窗")
            
            // 关闭加载弹窗
            LoadingDialogUtils.dismiss()
            
            // 显示专用错误弹窗
            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.IMAGE_VIOLATION, object : ErrorDialog.OnErrorDialogClickListener {
                override fun onCloseClick() {
                    LogUtils.d("VestEightFragment", "用户点击了关闭按钮")
                }
                
                override fun onMainActionClick() {
                    LogUtils.d("VestEightFragment", "用户点击了'相册选择'按钮")
                    // 调用相册选择方法
                    handleAddImage()
                }
                
                override fun onSecondaryActionClick() {
                    LogUtils.d("VestEightFragment", "用户点击了'去拍照'按钮")
                    // 调用拍照方法
                    handleTakePhoto()
                }
            })
            
            return true
        }
        
        return false
    }

    /**
     * 获取人脸ID并开始制作流程
     */
    private fun getFaceIdAndStartCreation(module: SzkjModuleRespAPPVO, imageUrl: String, imagePath: String) {
        // Leaves the loading dialog up and hands the user image list to FaceLibraryLookupListener,
        // together with the local path, this fragment, the template and the uploaded URL.
        LogUtils.d("VestEightFragment", "=== 开始获取人脸ID ===")
        LogUtils.d("VestEightFragment", "图片URL: $imageUrl")

        LoadingDialogUtils.updateMessage("正在获取人脸信息...")

        // 调用接口获取用户人脸图片列表
        publicRepository.getUserImgList(FaceLibraryLookupListener(imagePath, this, module, imageUrl))
    }

    /**
     * 获取人脸URL并跳转到创作界面
     */
    private fun getFaceUrlAndNavigate(module: SzkjModuleRespAPPVO, faceId: Long) {
        // Used on a face-id cache hit. Creation proceeds with the cached id whatever the list
        // lookup returns. A missing match, an empty list or an error only means an empty URL is
        // passed on.
        LogUtils.d("VestEightFragment", "=== 获取人脸URL并跳转 ===")
        LogUtils.d("VestEightFragment", "人脸ID: $faceId")

        publicRepository.getUserImgList(object : BaseRepository.OnResponseListener<MutableList<SzkjUserImgRespAPPVO>> {
            override fun onSuccess(data: MutableList<SzkjUserImgRespAPPVO>?) {
                if (!data.isNullOrEmpty()) {
                    // 查找匹配的人脸URL
                    val matchedFace = data.find { it.id == faceId }
                    if (matchedFace != null && matchedFace.url != null) {
                        LogUtils.d("VestEightFragment", "找到匹配的人脸，ID: ${matchedFace.id}, URL: ${matchedFace.url}")
                        navigateToCreationProgressWithFace(module, faceId, matchedFace.url!!)
                    } else {
                        LogUtils.w("VestEightFragment", "未找到匹配的人脸URL，使用空URL")
                        navigateToCreationProgressWithFace(module, faceId, "")
                    }
                } else {
                    LogUtils.w("VestEightFragment", "人脸库列表为空，使用空URL")
                    navigateToCreationProgressWithFace(module, faceId, "")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("VestEightFragment", "获取人脸库列表失败: $errorMsg")
                navigateToCreationProgressWithFace(module, faceId, "")
            }
        })
    }

    /**
     * 带人脸URL跳转到创作界面
     */
    internal fun navigateToCreationProgressWithFace(
        module: SzkjModuleRespAPPVO,
        faceId: Long,
        faceImageUrl: String
    ) {

        // faceImageUrl is only logged here. The submission uses the face id alone, sent as a
        // one-element imgIds list.
        LogUtils.d("VestEightFragment", "在当前页面开始制作（人脸库制作模式）")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 人脸ID: $faceId, 人脸图片URL: $faceImageUrl")

        val templateType = when {
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }

        // The mask goes up before the request. The failure paths in
        // startModuleCreationInCurrentActivity and in polling take it down again.
        showCreatingMask()

        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = true,
            faceId = faceId,
            imgIds = listOf(faceId)
        )
    }

    /**
     * 验证图片并开始制作流程
     */
    private fun validateAndProceedWithCreation(module: SzkjModuleRespAPPVO, imagePath: String, imageUri: Uri) {
        // Local-file flow. The image validator runs first, then the image processor, and either
        // one can stop the flow with an error dialog. A local path is then resolved for the
        // processed Uri, and the pre-check runs on it before submission.
        LogUtils.d("VestEightFragment", "=== 开始图片验证和制作流程 ===")

        val validationResult = com.zalberio.nfghddfg.utils.OPPOXFindImageValidator.validateImage(requireActivity(), imageUri)
        if (!validationResult.isValid) {
            LogUtils.e("VestEightFragment", "图片验证失败: ${validationResult.message}")
            showImageValidationErrorDialog(validationResult.message)
            return
        }

        val processResult = com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor.processHarmonyOSImage(requireActivity(), imageUri)
        if (!processResult.success) {
            LogUtils.e("VestEightFragment", "图片处理失败: ${processResult.message}")
            showImageValidationErrorDialog(processResult.message)
            return
        }

        // The processor may return a new Uri; when it returns none, the original Uri is kept.
        val finalImageUri = processResult.finalUri ?: imageUri

        var finalImagePath: String? = imagePath
        if (finalImagePath.isNullOrEmpty() || finalImagePath.startsWith("http")) {
            finalImagePath = permissionManager.getImagePath(requireActivity(), finalImageUri)
        }

        // After the caller's path (kept unless it is empty or starts with http) and the permission
        // manager's path, the processor's compressed file is tried next. The last resort is a copy
        // of the final Uri into cacheDir, which also becomes selectedImagePath.
        if (finalImagePath.isNullOrEmpty()) {
            finalImagePath = processResult.compressedPath
            LogUtils.d("VestEightFragment", "使用压缩后的图片路径: $finalImagePath")
        }

        if (finalImagePath.isNullOrEmpty()) {
            try {
                val inputStream = requireActivity().contentResolver.openInputStream(finalImageUri)
                if (inputStream != null) {
                    inputStream.use { input ->
                        val tempFile = java.io.File.createTempFile("validation_image_", ".jpg", requireContext().cacheDir)
                        tempFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                        finalImagePath = tempFile.absolutePath
                        selectedImagePath = finalImagePath
                        LogUtils.d("VestEightFragment", "创建临时文件用于验证: $finalImagePath")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
            }
        }

        val pathForValidation = finalImagePath ?: ""
        if (pathForValidation.isEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取最终图片路径")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重试")
            return
        }

        LogUtils.d("VestEightFragment", "图片验证通过，最终图片路径: $pathForValidation，开始预检测")

        val templateType = when {
            module.type == 2L -> TYPE_VIDEO
            module.type == 1L && module.moduleType == 2L -> TYPE_MULTI_IMAGE
            else -> TYPE_SINGLE_IMAGE
        }

        preCheckManager.startPreCheck(
            pathForValidation,
            templateType,
            object : CreationPreCheckManager.PreCheckCallback {
                override fun onPreCheckSuccess() {
                    LogUtils.d("VestEightFragment", "预检测通过，跳转到制作界面")
                    // Passes on the processed Uri and the validated path, so
                    // navigateToCreationProgress normally keeps that path unchanged.
                    navigateToCreationProgress(module, finalImageUri, pathForValidation)
                }

                override fun onPreCheckFailed(errorType: CreationPreCheckManager.ErrorType, message: String) {
                    LogUtils.e("VestEightFragment", "预检测失败: $errorType, $message")
                    // Storage and network failures show plain dialogs with no retry hook in this
                    // flow. The too-small and no-face dialogs use listener classes that are given
                    // this fragment.
                    when (errorType) {
                        CreationPreCheckManager.ErrorType.STORAGE_FULL -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.STORAGE_FULL)
                        }
                        CreationPreCheckManager.ErrorType.NETWORK_ERROR -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.NETWORK_ERROR)
                        }
                        CreationPreCheckManager.ErrorType.IMAGE_TOO_SMALL -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.IMAGE_TOO_SMALL, "请选择一张清晰的照片后重试。图片最小边长需要超过300像素", PreCheckAddImageListener(this@BMWVestEightFragment))
                        }
                        CreationPreCheckManager.ErrorType.NO_FACE_DETECTED -> {
                            ErrorDialog.show(requireActivity(), ErrorDialog.ErrorType.NO_FACE_DETECTED, PreCheckTakePhotoListener(this@BMWVestEightFragment))
                        }
                        else -> {}
                    }
                }
            }
        )
    }

    /**
     * 跳转到制作中界面
     */
    private fun navigateToCreationProgress(module: SzkjModuleRespAPPVO, imageUri: Uri, imagePath: String) {
        // Final gate before submission. It re-resolves the path with the same kind of fallbacks,
        // requires the file to exist, then shows the mask and submits the local file.
        LogUtils.d("VestEightFragment", "跳转到制作界面")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 模板标题: ${module.name}")

        val templateType = when {
            module.type == 2L -> {
                TYPE_VIDEO
            }
            module.type == 1L && module.moduleType == 2L -> {
                TYPE_MULTI_IMAGE
            }
            else -> {
                TYPE_SINGLE_IMAGE
            }
        }

        LogUtils.d("VestEightFragment", "准备跳转到制作界面")
        LogUtils.d("VestEightFragment", "图片路径: $imagePath")
        LogUtils.d("VestEightFragment", "图片URI: $imageUri")

        var finalImagePath: String? = imagePath
        if (finalImagePath.isNullOrEmpty() || finalImagePath.startsWith("http")) {
            finalImagePath = permissionManager.getImagePath(requireActivity(), imageUri) ?: ""
        }

        // selectedImagePath is consulted only after the permission manager fails, so a path passed
        // in takes precedence.
        if (finalImagePath.isNullOrEmpty() && selectedImagePath != null && selectedImagePath!!.isNotEmpty()) {
            finalImagePath = selectedImagePath
            LogUtils.d("VestEightFragment", "使用selectedImagePath: $finalImagePath")
        }

        if (finalImagePath.isNullOrEmpty()) {
            try {
                val inputStream = requireActivity().contentResolver.openInputStream(imageUri)
                if (inputStream != null) {
                    inputStream.use { input ->
                        val tempFile = java.io.File.createTempFile("creation_image_", ".jpg", requireContext().cacheDir)
                        tempFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                        finalImagePath = tempFile.absolutePath
                        LogUtils.d("VestEightFragment", "创建临时文件: $finalImagePath")
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "创建临时文件失败: ${e.message}")
            }
        }

        if (finalImagePath.isNullOrEmpty()) {
            LogUtils.e("VestEightFragment", "无法获取图片路径，无法开始制作")
            ToastUtil.show(requireContext(), "无法获取图片路径，请重新选择图片")
            return
        }

        LogUtils.d("VestEightFragment", "最终使用的本地图片路径: $finalImagePath")

        // An existing file is required because makeFileModule receives the path, not the Uri.
        val imageFile = java.io.File(finalImagePath)
        if (!imageFile.exists()) {
            LogUtils.e("VestEightFragment", "图片文件不存在: $finalImagePath")
            ToastUtil.show(requireContext(), "图片文件不存在，请重新选择图片")
            return
        }

        showCreatingMask()

        startModuleCreationInCurrentActivity(
            module = module,
            templateType = templateType,
            isUsingFaceLibrary = false,
            faceId = 0L,
            imgIds = emptyList(),
            localImagePath = finalImagePath
        )
    }



    /**
     * Submits the job either by face ids or by local file, and starts polling when a non-empty
     * request id comes back. Every early return and every error callback hides the creating mask
     * and shows a toast.
     */
    private fun startModuleCreationInCurrentActivity(module: SzkjModuleRespAPPVO, templateType: Int, isUsingFaceLibrary: Boolean, faceId: Long = 0, imgIds: List<Long> = emptyList(), localImagePath: String = "") {
        LogUtils.d("VestEightFragment", "在当前Activity中开始制作")
        LogUtils.d("VestEightFragment", "模板ID: ${module.id}, 模板类型: $templateType, 使用人脸库: $isUsingFaceLibrary")

        // 检查必要信息
        val id = module.id
        if (id == 0L) {
            LogUtils.e("VestEightFragment", "模板ID无效")
            hideCreatingMask()
            ToastUtil.show(requireContext(), "模板信息不完整，无法开始制作")
            return
        }

        // 模板类型映射为消息类型：2 -> 2，其它情况 -> 1
        val msgType = when (templateType) {
            // For example, TYPE_VIDEO (1) sends 1, TYPE_MULTI_IMAGE (2) sends 2, and
            // TYPE_SINGLE_IMAGE (3) sends 1.
            TYPE_VIDEO -> 1
            TYPE_MULTI_IMAGE -> 2
            else -> 1
        }

        if (isUsingFaceLibrary) {
            // 方式一：使用人脸库，传imgIds字段
            if (imgIds.isEmpty()) {
                LogUtils.e("VestEightFragment", "人脸ID数组为空")
                hideCreatingMask()
                ToastUtil.show(requireContext(), "人脸信息不完整，无法开始制作")
                return
            }

            publicRepository.makeModuleWithImgIds(id!!, msgType, imgIds, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                    LogUtils.d("VestEightFragment", "制作提交成功，data: $data")
                    // A null data object or a null result counts as an empty id and is reported as
                    // a failure.
                    val requestId = data?.result ?: ""
                    if (requestId.isNotEmpty()) {
                        makeRequestId = requestId
                        LogUtils.d("VestEightFragment", "获取到制作请求ID: $makeRequestId")
                        // 开始轮询查询制作结果
                        startQueryingResult()
                    } else {
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "制作失败：任务ID为空")
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("VestEightFragment", "制作提交失败: $errorMsg")
                    hideCreatingMask()
                    ToastUtil.show(requireContext(), "制作失败：$errorMsg")
                }
            })
        } else {
            // 方式二：不使用人脸库，直接传原图
            if (localImagePath.isEmpty()) {
                LogUtils.e("VestEightFragment", "本地图片路径为空")
                hideCreatingMask()
                ToastUtil.show(requireContext(), "图片信息不完整，无法开始制作")
                return
            }

            // Success and error handling are the same as in the face-id branch; only the request
            // differs.
            publicRepository.makeFileModule(id!!, msgType, "", localImagePath, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                    LogUtils.d("VestEightFragment", "制作提交成功，data: $data")
                    val requestId = data?.result ?: ""
                    if (requestId.isNotEmpty()) {
                        makeRequestId = requestId
                        LogUtils.d("VestEightFragment", "获取到制作请求ID: $makeRequestId")
                        // 开始轮询查询制作结果
                        startQueryingResult()
                    } else {
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "制作失败：任务ID为空")
                    }
                }

                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("VestEightFragment", "制作提交失败: $errorMsg")
                    hideCreatingMask()
                    ToastUtil.show(requireContext(), "制作失败：$errorMsg")
                }
            })
        }
    }

    /**
     * Sets the interval from makeTime and queries once immediately. It then schedules the
     * runnable, which queries and reposts itself every queryInterval until stopQueryingResult
     * removes it.
     */
    private fun startQueryingResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w("VestEightFragment", "请求ID为空，无法开始轮询")
            return
        }

        // A template without makeTime is treated as 60, which gives a 10000 ms interval.
        val makeTime = selectedModule?.makeTime ?: 60L
        queryInterval = calculateQueryInterval(makeTime)
        queryErrorCount = 0

        LogUtils.d("VestEightFragment", "开始轮询查询制作结果，请求ID: $makeRequestId, 轮询间隔: ${queryInterval}ms")

        // 启动轮询任务
        queryRunnable = object : Runnable {
            // Reposts right after issuing the query, without waiting for its answer, so the
            // schedule keeps a steady interval even while a query is slow.
            override fun run() {
                queryMakeResult()
                queryHandler.postDelayed(this, queryInterval)
            }
        }

        // 立即执行第一次查询
        queryMakeResult()
        queryHandler.postDelayed(queryRunnable!!, queryInterval)
    }

    /**
     * With no poll scheduled, this only clears the field.
     */
    private fun stopQueryingResult() {
        LogUtils.d("VestEightFragment", "停止轮询查询")
        queryRunnable?.let { queryHandler.removeCallbacks(it) }
        queryRunnable = null
    }

    /**
     * Issues one status query. The status is handled on the main thread: processing resets the
     * error count, success and failure stop polling and remove the mask, and any other status is
     * only logged while polling continues. A null body is also logged and left to the next poll.
     */
    private fun queryMakeResult() {
        if (makeRequestId.isEmpty()) {
            LogUtils.w("VestEightFragment", "请求ID为空，跳过查询")
            return
        }

        LogUtils.d("VestEightFragment", "查询制作结果，请求ID: $makeRequestId")

        publicRepository.queryMakeModule(makeRequestId, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LogUtils.d("VestEightFragment", "查询制作结果成功")
                if (data != null) {
                    val status = data.status
                    val result = data.result
                    val resultList = data.resultList
                    LogUtils.d("VestEightFragment", "制作状态: $status, 结果: $result, 结果列表: $resultList")
                    
                    // 在主线程中处理状态和UI更新
                    ThreadUtils.runOnUiThread {
                        // 根据状态处理
                        when {
                            data.isProcessing() -> {
                                // 处理中，继续轮询
                                LogUtils.d("VestEightFragment", "制作仍在处理中，继续轮询")
                                queryErrorCount = 0 // 重置错误计数
                            }
                            data.isSuccess() -> {
                                // 制作成功，停止轮询，显示结果
                                LogUtils.d("VestEightFragment", "制作成功，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0 // 重置错误计数
                                hideCreatingMask()
                                handleMakeSuccess(data)
                            }
                            data.isFailed() -> {
                                // 制作失败，停止轮询，提示用户
                                LogUtils.d("VestEightFragment", "制作失败，停止轮询")
                                stopQueryingResult()
                                queryErrorCount = 0 // 重置错误计数
                                hideCreatingMask()
                                ToastUtil.show(requireContext(), "制作失败")
                            }
                            else -> {
                                LogUtils.w("VestEightFragment", "未知制作状态: ${data.status}")
                            }
                        }
                    }
                } else {
                    LogUtils.w("VestEightFragment", "查询结果为空")
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("VestEightFragment", "查询制作结果失败: code=$code, errorMsg=$errorMsg")
                
                // 在主线程中处理错误计数
                ThreadUtils.runOnUiThread {
                    // Errors accumulate across polls and are reset only by a recognised status.
                    // For example, after nine errors and then one processing reply, ten more
                    // errors are needed to stop.
                    queryErrorCount++
                    LogUtils.e("VestEightFragment", "查询错误，错误计数: $queryErrorCount/$MAX_QUERY_ERROR_COUNT")
                    
                    if (queryErrorCount >= MAX_QUERY_ERROR_COUNT) {
                        LogUtils.e("VestEightFragment", "查询错误次数超过限制，停止轮询")
                        stopQueryingResult()
                        hideCreatingMask()
                        ToastUtil.show(requireContext(), "查询结果失败，请稍后重试")
                    }
                }
            }
        })
    }

    /**
     * Builds the result view from selectedModule, not from the template that was submitted, so the
     * layout follows whichever template is selected when the result arrives.
     */
    private fun handleMakeSuccess(result: SzkjMakeModuleRespAPPVO) {
        LogUtils.d("VestEightFragment", "处理制作成功结果")

        // 确定结果类型
        // 根据模板分类判断：type==2显示视频；type==1&&moduleType==2显示多图轮播；其它情况显示单张图片
        val moduleType = selectedModule?.type
        // For example, type 2 gives 1 (video), type 1 with moduleType 2 gives 2 (banner), and
        // anything else gives 3 (single image). These match the TYPE_* values.
        val resultType = when {
            moduleType == 2L -> 1  // 视频播放
            moduleType == 1L && selectedModule?.moduleType == 2L -> 2  // 多图轮播
            else -> 3  // 其他情况 -> 单张图片
        }

        // 准备结果图片列表
        val images = mutableListOf<String>()

        // 如果有result字段，优先使用
        if (!result.result.isNullOrEmpty()) {
            // result goes first, followed by every entry of resultList. result a.jpg with
            // resultList [b.jpg, c.jpg] gives [a.jpg, b.jpg, c.jpg].
            images.add(result.result)
        }

        // 添加resultList中的图片
        if (!result.resultList.isNullOrEmpty()) {
            images.addAll(result.resultList)
        }

        // 更新状态变量
        this.resultType = resultType
        this.resultImages = images
        this.creationTaskId = makeRequestId

        LogUtils.d("VestEightFragment", "结果类型: $resultType, 结果数量: ${images.size}")

        // 显示结果页面
        showResultView()
    }

    /**
     * The icon spins around its own centre at one turn per 1000 ms, repeating at linear speed
     * until hideCreatingMask clears the animation.
     */
    private fun showCreatingMask() {
        LogUtils.d("VestEightFragment", "显示制作中蒙版")
        ThreadUtils.runOnUiThread {
            binding.creatingMask.visibility = View.VISIBLE

            // 启动制作中图标的旋转动画
            val rotateAnimation = RotateAnimation(
                0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                duration = 1000
                repeatCount = Animation.INFINITE
                interpolator = LinearInterpolator()
            }
            binding.ivCreatingIcon.startAnimation(rotateAnimation)
        }
    }

    private fun hideCreatingMask() {
        LogUtils.d("VestEightFragment", "隐藏制作中蒙版")
        ThreadUtils.runOnUiThread {
            binding.ivCreatingIcon.clearAnimation()
            binding.creatingMask.visibility = View.GONE
        }
    }


    /**
     * Swaps the main content for the result container and fills it according to resultType. Values
     * outside 1 to 3 fall back to the single-image layout.
     */
    private fun showResultView() {
        LogUtils.d("VestEightFragment", "显示结果页面")
        ThreadUtils.runOnUiThread {
            // 隐藏主页内容，显示结果内容
            binding.mainContentContainer.visibility = View.GONE
            binding.resultContainer.visibility = View.VISIBLE

            // 根据结果类型设置不同的布局
            when (resultType) {
                1 -> setupVideoResult()         // 视频播放
                2 -> setupMultiImageResult()    // 多图轮播
                3 -> setupSingleImageResult()   // 单张图片
                else -> setupSingleImageResult() // 默认单张图片
            }
        }
    }

    /**
     * Stops any playing video, swaps the containers back, and drops the images and task id; the
     * next success rebuilds them.
     */
    private fun hideResultView() {
        LogUtils.d("VestEightFragment", "隐藏结果页面")
        ThreadUtils.runOnUiThread {
            // 停止视频播放
            if (binding.resultVideoView.isPlaying) {
                binding.resultVideoView.stopPlayback()
            }

            // 隐藏结果内容，显示主页内容
            binding.resultContainer.visibility = View.GONE
            binding.mainContentContainer.visibility = View.VISIBLE

            // 清空结果数据
            resultImages = mutableListOf()
            creationTaskId = ""
        }
    }

    /**
     * Shows only the first URL. With an empty list, an empty string is passed to GlideUtil.
     */
    private fun setupSingleImageResult() {
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.VISIBLE

        val imageUrl = if (resultImages.isNotEmpty()) resultImages[0] else ""
        GlideUtil.load(requireContext(), imageUrl, binding.resultIvSingleImage)
    }

    private fun setupMultiImageResult() {
        binding.resultVideoContainer.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultBannerGallery.visibility = View.VISIBLE

        // 设置多图轮播
        val imageList = if (resultImages.isEmpty()) listOf("") else resultImages
        // An empty result still gives the banner one item, the empty string, so the adapter always
        // receives at least one entry. Item clicks do nothing.
        val adapter = BannerStringAdapter(imageList) { _, _ -> }
        binding.resultBannerGallery.setAdapter(adapter)

        binding.resultBannerGallery.isAutoLoop(true)
        binding.resultBannerGallery.setBannerGalleryEffect(32, 12, 0.9f)
        binding.resultBannerGallery.setBannerRound(10f)
        binding.resultBannerGallery.start()
    }

    /**
     * 设置视频结果显示
     */
    private fun setupVideoResult() {
        // 隐藏轮播图，显示视频播放器
        binding.resultBannerGallery.visibility = View.GONE
        binding.resultIvSingleImage.visibility = View.GONE
        binding.resultVideoContainer.visibility = View.VISIBLE

        // 获取mp4格式的视频URL
        val videoUrl = resultImages.firstOrNull { it.endsWith(".mp4") } ?: ""

        // Only a URL ending in .mp4 is played. Without one, the video container stays visible with
        // nothing loaded.
        if (videoUrl.isNotEmpty()) {
            try {
                // 使用VideoView播放视频
                binding.resultVideoView.setVideoURI(Uri.parse(videoUrl))
                // Playback starts once the video is prepared and loops. Start is skipped if the
                // activity is finishing or destroyed by then.
                binding.resultVideoView.setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = true
                    // 确保Activity存在且未销毁
                    if (!requireActivity().isFinishing && !requireActivity().isDestroyed) {
                        binding.resultVideoView.start()
                    }
                }
            } catch (e: Exception) {
                LogUtils.e("VestEightFragment", "视频播放失败", e)
            }
        }
    }

    /**
     * 保存结果图片
     */
    private fun handleSaveResult() {
        // Saves immediately when storage permission is held. Otherwise it saves only after every
        // requested permission is granted.
        LogUtils.d("VestEightFragment", "开始保存结果")

        // 检查存储权限
        if (permissionManager.hasStoragePermission(requireActivity())) {
            // 已有权限，直接保存
            LogUtils.d("VestEightFragment", "已有存储权限，直接保存")
            saveResultToLocal()
        } else {
            // 没有权限，请求权限
            LogUtils.d("VestEightFragment", "没有存储权限，请求权限")
            permissionManager.requestStoragePermission(requireActivity(), object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    if (allGranted) {
                        LogUtils.d("VestEightFragment", "存储权限获取成功，开始保存")
                        saveResultToLocal()
                    } else {
                        LogUtils.w("VestEightFragment", "部分权限获取失败")
                        ToastUtil.show(requireContext(), "需要存储权限才能保存文件")
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    LogUtils.w("VestEightFragment", "存储权限被拒绝: doNotAskAgain=$doNotAskAgain")
                    if (doNotAskAgain) {
                        ToastUtil.show(requireContext(), "存储权限被拒绝，请在设置中手动开启")
                    } else {
                        ToastUtil.show(requireContext(), "需要存储权限才能保存文件")
                    }
                }
            })
        }
    }
    /**
     * 保存结果到本地
     */
    private fun saveResultToLocal() {
        // 显示加载提示
        LoadingDialogUtils.show(requireContext(), "保存中...")

        // 根据结果类型保存图片或视频
        val imagesToSave = if (resultType == 1) {
            // 视频结果，只保存一个视频
            listOf(resultImages.firstOrNull { it.endsWith(".mp4") } ?: "")
        } else {
            // 图片结果，保存所有图片
            resultImages
        }

        // 至少有一个非空地址时才开始保存
        if (imagesToSave.isNotEmpty() && imagesToSave.any { it.isNotEmpty() }) {
            // 使用协程保存图片或视频
            if (resultType == 1) {
                // 视频保存逻辑
                CoroutineScope(Dispatchers.IO).launch {
                    // Video results are handed to saveResultToLocalJob on an IO coroutine, with a
                    // list holding only the first .mp4 URL.
                    saveResultToLocalJob(imagesToSave)
                }
            } else {
                // 图片保存逻辑
                var savedCount = 0
                // Counts only the non-empty entries, which are the ones saved below. The success
                // toast appears only when savedCount reaches this total.
                val totalCount = imagesToSave.count { it.isNotEmpty() }

                // Each non-empty URL is loaded as a Bitmap and written independently. The success
                // toast appears when savedCount reaches totalCount, so 3 URLs need 3 saves. Any
                // load or write failure dismisses the dialog and shows a toast at once, while the
                // other loads keep running.
                imagesToSave.forEachIndexed { index, imageUrl ->
                    if (imageUrl.isNotEmpty()) {
                        // 加载网络图片并保存
                        Glide.with(requireContext())
                            .asBitmap() // 关键：让 Glide 加载为 Bitmap，保证能拿到 Bitmap 对象
                            .load(imageUrl)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    // 图片文件名
                                    val fileName = "BMW_VEST_EIGHT_${System.currentTimeMillis()}_${index + 1}.jpg"
                                    val saved = saveBitmapToGallery(resource, fileName)
                                    if (saved) {
                                        savedCount++
                                        if (savedCount == totalCount) {
                                            LoadingDialogUtils.dismiss()
                                            ToastUtil.show(requireContext(), "保存成功")
                                        }
                                    } else {
                                        LoadingDialogUtils.dismiss()
                                        ToastUtil.show(requireContext(), "保存失败")
                                    }
                                }
                                override fun onLoadCleared(placeholder: Drawable?) {}
                                override fun onLoadFailed(errorDrawable: Drawable?) {
                                    LogUtils.e("VestEightFragment", "图片加载失败: $imageUrl")
                                    LoadingDialogUtils.dismiss()
                                    ToastUtil.show(requireContext(), "保存失败")
                                }
                            })
                    }
                }
            }
        } else {
            LoadingDialogUtils.dismiss()
            ToastUtil.show(requireContext(), "没有可保存的内容")
        }
    }
    /**
     * 保存 Bitmap 到相册
     */
    fun saveBitmapToGallery(bitmap: Bitmap, fileName: String): Boolean {
        // Returns true only when the JPEG is written. On devices the compatibility utility
        // recognises, its own save is used. Elsewhere a MediaStore row is inserted and the bitmap
        // is compressed into it at quality 100. A null row Uri, a null stream, a failed compress
        // or any exception returns false.
        return try {
            // 检查是否为OPPO设备，使用OPPO兼容性工具
            if (OPPOCompatibilityUtils.isOPPODevice()) {
                LogUtils.d("VestEightFragment", "检测到OPPO设备，使用增强图片保存方法")
                return OPPOCompatibilityUtils.saveImageEnhanced(requireActivity(), bitmap, fileName)
            } else {
                // 非OPPO设备，使用默认方法
                val contentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // MediaStore has RELATIVE_PATH from Android 10 (API 29) onward. The file is
                    // placed under Pictures there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                }
                val uri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                uri?.let {
                    val outputStream = requireActivity().contentResolver.openOutputStream(it)
                    outputStream?.use { stream ->
                        val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        if (compressed) {
                            LogUtils.d("VestEightFragment", "图片保存成功: $fileName")
                            return true
                        } else {
                            LogUtils.e("VestEightFragment", "图片压缩失败")
                            return false
                        }
                    }
                }
                // Reached when insert or openOutputStream returned null.
                false
            }
        } catch (e: Exception) {
            LogUtils.e("VestEightFragment", "保存图片失败: ${e.message}")
            e.printStackTrace()
            false
        }
    }

    /**
     * 显示图片验证失败的错误对话框
     */
    private fun showImageValidationErrorDialog(message: String) {
        // Maps the message to a dialog type by substring. The violation and too-small dialogs
        // offer gallery and camera actions. Every other message is shown verbatim, and its buttons
        // only log.
        LogUtils.d("VestEightFragment", "显示图片验证失败的错误对话框")
        LogUtils.d("VestEightFragment", "错误消息: $message")
        
        // 根据错误消息确定错误类型
        val errorType = when {
            // Checked first, so a message that mentions both a violation and a size problem is
            // treated as a violation. "尺寸过小" gives IMAGE_TOO_SMALL, while "尺寸过大" or any
            // unrecognised text gives IMAGE_VALIDATION_ERROR.
            message.contains("违规") || message.contains("1008007004") || message.contains("涉嫌违规") -> {
                LogUtils.d("VestEightFragment", "检测到违规错误，使用IMAGE_VIOLATION类型")
                ErrorDialog.ErrorType.IMAGE_VIOLATION
            }
            message.contains("尺寸过小") -> ErrorDialog.ErrorType.IMAGE_TOO_SMALL
            message.contains("尺寸过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过小") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            message.contains("文件大小过大") -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
            else -> ErrorDialog.ErrorType.IMAGE_VALIDATION_ERROR
        }
        
        // 根据错误类型决定是否显示按钮
        if (errorType == ErrorDialog.ErrorType.IMAGE_VIOLATION) {
            // 使用带按钮的对话框
            ErrorDialog.show(
                requireActivity(),
                errorType,
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        // 关闭对话框，不做额外操作
                        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
                    }
                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择相册选择")
                        handleAddImage()// 相册选择上传图片
                    }
                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择去拍照")
                        handleTakePhoto()// 拍摄照片上传图片
                    }
                }
            )
        } else if (errorType == ErrorDialog.ErrorType.IMAGE_TOO_SMALL) {
            // 图片尺寸过小对话框，显示特定的错误内容
            ErrorDialog.show(
                requireActivity(),
                errorType,
                "请选择一张清晰的照片后重试。图片最小边长需要超过300像素",
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        // 关闭对话框，不做额外操作
                        LogUtils.d("VestEightFragment", "用户点击关闭按钮")
                    }
                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择相册选择")
                        handleAddImage()// 相册选择上传图片
                    }
                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户选择去拍照")
                        handleTakePhoto()// 拍摄照片上传图片
                    }
                }
            )
        } else {
            // 显示原始错误消息的对话框，按钮只记录日志
            ErrorDialog.show(
                requireActivity(),
                errorType,
                message,
                object : ErrorDialog.OnErrorDialogClickListener {
                    override fun onCloseClick() {
                        LogUtils.d("VestEightFragment", "用户点击取消按钮")
                    }
                    override fun onMainActionClick() {
                        LogUtils.d("VestEightFragment", "用户点击重新选择按钮")
                    }
                    override fun onSecondaryActionClick() {
                        LogUtils.d("VestEightFragment", "用户点击重试按钮")
                    }
                }
            )
        }
    }

    /**
     * 处理选择的图片
     */
    private fun handleImageSelected(imageUri: Uri) {
        // Validates and processes a picked Uri, then resolves a local file from up to five
        // sources. On success it makes that file the current image, clears the template and shows
        // a preview. Any exception ends in a toast.
        try {
            LogUtils.d(TAG, "=== 开始处理选择的图片 ===")
            LogUtils.d(TAG, "图片URI: $imageUri")

            // OPPO X Find图片验证
            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
            val validationResult =
                com.zalberio.nfghddfg.utils.OPPOXFindImageValidator.validateImage(
                    requireActivity(), imageUri
                )
            if (!validationResult.isValid) {
                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                showImageValidationErrorDialog(validationResult.message)
                return
            }

            // 鸿蒙系统特殊处理
            val harmonyResult = com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor.processHarmonyOSImage(
                requireActivity(), imageUri
            )
            if (!harmonyResult.success) {
                LogUtils.e(TAG, "图片处理失败: ${harmonyResult.message}")
                showImageValidationErrorDialog(harmonyResult.message)
                return
            }

            val finalUri = harmonyResult.finalUri ?: imageUri

            // Sources in order: the permission manager, a copy into the private directory, the
            // unified path helper, the processor's compressed file, and finally a stream copy into
            // cacheDir.
            var imagePath = permissionManager.getImagePath(requireActivity(), finalUri)
            if (imagePath.isNullOrEmpty()) {
                LogUtils.d(TAG, "无法直接获取图片路径，尝试复制到私有目录")
                imagePath = ImagePathAdapter.copyImageToPrivateDir(requireActivity(), finalUri)
            }

            if (imagePath.isNullOrEmpty()) {
                imagePath = ImagePathAdapter.getUnifiedImagePath(requireActivity(), finalUri)
            }

            if (imagePath.isNullOrEmpty()) {
                imagePath = harmonyResult.compressedPath
                LogUtils.d(TAG, "使用压缩后的图片路径: $imagePath")
            }

            if (imagePath.isNullOrEmpty()) {
                try {
                    requireActivity().contentResolver.openInputStream(finalUri)?.use { inputStream ->
                        val tempFile = File.createTempFile("selected_image_", ".jpg", requireContext().cacheDir)
                        FileOutputStream(tempFile).use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                        imagePath = tempFile.absolutePath
                        LogUtils.d(TAG, "创建临时文件: $imagePath")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "创建临时文件失败: ${e.message}")
                }
            }

            if (!imagePath.isNullOrEmpty()) {
                val imageFile = File(imagePath!!)
                if (imageFile.exists()) {
                    selectedImagePath = imagePath
                    selectedImageUri = finalUri
                    // A new image invalidates the template choice, so the start button turns grey
                    // and the pages are given a null selection.
                    selectedModule = null

                    updateStartCreateButtonBackground()
                    updateTemplateSelectionInAllFragments(null)

                    LogUtils.d(TAG, "图片选择成功，路径: $imagePath, 大小: ${imageFile.length()} bytes")

                    try {
                        GlideUtil.load(requireContext(), imageFile, binding.imgAdd)
                        LogUtils.d(TAG, "图片已加载到imgAdd")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        try {
                            GlideUtil.load(requireContext(), finalUri.toString(), binding.imgAdd)
                        } catch (e2: Exception) {
                            LogUtils.e(TAG, "使用URI加载图片也失败: ${e2.message}")
                        }
                    }

                    ToastUtil.show(requireContext(), "图片已选择，可以点击模板进行制作")
                    LogUtils.d(TAG, "=== 图片处理完成 ===")
                } else {
                    LogUtils.e(TAG, "图片文件不存在: $imagePath")
                    ToastUtil.show(requireContext(), "图片文件不存在，请重试")
                }
            } else {
                LogUtils.e(TAG, "无法获取图片路径")
                ToastUtil.show(requireContext(), "无法获取图片，请重试")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理选择的图片失败: ${e.message}")
            ToastUtil.show(requireContext(), "处理图片失败: ${e.message}")
        }
    }

    /**
     * Handles only results from the startActivityForResult launches. Cancelled results and unknown
     * request codes are ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CAMERA -> {
                    LogUtils.d(TAG, "=== 拍照完成 ===")
                    LogUtils.d(
                        TAG,
                        "系统类型: 鸿蒙=${XPermissionManager.isHarmonyOS()}, 鸿蒙2.0=${XPermissionManager.isHarmonyOS2()}"
                    )

                    // Works from currentPhotoFile rather than the result Intent. The file is
                    // validated and processed before anything is stored, so a rejected photo
                    // leaves the previous selection in place.
                    currentPhotoFile?.let { photoFile ->
                        if (photoFile.exists()) {
                            val photoPath = photoFile.absolutePath
                            LogUtils.d(TAG, "照片路径: $photoPath")
                            LogUtils.d(TAG, "照片大小: ${photoFile.length()} bytes")
                            LogUtils.d(TAG, "照片权限: ${photoFile.canRead()}")
                            LogUtils.d(TAG, "=== 拍照完成结束 ===")

                            LogUtils.d(TAG, "=== 开始OPPO X Find图片验证 ===")
                            val validationResult =
                                com.zalberio.nfghddfg.utils.OPPOXFindImageValidator.validateImageFile(
                                    requireActivity(), photoPath
                                )
                            if (!validationResult.isValid) {
                                LogUtils.e(TAG, "图片验证失败: ${validationResult.message}")
                                showImageValidationErrorDialog(validationResult.message)
                                return
                            }

                            val harmonyResult =
                                com.zalberio.nfghddfg.utils.HarmonyOSImageProcessor.processHarmonyOSImage(
                                    requireActivity(), Uri.fromFile(File(photoPath))
                                )
                            if (!harmonyResult.success) {
                                LogUtils.e(TAG, "鸿蒙系统图片处理失败: ${harmonyResult.message}")
                                showImageValidationErrorDialog(harmonyResult.message)
                                return
                            }

                            // Prefers the processor's compressed file and new Uri, falling back to
                            // the original photo for each one separately.
                            val finalPath = harmonyResult.compressedPath ?: photoPath
                            val finalUri = harmonyResult.finalUri ?: Uri.fromFile(File(photoPath))

                            selectedImagePath = finalPath
                            selectedImageUri = finalUri
                            selectedModule = null
                            updateTemplateSelectionInAllFragments(null)

                            updateStartCreateButtonBackground()

                            try {
                                val finalFile = File(selectedImagePath!!)
                                if (finalFile.exists()) {
                                    GlideUtil.load(requireActivity(), finalFile, binding.imgAdd)
                                } else {
                                    GlideUtil.load(requireActivity(), finalUri.toString(), binding.imgAdd)
                                }
                                LogUtils.d(TAG, "图片已加载到imgAdd")
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                            }

                            ToastUtil.show(requireContext(), "拍照成功，可以点击模板进行制作")
                        } else {
                            LogUtils.w(TAG, "拍照失败，文件不存在")
                            currentPhotoFile?.let { file ->
                                LogUtils.w(TAG, "文件路径: ${file.absolutePath}")
                                LogUtils.w(TAG, "文件存在: ${file.exists()}")
                                LogUtils.w(TAG, "文件可读: ${file.canRead()}")
                            }
                            ToastUtil.show(requireContext(), "拍照失败，照片文件不存在")
                        }
                    } ?: run {
                        LogUtils.w(TAG, "拍照失败，文件不存在")
                        ToastUtil.show(requireContext(), "拍照失败，照片文件不存在")
                    }
                }

                // Gallery picks are stored with no validation and no path; both are handled later
                // in the creation flow.
                REQUEST_GALLERY -> {
                    LogUtils.d(TAG, "相册选择完成")
                    data?.data?.let { uri ->
                        LogUtils.d(TAG, "选择的图片URI: $uri")

                        selectedImageUri = uri
                        selectedImagePath = null
                        selectedModule = null

                        updateStartCreateButtonBackground()
                        updateTemplateSelectionInAllFragments(null)

                        try {
                            GlideUtil.load(requireActivity(), uri.toString(), binding.imgAdd)
                            LogUtils.d(TAG, "图片已加载到imgAdd")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "加载图片到imgAdd失败: ${e.message}")
                        }

                        ToastUtil.show(requireContext(), "图片已选择，可以点击模板进行制作")
                    } ?: run {
                        LogUtils.e(TAG, "未获取到图片URI")
                        ToastUtil.show(requireContext(), "未获取到图片，请重试")
                    }
                }
            }
        }
    }

    /**
     * Stops polling so the handler cannot fire after the fragment is gone, and stops the spinner
     * and any playing video.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopQueryingResult()
        binding.ivCreatingIcon.clearAnimation()
        if (binding.resultVideoView.isPlaying) {
            binding.resultVideoView.stopPlayback()
        }
    }

    /**
     * 根据制作时长计算查询间隔
     */
    private fun calculateQueryInterval(makeTime: Long): Long {
        // Groups makeTime into a poll interval. For example, 25 gives 5000 ms, 45 gives 10000 ms,
        // 120 gives 15000 ms, and 121 or more gives 20000 ms.
        return when {
            makeTime <= 30 -> 5000L    // 不超过30：每5秒查询一次
            makeTime <= 60 -> 10000L   // 不超过60：每10秒查询一次
            makeTime <= 120 -> 15000L  // 不超过120：每15秒查询一次
            else -> 20000L            // 超过120：每20秒查询一次
        }
    }

    /**
     * Toast helper used by cameraLauncher for the size-limit message.
     */
    private fun showToast(message: String) {
        ToastUtil.show(requireContext(), message)
    }
}
