/*
 * Lets the user buy points. It loads priced point packages from the server, shows them in a
 * three-column grid and pays for the chosen package through Alipay or WeChat Pay. Tapping a
 * package, tapping a payment row or pressing the buy button all lead to attemptPayOrPrompt. That
 * method reads the adapter's selection and selectedPaymentMethod, checks them against the
 * package's iosId rule, creates a server order and hands it to SecurePaymentManager. Results come
 * back through SecurePaymentManager callbacks or, for WeChat, a sticky EventBus event received
 * while the page is resumed, and a success refreshes the shown point balance after a one-second
 * delay. The isInitializing flag marks method changes made by code, so that only user taps start a
 * payment.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityPointsBuyWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository
import com.zalberio.nfghddfg.vest.weibao.event.WeChatPaymentResultEvent
import com.zalberio.nfghddfg.vest.weibao.model.PayPopPointsVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.payment.AlipayUtil
import com.zalberio.nfghddfg.vest.weibao.payment.SecurePaymentManager
import com.zalberio.nfghddfg.vest.weibao.payment.WechatPayUtil
import com.zalberio.nfghddfg.vest.weibao.repository.PublicRepository
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.PointsBuyAdapter
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.CommonPopupDialog
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LoadingDialogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker
import com.zalberio.nfghddfg.vest.weibao.utils.UserInfoManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.net.URLEncoder

/**
 * 积分购买Activity
 */
class QZPointsBuyActivity : BaseActivity<ActivityPointsBuyWeibaoBinding>() {

    /**
     * Assigned only when the package request returns, by setupRecycler or setupEmptyRecycler, and
     * replaced by a fresh instance each time. Every reader that can run earlier, such as the back
     * button or the error dialog, checks ::adapter.isInitialized first.
     */
    private lateinit var adapter: PointsBuyAdapter
    /**
     * One repository instance serves both the package list request and every order creation on
     * this page.
     */
    private val publicRepository = PublicRepository()
    
    // 动态积分商品数据
    private var pointsGoodsList: List<PayPopPointsVO> = emptyList()
    
    // 支付方式选择状态：1=支付宝，2=微信
    private var selectedPaymentMethod = 2
    
    // 标记是否正在初始化，避免初始化时触发支付
    private var isInitializing = true

    /**
     * Supplies the generated binding that BaseActivity inflates, which every binding?.xxx access
     * below reads.
     */
    override fun getViewBinding(inflater: LayoutInflater): ActivityPointsBuyWeibaoBinding {
        return ActivityPointsBuyWeibaoBinding.inflate(inflater)
    }

    /**
     * Wires the listeners, then starts the package request. isInitializing is cleared when this
     * method returns, before that request has answered, so the later default-selection path does
     * not rely on the flag. It avoids paying by going through switchPaymentMethodWithoutPaying.
     */
    override fun initView() {
        // The first balance shown comes from the "points" extra, and is 0 when the extra or the
        // intent is missing. onResume later replaces it with the value from the server.
        val currentPoints = intent?.getIntExtra("points", 0) ?: 0
        binding?.tvPoints?.text = "${currentPoints}"

        // 返回按钮
        ClickUtils.setOnClickListener(binding!!.ivBack) {
            // 获取埋点参数
            val templateId = intent?.getStringExtra("template_id") ?: ""
            val collectId = intent?.getStringExtra("collect_id") ?: ""
            // Packages load asynchronously, so the back button can be pressed before the adapter
            // exists. goodsId is then empty, and takeIf turns it into null, as it does for a
            // missing template or collect id.
            val goodsId = (if (::adapter.isInitialized) adapter.getSelected() else null)?.id?.toString() ?: ""
            
            // 埋点：页面关闭
            UmengEventTracker.trackPayClick(
                this, 
                "pay_page_close",
                templateId.takeIf { it.isNotEmpty() },
                collectId.takeIf { it.isNotEmpty() },
                goodsId.takeIf { it.isNotEmpty() }
            )
            // Closes the page only after the close event has been tracked with whatever ids were
            // available.
            finish()
        }

        // 设置支付方式点击事件
        setupPaymentMethodSelection()

        // 立即购买按钮点击事件
        ClickUtils.setOnClickListener(binding!!.btnBuyNow) {
            handleBuyNowClick()
        }

        // 初始化用户协议和隐私政策点击事件
        setupAgreementLinks()

        // 从接口获取积分商品数据
        loadPointsGoodsData()
        
        // 初始化完成，支付动作可正常触发
        isInitializing = false
    }

