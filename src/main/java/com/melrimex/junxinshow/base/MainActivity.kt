/*
 * Hosts the app's five bottom-navigation tabs and routes camera and gallery results into the
 * profile tab. initView picks one of two fragment sets from the AppSettings mode, where 0 means
 * the simple set. It adds all five fragments to nav_host_fragment once; after that, tabs switch by
 * hiding the current fragment and showing the target, and currentFragment records which one is
 * visible. openCamera and openGallery launch requests 2001 and 2002, and onActivityResult
 * validates the returned file or URI, runs face detection and hands the outcome to MineAFragment
 * or MineBFragment through callback objects. onCreate sets up the shared GlideManager and
 * MemoryOptimizer singletons, onResume checks memory and clears caches under pressure, and
 * onDestroy releases the Glide manager.
 */
package com.melrimex.junxinshow.base

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings

import com.bumptech.glide.Glide
import com.melrimex.junxinshow.model.SzkjModuleCategoryRespAPPVO
import com.melrimex.junxinshow.utils.FaceDetectionUtil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tencent.mmkv.MMKV
import com.umeng.analytics.MobclickAgent
import com.tortefen.xjhz.R

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import unnamed.ActivityMainBinding
import unnamed.Analytics
import unnamed.AppSettings
import unnamed.EmptyFeed
import unnamed.FragmentTracker
import unnamed.GlideCleanupTask
import unnamed.GlideManager
import unnamed.ImageUtil
import unnamed.LifecycleCallback
import unnamed.LoadingDialog
import unnamed.Logger
import unnamed.MemoryOptimizer
import unnamed.MemoryTrimTask
import unnamed.MineAFragment
import unnamed.MineACallback
import unnamed.MineAPathCallback
import unnamed.MineAUriCallback
import unnamed.MineBCallback
import unnamed.MineBFragment
import unnamed.MineBPathCallback
import unnamed.MineBUriCallback
import unnamed.MonitorSwitch
import unnamed.NavItemSelectedListener
import unnamed.PendingCallback
import unnamed.PerformanceMonitor
import unnamed.PermissionCallback
import unnamed.PermissionHelper
import unnamed.PhotoBFragment
import unnamed.PhotoLoadTask
import unnamed.PlayAFragment
import unnamed.PlayBFragment
import unnamed.PositionClickListener
import unnamed.SizeFormatter
import unnamed.TabFragment
import unnamed.ToastUtil
import unnamed.TokenStorage
import unnamed.UserSession
import unnamed.VideoAFragment
import unnamed.VideoBFragment
import unnamed.WorkAFragment
import unnamed.WorkBFragment

