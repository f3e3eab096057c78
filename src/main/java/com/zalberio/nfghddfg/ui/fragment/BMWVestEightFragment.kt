package com.zalberio.nfghddfg.ui.fragment

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.databinding.ActivityVestEightBinding
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.MFCMyProfileActivity
import com.zalberio.nfghddfg.ui.activity.QZWorksCollectionActivity
import com.zalberio.nfghddfg.ui.adapter.VestEightCategoryPagerAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.CreationPreCheckManager
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hosts the category tabs and their ViewPager2 pages, and handles picking or taking the source
 * photo. It implements the category page's OnLoadMoreListener so each page can ask this fragment
 * for further pages.
 */
class BMWVestEightFragment : BaseFragment<ActivityVestEightBinding>(),
    BMWVestEightCategoryFragment.OnLoadMoreListener {

    private val categoryDataManager = CategoryDataManager()
    private val permissionManager = XPermissionManager.Companion.getInstance()
    private val publicRepository = PublicRepository()
    private lateinit var preCheckManager: CreationPreCheckManager
    private var categoryList = emptyList<SzkjModuleCategoryRespAPPVO>()
    /**
     * These three maps are keyed by category id. A category with a null id is looked up as 0, so
     * all such categories share one entry in each map.
     */
    private val categoryPageMap = mutableMapOf<Long, Int>()
    private val categoryLoadingMap = mutableMapOf<Long, Boolean>()
    private val categoryHasMoreMap = mutableMapOf<Long, Boolean>()// 分类是否有更多数据

    // 基础信息
    private var selectedModule: SzkjModuleRespAPPVO? = null
    private var makeRequestId: String = ""

    // 结果查询
    private val queryHandler = Handler(Looper.getMainLooper())
    private var queryRunnable: Runnable? = null
    /**
     * Polling interval in milliseconds, so 10000 is 10 seconds.
     */
    private var queryInterval = 10000L
    private var queryErrorCount = 0
    private val MAX_QUERY_ERROR_COUNT = 3

    // 制作结果
    private var resultType = 3
    private var resultImages = emptyList<String>()
    private var creationTaskId = ""

    private lateinit var categoryPagerAdapter: VestEightCategoryPagerAdapter
    /**
     * Passed as the tab id on every category load request made from the tab and page callbacks.
     */
    private var currentTabId: Long = 0







    companion object {
        const val TYPE_VIDEO = 1
        const val TYPE_MULTI_IMAGE = 2
        const val TYPE_SINGLE_IMAGE = 3
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): ActivityVestEightBinding {
        return ActivityVestEightBinding.inflate(inflater, container, false)
    }

    /**
     * setupViewPager assigns the lateinit categoryPagerAdapter, so it has to run before
     * loadTemplateData or any getFragmentAtPosition call. preCheckManager needs a live activity,
     * so it is created here rather than at construction.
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

        // Swiping is off, so pages change only through tab selection or setCurrentItem.
        binding.viewPager.isUserInputEnabled = false
        // 创建适配器
        categoryPagerAdapter = VestEightCategoryPagerAdapter(
            activity = requireActivity(),
            currentTabId = 0L,
            categoryList = emptyList(),
            onTemplateClick = { module, position ->
                handleTemplateItemClick(module, position)
            }
        )

        binding.viewPager.adapter = categoryPagerAdapter

        // ViewPager2页面切换监听
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Also fires when a tab click calls setCurrentItem. Both paths apply the same has-data
            // and loading check, which keeps a switch to one category from sending two page-1
            // requests, as long as the loading flag is already set when the second check runs.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // 页面切换后，确保对应的Fragment有数据
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id ?: 0

                    LogUtils.d("VestEightFragment", "ViewPager2切换到页面: $position, 分类: ${category.name}, categoryId: $categoryId")

                    // Posted so the check runs after ViewPager2 has had a chance to create the
                    // page fragment for this position.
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
        LogUtils.d("VestEightFragment", "设置TabLayout，分类数量: ${categoryList.size}")

        // 禁用TabLayout的选中指示器
        binding.tabLayout.setSelectedTabIndicator(null)
        binding.tabLayout.setSelectedTabIndicatorColor(0)
        binding.tabLayout.setSelectedTabIndicatorHeight(0)
        
        // 禁用水波纹效果，方法不可用时忽略
        try {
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
            binding.tabLayout.addTab(tab)
        }

        // 绑定TabLayout和ViewPager2
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            if (position < categoryList.size) {
                tab.text = categoryList[position].name
            }
        }.attach()

        // 移除所有Tab的背景和选中效果
        binding.tabLayout.post {
            for (i in 0 until binding.tabLayout.tabCount) {
                binding.tabLayout.getTabAt(i)?.view?.background = null
                // 设置Tab点击时的背景为透明，禁用灰色效果
                binding.tabLayout.getTabAt(i)?.view?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // 监听Tab点击事件
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                // 移除Tab的背景效果
                tab.view?.background = null
                // 设置Tab点击时的背景为透明，禁用灰色效果
                tab.view?.setBackgroundColor(Color.TRANSPARENT)
                
                // Tab positions are indexes into categoryList, so a tab beyond the list does
                // nothing here.
                if (position < categoryList.size) {
                    val category = categoryList[position]
                    val categoryId = category.id ?: 0

                    LogUtils.d("VestEightFragment", "选中Tab: ${category.name}, position: $position, categoryId: $categoryId")

                    // 切换到对应的ViewPager2页面
                    binding.viewPager.setCurrentItem(position, true)

                    // 立即检查并加载数据
                    binding.viewPager.post {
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
        // Any exception from the adapter is treated the same as a page that is not created yet.
        // Returning null leads callers to the delayed retry.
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
            handleTakePhoto()
        }

        // 右侧相册按钮
        ClickUtils.setOnClickListener(binding.ivGalleryRight) {
            LogUtils.d("VestEightFragment", "点击右侧相册按钮")
            handleAddImage()
        }
    }

    /**
     * selectedImageUri and selectedImagePath describe the currently chosen photo. currentPhotoFile
     * is the file the camera app is asked to write into.
     */
    private var selectedImageUri: Uri? = null
    private var selectedImagePath: String? = null
    // 用于保存拍照时的文件
    private var currentPhotoFile: File? = null

    // 用于图片选择的Activity Result
    private val imagePickerLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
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
            // With EXTRA_OUTPUT set, the photo lands in currentPhotoFile rather than in result
            // data, so the file is checked first.
            val file = currentPhotoFile
            if (file != null && file.exists()) {
                val fileSize = file.length()
                // Limit is 10 * 1024 * 1024 = 10,485,760 bytes. A larger photo is deleted.
                if (fileSize > 10 * 1024 * 1024) {
                    showToast("图片大小不能超过10MB")
                    file.delete()
                    currentPhotoFile = null
                    return@registerForActivityResult
                }
                // The authority must match the FileProvider authority, which here is the package
                // name plus ".fileProvider".
                selectedImageUri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileProvider",
                    file
                )
                selectedImagePath = file.absolutePath
                updateImagePreview(selectedImageUri!!)
            } else {
                // This is the fallback when the expected file is missing. On Android 10+ it uses a
                // Uri from the result data. If that is null, nothing is selected and no message is
                // shown.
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
            // On cancel, the empty temp file created for the camera is removed.
            Toast.makeText(requireContext(), "拍照取消", Toast.LENGTH_SHORT).show()
            currentPhotoFile?.delete()
            currentPhotoFile = null
        }
    }

    private fun handleAddImage() {
        // Picking from the gallery and taking a photo share this permission check. Callback
        // results whose type is not IMAGE are ignored.
        if (permissionManager.areAllPermissionsGranted(requireActivity())) {
            openImagePicker()
        } else {
            permissionManager.requestImagePermissions(requireActivity()) { permissionResult ->
                if (permissionResult.requestType == XPermissionManager.PermissionType.IMAGE) {
                    if (permissionResult.isAllGranted) {
                        openImagePicker()
                    } else {
                        Toast.makeText(requireContext(), "需要存储权限才能选择图片", Toast.LENGTH_SHORT).show()
                        if (permissionResult.permanentlyDeniedPermissions.isNotEmpty()) {
                            showPermissionSettingsDialog()
                        }
                    }
                }
            }
        }
    }

    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
        }
        // When nothing handles ACTION_PICK on the media store, the picker falls back to a
        // GET_CONTENT chooser.
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            imagePickerLauncher.launch(intent)
        } else {
            openImagePickerWithIntentChooser()
        }
    }

    private fun openImagePickerWithIntentChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        val chooser = Intent.createChooser(intent, "选择图片")
        imagePickerLauncher.launch(chooser)
    }

    private fun updateImagePreview(uri: Uri) {
        // The path is always re-resolved from the uri here, replacing whatever the caller stored
        // in selectedImagePath.
        selectedImagePath = getRealPathFromUri(uri)
        Glide.with(requireContext())
            .load(uri)
            .placeholder(R.drawable.icon_default_error)
            .error(R.drawable.icon_default_error)
            .transform(RoundedCorners(16))
            .into(binding.imgAdd)
        // Padding is cleared so the loaded photo fills the add button instead of sitting inset
        // like the placeholder icon.
        binding.imgAdd.setPadding(0, 0, 0, 0)
    }

    /**
     * Both branches read the MediaStore DATA column. A null cursor, an empty cursor or an
     * exception falls back to copyUriToCache. A row whose DATA value is null returns null without
     * copying.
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
                    val column_index: Int = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    if (it.moveToFirst()) {
                        return it.getString(column_index)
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
     * The file name has one-second resolution, so two copies made within the same second write to
     * the same cache file. Any failure returns null.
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

    private fun handleTakePhoto() {
        if (permissionManager.areAllPermissionsGranted(requireActivity())) {
            openCamera()
        } else {
            permissionManager.requestImagePermissions(requireActivity()) { permissionResult ->
                if (permissionResult.requestType == XPermissionManager.PermissionType.IMAGE) {
                    if (permissionResult.isAllGranted) {
                        openCamera()
                    } else {
                        Toast.makeText(requireContext(), "需要相机和存储权限才能拍照", Toast.LENGTH_SHORT).show()
                        if (permissionResult.permanentlyDeniedPermissions.isNotEmpty()) {
                            showPermissionSettingsDialog()
                        }
                    }
                }
            }
        }
    }

    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            try {
                val photoFile = createImageFile()
                currentPhotoFile = photoFile
                    val photoURI: Uri = FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.fileProvider",
                        photoFile
                    )
                // EXTRA_OUTPUT asks the camera app to write the full-size image into photoFile.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                cameraLauncher.launch(intent)
            } catch (e: IOException) {
                Toast.makeText(requireContext(), "无法创建照片文件", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(requireContext(), "没有可用的相机应用", Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // createTempFile inserts random characters between prefix and suffix, so names stay unique
        // within the same second. A null storageDir makes it use the default temp directory.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    private fun showPermissionSettingsDialog() {
        val dialog = xyz.doikki.videoplayer.dialog.CommonDialog.Builder(requireActivity())
            .setTitle("权限被拒绝")
            .setMessage("需要相关权限才能继续操作，请到设置中开启")
            .setCancelable(true)
            .setPositiveButton("去设置") {
                XPermissionManager.openAppSettings(requireActivity())
            }
            .setNegativeButton("取消", null)
            .create()

        dialog.show()

        // Layout is set after show() so the window exists. Width is 85% of the screen, for example
        // 1080 px gives 918 px.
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
}
