/*
 * Builds the AI creation screen: two horizontal rows of fixed content and style prompts fill an
 * editable prompt field, and the create button sends that text through a sensitive-word check and
 * then a text-only make request that is retried on network-like failures. A successful make
 * response opens a result screen when it already carries a result list, and otherwise a progress
 * screen keyed by the returned request id; PayPopManager's viewType picks which activity class is
 * started. A two-column gallery is filled from template data loaded at init, and tapping an item
 * opens either a banner collection or a template detail screen. Category tabs and a ViewPager2 are
 * kept in step by index from categoryList and tabId. Views are reached through the nullable
 * binding, and the adapters are lateinit fields created during initView, so that setup has to run
 * before any callback that uses them.
 */
package com.zalberio.nfghddfg.ui.fragment

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseFragment
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.FragmentAiCreateBinding
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.obfuscation.DataEncoder
import com.zalberio.nfghddfg.obfuscation.ObfuscationHelper
import com.zalberio.nfghddfg.vest.weibao.obfuscation.PerformanceTracker
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.activity.BannerCollectionActivity
import com.zalberio.nfghddfg.ui.activity.MFCCreationProgressActivity
import com.zalberio.nfghddfg.ui.activity.MFCCreationProgressVestActivity
import com.zalberio.nfghddfg.ui.activity.MFCCreationResultActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailActivity
import com.zalberio.nfghddfg.ui.activity.TemplateDetailVestActivity
import com.zalberio.nfghddfg.ui.adapter.ContentPromptAdapter
import com.zalberio.nfghddfg.ui.adapter.ContentPromptItem
import com.zalberio.nfghddfg.ui.adapter.InspirationCategoryPagerAdapter
import com.zalberio.nfghddfg.ui.adapter.StylePromptAdapter
import com.zalberio.nfghddfg.ui.adapter.StylePromptItem
import com.zalberio.nfghddfg.ui.adapter.TemplateAdapter
import com.zalberio.nfghddfg.utils.CategoryDataManager
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.PayPopManager
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import kotlin.math.abs

class BMWAICreateFragment : BaseFragment<FragmentAiCreateBinding>() {
    companion object {
        fun newInstance(): BMWAICreateFragment {
            return BMWAICreateFragment()
        }
    }
    
    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentAiCreateBinding {
        // Passing false for attachToParent leaves it to the fragment machinery, not the inflater,
        // to add the root view to the container.
        return FragmentAiCreateBinding.inflate(inflater, container, false)
    }
    
    private lateinit var contentPromptAdapter: ContentPromptAdapter
    private lateinit var stylePromptAdapter: StylePromptAdapter
    /**
     * Stays null until a content chip is tapped. The style selection, in contrast, starts as the
     * first style item (see setupStylePrompts).
     */
    private var selectedContentPrompt: ContentPromptItem? = null
    private var selectedStylePrompt: StylePromptItem? = null
    private lateinit var viewPagerAdapter: InspirationCategoryPagerAdapter
    private lateinit var templateAdapter: TemplateAdapter
    /**
     * The generation flow logs under this tag, while the other methods use literal tags.
     */
    private val TAG = "QQAICreateFragment"
    private val categoryDataManager = CategoryDataManager()
    private val publicRepository = PublicRepository()

    /**
     * Holds the id of the first tab from the category data, or 0 when that list is empty. It is
     * handed to the pager adapter, so it must be set before setupViewPager runs.
     */
    private var tabId: Long = 0L

    /**
     * Empty until category data arrives. Tab titles and pager pages are both built from it in list
     * order, so tab position i always matches page i.
     */
    private var categoryList: List<SzkjModuleCategoryRespAPPVO> = emptyList()

    
    /**
     * Order matters here. setupRecyclerView has to create templateAdapter before loadModuleData,
     * whose success callback calls setData on it. The prompt rows are also set up before the
     * create button reads the field they fill.
     */
    override fun initView() {
        LogUtils.d("AICreateFragment", "初始化AICreateFragment")
        // Results of these helper calls are discarded and any exception is caught and ignored, so
        // initialization always goes on to the setup steps.
        try {
            val obfuscationHelper = ObfuscationHelper(requireContext())
            obfuscationHelper.performDummyOperation()
            obfuscationHelper.calculateChecksum("ai_create_fragment")
            val dataEncoder = DataEncoder()
            dataEncoder.encodeBase64("fragment_init")
            dataEncoder.generateRandomString(8)
            PerformanceTracker(requireContext()).startTracking("fragment_init")
        } catch (e: Exception) {
        }

        setupContentPrompts()

        setupStylePrompts()

        setupCreateButton()

        setupAppBarScrollListener()

        setupRecyclerView()

        loadModuleData()
    }
    
