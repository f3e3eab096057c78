/*
 * Hosts a screen that turns a typed prompt into a video-generation request, with a photo taken or
 * picked from the gallery also sent when in image mode. initView reads the mode, type and module
 * extras, then sets up the title, the input box, a horizontal strip of preset prompts, the image
 * area, a looping preview video and the click handlers. Pressing generate runs a fixed chain: the
 * text is trimmed and must not be empty, the server sensitive-word check runs, image mode also
 * validates the image locally, and then one of two repository uploads runs under a loading dialog.
 * The response picks either the progress screen (a request id only) or the result screen (an id
 * plus a result list), and in both cases this activity then finishes. The camera and gallery flows
 * share currentPhotoFile and the selected image fields, which onActivityResult fills.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityImageToVideoBinding
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.PlaceholderImageAdapter
import com.zalberio.nfghddfg.ui.dialog.ErrorDialog
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.SimpleImageValidator
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.XPermissionManager
import com.hjq.permissions.OnPermissionCallback
import java.io.File

/**
 * 图片转视频 / 文字转视频界面
 * 支持图片转视频和文字转视频两种模式
 */
class ZAWImageToVideoActivity : BaseActivity<ActivityImageToVideoBinding>() {
    
    // Intent参数常量
    companion object {
        /**
         * Extra keys read once in initView; a missing extra falls back to image mode, type 1 and
         * the fixed module id.
         */
        const val EXTRA_IS_IMAGE_TO_VIDEO = "extra_is_image_to_video"
        const val EXTRA_MODULE_ID = "extra_module_id"
        const val EXTRA_TYPE = "extra_type"
    }
    
    /**
     * Log tag passed to every LogUtils call in this class.
     */
    private val TAG = "ImageToVideoActivity"
    
    // 占位图数据类（与Adapter统一）
    data class PlaceholderItem(
        val name: String,
        val color: String,
        val content: String,
        val imageResId: Int = 0  // 图片资源ID
    )
    
    /**
     * Assigned in setupPlaceholderRecyclerView during initView; reading it before that throws,
     * because it is lateinit.
     */
    private lateinit var placeholderAdapter: PlaceholderImageAdapter
    /**
     * Set to the content of the last preset tapped; the input box, not this field, is what
     * generation reads.
     */
    private var selectedPlaceholder: String? = null
    
    // 模式参数
    private var isImageToVideo: Boolean = true  // true=图片转视频模式, false=文字转视频模式
    /**
     * Forwarded unchanged as the type argument of both repository make calls.
     */
    private var type: Int = 1
    /**
     * Holds the extra, or the fixed default when the extra is absent or zero; generation does not
     * read it, but navigateToCreationProgress sends it as template_id.
     */
    private var moduleId: Long = 0L
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    
    // 照片相关
    private var currentPhotoFile: File? = null
    /**
     * Used only for the on-screen preview; each successful camera or gallery result replaces it,
     * and nothing clears it.
     */
    private var selectedImageUri: Uri? = null
    /**
     * Generation checks and uploads this path, so a preview alone is not enough: this must be
     * non-empty or generation asks for an image.
     */
    private var selectedImagePath: String? = null
    
    // PublicRepository 实例
    private val publicRepository = PublicRepository()
    
    /**
     * Inflates the layout whose views are reached through binding in the rest of this class.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityImageToVideoBinding {
        return ActivityImageToVideoBinding.inflate(inflater)
    }
    
    /**
     * Mode extras must be read before the setup calls, because setupTitle, createPlaceholderList,
     * setupAddImageArea and the preview all branch on isImageToVideo.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化图片/文字转视频界面")
        
        // 获取传递的参数
        val intent = intent
        isImageToVideo = intent.getBooleanExtra(EXTRA_IS_IMAGE_TO_VIDEO, true)
        val moduleIdExtra = intent.getLongExtra(EXTRA_MODULE_ID, 0L)
        // The next line swaps a zero id for the fixed default, so an explicit zero extra and a
        // missing one behave the same.
        type = intent.getIntExtra(EXTRA_TYPE, 1)
        // 未传递 moduleId 时使用默认值
        moduleId = if (moduleIdExtra == 0L) 11732L else moduleIdExtra
        
        LogUtils.d(TAG, "参数: isImageToVideo=$isImageToVideo, moduleId=$moduleId, type=$type")
        
        // 使用 try-catch 包裹所有初始化代码
        try {
            // Every setup step sits in one try block, so an exception in one step skips all later
            // steps, click listeners included, and is only logged.
            setupTitle()
            setupInputField()
            setupPlaceholderRecyclerView()
            setupAddImageArea()
            setupGenerateButton()
            setupPreviewVideo()
            setupClickListeners()
            LogUtils.d(TAG, "界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化界面失败", e)
        }
    }
    
    /**
     * Title text depends only on the mode read from the intent.
     */
    private fun setupTitle() {
        val title = if (isImageToVideo) {
            "图片 → 视频"
        } else {
            "文字 → 视频"
        }
        binding.tvTitle.text = title
    }
    
