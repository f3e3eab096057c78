/*
 * Hosts an AI creation screen where the user picks a content prompt and a style prompt, merges
 * them into an editable text prompt, and submits it for text-based generation, next to a
 * two-column gallery of templates loaded through CategoryDataManager. initView sets things up in a
 * fixed order: the two horizontal prompt lists, the create button, the app bar listener, the
 * gallery RecyclerView, and last the asynchronous template load, whose callback needs the gallery
 * adapter to exist already. Submitting runs a sensitive-word check through PublicRepository, then
 * a generation request that is retried on network-like errors. The response then decides between a
 * result screen and a progress screen. PayPopManager's viewType picks between the Vest and regular
 * activities when navigating, and the status bar text colour follows the fragment's visibility.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.FragmentAiCreateWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseFragment
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.obfuscation.DataEncoder
import com.zalberio.nfghddfg.vest.weibao.obfuscation.ObfuscationHelper
import com.zalberio.nfghddfg.vest.weibao.obfuscation.PerformanceTracker
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressVestActivity
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationResultActivity
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.ContentPromptAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.ContentPromptItem
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.InspirationCategoryPagerAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.StylePromptAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.StylePromptItem
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.CategoryDataManager
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout

/**
 * AI创建Fragment
 */
class QQAICreateFragment : BaseFragment<FragmentAiCreateWeibaoBinding>() {
    
    /**
     * The factory passes no arguments, and no shown code reads a Bundle; all state is built in
     * initView or by later callbacks.
     */
    companion object {
        fun newInstance(): QQAICreateFragment {
            return QQAICreateFragment()
        }
    }
    
    /**
     * Tag for the generation and progress logs; most other log calls pass a literal tag string
     * instead, so filtering on this value shows only part of the output.
     */
    private val TAG = "QQAICreateFragment"
    
    // 当前选中的提示词
    private var selectedContentPrompt: ContentPromptItem? = null
    /**
     * Set to the first style in setupStylePrompts, so once any content prompt is tapped the style
     * text is appended even if no style was tapped.
     */
    private var selectedStylePrompt: StylePromptItem? = null
    
    // Adapter
    private lateinit var contentPromptAdapter: ContentPromptAdapter
    /**
     * Both prompt adapters are lateinit and are created in setupContentPrompts and
     * setupStylePrompts, which initView calls before anything reads them.
     */
    private lateinit var stylePromptAdapter: StylePromptAdapter
    
    // 分类数据相关
    private val categoryDataManager = CategoryDataManager()
    /**
     * Created only in setupViewPager, which runs after a successful category load.
     */
    private lateinit var viewPagerAdapter: InspirationCategoryPagerAdapter
    /**
     * Created in setupRecyclerView; setupModuleRecyclerView calls setData on it, so
     * setupRecyclerView must run before the template load completes, as initView arranges.
     */
    private lateinit var templateAdapter: TemplateAdapter
    /**
     * Replaced on each successful category load; setupTabLayout adds one tab per entry and the
     * pager adapter gets the same list, so tab positions and pages line up.
     */
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList() // 初始化为空列表
    /**
     * Id of the first tab from the category load, or 0 when that list is empty; passed to the
     * pager adapter.
     */
    private var tabId: Long = 0
    
    // 文字转视频弹出框相关
    private val publicRepository = PublicRepository()
    /**
     * Fixed parameters for the text-only make request; moduleId is also sent to the progress
     * screen as template_id in string form.
     */
    private val moduleId: Long = 11732
    private val type: Int = 1
    private val makeType: Int = 3
    /**
     * With a limit of 3, a request that keeps failing with a retryable error is sent four times:
     * the first attempt at count 0 and retries at counts 1, 2 and 3.
     */
    private val MAX_RETRY_COUNT = 3 // 最大重试次数
    /**
     * The same pause comes before every retry with no growth, so four attempts include at least
     * three seconds of waiting.
     */
    private val RETRY_DELAY_MS = 1000L // 重试延迟（毫秒）
    
    /**
     * Inflates without attaching to the container, leaving attachment to the fragment framework.
     */
    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentAiCreateWeibaoBinding {
        return FragmentAiCreateWeibaoBinding.inflate(inflater, container, false)
    }
    
    /**
     * Called by BaseFragment to set up the view; the order matters because setupRecyclerView
     * creates templateAdapter and the callback of loadModuleData writes into it.
     */
    override fun initView() {
        LogUtils.d("AICreateFragment", "初始化AICreateFragment")
        
        // 在Fragment初始化时进行一些辅助操作
        try {
            // Any exception thrown by these helper objects is caught and ignored, so the prompt
            // lists, button and gallery below are set up regardless.
            val obfuscationHelper = ObfuscationHelper(requireContext())
            obfuscationHelper.performDummyOperation()
            obfuscationHelper.calculateChecksum("ai_create_fragment")
            
            val dataEncoder = DataEncoder()
            dataEncoder.encodeBase64("fragment_init")
            dataEncoder.generateRandomString(8)
            
            val performanceTracker = PerformanceTracker(requireContext())
            performanceTracker.startTracking("fragment_init")
        } catch (e: Exception) {
            // 忽略加固操作失败
        }
        
        // 初始化内容提示词
        setupContentPrompts()
        
        // 初始化风格提示词
        setupStylePrompts()
        
        // 创建按钮
        setupCreateButton()
        
        // 设置AppBarLayout滚动监听，调整TabLayout容器的padding
        setupAppBarScrollListener()
        
        // 先设置RecyclerView，让界面能正常显示
        setupRecyclerView()
        
        // 异步加载模块数据
        loadModuleData()
    }
    