class MainActivity : BaseActivity<ActivityMainBinding>() {
    /**
     * Holds the tab that is visible now; switchFragment and onFragmentSelected compare against it
     * and hide it, so both need initView to have assigned it first, otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentFragment: Fragment
    /**
     * The five tab slots are typed as TabFragment because their concrete class depends on the
     * mode: in simple mode the photo slot holds a VideoBFragment and the mine slot a
     * MineAFragment, in the other mode a PhotoBFragment and a MineBFragment.
     */
    lateinit var videoFragment: TabFragment
    lateinit var photoFragment: TabFragment
    lateinit var playFragment: TabFragment
    lateinit var workFragment: TabFragment
    lateinit var mineFragment: TabFragment
    /**
     * Builds the binding by hand: each required child is looked up in order, and missingId is
     * moved to the next id just before each lookup so that the exception names the first view that
     * is absent. nav_host_fragment is only checked for presence and is not stored in the binding;
     * initView adds fragments to it by its id.
     */
    override fun inflateBinding(inflater: LayoutInflater): ActivityMainBinding {
        val rootView = inflater.inflate(R.layout.activity_main, null, false)
        var missingId = R.id.bottom_navigation
        val bottomNav = ViewBindings.findChildViewById<BottomNavigationView>(rootView, R.id.bottom_navigation)
        if (bottomNav != null) {
            missingId = R.id.btnGetPoints
            val btnGetPoints = ViewBindings.findChildViewById<ImageView>(rootView, R.id.btnGetPoints)
            if (btnGetPoints != null) {
                missingId = R.id.nav_host_fragment
                if (ViewBindings.findChildViewById<FrameLayout>(rootView, R.id.nav_host_fragment) != null) {
                    missingId = R.id.tvGetPoints
                    val tvGetPoints = ViewBindings.findChildViewById<TextView>(rootView, R.id.tvGetPoints)
                    if (tvGetPoints != null) {
                        // The cast requires the layout root to be a ConstraintLayout; any other
                        // root type throws ClassCastException here.
                        return ActivityMainBinding(rootView as ConstraintLayout, bottomNav, btnGetPoints, tvGetPoints)
                    }
                }
            }
        }
        // Reached only when a lookup failed; for example, if btnGetPoints is absent, missingId
        // still holds R.id.btnGetPoints and getResourceName turns it into the full resource name
        // for the message.
        throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(missingId))
    }

    /**
     * Copied from the AppSettings mode in initView, true when mode is 0, and false until then;
     * onActivityResult and onFragmentSelected read it to choose which fragment branch runs.
     */
    var isSimpleMode = false
    /**
     * Categories indexed by tab position; getCategoryId reads it and returns null for any position
     * past its end.
     */
    val categoryList = ArrayList<SzkjModuleCategoryRespAPPVO>()
    val videoCategoryIds = ArrayList<Any>()
    /**
     * Registered with a LifecycleCallback at the start of initView.
     */
    val fragmentTracker = FragmentTracker()
    var pendingCallback: PendingCallback? = null
    val permissionHelper = PermissionHelper.getInstance()
    /**
     * Points at the process-wide GlideManager.instance once onCreate runs and is null before that,
     * which is why onDestroy uses a safe call.
     */
    var glideManager: GlideManager? = null
    /**
     * Same pattern for the shared MemoryOptimizer: null until onCreate assigns it, so the calls in
     * onResume go through safe calls.
     */
    var memoryOptimizer: MemoryOptimizer? = null

    companion object {
        const val DEFAULT_TAB_FLAG = 0

        /**
         * 打开相机
         */
        fun openCamera(activity: MainActivity) {
            // Without camera permission this only asks for it and returns; the PermissionCallback
            // built with code 0 receives the outcome, and the camera is not opened on this call.
            if (!PermissionHelper.hasCameraPermission(activity)) {
                activity.permissionHelper.requestCameraPermission(
                    activity,
                    PermissionCallback(activity, 0)
                )
                return
            }

            try {
                // The file is kept on the activity because the camera writes to it, and the 2001
                // branch of onActivityResult reads it back from photoFile rather than from the
                // result Intent.
                activity.photoFile = PermissionHelper.createImageFile(activity)
                val intent = PermissionHelper.buildCameraIntent(activity, activity.photoFile)
                if (intent != null) {
                    // Request code 2001 must match the 2001 branch of onActivityResult.
                    activity.startActivityForResult(intent, 2001)
                } else {
                    ToastUtil.show(activity, "无法打开相机")
                }
            } catch (e: Exception) {
                // Any failure while creating the file or starting the activity is logged and shown
                // as a toast, and the activity keeps running.
                Logger.log(
                    "MainActivity",
                    "打开相机失败: ${e.message}"
                )
                ToastUtil.show(activity, "拍照失败: ${e.message}")
            }
        }

        /**
         * 打开相册
         */
        fun openGallery(activity: MainActivity) {
            // Same flow as openCamera, but it checks storage permission and passes code 1 to the
            // callback; the picked image arrives in onActivityResult under request code 2002.
            if (!PermissionHelper.hasStoragePermission(activity)) {
                activity.permissionHelper.requestStoragePermission(
                    activity,
                    PermissionCallback(activity, 1)
                )
                return
            }

            try {
                activity.startActivityForResult(
                    PermissionHelper.buildGalleryIntent(activity),
                    2002
                )
            } catch (e: Exception) {
                Logger.log(
                    "MainActivity",
                    "打开相册失败: ${e.message}"
                )
                ToastUtil.show(activity, "打开相册失败: ${e.message}")
            }
        }
    }
    var photoFile: File? = null

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    var lastBackPressTime: Long = 0
    /**
     * Time of the last resume that scheduled a memory check, used by the one-second debounce in
     * onResume.
     */
    var lastResumeCheckTime: Long = 0

    override fun initView() {
        val mode = AppSettings.getInstance().mode
        val isSimpleMode = mode == 0

        // ✅ 无感知改造1：启动性能监控
        try {
            // Everything in this outer try is best-effort: an exception from PerformanceMonitor or
            // from any later statement in the block is swallowed, and the fragment setup below
            // still runs.
            var performanceMonitor = PerformanceMonitor(this)
            performanceMonitor.start()

            // ✅ 无感知改造2：启动网络性能监控

            val networkCheckCount = AtomicInteger(0)
            val slowNetworkCount = AtomicInteger(0)
            val averageLatency = AtomicInteger(0)

            // 网络检测
            try {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetwork
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

                if (networkCapabilities != null &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ) {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                }
            } catch (e: Exception) {
            }

            networkCheckCount.incrementAndGet()


            // ✅ 无感知改造3：记录性能指标
            val sharedPreferences = getSharedPreferences("performance_tracker", Context.MODE_PRIVATE)
            val metrics = ConcurrentHashMap<String, Long>()
            val counters = ConcurrentHashMap<String, Int>()
            val startTime = System.currentTimeMillis()

            // 记录启动时间
            metrics["main_init_start"] = startTime
        } catch (e: Exception) {
            // 忽略异常，确保核心功能不受影响

        }

        // 1. 注册Fragment生命周期监听器
        fragmentTracker.register(LifecycleCallback(this))

        // 2. 初始化Fragment
        this.isSimpleMode = AppSettings.getInstance().mode == 0
        Logger.log(
            "MainActivity",
            "initView: isSimpleMode=${this.isSimpleMode}, mode=${mode}"
        )

        // findFragmentByTag returns fragments that the FragmentManager restored after recreation.
        // The as? cast yields null when a restored fragment has another class, for example after
        // the mode changed, and a fresh instance is created instead.
        if (this.isSimpleMode) {
            // 精简版Fragment
            videoFragment = supportFragmentManager.findFragmentByTag("video") as? VideoAFragment ?: VideoAFragment()
            photoFragment = supportFragmentManager.findFragmentByTag("photo") as? VideoBFragment ?: VideoBFragment()
            playFragment = supportFragmentManager.findFragmentByTag("play") as? PlayAFragment ?: PlayAFragment()
            workFragment = supportFragmentManager.findFragmentByTag("work") as? WorkAFragment ?: WorkAFragment()
            mineFragment = supportFragmentManager.findFragmentByTag("mine") as? MineAFragment ?: MineAFragment()
            Logger.log("MainActivity", "initView: 使用精简版Fragment")
        } else {
            // 高级版Fragment
            videoFragment = supportFragmentManager.findFragmentByTag("video") as? VideoBFragment ?: VideoBFragment()
            photoFragment = supportFragmentManager.findFragmentByTag("photo") as? PhotoBFragment ?: PhotoBFragment()
            playFragment = supportFragmentManager.findFragmentByTag("play") as? PlayBFragment ?: PlayBFragment()
            workFragment = supportFragmentManager.findFragmentByTag("work") as? WorkBFragment ?: WorkBFragment()
            mineFragment = supportFragmentManager.findFragmentByTag("mine") as? MineBFragment ?: MineBFragment()
            Logger.log("MainActivity", "initView: 使用高级版Fragment")
        }

        // 设置拍照回调
        if (this.isSimpleMode) {
            (mineFragment as MineAFragment).setPhotoCallback(MineACallback(16,this))
        } else {
            (mineFragment as MineBFragment).setPhotoCallback(MineBCallback(17,this))
        }

        // 3. 添加Fragment到容器
        val transaction = supportFragmentManager.beginTransaction()

        // isAdded keeps a restored fragment from being added a second time, which FragmentManager
        // would reject with IllegalStateException.
        if (!videoFragment.isAdded) transaction.add(R.id.nav_host_fragment, videoFragment, "video")
        if (!photoFragment.isAdded) transaction.add(R.id.nav_host_fragment, photoFragment, "photo")
        if (!playFragment.isAdded) transaction.add(R.id.nav_host_fragment, playFragment, "play")
        if (!workFragment.isAdded) transaction.add(R.id.nav_host_fragment, workFragment, "work")
        if (!mineFragment.isAdded) transaction.add(R.id.nav_host_fragment, mineFragment, "mine")
        // 默认显示视频Fragment
        transaction.show(videoFragment)
        // All five fragments stay attached and are only hidden, so their views and state survive
        // tab switches; video is the starting tab.
        transaction.hide(photoFragment)
        transaction.hide(playFragment)
        transaction.hide(workFragment)
        transaction.hide(mineFragment)
        // commit is asynchronous; currentFragment is set right after it, so later switch calls
        // work from this value even before the transaction executes.
        transaction.commit()

        currentFragment = videoFragment

        // 4. 设置底部导航点击事件
        binding.bottomNavigation.setOnItemSelectedListener(
            NavItemSelectedListener(
                this,
                mode,
                isSimpleMode,
                3
            )
        )

        // 5. 更新底部导航栏显示
        val menu = binding.bottomNavigation.menu


        // 检查是否为专用版
        val shouldUseSpecificIcons = if (AppSettings.getInstance().mode == 0) {
            // Mode 0 selects the simple-version icon selectors and the Chinese titles set below;
            // other modes only swap the icons and keep the menu's own titles.
            true
        } else {
            false
        }
        Logger.log(
            "MainActivity",
            "initView: shouldUseSpecificIcons=${shouldUseSpecificIcons}, mode=${mode}"
        )

        if (shouldUseSpecificIcons) {
            // 根据检查结果使用专用版或默认图标
            // 更新导航标题 - 专用版使用中文标题
            menu.findItem(R.id.navigation_video)?.apply {
                setIcon(R.drawable.icon_vest_home_selector)
                title = "创作"
            }
            menu.findItem(R.id.navigation_photo)?.apply {
                setIcon(R.drawable.icon_vest_two_selector)
                title = "视频"
            }
            menu.findItem(R.id.navigation_play)?.apply {
                setIcon(R.drawable.icon_vest_three_selector)
                title = "图片"
            }
            menu.findItem(R.id.navigation_work)?.apply {
                setIcon(R.drawable.icon_vest_worker_selector)
                title = "作品"
            }
            menu.findItem(R.id.navigation_mine)?.apply {
                setIcon(R.drawable.icon_vest_mine_selector)
                title = "我的"
            }

            Logger.log(
                "MainActivity",
                "initView: 使用专用版图标和标题"
            )
        } else {
            // 使用默认图标
            menu.findItem(R.id.navigation_video)?.setIcon(R.drawable.ic_one)
            menu.findItem(R.id.navigation_photo)?.setIcon(R.drawable.ic_two)
            menu.findItem(R.id.navigation_play)?.setIcon(R.drawable.ic_three)
            menu.findItem(R.id.navigation_work)?.setIcon(R.drawable.ic_four)
            menu.findItem(R.id.navigation_mine)?.setIcon(R.drawable.ic_five)

            Logger.log(
                "MainActivity",
                "initView: 使用默认图标"
            )
        }

        // ✅ 确保添加导航按钮显示
        if (isSimpleMode) {
            // 精简版：显示创作、视频、图片、作品、我的
            menu.findItem(R.id.navigation_video).isVisible = true // 创作
            // Unlike the icon code above, these lookups, including the video item, use no safe
            // call, so in simple mode the menu must contain all five item ids or a
            // NullPointerException is thrown.
            menu.findItem(R.id.navigation_photo).isVisible = true // 视频
            menu.findItem(R.id.navigation_play).isVisible = true  // 图片
            menu.findItem(R.id.navigation_work).isVisible = true  // 作品
            menu.findItem(R.id.navigation_mine).isVisible = true  // 我的

        } else {
            // 高级版：按配置显示
            for (i in 0 until menu.size()) {
                // Visibility goes by menu position: items 0 through 4 are shown and any later one
                // is hidden, so a six-item menu loses its sixth item.
                menu.getItem(i).isVisible = i < 5 // 最多5个按钮
            }
        }

        // 去掉底部导航栏的点击效果和图标着色
        binding.bottomNavigation.itemRippleColor = null
        // Null removes the ripple and the item background, and a null itemIconTintList lets the
        // selector drawables chosen above keep their own colours instead of being tinted.
        binding.bottomNavigation.itemBackground = null
        binding.bottomNavigation.itemIconTintList = null

        // 禁用长按事件
        binding.bottomNavigation.isLongClickable = false
        binding.bottomNavigation.setOnLongClickListener(null)

        // 重建时显示的是默认 Tab,导航栏不恢复旧的选中项
        binding.bottomNavigation.isSaveEnabled = false

        // 确保系统导航栏透明
        window.navigationBarColor = Color.TRANSPARENT

        // 6. 初始化加载弹窗
        val loadingDialog = LoadingDialog(this, R.style.LoadingDialog)
        // The dialog layout is checked the same way as the activity binding: missingId tracks the
        // view being looked up and is reset to 0 only when both iv_loading and tv_message are
        // found.
        val loadingView = LayoutInflater.from(loadingDialog.context).inflate(R.layout.dialog_loading, null, false)
        var missingId = R.id.iv_loading
        if (ViewBindings.findChildViewById<ImageView>(loadingView, R.id.iv_loading) != null) {
            missingId = R.id.tv_message
            if (ViewBindings.findChildViewById<TextView>(loadingView, R.id.tv_message) != null) {
                missingId = 0
            }
        }
        // A non-zero value here means one of the two views is absent, and the message names it by
        // resource name.
        if (missingId != 0) {
            throw NullPointerException("Missing required view with ID: " + loadingView.resources.getResourceName(missingId))
        }
        // Requires the root of the dialog layout to be a ConstraintLayout, otherwise the cast
        // throws.
        loadingDialog.setContentView(loadingView as ConstraintLayout)
        loadingDialog.window?.let { dialogWindow ->
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent)
            val attributes = dialogWindow.attributes
            // A transparent background plus a WRAP_CONTENT size makes the window only as large as
            // its content; the attributes are assigned back so that the window applies the change.
            attributes.width = WindowManager.LayoutParams.WRAP_CONTENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialogWindow.attributes = attributes
        }
        loadingDialog.apply {
            // Neither the back key nor an outside touch dismisses the dialog.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        // 7. 更新积分入口显示
        updateBottomNavVisibility()

        // 8. 设置点击事件
        binding.btnGetPoints.setOnClickListener(
            PositionClickListener(
                1,
                this
            )
        )

        // 9. 默认加载视频Fragment
        switchFragment(videoFragment)

        // 10. 埋点
        val params = mutableMapOf<String, String>()
        // The home_page event carries start_video=show merged with the common parameters from
        // Analytics.withCommonParams.
        params["start_video"] = "show"
        MobclickAgent.onEvent(
            this, "home_page",
            Analytics.withCommonParams(this, params)
        )
        Logger.log("UmengEventTracker", "埋点上报: home_page, params=$params")
    }

    /**
     * 更新积分入口可见性
     */
    fun updateBottomNavVisibility() {
        // 根据模式更新积分入口
        if (AppSettings.getInstance().mode == 0) {
            // 精简版：隐藏积分入口
            Logger.log("MainActivity", "updateBottomNavVisibility: 精简版，隐藏积分入口")
            // Mode 0 hides the points button and its label and returns early. The logged-in and
            // logged-out paths below also set both views to GONE, so every path through this
            // method leaves the entry hidden; onResume calls it again each time the activity
            // returns.
            binding.btnGetPoints.visibility = View.GONE
            binding.tvGetPoints.visibility = View.GONE
            return
        }

        // 根据用户登录状态
        if (UserSession.getInstance().isLoggedIn()) {
            // 用户已登录：隐藏积分入口
            binding.btnGetPoints.visibility = View.GONE
            binding.tvGetPoints.visibility = View.GONE
            return
        }

        // 未登录用户：隐藏积分入口
        binding.btnGetPoints.visibility = View.GONE
        binding.tvGetPoints.visibility = View.GONE
    }

    /**
     * Maps a tab position to a category id: a position below categoryList.size returns that
     * entry's id. With three categories, position 2 gives the third id and position 3 gives null.
     * Callers must pass a non-negative position, because the list access throws for negative ones.
     */
    fun getCategoryId(position: Int): Long? {
        return if (position < categoryList.size) {
            categoryList[position].id
        } else {
            null
        }
    }

    fun switchFragment(targetFragment: TabFragment) {
        // Selecting the tab already shown does nothing, so repeated taps commit no transaction.
        // The call from initView with videoFragment takes this path, because currentFragment was
        // already set to it.
        if (currentFragment != targetFragment) {
            // The switch is logged only while a session is logged in.
            if (UserSession.getInstance().isLoggedIn()) {
                Logger.log("MainActivity", "切换Fragment: ${targetFragment::class.java.simpleName}")
            }
            val transaction = supportFragmentManager.beginTransaction()
            transaction.hide(currentFragment)
            transaction.show(targetFragment)
            // currentFragment moves before commit runs, so the next call hides the new tab even if
            // this transaction has not executed yet.
            currentFragment = targetFragment
            transaction.commit()
        }
    }

    /**
     * Performs the same hide/show as switchFragment, then reloads the shown tab's feed when its
     * category id has changed.
     */
    fun onFragmentSelected(targetFragment: TabFragment) {
        if (currentFragment != targetFragment) {
            if (UserSession.getInstance().isLoggedIn()) {
                Logger.log(
                    "MainActivity",
                    "Fragment切换: ${currentFragment::class.java.simpleName} -> ${targetFragment::class.java.simpleName}"
                )
            }
            val transaction = supportFragmentManager.beginTransaction()
            transaction.hide(currentFragment)
            transaction.show(targetFragment)
            currentFragment = targetFragment
            transaction.commit()

            // Fragment可见时刷新数据
            val categoryIndex = when (targetFragment) {
                // Only the first three tabs map to category positions 0, 1 and 2; the work and
                // mine tabs get null and are never refreshed here.
                videoFragment -> 0 // 创作
                photoFragment -> 1 // 视频
                playFragment -> 2  // 图片
                else -> null
            }

            // When categoryList is shorter than the index, getCategoryId returns null and the
            // refresh is skipped with the log line below.
            val categoryId = categoryIndex?.let { getCategoryId(it) }

            categoryId?.let {
                Logger.log(
                    "MainActivity",
                    "触发Fragment切换刷新: categoryId=${it}, fragment=${targetFragment::class.java.simpleName}"
                )

                val config = EmptyFeed.INSTANCE

                when {
                    // The first matching branch wins. A VideoBFragment is refreshed only outside
                    // simple mode; in simple mode the photo slot also holds a VideoBFragment, and
                    // this guard keeps that instance from reloading.
                    !isSimpleMode && targetFragment is VideoBFragment -> {
                        // Reloading happens only when the fragment's stored id differs; for
                        // example, returning to a tab that already holds id 7 while categoryList
                        // still yields 7 triggers nothing.
                        if (targetFragment.getCategoryId() != it) {
                            targetFragment.setCategoryId(it)
                            Logger.log("VideoBFragment", "触发Fragment切换刷新: categoryId=${it}")
                            targetFragment.setFeedConfig(config)
                            targetFragment.getLoader().load()
                            targetFragment.refreshList()
                        }
                    }

                    // PhotoBFragment exists only in the non-simple set, so this branch needs no
                    // mode check; after the loader runs, the photo list refresh is posted to the
                    // fragment's task queue as a PhotoLoadTask rather than run directly.
                    targetFragment is PhotoBFragment -> {
                        if (targetFragment.getCategoryId() != it) {
                            targetFragment.setCategoryId(it)
                            Logger.log("PhotoBFragment", "触发Fragment切换刷新: categoryId=${it}")
                            targetFragment.setFeedConfig(config)
                            targetFragment.getLoader().load()
                            Logger.log("PhotoBFragment", "标签切换，刷新GalleryPhotoLoader数据")
                            targetFragment.getTaskQueue()
                                .post(1, PhotoLoadTask(2, targetFragment))
                        }
                    }
                }
            }
            if (categoryId == null) {
                Logger.log("MainActivity", "未找到对应的分类ID，不刷新")
            }
        }
    }

    /**
     * Handles only RESULT_OK, so a cancelled camera or picker falls through with no message.
     * Within each request code, the mode and the actual class of mineFragment choose between the
     * MineA path and the MineB path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            when (requestCode) {
                2001 -> {
                    val file = photoFile
                    // The photo file set by openCamera must exist; if photoFile is null or the
                    // camera wrote nothing, a generic failure toast is shown.
                    if (file != null && file.exists()) {
                        val imagePath = file.absolutePath
                        Logger.log(
                            "MainActivity",
                            "拍照成功: $imagePath"
                        )

                        // 回调到MineFragment
                        val fragment = mineFragment
                        // Simple-mode path: validate the path first and return on failure,
                        // otherwise start face detection, whose result goes to MineAPathCallback.
                        if (isSimpleMode && fragment is MineAFragment) {
                            if (file.exists()) {
                                val photoPath = file.absolutePath
                                // A validation failure stops here, so face detection only receives
                                // images that passed validateImagePath.
                                val result = ImageUtil.validateImagePath(fragment.requireContext(), photoPath)
                                if (!result.isValid) {
                                    fragment.showImageError(result.message)
                                    return
                                }
                                FaceDetectionUtil.detectFaceInImage(
                                    fragment.requireContext(), photoPath,
                                    MineAPathCallback(fragment, photoPath)
                                )
                                return
                            }
                            ToastUtil.show(fragment.requireContext(), "拍照失败，文件不存在")
                            return
                        }
                        // The non-simple path runs the same validation and detection with the
                        // MineB callbacks and logs each stage.
                        if (fragment is MineBFragment) {
                            if (file.exists()) {
                                val photoPath = file.absolutePath
                                Logger.log("MineFragment", "收到拍照结果: $photoPath")
                                Logger.log("MineFragment", "开始校验图片")
                                val result = ImageUtil.validateImagePath(fragment.requireContext(), photoPath)
                                if (!result.isValid) {
                                    Logger.log("MineFragment", "图片校验失败: ${result.message}")
                                    fragment.showImageError(result.message)
                                } else {
                                    Logger.log("MineFragment", "图片校验通过，开始人脸检测")
                                    FaceDetectionUtil.detectFaceInImage(
                                        fragment.requireContext(), photoPath,
                                        MineBPathCallback(fragment, photoPath)
                                    )
                                }
                            } else {
                                ToastUtil.show(fragment.requireContext(), "拍照失败，文件不存在")
                            }
                        }
                    } else {
                        ToastUtil.show(this, "拍照失败")
                    }
                }

                2002 -> {
                    // The gallery returns the picked image as the data URI of the Intent; a null
                    // Intent or a null URI ends in a toast.
                    val uri = data?.data
                    if (uri != null) {
                        Logger.log(
                            "MainActivity",
                            "相册图片URI: $uri"
                        )

                        // 回调到MineFragment
                        val fragment = mineFragment
                        // Same order as the camera case, but validation and face detection take
                        // the URI directly instead of a file path.
                        if (isSimpleMode && fragment is MineAFragment) {
                            val result = ImageUtil.validateImageUri(fragment.requireContext(), uri)
                            if (!result.isValid) {
                                fragment.showImageError(result.message)
                                return
                            }
                            FaceDetectionUtil.detectFaceInImage(
                                fragment.requireContext(), uri,
                                MineAUriCallback(fragment, uri)
                            )
                            return
                        }
                        if (fragment is MineBFragment) {
                            Logger.log("MineFragment", "收到相册图片: $uri")
                            val result = ImageUtil.validateImageUri(fragment.requireContext(), uri)
                            if (!result.isValid) {
                                Logger.log("MineFragment", "图片校验失败: ${result.message}")
                                fragment.showImageError(result.message)
                            } else {
                                Logger.log("MineFragment", "图片校验通过，开始人脸检测")
                                FaceDetectionUtil.detectFaceInImage(
                                    fragment.requireContext(), uri,
                                    MineBUriCallback(fragment, uri)
                                )
                            }
                        }
                    } else {
                        ToastUtil.show(this, "选择图片失败")
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // Leaving needs two presses within 2000 ms. lastBackPressTime starts at 0, so the first
        // press always shows the toast. Presses at t and t+1500 leave, while a second press at
        // t+2500 only shows the toast again and restarts the window.
        if (currentTime - lastBackPressTime > 2000) {
            lastBackPressTime = currentTime
            ToastUtil.show(this, getString(R.string.press_again_to_exit))
        } else {
            super.onBackPressed()

            // 退出应用
            finish()
        }
    }

    /**
     * Runs super.onCreate first, then sets up the shared Glide and memory helpers and logs the
     * token state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化Glide图片加载管理器
        val manager: GlideManager = synchronized(GlideManager::class.java) {
            // The shared GlideManager is created under the class lock, so two callers cannot both
            // create one; later activities reuse the first instance, which was built with the
            // activity that created it.
            if (GlideManager.instance == null) {
                GlideManager.instance = GlideManager(this)
            }
            GlideManager.instance!!
        }
        glideManager = manager
        // 启动定时清理任务，每5分钟执行一次
        if (!manager.isScheduled && MonitorSwitch.isEnabled()) {
            // Scheduling happens once per GlideManager: isScheduled blocks repeats, and
            // MonitorSwitch can turn it off. An executor that is missing or shut down is replaced
            // by a new single-thread scheduled pool before use.
            val executor = manager.executor
            if (executor == null || executor.isShutdown) {
                val oldExecutor = manager.executor
                if (oldExecutor != null && !oldExecutor.isShutdown) {
                    oldExecutor.shutdown()
                }
                manager.executor = Executors.newScheduledThreadPool(1)
            }
            manager.isScheduled = true
            // The cleanup task first runs five minutes after scheduling and then every five
            // minutes; at a fixed rate, a run that overruns delays the next one rather than
            // overlapping it.
            manager.executor!!.scheduleAtFixedRate(GlideCleanupTask(manager, 0), 5L, 5L, TimeUnit.MINUTES)
        }

        // 初始化内存优化器
        val optimizer: MemoryOptimizer = synchronized(MemoryOptimizer::class.java) {
            // The shared MemoryOptimizer is created lazily under the same kind of lock and then
            // checks memory at once.
            if (MemoryOptimizer.instance == null) {
                MemoryOptimizer.instance = MemoryOptimizer(this)
            }
            MemoryOptimizer.instance!!
        }
        memoryOptimizer = optimizer
        optimizer.checkMemory()

        // 检查Token状态
        val accessToken = TokenStorage.getAccessToken()
        val mmkv: MMKV? = TokenStorage.mmkv
        // With no MMKV instance, the refresh token falls back to an empty string, which the checks
        // below treat as absent.
        val refreshToken = if (mmkv != null) {
            mmkv.decodeString("userRefreshToken")
        } else {
            ""
        }

        Logger.log("MainActivity", "onCreate: 检查Token状态")
        // Only whether each token is present, plus the length of the access token, is logged; the
        // token text itself is not written.
        Logger.log(
            "MainActivity",
            "onCreate: accessToken=${accessToken != null && !accessToken.isEmpty()}"
        )
        Logger.log(
            "MainActivity",
            "onCreate: refreshToken=${refreshToken != null && !refreshToken.isEmpty()}"
        )

        if (accessToken != null && !accessToken.isEmpty()) {
            Logger.log("MainActivity", "onCreate: accessToken存在")
            Logger.log(
                "MainActivity",
                "onCreate: accessToken长度=${accessToken.length}"
            )
        }
        Logger.log("MainActivity", "onCreate: Token状态检查完成")
    }

    /**
     * Activity销毁时释放所有资源
     * 防止内存泄漏
     */
    override fun onDestroy() {
        // glideManager points at the shared GlideManager.instance, so release acts on the object
        // that every MainActivity uses, not on a copy owned by this activity.
        super.onDestroy()
        // 释放Glide资源
        glideManager?.release()
    }

    /**
     * Each resume refreshes the points entry, may schedule a delayed memory check, samples system
     * memory, clears caches when usage is high, and then checks memory once more.
     */
    override fun onResume() {
        super.onResume()

        // 更新积分入口显示
        updateBottomNavVisibility()

        // 从后台返回时，检查内存状态
        val currentTime = System.currentTimeMillis()
        // Debounce example: resumes at 10000 ms and 10600 ms differ by 600, so only the first
        // posts a check, while a resume at 11200 ms posts another.
        if (currentTime - lastResumeCheckTime > 1000) { // 防抖，1秒内只检查一次
            Logger.log("MainActivity", "Activity回到前台，检查内存状态")
            lastResumeCheckTime = currentTime

            // 延迟检查，避免阻塞UI
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // Runs 500 ms later on the main thread; the safe call covers memoryOptimizer
                    // still being null.
                    memoryOptimizer?.checkMemory()
                },
                500
            )
        }

        // 精简版内存优化监控
        val memoryInfo = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        val totalMem = memoryInfo.totalMem
        // Percentage of device RAM in use: totalMem of 4 GB and availMem of 1 GB give 3/4 × 100 =
        // 75. If totalMem were 0, the float division would yield NaN and both threshold
        // comparisons below would be false.
        val memoryUsagePercentage = (totalMem - memoryInfo.availMem).toFloat() / totalMem * 100f

        // 系统内存使用情况
        val systemMemoryInfo = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(systemMemoryInfo)
        val systemTotalMem = systemMemoryInfo.totalMem
        val systemAvailMem = systemMemoryInfo.availMem
        val systemUsedMem = systemTotalMem - systemAvailMem
        // A second MemoryInfo read gives the same system-wide figures as a fraction, 0.75 in the
        // example above.
        val memoryUsageRatio = systemUsedMem.toFloat() / systemTotalMem

        Logger.log(
            "MemoryOptimizer",
            "系统内存监控: 总内存${SizeFormatter.formatBytes(systemTotalMem)}, 已用${SizeFormatter.formatBytes(systemUsedMem)}(${String.format("%.1f%%", 100f * memoryUsageRatio)}), 可用${SizeFormatter.formatBytes(systemAvailMem)}"
        )

        // 多级内存优化策略
        val isHighMemoryUsage = memoryUsageRatio > 0.8f  // 系统内存使用率超过80%
        Logger.log("MemoryOptimizer", "内存使用率: ${String.format("%.1f%%", memoryUsagePercentage)}")
        // In the 75% example the 70 threshold is exceeded while the 0.8 ratio is not, and either
        // test alone is enough to start the cleanup below.
        val isAppMemoryHigh = memoryUsagePercentage > 70f  // 内存使用率超过70%

        if (isHighMemoryUsage || isAppMemoryHigh) {
            Logger.log("MemoryOptimizer", "检测到内存使用高，开始优化")

            // 使用GlideManager的优化方法
            Logger.log("MemoryOptimizer", "GlideManager开始优化")
            Logger.log("MemoryOptimizer", "清理Glide缓存")
            Logger.log("GlideManager", "清理Glide内存缓存")
            // Glide's clearMemory must run on the main thread, which onResume provides; the
            // heavier trimming then goes to a background thread.
            Glide.get(this).clearMemory()

            // 后台线程执行的清理任务
            Thread(MemoryTrimTask(this, 3)).start()

            // 检查内存状态
            Logger.log("MemoryOptimizer", "开始系统级内存清理")
            // System.gc and runFinalization only request a collection; the RSS read afterwards
            // shows whatever the process holds at that moment.
            System.gc()
            System.runFinalization()

            // 检查优化后的内存
            try {
                val pid = android.os.Process.myPid()
                val statusFile = "/proc/$pid/status"
                // Reads the status file of this process and stops at the VmRSS line. A line such
                // as VmRSS: 51200 kB splits on whitespace into VmRSS:, 51200 and kB, so parts[1]
                // is the size in kB, and 51200 × 1024 = 52428800 bytes are passed to formatBytes.
                val reader = BufferedReader(FileReader(statusFile))
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("VmRSS:")) {
                        val parts = line.split("\\s+".toRegex())
                        if (parts.size >= 2) {
                            val rssKb = parts[1].toLong()
                            Logger.log("MemoryOptimizer", "优化后进程RSS内存: ${SizeFormatter.formatBytes(rssKb * 1024)}")
                        }
                        break
                    }
                }
                reader.close()
            } catch (e: IOException) {
                Logger.log("MemoryOptimizer", "优化后读取进程内存失败: ${e.message}")
            }

            Logger.log("MemoryOptimizer", "内存优化操作完成")
        }

        // 检查内存压力
        memoryOptimizer?.checkMemory()
    }
}