    /**
     * Each of the three text links opens its own activity. If a binding view is null no listener
     * is set, and a failed startActivity shows a short toast instead of ending the page.
     */
    private fun setupAgreementLinks() {
        // 用户协议
        binding?.tvUserAgreement?.let {
            ClickUtils.setOnClickListener(it) {
                try {
                    startActivity(Intent(this, WWAUserAgreementActivity::class.java))
                } catch (e: Exception) {
                    Toast.makeText(this, "跳转失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 隐私政策
        binding?.tvPrivacyPolicy?.let {
            ClickUtils.setOnClickListener(it) {
                try {
                    // 直接进入QZPrivacyPolicyActivity
                    startActivity(Intent(this, QZPrivacyPolicyActivity::class.java))
                } catch (e: Exception) {
                    Toast.makeText(this, "跳转失败", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 会员服务协议
        binding?.tvMembershipServiceAgreement?.let {
            ClickUtils.setOnClickListener(it) {
                try {
                    // 直接进入QZMembershipServiceAgreementActivity
                    startActivity(Intent(this, QZMembershipServiceAgreementActivity::class.java))
                } catch (e: Exception) {
                    Toast.makeText(this, "跳转失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 从接口获取积分商品数据
     */
    private fun loadPointsGoodsData() {
        LogUtils.d("PointsBuyActivity", "=== 开始加载积分商品数据 ===")
        
        // Every outcome installs an adapter. The first list entry whose type is "getpoint" feeds
        // setupRecycler when its pointsList has items. A missing entry, a null or empty
        // pointsList, or a request error installs an empty adapter instead, so later code can call
        // getSelected without crashing.
        publicRepository.getPayPopList(object : BaseRepository.OnResponseListener<SzkjGoodsPayPopRespMapVO> {
            override fun onSuccess(data: SzkjGoodsPayPopRespMapVO) {
                LogUtils.d("PointsBuyActivity", "获取付费弹窗配置成功")
                LogUtils.d("PointsBuyActivity", "配置列表数量: ${data.list?.size ?: 0}")
                
                // 找到 type="getpoint" 的配置项
                val getpointItem = data.list?.find { it.type == "getpoint" }
                
                // find returns the first match, so if the response carried two "getpoint" entries
                // only the first one's packages would be shown.
                if (getpointItem != null) {
                    LogUtils.d("PointsBuyActivity", "找到积分商品配置: ${getpointItem.name}")
                    val originalPointsList = getpointItem.pointsList ?: emptyList()
                    LogUtils.d("PointsBuyActivity", "原始积分商品数量: ${originalPointsList.size}")
                    
                    // Stored so that setupRecycler can submit it. A null pointsList has already
                    // become an empty list here.
                    pointsGoodsList = originalPointsList
                    
                    // 打印每个积分商品的详细信息用于调试
                    pointsGoodsList.forEachIndexed { index, item ->
                        LogUtils.d("PointsBuyActivity", "--- 积分商品$index 详细信息 ---")
                        LogUtils.d("PointsBuyActivity", "积分商品ID: ${item.id}")
                        LogUtils.d("PointsBuyActivity", "积分商品名称: ${item.name}")
                        LogUtils.d("PointsBuyActivity", "积分商品价格: ${item.price}")
                        LogUtils.d("PointsBuyActivity", "积分数量: ${item.points}")
                        LogUtils.d("PointsBuyActivity", "积分赠送: ${item.giftPoints}")
                        LogUtils.d("PointsBuyActivity", "支付类型: ${item.iosId}")
                        LogUtils.d("PointsBuyActivity", "--- 积分商品$index 信息结束 ---")
                    }
                    
                    // 设置RecyclerView显示
                    LogUtils.d("PointsBuyActivity", "准备设置RecyclerView，数据数量: ${pointsGoodsList.size}")
                    
                    if (pointsGoodsList.isNotEmpty()) {
                        setupRecycler()
                    } else {
                        LogUtils.w("PointsBuyActivity", "积分商品列表为空，设置空RecyclerView")
                        setupEmptyRecycler()
                    }
                } else {
                    // 未找到积分商品配置，不做任何展示
                    LogUtils.w("PointsBuyActivity", "未找到积分商品配置，不展示任何内容")
                    setupEmptyRecycler()
                }
            }
            
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("PointsBuyActivity", "获取积分商品数据失败: $errorMsg")
                // Errors show a toast and leave an empty grid. No retry is made from here.
                ToastUtil.show(this@QZPointsBuyActivity, "获取积分商品数据失败")
                // 发生错误时不做任何展示
                setupEmptyRecycler()
            }
        })
    }

    /**
     * 设置积分商品 RecyclerView
     */
    private fun setupRecycler() {
        // A new adapter is created on every call, so any earlier selection or listener on a
        // previous instance is dropped.
        adapter = PointsBuyAdapter()
        // Three columns per row, so seven packages lay out as rows of 3, 3 and 1.
        binding!!.recyclerView.layoutManager = GridLayoutManager(this, 3)
        binding!!.recyclerView.adapter = adapter
        
        // 设置商品选择监听器
        adapter.setOnItemSelectedListener { item, userInitiated ->
            if (item != null) {
                // userInitiated separates taps from selections the adapter makes itself. Only taps
                // are tracked and start a payment, while the visibility update below runs in both
                // cases.
                if (userInitiated) {
                    // 埋点：用户选择积分商品
                    val templateId = intent?.getStringExtra("template_id") ?: ""
                    val collectId = intent?.getStringExtra("collect_id") ?: ""
                    val goodsId = item.id.toString()
                    UmengEventTracker.trackPayClick(
                        this, 
                        "pay_page_pay",
                        templateId,
                        collectId,
                        goodsId
                    )
                    LogUtils.d("PointsBuyActivity", "用户选择积分商品: ${item.name}, ID: ${item.id}")
                }
                
                // 根据选中的积分商品iosId控制支付方式显示
                updatePaymentMethodVisibility(item)
                
                // 用户选择商品后直接发起支付
                if (userInitiated) {
                    // A tap on a package selects it and at once pays with the current method. By
                    // then updatePaymentMethodVisibility may already have switched that method to
                    // the only one the package allows.
                    attemptPayOrPrompt()
                }
            }
        }
        
        LogUtils.d("PointsBuyActivity", "设置积分商品列表，数量: ${pointsGoodsList.size}")
        // The listener is set before the list is submitted, so any selection the adapter reports
        // while taking the list already reaches it.
        adapter.submitList(pointsGoodsList)
        
        // 如果有默认选中的项目，根据其iosId设置支付方式
        binding?.recyclerView?.post {
            // This block runs from the view's message queue after setupRecycler returns, so the
            // selection is read after submitList. If the adapter selected a default package, it is
            // tracked and the payment rows are set to match it without paying. With nothing
            // selected, nothing happens.
            val selectedItem = adapter.getSelected()
            if (selectedItem != null) {
                // 埋点：页面初始化时追踪默认选中的积分商品
                val templateId = intent?.getStringExtra("template_id") ?: ""
                val collectId = intent?.getStringExtra("collect_id") ?: ""
                val goodsId = selectedItem.id.toString()
                UmengEventTracker.trackPayClick(
                    this, 
                    "pay_page_pay",
                    templateId,
                    collectId,
                    goodsId
                )
                LogUtils.d("PointsBuyActivity", "页面初始化，追踪默认选中积分商品: ${selectedItem.name}, ID: ${selectedItem.id}")
                
                updatePaymentMethodVisibility(selectedItem)
            }
        }
    }
    
    /**
     * 设置空的积分商品 RecyclerView
     */
    private fun setupEmptyRecycler() {
        // The empty adapter still leaves the adapter field initialized, so attemptPayOrPrompt
        // finds no selection and returns instead of failing.
        adapter = PointsBuyAdapter()
        binding!!.recyclerView.layoutManager = GridLayoutManager(this, 3)
        binding!!.recyclerView.adapter = adapter
        adapter.submitList(emptyList())
    }

    /**
     * 设置支付方式选择
     */
    private fun setupPaymentMethodSelection() {
        // 微信支付选择
        binding?.layoutWechatPay?.let {
            // After initView, isInitializing is false, so tapping a payment row both selects that
            // method and starts payment at once. The default WeChat selection at the end of this
            // method runs while the flag is still true and only sets the icons.
            ClickUtils.setOnClickListener(it) {
                selectPaymentMethod(2)
            }
        }

        // 支付宝支付选择
        binding?.layoutAlipay?.let {
            ClickUtils.setOnClickListener(it) {
                selectPaymentMethod(1)
            }
        }

        // 默认选择微信支付，初始化时不触发支付
        selectPaymentMethod(2)
    }

    /**
     * 选择支付方式
     */
    private fun selectPaymentMethod(paymentMethod: Int) {
        // isInitializing is true while initView runs and while switchPaymentMethodWithoutPaying
        // switches, so those calls skip payment. Every other call, including taps on a payment
        // row, goes on to attemptPayOrPrompt.
        val isProgrammaticChange = isInitializing
        // The method is stored before the icons change and before any payment attempt, so
        // attemptPayOrPrompt reads the new value.
        selectedPaymentMethod = paymentMethod
        
        // A value other than 1 or 2 is still stored but changes neither icon.
        when (paymentMethod) {
            1 -> {
                // 支付宝选中
                binding?.ivWechatCheck?.setImageResource(R.mipmap.icon_pay_nor)
                binding?.ivAlipayCheck?.setImageResource(R.mipmap.icon_pay_sel)
                LogUtils.d("PointsBuyActivity", "选择支付宝支付")
            }
            2 -> {
                // 微信支付选中
                binding?.ivWechatCheck?.setImageResource(R.mipmap.icon_pay_sel)
                binding?.ivAlipayCheck?.setImageResource(R.mipmap.icon_pay_nor)
                LogUtils.d("PointsBuyActivity", "选择微信支付")
            }
        }
        
        // 如果是用户主动选择支付方式（非初始化），立即发起支付
        if (!isProgrammaticChange) {
            attemptPayOrPrompt()
        }
    }

    /**
     * Saves and restores the previous flag value in finally, so a call made during initView leaves
     * the flag true and an exception cannot leave it stuck. For example, with the flag false it
     * becomes true for this call and false again afterwards.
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
     * 根据选中的积分商品iosId控制支付方式显示
     * iosId: 0=微信支付, 1=支付宝支付, 2=两个支付方式都显示
     */
    private fun updatePaymentMethodVisibility(selectedItem: PayPopPointsVO?) {
        // With no package selected, nothing limits the methods, so both rows stay visible.
        if (selectedItem == null) {
            // 没有选中商品时显示所有支付方式
            LogUtils.d("PointsBuyActivity", "没有选中的积分商品，显示所有支付方式")
            binding?.layoutWechatPay?.visibility = View.VISIBLE
            binding?.layoutAlipay?.visibility = View.VISIBLE
            return
        }
        
        val iosId = selectedItem.iosId ?: ""
        // For example, "1" gives 1, meaning Alipay only. Null or "" gives 2. "x" makes toInt throw
        // NumberFormatException and also gives 2. "5" parses to 5 and reaches the else branch,
        // which shows both rows.
        val paymentType = try {
            if (iosId.isNotEmpty()) {
                iosId.toInt()
            } else {
                2  // 不做限制时默认为两个支付方式都显示
            }
        } catch (e: Exception) {
            LogUtils.e("PointsBuyActivity", "解析 iosId 失败: $iosId", e)
            2  // 解析失败时默认为两个支付方式都显示
        }
        
        LogUtils.d("PointsBuyActivity", "根据积分商品 iosId=$paymentType 控制支付方式显示，商品: ${selectedItem.name}")
        
        when (paymentType) {
            // The hidden row uses GONE, so it also takes no layout space.
            0 -> {
                // 只显示微信支付
                binding?.layoutWechatPay?.visibility = View.VISIBLE
                binding?.layoutAlipay?.visibility = View.GONE
                // 如果当前选中的是支付宝，自动切换到微信支付
                if (selectedPaymentMethod == 1) {
                    // Goes through selectPaymentMethod so that the icons and selectedPaymentMethod
                    // change together, without attempting payment.
                    switchPaymentMethodWithoutPaying(2)
                }
            }
            1 -> {
                // 只显示支付宝支付
                binding?.layoutWechatPay?.visibility = View.GONE
                binding?.layoutAlipay?.visibility = View.VISIBLE
                // 如果当前选中的是微信，自动切换到支付宝支付
                if (selectedPaymentMethod == 2) {
                    // Switches without paying, so hiding a row never starts a payment by itself.
                    switchPaymentMethodWithoutPaying(1)
                }
            }
            else -> {
                // 显示两个支付方式（iosId=2 或其他未定义值）
                binding?.layoutWechatPay?.visibility = View.VISIBLE
                binding?.layoutAlipay?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 处理立即购买按钮点击
     */
    private fun handleBuyNowClick() {
        // The buy button adds no checks of its own and takes the same path as a tap on a package.
        attemptPayOrPrompt()
    }

    /**
     * 直接进行支付，无需额外弹窗确认
     */
    private fun attemptPayOrPrompt() {
        // The adapter may not exist yet, or may have no selection. Either way nothing is paid, and
        // only a log line records it.
        val selectedItem = if (::adapter.isInitialized) adapter.getSelected() else null
        if (selectedItem == null) {
            LogUtils.d("PointsBuyActivity", "没有选中的积分商品，不发起支付")
            return
        }

        LogUtils.d("PointsBuyActivity", "尝试直接支付 - 商品: ${selectedItem.name}, 支付方式: $selectedPaymentMethod")
        // These install checks only log. startAlipayPayment and startWechatPayment repeat them and
        // act on the result.
        LogUtils.d("PointsBuyActivity", "微信安装状态: ${WechatPayUtil.isWXAppInstalled(this)}")
        LogUtils.d("PointsBuyActivity", "支付宝安装状态: ${AlipayUtil.isAlipayInstalled(this)}")

        // 直接进行支付操作，无需确认弹窗
        handlePaymentMethodSelected(selectedPaymentMethod, selectedItem)
    }

    /**
     * 处理支付方式选择
     * @param paymentMethod 支付方式：1=支付宝，2=微信
     * @param selectedPointsItem 选中的积分商品
     */
    private fun handlePaymentMethodSelected(paymentMethod: Int, selectedPointsItem: PayPopPointsVO) {
        LogUtils.d("PointsBuyActivity", "用户选择支付方式: $paymentMethod, 积分商品: ${selectedPointsItem.name}")
        
        // 根据 iosId 限制可用的支付方式
        val iosId = selectedPointsItem.iosId ?: ""
        // Uses the same iosId parsing as updatePaymentMethodVisibility, so null, empty or
        // non-numeric values count as 2.
        val paymentType = try {
            if (iosId.isNotEmpty()) {
                iosId.toInt()
            } else {
                2  // 不做限制时默认为两个支付方式都显示
            }
        } catch (e: Exception) {
            LogUtils.e("PointsBuyActivity", "解析 iosId 失败: $iosId", e)
            2  // 解析失败时默认为两个支付方式都显示
        }
        
        // 检查是否允许选择该支付方式
        val isAllowed = when (paymentMethod) {
            1 -> { // 支付宝
                paymentType == 1 || paymentType == 2  // 1=支付宝, 2=两个支付方式都允许
            }
            2 -> { // 微信
                paymentType == 0 || paymentType == 2  // 0=微信, 2=两个支付方式都允许
            }
            else -> true
        }
        
        // For example, with iosId "0" and Alipay selected, the method is disallowed, so it
        // switches to WeChat without paying and then starts a WeChat payment. With iosId "5", both
        // methods are disallowed and the flow ends at the "支付方式不可用" toast, even though both rows
        // are visible.
        if (!isAllowed) {
            LogUtils.w("PointsBuyActivity", "当前选择的支付方式不可用，自动切换到可用的支付方式")
            when (paymentType) {
                0 -> { // 只允许微信支付
                    switchPaymentMethodWithoutPaying(2)
                    startWechatPayment(selectedPointsItem)
                }
                1 -> { // 只允许支付宝支付
                    switchPaymentMethodWithoutPaying(1)
                    startAlipayPayment(selectedPointsItem)
                }
                else -> {
                    Toast.makeText(this, "支付方式不可用", Toast.LENGTH_SHORT).show()
                }
            }
            // A disallowed method never reaches the normal dispatch below, even after the switch.
            return
        }
        
        // The else -> true branch lets a method other than 1 or 2 pass the check, but no branch
        // here starts a payment for it.
        when (paymentMethod) {
            1 -> {
                // 支付宝支付
                LogUtils.d("PointsBuyActivity", "用户选择支付宝支付")
                startAlipayPayment(selectedPointsItem)
            }
            2 -> {
                // 微信支付
                LogUtils.d("PointsBuyActivity", "用户选择微信支付")
                startWechatPayment(selectedPointsItem)
            }
        }
    }

    /**
     * 启动支付宝支付
     */
    private fun startAlipayPayment(selectedPointsItem: PayPopPointsVO) {
        LogUtils.d("PointsBuyActivity", "启动支付宝支付")
        LogUtils.d("PointsBuyActivity", "选中积分商品信息: 名称=${selectedPointsItem.name}, 价格=${selectedPointsItem.price}, ID=${selectedPointsItem.id}")
        
        // 使用全局支付宝工具类检查应用是否安装
        if (!AlipayUtil.isAlipayInstalled(this)) {
            // The page stays open and no order is created when Alipay is missing.
            LogUtils.e("PointsBuyActivity", "支付宝未安装")
            Toast.makeText(this, "请先安装支付宝客户端", Toast.LENGTH_LONG).show()
            return
        }

        // 调用接口创建支付宝支付订单（积分商品）
        LoadingDialogUtils.showWithoutText(this)
        
        // 传递支付宝支付类型（1=支付宝）和积分商品ID
        val orderTypeId = selectedPointsItem.id
        // Creates the server order with the Alipay type and the package id. The loading dialog
        // shown just above is dismissed inside runOnUiThread in both callbacks, which posts to the
        // main thread when called from another thread and runs at once on it.
        publicRepository.createOrder(1, orderTypeId, 1, object : BaseRepository.OnResponseListener<String> {
            override fun onSuccess(orderData: String) {
                LogUtils.d("PointsBuyActivity", "创建订单成功: $orderData")
                runOnUiThread {
                    LoadingDialogUtils.dismiss()
                    try {
                        LogUtils.d("PointsBuyActivity", "订单数据: $orderData")
                        
                        // 检查订单数据是否为空
                        if (orderData.isEmpty()) {
                            // An empty order string ends here silently. The loading dialog is
                            // already dismissed and no message is shown.
                            return@runOnUiThread
                        }
                        
                        // 将JSON字符串转换为支付宝SDK需要的编码格式
                        val encodedOrderInfo = encodeAlipayOrderString(orderData)
                        // The encoded string, not the raw JSON, is what the payment manager
                        // receives on this path.
                        LogUtils.d("PointsBuyActivity", "编码后的订单信息: $encodedOrderInfo")
                        
                        // 使用统一支付管理器调用支付宝支付
                        SecurePaymentManager.pay(this@QZPointsBuyActivity, SecurePaymentManager.PaymentMethod.ALIPAY, encodedOrderInfo, object : SecurePaymentManager.PaymentResultCallback {
                            // Shows the success toast and then starts the delayed balance refresh,
                            // whose failure only shows a toast.
                            override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.d("PointsBuyActivity", "支付宝支付成功，订单ID: $orderId")
                                Toast.makeText(this@QZPointsBuyActivity, "支付成功", Toast.LENGTH_SHORT).show()
                                // 订单完成，刷新用户信息
                                refreshUserInfoAfterPayment()
                            }
                            
                            // Every failure and cancel ends in the error dialog, not a toast.
                            // Codes not listed fall through to the raw errorMessage.
                            override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.e("PointsBuyActivity", "支付宝支付失败: $errorCode - $errorMessage")
                                // 根据错误码提供更具体的错误信息
                                val displayMessage = when (errorCode) {
                                    "5000" -> "重复请求，请稍后重试"
                                    "6002" -> "网络连接出错，请检查网络"
                                    "6004" -> "支付结果未知，请查询订单状态"
                                    "8000" -> "支付处理中，请稍后查询"
                                    "4000" -> "订单支付失败，请检查订单信息"
                                    "6005" -> "支付失败，请重试"
                                    "ALIPAY_NOT_INSTALLED" -> "请先安装支付宝客户端"
                                    else -> "支付失败: $errorMessage"
                                }
                                // 立即显示错误弹窗
                                showPaymentErrorDialog("支付宝支付失败: $displayMessage")
                            }
                            
                            override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.d("PointsBuyActivity", "支付宝支付取消")
                                // 立即显示取消弹窗
                                showPaymentErrorDialog("支付已取消")
                            }
                        })
                        
                    } catch (e: Exception) {
                        // Any exception inside this block, including one thrown by pay itself,
                        // ends at this toast and leaves the page open.
                        LogUtils.e("PointsBuyActivity", "处理订单数据异常: ${e.message}")
                        Toast.makeText(this@QZPointsBuyActivity, "订单数据处理异常", Toast.LENGTH_LONG).show()
                    }
                }
            }

            // The order error text from the server is shown to the user as is.
            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("PointsBuyActivity", "创建订单失败: $errorMsg")
                runOnUiThread {
                    LoadingDialogUtils.dismiss()
                    Toast.makeText(this@QZPointsBuyActivity, "创建订单失败: $errorMsg", Toast.LENGTH_LONG).show()
                    // 支付失败，不关闭页面，让用户可以继续使用
                }
            }
        })
    }

    /**
     * 启动微信支付
     */
    private fun startWechatPayment(selectedPointsItem: PayPopPointsVO) {
        LogUtils.d("PointsBuyActivity", "启动微信支付")
        LogUtils.d("PointsBuyActivity", "选中积分商品信息: 名称=${selectedPointsItem.name}, 价格=${selectedPointsItem.price}, ID=${selectedPointsItem.id}")
        
        // 检查微信应用是否安装
        if (!WechatPayUtil.isWXAppInstalled(this)) {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }

        // 调用接口创建微信支付订单（积分商品）
        LoadingDialogUtils.showWithoutText(this)
        
        // 传递微信支付类型（0=微信）和积分商品ID
        val orderTypeId = selectedPointsItem.id
        // Same order flow as Alipay, but with the WeChat type argument.
        publicRepository.createOrder(0, orderTypeId, 1, object : BaseRepository.OnResponseListener<String> {
            override fun onSuccess(orderData: String) {
                LogUtils.d("PointsBuyActivity", "创建订单成功: $orderData")
                runOnUiThread {
                    LoadingDialogUtils.dismiss()
                    try {
                        // The order must be a JSON object. A parse failure shows a toast, as on
                        // the Alipay path.
                        val jsonObject = JSONObject(orderData)
                        LogUtils.d("PointsBuyActivity", "订单数据解析成功")

                        // 读取支付参数
                        val appId = jsonObject.optString("appid", "")
                        val partnerId = jsonObject.optString("partnerid", "")
                        val prepayId = jsonObject.optString("prepayid", "")
                        val nonceStr = jsonObject.optString("noncestr", "")
                        val timeStamp = jsonObject.optString("timestamp", "")
                        val packageValue = jsonObject.optString("package", "")
                        val sign = jsonObject.optString("sign", "")

                        LogUtils.d("PointsBuyActivity", "微信支付参数: appId=$appId, partnerId=$partnerId, prepayId=$prepayId")
                        
                        // 使用统一支付管理器发起微信支付
                        SecurePaymentManager.pay(this@QZPointsBuyActivity, SecurePaymentManager.PaymentMethod.WECHAT, orderData, object : SecurePaymentManager.PaymentResultCallback {
                            override fun onSuccess(orderId: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.d("PointsBuyActivity", "微信支付成功，订单ID: $orderId")
                                Toast.makeText(this@QZPointsBuyActivity, "支付成功", Toast.LENGTH_SHORT).show()
                                // 订单完成，刷新用户信息
                                refreshUserInfoAfterPayment()
                            }
                            
                            // As on the Alipay path, codes not listed fall through to the raw
                            // errorMessage inside the error dialog.
                            override fun onFailed(errorCode: String, errorMessage: String, paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.e("PointsBuyActivity", "微信支付失败: $errorCode - $errorMessage")
                                // 根据错误码提供更具体的错误信息
                                val displayMessage = when (errorCode) {
                                    "SENT_FAILED" -> "支付请求发送失败，请检查网络连接"
                                    "UNSUPPORT" -> "当前微信版本不支持此功能，请更新微信"
                                    "AUTH_DENIED" -> "微信授权被拒绝，请检查微信授权设置"
                                    "COMM_ERROR" -> "支付失败，请检查网络连接后重试"
                                    "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                                    else -> "支付失败: $errorMessage"
                                }
                                // 立即显示错误弹窗
                                showPaymentErrorDialog("微信支付失败: $displayMessage")
                            }
                            
                            override fun onCancel(paymentMethod: SecurePaymentManager.PaymentMethod) {
                                LogUtils.d("PointsBuyActivity", "微信支付取消")
                                // 立即显示取消弹窗
                                showPaymentErrorDialog("支付已取消")
                            }
                        })
                        
                    } catch (e: Exception) {
                        // Reached when orderData is not a JSON object, or when pay throws.
                        LogUtils.e("PointsBuyActivity", "解析订单数据异常: ${e.message}")
                        Toast.makeText(this@QZPointsBuyActivity, "订单数据处理异常", Toast.LENGTH_LONG).show()
                        // 支付失败，不关闭页面，让用户可以继续使用
                    }
                }
            }

            override fun onError(code: Int, errorMsg: String) {
                LogUtils.e("PointsBuyActivity", "创建订单失败: $errorMsg")
                runOnUiThread {
                    LoadingDialogUtils.dismiss()
                    Toast.makeText(this@QZPointsBuyActivity, "创建订单失败: $errorMsg", Toast.LENGTH_LONG).show()
                    // 支付失败，不关闭页面，让用户可以继续使用
                }
            }
        })
    }

    /**
     * 编码支付宝订单字符串
     */
    private fun encodeAlipayOrderString(jsonString: String): String {
        // Turns a flat JSON object into key=value pairs joined by &, in the order keys() yields
        // them. Only values are URL-encoded. For example, {"a":"x y","b":"p/q"} becomes
        // a=x+y&b=p%2Fq. Any exception returns the input string unchanged, so non-JSON order
        // strings pass through as they are.
        return try {
            val jsonObject = JSONObject(jsonString)

            // 将订单信息编码为URL参数格式
            val sb = StringBuilder()
            val keys = jsonObject.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                // getString returns the value as text, so numbers and booleans become their string
                // form before encoding.
                val valueBase64 = jsonObject.getString(key)
                // 对值进行URL编码
                val encodedValue = URLEncoder.encode(valueBase64, "UTF-8")
                // Adds & only between pairs, so the result has no leading or trailing separator.
                // An empty object gives an empty string.
                if (sb.isNotEmpty()) {
                    sb.append("&")
                }
                sb.append("$key=$encodedValue")
            }

            sb.toString()
        } catch (e: Exception) {
            LogUtils.e("PointsBuyActivity", "编码支付宝订单字符串异常: ${e.message}")
            // On failure the caller still pays, but with the raw JSON string.
            jsonString
        }
    }

    /**
     * 页面可见时刷新用户信息
     */
    override fun onResume() {
        // Registers only while visible, and onPause unregisters. A result posted while paused
        // stays sticky until the next resume. Registration delivers a matching sticky event to
        // onWeChatPaymentResult, which removes it, so the explicit check below only handles one
        // that is still stored.
        super.onResume()
        LogUtils.d("PointsBuyActivity", "onResume - 刷新用户信息")
        
        // 注册 EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
            LogUtils.d("PointsBuyActivity", "已注册 EventBus")
        }
        val sticky = EventBus.getDefault().getStickyEvent(WeChatPaymentResultEvent::class.java)
        if (sticky != null) {
            LogUtils.d("PointsBuyActivity", "检测到 sticky 事件，立即处理: $sticky")
            onWeChatPaymentResult(sticky)
        }
        // Every resume, including the return from a payment app, starts a one-second delayed
        // server refresh. A failure of that refresh closes the page.
        verifyAndRefreshUserInfo()
    }
    
    /**
     * Activity 暂停时注销 EventBus
     */
    override fun onPause() {
        // Unregistering here means no payment event reaches a paused page, and sticky events wait
        // for onResume instead.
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
        LogUtils.d("PointsBuyActivity", "开始验证并刷新用户信息")
        
        // Runs one second later on the main looper. On success tvPoints shows the server value,
        // with a null value shown as 0. A server error or an exception while starting the refresh
        // closes the page.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val userInfoManager = UserInfoManager.getInstance()
                userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        LogUtils.d("PointsBuyActivity", "用户信息刷新成功，最新积分: ${userInfo.points}")
                        // 在主线程更新UI显示
                        runOnUiThread {
                            val latestPoints = userInfo.points ?: 0
                            binding?.tvPoints?.text = latestPoints.toString()
                            LogUtils.d("PointsBuyActivity", "积分显示已更新为: $latestPoints")
                        }
                    }
                    
                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e("PointsBuyActivity", "刷新用户信息失败: $errorMsg")
                        // 获取用户信息失败时关闭页面
                        runOnUiThread {
                            // On this path a failed balance check ends the page, unlike the
                            // post-payment refresh.
                            finish()
                        }
                    }
                })
            } catch (e: Exception) {
                LogUtils.e("PointsBuyActivity", "验证用户信息时出错: ${e.message}")
                // 发生异常时也关闭页面
                runOnUiThread {
                    finish()
                }
            }
        }, 1000) // 延迟1秒
    }

    /**
     * 支付完成后刷新用户信息
     */
    fun refreshUserInfoAfterPayment() {
        LogUtils.d("PointsBuyActivity", "支付成功，刷新用户信息")
        
        // Like verifyAndRefreshUserInfo, it waits one second before asking the server, but it also
        // confirms the credit with a toast. A failure only shows a toast and the page stays open.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val userInfoManager = UserInfoManager.getInstance()
                userInfoManager.refreshUserInfo(object : UserInfoManager.UserInfoCallback {
                    override fun onSuccess(userInfo: SzkjUserRespAPPVO) {
                        LogUtils.d("PointsBuyActivity", "用户信息刷新成功，最新积分: ${userInfo.points}")
                        // 在主线程更新UI显示
                        runOnUiThread {
                            val latestPoints = userInfo.points ?: 0
                            binding?.tvPoints?.text = latestPoints.toString()
                            LogUtils.d("PointsBuyActivity", "积分显示已更新为: $latestPoints")
                            
                            Toast.makeText(this@QZPointsBuyActivity, "积分已到账！", Toast.LENGTH_SHORT).show()
                        }
                    }
                    
                    override fun onError(code: Int, errorMsg: String) {
                        LogUtils.e("PointsBuyActivity", "用户信息刷新失败: $errorMsg")
                        // 提示用户稍后查看积分
                        runOnUiThread {
                            Toast.makeText(this@QZPointsBuyActivity, "积分更新中，请稍后查看", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            } catch (e: Exception) {
                // Exceptions here are only logged, so the user gets no message.
                LogUtils.e("PointsBuyActivity", "刷新用户信息时出错: ${e.message}")
            }
        }, 1000) // 延迟1秒
    }
    
    /**
     * 更新积分显示
     */
    private fun updatePointsDisplay() {
        try {
            val userInfoManager = UserInfoManager.getInstance()
            val latestPoints = userInfoManager.getPoints()
            LogUtils.d("PointsBuyActivity", "更新积分显示，最新积分: $latestPoints")
            
            // 在主线程更新UI显示
            runOnUiThread {
                binding?.tvPoints?.text = latestPoints.toString()
            }
        } catch (e: Exception) {
            LogUtils.e("PointsBuyActivity", "更新积分显示时出错: ${e.message}")
        }
    }
    
    /**
     * sticky = true lets a result posted while this page was paused, such as while the payment app
     * was in front, reach it on resume. MAIN delivery lets the handler touch views and show
     * dialogs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onWeChatPaymentResult(event: WeChatPaymentResultEvent) {
        LogUtils.d("PointsBuyActivity", "收到微信支付结果事件: result=${event.result}, orderId=${event.orderId}, errorCode=${event.errorCode}, errorMessage=${event.errorMessage}")
        
        // 移除 sticky 事件，避免重复处理
        EventBus.getDefault().removeStickyEvent(event)
        
        // Result strings other than these three are ignored, and the sticky event has already been
        // removed, so it will not come back.
        when (event.result) {
            "SUCCESS" -> {
                LogUtils.d("PointsBuyActivity", "微信支付成功（通过 EventBus）")
                // 确保 Activity 仍然存活
                if (!isFinishing && !isDestroyed) {
                    // This path checks the balance with verifyAndRefreshUserInfo, whose failure
                    // closes the page, rather than with refreshUserInfoAfterPayment.
                    ToastUtil.show(this@QZPointsBuyActivity, "支付成功！")
                    // 延迟验证用户信息
                    verifyAndRefreshUserInfo()
                }
            }
            "FAILED" -> {
                // The codes checked here differ from the ones in the SecurePaymentManager
                // callback. An unknown code with an empty message falls back to a generic retry
                // text.
                LogUtils.e("PointsBuyActivity", "微信支付失败（通过 EventBus）: ${event.errorCode} - ${event.errorMessage}")
                // 确保 Activity 仍然存活
                if (!isFinishing && !isDestroyed) {
                    // 根据错误码提供更具体的错误信息
                    val displayMessage = when (event.errorCode) {
                        "AUTH_DENIED" -> "认证被否决，请检查微信授权"
                        "UNSUPPORT" -> "不支持此操作，请更新微信版本"
                        "SEND_REQUEST_FAILED" -> "发送支付请求失败，请重试"
                        "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                        "WECHAT_PAY_ERROR" -> "微信支付异常: ${event.errorMessage}"
                        else -> if (event.errorMessage.isNotEmpty()) "支付失败: ${event.errorMessage}" else "支付失败，请重试"
                    }
                    // 立即显示错误弹窗
                    showPaymentErrorDialog("微信支付失败: $displayMessage")
                }
            }
            "CANCEL" -> {
                // Cancel shows the same error dialog as a failure, and only while the activity is
                // alive.
                LogUtils.d("PointsBuyActivity", "微信支付取消（通过 EventBus）")
                // 确保 Activity 仍然存活
                if (!isFinishing && !isDestroyed) {
                    // 立即显示取消弹窗
                    showPaymentErrorDialog("支付已取消")
                }
            }
        }
    }
    
    /**
     * 显示支付错误弹窗
     */
    fun showPaymentErrorDialog(errorMessage: String) {
        // Before showing the dialog it writes the tracking values back into this activity's
        // intent, so later getIntent reads here see them.
        LogUtils.d("PointsBuyActivity", "显示支付错误弹窗: $errorMessage")
        
        // 获取触发类型
        val triggerType = intent?.getStringExtra("trigger_type") ?: "points"
        
        // 将触发类型写回当前Activity的Intent中
        intent?.putExtra("trigger_type", triggerType)
        
        // 获取template_id
        val templateId = intent?.getStringExtra("template_id") ?: ""
        // Missing extras become empty strings and are never written back as empty values.
        val collectId = intent?.getStringExtra("collect_id") ?: ""
        
        // 获取当前选中的商品信息
        val selectedItem = if (::adapter.isInitialized) adapter.getSelected() else null
        // goodsId stays empty when the adapter is not yet set or has no selection.
        val goodsId = selectedItem?.id?.toString() ?: ""
        
        // 将商品信息添加到Intent中
        if (templateId.isNotEmpty()) {
            // Writes back the same value it read, so an id that was absent stays absent.
            intent?.putExtra("template_id", templateId)
        }
        if (collectId.isNotEmpty()) {
            intent?.putExtra("collect_id", collectId)
        }
        if (goodsId.isNotEmpty()) {
            // goods_id is the one new extra added here. It holds the selected package id at the
            // moment the dialog opens.
            intent?.putExtra("goods_id", goodsId)
        }
        
        // The dialog is created fresh on each call, so several failures in a row can stack several
        // dialogs.
        val dialog = CommonPopupDialog(this, CommonPopupDialog.DialogType.ERROR)
        dialog.setMessage(errorMessage)
        
        // 设置点击监听器，处理弹窗事件
        dialog.setOnDialogClickListener(object : CommonPopupDialog.OnDialogClickListener {
            // Close only dismisses the dialog, and the page stays on the package list.
            override fun onCloseClick() {
                LogUtils.d("PointsBuyActivity", "用户点击关闭错误弹窗")
                dialog.dismiss()
            }
            
            // This button only dismisses the dialog. Paying again needs a new tap on a package, a
            // payment row or the buy button.
            override fun onMainActionClick() {
                LogUtils.d("PointsBuyActivity", "用户点击再试一次")
                dialog.dismiss()
            }
            
            override fun onUserTermsClick() {
                TODO("Not yet implemented")
            }
            
            override fun onSubscriptionTermsClick() {
                TODO("Not yet implemented")
            }
            
            override fun onMembershipServiceTermsClick() {
                TODO("Not yet implemented")
            }
        })
        // Shown with the text built by the caller.
        dialog.show()
    }
}