    /**
     * Reapplies light status bar text on each resume, so the window shows white text whenever this
     * fragment is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        // Fragment显示时，设置状态栏文字为白色
        setStatusBarTextColorWhite()
    }
    
    /**
     * Covers show and hide transactions, which do not call onResume: when shown the text turns
     * white, and when hidden dark text is restored for whatever is shown next.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Fragment显示/隐藏时，设置状态栏文字颜色
        if (!hidden) {
            setStatusBarTextColorWhite()
        } else {
            // Fragment隐藏时，恢复深色文字
            setStatusBarTextColorDark()
        }
    }
    
    /**
     * 设置状态栏文字为白色
     */
    private fun setStatusBarTextColorWhite() {
        // Returns quietly when there is no activity or window, so calls from lifecycle callbacks
        // before attach or after detach do nothing.
        val activity = activity ?: return
        val window = activity.window ?: return
        val decorView = window.decorView ?: return
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val windowInsetsController = window.insetsController
            if (windowInsetsController != null) {
                // Passing 0 as the appearance with APPEARANCE_LIGHT_STATUS_BARS as the mask clears
                // only that bit, giving light status bar icons and text and leaving other
                // appearance bits alone.
                windowInsetsController.setSystemBarsAppearance(
                    0,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        } else {
            @Suppress("DEPRECATION")
            var systemUiVisibility = decorView.systemUiVisibility
            // Clears only the light-status-bar flag with and plus inv, keeping any other system UI
            // flags already set on the decor view.
            systemUiVisibility = systemUiVisibility and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            decorView.systemUiVisibility = systemUiVisibility
        }
    }
    
    /**
     * 设置状态栏文字为深色
     */
    private fun setStatusBarTextColorDark() {
        val activity = activity ?: return
        val window = activity.window ?: return
        val decorView = window.decorView ?: return
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val windowInsetsController = window.insetsController
            if (windowInsetsController != null) {
                // Using the bit as both value and mask turns light status bars on, giving dark
                // text, without touching the other appearance flags.
                windowInsetsController.setSystemBarsAppearance(
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        } else {
            @Suppress("DEPRECATION")
            var systemUiVisibility = decorView.systemUiVisibility
            // Or-ing the flag sets dark status bar text below API level R while keeping the other
            // visibility bits.
            systemUiVisibility = systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = systemUiVisibility
        }
    }
    
    /**
     * 设置AppBarLayout滚动监听
     * 根据AppBarLayout是否完全收起调整TabLayout容器的顶部padding
     */
    private fun setupAppBarScrollListener() {
        // The listener runs on every offset change. verticalOffset goes from 0 when fully expanded
        // to minus totalScrollRange when fully collapsed. Example: with a range of 300px, an
        // offset of -300 counts as collapsed, and at density 3.0 the top padding becomes 48px; any
        // offset from -299 to 0 gives 0.
        binding?.appBarLayout?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            // 判断AppBarLayout是否完全收起
            val isCollapsed = Math.abs(verticalOffset) >= appBarLayout.totalScrollRange
            
            // 动态调整TabLayout的padding
            // 收起时：设置16dp的padding，与状态栏保持距离
            // 展开时：不设置padding
            binding?.tabLayoutContainer?.let { container ->
                val topPadding = if (isCollapsed) {
                    (16 * resources.displayMetrics.density).toInt()
                } else {
                    0
                }
                
                // 只有当padding需要变化时才更新
                if (container.paddingTop != topPadding) {
                    // The other three sides keep their values, so only the top padding follows the
                    // collapse state; skipping unchanged values avoids a padding update on every
                    // scroll frame.
                    container.setPadding(
                        container.paddingLeft,
                        topPadding,
                        container.paddingRight,
                        container.paddingBottom
                    )
                }
            }
        })
    }
    
