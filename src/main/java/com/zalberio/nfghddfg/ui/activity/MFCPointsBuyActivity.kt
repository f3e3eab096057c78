/*
 * Runs the points top-up screen: it loads the points packages, shows them in a grid, and starts an
 * Alipay or WeChat Pay order for the chosen package, then refreshes the user's points balance.
 * Loading the list is asynchronous. When it arrives, the adapter's selection listener and a posted
 * default-selection step decide which payment rows are visible. Choosing a package or a payment
 * method after setup goes straight into attemptPayOrPrompt. That path checks iosId, may switch the
 * method without paying, creates a server order and hands it to SecurePaymentManager. WeChat
 * results also come back through sticky EventBus events, which are handled between onResume and
 * onPause.
 */
package com.zalberio.nfghddfg.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.databinding.ActivityPointsBuyBinding
import com.zalberio.nfghddfg.event.WeChatPaymentResultEvent
import com.zalberio.nfghddfg.model.PayPopPointsVO
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.payment.AlipayUtil
import com.zalberio.nfghddfg.payment.SecurePaymentManager
import com.zalberio.nfghddfg.payment.SecurePaymentManager.PaymentMethod
import com.zalberio.nfghddfg.payment.SecurePaymentManager.PaymentResultCallback
import com.zalberio.nfghddfg.payment.WechatPayUtil
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.ui.adapter.PointsBuyAdapter
import com.zalberio.nfghddfg.ui.dialog.CommonPopupDialog
import com.zalberio.nfghddfg.utils.BreathButton
import com.zalberio.nfghddfg.utils.ClickUtils
import com.zalberio.nfghddfg.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.utils.LogUtils
import com.zalberio.nfghddfg.utils.ToastUtil
import com.zalberio.nfghddfg.utils.UmengEventTracker
import com.zalberio.nfghddfg.utils.UserInfoManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * The adapter, the list and the selected method are shared between the click listeners and the
 * repository callbacks. The adapter is replaced each time the list is set up, so every reader
 * checks isInitialized first.
 */
class MFCPointsBuyActivity : BaseActivity<ActivityPointsBuyBinding>() {

    /**
     * Assigned only in setupRecycler or setupEmptyRecycler, after the repository answers. Before
     * that, anything reading it must guard with ::adapter.isInitialized.
     */
    private lateinit var adapter: PointsBuyAdapter
    private val publicRepository = PublicRepository()
    /**
     * Holds the pointsList of the first "getpoint" config from the last successful load. It stays
     * empty when that config is missing or the request fails.
     */
    private var pointsGoodsList: List<PayPopPointsVO> = emptyList()

    /**
     * This code (1 or 2) is the UI selection. createOrder uses a different code for the same
     * choices: 1 for Alipay and 0 for WeChat.
     */
    private var selectedPaymentMethod: Int = 2 // 1-支付宝 2-微信
    /**
     * Read by selectPaymentMethod to decide whether a selection change also starts a payment. It
     * is true only during initView and inside switchPaymentMethodWithoutPaying.
     */
    private var isInitializing = true // 标记是否正在初始化，防止重复触发支付

    override fun getViewBinding(inflater: LayoutInflater): ActivityPointsBuyBinding {
        return ActivityPointsBuyBinding.inflate(inflater)
    }

    /**
     * Order matters here. setupPaymentMethodSelection runs while isInitializing is still true, so
     * its default WeChat selection does not try to pay. The goods request returns later, after the
     * flag has been cleared.
     */
    override fun initView() {
        // 接收积分数量
        val points = intent?.getIntExtra("points", 0) ?: 0
        // This is only the value passed in the intent, or 0 if none was passed.
        // verifyAndRefreshUserInfo overwrites it about a second after onResume.
        binding?.tvPoints?.text = points.toString()

        // 返回按钮
        ClickUtils.setOnClickListener(binding!!.ivBack) {
            // 埋点：关闭积分购买
            val templateId = intent?.getStringExtra("template_id") ?: ""
            val collectId = intent?.getStringExtra("collect_id") ?: ""
            // The goods list may not have loaded yet when back is pressed. In that case the
            // adapter is uninitialized, the id is empty, and the tracker receives null.
            val goodsId = (if (::adapter.isInitialized) adapter.getSelected() else null)?.id?.toString() ?: ""
            
            UmengEventTracker.trackPayClick(
                context = this,
                clickName = "pay_page_close",
                moduleId = if (templateId.isNotEmpty()) templateId else null,
                collectId = if (collectId.isNotEmpty()) collectId else null,
                payGoodsId = if (goodsId.isNotEmpty()) goodsId else null
            )
            finish()
        }

        // 设置支付方式选择逻辑
        setupPaymentMethodSelection()

        // 设置购买按钮点击事件
        ClickUtils.setOnClickListener(binding!!.btnBuyNow) {
            handleBuyNowClick()
        }

        // 设置协议链接
        setupAgreementLinks()

        // 加载积分商品数据
        loadPointsGoodsData()

        // 初始化完成，设置标志
        isInitializing = false

        // 开始按钮呼吸动画
        binding?.btnBuyNow?.let { BreathButton.start(it) }
    }

