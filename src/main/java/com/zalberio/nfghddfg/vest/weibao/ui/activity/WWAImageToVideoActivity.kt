/*
 * Runs a screen where the user describes a video in a text box and submits it for generation, in
 * image-to-video or text-to-video mode chosen by an Intent flag; in image mode a photo from the
 * camera or gallery is also needed. initView reads the extras, then builds the title, the prompt
 * box, a row of preset prompts, the image area and a looping preview clip. Tapping a preset copies
 * its text into the prompt box. Generate runs a chain: a non-empty check, a remote sensitive-word
 * check, a local size check of the chosen image in image mode, then an upload through
 * PublicRepository. The response opens either the progress screen with a request id or the result
 * screen with media, and this activity finishes after either. selectedImagePath, filled in from
 * camera or gallery results, is the state that generation and navigation share.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.databinding.ActivityImageToVideoWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.PlaceholderImageAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.utils.SimpleImageValidator
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.XPermissionManager
import java.io.File

/**
 * 图片/文字转视频页面
 * 
 * 视图绑定版本：使用 ViewBinding 简化视图操作
 */
class WWAImageToVideoActivity : BaseActivity<ActivityImageToVideoWeibaoBinding>() {

    /**
     * The extra keys are public so callers can build the launching Intent; the two request codes
     * stay private and only tell camera results from gallery results in onActivityResult.
     */
    companion object {
        /**
         * Intent 参数：是否是图片转视频
         */
        const val EXTRA_IS_IMAGE_TO_VIDEO = "extra_is_image_to_video"

        /**
         * Intent 参数：模块ID
         */
        const val EXTRA_MODULE_ID = "extra_module_id"

        /**
         * Intent 参数：类型
         */
        const val EXTRA_TYPE = "extra_type"

        /**
         * Sent with the camera Intent; when it comes back in onActivityResult, the photo is read
         * from currentPhotoFile rather than from the returned Intent.
         */
        private const val REQUEST_TAKE_PHOTO = 2001
        /**
         * Sent with the gallery Intent; the picked image arrives as the data Uri of the returned
         * Intent.
         */
        private const val REQUEST_PICK_IMAGE = 2002
    }

    private var TAG = "ImageToVideoActivity"

    /**
     * Overwritten from EXTRA_IS_IMAGE_TO_VIDEO in initView; it picks the title, the preset list,
     * whether the image area shows, the preview clip, which request is made and the title passed
     * to the next screen.
     */
    private var isImageToVideo: Boolean = true
    /**
     * Holds the extra or, when that is 0, the fallback set in initView; it is sent as template_id
     * to the progress screen, while the requests themselves use a fixed id.
     */
    private var moduleId: Long = 0
    /**
     * Passed unchanged as the type argument of both make requests; it stays 1 when the extra is
     * absent.
     */
    private var type: Int = 1
    
    // 权限管理器
    private val permissionManager = XPermissionManager.getInstance()
    
    // 仓库
    private val publicRepository = PublicRepository()
    
    // 当前拍照的文件
    private var currentPhotoFile: File? = null
    
    // 选中的图片URI
    private var selectedImageUri: Uri? = null

    // 占位图适配器
    private lateinit var placeholderAdapter: PlaceholderImageAdapter
    
    // 当前选中的占位文本
    private var selectedPlaceholder: String? = null
    
    // 选择的图片路径
    private var selectedImagePath: String? = null
    


    /**
     * 占位图数据类
     * @param name 占位图名称
     * @param color 占位图颜色
     * @param content 占位图内容
     * @param imageResId 占位图资源ID（0表示使用颜色背景）
     */
    data class PlaceholderItem(
        val name: String,
        val color: String,
        val content: String,
        val imageResId: Int = 0
    )
    
    // 加载ViewBinding
    override fun getViewBinding(inflater: LayoutInflater): ActivityImageToVideoWeibaoBinding {
        /**
         * Inflates the layout whose views are reached through binding everywhere in this class.
         */
        return ActivityImageToVideoWeibaoBinding.inflate(inflater)
    }

    /**
     * Launch extras are read into fields first, because every setup step below branches on
     * isImageToVideo.
     */
    override fun initView() {
        LogUtils.d(TAG, "初始化图片/文字转视频界面")

        // 获取参数
        isImageToVideo = intent.getBooleanExtra(EXTRA_IS_IMAGE_TO_VIDEO, true)
        // Missing extras fall back to image mode, module id 0 and type 1.
        moduleId = intent.getLongExtra(EXTRA_MODULE_ID, 0)
        type = intent.getIntExtra(EXTRA_TYPE, 1)

        // moduleId 为 0 时使用默认值 11732
        val effectiveModuleId = if (moduleId != 0L) moduleId else 11732L
        // Example: an Intent without EXTRA_MODULE_ID gives 0, so moduleId becomes 11732; an Intent
        // carrying 500 keeps 500.
        moduleId = effectiveModuleId

        LogUtils.d(TAG, "参数: isImageToVideo=$isImageToVideo, moduleId=$effectiveModuleId, type=$type")

        // All setup steps share one try block, so an exception in one step skips every later step
        // and is only logged, leaving the screen partly built.
        try {
            // 1. 设置标题
            setupTitle()

            // 2. 设置输入框（在占位图之前）
            setupInputField()

            // 3. 设置占位图列表
            setupPlaceholderRecyclerView()

            // 4. 设置添加图片区域
            setupAddImageArea()

            // 5. 设置生成按钮
            setupGenerateButton()

            // 6. 设置预览视频
            setupPreviewVideo()

            // 7. 设置点击监听
            setupClickListeners()

            LogUtils.d(TAG, "界面初始化完成")
        } catch (e: Exception) {
            LogUtils.e(TAG, "初始化界面失败", e)
        }
    }