    /**
     * 设置内容提示词列表
     */
    private fun setupContentPrompts() {
        // 初始化适配器
        contentPromptAdapter = ContentPromptAdapter { item, position ->
            selectedContentPrompt = item
            // Each content tap rebuilds the text field from both selections, so text typed by hand
            // is replaced whenever a prompt is picked.
            updatePromptText()
            LogUtils.d("AICreateFragment", "选中内容提示词: ${item.title}")
        }
        
        // 设置RecyclerView
        binding?.rvContentPrompts?.apply {
            // A horizontal, non-reversed list, so the prompt items scroll sideways in the order
            // given below.
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = contentPromptAdapter
        }
        
        // 创建内容提示词数据
        val contentPrompts = listOf(
            ContentPromptItem(
                title = "美女",
                prompt = "一位东方美女，柔顺黑长发，清澈眼眸，自然妆容，身着丝绸长裙，站在江南水乡的荷花池边，阳光透过柳叶洒落光斑，氛围温婉宁静，8K超高清细节"
            ),
            ContentPromptItem(
                title = "帅哥",
                prompt = "都市精英男性，轮廓分明的脸庞，深邃眼神，简约西装，站在落地窗前俯瞰城市夜景，背景是霓虹灯光，冷色调，电影感光影"
            ),
            ContentPromptItem(
                title = "猫咪",
                prompt = "布偶猫，湛蓝色圆眼睛，蓬松长毛，戴着蝴蝶结，蜷缩在毛线球堆里，背景是温馨的北欧风客厅，自然光，超萌特写"
            ),
            ContentPromptItem(
                title = "小狗",
                prompt = "柯基犬，穿着探险家装束，站在树桩上望向远方的森林瀑布，背后是小行囊，插画风格，童话感"
            ),
            ContentPromptItem(
                title = "建筑",
                prompt = "苏州园林，亭台楼阁，小桥流水，假山玲珑，月亮门后竹影婆娑，晨雾缭绕，中式美学，对称构图"
            )
        )
        
        // The five content prompts are fixed in code; tapping one stores its item, and its prompt
        // string becomes the first half of the combined text.
        contentPromptAdapter.setData(contentPrompts)
    }
    
    /**
     * 设置风格提示词列表
     */
    private fun setupStylePrompts() {
        // 初始化适配器
        stylePromptAdapter = StylePromptAdapter { item, position ->
            selectedStylePrompt = item
            // A style tap changes only the style half; the content prompt already selected is
            // kept.
            updatePromptText()
            LogUtils.d("AICreateFragment", "选中风格: ${item.name}")
        }
        
        // 设置RecyclerView
        binding?.rvStylePrompts?.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = stylePromptAdapter
        }
        
        // 创建风格提示词数据
        val stylePrompts = listOf(
            StylePromptItem(
                name = "写实",
                prompt = "照片级真实、超高清、8K细节、真实摄影、单反拍摄",
                localIconRes = R.drawable.placeholder_vest_weibao
            ),
            StylePromptItem(
                name = "动漫",
                prompt = "吉卜力工作室风格动画场景，水彩手绘质感背景，色彩柔和怀旧，角色线条流畅生动，富有生命力的自然景观描绘，云朵蓬松，光线温暖通透，充满手工艺作的温度与梦幻治愈的氛围。",
                localIconRes = R.drawable.placeholder_vest_weibao
            ),
            StylePromptItem(
                name = "3D",
                prompt = "低多边形3D卡通渲染风格，模型面数精简，色块干净分明，带有锐利但柔和的卡通描边，光影采用简约平面着色，整体风格现代、清新且富有设计感，如同独立游戏中的精美艺术资产。",
                localIconRes = R.drawable.placeholder_vest_weibao
            ),
            StylePromptItem(
                name = "简笔",
                prompt = "中国传统水墨单线白描风格，仅用一支毛笔的飞白与墨色浓淡来勾勒外形与神韵，线条抑扬顿挫，富有书法韵律，画面大量留白，追求以最简练的笔触传递最深远的意境，极具文人画精神。",
                localIconRes = R.drawable.placeholder_vest_weibao
            ),
            StylePromptItem(
                name = "微缩",
                prompt = "移轴摄影下的微缩都市街景，所有建筑、车辆与行人如同精致涂装的塑料模型，色彩鲜明且略带光泽，通过倾斜移轴制造强烈的虚化带，形成独特的浅景深，使真实世界呈现为栩栩如生的玩具沙盘景观。",
                localIconRes = R.drawable.placeholder_vest_weibao
            ),
            StylePromptItem(
                name = "毛绒",
                prompt = "手工缝制的布艺毛绒玩具质感，使用灯芯绒、摇粒绒等不同纹理的布料拼接，填充饱满，可见清晰的缝合线与纽扣眼睛，造型憨拙可爱，置于柔软织物背景中，营造温暖、怀旧且充满手作温度的氛围。",
                localIconRes = R.drawable.placeholder_vest_weibao
            ),
            StylePromptItem(
                name = "黏土",
                prompt = "定格动画黏土人偶质感，带有明显的手工捏塑痕迹与指纹肌理，哑光表面，关节可动，造型夸张富有表现力。场景也由黏土制成，在柔和的漫射光下，呈现莱卡工作室式的独特怀旧与奇幻感。",
                localIconRes = R.drawable.placeholder_vest_weibao
            ),
            StylePromptItem(
                name = "果冻",
                prompt = "透明彩色果冻质感，内部包裹着流动的星河光点与细微气泡，材质Q弹半透明，表面有湿润的高光与柔和的环境反射。形态随着重力微微变形，色彩通透纯净，营造出清爽、甜美且梦幻的视觉感受。",
                localIconRes = R.drawable.placeholder_vest_weibao
            )
        )
        
