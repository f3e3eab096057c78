/*
 * Shows a membership purchase screen. It takes goods from a parcelable config in the launching
 * Intent or, failing that, from cached pay configuration filtered by comma-separated goods ids,
 * shows them in one of four layouts, and creates an Alipay or WeChat order for the chosen item.
 * onCreate reads the launch options, calls initView to wire the clicks and the agreement text,
 * fills goodsList, and redraws the goods area if goods_type maps to a different layout than
 * membership_type. The chosen goods is read back by index into goodsList from the adapter kept in
 * goodsAdapter or optionAdapter, so those adapters are built from goodsList in the same order.
 * Each goods' ios_id decides which payment rows are visible and can change payMethod, while
 * selectPayMethod leads into showSubscribeDialog and from there into purchase, and WeChat results
 * also arrive as sticky WeChatPayEvent posts on EventBus.
 */
package com.melrimex.junxinshow.ui.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melrimex.junxinshow.base.BaseActivity
import com.melrimex.junxinshow.model.PayPopGoodsVO
import com.melrimex.junxinshow.model.SzkjGoodsPayPopRespMapVO
import com.melrimex.junxinshow.model.SzkjGoodsPayPopRespVO
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tortefen.xjhz.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.net.URLEncoder
import unnamed.ActivityMembershipBinding
import unnamed.Analytics
import unnamed.ApiCallback
import unnamed.ClickHelper
import unnamed.CommonDialog
import unnamed.CreationTaskManager
import unnamed.DialogType
import unnamed.GoodsAdapter
import unnamed.GoodsItem
import unnamed.LoadingDialogHelper
import unnamed.Logger
import unnamed.MarqueeAdapter
import unnamed.PayAlipay
import unnamed.PayConfigStore
import unnamed.PayStatus
import unnamed.PayWechat
import unnamed.WeChatApiHolder
import unnamed.WeChatPayEvent
import unnamed.WxOrderPayVO

/**
 * All state is held in the fields below and rebuilt from the launching Intent in onCreate; nothing
 * is read back from savedInstanceState.
 */
class MembershipActivity : BaseActivity<ActivityMembershipBinding>() {

    /**
     * Side of the close button: 2 pins it to the parent's right edge, and 1 or any other value
     * pins it to the left edge.
     */
    private var closeType: Long = 1L
    /**
     * Opacity of the close button as a percentage; onCreate turns 70 into alpha 0.7f.
     */
    private var closeDiaphaneity: Long = 70L
    
    /**
     * Label applied to btnSubscribe at the end of onCreate; showSubscribeDialog later copies
     * whatever btnSubscribe shows into the dialog's main button.
     */
    private var subscribeText: String = "继续"
    /**
     * Created in onCreate before initView wires any click, so payWithAlipay and payWithWechat
     * always find it set when they create orders.
     */
    private lateinit var publicRepository: CreationTaskManager
    /**
     * The purchasable goods; getSelectedGoods indexes into it, and while it is empty
     * showSubscribeDialog does nothing and the layouts show sample rows.
     */
    private var goodsList: List<PayPopGoodsVO> = emptyList()
    
    // 当前选中的支付方式：1=支付宝，2=微信支付
    private var payMethod: Int = 2
    /**
     * Method of the latest purchase attempt, written by purchase and again by the pay functions,
     * with the same 1/2 coding as payMethod.
     */
    private var payMethodCode: Int? = null
    /**
     * Comma-separated ids from the goods_ids extra, used only when the Intent carries no
     * pay_pop_config list.
     */
    private var goodsIds: String = ""
    // 当前选中的商品
    private var selectedGoods: PayPopGoodsVO? = null
    // 是否已勾选同意协议
    private var agreed: Boolean = false
    // 支付页面配置（从Intent传递）
    private var payPopConfig: SzkjGoodsPayPopRespVO? = null
    
    // 会员套餐展示类型：1-网格，2-选项列表，3-纵向列表，4-单个描述
    private var membershipType: Int = 1
    // 触发来源，用于埋点透传
    private var triggerType: String? = null
    /**
     * Picks the conent field shown on each card and, late in onCreate, the final membershipType
     * (0→2, 1→1, 2→4, 3→3, anything else→2).
     */
    private var goodsType: Long = 0
    private var goodsAdapter: GoodsAdapter? = null // 保存 Adapter 引用，用于获取选中状态
    private var optionAdapter: GoodsAdapter? = null // 保存选项列表Adapter引用，用于获取选中状态
    private var marqueeAdapter: MarqueeAdapter? = null
    /**
     * Delay in seconds before the close button appears; 0 or less shows it at once.
     */
    private var closeTime: Long = 0
    