    /**
     * 设置标题
     */
    private fun setupTitle() {
        // The same mode test also picks the item title sent to the progress and result screens.
        val titleText = if (isImageToVideo) "图片 → 视频" else "文字 → 视频"
        binding.tvTitle.text = titleText
    }

    /**
     * 设置输入框
     */
    private fun setupInputField() {
        binding.etInput.hint = "输入你想生成的画面"

        // 设置输入框可以多行，支持自动换行
        binding.etInput.setSingleLine(false)
        // With single-line mode cleared and no line cap, long preset prompts wrap and make the box
        // taller instead of scrolling sideways.
        binding.etInput.maxLines = Int.MAX_VALUE
        binding.etInput.isVerticalScrollBarEnabled = true

        // 监听焦点变化，恢复 hint
        binding.etInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && binding.etInput.text.toString().isEmpty()) {
                // Puts the hint back when focus leaves an empty box, because picking a preset
                // clears the hint.
                binding.etInput.hint = "输入你想生成的画面"
            }
        }
    }

    /**
     * 设置占位图 RecyclerView
     */
    private fun setupPlaceholderRecyclerView() {
        // 设置水平滚动
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Presets scroll horizontally; each item's click reaches handlePlaceholderClick through
        // the lambda given to the adapter.
        binding.rvPlaceholders.layoutManager = layoutManager

        // 创建占位图数据
        val placeholders = createPlaceholderList()

        // 创建并设置适配器
        placeholderAdapter = PlaceholderImageAdapter(placeholders) { placeholder ->
            handlePlaceholderClick(placeholder)
        }
        binding.rvPlaceholders.adapter = placeholderAdapter
    }

    /**
     * 创建占位图列表
     */
    private fun createPlaceholderList(): List<PlaceholderItem> {
        // Image mode gets seven camera-motion prompts and text mode six scene prompts. Every item
        // has a transparent color and looks up its picture by name, so a missing mipmap gives
        // imageResId 0, which the class's own doc treats as using the color background.
        return if (isImageToVideo) {
            // 图片转视频占位图
            listOf(
                PlaceholderItem(
                    name = "旋转机位",
                    color = "#00000000",
                    content = "镜头以360度围绕主体旋转一整圈，速度为2倍",
                    imageResId = getImageResId("placeholder_rotate_camera")
                ),
                PlaceholderItem(
                    name = "带走带走",
                    color = "#00000000",
                    content = "从原始画面外走进两个身穿黑色西服戴着墨镜的男人，从两侧强制押解原始画面其中一个人一起走出画面。留下原始画面中的剩余人物在原地。务必保持原始画面人物外貌衣着不变。一镜到底",
                    imageResId = getImageResId("placeholder_take_away")
                ),
                PlaceholderItem(
                    name = "坐上机车",
                    color = "#00000000",
                    content = "人物站起身戴上摩托车安全帽，骑上一辆帅气摩托车，启动摩托车驾驶离去。一镜到底。",
                    imageResId = getImageResId("placeholder_ride_motorcycle")
                ),
                PlaceholderItem(
                    name = "坐上跑车",
                    color = "#00000000",
                    content = "人物走出画面，打开一辆法拉利超级跑车的车门，坐进车里然后开车离去。一镜到底。",
                    imageResId = getImageResId("placeholder_ride_sports_car")
                ),
                PlaceholderItem(
                    name = "来财",
                    color = "#00000000",
                    content = "自始至终持续不断从天上掉落无数钱。人物先是非常惊讶地呆住，然后欢喜地伸手接住钱，接到双手都捧满钱，再一把把钱抛起，表情非常开心，笑的非常夸张",
                    imageResId = getImageResId("placeholder_money_rain")
                ),
                PlaceholderItem(
                    name = "秒变爆炸头",
                    color = "#00000000",
                    content = "画面中的人物露出微笑，头发变成超级浓密的非洲爆炸头，同时人物的表情变成惊吓，瞪大眼睛长大嘴巴，双手抬起来抱头。",
                    imageResId = getImageResId("placeholder_instant_afro")
                ),
                PlaceholderItem(
                    name = "秒变光头",
                    color = "#00000000",
                    content = "画面中的人物头发快速掉落变成光头，同时人物的表情变成惊吓，瞪大眼睛长大嘴巴，双手抬起来抱头。",
                    imageResId = getImageResId("placeholder_instant_bald")
                )
            )
        } else {
            // 文字转视频占位图
            listOf(
                PlaceholderItem(
                    name = "女孩与小狗",
                    color = "#00000000",
                    content = "一个小女孩在客厅地毯上和她的小狗玩耍。镜头从地面与小狗视平线的角度开始，小狗欢快地跑向女孩，镜头平稳地跟随小狗，并在接近女孩时向上摇摄，展现女孩温柔的笑容；女孩和小狗嬉戏时，镜头围绕他们做一个缓慢的近距离360度旋转，最后在女孩抱起小狗时，镜头从下往上逐渐拉近，定格在他们亲密的脸庞。充满温馨和爱意，画面柔和。",
                    imageResId = getImageResId("placeholder_girl_with_dog")
                ),
                PlaceholderItem(
                    name = "线稿画风",
                    color = "#00000000",
                    content = "黑白线稿风格，一个黑白线稿女孩向右行走，背景是线稿森林。",
                    imageResId = getImageResId("placeholder_line_art_style")
                ),
                PlaceholderItem(
                    name = "美颜滤镜",
                    color = "#00000000",
                    content = "美颜滤镜，磨皮感，一个女孩在自拍，她对着镜头比耶。",
                    imageResId = getImageResId("placeholder_beauty_filter")
                ),
                PlaceholderItem(
                    name = "电影场景",
                    color = "#00000000",
                    content = "油画般的电影场景，在英国乡村，一个金发的穿着针织毛衣的女人和一个英俊的男人深情对视",
                    imageResId = getImageResId("placeholder_movie_scene")
                ),
                PlaceholderItem(
                    name = "微观世界",
                    color = "#00000000",
                    content = "花园的叶子上，住着一群小精灵。镜头右摇，主角从家里走出，主角身着花瓣斗篷、手持草叶魔杖，魔杖顶端嵌着一个发光的金色宝石，微观世界风格。",
                    imageResId = getImageResId("placeholder_micro_world")
                ),
                PlaceholderItem(
                    name = "多镜头组合",
                    color = "#00000000",
                    content = "船在风暴中穿行，闪电不断的划破夜空。切换成中景，一个船长站在甲板上，拿着复古的望远镜看向远方。镜头缓缓前推，他收起望远镜，表情坚毅的看向远方。",
                    imageResId = getImageResId("placeholder_multi_shot_combo")
                )
            )
        }
    }

    /**
     * 获取图片资源ID
     * 如果资源不存在，返回0表示使用颜色背景
     */
    private fun getImageResId(resourceName: String): Int {
        // Looks the name up as a string among this package's mipmap resources. getIdentifier
        // returns 0 when nothing matches; that case and any exception both end as 0, so building
        // the list never stops on a missing picture.
        return try {
            val resId = resources.getIdentifier(
                resourceName,
                "mipmap", // 使用 mipmap 目录
                packageName
            )
            if (resId == 0) {
                LogUtils.w(TAG, "图片资源未找到: $resourceName，使用默认颜色")
                0 // 资源不存在，返回0使用颜色背景
            } else {
                resId
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取图片资源ID失败: $resourceName", e)
            0 // 出错时返回0，使用颜色背景
        }
    }

    /**
     * 处理占位图点击
     */
    private fun handlePlaceholderClick(placeholder: PlaceholderItem) {
        // Puts the preset text in the box, clears the hint, moves the cursor after the last
        // character and focuses the box so the user can edit at once. Whatever the box holds when
        // Generate is tapped is what gets sent, edited or not.
        LogUtils.d(TAG, "点击占位图: ${placeholder.name}")

        // 保存选中的占位文本
        selectedPlaceholder = placeholder.content

        // 将占位文本填入输入框
        binding.etInput.setText(placeholder.content)
        binding.etInput.hint = ""

        // 将光标移到末尾
        binding.etInput.setSelection(placeholder.content.length)

        // 让输入框获得焦点
        binding.etInput.requestFocus()

        // 滚动到输入区域
        binding.scrollView.post {
            // Posted so the scroll runs after the new text has been laid out; it scrolls
            // vertically to the box's top offset within its parent.
            binding.scrollView.smoothScrollTo(0, binding.etInput.top)
        }
    }

    /**
     * 设置添加图片区域
     */
    private fun setupAddImageArea() {
        // 根据是否是图片转视频决定是否显示添加图片区域
        if (!isImageToVideo) {
            // 文字转视频，隐藏图片区域
            binding.imgPreview.visibility = android.view.View.INVISIBLE
            // Text mode uses INVISIBLE, so both views keep their space in the layout. Image mode
            // shows the tap target and keeps the preview GONE until loadImagePreview makes it
            // visible.
            binding.llAddImageArea.visibility = android.view.View.INVISIBLE
        } else {
            // 图片转视频，显示添加图片区域
            binding.llAddImageArea.visibility = android.view.View.VISIBLE
            binding.imgPreview.visibility = android.view.View.GONE
        }
    }

    /**
     * 设置生成按钮
     */
    private fun setupGenerateButton() {
        binding.btnGenerate.text = "生成"
    }

    /**
     * 设置预览视频
     */
    private fun setupPreviewVideo() {
        // Plays a bundled raw clip, chosen by mode, through an android.resource Uri; setup errors
        // are only logged and leave the preview blank.
        try {
            // 预览视频资源
            val videoUri = Uri.parse("android.resource://${packageName}/raw/${if (isImageToVideo) "video1" else "video2"}")
            
            LogUtils.d(TAG, "设置预览视频: ${if (isImageToVideo) "video1.mp4" else "video2.mp4"}")
            
            binding.vvPreview.setVideoURI(videoUri)
            // Once the player is prepared it loops, scales to fill the view with cropping, and
            // then starts; playback is not started before this point.
            binding.vvPreview.setOnPreparedListener { mediaPlayer ->
                mediaPlayer.isLooping = true // 循环播放
                mediaPlayer.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                binding.vvPreview.start()
                LogUtils.d(TAG, "视频开始播放")
            }
            // Completion also restarts playback, a second loop path next to isLooping.
            binding.vvPreview.setOnCompletionListener {
                // 播放完成后重新播放（循环）
                binding.vvPreview.start()
            }
            binding.vvPreview.setOnErrorListener { mp, what, extra ->
                LogUtils.e(TAG, "视频播放错误: what=$what, extra=$extra")
                // Returning true marks the error as handled, so VideoView skips its built-in error
                // dialog.
                true
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "设置预览视频失败", e)
        }
    }

    /**
     * 设置点击监听
     */
    private fun setupClickListeners() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding.ivBack) {
            // Back only finishes the activity and sets no result.
            LogUtils.d(TAG, "点击返回按钮")
            finish()
        }
        
        // 添加图片区域
        ClickUtils.setOnClickListener(binding.llAddImageArea) {
            LogUtils.d(TAG, "点击添加图片区域")
            // Taps do nothing in text mode, where the area is also invisible.
            if (isImageToVideo) {
                // 显示选择对话框：拍照或从相册选择
                showPhotoSelectionDialog()
            }
        }

        // 生成按钮
        ClickUtils.setOnClickListener(binding.btnGenerate) {
            LogUtils.d(TAG, "点击生成按钮")
            handleGenerateClick()
        }
    }

    /**
     * 处理生成按钮点击
     */
    private fun handleGenerateClick() {
        // 获取输入框文本
        val inputText = binding.etInput.text.toString().trim()

        // 校验输入是否有值
        if (inputText.isEmpty()) {
            // Example: a box holding only spaces trims to empty, so the toast shows and no request
            // is sent.
            ToastUtil.show(this, "请输入文字内容")
            return
        }

        // 先进行敏感词检测
        checkSensitiveWordAndGenerate(inputText)
    }

    /**
     * 检测敏感词并执行生成
     */
    private fun checkSensitiveWordAndGenerate(inputText: String) {
        LogUtils.d(TAG, "开始敏感词检测，文本: $inputText")

        // The check is asynchronous and only onSuccess continues the chain. The Boolean it
        // delivers is not looked at, so any success response goes on to generation.
        publicRepository.checkSensitiveWord(inputText, object : BaseRepository.OnResponseListener<Boolean> {
            override fun onSuccess(data: Boolean) {
                // 敏感词检测通过，继续生成流程
                LogUtils.d(TAG, "敏感词检测通过，继续生成流程")
                proceedWithGeneration(inputText)
            }

            // Any error, including a failed network call, ends the chain here; no make request is
            // sent.
            override fun onError(code: Int, errorMsg: String) {
                // 敏感词检测失败或有敏感词
                LogUtils.e(TAG, "敏感词检测失败: code=$code, errorMsg=$errorMsg")

                // 如果错误码是 1 或者错误信息包含"敏感词"，说明检测到有敏感词
                if (code == 1 || errorMsg.contains("敏感词") || errorMsg.contains("敏感")) {
                    // Code 1, or a message containing 敏感, counts as a hit. Example: code 500 with
                    // message "timeout" takes the other branch and shows the generic failure text.
                    ToastUtil.show(this@WWAImageToVideoActivity, "文字内容包含敏感词，$errorMsg,请修改后重试")
                } else {
                    // 其他错误，显示错误信息
                    ToastUtil.show(this@WWAImageToVideoActivity, "检测失败：$errorMsg")
                }
            }
        })
    }

    /**
     * 执行生成流程
     */
    private fun proceedWithGeneration(inputText: String) {
        // 生成时固定使用 moduleId 11732
        val finalModuleId = 11732L
        // Requests always use 11732 here, not the moduleId field. makeType 2 marks image-to-video
        // and 3 text-to-video. In image mode the upload runs only inside the validator callback,
        // and only when it reports true.
        LogUtils.d(TAG, "isImageToVideo=$isImageToVideo，使用moduleId=$finalModuleId")
        
        // 根据 isImageToVideo 判断类型
        if (isImageToVideo) {
            // 图片转视频，校验是否有图片
            if (selectedImagePath.isNullOrEmpty()) {
                // Catches both cases: nothing picked yet, and a gallery Uri for which getImagePath
                // gave null or empty.
                ToastUtil.show(this, "请先选择图片")
                return
            }
            
            // 先验证图片尺寸，再进行生成
            validateImageBeforeGenerate(selectedImagePath!!) { isValid ->
                if (isValid) {
                    // 验证通过，继续生成
                    makeModuleWithFile(
                        moduleId = finalModuleId,
                        type = type,
                        makeType = 2, // 图片转视频
                        text = inputText,
                        imagePath = selectedImagePath
                    )
                }
                // 验证失败，showImageValidationErrorDialog 已处理，不做任何操作
            }
        } else {
            // 文字转视频，不需要图片
            makeModuleWithText(
                moduleId = finalModuleId,
                type = type,
                makeType = 3, // 文字转视频
                text = inputText
            )
        }
    }

    /**
     * 显示图片/拍照选择对话框
     */
    private fun showPhotoSelectionDialog() {
        // Order matters: index 0 is the camera and index 1 the gallery in the when below.
        val items = arrayOf("拍照", "从相册选择")
        
        AlertDialog.Builder(this)
            .setTitle("选择图片")
            .setItems(items) { dialog, which ->
                when (which) {
                    0 -> handleTakePhoto()  // 拍照
                    1 -> handlePickImage()   // 从相册选择
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 处理拍照
     */
    private fun handleTakePhoto() {
        // 检查相机权限
        if (!permissionManager.hasCameraPermission(this)) {
            // Without camera permission a request is made, and its grant callback calls this
            // method again, so the photo flow starts over once everything is granted.
            requestCameraPermission()
            return
        }
        
        try {
            // 创建临时文件
            val photoFile = permissionManager.createImageFile(this)
            // Stored before the camera opens so that onActivityResult can find the file the camera
            // writes into.
            currentPhotoFile = photoFile
            
            // 打开相机
            val intent = permissionManager.openCamera(this, photoFile)
            // A null Intent means the camera can't be launched; the user sees a toast and nothing
            // else changes.
            if (intent != null) {
                startActivityForResult(intent, REQUEST_TAKE_PHOTO)
            } else {
                ToastUtil.show(this, "无法打开相机")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "拍照失败: ${e.message}")
            ToastUtil.show(this, "拍照失败: ${e.message}")
        }
    }
    
    /**
     * 处理选择图片
     */
    private fun handlePickImage() {
        // 检查存储权限
        if (!permissionManager.hasStoragePermission(this)) {
            // Same pattern as the camera: without storage permission a request is made, and its
            // grant calls this method again.
            requestStoragePermission()
            return
        }
        
        try {
            // 打开相册
            val intent = permissionManager.openGallery(this)
            // Exceptions from building or starting the gallery Intent are caught and shown as a
            // toast.
            startActivityForResult(intent, REQUEST_PICK_IMAGE)
        } catch (e: Exception) {
            LogUtils.e(TAG, "打开相册失败: ${e.message}")
            ToastUtil.show(this, "打开相册失败")
        }
    }
    
    /**
     * 请求相机权限
     */
    private fun requestCameraPermission() {
        // A grant with allGranted false does nothing; a denial only shows a toast, whatever
        // doNotAskAgain holds.
        permissionManager.requestCameraPermission(this, object : com.hjq.permissions.OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                if (allGranted) {
                    handleTakePhoto()
                }
            }
            
            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                ToastUtil.show(this@WWAImageToVideoActivity, "需要相机权限才能拍照")
            }
        })
    }
    
    /**
     * 请求存储权限
     */
    private fun requestStoragePermission() {
        // A partial grant does nothing; a denial only shows a toast.
        permissionManager.requestStoragePermission(this, object : com.hjq.permissions.OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                if (allGranted) {
                    handlePickImage()
                }
            }
            
            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                ToastUtil.show(this@WWAImageToVideoActivity, "需要相册权限才能选择图片")
            }
        })
    }
    
    /**
     * Resumes the preview when the screen comes back; failures are only logged.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (!binding.vvPreview.isPlaying) {
                binding.vvPreview.start()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复视频播放失败", e)
        }
    }
    
    /**
     * Pauses the looping preview while the activity is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        try {
            if (binding.vvPreview.isPlaying) {
                binding.vvPreview.pause()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "暂停视频播放失败", e)
        }
    }
    
    /**
     * Releases the VideoView's player when the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            binding.vvPreview.stopPlayback()
        } catch (e: Exception) {
            LogUtils.e(TAG, "释放视频资源失败", e)
        }
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Cancelled or failed results are dropped, so any earlier selection stays in place.
        if (resultCode != RESULT_OK) return
        
        when (requestCode) {
            // Uses the file remembered by handleTakePhoto; if that is null or missing, the
            // selection is left unchanged. The path is the file's absolute path, and the preview
            // gets a file Uri.
            REQUEST_TAKE_PHOTO -> {
                // 拍照成功
                currentPhotoFile?.let { file ->
                    if (file.exists()) {
                        val uri = Uri.fromFile(file)
                        selectedImageUri = uri
                        selectedImagePath = file.absolutePath
                        LogUtils.d(TAG, "拍照成功，图片路径: $selectedImagePath")
                        loadImagePreview(uri)
                    }
                }
            }
            
            // A result without a data Uri is ignored. The path comes from getImagePath, and the
            // preview is shown from the Uri even when that path is null.
            REQUEST_PICK_IMAGE -> {
                // 选择图片成功
                data?.data?.let { uri ->
                    selectedImageUri = uri
                    selectedImagePath = permissionManager.getImagePath(this, uri)
                    LogUtils.d(TAG, "选择图片成功，图片路径: $selectedImagePath")
                    loadImagePreview(uri)
                }
            }
        }
    }
    
    /**
     * 加载图片预览
     * 使用 ImageView 的 setImageURI 方法，它可以直接处理 file:// 和 content:// URI
     */
    private fun loadImagePreview(imageUri: Uri) {
        try {
            // setImageURI accepts both file and content Uris. The preview is made visible here
            // because setupAddImageArea leaves it GONE in image mode.
            LogUtils.d(TAG, "加载图片预览: $imageUri")
            
            // 直接使用 ImageView 的 setImageURI 方法
            binding.imgPreview.setImageURI(imageUri)
            
            // 确保 ImageView 可见
            binding.imgPreview.visibility = android.view.View.VISIBLE
            
            LogUtils.d(TAG, "图片预览显示成功")
        } catch (e: Exception) {
            LogUtils.e(TAG, "加载图片预览失败: ${e.message}", e)
            ToastUtil.show(this, "图片加载失败")
        }
    }
    
    /**
     * 生成前验证图片尺寸
     * @param imagePath 图片路径
     * @param onValidationComplete 验证完成回调，参数为是否验证通过
     */
    private fun validateImageBeforeGenerate(imagePath: String, onValidationComplete: (Boolean) -> Unit) {
        LogUtils.d(TAG, "开始验证图片大小: $imagePath")

        // 使用简化图片验证器
        val validationResult = SimpleImageValidator.validateImageFile(this, imagePath)

        // validateImageFile runs on the calling thread. A pass calls back true at once; a failure
        // holds back false until the user presses a button in the error dialog.
        if (validationResult.isValid) {
            LogUtils.d(TAG, "图片验证通过: ${validationResult.message}")
            onValidationComplete(true)
        } else {
            LogUtils.w(TAG, "图片验证失败: ${validationResult.message}")
            // 显示错误弹窗，验证失败时不直接生成
            showImageValidationErrorDialog(validationResult.message) {
                // 验证失败，不执行生成
                onValidationComplete(false)
            }
        }
    }

    /**
     * 显示图片验证错误弹窗
     * @param errorMessage 错误信息
     * @param onDismiss 弹窗关闭后的回调（不执行生成）
     */
    private fun showImageValidationErrorDialog(errorMessage: String, onDismiss: () -> Unit) {
        // The dialog always uses the IMAGE_TOO_SMALL type and a fixed message about a 300-pixel
        // minimum side length.
        val errorDialog = com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog(
            this,
            com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog.ErrorType.IMAGE_TOO_SMALL,
            "请选择一张清晰的照片后重试，图片最小边长需要超过300像素"
        )

        // Every button dismisses the dialog and then calls onDismiss, which reports false, so no
        // upload starts. The main and secondary buttons first restart the gallery or camera flow.
        errorDialog.setOnErrorDialogClickListener(object : com.zalberio.nfghddfg.vest.weibao.ui.dialog.ErrorDialog.OnErrorDialogClickListener {
            override fun onCloseClick() {
                errorDialog.dismiss()
                onDismiss()
            }

            override fun onMainActionClick() {
                // 重新选择图片
                errorDialog.dismiss()
                // The gallery opens before onDismiss runs. A new pick replaces selectedImagePath
                // only when it comes back, and Generate has to be tapped again to send it.
                handlePickImage()
                onDismiss()
            }

            override fun onSecondaryActionClick() {
                // 重新拍照
                errorDialog.dismiss()
                handleTakePhoto()
                onDismiss()
            }
        })

        errorDialog.show()
    }

    /**
     * 制作模板（文件上传方式）
     * 用于图片转视频，传递文字描述和图片文件
     */
    private fun makeModuleWithFile(moduleId: Long, type: Int, makeType: Int, text: String, imagePath: String?) {
        LogUtils.d(TAG, "开始制作模板（文件方式）")
        LogUtils.d(TAG, "参数: moduleId=$moduleId, type=$type, makeType=$makeType, text=$text, imagePath=$imagePath")

        // The loading dialog goes up before the upload and is dismissed first thing in both
        // callbacks.
        LoadingDialogUtils.show(this, "正在生成，请稍候...")

        // Sends the prompt together with the image at imagePath; a success response goes on to
        // handleMakeModuleResponse.
        publicRepository.newMakeModuleWithFile(
            moduleId,
            type,
            makeType,
            text,
            imagePath,
            object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d(TAG, "制作成功: $data")
                    handleMakeModuleResponse(data)
                }

                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e(TAG, "制作失败: code=$code, msg=$errorMsg")

                    // Example: code 404 shows the busy-template message; code 500 with message "x"
                    // shows the failure prefix followed by "x".
                    val displayMsg = if (code == 404) {
                        "该模版繁忙，稍后重试"
                    } else {
                        "生成失败: $errorMsg"
                    }

                    ToastUtil.show(this@WWAImageToVideoActivity, displayMsg)
                }
            }
        )
    }

    /**
     * 制作模板（Multipart格式）
     * 用于文字转视频
     */
    private fun makeModuleWithText(moduleId: Long, type: Int, makeType: Int, text: String) {
        LogUtils.d(TAG, "开始制作模板（文字方式，Multipart）")
        LogUtils.d(TAG, "参数: moduleId=$moduleId, type=$type, makeType=$makeType, text=$text")

        LoadingDialogUtils.show(this, "正在生成，请稍候...")

        // Text-only form of the request; its callbacks match makeModuleWithFile, including the 404
        // mapping.
        publicRepository.newMakeModuleWithTextOnly(
            moduleId,
            type,
            makeType,
            text,
            object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
                override fun onSuccess(data: SzkjMakeModuleRespAPPVO) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.d(TAG, "制作成功: $data")
                    handleMakeModuleResponse(data)
                }

                override fun onError(code: Int, errorMsg: String) {
                    LoadingDialogUtils.dismiss()
                    LogUtils.e(TAG, "制作失败: code=$code, msg=$errorMsg")

                    val displayMsg = if (code == 404) {
                        "该模版繁忙，稍后重试"
                    } else {
                        "生成失败: $errorMsg"
                    }

                    ToastUtil.show(this@WWAImageToVideoActivity, displayMsg)
                }
            }
        )
    }

    /**
     * 处理制作模板响应
     * 根据 result 和 resultList 进行处理：
     * result 不为空且 resultList 不为空时，表示制作完成，跳转到结果页；
     * result 不为空而 resultList 为空时，跳转到制作中界面；
     * result 为空时只提示错误，不跳转
     */
    private fun handleMakeModuleResponse(response: SzkjMakeModuleRespAPPVO?) {
        // Null guard; a non-null response is routed by its result and resultList.
        if (response == null) {
            ToastUtil.show(this, "生成失败：服务器返回数据为空")
            return
        }
        
        val result = response.result
        val resultList = response.resultList
        
        // Example: result "r1" with resultList ["v1"] opens the result screen; result "r1" with an
        // empty or null list opens the progress screen with "r1" as request id; an empty or null
        // result only shows a toast.
        LogUtils.d(TAG, "制作结果: result=$result, resultList=$resultList")
        
        // 判断 result 是否不为空
        if (!result.isNullOrEmpty()) {
            // 判断 resultList 是否不为空
            if (!resultList.isNullOrEmpty()) {
                // result 不为空 && resultList 不为空 → 制作成功，跳转到结果页
                LogUtils.d(TAG, "制作成功，结果: $result, 结果列表: $resultList")
                navigateToCreationResult(response)
            } else {
                // result 不为空 && resultList 为空 → 制作请求已提交，跳转到制作中界面
                // result 字段就是 requestId
                LogUtils.d(TAG, "制作请求已提交，requestId: $result，跳转到制作中界面")
                navigateToCreationProgress(result, response)
            }
        } else {
            // result 为空 → 制作失败，只提示
            LogUtils.d(TAG, "result为空，制作失败")
            ToastUtil.show(this, "生成失败，请重试")
        }
    }
    
    /**
     * 跳转到制作中界面（轮询中）
     * 根据 viewType 判断并传递所有必要参数
     */
    private fun navigateToCreationProgress(requestId: String, response: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "跳转到制作中界面")
        LogUtils.d(TAG, "requestId: $requestId")
        LogUtils.d(TAG, "moduleId: $moduleId")
        
        // 判断是否是审核模式（viewType == 0）
        val payPopManager = PayPopManager.getInstance()
        // viewType is read from the PayPopManager singleton, so which screen opens depends on
        // state set outside this activity.
        val viewType = payPopManager.getViewType()
        // A viewType of 0 selects the vest progress screen. Only the other branch passes
        // is_free_template.
        val isAuditMode = viewType == 0
        
        LogUtils.d(TAG, "viewType: $viewType, isAuditMode: $isAuditMode")
        
        // 检查是否使用图片
        val picturePath = selectedImagePath
        // A missing path is sent as an empty string. In text mode selectedImagePath stays null,
        // because the camera and gallery can only be reached in image mode.
        val hasPicture = !picturePath.isNullOrEmpty()
        
        // 构建 Intent
        val intent: Intent
        if (isAuditMode) {
            // 审核模式：使用 QWACreationProgressVestActivity
            LogUtils.d(TAG, "审核模式，使用 CreationProgressVestActivity")
            // template_id is the moduleId field as text, so it can differ from the 11732 sent in
            // the request.
            intent = Intent(this, QWACreationProgressVestActivity::class.java)
            
            // 模版ID与标题
            val templateId = moduleId.toString()
            intent.putExtra("template_id", templateId)
            
            val itemTitle = if (isImageToVideo) "图片转视频" else "文字转视频"
            intent.putExtra("template_title", itemTitle)
            
            // 模板类型，图片转视频/文字转视频均使用1
            val processingTypeId = TYPE_VIDEO
            intent.putExtra("template_type", processingTypeId)
            intent.putExtra("processing_image_url", "")
            
            // 本地图片路径
            intent.putExtra("local_image_path", if (hasPicture) picturePath else "")
            
            // 不使用人脸库
            intent.putExtra("is_using_face_library", false)
            
            // 人脸数量 (审核模式下默认为0)
            intent.putExtra("face_num", 0L)
            
            // 模板数据，使用默认值
            intent.putExtra("make_time", 30L)
            intent.putExtra("template_cover_url", "")
            intent.putExtra("resultcover_time", 0L)
            intent.putExtra("template_points", 0L)
            // The request id is the result value taken from the response.
            intent.putExtra("make_request_id", requestId)
        } else {
            // 非审核模式：使用 QWACreationProgressActivity（完整版）
            LogUtils.d(TAG, "非审核模式，使用 CreationProgressActivity")
            intent = Intent(this, QWACreationProgressActivity::class.java)
            
            // 模版ID与标题
            val templateId = moduleId.toString()
            intent.putExtra("template_id", templateId)
            
            val itemTitle = if (isImageToVideo) "图片转视频" else "文字转视频"
            intent.putExtra("template_title", itemTitle)
            
            // 模板类型
            val processingTypeId = TYPE_VIDEO
            intent.putExtra("template_type", processingTypeId)
            intent.putExtra("processing_image_url", "")
            
            // 本地图片路径
            intent.putExtra("local_image_path", if (hasPicture) picturePath else "")
            
            // 不使用人脸库
            intent.putExtra("is_using_face_library", false)
            
            // 人脸数量
            intent.putExtra("face_num", 0L)
            
            // 模板数据 (图片转视频/文字转视频无模板数据，使用默认值)
            intent.putExtra("make_time", 30L)
            intent.putExtra("template_cover_url", "")
            intent.putExtra("resultcover_time", 0L)
            intent.putExtra("template_points", 0L)
            
            // 标记为免费模板
            intent.putExtra("is_free_template", true)
            
            // 传递轮询所需的数据 - 使用 make_request_id
            intent.putExtra("make_request_id", requestId)
        }
        
        // Both branches open the chosen screen and finish this one, so going back does not return
        // to the form.
        startActivity(intent)
        finish()
    }

    /**
     * 跳转到制作结果页面（完成）
     */
    private fun navigateToCreationResult(response: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "制作成功，跳转到结果页面")
        
        // 获取 result（结果ID）和 resultList（结果列表）
        val resultId = response.result ?: ""
        // Null fields become empty values, so the list below needs no null checks.
        val resultList = response.resultList ?: emptyList<String>()
            
        // 构建结果图片列表：将 result 放在首位，然后拼接 resultList
        val allResultImages = mutableListOf<String>()
            
        // 首位：result（结果ID）
        if (resultId.isNotEmpty()) {
            // The result value goes first and resultList follows in order; for example "r1" with
            // ["v1","v2"] gives ["r1","v1","v2"].
            allResultImages.add(resultId)
        }
            
        // 后续：拼接 resultList（结果列表）
        allResultImages.addAll(resultList)
        
        // 使用 QWACreationResultActivity
        val intent = Intent(this, QWACreationResultActivity::class.java)
        // result_id repeats the value placed first in the list, since this path is reached only
        // with a non-empty result.
        intent.putExtra("result_type", QWACreationResultActivity.RESULT_TYPE_VIDEO) // 结果类型
        intent.putExtra("result_id", resultId) // 结果ID（result字段）
        intent.putExtra("result_title", if (isImageToVideo) "图片转视频" else "文字转视频") // 模版标题
        // Copied into an ArrayList because putStringArrayListExtra takes that type.
        intent.putStringArrayListExtra("result_images", ArrayList(allResultImages)) // 结果图片/视频列表
        
        // 可选参数：使用默认值
        intent.putExtra("EXTRA_RESULTCOVER_TIME", 0L) // 封面时长
        // The flags are fixed: not made with points and not made for free, but marked as a free
        // template.
        intent.putExtra("is_points_created", false) // 是否消耗点数制作
        intent.putExtra("is_free_created", false) // 是否免费制作
        intent.putExtra("is_free_template", true) // 是否是免费模板
        
        // Finishes this screen after opening the results, as the progress path does.
        startActivity(intent)
        finish()
    }
}