        // After the eight fixed styles reach the adapter, the first one becomes the selection
        // directly, without a tap, so updatePromptText does not run and the text field stays empty
        // until a prompt is tapped.
        stylePromptAdapter.setData(stylePrompts)
        
        // 默认选择第一个风格
        selectedStylePrompt = stylePrompts.firstOrNull()
        
        // 设置"查看全部"文字点击事件
        ClickUtils.setOnClickListener(binding?.tvViewAllStyles!!) { view ->
            LogUtils.d("AICreateFragment", "点击查看全部风格")
            ToastUtil.show(requireContext(), "查看全部风格")
        }
    }
    
    /**
     * 更新提示词文本框
     */
    private fun updatePromptText() {
        // A missing selection counts as an empty string, and the when below picks among four
        // cases. Example: the cat content prompt plus the default realistic style gives the cat
        // text, a comma and space, then the style text. With only a style the style text is used
        // alone, and with neither the result is empty.
        val contentPrompt = selectedContentPrompt?.prompt ?: ""
        val stylePrompt = selectedStylePrompt?.prompt ?: ""
        
        // 组合提示词
        val combinedPrompt = when {
            contentPrompt.isNotEmpty() && stylePrompt.isNotEmpty() -> {
                "$contentPrompt, $stylePrompt"
            }
            contentPrompt.isNotEmpty() -> contentPrompt
            stylePrompt.isNotEmpty() -> stylePrompt
            else -> ""
        }
        
        // 更新文本框
        binding?.etPrompt?.let { editText ->
            val currentText = editText.text?.toString()?.trim() ?: ""
            // The field's text is compared after trimming, so setText, which moves the cursor and
            // fires text watchers, is skipped when the field already holds the same prompt.
            if (currentText != combinedPrompt) {
                editText.setText(combinedPrompt)
            }
        }
    }
    
    /**
     * 设置创建按钮
     */
    private fun setupCreateButton() {
        // binding is force-unwrapped, so this must run while the view exists. The click reads
        // whatever the field holds, trimmed, so a prompt typed by hand works as well as a combined
        // one; blank input stops here with a toast and sends no request.
        ClickUtils.setOnClickListener(binding?.btnCreate!!) {
            val promptText = binding?.etPrompt?.text?.toString()?.trim() ?: ""
            
            if (promptText.isEmpty()) {
                ToastUtil.show(requireContext(), "请输入提示词或选择内容提示词")
                return@setOnClickListener
            }
            
            // 点击按钮进行制作模板（文字方式）
            LogUtils.d(TAG, "创建按钮点击，提示词: $promptText")
            
            // 先进行敏感词检测
            checkSensitiveWordAndGenerate(promptText)
        }
    }
    
    /**
     * 检查敏感词并生成内容
     */
    private fun checkSensitiveWordAndGenerate(inputText: String) {
        // First stage of submission: shows a loading dialog, then asks the repository to check the
        // text; only the onSuccess path goes on to generation.
        LogUtils.d(TAG, "开始敏感词检测，文本: $inputText")
        
        val loadingMessage = "正在检测..."
        LoadingDialogUtils.show(requireActivity(), loadingMessage)
        
        publicRepository.checkSensitiveWord(inputText, object : BaseRepository.OnResponseListener<Boolean?> {
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "敏感词检测通过，继续生成流程")
                // The check's dialog is not dismissed here; proceedWithGenerationWithRetry at
                // count 0 calls show again with the generation message.
                proceedWithGeneration(inputText)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                LogUtils.e(TAG, "敏感词检测失败: code=$code, errorMsg=$errorMsg")
                
                // 检查错误码（1）或错误信息是否表示内容包含敏感词
                val isPaidServiceCode = code == 1 || errorMsg.contains("敏感词") || errorMsg.contains("敏感")
                
                // Code 1, or a message that contains the sensitive-word text, is reported as a
                // content problem with the server message embedded; any other error is shown as a
                // plain check failure. Example: code 2 with a timeout message gives the
                // check-failed toast.
                if (isPaidServiceCode) {
                    ToastUtil.show(requireContext(), "文字内容包含敏感词，$errorMsg，请修改后重试")
                } else {
                    ToastUtil.show(requireContext(), "检测失败：$errorMsg")
                }
            }
        })
    }
    
    /**
     * 继续生成流程
     */
    private fun proceedWithGeneration(inputText: String) {
        // Starting at count 0 is what makes the first attempt show a loading dialog instead of
        // updating the message of an existing one.
        proceedWithGenerationWithRetry(inputText, 0)
    }
    
    /**
     * 继续生成流程（带重试机制）
     * @param inputText 输入文本
     * @param retryCount 当前重试次数
     */
    private fun proceedWithGenerationWithRetry(inputText: String, retryCount: Int) {
        // Each call sends one make request; on failure it either posts itself again with
        // retryCount + 1 or ends the flow, so the number of attempts is bounded by
        // MAX_RETRY_COUNT.
        LogUtils.d(TAG, "开始制作模板（文字方式），重试次数: $retryCount")
        LogUtils.d(TAG, "参数: moduleId=$moduleId, type=$type, makeType=$makeType, text=$inputText")
        
        // 显示初始加载对话框（只有在第一次请求时显示）
        if (retryCount == 0) {
            val loadingMessage = "正在生成，请稍候..."
            LoadingDialogUtils.show(requireActivity(), loadingMessage)
        } else {
            // 重试时更新加载对话框消息
            LoadingDialogUtils.updateMessage("正在重试生成... (${retryCount}/${MAX_RETRY_COUNT})")
        }
        
        // 调用 newMakeModuleWithTextOnly 接口（文字方式）
        publicRepository.newMakeModuleWithTextOnly(moduleId, type, makeType, inputText, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            // The dialog is dismissed before navigation is chosen, so any toast from
            // handleMakeModuleResponse appears without the dialog on top.
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                // 先关闭加载对话框
                LoadingDialogUtils.dismiss()
                
                LogUtils.d(TAG, "制作成功: $data")
                
                // 处理制作成功的响应
                handleMakeModuleResponse(data)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "制作失败: code=$code, msg=$errorMsg, 当前重试次数: $retryCount")
                
                // 判断是否需要重试（404/500错误或网络错误）
                val shouldRetry = (code == 404 || code == 500 || errorMsg.contains("404") || 
                                 errorMsg.contains("网络") || errorMsg.contains("连接") ||
                                 errorMsg.contains("timeout") || errorMsg.contains("Timeout"))
                
                // A retry needs both a retryable error (code 404 or 500, or a message mentioning
                // 404, network, connection or timeout) and a count below the limit. Trace: a 500
                // at count 2 schedules count 3; another 500 at count 3 fails 3 < 3 and falls
                // through. The return keeps the dialog open during the delay so the next attempt
                // can update its message.
                if (shouldRetry && retryCount < MAX_RETRY_COUNT) {
                    // 继续重试
                    val nextRetryCount = retryCount + 1
                    LogUtils.d(TAG, "准备重试，延迟 ${RETRY_DELAY_MS}ms 后执行第 ${nextRetryCount} 次重试")
                    
                    // 延迟后重试
                    val handler = android.os.Handler(android.os.Looper.getMainLooper())
                    // The delayed task runs on the main looper whether or not the fragment is
                    // still around, so it checks isAdded and isRemoving before calling back
                    // into the fragment.
                    handler.postDelayed({
                        // 确保Fragment仍然存在
                        if (isAdded && !isRemoving) {
                            proceedWithGenerationWithRetry(inputText, nextRetryCount)
                        }
                    }, RETRY_DELAY_MS)
                    return
                }
                
                // 先关闭加载对话框
                LoadingDialogUtils.dismiss()
                
                // 达到重试次数上限或不需要重试，显示错误提示
                if (retryCount >= MAX_RETRY_COUNT) {
                    // Reached only when the last retry also failed; a non-retryable error at a
                    // count below the limit shows the server message instead. Example: code 400
                    // with a message containing none of the keywords, at count 0, gives the
                    // generic failure toast with that message.
                    LogUtils.e(TAG, "已达到最大重试次数 ($MAX_RETRY_COUNT)，停止重试")
                    ToastUtil.show(requireContext(), "生成失败，已重试 $MAX_RETRY_COUNT 次，请稍后重试")
                } else {
                    ToastUtil.show(requireContext(), "生成失败: $errorMsg")
                }
            }
        })
    }
    
    /**
     * 处理制作模块响应
     */
    private fun handleMakeModuleResponse(response: SzkjMakeModuleRespAPPVO?) {
        // The success callback can deliver null, so this check guards every field read below.
        if (response == null) {
            ToastUtil.show(requireContext(), "生成失败：服务器返回数据为空")
            return
        }
        
        val result = response.result
        val resultList = response.resultList
        
        LogUtils.d(TAG, "制作结果: result=$result, resultList=$resultList")
        
        // result is required in both outcomes, since it is either the first result entry or the
        // request id handed to the progress screen.
        if (result.isNullOrEmpty()) {
            LogUtils.d(TAG, "result为空，制作失败")
            ToastUtil.show(requireContext(), "生成失败，请重试")
            return
        }
        
        // 根据是否有 resultList 判断任务是否完成
        // 如果 resultList 有值，说明任务已完成，跳转到结果界面
        // 如果 resultList 为空但 result 有值，说明任务在处理中，跳转到制作中界面
        if (!resultList.isNullOrEmpty()) {
            // 任务已完成，跳转到结果界面
            LogUtils.d(TAG, "制作成功，结果: $result, 结果列表: $resultList")
            // A non-empty resultList means output is ready. Example: result r1 with resultList
            // [u1] goes to the result screen, while r1 with an empty or null list goes to the
            // progress screen.
            navigateToCreationResult(response)
        } else {
            // 任务在处理中，跳转到制作中界面
            LogUtils.d(TAG, "制作请求已提交，requestId: $result，跳转到制作中界面")
            navigateToCreationProgress(result, response)
        }
    }
    
    /**
     * 跳转到制作中界面（用于文字转视频等异步任务）
     * @param requestId 制作请求ID
     * @param response 制作响应对象
     */
    private fun navigateToCreationProgress(requestId: String, response: SzkjMakeModuleRespAPPVO) {
        // Runs inside the make callback; requireContext throws IllegalStateException if the
        // fragment is no longer attached when the response arrives.
        LogUtils.d(TAG, "跳转到制作中界面")
        LogUtils.d(TAG, "requestId: $requestId")
        LogUtils.d(TAG, "moduleId: $moduleId")
        
        // 检查是否审核模式
        val currentViewType = PayPopManager.getInstance().viewType
        // Only viewType 0 selects the Vest progress activity; every other value selects the
        // regular one.
        val isAuditMode = currentViewType == 0
        
        LogUtils.d(TAG, "viewType: $currentViewType, isAuditMode: $isAuditMode")
        
        // 根据审核模式选择不同的Activity
        val intent = if (isAuditMode) {
            // 审核模式，使用审核专用制作进度页面
            LogUtils.d(TAG, "审核模式，使用 QZCreationProgressVestActivity")
            // Both intents carry the same template extras (empty image fields, 30 for make_time,
            // zero counters), but only the regular activity's intent also gets is_free_template
            // and make_request_id.
            Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressVestActivity::class.java).apply {
                // 传递基础参数
                putExtra("template_id", moduleId.toString())
                putExtra("template_title", "文字转视频")
                // The TYPE_VIDEO constant is read from each target activity class, so each intent
                // uses the value its own screen defines.
                putExtra("template_type", QWACreationProgressVestActivity.TYPE_VIDEO) // 1-文字转视频
                
                // 文字转视频相关参数
                putExtra("processing_image_url", "") // 文字转视频没有图片URL
                putExtra("local_image_path", "") // 文字转视频没有本地图片路径
                putExtra("is_using_face_library", false)
                putExtra("face_num", 0L)
                putExtra("make_time", 30L) // 文字转视频默认时长
                putExtra("template_cover_url", "")
                putExtra("resultcover_time", 0L)
                putExtra("template_points", 0L)
            }
        } else {
            // 非审核模式，使用普通制作进度页面
            LogUtils.d(TAG, "非审核模式，使用 QZCreationProgressActivity")
            Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.QWACreationProgressActivity::class.java).apply {
                // 传递基础参数
                putExtra("template_id", moduleId.toString())
                putExtra("template_title", "文字转视频")
                putExtra("template_type", QWACreationProgressActivity.TYPE_VIDEO) // 1-文字转视频
                
                // 文字转视频相关参数
                putExtra("processing_image_url", "") // 文字转视频没有图片URL
                putExtra("local_image_path", "") // 文字转视频没有本地图片路径
                putExtra("is_using_face_library", false)
                putExtra("face_num", 0L)
                putExtra("make_time", 30L) // 文字转视频默认时长
                putExtra("template_cover_url", "")
                putExtra("resultcover_time", 0L)
                putExtra("template_points", 0L)
                // 设置为免费模板
                putExtra("is_free_template", true)
                
                // 公共制作请求参数
                putExtra("make_request_id", requestId)
            }
        }
        
        startActivity(intent)
    }
    
    /**
     * 跳转到制作结果页面
     */
    private fun navigateToCreationResult(response: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "制作成功，跳转到结果页面")
        
        // 从响应中提取结果
        val result = response.result ?: ""
        // Null fields become empty values, so the list below builds without further null checks.
        val resultList = response.resultList ?: emptyList()
        
        // The list puts result first, when non-empty, then every resultList entry. Example: result
        // a with resultList [b, c] gives [a, b, c], and a is also sent as result_id.
        val resultImages = ArrayList<String>()
        if (result.isNotEmpty()) {
            resultImages.add(result)
        }
        resultImages.addAll(resultList)
        
        // The result screen is told the output is video-typed and free, with a cover time of 0 and
        // both the points and free-creation flags false.
        val intent = Intent(requireContext(), QWACreationResultActivity::class.java).apply {
            putExtra("result_type", QWACreationResultActivity.RESULT_TYPE_VIDEO) // 1=文字转视频
            
            // 传递结果数据
            putExtra("result_id", result)
            putExtra("result_title", "文字转视频")
            
            // 传递结果图片列表
            putStringArrayListExtra("result_images", ArrayList(resultImages))
            
            // 传递耗时时间
            putExtra("EXTRA_RESULTCOVER_TIME", 0L)
            
            // 传递是否花费积分创建
            putExtra("is_points_created", false)
            
            // 传递是否免费创建模板
            putExtra("is_free_created", false)
            
            // 传递免费模板标识
            putExtra("is_free_template", true)
        }
        
        startActivity(intent)
    }
    
    /**
     * 加载分类数据
     */
    private fun loadCategoryData() {
        // Requests categories with argument 0; on success it replaces categoryList and tabId
        // before building tabs, since setupTabLayout and setupViewPager read both fields. Failure
        // is only logged, leaving any existing tabs as they are.
        LogUtils.d("AICreateFragment", "开始加载分类数据")
        
        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("AICreateFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}")
                
                // The qualified this is needed because the callback parameter is also named
                // categoryList and would otherwise shadow the field.
                this@QQAICreateFragment.categoryList = categoryList
                this@QQAICreateFragment.tabId = tabList.firstOrNull()?.id ?: 0L
                
                // 设置TabLayout
                setupTabLayout()
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e("AICreateFragment", "分类数据获取失败: $errorMsg")
            }
        })
    }
    
    /**
     * 设置TabLayout
     */
    private fun setupTabLayout() {
        // Rebuilds the tabs from scratch; removeAllTabs first prevents duplicates if categories
        // load more than once, and tab order follows categoryList, the same order the pager uses.
        LogUtils.d("AICreateFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        
        binding?.tabLayout?.removeAllTabs()
        
        // 添加分类Tab
        categoryList.forEach { category ->
            binding?.tabLayout?.addTab(
                binding?.tabLayout?.newTab()?.setText(category.name)!!
            )
        }
        
        // 设置ViewPager2
        setupViewPager()
        
        // 设置TabLayout选择监听
        binding?.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Tabs and pager update each other: a tab tap moves the pager, whose page callback
            // then selects the tab that is already selected. That lands in onTabReselected, which
            // does nothing, so there is no loop.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position
                binding?.viewPager?.setCurrentItem(position, true) // 平滑滚动到选中的页面
                // getOrNull keeps this log from throwing if a position has no matching category.
                LogUtils.d("AICreateFragment", "选中Tab: ${categoryList.getOrNull(position)?.name}, position: $position")
            }
            
            override fun onTabReselected(tab: TabLayout.Tab) {
                // 重复选中同一个Tab时不处理
            }
            
            override fun onTabUnselected(tab: TabLayout.Tab) {
                // 不选中时不处理
            }
        })
        
        LogUtils.d("AICreateFragment", "TabLayout设置完成")
    }
    
    /**
     * 设置ViewPager2
     */
    private fun setupViewPager() {
        // Passes the current categoryList and tabId, so it must run after the category callback
        // has assigned them; each call replaces the previous adapter and registers another page
        // callback.
        LogUtils.d("AICreateFragment", "开始设置ViewPager2")
        
        // 创建ViewPager2适配器
        viewPagerAdapter = InspirationCategoryPagerAdapter(requireActivity(), categoryList, tabId)
        
        // 设置适配器
        binding?.viewPager?.adapter = viewPagerAdapter
        
        // 设置页面切换监听
        binding?.viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Swipes keep the tab strip in step; getTabAt returns null past the tab count, and the
            // safe calls then do nothing.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // 同步TabLayout的选中状态
                binding?.tabLayout?.getTabAt(position)?.select()
                LogUtils.d("AICreateFragment", "ViewPager2切换到页面: $position")
            }
        })
        
        LogUtils.d("AICreateFragment", "ViewPager2设置完成")
    }
    
    /**
     * 设置RecyclerView
     */
    private fun setupRecyclerView() {
        // 使用两列的GridLayoutManager
        val layoutManager = androidx.recyclerview.widget.GridLayoutManager(requireContext(), 2)
        // Two columns; templateAdapter is assigned right after, and setupModuleRecyclerView relies
        // on it being initialized.
        binding?.rvGallery?.layoutManager = layoutManager
        
        // 创建适配器
        templateAdapter = TemplateAdapter(
            onTemplateClick = { template, position ->
                // 处理item点击事件
                handleModuleClick(template, position)
            },
            sourceType = "video"
        )
        
        // 设置适配器
        binding?.rvGallery?.adapter = templateAdapter
        
        LogUtils.d("AICreateFragment", "RecyclerView设置完成，使用两列布局")
    }