    /**
     * 设置协议链接
     */
    private fun setupAgreementLinks() {
        // 用户协议链接
        binding?.tvUserAgreement?.let { textView ->
            ClickUtils.setOnClickListener(textView) {
                try {
                    // 跳转到用户协议页面
                    val intent = Intent(this@MFCPointsBuyActivity, MFCUserAgreementActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    // 如果跳转失败，显示简单提示
                    Toast.makeText(this@MFCPointsBuyActivity, "跳转失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 隐私政策链接
        binding?.tvPrivacyPolicy?.let { textView ->
            ClickUtils.setOnClickListener(textView) {
                try {
                    // 跳转到隐私政策页面
                    val intent = Intent(this@MFCPointsBuyActivity, MFCPrivacyPolicyActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    // 如果跳转失败，显示简单提示
                    Toast.makeText(this@MFCPointsBuyActivity, "跳转失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 会员服务协议链接
        binding?.tvMembershipServiceAgreement?.let { textView ->
            ClickUtils.setOnClickListener(textView) {
                try {
                    // 跳转到会员服务协议页面
                    val intent = Intent(this@MFCPointsBuyActivity, MFCMembershipServiceAgreementActivity::class.java)
                    startActivity(intent)
                } catch (e: Exception) {
                    // 如果跳转失败，显示简单提示
                    Toast.makeText(this@MFCPointsBuyActivity, "跳转失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Nothing is cached here: each call replaces pointsGoodsList and builds a new adapter. On an
     * error, or when no config has type "getpoint", the grid is left empty, so attemptPayOrPrompt
     * finds no selection and does nothing.
     */
    private fun loadPointsGoodsData() {
        LogUtils.d("PointsBuyActivity", "=== 开始加载积分商品数据 ===")

        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(paymentConfig: SzkjGoodsPayPopRespMapVO) {
                LogUtils.d("PointsBuyActivity", "获取付费弹窗配置成功")
                LogUtils.d("PointsBuyActivity", "配置列表数量: ${paymentConfig.list?.size ?: 0}")

                // 查找积分商品配置
                val pointsConfig = paymentConfig.list?.find { it.type == "getpoint" }

                // Only the first config whose type equals "getpoint" is used. Any other entries in
                // paymentConfig.list are ignored.
                if (pointsConfig != null) {
                    LogUtils.d("PointsBuyActivity", "找到积分商品配置: ${pointsConfig.name}")

                    // 获取积分商品列表
                    val pointsList = pointsConfig.pointsList ?: emptyList()
                    LogUtils.d("PointsBuyActivity", "原始积分商品数量: ${pointsList.size}")

                    // 保存积分商品列表
                    pointsGoodsList = pointsList

                    // 详细打印每个商品的信息
                    pointsGoodsList.forEachIndexed { index, points ->
                        LogUtils.d("PointsBuyActivity", "--- 积分商品${index} 详细信息 ---")
                        LogUtils.d("PointsBuyActivity", "积分商品ID: ${points.id}")
                        LogUtils.d("PointsBuyActivity", "积分商品名称: ${points.name}")
                        LogUtils.d("PointsBuyActivity", "积分商品价格: ${points.price}")
                        LogUtils.d("PointsBuyActivity", "积分数量: ${points.points}")
                        LogUtils.d("PointsBuyActivity", "积分赠送: ${points.giftPoints}")
                        LogUtils.d("PointsBuyActivity", "支付类型: ${points.iosId}")
                        LogUtils.d("PointsBuyActivity", "--- 积分商品${index} 信息结束 ---")
                    }

                    LogUtils.d("PointsBuyActivity", "准备设置RecyclerView，数据数量: ${pointsGoodsList.size}")

                    // 设置 RecyclerView
                    if (pointsGoodsList.isNotEmpty()) {
                        // An empty pointsList goes through setupEmptyRecycler instead. No
                        // selection listener and no default-selection step are installed there.
                        setupRecycler()
                    } else {
                        LogUtils.w("PointsBuyActivity", "积分商品列表为空，设置空RecyclerView")
                        setupEmptyRecycler()
                    }
                } else {
                    LogUtils.w("PointsBuyActivity", "未找到积分商品配置，不展示任何内容")

                    // 设置空列表，不展示任何内容
                    setupEmptyRecycler()
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("PointsBuyActivity", "获取积分商品数据失败: $errorMsg")
                ToastUtil.show(this@MFCPointsBuyActivity, "获取积分商品数据失败")

                // 设置空列表，不展示任何内容
                setupEmptyRecycler()
            }
        })
    }

    /**
     * This builds a fresh adapter every time, so any earlier selection is discarded. The
     * listener's fromUserSelect flag separates taps from selections the adapter makes itself. Only
     * taps are tracked and start a payment, so the page does not open a payment sheet on its own
     * when the list arrives.
     */
    private fun setupRecycler() {
        // 初始化适配器
        adapter = PointsBuyAdapter()

        // 设置 RecyclerView
        binding!!.recyclerView.layoutManager = GridLayoutManager(this, 3)
        binding!!.recyclerView.adapter = adapter

        // 设置选中监听
        adapter.setOnItemSelectedListener { selectedItem, fromUserSelect ->
            if (selectedItem != null) {
                // 埋点：用户选择积分商品（仅在用户主动选择时）
                if (fromUserSelect) {
                    // The empty string is passed straight to the tracker when these extras are
                    // missing. The back button instead turns an empty value into null.
                    val templateId = intent?.getStringExtra("template_id") ?: ""
                    val collectId = intent?.getStringExtra("collect_id") ?: ""
                    UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, selectedItem.id.toString())
                    LogUtils.d("PointsBuyActivity", "用户选择积分商品: ${selectedItem.name}, ID: ${selectedItem.id}")
                }
                
                // 根据选中的积分商品控制支付方式显示
                updatePaymentMethodVisibility(selectedItem)

                // 仅用户手动选择商品后尝试支付
                if (fromUserSelect) {
                    // A tap on a package pays at once with the current method.
                    // updatePaymentMethodVisibility has already run, so a method the package does
                    // not allow has been switched beforehand.
                    attemptPayOrPrompt()
                }
            }
        }

        // 设置数据
        LogUtils.d("PointsBuyActivity", "设置积分商品列表，数量: ${pointsGoodsList.size}")
        // The default selection is read in the posted block below, not right after submitList. It
        // then runs on a later main-thread message.
        adapter.submitList(pointsGoodsList)

        // 初始化时根据默认选中的积分商品更新支付方式显示
        binding?.recyclerView?.post {
            // The selection is tracked and the payment rows are updated, but no payment starts.
            // updatePaymentMethodVisibility switches methods only through
            // switchPaymentMethodWithoutPaying.
            val selectedItem = adapter.getSelected()
            if (selectedItem != null) {
                // 埋点：页面初始化时追踪默认选中积分商品
                val templateId = intent?.getStringExtra("template_id") ?: ""
                val collectId = intent?.getStringExtra("collect_id") ?: ""
                UmengEventTracker.trackPayClick(this, "pay_page_pay", templateId, collectId, selectedItem.id.toString())
                LogUtils.d("PointsBuyActivity", "页面初始化，追踪默认选中积分商品: ${selectedItem.name}, ID: ${selectedItem.id}")
                updatePaymentMethodVisibility(selectedItem)
            }
        }
    }

    /**
     * The empty adapter keeps ::adapter initialized, so later getSelected calls can still run and
     * simply find nothing selected.
     */
    private fun setupEmptyRecycler() {
        // 初始化适配器但不设置数据
        adapter = PointsBuyAdapter()

        // 设置 RecyclerView
        binding!!.recyclerView.layoutManager = GridLayoutManager(this, 3)
        binding!!.recyclerView.adapter = adapter
        // No selection listener is set here, so nothing on this path can start a payment.
        adapter.submitList(emptyList())
    }

    /**
     * 设置支付方式选择
     */
    private fun setupPaymentMethodSelection() {
        // 微信支付选择
        binding?.layoutWechatPay?.let { layout ->
            ClickUtils.setOnClickListener(layout) {
                // After initView, tapping either payment row reselects it and also tries to pay
                // with the selected package.
                selectPaymentMethod(2)
            }
        }

        // 支付宝支付选择
        binding?.layoutAlipay?.let { layout ->
            ClickUtils.setOnClickListener(layout) {
                selectPaymentMethod(1)
            }
        }

        // 默认选中微信支付
        selectPaymentMethod(2)
    }

    /**
     * 选择支付方式
     * @param paymentMethod 支付方式：1-支付宝 2-微信
     */
    private fun selectPaymentMethod(paymentMethod: Int) {
        // The flag is read before anything else. The default selectPaymentMethod(2) in
        // setupPaymentMethodSelection runs while isInitializing is still true, so it only updates
        // the check icons. Any later call goes on to attemptPayOrPrompt, except calls made through
        // switchPaymentMethodWithoutPaying, which hold the flag while switching.
        val wasInitializing = isInitializing
        // Any value other than 1 or 2 is still stored, but neither icon branch below matches it,
        // so the icons stay as they were.
        selectedPaymentMethod = paymentMethod

        // 更新选中状态UI
        when (paymentMethod) {
            1 -> { // 支付宝
                binding?.ivWechatCheck?.setImageResource(R.mipmap.icon_pay_nor)
                binding?.ivAlipayCheck?.setImageResource(R.mipmap.icon_pay_sel)
                LogUtils.d("PointsBuyActivity", "选择支付宝支付")
            }
            2 -> { // 微信支付
                binding?.ivWechatCheck?.setImageResource(R.mipmap.icon_pay_sel)
                binding?.ivAlipayCheck?.setImageResource(R.mipmap.icon_pay_nor)
                LogUtils.d("PointsBuyActivity", "选择微信支付")
            }
        }

        // 如果不是在初始化阶段，则触发支付
        if (!wasInitializing) {
            // The stored method is read again inside attemptPayOrPrompt, so the payment uses the
            // value just set.
            attemptPayOrPrompt()
        }
    }

    /**
     * Changes the method and its icons without paying. The earlier flag value is saved and
     * restored in finally, so a nested call or an exception cannot leave isInitializing stuck at
     * true.
     */
    private fun switchPaymentMethodWithoutPaying(paymentMethod: Int) {
        val previous = isInitializing
        isInitializing = true
        try {
            selectPaymentMethod(paymentMethod)
        } finally {
            isInitializing = previous
        }
    }

    /**
     * 根据选中的积分商品控制支付方式显示
     * @param selectedPointsItem 选中的积分商品
     */
    private fun updatePaymentMethodVisibility(selectedPointsItem: PayPopPointsVO?) {
        // A null item shows both rows and leaves selectedPaymentMethod unchanged.
        if (selectedPointsItem == null) {
            // 没有选中商品时，显示所有支付方式
            LogUtils.d("PointsBuyActivity", "没有选中的积分商品，显示所有支付方式")
            binding?.layoutWechatPay?.visibility = View.VISIBLE
            binding?.layoutAlipay?.visibility = View.VISIBLE
            return
        }

        // 安全地解析 iosId，如果为空或无效则使用默认值 2（双开）
        val iosId = selectedPointsItem.iosId ?: ""
        // iosId decides which payment rows are shown. A null or empty value, or text that toInt
        // cannot parse (for example "a"), falls back to 2, which means both rows.
        val paymentType = try {
            if (iosId.isNotEmpty()) iosId.toInt() else 2
        } catch (e: Exception) {
            LogUtils.e("PointsBuyActivity", "解析 iosId 失败: $iosId", e)
            2 // 默认使用双开
        }

        LogUtils.d("PointsBuyActivity", "根据积分商品 iosId=$paymentType 控制支付方式显示，商品: ${selectedPointsItem.name}")

        // A number outside 0..2, for example 5, reaches else. Both rows are shown and the
        // selection is not changed. handlePaymentMethodSelected will still reject both methods for
        // that package.
        when (paymentType) {
            0 -> { // 仅微信支付
                binding?.layoutWechatPay?.visibility = View.VISIBLE
                binding?.layoutAlipay?.visibility = View.GONE

                // 如果当前选择的是支付宝支付，自动切换到微信
                if (selectedPaymentMethod == 1) {
                    // This switch only updates the selection and icons; it does not attempt
                    // payment.
                    switchPaymentMethodWithoutPaying(2)
                }
            }
            // For example, iosId "1" while WeChat (2) is selected hides the WeChat row and quietly
            // switches the selection to Alipay.
            1 -> { // 仅支付宝支付
                binding?.layoutWechatPay?.visibility = View.GONE
                binding?.layoutAlipay?.visibility = View.VISIBLE

                // 如果当前选择的是微信支付，自动切换到支付宝
                if (selectedPaymentMethod == 2) {
                    switchPaymentMethodWithoutPaying(1)
                }
            }
            // Both rows are shown and the current selection is kept as it is.
            2 -> { // 微信支付+支付宝都支持
                binding?.layoutWechatPay?.visibility = View.VISIBLE
                binding?.layoutAlipay?.visibility = View.VISIBLE
            }
            else -> { // 其他值，默认显示所有
                binding?.layoutWechatPay?.visibility = View.VISIBLE
                binding?.layoutAlipay?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same path as a package tap or a method tap. The button adds no checks of its own.
     */
    private fun handleBuyNowClick() {
        // 直接尝试发起支付或提示
        attemptPayOrPrompt()
    }

    /**
     * Every payment entry point ends up here: package taps, method taps after setup, and the buy
     * button. Without an adapter, or with nothing selected, it returns quietly without a message.
     */
    private fun attemptPayOrPrompt() {
        // The adapter can still be uninitialized if the buy button is tapped before the goods
        // request has answered.
        val selectedItem = if (::adapter.isInitialized) adapter.getSelected() else null
        if (selectedItem == null) {
            LogUtils.d("PointsBuyActivity", "没有选中的积分商品，不发起支付")
            return
        }

        LogUtils.d("PointsBuyActivity", "尝试直接支付 - 商品: ${selectedItem.name}, 支付方式: $selectedPaymentMethod")

        // 检查微信和支付宝的安装状态
        LogUtils.d("PointsBuyActivity", "微信安装状态: ${WechatPayUtil.isWXAppInstalled(this)}")
        LogUtils.d("PointsBuyActivity", "支付宝安装状态: ${AlipayUtil.isAlipayInstalled(this)}")

        // 直接根据已选中的支付方式触发支付
        handlePaymentMethodSelected(selectedPaymentMethod, selectedItem)
    }

    /**
     * 处理支付方式选择
     * @param paymentMethod 支付方式：1-支付宝 2-微信
     * @param selectedPointsItem 选中的积分商品
     */
    private fun handlePaymentMethodSelected(paymentMethod: Int, selectedPointsItem: PayPopPointsVO) {
        // iosId is parsed again here instead of trusting the visible rows. This keeps the decision
        // correct even when the selection and the package disagree.
        LogUtils.d("PointsBuyActivity", "用户选择支付方式: $paymentMethod, 积分商品: ${selectedPointsItem.name}")

        // 安全地解析 iosId，如果为空则使用默认值 2（双开）
        val iosId = selectedPointsItem.iosId ?: ""
        // Uses the same fallback as updatePaymentMethodVisibility: null, empty or unparsable iosId
        // becomes 2.
        val buttonSetting = try {
            if (iosId.isNotEmpty()) iosId.toInt() else 2
        } catch (e: Exception) {
            LogUtils.e("PointsBuyActivity", "解析 iosId 失败: $iosId", e)
            2 // 默认使用双开
        }

        // 检查当前选择的支付方式是否可用
        val isCurrentPaymentMethodAvailable = when (paymentMethod) {
            // Alipay (1) is allowed when iosId is 1 or 2, and WeChat (2) when it is 0 or 2. Any
            // other paymentMethod counts as available but matches no branch further down, so
            // nothing happens.
            1 -> buttonSetting == 1 || buttonSetting == 2  // 支付宝可用条件
            2 -> buttonSetting == 0 || buttonSetting == 2  // 微信可用条件
            else -> true
        }

        // 如果当前选择的支付方式不可用，自动切换到可用的支付方式
        if (!isCurrentPaymentMethodAvailable) {
            // For example, iosId "0" with Alipay selected: the selection switches to WeChat
            // without paying, then startWechatPayment runs directly. One tap therefore still opens
            // a single payment.
            LogUtils.w("PointsBuyActivity", "当前选择的支付方式不可用，自动切换到可用的支付方式")
            // buttonSetting 2 cannot reach this point, because with 2 both methods are available.
            // So else covers only numbers outside 0..2, such as 3.
            when (buttonSetting) {
                1 -> {
                    switchPaymentMethodWithoutPaying(1) // 切换到支付宝
                    startAlipayPayment(selectedPointsItem)
                }
                0 -> {
                    switchPaymentMethodWithoutPaying(2) // 切换到微信
                    startWechatPayment(selectedPointsItem)
                }
                else -> {
                    // Reached when iosId is a number other than 0, 1 or 2. Neither method is
                    // accepted, and no order is created.
                    Toast.makeText(this, "支付方式不可用", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        // At this point paymentMethod is known to be allowed for the package.
        when (paymentMethod) {
            1 -> { // 支付宝
                LogUtils.d("PointsBuyActivity", "用户选择支付宝支付")
                startAlipayPayment(selectedPointsItem)
            }
            2 -> { // 微信
                LogUtils.d("PointsBuyActivity", "用户选择微信支付")
                startWechatPayment(selectedPointsItem)
            }
        }
    }

    /**
     * 启动支付宝支付
     * @param selectedPointsItem 选中的积分商品
     */
    private fun startAlipayPayment(selectedPointsItem: PayPopPointsVO) {
        // The install check runs before the loading dialog is shown, so an early return leaves no
        // dialog to dismiss.
        LogUtils.d("PointsBuyActivity", "启动支付宝支付")
        LogUtils.d("PointsBuyActivity", "选中积分商品信息: 名称=${selectedPointsItem.name}, 价格=${selectedPointsItem.price}, ID=${selectedPointsItem.id}")

        // This returns before an order is created, so a missing app costs no server request.
        if (!AlipayUtil.isAlipayInstalled(this)) {
            LogUtils.e("PointsBuyActivity", "支付宝未安装")
            Toast.makeText(this, "请先安装支付宝客户端", Toast.LENGTH_LONG).show()
            return
        }

        // 显示无文字loading
        LoadingDialogUtils.showWithoutText(this)

        // 创建支付宝订单
        publicRepository.createOrder(
            1, // 1-支付宝
            selectedPointsItem.id,
            1, // 积分商品类型
            object : BaseRepository.OnResponseListener<String> {
                // The result is handled inside runOnUiThread, so the dialog dismissal, toasts and
                // payment launch run on the main thread, whatever thread the repository calls back
                // on.
                override fun onSuccess(orderData: String) {
                    LogUtils.d("PointsBuyActivity", "创建订单成功: $orderData")
                    // The loading dialog is dismissed first on every outcome, including the early
                    // return for empty data and the catch.
                    runOnUiThread {
                        // 隐藏loading
                        LoadingDialogUtils.dismiss()

                        try {
                            // 解析订单数据并启动支付宝支付
                            LogUtils.d("PointsBuyActivity", "订单数据: $orderData")

                            // 订单数据为空时不发起支付
                            if (orderData.isNullOrEmpty()) {
                                // An empty order string only dismisses the loading dialog. There
                                // is no message and no payment.
                                return@runOnUiThread
                            }

                            // 编码订单字符串
                            val encodedOrderString = encodeAlipayOrderString(orderData)
                            // The server returns JSON, but it is handed to the Alipay SDK as
                            // key=value pairs. If encoding fails, the raw string goes to the SDK
                            // unchanged.
                            LogUtils.d("PointsBuyActivity", "编码后的订单信息: $encodedOrderString")

                            // 使用支付宝进行支付
                            SecurePaymentManager.pay(
                                this@MFCPointsBuyActivity,
                                PaymentMethod.ALIPAY,
                                encodedOrderString,
                                object : PaymentResultCallback {
                                    // The balance is not trusted from the callback.
                                    // refreshUserInfoAfterPayment fetches it from the server after
                                    // a delay.
                                    override fun onSuccess(orderId: String, paymentMethod: PaymentMethod) {
                                        LogUtils.d("PointsBuyActivity", "支付宝支付成功，订单ID: $orderId")
                                        Toast.makeText(this@MFCPointsBuyActivity, "支付成功", Toast.LENGTH_SHORT).show()

                                        // 刷新用户积分信息
                                        refreshUserInfoAfterPayment()
                                    }

                                    // Known result codes become specific messages. Any other code,
                                    // for example "6001", falls to else and shows the SDK's own
                                    // errorMessage.
                                    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: PaymentMethod) {
                                        LogUtils.e("PointsBuyActivity", "支付宝支付失败: $errorCode - $errorMessage")

                                        // 根据错误码提供更具体的错误信息
                                        val detailedMessage = when (errorCode) {
                                            "4000" -> "订单支付失败，请检查订单信息"
                                            "5000" -> "重复请求，请稍后重试"
                                            "6002" -> "网络连接出错，请检查网络"
                                            "6004" -> "支付结果未知，请查询订单状态"
                                            "6005" -> "支付失败，请重试"
                                            "8000" -> "支付处理中，请稍后查询"
                                            "ALIPAY_NOT_INSTALLED" -> "请先安装支付宝客户端"
                                            else -> "支付失败: $errorMessage"
                                        }

                                        // 显示自定义错误弹窗
                                        showPaymentErrorDialog("支付宝支付失败: $detailedMessage")
                                    }

                                    // A cancellation uses the same error dialog as a failure, only
                                    // with a different text.
                                    override fun onCancel(paymentMethod: PaymentMethod) {
                                        LogUtils.d("PointsBuyActivity", "支付宝支付取消")
                                        showPaymentErrorDialog("支付已取消")
                                    }
                                }
                            )
                        } catch (e: Exception) {
                            LogUtils.e("PointsBuyActivity", "处理订单数据异常: ${e.message}")
                            Toast.makeText(this@MFCPointsBuyActivity, "订单数据处理异常", Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // Dismissing here matters: without it the loading dialog shown before createOrder
                // would stay on screen after a failed order.
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("PointsBuyActivity", "创建订单失败: $errorMsg")
                    // runOnUiThread is used here for the same reason as in onSuccess.
                    runOnUiThread {
                        // 隐藏loading
                        LoadingDialogUtils.dismiss()
                        Toast.makeText(this@MFCPointsBuyActivity, "创建订单失败: $errorMsg", Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }

    /**
     * 启动微信支付
     * @param selectedPointsItem 选中的积分商品
     */
    private fun startWechatPayment(selectedPointsItem: PayPopPointsVO) {
        LogUtils.d("PointsBuyActivity", "启动微信支付")
        LogUtils.d("PointsBuyActivity", "选中积分商品信息: 名称=${selectedPointsItem.name}, 价格=${selectedPointsItem.price}, ID=${selectedPointsItem.id}")

        if (!WechatPayUtil.isWXAppInstalled(this)) {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }

        // 显示无文字loading
        LoadingDialogUtils.showWithoutText(this)

        // 创建微信支付订单
        publicRepository.createOrder(
            0, // 0-微信
            selectedPointsItem.id,
            1, // 积分商品类型
            object : BaseRepository.OnResponseListener<String> {
                // This follows the same flow as the Alipay path, but the order data is passed to
                // SecurePaymentManager without re-encoding.
                override fun onSuccess(orderData: String) {
                    LogUtils.d("PointsBuyActivity", "创建订单成功: $orderData")
                    runOnUiThread {
                        // 隐藏loading
                        LoadingDialogUtils.dismiss()

                        // JSONObject throws when orderData is not a JSON object. The catch then
                        // shows a toast, and no payment starts.
                        try {
                            // 解析订单数据
                            val orderJson = JSONObject(orderData)
                            LogUtils.d("PointsBuyActivity", "订单数据解析成功")

                            // optString returns an empty string for a missing key, so missing
                            // fields do not throw here. They only show up blank in the log.
                            val appId = orderJson.optString("appid")
                            val partnerId = orderJson.optString("partnerid")
                            val prepayId = orderJson.optString("prepayid")
                            val packageValue = orderJson.optString("package")
                            val nonceStr = orderJson.optString("noncestr")
                            val timestamp = orderJson.optString("timestamp")
                            val sign = orderJson.optString("sign")

                            // orderData, not the fields read above, is what is sent to the payment
                            // manager.
                            LogUtils.d("PointsBuyActivity", "微信支付参数: appId=$appId, partnerId=$partnerId, prepayId=$prepayId")

                            // 使用支付工具类，传递完整的订单数据
                            SecurePaymentManager.pay(
                                this@MFCPointsBuyActivity,
                                PaymentMethod.WECHAT,
                                orderData,
                                object : PaymentResultCallback {
                                    // This success callback refreshes the balance with
                                    // refreshUserInfoAfterPayment. A SUCCESS arriving through
                                    // EventBus goes to verifyAndRefreshUserInfo instead.
                                    override fun onSuccess(orderId: String, paymentMethod: PaymentMethod) {
                                        LogUtils.d("PointsBuyActivity", "微信支付成功，订单ID: $orderId")
                                        Toast.makeText(this@MFCPointsBuyActivity, "支付成功", Toast.LENGTH_SHORT).show()

                                        // 刷新用户积分信息
                                        refreshUserInfoAfterPayment()
                                    }

                                    // Unknown codes fall back to errorMessage, for example "支付失败:
                                    // " followed by the SDK text.
                                    override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: PaymentMethod) {
                                        LogUtils.e("PointsBuyActivity", "微信支付失败: $errorCode - $errorMessage")

                                        // 根据错误码提供具体的错误信息
                                        val detailedMessage = when (errorCode) {
                                            "COMM_ERROR" -> "支付失败，请检查网络连接后重试"
                                            "SENT_FAILED" -> "支付请求发送失败，请检查网络连接"
                                            "UNSUPPORT" -> "当前微信版本不支持此功能，请更新微信"
                                            "AUTH_DENIED" -> "微信授权被拒绝，请检查微信授权设置"
                                            "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                                            else -> "支付失败: $errorMessage"
                                        }

                                        // 显示自定义错误弹窗
                                        showPaymentErrorDialog("微信支付失败: $detailedMessage")
                                    }

                                    // Cancelling shows the shared error dialog with the cancel
                                    // text.
                                    override fun onCancel(paymentMethod: PaymentMethod) {
                                        LogUtils.d("PointsBuyActivity", "微信支付取消")
                                        showPaymentErrorDialog("支付已取消")
                                    }
                                }
                            )
                        } catch (e: Exception) {
                            LogUtils.e("PointsBuyActivity", "解析订单数据异常: ${e.message}")
                            Toast.makeText(this@MFCPointsBuyActivity, "订单数据处理异常", Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // As in the Alipay path, the loading dialog is dismissed on the main thread before
                // the error toast.
                override fun onError(code: Int, errorMsg: String) {
                    LogUtils.e("PointsBuyActivity", "创建订单失败: $errorMsg")
                    runOnUiThread {
                        // 隐藏loading
                        LoadingDialogUtils.dismiss()
                        Toast.makeText(this@MFCPointsBuyActivity, "创建订单失败: $errorMsg", Toast.LENGTH_LONG).show()
                    }
                }
            }
        )
    }

    /**
     * 编码支付宝订单字符串，用于URL传输
     * @param jsonString JSON格式的订单数据
     * @return 编码后的URL参数格式
     */
    private fun encodeAlipayOrderString(jsonString: String): String {
        // Turns a flat JSON object into a query string. For {"a":"x y","b":"1"} the result is
        // "a=x+y&b=1": values are URL-encoded in UTF-8 (a space becomes "+"), keys are written as
        // they are, and pairs are joined with "&".
        return try {
            // Text that is not a JSON object throws here and takes the catch branch.
            val jsonObject = org.json.JSONObject(jsonString)
            val params = StringBuilder()

            // 遍历JSON对象的所有键值对
            jsonObject.keys().forEach { key ->
                val value = jsonObject.getString(key)
                // 使用java.net.URLEncoder进行编码
                val encodedValue = java.net.URLEncoder.encode(value, "UTF-8")
                // The separator goes before every pair except the first, so the result never
                // starts or ends with "&".
                if (params.isNotEmpty()) {
                    params.append("&")
                }
                // Keys are not encoded, so a key containing "&" or "=" would change how the string
                // splits into pairs.
                params.append("$key=$encodedValue")
            }

            // An empty JSON object gives an empty string, and the caller still passes that on to
            // the payment manager.
            params.toString()
        } catch (e: Exception) {
            LogUtils.e("PointsBuyActivity", "编码支付宝订单字符串异常: ${e.message}")
            // On failure the input is returned unchanged instead of throwing. The caller then pays
            // with the raw string.
            jsonString // 如果编码失败，返回原始字符串
        }
    }

    /**
     * Registration and sticky handling happen here, not in onCreate, because onPause unregisters.
     * WeChat results posted while the screen was paused are picked up on return. The 1 s balance
     * refresh runs on every resume as well.
     */
    override fun onResume() {
        super.onResume()
        LogUtils.d("PointsBuyActivity", "onResume - 刷新用户信息")

        // 重新注册 EventBus（如果之前被注销了）
        if (!EventBus.getDefault().isRegistered(this)) {
            // When registering, EventBus passes any stored sticky WeChatPaymentResultEvent to the
            // sticky subscriber below, which removes it. After that, getStickyEvent only finds an
            // event left over while this activity stayed registered.
            EventBus.getDefault().register(this)
            LogUtils.d("PointsBuyActivity", "已注册 EventBus")
        }

        // 检查是否有未处理的 sticky 事件
        val stickyEvent = EventBus.getDefault().getStickyEvent(WeChatPaymentResultEvent::class.java)
        // The handler removes the sticky event itself, so the same result is not handled again on
        // the next resume.
        if (stickyEvent != null) {
            LogUtils.d("PointsBuyActivity", "检测到 sticky 事件，立即处理: $stickyEvent")
            // 立即处理并清除 sticky 事件，避免重复处理
            onWeChatPaymentResult(stickyEvent)
        }

        // 验证并刷新用户信息
        verifyAndRefreshUserInfo()
    }

    /**
     * While paused, events are not delivered here. Sticky events stay stored until onResume picks
     * them up.
     */
    override fun onPause() {
        super.onPause()
        // 注销 EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
            LogUtils.d("PointsBuyActivity", "已注销 EventBus")
        }
    }

    /**
     * 验证并刷新用户信息
     */
    private fun verifyAndRefreshUserInfo() {
        // This runs after every resume and after an EventBus success. Unlike
        // refreshUserInfoAfterPayment, a failed refresh finishes the screen.
        LogUtils.d("PointsBuyActivity", "开始验证并刷新用户信息")

        // 延迟1秒后刷新
        Handler(Looper.getMainLooper()).postDelayed({
            // The post is delayed by 1000 ms and is not cancelled when the activity goes away, so
            // it can still run after finish.
            try {
                // 刷新用户信息以确保数据实时
                UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        LogUtils.d("PointsBuyActivity", "用户信息刷新成功，最新积分: ${userInfo.points}")

                        // 在主线程更新 UI
                        runOnUiThread {
                            val points = userInfo.points ?: 0
                            binding?.tvPoints?.text = points.toString()
                            LogUtils.d("PointsBuyActivity", "积分显示已更新为: $points")
                        }
                    }

                    // Both a callback error and an exception thrown by the call close the page.
                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e("PointsBuyActivity", "刷新用户信息失败: $errorMsg")
                        // 刷新失败时关闭页面
                        runOnUiThread {
                            // Finishing here also ends any payment flow still open on this screen.
                            finish()
                        }
                    }
                })
            } catch (e: Exception) {
                LogUtils.e("PointsBuyActivity", "验证用户信息时出错: ${e.message}")
                // 发生异常时关闭页面
                runOnUiThread {
                    finish()
                }
            }
        }, 1000)
    }

    /**
     * 支付成功后刷新用户信息
     */
    fun refreshUserInfoAfterPayment() {
        // Called from the direct success callbacks. A failed refresh only shows a toast, and the
        // page stays open.
        LogUtils.d("PointsBuyActivity", "支付成功，刷新用户信息")

        // 延迟1秒后刷新
        Handler(Looper.getMainLooper()).postDelayed({
            // The refresh is started 1000 ms after the success callback.
            try {
                // 刷新用户信息以确保数据实时
                UserInfoManager.getInstance().refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        LogUtils.d("PointsBuyActivity", "用户信息刷新成功，最新积分: ${userInfo.points}")

                        // 在主线程更新 UI
                        runOnUiThread {
                            val points = userInfo.points ?: 0
                            binding?.tvPoints?.text = points.toString()
                            LogUtils.d("PointsBuyActivity", "积分显示已更新为: $points")

                            Toast.makeText(this@MFCPointsBuyActivity, "积分已到账！", Toast.LENGTH_SHORT).show()
                        }
                    }

                    // This shows a "pending" message instead of an error, because the payment
                    // itself already succeeded.
                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e("PointsBuyActivity", "用户信息刷新失败: $errorMsg")
                        // 即使刷新失败，也要给用户一个提示
                        runOnUiThread {
                            Toast.makeText(this@MFCPointsBuyActivity, "积分更新中，请稍后查看", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } catch (e: Exception) {
                LogUtils.e("PointsBuyActivity", "刷新用户信息时出错: ${e.message}")
            }
        }, 1000)
    }

    /**
     * 更新积分显示
     */
    private fun updatePointsDisplay() {
        // Reads the locally held points from UserInfoManager without a network request, and writes
        // them to the label on the main thread.
        try {
            // 从UserInfoManager获取最新积分
            val currentPoints = UserInfoManager.getInstance().getPoints()
            LogUtils.d("PointsBuyActivity", "更新积分显示，最新积分: $currentPoints")

            // 更新UI显示
            runOnUiThread {
                binding?.tvPoints?.text = currentPoints.toString()
            }

        } catch (e: Exception) {
            LogUtils.e("PointsBuyActivity", "更新积分显示时出错: ${e.message}")
        }
    }

    // ==================== EventBus 事件处理 ====================

    /**
     * 接收微信支付结果事件（类型安全）
     * 使用 sticky = true 可以接收在注册之前就发出的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onWeChatPaymentResult(event: WeChatPaymentResultEvent) {
        // Runs on the main thread (ThreadMode.MAIN). It is called either by EventBus or directly
        // from onResume with a stored sticky event.
        LogUtils.d("PointsBuyActivity", "收到微信支付结果事件: result=${event.result}, orderId=${event.orderId}, errorCode=${event.errorCode}, errorMessage=${event.errorMessage}")

        // 清除 sticky 事件，避免重复处理
        EventBus.getDefault().removeStickyEvent(event)

        // Only "SUCCESS", "CANCEL" and "FAILED" are handled. Any other result is logged, removed
        // as a sticky event and otherwise ignored.
        when (event.result) {
            "SUCCESS" -> {
                LogUtils.d("PointsBuyActivity", "微信支付成功（通过 EventBus）")

                // 完整的防崩溃检查
                if (isFinishing || isDestroyed) {
                    return
                }

                // The balance refresh from this path finishes the activity if it fails.
                ToastUtil.show(this@MFCPointsBuyActivity, "支付成功！")
                verifyAndRefreshUserInfo()
            }
            "CANCEL" -> {
                LogUtils.d("PointsBuyActivity", "微信支付取消（通过 EventBus）")

                // 完整的防崩溃检查
                if (isFinishing || isDestroyed) {
                    return
                }

                // The isFinishing/isDestroyed check above keeps the dialog from being shown on a
                // window that is going away.
                showPaymentErrorDialog("支付已取消")
            }
            "FAILED" -> {
                LogUtils.e("PointsBuyActivity", "微信支付失败（通过 EventBus）: ${event.errorCode} - ${event.errorMessage}")

                // 完整的防崩溃检查
                if (isFinishing || isDestroyed) {
                    return
                }

                // 根据错误码提供更详细的错误信息
                val detailedMessage = when (event.errorCode) {
                    "SEND_REQUEST_FAILED" -> "发送支付请求失败，请重试"
                    "UNSUPPORT" -> "不支持此操作，请更新微信版本"
                    "AUTH_DENIED" -> "认证被否决，请检查微信授权"
                    "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                    "WECHAT_PAY_ERROR" -> "微信支付异常: ${event.errorMessage}"
                    else -> if (event.errorMessage.isNotEmpty()) "支付失败: ${event.errorMessage}" else "支付失败，请重试"
                }
                // An empty errorMessage with an unknown code gives the generic "支付失败，请重试" text in
                // place of an empty suffix.
                showPaymentErrorDialog("微信支付失败: $detailedMessage")
            }
        }
    }

    /**
     * 显示支付错误弹窗
     * @param errorMessage 错误信息
     */
    private fun showPaymentErrorDialog(errorMessage: String) {
        // Before the dialog is built, tracking extras are written back into this activity's own
        // intent. trigger_type is always set, defaulting to "points". template_id and collect_id
        // are written only when they already have values. goods_id is added from the current
        // selection.
        LogUtils.d("PointsBuyActivity", "显示支付错误弹窗: $errorMessage")

        // 处理trigger_type参数，默认为points
        val triggerType = intent?.getStringExtra("trigger_type") ?: "points"

        // 重新设置trigger_type到intent中
        intent?.putExtra("trigger_type", triggerType)

        // 确保其他必要的参数也存在
        val existingTemplateId = intent?.getStringExtra("template_id") ?: ""
        // Re-putting these extras writes back the same value that was just read, so the intent is
        // unchanged for them.
        val existingCollectId = intent?.getStringExtra("collect_id") ?: ""
        // goods_id is added only when a package is selected. Without an adapter or a selection the
        // intent gets no goods_id.
        val existingGoodsId = (if (::adapter.isInitialized) adapter.getSelected() else null)?.id?.toString() ?: ""

        if (existingTemplateId.isNotEmpty()) {
            intent?.putExtra("template_id", existingTemplateId)
        }
        if (existingCollectId.isNotEmpty()) {
            intent?.putExtra("collect_id", existingCollectId)
        }
        // goods_id is the only extra this method can add that was not already in the intent.
        if (existingGoodsId.isNotEmpty()) {
            intent?.putExtra("goods_id", existingGoodsId)
        }

        // A new dialog is created for each error, so several failures in a row can open several
        // dialogs.
        val dialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.ERROR)
        dialog.setMessage(errorMessage)
        dialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
            override fun onUserTermsClick() {
                TODO("Not yet implemented")
            }

            override fun onSubscriptionTermsClick() {
                TODO("Not yet implemented")
            }

            override fun onMembershipServiceTermsClick() {
                TODO("Not yet implemented")
            }

            // Close only dismisses the dialog. The page and the selection stay as they were.
            override fun onCloseClick() {
                LogUtils.d("PointsBuyActivity", "用户点击关闭错误弹窗")
                dialog.dismiss()
            }

            // The main action also only dismisses the dialog. A retry needs a new tap on a
            // package, a payment method or the buy button.
            override fun onMainActionClick() {
                LogUtils.d("PointsBuyActivity", "用户点击再试一次")
                dialog.dismiss()
            }
        })
        // Shown without a lifecycle check. The EventBus path checks isFinishing and isDestroyed
        // before calling this, but the direct SDK callbacks do not.
        dialog.show()
    }
}