    /**
     * The bar counts as collapsed once the absolute offset reaches the full scroll range. For
     * example, with a totalScrollRange of 300, an offset of -300 is collapsed and -299 is not.
     */
    private fun setupAppBarScrollListener() {
        binding?.appBarLayout?.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val isCollapsed = abs(verticalOffset) >= appBarLayout.totalScrollRange
            
            // 16 dp is turned into pixels by the display density; at density 2.75 that gives (16 *
            // 2.75).toInt() = 44 px.
            binding?.let { b ->
                // Add top padding to the tab bar once the app bar is fully collapsed
                val targetPaddingTop = if (isCollapsed) {
                    (16 * resources.displayMetrics.density).toInt()
                } else {
                    0
                }
                
                // The listener fires on every offset change, so padding is written only when the
                // target actually differs. Left and right padding are kept as they are.
                if (b.tabLayoutContainer.paddingTop != targetPaddingTop) {
                    b.tabLayoutContainer.setPadding(
                        b.tabLayoutContainer.paddingLeft,
                        targetPaddingTop,
                        b.tabLayoutContainer.paddingRight,
                        b.tabLayoutContainer.paddingBottom
                    )
                }
            }
        })
    }
    
    private fun setupContentPrompts() {
        // A tap stores the item and rebuilds the prompt field from both current selections.
        contentPromptAdapter = ContentPromptAdapter { item, position ->
            selectedContentPrompt = item
            updatePromptText()
            LogUtils.d("AICreateFragment", "选中内容提示词: ${item.title}")
        }
        
        binding?.rvContentPrompts?.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = contentPromptAdapter
        }
        
        // Five fixed entries. The title is only logged when the item is selected, and prompt is
        // the text that updatePromptText combines.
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
        
        contentPromptAdapter.setData(contentPrompts)
    }
    
    private fun setupStylePrompts() {
        // Works the same way as the content row, but tracks the style selection.
        stylePromptAdapter = StylePromptAdapter { item, position ->
            selectedStylePrompt = item
            updatePromptText()
            LogUtils.d("AICreateFragment", "选中风格: ${item.name}")
        }
        
        binding?.rvStylePrompts?.apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = stylePromptAdapter
        }
        
        // Eight fixed styles, all using the same drawable. Only prompt feeds the combined text.
        val stylePrompts = listOf(
            StylePromptItem(
                name = "写实",
                prompt = "照片级真实、超高清、8K细节、真实摄影、单反拍摄",
                imageRes = R.drawable.placeholder_vest_mxj
            ),
            StylePromptItem(
                name = "动漫",
                prompt = "吉卜力工作室风格动画场景，水彩手绘质感背景，色彩柔和怀旧，角色线条流畅生动，富有生命力的自然景观描绘，云朵蓬松，光线温暖通透，充满手工艺作的温度与梦幻治愈的氛围。",
                imageRes = R.drawable.placeholder_vest_mxj
            ),
            StylePromptItem(
                name = "3D",
                prompt = "低多边形3D卡通渲染风格，模型面数精简，色块干净分明，带有锐利但柔和的卡通描边，光影采用简约平面着色，整体风格现代、清新且富有设计感，如同独立游戏中的精美艺术资产。",
                imageRes = R.drawable.placeholder_vest_mxj
            ),
            StylePromptItem(
                name = "简笔",
                prompt = "中国传统水墨单线白描风格，仅用一支毛笔的飞白与墨色浓淡来勾勒外形与神韵，线条抑扬顿挫，富有书法韵律，画面大量留白，追求以最简练的笔触传递最深远的意境，极具文人画精神。",
                imageRes = R.drawable.placeholder_vest_mxj
            ),
            StylePromptItem(
                name = "微缩",
                prompt = "移轴摄影下的微缩都市街景，所有建筑、车辆与行人如同精致涂装的塑料模型，色彩鲜明且略带光泽，通过倾斜移轴制造强烈的虚化带，形成独特的浅景深，使真实世界呈现为栩栩如生的玩具沙盘景观。",
                imageRes = R.drawable.placeholder_vest_mxj
            ),
            StylePromptItem(
                name = "毛绒",
                prompt = "手工缝制的布艺毛绒玩具质感，使用灯芯绒、摇粒绒等不同纹理的布料拼接，填充饱满，可见清晰的缝合线与纽扣眼睛，造型憨拙可爱，置于柔软织物背景中，营造温暖、怀旧且充满手作温度的氛围。",
                imageRes = R.drawable.placeholder_vest_mxj
            ),
            StylePromptItem(
                name = "黏土",
                prompt = "定格动画黏土人偶质感，带有明显的手工捏塑痕迹与指纹肌理，哑光表面，关节可动，造型夸张富有表现力。场景也由黏土制成，在柔和的漫射光下，呈现莱卡工作室式的独特怀旧与奇幻感。",
                imageRes = R.drawable.placeholder_vest_mxj
            ),
            StylePromptItem(
                name = "果冻",
                prompt = "透明彩色果冻质感，内部包裹着流动的星河光点与细微气泡，材质Q弹半透明，表面有湿润的高光与柔和的环境反射。形态随着重力微微变形，色彩通透纯净，营造出清爽、甜美且梦幻的视觉感受。",
                imageRes = R.drawable.placeholder_vest_mxj
            )
        )
        
        stylePromptAdapter.setData(stylePrompts)
        
        // Preselecting the first style means a later content tap produces "content, style" even if
        // no style was ever tapped. Nothing is written to the field here, though, because
        // updatePromptText is not called.
        selectedStylePrompt = stylePrompts.firstOrNull()
        
        // The !! throws if binding is null at this point. The click only logs and shows a toast.
        ClickUtils.setOnClickListener(binding?.tvViewAllStyles!!) {
            LogUtils.d("AICreateFragment", "点击查看全部风格")
            ToastUtil.show(requireContext(), "查看全部风格")
        }
    }
    
    /**
     * Builds the text as content then style, joined by ", ". For example, content "A" with style
     * "B" gives "A, B"; style "B" alone gives "B"; with neither set the result is an empty string.
     */
    private fun updatePromptText() {
        val contentText = selectedContentPrompt?.prompt ?: ""
        val styleText = selectedStylePrompt?.prompt ?: ""
        
        val fullPrompt = when {
            contentText.isNotEmpty() && styleText.isNotEmpty() -> "$contentText, $styleText"
            contentText.isNotEmpty() -> contentText
            styleText.isNotEmpty() -> styleText
            else -> ""
        }
        
        // The current text is trimmed before comparing, and the field is rewritten only when it
        // differs. Any text the user typed by hand is replaced whenever a tap yields a different
        // combination.
        val currentText = binding?.etPrompt?.text?.toString()?.trim() ?: ""
        if (currentText != fullPrompt) {
            binding?.etPrompt?.setText(fullPrompt)
        }
    }
    
    private fun setupCreateButton() {
        ClickUtils.setOnClickListener(binding?.btnCreate!!) {
            val prompt = binding?.etPrompt?.text?.toString()?.trim() ?: ""
            
            // The prompt is trimmed first, so whitespace-only input counts as empty and never
            // reaches the check.
            if (prompt.isEmpty()) {
                ToastUtil.show(requireContext(), "请输入提示词或选择内容提示词")
                return@setOnClickListener
            }
            
            LogUtils.d(TAG, "创建按钮点击，提示词: $prompt")
            
            checkSensitiveWordAndGenerate(prompt)
        }
    }
    
    /**
     * The loading dialog shown here is not dismissed on success. The next step shows its own
     * generation message instead, and only the error path dismisses it here.
     */
    private fun checkSensitiveWordAndGenerate(inputText: String) {
        LogUtils.d(TAG, "开始敏感词检测，文本: $inputText")
        
        LoadingDialogUtils.show(requireActivity(), "正在检测...")
        
        publicRepository.checkSensitiveWord(inputText, object : BaseRepository.OnResponseListener<Boolean> {
            // Any success callback moves on to generation; the Boolean payload is not inspected.
            override fun onSuccess(data: Boolean?) {
                LogUtils.d(TAG, "敏感词检测通过，继续生成流程")
                proceedWithGeneration(inputText)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LoadingDialogUtils.dismiss()
                LogUtils.e(TAG, "敏感词检测失败: code=$code, errorMsg=$errorMsg")
                
                // An error code of 1, or a message containing the sensitive-word text, is reported
                // as a content problem together with the server message. Any other error gets the
                // generic failure toast.
                if (code == 1 || errorMsg.contains("敏感词") || errorMsg.contains("敏感")) {
                    ToastUtil.show(requireContext(), "文字内容包含敏感词，$errorMsg，请修改后重试")
                } else {
                    ToastUtil.show(requireContext(), "检测失败：$errorMsg")
                }
            }
        })
    }
    
    private fun proceedWithGeneration(inputText: String) {
        // Starts the attempt chain at retry count 0, which is the first request.
        proceedWithGenerationWithRetry(inputText, 0)
    }
    
    /**
     * retryCount 0 opens the dialog, and later attempts reuse it with a progress message such as
     * "(2/3)". With MAX_RETRY_COUNT at 3, one tap can send at most four requests.
     */
    private fun proceedWithGenerationWithRetry(inputText: String, retryCount: Int) {
        LogUtils.d(TAG, "开始制作模板（文字方式），重试次数: $retryCount")
        LogUtils.d(TAG, "参数: moduleId=${moduleId}, type=${type}, makeType=${makeType}, text=${inputText}")
        
        if (retryCount == 0) {
            LoadingDialogUtils.show(requireActivity(), "正在生成，请稍候...")
        } else {
            LoadingDialogUtils.updateMessage("正在重试生成... ($retryCount/${MAX_RETRY_COUNT})")
        }
        
        // moduleId, type and makeType are the fixed fields declared further down; only the text
        // changes between taps.
        publicRepository.newMakeModuleWithTextOnly(moduleId, type, makeType, inputText, object : BaseRepository.OnResponseListener<SzkjMakeModuleRespAPPVO> {
            override fun onSuccess(data: SzkjMakeModuleRespAPPVO?) {
                LoadingDialogUtils.dismiss()
                LogUtils.d(TAG, "制作成功: $data")
                handleMakeModuleResponse(data)
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e(TAG, "制作失败: code=$code, msg=$errorMsg, 当前重试次数: $retryCount")
                
                // Retry only on server/network-like failures, up to MAX_RETRY_COUNT times
                val shouldRetry = (code == 404 || code == 500 || errorMsg.contains("404") || errorMsg.contains("网络") || errorMsg.contains("连接") || errorMsg.contains("timeout") || errorMsg.contains("Timeout")) && retryCount < MAX_RETRY_COUNT
                
                // Example: a 500 on the first request (retryCount 0) schedules attempt 1. A 500 on
                // the fourth request (retryCount 3) fails the count check and falls to the else
                // branch.
                if (shouldRetry) {
                    val nextRetryCount = retryCount + 1
                    LogUtils.d(TAG, "准备重试，延迟 ${RETRY_DELAY_MS}ms 后执行第 $nextRetryCount 次重试")
                    
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The retry runs on the main looper after RETRY_DELAY_MS (1000 ms). It is
                        // dropped when the fragment is no longer added or is being removed, so
                        // requireContext and requireActivity in the next attempt are not reached
                        // without a host.
                        if (isAdded && !isRemoving) {
                            proceedWithGenerationWithRetry(inputText, nextRetryCount)
                        }
                    }, RETRY_DELAY_MS)
                } else {
                    LoadingDialogUtils.dismiss()
                    
                    // The message is chosen by count, not by error kind. A non-retryable error on
                    // the last retry still reports that all retries were used.
                    if (retryCount >= MAX_RETRY_COUNT) {
                        LogUtils.e(TAG, "已达到最大重试次数 ($MAX_RETRY_COUNT)，停止重试")
                        ToastUtil.show(requireContext(), "生成失败，已重试 $MAX_RETRY_COUNT 次，请稍后重试")
                    } else {
                        ToastUtil.show(requireContext(), "生成失败: $errorMsg")
                    }
                }
            }
        })
    }
    
    /**
     * The decision runs as follows. A null response shows an "empty data" toast. A non-empty
     * result with a non-empty resultList opens the result screen. A non-empty result with a null
     * or empty list is treated as a request id and opens the progress screen. An empty or null
     * result shows a failure toast.
     */
    private fun handleMakeModuleResponse(response: SzkjMakeModuleRespAPPVO?) {
        if (response == null) {
            ToastUtil.show(requireContext(), "生成失败：服务器返回数据为空")
            return
        }
        
        val result = response.result
        val resultList = response.resultList
        
        LogUtils.d(TAG, "制作结果: result=$result, resultList=$resultList")
        
        if (!result.isNullOrEmpty()) {
            if (!resultList.isNullOrEmpty()) {
                LogUtils.d(TAG, "制作成功，结果: $result, 结果列表: $resultList")
                navigateToCreationResult(response)
            } else {
                LogUtils.d(TAG, "制作请求已提交，requestId: $result，跳转到制作中界面")
                // The !! cannot throw here, because isNullOrEmpty was false for result just above.
                navigateToCreationProgress(result!!, response)
            }
        } else {
            LogUtils.d(TAG, "result为空，制作失败")
            ToastUtil.show(requireContext(), "生成失败，请重试")
        }
    }
    
    /**
     * Both branches put the same extras, built from fixed values plus this fragment's moduleId and
     * the request id. They differ only in the activity class and whose TYPE_VIDEO constant is
     * used.
     */
    private fun navigateToCreationProgress(requestId: String, response: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "跳转到制作中界面")
        LogUtils.d(TAG, "requestId: $requestId")
        LogUtils.d(TAG, "moduleId: $moduleId")
        
        val viewType = PayPopManager.getInstance().viewType
        // viewType 0 is what the logs call audit mode; every other value, including unset ones,
        // takes the non-vest branch.
        val isAuditMode = viewType == 0
        
        LogUtils.d(TAG, "viewType: $viewType, isAuditMode: $isAuditMode")
        
        val intent = if (isAuditMode) {
            LogUtils.d(TAG, "审核模式，使用 QZCreationProgressVestActivity")
            Intent(requireContext(), MFCCreationProgressVestActivity::class.java).apply {
                putExtra("template_id", moduleId.toString())
                putExtra("template_title", "文字转视频")
                putExtra("template_type", MFCCreationProgressVestActivity.TYPE_VIDEO)
                putExtra("processing_image_url", "")
                putExtra("local_image_path", "")
                putExtra("is_using_face_library", false)
                putExtra("face_num", 0L)
                putExtra("make_time", 30L)
                putExtra("template_cover_url", "")
                putExtra("resultcover_time", 0L)
                putExtra("template_points", 0L)
                putExtra("is_free_template", true)
                putExtra("make_request_id", requestId)
            }
        } else {
            LogUtils.d(TAG, "非审核模式，使用 QZCreationProgressActivity")
            Intent(requireContext(), MFCCreationProgressActivity::class.java).apply {
                putExtra("template_id", moduleId.toString())
                putExtra("template_title", "文字转视频")
                putExtra("template_type", MFCCreationProgressActivity.TYPE_VIDEO)
                putExtra("processing_image_url", "")
                putExtra("local_image_path", "")
                putExtra("is_using_face_library", false)
                putExtra("face_num", 0L)
                putExtra("make_time", 30L)
                putExtra("template_cover_url", "")
                putExtra("resultcover_time", 0L)
                putExtra("template_points", 0L)
                putExtra("is_free_template", true)
                putExtra("make_request_id", requestId)
            }
        }
        startActivity(intent)
    }
    
    /**
     * The result string is placed first, followed by every resultList entry. For example, result
     * "a" and list ["b", "c"] give ["a", "b", "c"], and an empty result is left out.
     */
    private fun navigateToCreationResult(response: SzkjMakeModuleRespAPPVO) {
        LogUtils.d(TAG, "制作成功，跳转到结果页面")
        
        val result = response.result ?: ""
        val resultList = response.resultList ?: emptyList()
        
        val allResults = ArrayList<String>()
        if (result.isNotEmpty()) {
            allResults.add(result)
        }
        allResults.addAll(resultList)
        
        val intent = Intent(requireContext(), MFCCreationResultActivity::class.java).apply {
            putExtra("result_type", MFCCreationResultActivity.RESULT_TYPE_VIDEO)
            putExtra("result_id", result)
            putExtra("result_title", "文字转视频")
            putStringArrayListExtra("result_images", ArrayList(allResults))
            putExtra("EXTRA_RESULTCOVER_TIME", 0L)
            putExtra("is_points_created", false)
            putExtra("is_free_created", false)
            putExtra("is_free_template", true)
        }
        startActivity(intent)
    }


    
    /**
     * A fixed one-second delay is used before each retry, with no backoff, and it is read by the
     * postDelayed call in the retry path.
     */
    private val MAX_RETRY_COUNT = 3
    private val RETRY_DELAY_MS = 1000L
    
    /**
     * On success it replaces categoryList, takes tabId from the first tab entry, and rebuilds the
     * tabs. On error it only logs, so the existing tabs and pages stay as they were.
     */
    private fun loadCategoryData() {
        LogUtils.d("AICreateFragment", "开始加载分类数据")


        categoryDataManager.getCategoryData(0, object : CategoryDataManager.CategoryDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>) {
                LogUtils.d("AICreateFragment", "分类数据获取成功，tabList数量: ${tabList.size}, categoryList数量: ${categoryList.size}")
                // The callback parameter has the same name and shadows the field, so the qualified
                // receiver is needed to write the fragment's list.
                this@BMWAICreateFragment.categoryList = categoryList

                tabId = tabList.firstOrNull()?.id ?: 0L

                setupTabLayout()
            }
            
            override fun onError(errorMsg: String) {
                LogUtils.e("AICreateFragment", "分类数据获取失败: $errorMsg")

            }
        })
    }





    
    /**
     * All tabs are cleared and one is added per category in list order, which keeps tab indexes
     * aligned with the pager pages built right after.
     */
    private fun setupTabLayout() {
        LogUtils.d("AICreateFragment", "开始设置TabLayout，分类数量: ${categoryList.size}")
        
        binding?.tabLayout?.removeAllTabs()
        
        categoryList.forEach { category ->
            val tab = binding?.tabLayout?.newTab()?.setText(category.name)
            tab?.let {
                binding?.tabLayout?.addTab(it)
            }

        }
        

        setupViewPager()
        

        // Tab taps move the pager with smooth scrolling, and page swipes select the matching tab
        // through the callback in setupViewPager, so the two stay in step.
        binding?.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val position = tab.position

                binding?.viewPager?.setCurrentItem(position, true)
                // getOrNull keeps the log safe when the tab count and list size differ.
                val category = categoryList.getOrNull(position)
                LogUtils.d("AICreateFragment", "选中Tab: ${category?.name}, position: $position")
            }
            
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        
        LogUtils.d("AICreateFragment", "TabLayout设置完成")
    }
    

    
    /**
     * The adapter is built from the categoryList and tabId current at this call. A new category
     * load creates a fresh adapter rather than updating the old one.
     */
    private fun setupViewPager() {
        LogUtils.d("AICreateFragment", "开始设置ViewPager2")
        

        viewPagerAdapter = InspirationCategoryPagerAdapter(requireActivity(), categoryList, tabId)
        binding?.viewPager?.adapter = viewPagerAdapter
        

        binding?.viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                binding?.tabLayout?.getTabAt(position)?.select()
                LogUtils.d("AICreateFragment", "ViewPager2切换到页面: $position")
            }
        })
        
        LogUtils.d("AICreateFragment", "ViewPager2设置完成")
    }

    



    /**
     * Replaced as a whole on each successful template load, and empty until then.
     */
    private var moduleList: List<SzkjModuleRespAPPVO> = emptyList()
    
    /**
     * Two columns with no per-item span rules, so every template takes one cell.
     */
    private fun setupRecyclerView() {
        val layoutManager = GridLayoutManager(requireContext(), 2)
        binding?.rvGallery?.layoutManager = layoutManager

        templateAdapter = TemplateAdapter(
            onTemplateClick = { module, position ->
                handleModuleClick(module, position)
            },
            sourceType = "video"
        )

        binding?.rvGallery?.adapter = templateAdapter
        LogUtils.d("AICreateFragment", "RecyclerView设置完成，使用两列布局")
    }

    /**
     * Fixed values sent with every text-only make request; moduleId is also passed as template_id
     * to the progress screen.
     */
    private val moduleId: Long = 11732
    private val type: Int = 1
    private val makeType: Int = 3

    /**
     * Of the three lists delivered on success, only moduleList is kept; tabList and categoryList
     * are ignored here. On error it only logs, so the gallery keeps whatever it already showed.
     */
    private fun loadModuleData() {
        LogUtils.d("AICreateFragment", "开始加载模板数据")

        categoryDataManager.getTemplateData(2L, object : CategoryDataManager.TemplateDataCallback {
            override fun onSuccess(tabList: List<SzkjModuleCategoryRespAPPVO>, categoryList: List<SzkjModuleCategoryRespAPPVO>, moduleList: List<SzkjModuleRespAPPVO>) {
                LogUtils.d("AICreateFragment", "模板数据获取成功，数量: ${moduleList.size}")
                this@BMWAICreateFragment.moduleList = moduleList

                setupModuleRecyclerView()
                
                moduleList.forEach { module ->
                    val name = module.name
                    val describe = module.describe
                    LogUtils.d("AICreateFragment", "模板: $name, 描述: $describe")
                }
            }

            override fun onError(errorMsg: String) {
                LogUtils.e("AICreateFragment", "模板数据获取失败: $errorMsg")

            }
        })
    }

    private fun setupModuleRecyclerView() {
        // Returning on an empty list means an empty response never clears items already shown in
        // the gallery.
        if (moduleList.isEmpty()) {
            LogUtils.w("AICreateFragment", "模块数据为空，跳过设置")
            return
        }

        LogUtils.d("AICreateFragment", "设置模块RecyclerView，数据数量: ${moduleList.size}")
        templateAdapter.setData(moduleList)
        LogUtils.d("AICreateFragment", "模块RecyclerView设置完成")
    }

    private fun handleModuleClick(module: SzkjModuleRespAPPVO, position: Int) {
        LogUtils.d("AICreateFragment", "点击模块: ${module.name}, position: $position")
        LogUtils.d("AICreateFragment", "模板ID: ${module.id}")
        LogUtils.d("AICreateFragment", "玩法类型: ${module.playType}")

        // A null id is tracked as an empty string before navigation.
        UmengEventTracker.trackMoreClick(requireContext(), "result", module.id?.toString() ?: "")
        navigateToTemplateDetail(module)
    }

    private fun navigateToTemplateDetail(module: SzkjModuleRespAPPVO) {
        LogUtils.d("AICreateFragment", "跳转到模板详情页面")

        // The mode is read at each click, so a change in viewType applies to the next tap.
        val isAuditMode = PayPopManager.getInstance().viewType == 0
        LogUtils.d("AICreateFragment", "是否审核模式: $isAuditMode")

        val intentClass = if (isAuditMode) {
            TemplateDetailVestActivity::class.java
        } else {
            TemplateDetailActivity::class.java
        }

        // This local moduleId shadows the fragment's fixed field for the rest of the method.
        val moduleId = module.id
        val moduleName = module.name
        val moduleMakeType = module.makeType
        LogUtils.d("QQAICreateFragment", "模块详细信息 - id: $moduleId, name: $moduleName, makeType: $moduleMakeType")
        
        // Both fields are compared as Long values, so a null makeType or moduleType never matches
        // and falls through to the detail screen. The banner screen receives the id, or 0 when it
        // is null, along with a load mode telling it to fetch module info.
        if (module.makeType == 0L && module.moduleType == 2L) {
            LogUtils.d("QQAICreateFragment", "makeType=0且moduleType=2，跳转到BannerCollectionActivity")
            LogUtils.d("QQAICreateFragment", "module.id: ${module.id}, moduleType: ${module.moduleType}")
            LogUtils.d("QQAICreateFragment", "将使用getModuleInfo接口获取模块详情")
            
            val bannerCollectionIntent = Intent(requireContext(), BannerCollectionActivity::class.java).apply {
                putExtra("moduleId", module.id ?: 0L)
                putExtra("source", "QQAICreateFragment")
                putExtra("loadMode", "moduleInfo")
                putExtra("moduleName", module.name ?: "")
            }
            LogUtils.d("QQAICreateFragment", "开始启动BannerCollectionActivity，moduleId=${module.id}")
            startActivity(bannerCollectionIntent)
            LogUtils.d("QQAICreateFragment", "BannerCollectionActivity启动完成")
            return
        }
        
        LogUtils.d("QQAICreateFragment", "makeType=${module.makeType}, moduleType=${module.moduleType}，跳转到TemplateDetailActivity")

        // Only the detail path records this event; the banner path returns before reaching it.
        UmengEventTracker.trackPhotoClick(requireContext(), "module", module.id?.toString())


        // The class chosen above by viewType is used here, with the id and name sent as strings
        // that default to empty when null.
        val intent = Intent(requireContext(), intentClass).apply {
            putExtra("template_id", module.id?.toString() ?: "")
            putExtra("template_title", module.name ?: "")
            putExtra("source", "QQAICreateFragment")
        }

        startActivity(intent)
    }
}