// 存储模块数据
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    /**
     * 加载模块数据
     */
    private fun loadModuleData() {
        // Requests template data with argument 2 and keeps only moduleList; the tab and category
        // lists the callback also delivers are not used here. Failure is only logged, so the
        // gallery keeps whatever it showed before.
        LogUtils.d("AICreateFragment", "开始加载模板数据")
        categoryDataManager.getTemplateData(2, object : CategoryDataManager.TemplateDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>, moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d("AICreateFragment", "模板数据获取成功，数量: ${moduleList.size}")
                
                // 更新模块列表数据
                this@QQAICreateFragment.moduleList = moduleList
                
                // 设置RecyclerView数据
                setupModuleRecyclerView()
                
                // 调试信息：打印每个模板的数据
                moduleList.forEach { template ->
                    LogUtils.d("AICreateFragment", "模板: ${template.name}, 描述: ${template.describe}")
                }
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e("AICreateFragment", "模板数据获取失败: $errorMsg")
            }
        })
    }
    
    /**
     * 设置模块RecyclerView数据
     */
    private fun setupModuleRecyclerView() {
        // An empty result leaves the adapter untouched, so a previous non-empty list would keep
        // showing.
        if (moduleList.isEmpty()) {
            LogUtils.w("AICreateFragment", "模块数据为空，跳过设置")
            return
        }
        
        LogUtils.d("AICreateFragment", "设置模块RecyclerView，数据数量: ${moduleList.size}")
        
        // 使用setData方法设置数据
        templateAdapter.setData(moduleList)
        
        LogUtils.d("AICreateFragment", "模块RecyclerView设置完成")
    }
    
    
    /**
     * 处理模块点击事件
     */
    private fun handleModuleClick(template: SzkjModuleRespAPPVO, position: Int) {
        // Records a click event with the template id as a string, or an empty string when the id
        // is null, before navigating.
        LogUtils.d("AICreateFragment", "点击模块: ${template.name}, position: $position")
        LogUtils.d("AICreateFragment", "模板ID: ${template.id}")
        LogUtils.d("AICreateFragment", "玩法类型: ${template.playType}")
        
        // 统计模板点击事件
        UmengEventTracker.trackMoreClick(requireContext(), "result", template.id?.toString() ?: "")
        
        // 默认跳转到模板详情页面
        navigateToTemplateDetail(template)
    }
    
    /**
     * 跳转到模板详情页面
     */
    private fun navigateToTemplateDetail(template: SzkjModuleRespAPPVO) {
        LogUtils.d("AICreateFragment", "跳转到模板详情页面")
        
        // 检查是否为审核模式
        val currentViewType = com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager.getInstance().viewType
        // Only viewType 0 routes to TemplateDetailVestActivity; the class is chosen here but used
        // only on the non-banner path below.
        val isAuditMode = (currentViewType == 0)
        
        LogUtils.d("AICreateFragment", "是否审核模式: $isAuditMode")
        
        val targetActivityClass = if (isAuditMode) {
            // 审核模式：跳转到模板详情审核专用页面
            com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailVestActivity::class.java
        } else {
            // 正常模式：跳转到模板详情页面
            com.zalberio.nfghddfg.vest.weibao.ui.activity.TemplateDetailActivity::class.java
        }
        
        // 打印模块详细信息
        val id = template.id
        val name = template.name
        val templateMakeType = template.makeType
        LogUtils.d("QQAICreateFragment", "模块详细信息 - id: $id, name: $name, makeType: $templateMakeType")
        
        // 检查 makeType 和 moduleType
        val makeType = template.makeType
        // This local makeType shadows the field of the same name, so the check reads the
        // template's value, not the fixed one used for text generation.
        val moduleType = template.moduleType
        // Both values must be non-null and equal 0 and 2. Example: makeType 0 with moduleType 2
        // opens the banner collection, while makeType 0 with moduleType 1, or a null makeType,
        // falls through to template detail.
        if (makeType != null && makeType == 0L && moduleType != null && moduleType == 2L) {
            // 启动 BannerCollectionActivity，让它调用 getModuleInfo 接口获取模块详情
            LogUtils.d("QQAICreateFragment", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            LogUtils.d("QQAICreateFragment", "module.id: ${template.id}, moduleType: ${template.moduleType}")
            LogUtils.d("QQAICreateFragment", "将使用getModuleInfo接口获取模块详情")
            
            val bannerCollectionIntent = Intent(requireContext(), com.zalberio.nfghddfg.vest.weibao.ui.activity.BannerCollectionActivity::class.java).apply {
                // A null id is sent as 0L and a null name as an empty string.
                putExtra("moduleId", template.id ?: 0L)
                putExtra("source", "QQAICreateFragment")
                // 添加一个标识，告诉 BannerCollectionActivity 使用新接口获取模块详情
                putExtra("loadMode", "moduleInfo")
                putExtra("moduleName", template.name ?: "")
            }
            LogUtils.d("QQAICreateFragment", "开始启动BannerCollectionActivity，moduleId=${template.id}")
            startActivity(bannerCollectionIntent)
            LogUtils.d("QQAICreateFragment", "BannerCollectionActivity启动完成")
            // Returning here skips the second click event and the detail intent, so
            // banner-collection templates are tracked only by the event in handleModuleClick.
            return
        }
        
        // 其他情况，继续跳转到模板详情页面
        LogUtils.d("QQAICreateFragment", "makeType=${template.makeType}, moduleType=${template.moduleType}，跳转到TemplateDetailActivity")
        
        // 统计模板点击事件
        UmengEventTracker.trackPhotoClick(requireContext(), "module", template.id?.toString())
        
        // The detail screen receives the id as a string, empty when null, unlike the Long id sent
        // to the banner screen.
        val intent = Intent(requireContext(), targetActivityClass).apply {
            // 准备传递的数据
            putExtra("template_id", template.id?.toString() ?: "")
            putExtra("template_title", template.name ?: "")
            putExtra("source", "QQAICreateFragment")
        }
        
        startActivity(intent)
    }
    
}