    /**
     * Makes the prompt box multi-line and restores its hint when focus leaves while the text is
     * empty, because handlePlaceholderClick clears the hint.
     */
    private fun setupInputField() {
        // 设置输入框提示文字
        binding.etInput.hint = "输入你想生成的画面"
        
        // 设置EditText支持多行显示
        binding.etInput.isSingleLine = false
        // With maxLines set to Int.MAX_VALUE the box grows with its content instead of capping at
        // a fixed number of rows.
        binding.etInput.maxLines = Int.MAX_VALUE
        binding.etInput.isVerticalScrollBarEnabled = true
        
        // 设置焦点监听器来控制 hint 显示
        binding.etInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && binding.etInput.text.toString().isEmpty()) {
                // 没有内容时显示 hint
                binding.etInput.hint = "输入你想生成的画面"
            }
        }
    }
    
    /**
     * Builds a horizontally scrolling list of presets for the current mode and sends each tapped
     * item to handlePlaceholderClick.
     */
    private fun setupPlaceholderRecyclerView() {
        // 设置方向为水平，这样可以实现横向滑动
        binding.rvPlaceholders.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        
        // 创建占位图列表数据
        val placeholders = createPlaceholderList()
        
        // The lambda is the adapter's item-click callback, so taps reach this activity with the
        // tapped PlaceholderItem.
        placeholderAdapter = PlaceholderImageAdapter(placeholders) { placeholder ->
            handlePlaceholderClick(placeholder)
        }
        binding.rvPlaceholders.adapter = placeholderAdapter
    }
    
    /**
     * 创建占位图列表数据
     */
    private fun createPlaceholderList(): List<PlaceholderItem> {
        // Image mode gets seven presets and text mode six; each entry's content string is the
        // prompt that is copied into the input box, and all entries share the same color string.
        return if (isImageToVideo) {
            // 图片模板占位图（7个模板）
            listOf(
                PlaceholderItem("旋转机位", "#00000000", "镜头以360度围绕主体旋转一整圈，速度为2倍", getImageResId("placeholder_rotate_camera")),
                PlaceholderItem("带走带走", "#00000000", "从原始画面外走进两个身穿黑色西服戴着墨镜的男人，从两侧强制押解原始画面其中一个人一起走出画面。留下原始画面中的剩余人物在原地。务必保持原始画面人物外貌衣着不变。一镜到底", getImageResId("placeholder_take_away")),
                PlaceholderItem("坐上机车", "#00000000", "人物站起身戴上摩托车安全帽，骑上一辆帅气摩托车，启动摩托车驾驶离去。一镜到底。", getImageResId("placeholder_ride_motorcycle")),
                PlaceholderItem("坐上跑车", "#00000000", "人物走出画面，打开一辆法拉利超级跑车的车门，坐进车里然后开车离去。一镜到底。", getImageResId("placeholder_ride_sports_car")),
                PlaceholderItem("来财", "#00000000", "自始至终持续不断从天上掉落无数钱。人物先是非常惊讶地呆住，然后欢喜地伸手接住钱，接到双手都捧满钱，再一把把钱抛起，表情非常开心，笑的非常夸张", getImageResId("placeholder_money_rain")),
                PlaceholderItem("秒变爆炸头", "#00000000", "画面中的人物露出微笑，头发变成超级浓密的非洲爆炸头，同时人物的表情变成惊吓，瞪大眼睛长大嘴巴，双手抬起来抱头。", getImageResId("placeholder_instant_afro")),
                PlaceholderItem("秒变光头", "#00000000", "画面中的人物头发快速掉落变成光头，同时人物的表情变成惊吓，瞪大眼睛长大嘴巴，双手抬起来抱头。", getImageResId("placeholder_instant_bald"))
            )
        } else {
            // 文字模板占位图（6个模板）
            listOf(
                PlaceholderItem("女孩与小狗", "#00000000", "一个小女孩在客厅地毯上和她的小狗玩耍。镜头从地面与小狗视平线的角度开始，小狗欢快地跑向女孩，镜头平稳地跟随小狗，并在接近女孩时向上摇摄，展现女孩温柔的笑容；女孩和小狗嬉戏时，镜头围绕他们做一个缓慢的近距离360度旋转，最后在女孩抱起小狗时，镜头从下往上逐渐拉近，定格在他们亲密的脸庞。充满温馨和爱意，画面柔和。", getImageResId("placeholder_girl_with_dog")),
                PlaceholderItem("线稿画风", "#00000000", "黑白线稿风格，一个黑白线稿女孩向右行走，背景是线稿森林。", getImageResId("placeholder_line_art_style")),
                PlaceholderItem("美颜滤镜", "#00000000", "美颜滤镜，磨皮感，一个女孩在自拍，她对着镜头比耶。", getImageResId("placeholder_beauty_filter")),
                PlaceholderItem("电影场景", "#00000000", "油画般的电影场景，在英国乡村，一个金发的穿着针织毛衣的女人和一个英俊的男人深情对视", getImageResId("placeholder_movie_scene")),
                PlaceholderItem("微观世界", "#00000000", "花园的叶子上，住着一群小精灵。镜头右摇，主角从家里走出，主角身着花瓣斗篷、手持草叶魔杖，魔杖顶端嵌着一个发光的金色宝石，微观世界风格。", getImageResId("placeholder_micro_world")),
                PlaceholderItem("多镜头组合", "#00000000", "船在风暴中穿行，闪电不断的划破夜空。切换成中景，一个船长站在甲板上，拿着复古的望远镜看向远方。镜头缓缓前推，他收起望远镜，表情坚毅的看向远方。", getImageResId("placeholder_multi_shot_combo"))
            )
        }
    }
    
    /**
     * 获取图片资源ID
     */
    private fun getImageResId(resourceName: String): Int {
        // getIdentifier looks the name up among mipmap resources in this package, so a renamed or
        // missing asset gives 0 instead of a compile error.
        return try {
            // 根据资源名称获取资源ID
            val resId = resources.getIdentifier(resourceName, "mipmap", packageName)
            // Zero is both the not-found result of getIdentifier and the PlaceholderItem default,
            // so a missing image and a failed lookup reach the adapter as the same value.
            if (resId == 0) {
                LogUtils.w(TAG, "图片资源未找到: $resourceName，使用默认颜色")
                0
            } else {
                resId
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取图片资源ID失败: $resourceName", e)
            0
        }
    }
    
    /**
     * A tap replaces whatever the user typed with the preset prompt, clears the hint, moves the
     * cursor to the end, focuses the box and scrolls to it.
     */
    private fun handlePlaceholderClick(placeholder: PlaceholderItem) {
        LogUtils.d(TAG, "点击占位图: ${placeholder.name}")
        
        // 将占位图内容填充到输入框
        selectedPlaceholder = placeholder.content
        // setText overwrites the whole field, so any earlier edits are lost; the user can keep
        // editing afterwards.
        binding.etInput.setText(placeholder.content)
        
        // 清除提示文字
        binding.etInput.hint = ""
        
        // 设置光标到文本末尾
        binding.etInput.setSelection(placeholder.content.length)
        
        // 将焦点设置到输入框
        binding.etInput.requestFocus()
        
        // 滚动到输入框位置
        binding.scrollView.post {
            // 滚动到输入框的位置
            val scrollY = binding.etInput.top
            // Runs inside post so the layout pass has finished and etInput.top is current; top is
            // measured from the input's parent, so the scroll lands on that offset.
            binding.scrollView.smoothScrollTo(0, scrollY)
        }
    }
    
    /**
     * Text mode hides both the add area and the preview while keeping their space; image mode
     * shows the add area and keeps the preview GONE until loadImagePreview reveals it.
     */
    private fun setupAddImageArea() {
        // 根据模式设置添加图片区域的可见性
        if (!isImageToVideo) {
            // 文字转视频模式：使用 INVISIBLE 让布局保持占位但不可见
            binding.imgPreview.visibility = View.INVISIBLE
            // INVISIBLE views take no touches, so the add-area click listener cannot fire in text
            // mode.
            binding.llAddImageArea.visibility = View.INVISIBLE
        } else {
            // 图片转视频模式：显示添加图片区域
            binding.llAddImageArea.visibility = View.VISIBLE
            // loadImagePreview later sets this to VISIBLE once a photo is chosen.
            binding.imgPreview.visibility = View.GONE
        }
    }
    
    /**
     * The button label is set in code, not in the layout.
     */
    private fun setupGenerateButton() {
        binding.btnGenerate.text = "生成"
    }
    
    /**
     * Builds an android.resource URI from the resource id, loops the clip with crop-to-fill
     * scaling once it is prepared, and absorbs playback errors by logging them.
     */
    private fun setupPreviewVideo() {
        // 设置预览视频
        try {
            // 两种模式当前使用同一个预览资源
            val videoResId = if (isImageToVideo) {
                // Playback starts only from the prepared listener below, because the MediaPlayer
                // cannot start before it is prepared.
                com.zalberio.nfghddfg.R.drawable.placeholder_vest_mxj
            } else {
                com.zalberio.nfghddfg.R.drawable.placeholder_vest_mxj
            }
            
            // 设置视频URI
            val videoUri = Uri.parse("android.resource://${packageName}/${videoResId}")
            
            LogUtils.d(TAG, "设置预览视频: ${if (isImageToVideo) "video1.mp4" else "video2.mp4"}")
            
            // 设置视频URI到VideoView
            binding.vvPreview.setVideoURI(videoUri)
            
            // 设置自动循环播放
            binding.vvPreview.setOnPreparedListener { mp ->
                // 设置循环播放
                mp.isLooping = true
                
                // 设置缩放模式为居中裁剪，填满整个视频显示区域
                mp.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                
                // 开始播放
                binding.vvPreview.start()
                
                // The listener runs each time the player is prepared, so it sets looping and
                // scaling again each time.
                LogUtils.d(TAG, "视频开始播放")
            }
            
            // 设置播放完成监听器
            binding.vvPreview.setOnCompletionListener {
                // Restarts playback when a completion event arrives, alongside the looping flag
                // set in the prepared listener.
                binding.vvPreview.start() // 显式重新开始播放
            }
            
            // 设置错误监听器
            binding.vvPreview.setOnErrorListener { _, what, extra ->
                LogUtils.e(TAG, "视频播放错误: what=$what, extra=$extra")
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                true // 返回 true 表示已处理错误
            }
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置预览视频失败", e)
        }
    }
    
    /**
     * Wires back, add-image and generate clicks through ClickUtils.
     */
    private fun setupClickListeners() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            LogUtils.d(TAG, "点击返回按钮")
            finish()
        }
        
        // 添加图片区域
        ClickUtils.setOnClickListener(binding.llAddImageArea) {
            LogUtils.d(TAG, "点击添加图片区域")
            // The mode check guards against the add area being reached in text mode.
            if (isImageToVideo) {
                // 图片转视频模式：显示选择对话框
                showPhotoSelectionDialog()
            }
            // 文字转视频模式：不执行任何操作
        }
        
        // 生成按钮
        ClickUtils.setOnClickListener(binding.btnGenerate) {
            // All validation happens downstream in handleGenerateClick and the methods it calls.
            LogUtils.d(TAG, "点击生成按钮")
            handleGenerateClick()
        }
    }
    
    private fun handleGenerateClick() {
        // Trimming makes a whitespace-only prompt count as empty, so it never reaches the server.
        val inputText = binding.etInput.text.toString().trim()
        
        if (inputText.isEmpty()) {
            ToastUtil.show(this, "请输入文字内容")
            return
        }
        
        // 1. 先检测敏感词
        checkSensitiveWordAndGenerate(inputText)
    }
    
    /**
     * 检测敏感词并生成视频
     */
    private fun checkSensitiveWordAndGenerate(inputText: String) {
        // Asynchronous: generation continues only from onSuccess, and an error stops the chain
        // after a toast.
        LogUtils.d(TAG, "开始敏感词检测，文本: $inputText")
        
        // 调用敏感词检测接口
        publicRepository.checkSensitiveWord(inputText, object : BaseRepository.OnResponseListener<Boolean> {
            // The Boolean payload is not inspected, so any success callback, including a null
            // payload, moves on to generation.
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "敏感词检测通过，继续生成流程")
                // 敏感词检测通过，继续生成流程
                proceedWithGeneration(inputText)
            }
            
            // Each error branch ends in a toast and generation does not start, so the user must
            // press generate again after editing.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "敏感词检测失败: code=$code, errorMsg=$errorMsg")
                // 根据 code 判断处理方式
                when (code) {
                    // Code 1, or any other code whose message mentions sensitivity, gets the
                    // sensitive-word toast; for example, code 500 with the message "网络异常" shows
                    // "检测失败：网络异常".
                    1 -> {
                        // code=1: 包含敏感词，Toast提示即可
                        ToastUtil.show(this@ZAWImageToVideoActivity, "文字内容包含敏感词，${errorMsg},请修改后重试")
                    }
                    else -> {
                        // code!=1: 判断错误信息是否包含"敏感词"
                        if (errorMsg.contains("敏感词") || errorMsg.contains("敏感")) {
                            ToastUtil.show(this@ZAWImageToVideoActivity, "文字内容包含敏感词，${errorMsg},请修改后重试")
                        } else {
                            ToastUtil.show(this@ZAWImageToVideoActivity, "检测失败：$errorMsg")
                        }
                    }
                }
            }
        })
    }
    
    /**
     * 继续生成流程（敏感词检测通过后）
     */
    private fun proceedWithGeneration(inputText: String) {
        // 生成时固定使用该 moduleId
        val finalModuleId = 11732L
        
        // Image mode sends makeType 2 with the file; text mode sends makeType 3 with text only,
        // and both use the same fixed module id.
        LogUtils.d(TAG, "isImageToVideo=$isImageToVideo，使用moduleId=$finalModuleId")
        
        // In image mode the image check comes before validation, so a missing path returns early
        // and never shows the size dialog.
        if (isImageToVideo) {
            // 图片模式：使用 makeModuleWithFile，makeType = 2
            // 1. 优先检查图片
            if (selectedImagePath.isNullOrEmpty()) {
                ToastUtil.show(this, "请先选择图片")
                return
            }
            
            // 2. 验证图片大小
            validateImageBeforeGenerate(selectedImagePath!!) { isValid ->
                if (isValid) {
                    // 3. 验证通过，调用图片+文字接口（makeType = 2）
                    makeModuleWithFile(
                        moduleId = finalModuleId,
                        type = type,
                        makeType = 2,
                        text = inputText,
                        imagePath = selectedImagePath
                    )
                }
            }
        } else {
            // 文字模式：使用 makeModuleWithTextOnly，makeType = 3
            makeModuleWithText(
                moduleId = finalModuleId,
                type = type,
                makeType = 3,
                text = inputText
            )
        }
    }
    
    /**
     * 显示照片选择对话框
     */
    private fun showPhotoSelectionDialog() {
        // Option index 0 opens the camera and index 1 opens the gallery, matching the when branch
        // below.
        val options = arrayOf("拍照", "从相册选择")
        
        AlertDialog.Builder(this)
            .setTitle("选择图片")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> handleTakePhoto()
                    1 -> handlePickImage()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 处理拍照请求
     */
    fun handleTakePhoto() {
        // 1. 优先检查权限
        if (!permissionManager.hasCameraPermission(this)) {
            // After the grant the callback calls handleTakePhoto again, so the permission check
            // runs a second time before the camera opens.
            requestCameraPermission()
            return
        }
        
        // 2. 权限已授予，直接打开相机
        try {
            // 创建空白文件
            currentPhotoFile = permissionManager.createImageFile(this)
            // 打开相机
            val intent = permissionManager.openCamera(this, currentPhotoFile!!)
            // A null intent from openCamera means the camera cannot be started; currentPhotoFile
            // stays set to the new, unused file.
            if (intent != null) {
                // The result comes back in onActivityResult under REQUEST_TAKE_PHOTO, which reads
                // currentPhotoFile set just before.
                startActivityForResult(intent, XPermissionManager.REQUEST_TAKE_PHOTO)
            } else {
                ToastUtil.show(this, "无法打开相机")
            }
        } catch (e: Exception) {
            // The exception message is shown to the user as well as logged.
            LogUtils.e(TAG, "拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 处理从相册选择图片
     */
    fun handlePickImage() {
        // 1. 优先检查权限
        if (!permissionManager.hasStoragePermission(this)) {
            // Same re-entry pattern as the camera path: a grant calls handlePickImage again.
            requestStoragePermission()
            return
        }
        
        // 2. 权限已授予，直接打开相册
        try {
            // The gallery result arrives under REQUEST_PICK_IMAGE with the chosen URI in
            // data.data.
            val intent = permissionManager.openGallery(this)
            startActivityForResult(intent, XPermissionManager.REQUEST_PICK_IMAGE)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败")
        }
    }
    
    /**
     * 申请相机权限
     */
    private fun requestCameraPermission() {
        // Only a full grant retries the action; a partial grant (allGranted false) does nothing.
        permissionManager.requestCameraPermission(this, object : OnPermissionCallback {
            override fun onGranted(
                permissions: MutableList<String>,
                allGranted: Boolean
            ) {
                if (allGranted) {
                    // 权限授予后直接执行拍照逻辑
                    handleTakePhoto()
                }
            }
            
            // Denial shows the same toast whether or not doNotAskAgain is set.
            override fun onDenied(
                permissions: MutableList<String>,
                doNotAskAgain: Boolean
            ) {
                ToastUtil.show(this@ZAWImageToVideoActivity, "需要相机权限才能拍照")
            }
        })
    }
    
    /**
     * 申请存储权限
     */
    private fun requestStoragePermission() {
        // Mirrors requestCameraPermission, but a grant retries handlePickImage.
        permissionManager.requestStoragePermission(this, object : OnPermissionCallback {
            override fun onGranted(
                permissions: MutableList<String>,
                allGranted: Boolean
            ) {
                if (allGranted) {
                    // 权限授予后直接执行选择图片逻辑
                    handlePickImage()
                }
            }
            
            override fun onDenied(
                permissions: MutableList<String>,
                doNotAskAgain: Boolean
            ) {
                // No retry after a denial; the user must tap the add area again.
                ToastUtil.show(this@ZAWImageToVideoActivity, "需要相册权限才能选择图片")
            }
        })
    }
    
    /**
     * Resumes the preview when it is not already playing; VideoView defers a start requested
     * before preparation until the clip is prepared.
     */
    override fun onResume() {
        super.onResume()
        // 恢复视频播放
        try {
            if (!binding.vvPreview.isPlaying) {
                binding.vvPreview.start()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复视频播放失败", e)
        }
    }
    
    /**
     * Pauses the preview while the screen is in the background; onResume restarts it.
     */
    override fun onPause() {
        super.onPause()
        // 暂停视频播放
        try {
            if (binding.vvPreview.isPlaying) {
                binding.vvPreview.pause()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "暂停视频播放失败", e)
        }
    }
    
    /**
     * stopPlayback releases the MediaPlayer behind the VideoView when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放视频资源
        try {
            binding.vvPreview.stopPlayback()
        } catch (e: Exception) {
            LogUtils.e(TAG, "释放视频资源失败", e)
        }
    }
    
    /**
     * 处理Activity结果
     * - 2001: 相机拍照结果
     * - 2002: 相册选择图片结果
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results return early and keep the previous selection.
        super.onActivityResult(requestCode, resultCode, data)
        
        if (resultCode != RESULT_OK) {
            return
        }
        
        when (requestCode) {
            // Only an existing file replaces the selection, so the path that is uploaded always
            // points at a file.
            XPermissionManager.REQUEST_TAKE_PHOTO -> {
                // 拍照结果
                currentPhotoFile?.let { photoFile ->
                    if (photoFile.exists()) {
                        selectedImageUri = Uri.fromFile(photoFile)
                        // 直接使用文件路径，不对图片进行压缩
                        selectedImagePath = photoFile.absolutePath
                        LogUtils.d(TAG, "拍照成功，图片路径: $selectedImagePath")
                        // 预览图片
                        loadImagePreview(selectedImageUri!!)
                    }
                }
            }
            // The gallery returns a content URI; getImagePath turns it into the path that
            // generation validates and uploads.
            XPermissionManager.REQUEST_PICK_IMAGE -> {
                // 相册选择图片结果
                data?.data?.let { uri ->
                    selectedImageUri = uri
                    // 使用 XPermissionManager 的 getImagePath 方法获取文件路径
                    selectedImagePath = permissionManager.getImagePath(this, uri)
                    // The preview uses the URI directly, independent of whether a path was
                    // resolved.
                    LogUtils.d(TAG, "选择图片成功，图片路径: $selectedImagePath")
                    // 预览图片
                    loadImagePreview(uri)
                }
            }
        }
    }
    
    /**
     * 加载图片预览
     */
    private fun loadImagePreview(imageUri: Uri) {
        // Makes the preview visible, overriding the GONE state from setupAddImageArea; a failure
        // is logged and shown as a toast.
        try {
            LogUtils.d(TAG, "加载图片预览: $imageUri")
            binding.imgPreview.setImageURI(imageUri)
            binding.imgPreview.visibility = View.VISIBLE
            LogUtils.d(TAG, "图片预览显示成功")
        } catch (e: Exception) {
            LogUtils.e(TAG, "加载图片预览失败: ${e.message}", e)
            ToastUtil.show(this, "图片加载失败")
        }
    }
    
    /**
     * 验证图片大小（生成前调用）
     * @param imagePath 图片路径
     * @param onValidationComplete 验证完成回调
     */
    private fun validateImageBeforeGenerate(imagePath: String, onValidationComplete: (Boolean) -> Unit) {
        // Validation runs synchronously on the calling thread; a pass calls the callback with true
        // at once.
        LogUtils.d(TAG, "开始验证图片大小: $imagePath")
        
        // The result exposes isValid and a message, and the message is logged in both cases.
        val validationResult = SimpleImageValidator.validateImageFile(this, imagePath)
        
        if (validationResult.isValid) {
            LogUtils.d(TAG, "图片验证通过: ${validationResult.message}")
            onValidationComplete(true)
        } else {
            // A failure calls the callback with false only after the user closes the dialog, so an
            // upload never starts from this path.
            LogUtils.w(TAG, "图片验证失败: ${validationResult.message}")
            
            // 显示错误弹框
            showImageValidationErrorDialog(validationResult.message) {
                onValidationComplete(false)
            }
        }
    }
    
    /**
     * 显示图片验证错误弹框
     * @param errorMessage 错误信息
     * @param onDismiss 弹框关闭回调
     */
    private fun showImageValidationErrorDialog(errorMessage: String?, onDismiss: () -> Unit) {
        // The dialog type and body text are fixed; errorMessage does not change what is shown.
        val errorDialog = ErrorDialog(
            this, 
            ErrorDialog.ErrorType.IMAGE_TOO_SMALL, 
            "请选择一张清晰的照片后重试，图片最小边长需要超过300像素"
        )
        
        errorDialog.setOnErrorDialogClickListener(object : ErrorDialog.OnErrorDialogClickListener {
            // Closing just ends this attempt; the selection stays, so pressing generate again runs
            // validation on the same image.
            override fun onCloseClick() {
                errorDialog.dismiss()
                onDismiss()
            }
            
            // Reopens the gallery and then reports false, so the current attempt ends and the user
            // must press generate again after picking a new image.
            override fun onMainActionClick() {
                // 主要操作：重新选择照片（从相册选择）
                errorDialog.dismiss()
                handlePickImage()
                onDismiss()
            }
            
            // Same as the main action, but the camera flow is restarted instead.
            override fun onSecondaryActionClick() {
                // 次要操作：重新拍照（打开相机）
                errorDialog.dismiss()
                handleTakePhoto()
                onDismiss()
            }
        })
        
        // Shows the dialog; the callback passed to this method runs only from one of its three
        // buttons.
        errorDialog.show()
    }
    
    /**
     * 使用 newMakeModuleWithFile 接口进行图片+文字制作
     */
    private fun makeModuleWithFile(
        moduleId: Long,
        type: Int,
        makeType: Int,
        text: String,
        imagePath: String?
    ) {
        LogUtils.d(TAG, "开始制作模板（文件方式）")
        LogUtils.d(TAG, "参数: moduleId=$moduleId, type=$type, makeType=$makeType, text=$text, imagePath=$imagePath")
        
        // The loading dialog is dismissed in both callbacks, so every path out of the request
        // clears it.
        LoadingDialogUtils.show(this, "正在生成，请稍候...")
        publicRepository.newMakeModuleWithFile(
            moduleId,
            type,
            makeType,
            text,
            imagePath,
            object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d(TAG, "制作成功: $data")
                    handleMakeModuleResponse(data)
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e(TAG, "制作失败: code=$code, msg=$errorMsg")
                    // HTTP-like code 404 maps to the busy message; any other code shows the server
                    // message after a prefix.
                    val message = if (code == 404) {
                        "该模版繁忙，稍后重试"
                    } else {
                        "生成失败: $errorMsg"
                    }
                    ToastUtil.show(this@ZAWImageToVideoActivity, message)
                }
            }
        )
    }
    
    /**
     * 使用 newMakeModuleWithTextOnly 接口进行纯文字制作
     */
    private fun makeModuleWithText(
        moduleId: Long,
        type: Int,
        makeType: Int,
        text: String
    ) {
        // Same flow as makeModuleWithFile without an image path, and with the same 404 handling.
        LogUtils.d(TAG, "开始制作模板（文字方式，Multipart）")
        LogUtils.d(TAG, "参数: moduleId=$moduleId, type=$type, makeType=$makeType, text=$text")
        
        LoadingDialogUtils.show(this, "正在生成，请稍候...")
        publicRepository.newMakeModuleWithTextOnly(
            moduleId,
            type,
            makeType,
            text,
            object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                // Success continues to handleMakeModuleResponse, which picks the next screen.
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d(TAG, "制作成功: $data")
                    handleMakeModuleResponse(data)
                }
                
                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e(TAG, "制作失败: code=$code, msg=$errorMsg")
                    val message = if (code == 404) {
                        "该模版繁忙，稍后重试"
                    } else {
                        "生成失败: $errorMsg"
                    }
                    ToastUtil.show(this@ZAWImageToVideoActivity, message)
                }
            }
        )
    }
    
    /**
     * 处理制作模板响应
     * 
     * 跳转逻辑：
     * - result 非空且 resultList 非空：制作成功，跳转到结果界面 MFCCreationResultActivity
     * - result 非空且 resultList 为空：请求已提交，跳转到制作中界面
     * - result 为空：提示失败
     */
    private fun handleMakeModuleResponse(response: SzkjMakeModuleRespAPPVO?) {
        // A null payload counts as failure even though the request succeeded.
        if (response == null) {
            ToastUtil.show(this, "生成失败：服务器返回数据为空")
            return
        }
        
        val requestId = response.result
        val resultList = response.resultList
        
        LogUtils.d(TAG, "制作结果: result=$requestId, resultList=$resultList")
        
        // 根据 result 和 resultList 进行跳转判断
        when {
            // For example, result "r1" with list ["u1"] opens the result screen; result "r1" with
            // an empty or null list opens the progress screen; an empty result shows the failure
            // toast whatever the list holds.
            requestId != null && requestId.isNotEmpty() -> {
                // 有 requestId，检查 resultList
                if (resultList != null && !resultList.isNullOrEmpty()) {
                    // requestId 和 resultList 都有值，制作成功，跳转到结果预览界面
                    LogUtils.d(TAG, "制作成功，结果: $requestId, 结果列表: $resultList")
                    navigateToCreationResult(response)
                } else {
                    // 只有 requestId，resultList 为空，请求已提交，跳转到制作中界面查询
                    LogUtils.d(TAG, "制作请求已提交，requestId: $requestId，跳转到制作中界面")
                    navigateToCreationProgress(requestId, response)
                }
            }
            else -> {
                // result 为空，制作失败
                LogUtils.d(TAG, "result为空，制作失败")
                ToastUtil.show(this, "生成失败，请重试")
            }
        }
    }
    
    /**
     * 跳转到制作中界面
     * 当只有 requestId，需要查询制作结果时调用
     * 
     * 跳转逻辑：
     * 1. 根据 PayPopManager.getViewType() 判断是否为审核模式（viewType == 0 为审核模式）
     * 2. 审核模式使用 MFCCreationProgressVestActivity，非审核模式使用 MFCCreationProgressActivity
     */
    private fun navigateToCreationProgress(requestId: String, response: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "跳转到制作中界面")
        LogUtils.d(TAG, "requestId: $requestId")
        LogUtils.d(TAG, "moduleId: $moduleId")
        
        // 判断是否为审核模式（viewType == 0 为审核模式）
        val payPopManager = PayPopManager.getInstance()
        // viewType 0 selects MFCCreationProgressVestActivity and any other value selects
        // MFCCreationProgressActivity; both get the same extras.
        val viewType = payPopManager.getViewType()
        val isAuditMode = viewType == 0
        LogUtils.d(TAG, "viewType: $viewType, isAuditMode: $isAuditMode")
        
        // Both branches then start the chosen screen and finish this one, so back navigation skips
        // this form.
        val intent: Intent
        if (isAuditMode) {
            // 审核模式：使用 MFCCreationProgressVestActivity
            LogUtils.d(TAG, "审核模式，使用 CreationProgressVestActivity")
            // Extra keys are plain strings that must match what the target reads; local_image_path
            // is empty in text mode because no image path is set there.
            intent = Intent(this, MFCCreationProgressVestActivity::class.java)
            
            // 传递必要参数
            intent.putExtra("template_id", moduleId.toString())  // string模板ID
            intent.putExtra("template_title", if (isImageToVideo) "图片转视频" else "文字转视频")
            intent.putExtra("template_type", TYPE_VIDEO)  // 视频类型
            intent.putExtra("processing_image_url", "")  // 处理后的图片URL
            intent.putExtra("local_image_path", selectedImagePath ?: "")  // 本地图片路径
            intent.putExtra("is_using_face_library", false)  // 是否使用素材库
            intent.putExtra("face_num", 0L)  // 人脸数量
            intent.putExtra("make_time", 30L)  // 制作时长（秒）
            intent.putExtra("template_cover_url", "")  // 模板封面图URL（string）
            intent.putExtra("resultcover_time", 0L)  // 结果封面图对应的时间（秒）
            intent.putExtra("template_points", 0L)  // 模板积分消耗（long）
            intent.putExtra("is_free_template", true)  // 是否免费模板
            
            // 必需的 requestId
            intent.putExtra("make_request_id", requestId)
        } else {
            // 非审核模式：使用 MFCCreationProgressActivity
            LogUtils.d(TAG, "非审核模式，使用 CreationProgressActivity")
            intent = Intent(this, MFCCreationProgressActivity::class.java)
            
            // 传递必要参数
            intent.putExtra("template_id", moduleId.toString())  // string模板ID
            intent.putExtra("template_title", if (isImageToVideo) "图片转视频" else "文字转视频")
            intent.putExtra("template_type", TYPE_VIDEO)  // 视频类型
            intent.putExtra("processing_image_url", "")  // 处理后的图片URL
            intent.putExtra("local_image_path", selectedImagePath ?: "")  // 本地图片路径
            intent.putExtra("is_using_face_library", false)  // 是否使用素材库
            intent.putExtra("face_num", 0L)  // 人脸数量
            intent.putExtra("make_time", 30L)  // 制作时长（秒）
            intent.putExtra("template_cover_url", "")  // 模板封面图URL（string）
            intent.putExtra("resultcover_time", 0L)  // 结果封面图对应的时间（秒）
            intent.putExtra("template_points", 0L)  // 模板积分消耗（long）
            intent.putExtra("is_free_template", true)  // 是否免费模板
            
            // 必需的 requestId
            intent.putExtra("make_request_id", requestId)
        }
        
        // 跳转到制作中界面
        startActivity(intent)
        
        // 关闭当前界面
        finish()
    }
    
    /**
     * 跳转到制作结果界面（MFCCreationResultActivity）
     * 当 result 和 resultList 都有值时调用
     */
    private fun navigateToCreationResult(response: SzkjMakeModuleRespAPPVO) {
        // Builds the URL list as the request id followed by the result list; for example, result
        // "r1" with ["u1","u2"] gives ["r1","u1","u2"].
        LogUtils.d(TAG, "制作成功，跳转到结果页面")
        
        val requestId = response.result ?: ""
        val resultImages = response.resultList ?: emptyList()
        
        // 处理 URL：将 requestId 和 resultList 合并
        val processedUrls = mutableListOf<String>()
        // An empty id is skipped, so the list then holds only the result entries.
        if (requestId.isNotEmpty()) {
            processedUrls.add(requestId)
        }
        processedUrls.addAll(resultImages)
        
        val intent = Intent(this, MFCCreationResultActivity::class.java)
        intent.putExtra("result_type", MFCCreationResultActivity.RESULT_TYPE_VIDEO) // 视频类型
        intent.putExtra("result_id", requestId)
        intent.putExtra("result_title", if (isImageToVideo) "图片转视频" else "文字转视频")
        // putStringArrayListExtra needs an ArrayList, so the mutable list is copied into one.
        intent.putStringArrayListExtra("result_images", ArrayList(processedUrls))
        intent.putExtra("EXTRA_RESULTCOVER_TIME", 0L) // 默认 0 秒
        intent.putExtra("is_points_created", false)
        intent.putExtra("is_free_created", false)
        intent.putExtra("is_free_template", true)
        
        // finish removes this screen, so going back from the result screen skips the form.
        startActivity(intent)
        finish()
    }
}