    /**
     * Built in initPlayer, paused in onPause, stopped in onStop and released in onDestroy;
     * onResume rebuilds it when it is neither ready nor buffering.
     */
    private var player: ExoPlayer? = null
    /**
     * Main-thread handler for the delayed close-button reveal and the posted syncStatusDwell call;
     * the close button clears all of its pending messages.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        const val MODE_NONE = 0
    }

    override fun inflateBinding(inflater: LayoutInflater): ActivityMembershipBinding {
        return ActivityMembershipBinding.inflate(inflater)
    }

    /**
     * 将 JSON 对象转为 key=value&... 形式（值做 URL 编码，空值跳过）；解析失败时原样返回
     */
    fun buildQueryString(json: String): String {
        // Starts as the raw input, so a string that is not a JSON object comes back unchanged.
        var result = json
        try {
            val jsonObject = JSONObject(json)
            val pairs = ArrayList<String>()
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optString gives the string form of non-string values; keys with empty values are
                // dropped, so {"a":"x y","b":""} yields "a=x+y" because URLEncoder writes a space
                // as a plus sign.
                val value = jsonObject.optString(key, "")
                if (value.isNotEmpty()) {
                    pairs.add(key + "=" + URLEncoder.encode(value, "UTF-8"))
                }
            }
            // Pairs follow the iteration order of keys(), and an object with no non-empty values
            // yields an empty string.
            result = pairs.joinToString("&")
        } catch (e: Exception) {
            e.message
        }
        return result
    }

    /**
     * 显示订阅确认弹窗
     */
    private fun showSubscribeDialog() {
        // Sample rows may be on screen while goodsList is empty, but there is nothing real to buy,
        // so no dialog opens; for the same reason the selectPayMethod(2) call in initView, made
        // before goodsList is filled, shows nothing.
        if (goodsList.isEmpty()) {
            return
        }
        
        // 已同意协议时直接拉起支付
        if (agreed) {
            purchase(payMethod)
            return
        }
        
        // 埋点透传参数
        getSelectedGoods()?.let { intent.putExtra("goods_id", it.id.toString()) }
        // These lines write tracking values into this activity's own Intent: goods_id is
        // overwritten on every call, while trigger_type, template_id and collect_id are added only
        // when the Intent lacks them.
        val tid = intent?.getStringExtra("template_id").orEmpty()
        val cid = intent?.getStringExtra("collect_id").orEmpty()
        val trig = triggerType ?: ""
        if (trig.isNotEmpty() && intent?.hasExtra("trigger_type") != true) intent?.putExtra("trigger_type", trig)
        if (tid.isNotEmpty() && intent?.hasExtra("template_id") != true) intent?.putExtra("template_id", tid)
        if (cid.isNotEmpty() && intent?.hasExtra("collect_id") != true) intent?.putExtra("collect_id", cid)

        // 显示 CommonDialog
        CommonDialog(this, DialogType.BUY_MEMBER)
            .apply {
                // The dialog's main button reuses the subscribe button's current label, which
                // onCreate sets from the subscribe_text extra.
                val subscribeBtnText = binding.btnSubscribe.text?.toString() ?: "订阅"
                buttonText = subscribeBtnText
                findViewById<TextView?>(R.id.btnMainAction)?.text = subscribeBtnText
                // Confirming closes the dialog and pays with the current payMethod; agreed is not
                // changed, so the dialog appears again on the next tap.
                onConfirm = {
                    dismiss()
                    purchase(payMethod)
                }
            }
            .show()
    }

    /** 映射到 GoodsItem 展示数据；优惠 % = (ot_price−price)/ot_price×100 */
    private fun buildGoodsItem(vo: PayPopGoodsVO): GoodsItem {
        val tag    = vo.name ?: ""
        // Prices of zero or less show as "¥0.00"; 38.5 formats as "¥38.50" with the default
        // locale's decimal formatting.
        val price  = if (vo.price > 0) "¥${"%.2f".format(vo.price)}" else "¥0.00"
        val extra  = vo.description ?: ""
        // Only hot equal to 1 marks the card hot and adds the tag text.
        val isHot  = vo.hot == 1
        val tagTip = if (isHot) "热门" else ""
        // conent 按当前 goods_type 切换展示（0→conent, 1→conent1, 2→conent2, 3→conent3）
        val subTip = when (goodsType) {
            0L   -> vo.conent ?: ""
            1L   -> vo.conent1 ?: ""
            2L   -> vo.conent2 ?: ""
            3L   -> vo.conent3 ?: ""
            else -> vo.conent ?: ""
        }
        // ot_price 大于 price 时计算优惠比例，否则不显示
        val discount = if (vo.otPrice > vo.price && vo.otPrice > 0) {
            // The rate is truncated toward zero: ot_price 40 and price 30 give 10/40×100 = 25 →
            // "25%", and ot_price 30 with price 29 gives 3.33 → "3%".
            val discountRate = ((vo.otPrice - vo.price) / vo.otPrice * 100).toInt()
            "$discountRate%"
        } else {
            ""
        }
        // discount 不为空时显示"优惠"，否则为空
        val discountTip = if (discount.isNotEmpty()) "优惠" else ""
        // points is passed by name because the positional arguments stop at discountTip.
        return GoodsItem(tag, price, extra, tagTip, isHot, subTip, discount, discountTip, points = vo.points)
    }

    private fun buildGoodsItems(): List<GoodsItem> {
        // An empty goodsList yields the three sample items, so the grid and option layouts never
        // get an empty list; these rows have no matching goods, so getSelectedGoods still returns
        // null.
        return if (goodsList.isNotEmpty()) {
            goodsList.map { vo ->
                buildGoodsItem(vo)
            }
        } else {
            listOf(
                GoodsItem("周会员", "38.00", "周会员描述", "热门", true, "周会员特殊说明", "3%", "优惠"),
                GoodsItem("月会员", "28.00", "月会员描述", "", false, "月会员特殊说明"),
                GoodsItem("年会员", "138.00", "年会员描述", "", false, "年会员特殊说明")
            )
        }
    }


    /**
     * 获取选中的商品
     */
    private fun getSelectedGoods(): PayPopGoodsVO? {
        // Layouts 2 and 3 both keep their adapter in optionAdapter, whose rows match goodsList one
        // to one. Layout 4 always resolves to the first goods. A missing adapter also means index 0.
        val selectedIndex = when (membershipType) {
            // A grid adapter that has not been built yet counts as index 0.
            1 -> goodsAdapter?.selectedIndex ?: 0
            2, 3 -> optionAdapter?.selectedIndex ?: 0
            else -> 0
        }
        // getOrNull gives null for an empty list or an index past the end; purchase turns that
        // into a toast, and updatePayLayout into showing both pay rows.
        return goodsList.getOrNull(selectedIndex)
    }

    /**
     * 支付
     * @param method 1=支付宝，2=微信支付
     */
    private fun purchase(method: Int) {
        // Reached from the dialog's confirm action, or straight from showSubscribeDialog when the
        // agreement is already ticked.
        val selected = getSelectedGoods()
        if (selected == null) {
            Toast.makeText(this, "请先选择会员套餐", Toast.LENGTH_SHORT).show()
            return
        }
        
        payMethodCode = method
        selectedGoods = selected
        
        // 根据ios_id与支付方式匹配，确定支付方式
        val iosIdValue = selected.iosId ?: ""
        val iosId = try {
            // A missing or non-numeric ios_id counts as 2 (both methods), so "" and "abc" both
            // give 2 while "1" gives 1.
            if (iosIdValue.isEmpty()) 2 else iosIdValue.toInt()
        } catch (e: Exception) {
            2
        }
        
        // ios_id：0-仅微信支付，1-仅支付宝，2-两者都支持
        val mismatched = if (method == 1) {
            // Alipay (method 1) is allowed when ios_id is 1 or 2; ios_id uses 0 for WeChat-only,
            // while payMethod uses 2 for WeChat.
            iosId != 1 && iosId != 2
        } else {
            // WeChat (method 2) is allowed when ios_id is 0 or 2; a method other than 1 or 2 is
            // never mismatched and then matches no branch of the final when, so nothing happens.
            method == 2 && iosId != 0 && iosId != 2
        }
        if (mismatched) {
            // 所选支付方式不被商品支持时，切换到商品支持的支付方式
            when (iosId) {
                0 -> {
                    // Switches payMethod and the check icons to WeChat before ordering, so the
                    // screen shows the method actually used; selectPayMethod also passes through
                    // showSubscribeDialog.
                    selectPayMethod(2)
                    payWithWechat(selected)
                }
                1 -> {
                    selectPayMethod(1)
                    payWithAlipay(selected)
                }
                else -> {
                    Toast.makeText(this, "支付方式不可用", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        when (method) {
            1 -> payWithAlipay(selected)
            2 -> payWithWechat(selected)
        }
    }

    /**
     * 切换支付方式并更新选中图标，然后走订阅流程
     */
    private fun selectPayMethod(method: Int) {
        // A value other than 1 or 2 is stored but leaves both check icons as they were.
        payMethod = method
        when (method) {
            2 -> {
                binding.ivWechatCheck.setImageResource(R.mipmap.icon_pay_sel)
                binding.ivAlipayCheck.setImageResource(R.mipmap.icon_pay_nor)
            }
            1 -> {
                binding.ivWechatCheck.setImageResource(R.mipmap.icon_pay_nor)
                binding.ivAlipayCheck.setImageResource(R.mipmap.icon_pay_sel)
            }
        }
        // 调用订阅确认弹框（内部会校验 goodsList / agreed 等）
        showSubscribeDialog()
    }

    private fun showGoods() {
        Logger.loadImage(this, "", binding.ivMainImage)
        // Here membershipType still holds the membership_type extra; onCreate later remaps it from
        // goods_type and redraws if it changed, and a value outside 1–4 draws nothing.
        when (membershipType) {
            1 -> showGridGoods()
            4 -> showSingleDescription()
            3 -> showLinearGoods()
            2 -> showOptionList()
        }
        // 更新支付布局显示
        updatePayLayout()
        // Posted on the handler field, so it runs after the current message and can be dropped by
        // the close button's removeCallbacksAndMessages.
        handler.post { syncStatusDwell() }
    }
    
    /**
     * 周/月/年：网格卡片，最多 3 列
     */
    private fun showGridGoods() {
        binding.rvMembershipOptions.visibility = View.VISIBLE
        binding.layoutSinglePrice.visibility = View.GONE
        
        // The width is reset because showOptionList sets MATCH_PARENT on the same RecyclerView,
        // and a switch away from the option list would otherwise keep the full width.
        val lp = binding.rvMembershipOptions.layoutParams
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        binding.rvMembershipOptions.layoutParams = lp
        
        // 根据商品数量设置列数，最多3列
        val spanCount = minOf(3, buildGoodsItems().size)
        binding.rvMembershipOptions.layoutManager = GridLayoutManager(this, spanCount)
        
        // Read only when membershipType is 1, and its row positions match goodsList because
        // buildGoodsItems maps goodsList in order; the click listener only refreshes the pay rows,
        // since ios_id can differ per goods, and the selection is read later from selectedIndex.
        goodsAdapter = GoodsAdapter(
            items = buildGoodsItems(),
            listener = { _, _ ->
                // 选中的商品改变后，支付方式可能也需要更新
                updatePayLayout()
            },
            layoutType = 1
        )
        binding.rvMembershipOptions.adapter = goodsAdapter
    }
    
    /**
     * 纵向列表：逐行一条卡片
     */
    private fun showLinearGoods() {
        binding.rvMembershipOptions.visibility = View.VISIBLE
        binding.layoutSinglePrice.visibility = View.GONE
        
        val lp = binding.rvMembershipOptions.layoutParams
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        binding.rvMembershipOptions.layoutParams = lp
        
        // With no goods this layout shows a single sample row, unlike the three sample rows of the
        // grid and option list.
        binding.rvMembershipOptions.layoutManager = LinearLayoutManager(this)
        // 纵向列表：使用透传数据
        val items = if (goodsList.isNotEmpty()) {
            goodsList.map { buildGoodsItem(it) }
        } else {
            listOf(
                GoodsItem("解锁会员权限", "¥ 38", "每周的价格自动续费", "", false, ""),
            )
        }
        
        // Stored in optionAdapter, like the option list, which is why getSelectedGoods reads
        // optionAdapter for both layouts 2 and 3.
        optionAdapter = GoodsAdapter(
            items = items,
            listener = { _, _ ->
                updatePayLayout()
            },
            layoutType = 4
        )
        binding.rvMembershipOptions.adapter = optionAdapter
    }
    
    /**
     * 单个描述：显示文字描述
     */
    private fun showSingleDescription() {
        // The list is hidden and no adapter is built, so getSelectedGoods picks goodsList[0] for
        // this layout.
        binding.rvMembershipOptions.visibility = View.GONE
        binding.layoutSinglePrice.visibility = View.VISIBLE
        val firstItem = goodsList.getOrNull(0)
        if (firstItem != null) {
            binding.tvSinglePriceTitle.text = "解锁会员权限"
            // Uses conent2 of the first goods whatever goods_type is; an empty or missing value
            // falls back to the fixed text.
            val desc = firstItem.conent2 ?: ""
            binding.tvSinglePriceDescription.text = if (desc.isNotEmpty()) desc else "解锁海量模板,海量风格,持续增加的新能力。\n以≈5.4/天的价格自动续费,可随时取消。"
        } else {
            // 使用默认值
            binding.tvSinglePriceTitle.text = "解锁会员权限"
            binding.tvSinglePriceDescription.text = "解锁海量模板,海量风格,持续增加的新能力。\n以≈5.4/天的价格自动续费,可随时取消。"
        }
    }
    
    /**
     * 选项列表：纵向列表（垂直排列）
     */
    private fun showOptionList() {
        binding.rvMembershipOptions.visibility = View.VISIBLE
        binding.layoutSinglePrice.visibility = View.GONE
        
        // RecyclerView 宽度设置为 MATCH_PARENT
        val lp = binding.rvMembershipOptions.layoutParams
        // Full width, unlike the WRAP_CONTENT that the grid and vertical-list layouts set on the
        // same view.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        binding.rvMembershipOptions.layoutParams = lp
        
        // 使用纵向列表
        binding.rvMembershipOptions.layoutManager = LinearLayoutManager(this)
        
        // 保存选项列表Adapter引用
        optionAdapter = GoodsAdapter(
            items = buildGoodsItems(),
            listener = { _, _ ->
                updatePayLayout()
            },
            layoutType = 4
        )
        binding.rvMembershipOptions.adapter = optionAdapter
    }


    /**
     * 初始化视频播放器，循环播放会员页视频
     */
    private fun initPlayer() {
        try {
            // 释放旧的 player
            player?.release()
            // Any earlier instance is released first, so repeated calls from onResume do not leave
            // two players tied to videoView.
            player = null
            
            player = ExoPlayer.Builder(this).build()
            binding.videoView.player = player
            
            // The video is addressed as an app resource, by package name and numeric resource id.
            val videoUri = "android.resource://$packageName/2131886084"
            
            val mediaItem = MediaItem.fromUri(videoUri)
            player?.setMediaItem(mediaItem)
            // REPEAT_MODE_ONE loops the single item with no end.
            player?.repeatMode = Player.REPEAT_MODE_ONE
            player?.prepare()
            player?.play()
        } catch (e: Exception) {
            e.message
            // On any failure the field is cleared, so the next onResume tries to build the player
            // again.
            player = null
        }
    }

    // 使用CommonDialog显示消息弹窗的辅助方法
    private fun showMessageDialog(message: String) {
        // 再次确认透传参数
        val trig = intent?.getStringExtra("trigger_type") ?: "me"
        // Falls back to "me" and stores it when the Intent has no trigger_type, unlike
        // showSubscribeDialog, which uses the triggerType field.
        if (intent?.hasExtra("trigger_type") != true) intent?.putExtra("trigger_type", trig)

        val tid = intent?.getStringExtra("template_id").orEmpty()
        val cid = intent?.getStringExtra("collect_id").orEmpty()
        // goods_id is only added here when absent, whereas showSubscribeDialog overwrites it.
        val gid = getSelectedGoods()?.id?.toString().orEmpty()
        if (tid.isNotEmpty() && intent?.hasExtra("template_id") != true) intent?.putExtra("template_id", tid)
        if (cid.isNotEmpty() && intent?.hasExtra("collect_id") != true) intent?.putExtra("collect_id", cid)
        if (gid.isNotEmpty() && intent?.hasExtra("goods_id") != true) intent?.putExtra("goods_id", gid)

        CommonDialog(this, DialogType.MSG_2_BUTTONS)
            .apply {
                this.message = message
                findViewById<TextView?>(R.id.tvMessage)?.text = message
                // Only closes the dialog; message dialogs never start a payment.
                onConfirm = {
                    dismiss()
                }
            }
            .show()
    }

    // 支付宝支付
    private fun payWithAlipay(goods: PayPopGoodsVO) {
        // Recorded before the install check, so these fields reflect the attempt even when it
        // stops early.
        payMethodCode = 1
        selectedGoods = goods

        try {
            // getPackageInfo throws when the Alipay package is absent; the catch then shows the
            // install prompt and no order is created.
            packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
        } catch (e: Exception) {
            e.message
            Toast.makeText(this, "请先安装支付宝客户端", Toast.LENGTH_LONG).show()
            return
        }
        
        LoadingDialogHelper.show(this)
        // This call passes payType 1 and payWithWechat passes 0, a coding that differs from
        // payMethod's 1/2.
        publicRepository.createOrder(
            payType = 1,
            goodsId = goods.id,
            payChannel = 0,
            callback = object : ApiCallback<WxOrderPayVO?> {
                override fun onSuccess(result: WxOrderPayVO?) {
                    // The loading dialog is dismissed before the result check, so the null payInfo
                    // path also removes it.
                    LoadingDialogHelper.dismiss()

                    // A null result and a null payInfo end the same way, with a toast and no
                    // payment launched.
                    if (result?.payInfo == null) {
                        Toast.makeText(this@MembershipActivity, "支付信息获取失败", Toast.LENGTH_SHORT).show()
                        return
                    }

                    val payInfo = result.payInfo

                    // 直接拉起支付宝
                    PayAlipay(this@MembershipActivity).getAliPayResult(
                        payInfo = payInfo,
                        onResult = { status, _ ->
                            LoadingDialogHelper.dismiss()
                            when (status) {
                                PayStatus.SUCCESS -> {
                                    Toast.makeText(this@MembershipActivity, "支付成功！", Toast.LENGTH_SHORT).show()
                                    // Uses a new Handler rather than the handler field, so the
                                    // close button's removeCallbacksAndMessages does not cancel
                                    // this one-second delayed finish.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        finish()
                                    }, 1000)
                                }
                                PayStatus.CANCEL -> Toast.makeText(this@MembershipActivity, "支付已取消", Toast.LENGTH_SHORT).show()
                                PayStatus.FAILED -> Toast.makeText(this@MembershipActivity, "支付失败，请重试", Toast.LENGTH_LONG).show()
                                PayStatus.CONFIRMING -> Toast.makeText(this@MembershipActivity, "支付处理中...", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }

                override fun onError(code: Int, message: String) {
                    LoadingDialogHelper.dismiss()
                    // The server message is shown as given; the error code is not used.
                    Toast.makeText(this@MembershipActivity, "创建订单失败: $message", Toast.LENGTH_LONG).show()
                }
            }
        )
    }
    
    // 微信支付
    private fun payWithWechat(goods: PayPopGoodsVO) {
        payMethodCode = 2
        selectedGoods = goods

        // Prefers the shared IWXAPI's install check and falls back to a package lookup only when
        // WeChatApiHolder.api is null; any other exception counts as not installed.
        val isInstalled = try {
            val wxApi: IWXAPI? = WeChatApiHolder.api
            wxApi?.isWXAppInstalled ?: run {
                try { packageManager.getPackageInfo("com.tencent.mm", 0); true }
                catch (_: PackageManager.NameNotFoundException) { false }
            }
        } catch (e: Exception) {
            e.message
            false
        }
        if (!isInstalled) {
            Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show()
            return
        }

        LoadingDialogHelper.show(this)
        // Same flow as payWithAlipay but with payType 0 and the PayWechat launcher; WeChat results
        // are also handled through WeChatPayEvent in onWeChatPaymentResult.
        publicRepository.createOrder(
            payType    = 0,
            goodsId    = goods.id,
            payChannel = 0,
            callback   = object : ApiCallback<WxOrderPayVO?> {
                override fun onSuccess(result: WxOrderPayVO?) {
                    LoadingDialogHelper.dismiss()

                    if (result?.payInfo == null) {
                        Toast.makeText(this@MembershipActivity, "支付信息获取失败", Toast.LENGTH_SHORT).show()
                        return
                    }

                    val payInfo = result.payInfo

                    PayWechat(this@MembershipActivity).getPayWechatResult(
                        payInfo  = payInfo,
                        onResult = { status, _ ->
                            LoadingDialogHelper.dismiss()
                            when (status) {
                                PayStatus.SUCCESS -> {
                                    Toast.makeText(this@MembershipActivity, "支付成功！", Toast.LENGTH_SHORT).show()
                                    Handler(Looper.getMainLooper()).postDelayed({ finish() }, 1000)
                                }
                                PayStatus.CANCEL     -> Toast.makeText(this@MembershipActivity, "支付已取消", Toast.LENGTH_SHORT).show()
                                PayStatus.FAILED     -> Toast.makeText(this@MembershipActivity, "支付失败，请重试", Toast.LENGTH_LONG).show()
                                PayStatus.CONFIRMING -> Toast.makeText(this@MembershipActivity, "支付处理中...", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }

                override fun onError(code: Int, message: String) {
                    LoadingDialogHelper.dismiss()
                    Toast.makeText(this@MembershipActivity, "创建订单失败: $message", Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    override fun initView() {
        // 关闭按钮
        ClickHelper.setOnClickListener(binding.ivClose) {
            // Clears the delayed close-button reveal and any posted syncStatusDwell before
            // stopping the player and finishing; unlike onBackPressed, this path sends no
            // pay_page_close report.
            handler.removeCallbacksAndMessages(null)
            try {
                player?.stop()
            } catch (e: Exception) {
                e.message
            }
            finish()
        }
        
        // 微信支付选中
        ClickHelper.setOnClickListener(binding.layoutWechatPay) {
            selectPayMethod(2)
        }
        // 支付宝选中
        ClickHelper.setOnClickListener(binding.layoutAlipay) {
            selectPayMethod(1)
        }
        // 默认选中微信支付
        selectPayMethod(2)
        
        // 协议复选框
        ClickHelper.setOnClickListener(binding.ivCheckbox) {
            // Toggling also sets btnSubscribe's enabled state from agreed alone, replacing what
            // updatePayAvailability set.
            agreed = !agreed
            updateAgreeIcon()
            updateSubscribeButtonState()
        }
        
        val fullText = "我已阅读并同意《用户协议》、《隐私政策》和《会员服务协议》"
        val userAgreementText = "《用户协议》"
        val privacyPolicyText = "《隐私政策》"
        val membershipServiceText = "《会员服务协议》"
        // Each title is a literal inside fullText, so every indexOf finds its match, and each span
        // ends at its start plus the title's length.
        val userAgreementIndex = fullText.indexOf(userAgreementText)
        val privacyPolicyIndex = fullText.indexOf(privacyPolicyText)
        val membershipServiceIndex = fullText.indexOf(membershipServiceText)
        val spannableString = SpannableString(fullText).apply {
            // The span's type picks the page: 0 user agreement, 1 privacy policy, 2 membership
            // service agreement.
            setSpan(
                AgreementSpan(this@MembershipActivity, 0),
                userAgreementIndex,
                userAgreementIndex + userAgreementText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                AgreementSpan(this@MembershipActivity, 1),
                privacyPolicyIndex,
                privacyPolicyIndex + privacyPolicyText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                AgreementSpan(this@MembershipActivity, 2),
                membershipServiceIndex,
                membershipServiceIndex + membershipServiceText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        binding.tvUserAgreement.text = spannableString
        // LinkMovementMethod is what lets the ClickableSpans receive taps; without it the links
        // would not respond.
        binding.tvUserAgreement.movementMethod = LinkMovementMethod.getInstance()
        // Only the icon is refreshed here; the button state comes from updatePayAvailability in
        // onCreate until the checkbox is first tapped.
        updateAgreeIcon()
        // 订阅/开通按钮
        ClickHelper.setOnClickListener(binding.btnSubscribe) {
            // Takes the same path as the pay-method rows: an immediate purchase if agreed,
            // otherwise the confirmation dialog.
            showSubscribeDialog()
        }
    }
    
    /**
     * 用户协议、隐私政策、会员服务协议的点击 span
     */
    private class AgreementSpan(private val activity: MembershipActivity, private val type: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            when (type) {
                0 -> activity.openUserAgreement()
                1 -> activity.openPrivacyPolicy()
                2 -> activity.openServiceAgreement()
            }
        }
        
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Set after super, so it replaces the default link colour; these segments therefore
            // keep their own opaque colour when onCreate changes the text alpha.
            ds.color = Color.parseColor("#FF007AFF")
            ds.isUnderlineText = false
        }
    }
    
    /**
     * 打开会员服务协议页面
     */
    private fun openServiceAgreement() {
        try {
            // Launch failures are swallowed, so the link simply does nothing if the page cannot
            // start.
            startActivity(Intent(this, QZMembershipServiceAgreementActivity::class.java))
        } catch (_: Exception) {}
    }
    
    /**
     * 打开隐私政策页面
     */
    private fun openPrivacyPolicy() {
        try {
            startActivity(Intent(this, QZPrivacyPolicyActivity::class.java))
        } catch (_: Exception) {}
    }
    
    /**
     * 打开用户协议页面
     */
    private fun openUserAgreement() {
        try {
            startActivity(Intent(this, QZUserAgreementActivity::class.java))
        } catch (_: Exception) {}
    }

    /**
     * 根据是否同意协议更新开通按钮可用状态
     */
    private fun updateSubscribeButtonState() {
        // updatePayAvailability writes the same two properties, and whichever of the two runs last
        // decides the button's state.
        if (agreed) {
            binding.btnSubscribe.isEnabled = true
            binding.btnSubscribe.alpha = 1.0f
        } else {
            binding.btnSubscribe.isEnabled = false
            binding.btnSubscribe.alpha = 0.5f
        }
    }

    private fun updateAgreeIcon() {
        if (agreed) {
            binding.ivCheckbox.setImageResource(R.mipmap.icon_cir_sel)
        } else {
            binding.ivCheckbox.setImageResource(R.mipmap.icon_cir_nor)
        }
    }

    private fun updatePayAvailability() {
        // 检查支付宝是否可用
        val alipayInstalled = try {
            // Alipay is detected only by package lookup, while WeChat below prefers the SDK's own
            // check.
            packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            true
        } catch (e: Exception) {
            e.message
            false
        }
        
        // 检查微信是否可用
        val wechatInstalled = try {
            val wxApi: IWXAPI? = WeChatApiHolder.api
            wxApi?.isWXAppInstalled ?: run {
                try {
                    packageManager.getPackageInfo("com.tencent.mm", 0)
                    true
                } catch (_: PackageManager.NameNotFoundException) {
                    false
                }
            }
        } catch (e: Exception) {
            e.message
            false
        }
        
        // 更新两个支付方式的可用状态
        binding.layoutAlipay.isEnabled = alipayInstalled
        binding.layoutWechatPay.isEnabled = wechatInstalled
        binding.layoutAlipay.alpha = if (alipayInstalled) 1.0f else 0.5f
        binding.layoutWechatPay.alpha = if (wechatInstalled) 1.0f else 0.5f
        
        // 只有一种支付方式可用时，自动切换到该支付方式
        if (!alipayInstalled && wechatInstalled) {
            selectPayMethod(2) // 切换到微信
        } else if (alipayInstalled && !wechatInstalled) {
            selectPayMethod(1) // 切换到支付宝
        }
        
        // 开通按钮：只要支付宝或微信有一个可用就激活
        val canPay = alipayInstalled || wechatInstalled
        binding.btnSubscribe.isEnabled = canPay
        binding.btnSubscribe.alpha = if (canPay) 1.0f else 0.5f
    }

    private fun updatePayLayout() {
        // Runs after each layout render and on every card tap; a null selection leaves both pay
        // rows visible and skips the availability check.
        val payOption = getSelectedGoods()
        
        // 如果payOption为null，默认显示两个支付选项
        if (payOption == null) {
            binding.layoutWechatPay.visibility = View.VISIBLE
            binding.layoutAlipay.visibility = View.VISIBLE
            return
        }
        
        // 获取ios_id，为空或无法解析时默认为2
        val iosIdValue = payOption.iosId ?: ""
        // Same parsing as in purchase: empty or non-numeric means 2.
        val iosId = try {
            if (iosIdValue.isEmpty()) 2 else iosIdValue.toInt()
        } catch (e: Exception) {
            2
        }
        
        payOption.name
                
        // 根据 iosId 判断显示哪些支付方式：
        // 0 - 只显示微信支付
        // 1 - 只显示支付宝
        // 2 - 两个都显示
        when (iosId) {
            // ios_id 0 hides the Alipay row and moves a current Alipay choice to WeChat; case 1
            // mirrors this for Alipay.
            0 -> {
                binding.layoutWechatPay.visibility = View.VISIBLE
                binding.layoutAlipay.visibility = View.GONE
                // 如果当前选中支付宝，切换到微信支付
                if (payMethod == 1) {
                    selectPayMethod(2)
                }
            }
            1 -> {
                binding.layoutWechatPay.visibility = View.GONE
                binding.layoutAlipay.visibility = View.VISIBLE
                // 如果当前选中微信，切换到支付宝
                if (payMethod == 2) {
                    selectPayMethod(1)
                }
            }
            // 2, and any other number through the else branch, show both rows and leave payMethod
            // as it is.
            2 -> {
                binding.layoutWechatPay.visibility = View.VISIBLE
                binding.layoutAlipay.visibility = View.VISIBLE
            }
            else -> {
                binding.layoutWechatPay.visibility = View.VISIBLE
                binding.layoutAlipay.visibility = View.VISIBLE
            }
        }
        // 更新支付方式的可用状态
        updatePayAvailability()
    }

    private fun startMarqueeScroll() {
        // 滚动动画已禁用
    }

    private fun syncStatusDwell() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 接收 Intent 参数
        membershipType = intent.getIntExtra("membership_type", 1)
        
        // 接收支付页面配置（从 Intent 传递）
        payPopConfig = intent.getParcelableExtra<SzkjGoodsPayPopRespVO>("pay_pop_config")

        // Stays null when absent; it gates the exposure report below and is copied into the Intent
        // by showSubscribeDialog.
        triggerType = intent.getStringExtra("trigger_type")
        // Read as an Int extra; a value stored under this key with another type reads as the
        // default 0.
        goodsType = intent.getIntExtra("goods_type", 0).toLong()

        // 未传入 config 时使用 goods_ids 从缓存中取商品
        goodsIds = intent.getStringExtra("goods_ids") ?: ""
        
        // 接收关闭按钮配置
        closeType = intent.getLongExtra("close_type", 1L)
        
        // Read as Long extras; a value stored under either key with another type yields the
        // default, 70 or 0.
        closeDiaphaneity = intent.getLongExtra("close_diaphaneity", 70L)
        closeTime = intent.getLongExtra("close_time", 0L)
        
        // 接收订阅按钮配置
        subscribeText = intent.getStringExtra("subscribe_text") ?: "继续"
        val subscribeDiaphaneity = intent.getLongExtra("subscribe_diaphaneity", 70L)

        payPopConfig?.name
        payPopConfig?.list?.size

        // Created before initView so every later click path finds it set.
        publicRepository = CreationTaskManager()
        
        // 注册 EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            // A subscriber with sticky delivery receives any stored WeChatPayEvent as soon as it
            // registers; onPause unregisters and onResume registers again.
            EventBus.getDefault().register(this)
        }
        
        // 未传入支付配置时上报支付页曝光
        if (payPopConfig == null && !triggerType.isNullOrEmpty()) {
            // Example: goods_type 2 with trigger "after" reports code "paypage_after" and type
            // "column"; goods_type 0 falls to "single", and an unknown trigger to
            // "paypage_before".
            val type = when (goodsType) {
                1L -> "single"
                2L -> "column"
                3L -> "rank"
                4L -> "pop_single"
                else -> "single"
            }
            val expose = when (triggerType) {
                "wakeup" -> "wakeup"
                "before" -> "before"
                "after" -> "after"
                "resultsave" -> "resultsave"
                "resultcover" -> "resultcover"
                "me" -> "me"
                else -> "before"
            }
            val code = when (expose) {
                "wakeup" -> "paypage_wakeup"
                "before" -> "paypage_before"
                "after" -> "paypage_after"
                "resultsave" -> "paypage_resultsave"
                "resultcover" -> "paypage_resultcover"
                "me" -> "paypage_me"
                else -> "paypage_before"
            }
            // Sent only when there is no pay_pop_config and trigger_type is non-empty.
            Analytics.reportPageEvent(this, code, type, null, null, null)
        }
        // Runs before goodsList is filled, so the default selectPayMethod(2) inside it meets an
        // empty list and opens no dialog.
        initView()
        initPlayer()
        
        payPopConfig?.list?.firstOrNull()?.iosId
        
        // 获取商品数据（优先使用透传数据）
        val configList = payPopConfig?.list
        // The config list wins over goods_ids; when neither is given, the empty list makes every
        // layout show sample rows.
        if (configList != null && configList.isNotEmpty()) {
            // 使用透传数据
            configList.size
            configList.forEachIndexed { index, payOption ->
                payOption.id
                payOption.name
                payOption.description
                payOption.price
                payOption.otPrice
                payOption.unit
                payOption.period
                payOption.payType
                payOption.renew
                payOption.hot
                payOption.points
                payOption.level
                payOption.personaNum
                payOption.objectNum
                payOption.conent
                payOption.conent1
                payOption.conent2
                payOption.conent3
            }

            // Null text fields become empty strings, and a missing iosId becomes "", which the
            // ios_id parsing later reads as 2 (both methods).
            goodsList = configList.map { payOption ->
                PayPopGoodsVO().apply {
                    id = payOption.id
                    name = payOption.name ?: ""
                    description = payOption.description ?: ""
                    price = payOption.price
                    otPrice = payOption.otPrice
                    unit = payOption.unit ?: ""
                    period = payOption.period ?: ""
                    payType = payOption.payType
                    renew = payOption.renew
                    hot = payOption.hot
                    points = payOption.points
                    level = payOption.level
                    personaNum = payOption.personaNum
                    objectNum = payOption.objectNum
                    // 复制文案字段
                    conent = payOption.conent ?: ""
                    conent1 = payOption.conent1 ?: ""
                    conent2 = payOption.conent2 ?: ""
                    conent3 = payOption.conent3 ?: ""
                    // 复制 iosId 字段
                    iosId = payOption.iosId ?: ""
                }
            }
            goodsList.size
            goodsList.forEachIndexed { index, goods ->
                goods.id
                goods.name
                goods.description
                goods.price
                goods.otPrice
                goods.unit
                goods.period
                goods.payType
                goods.renew
                goods.hot
                goods.points
                goods.level
                goods.personaNum
                goods.objectNum
                goods.conent
                goods.conent1
                goods.conent2
                goods.conent3
            }
            showGoods()
        } else if (goodsIds.isNotEmpty()) {
            // 回退：按 goods_ids 从缓存的支付配置中筛选商品
            val ids = goodsIds.split(",")
                .mapNotNull { it.trim().toLongOrNull() }
            Logger.log("PublicRepository")
            // Every config in the cached pay data adds its goods list; a null cache or null lists
            // add nothing.
            val cache: SzkjGoodsPayPopRespMapVO? = PayConfigStore.getInstance().getGoodsPayPopData()
            val allGoods = ArrayList<PayPopGoodsVO>()
            cache?.list?.let { configs ->
                for (config in configs) {
                    config.list?.let { allGoods.addAll(it) }
                }
            }
            // Order follows the cache, not goods_ids, and a goods found in several configs is kept
            // each time; "12, 34,x" keeps ids 12 and 34 and drops the part that does not parse.
            goodsList = allGoods.filter { ids.contains(it.id) }
            goodsList.size
            showGoods()
        } else {
            // 没有传入数据时使用空列表（展示默认数据）
            goodsList = emptyList()
            showGoods()
        }
        
        // 初始化跑马灯
        val dummyMessages = listOf(
            "1**2 开通周会员 1小时前",
            "1**4 开通周会员 1小时前",
            "2**5 开通周会员 2小时前",
            "3**8 开通月会员 3小时前",
            "4**1 开通年会员 4小时前",
            "5**6 开通周会员 5小时前"
        )
        binding.rvMarquee.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        marqueeAdapter = MarqueeAdapter(dummyMessages)
        binding.rvMarquee.adapter = marqueeAdapter
        binding.rvMarquee.post { startMarqueeScroll() }
        // 更新支付方式与开通按钮可用状态
        updatePayAvailability()
        // goods_type 决定最终展示类型
        val previousType = membershipType
        // The final layout comes from goods_type and overrides the membership_type extra that
        // showGoods used above.
        when (goodsType) {
            0L -> membershipType = 2  // 选项列表
            1L -> membershipType = 1  // 网格
            2L -> membershipType = 4  // 单个描述
            3L -> membershipType = 3  // 纵向列表
            else -> membershipType = 2
        }
        // Hidden first so the delayed branch below can reveal it; its opacity is close_diaphaneity
        // as a percentage, so 70 gives 0.7f.
        binding.ivClose.visibility = View.GONE
        binding.ivClose.alpha = closeDiaphaneity / 100f
        val layoutParams = binding.ivClose.layoutParams as ConstraintLayout.LayoutParams
        // Margins are in raw pixels; type 2 pins to the right edge, and 1 or any other value to
        // the left.
        if (closeType == 1L) {
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
            layoutParams.leftMargin = 16
            layoutParams.rightMargin = 0
        } else if (closeType == 2L) {
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET
            layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.leftMargin = 0
            layoutParams.rightMargin = 16
        } else {
            layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams.rightToRight = ConstraintLayout.LayoutParams.UNSET
            layoutParams.leftMargin = 16
            layoutParams.rightMargin = 0
        }
        // Assigning the params back is what makes the view apply the changed constraints.
        binding.ivClose.layoutParams = layoutParams
        
        // close_time is in seconds, so 3 posts the reveal after 3000 ms on the handler field.
        if (closeTime > 0) {
            // 延迟显示关闭按钮
            handler.postDelayed({
                binding.ivClose.visibility = View.VISIBLE
            }, closeTime * 1000)
        } else {
            // 立即显示关闭按钮
            binding.ivClose.visibility = View.VISIBLE
        }
        
        // 应用订阅按钮配置
        binding.btnSubscribe.text = subscribeText
        // 按配置的透明度（0~100）设置用户协议文字颜色
        val checkDiaphaneity = payPopConfig?.checkDiaphaneity ?: 100
        val agreementView = binding.tvUserAgreement
        // The value is clamped to 0–100 and scaled to an alpha byte: 70 gives 0.7×255 = 178.5,
        // truncated to 178.
        val alpha = (checkDiaphaneity.toLong().coerceIn(0L, 100L) / 100f * 255).toInt()
        try {
            val originalColor = agreementView.currentTextColor
            // The alpha byte replaces the top 8 bits of the current text colour and keeps its RGB;
            // the link spans paint their own colour and are not affected.
            val alphaColor = (alpha shl 24) or (originalColor and 0x00FFFFFF)
            agreementView.setTextColor(alphaColor)
        } catch (e: Exception) {
        }
        
        // 展示类型发生变化时重新刷新商品区域
        if (previousType != membershipType) {
            // Only the goods area is redrawn here, without running updatePayLayout again.
            when (membershipType) {
                1 -> showGridGoods()
                4 -> showSingleDescription()
                3 -> showLinearGoods()
                2 -> showOptionList()
            }
        }
    }

    /**
     * 微信支付结果事件（sticky），处理后移除
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onWeChatPaymentResult(event: WeChatPayEvent) {
        // 消耗本次事件，防止重复处理
        EventBus.getDefault().removeStickyEvent(event)

        // The sticky event is removed before handling, so neither a later register nor the lookup
        // in onResume delivers it again; statuses other than these three are ignored.
        when (event.status) {
            "SUCCESS" -> {
                // Each branch returns early when the activity is finishing or destroyed, so no
                // toast or dialog is shown for a closing screen.
                if (isFinishing || isDestroyed) { return }
                Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show()
                // The same one-second delayed finish as the direct pay callbacks, again on a new
                // Handler.
                Handler(Looper.getMainLooper()).postDelayed({ finish() }, 1000)
            }
            "CANCEL" -> {
                // 用户主动取消
                if (isFinishing || isDestroyed) { return }
                showMessageDialog("支付已取消")
            }
            "FAILED" -> {
                if (isFinishing || isDestroyed) { return }
                // Known error codes map to fixed texts; any other code uses errorMessage when it
                // is non-empty, e.g. "timeout" becomes "支付失败: timeout", and the line below adds
                // the "微信支付失败: " prefix on top.
                val errMsg = when (event.errorCode) {
                    "WECHAT_NOT_INSTALLED" -> "请先安装微信客户端"
                    "AUTH_DENIED"          -> "认证被否决，请检查微信授权"
                    "UNSUPPORT"            -> "不支持此操作，请更新微信版本"
                    "SEND_REQUEST_FAILED"  -> "发送支付请求失败，请重试"
                    "WECHAT_PAY_ERROR"     -> "微信支付异常: ${event.errorMessage}"
                    else -> if (event.errorMessage.isNotEmpty()) "支付失败: ${event.errorMessage}" else "支付失败，请重试"
                }
                showMessageDialog("微信支付失败: $errMsg")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 确保 EventBus 已注册（onPause 中会注销）
        if (!EventBus.getDefault().isRegistered(this)) {
            // Registering again delivers any stored WeChatPayEvent to the sticky subscriber, which
            // removes it, so the lookup below is a second path for an event still stored.
            EventBus.getDefault().register(this)
        }

        // 处理缓存的 sticky 微信支付结果
        val sticky = EventBus.getDefault().getStickyEvent(WeChatPayEvent::class.java)
        if (sticky != null) {
            onWeChatPaymentResult(sticky)
            EventBus.getDefault().removeStickyEvent(sticky)
        }
        
        Handler(Looper.getMainLooper()).postDelayed({
            syncStatusDwell()
        }, 1000)
        
        try {
            if (player != null) {
                val state = player?.playbackState
                // After onStop the player has been stopped and is idle, so coming back from the
                // background takes the initPlayer branch and rebuilds it; a ready or buffering
                // player just resumes.
                if (state == Player.STATE_READY || state == Player.STATE_BUFFERING) {
                    player?.play() // 恢复播放
                } else {
                    // 如果 player 状态不对，重新初始化
                    initPlayer()
                }
            } else {
                // 如果 player 为 null，重新初始化
                initPlayer()
            }
        } catch (e: Exception) {
            e.message
            // 尝试重新初始化播放器
            try {
                initPlayer()
            } catch (e2: Exception) {
                e2.message
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // 注销 EventBus
        if (EventBus.getDefault().isRegistered(this)) {
            // While paused, non-sticky posts are not delivered to this activity; sticky ones are
            // picked up again in onResume.
            EventBus.getDefault().unregister(this)
        }
        try {
            // Pausing keeps the prepared media, so a player still in the ready state continues
            // from the same point in onResume.
            player?.pause()
        } catch (e: Exception) {
            e.message
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            player?.apply {
                // Stopping moves the player to the idle state, which is what makes onResume
                // rebuild it.
                stop()
            }
        } catch (e: Exception) {
            e.message
        }
    }
    
    override fun onBackPressed() {
        // 上报支付页关闭
        val tid = intent.getStringExtra("template_id") ?: ""
        val cid = intent.getStringExtra("collect_id") ?: ""
        val gid = getSelectedGoods()?.id?.toString() ?: ""
        // Reports template_id, collect_id and the selected goods id, each empty when missing,
        // before the player stops and the inherited back handling runs.
        Analytics.reportPayEvent(this, "pay_page_close", tid, cid, gid)
        try {
            player?.stop()
        } catch (e: Exception) {
            e.message
        }
        super.onBackPressed()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        try {
            // The field is cleared after release, so this instance is not used again.
            player?.release()
            player = null
        } catch (e: Exception) {
            e.message
        }
    }
}
