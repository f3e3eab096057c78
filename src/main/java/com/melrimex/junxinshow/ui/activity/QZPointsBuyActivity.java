/*
 * Lets the user pick an item from a three-column grid and pay for it with Alipay or WeChat Pay.
 * initView shows the points count from the intent, binds the click handlers and adds a status
 * listener to payManager. After that, each selectPayType call also runs submitPayment, which reads
 * the selected item's iosId to choose payByAlipay or payByWechat, and may switch the selection
 * first. Both pay methods check that the client app is installed, show a loading dialog and ask
 * payManager for an order with a matching callback. WeChat results arrive as WechatPayEvent on the
 * event bus, which the activity listens to only between onResume and onPause, and end in a toast
 * or a result dialog.
 */
package com.melrimex.junxinshow.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;

import com.melrimex.junxinshow.base.BaseActivity;
import com.melrimex.junxinshow.model.PayPopPointsVO;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tortefen.xjhz.R;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import me.jingbin.library.ByRecyclerView;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import unnamed.ActivityPointsBuyBinding;
import unnamed.AlipayPayCallback;
import unnamed.EmptyList;
import unnamed.EventBusHelper;
import unnamed.EventSubscribe;
import unnamed.CreationTaskManager;
import unnamed.DelayedRunnable;
import unnamed.LoadingDialogHelper;
import unnamed.Logger;
import unnamed.MessageDialog;
import unnamed.MessageDialogConfirm;
import unnamed.PayStatusCallback;
import unnamed.PointsGoodsAdapter;
import unnamed.StringUtils;
import unnamed.ToastUtil;
import unnamed.ViewBinding;
import unnamed.ViewBindingUtil;
import unnamed.ViewClickAction;
import unnamed.ViewClickUtils;
import unnamed.WechatPayCallback;
import unnamed.WechatPayEvent;
import unnamed.WxApiHolder;

/**
 * selectedPayType uses 1 for Alipay and 2 for WeChat, matching the check icons that selectPayType
 * highlights. An item's iosId, parsed as an int, limits which of the two may be used.
 */
public final class QZPointsBuyActivity extends BaseActivity<ActivityPointsBuyBinding> {
   public static final int PAY_TYPE_NONE;
   public PointsGoodsAdapter adapter;
   /**
    * Creates the orders in payByAlipay and payByWechat, and holds the PayStatusCallback listener
    * that initView adds.
    */
   public final CreationTaskManager payManager;
   public List goodsList;
   /**
    * Starts at 2, so WeChat is preselected before initView runs.
    */
   public int selectedPayType;
   public boolean initializing;

   static {
      PAY_TYPE_NONE = 0;
   }

   public QZPointsBuyActivity() {
      super();
      this.payManager = new CreationTaskManager();
      this.goodsList = EmptyList.INSTANCE;
      this.selectedPayType = 2;
      // Stays true until initView finishes, and is set again while submitPayment switches the
      // selection. While it is true, selectPayType only updates the icons and does not start a
      // payment.
      this.initializing = true;
   }

   /**
    * Turns a flat JSON object into key=value pairs joined by "&". Only the values are URL-encoded
    * as UTF-8; the keys go in as they are. For example, {"a":"x y","b":"1"} becomes a=x+y&b=1. The
    * activity argument is not read.
    */
   public static final String jsonToQueryString(QZPointsBuyActivity activity, String json) {
      try {
         JSONObject object = new JSONObject(json);
         StringBuilder builder = new StringBuilder();
         Iterator<String> keys = object.keys();
         while (keys.hasNext()) {
            String key = keys.next();
            String value = URLEncoder.encode(object.getString(key), "UTF-8");
            if (builder.length() > 0) {
               builder.append("&");
            }
            builder.append(key + "=" + value);
         }
         // The input is replaced only after every key has been appended. If parsing or encoding
         // fails at any point, the original JSON string is returned unchanged.
         json = builder.toString();
      }
      catch (Exception e) {
         e.getMessage();
         Logger.debug("PointsBuyActivity");
      }
      return json;
   }

   /**
    * Assigns this.adapter. Until it runs, submitPayment and showPayResultDialog find no selected
    * item.
    */
   public static final void setupRecyclerView(QZPointsBuyActivity activity) {
      // Three columns per row. The adapter starts with an empty list, so getSelectedItem has
      // nothing to return until items are set elsewhere.
      activity.adapter = new PointsGoodsAdapter();
      GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
      ((ActivityPointsBuyBinding) activity.binding).recyclerView.setLayoutManager(layoutManager);
      ((ActivityPointsBuyBinding) activity.binding).recyclerView.setAdapter(activity.adapter);
      activity.adapter.setItems(EmptyList.INSTANCE);
   }

   @Override // com.melrimex.junxinshow.base.BaseActivity
   public final ViewBinding inflateBinding(LayoutInflater layoutInflater) {
      // Inflated with no parent and not attached; the root is later cast to ConstraintLayout for
      // the binding.
      View view = layoutInflater.inflate(R.layout.activity_points_buy, null, false);
      // missingId is moved forward before each lookup, so when a lookup fails the exception names
      // the first required view that is absent. Some of the views checked here, such as
      // bottom_links and top_bar, must exist but are not stored in the binding.
      int missingId = R.id.bottom_links;
      if ((LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.bottom_links) != null) {
         missingId = R.id.btn_buy_now;
         TextView btnBuyNow = (TextView) ViewBindingUtil.findChildViewById(view, R.id.btn_buy_now);
         if (btnBuyNow != null) {
            missingId = R.id.iv_alipay_check;
            ImageView ivAlipayCheck = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.iv_alipay_check);
            if (ivAlipayCheck != null) {
               missingId = R.id.iv_alipay_icon;
               ImageView ivAlipayIcon = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.iv_alipay_icon);
               if (ivAlipayIcon != null) {
                  missingId = R.id.ivBack;
                  ImageView ivBack = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.ivBack);
                  if (ivBack != null) {
                     missingId = R.id.iv_wechat_check;
                     ImageView ivWechatCheck = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.iv_wechat_check);
                     if (ivWechatCheck != null) {
                        missingId = R.id.iv_wechat_icon;
                        ImageView ivWechatIcon = (ImageView) ViewBindingUtil.findChildViewById(view, R.id.iv_wechat_icon);
                        if (ivWechatIcon != null) {
                           missingId = R.id.layout_alipay;
                           RelativeLayout layoutAlipay = (RelativeLayout) ViewBindingUtil.findChildViewById(view, R.id.layout_alipay);
                           if (layoutAlipay != null) {
                              missingId = R.id.layout_wechat_pay;
                              RelativeLayout layoutWechatPay = (RelativeLayout) ViewBindingUtil.findChildViewById(view, R.id.layout_wechat_pay);
                              if (layoutWechatPay != null) {
                                 missingId = R.id.payment_method_container;
                                 if ((LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.payment_method_container) != null) {
                                    missingId = R.id.points_display;
                                    if ((LinearLayout) ViewBindingUtil.findChildViewById(view, R.id.points_display) != null) {
                                       missingId = R.id.recyclerView;
                                       ByRecyclerView recyclerView = (ByRecyclerView) ViewBindingUtil.findChildViewById(view, R.id.recyclerView);
                                       if (recyclerView != null) {
                                          missingId = R.id.top_bar;
                                          if ((RelativeLayout) ViewBindingUtil.findChildViewById(view, R.id.top_bar) != null) {
                                             missingId = R.id.tvMembershipServiceAgreement;
                                             TextView tvMembershipServiceAgreement = (TextView) ViewBindingUtil.findChildViewById(view, R.id.tvMembershipServiceAgreement);
                                             if (tvMembershipServiceAgreement != null) {
                                                missingId = R.id.tv_points;
                                                TextView tvPoints = (TextView) ViewBindingUtil.findChildViewById(view, R.id.tv_points);
                                                if (tvPoints != null) {
                                                   missingId = R.id.tvPrivacyPolicy;
                                                   TextView tvPrivacyPolicy = (TextView) ViewBindingUtil.findChildViewById(view, R.id.tvPrivacyPolicy);
                                                   if (tvPrivacyPolicy != null) {
                                                      missingId = R.id.tv_select_prompt;
                                                      if ((TextView) ViewBindingUtil.findChildViewById(view, R.id.tv_select_prompt) != null) {
                                                         missingId = R.id.tvUserAgreement;
                                                         TextView tvUserAgreement = (TextView) ViewBindingUtil.findChildViewById(view, R.id.tvUserAgreement);
                                                         if (tvUserAgreement != null) {
                                                            return new ActivityPointsBuyBinding((ConstraintLayout) view, btnBuyNow,
                                                                  ivAlipayCheck, ivAlipayIcon, ivBack, ivWechatCheck, ivWechatIcon,
                                                                  layoutAlipay, layoutWechatPay, recyclerView, tvMembershipServiceAgreement,
                                                                  tvPoints, tvPrivacyPolicy, tvUserAgreement);
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      // Reached only when one of the nested lookups returns null. getResourceName turns the id
      // into its full resource name for the message.
      String resourceName = view.getResources().getResourceName(missingId);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   @Override // com.melrimex.junxinshow.base.BaseActivity
   public final void initView() {
      // A missing intent or a missing "points" extra both show 0.
      int pointsFromIntent = 0;
      Intent intent = this.getIntent();
      if (intent != null) {
         pointsFromIntent = intent.getIntExtra("points", 0);
      }
      ActivityPointsBuyBinding bindingPoints = (ActivityPointsBuyBinding) this.binding;
      TextView tvPoints = bindingPoints != null ? bindingPoints.tvPoints : null;
      if (tvPoints != null) {
         tvPoints.setText(String.valueOf(pointsFromIntent));
      }
      // loads ViewClickUtils before any click is bound
      ConcurrentHashMap clickRecords = ViewClickUtils.clickRecords;
      // The integer passed to each ViewClickAction selects its action: 0 for back, 1 for buy now,
      // 2 and 3 for the WeChat and Alipay rows, and 4 to 6 for the three agreement links.
      ViewClickUtils.bindClick(((ActivityPointsBuyBinding) this.binding).ivBack, new ViewClickAction(this, 0));
      ActivityPointsBuyBinding bindingAlipayLayout = (ActivityPointsBuyBinding) this.binding;
      RelativeLayout alipayLayout = bindingAlipayLayout != null ? bindingAlipayLayout.layoutAlipay : null;
      if (alipayLayout != null) {
         ViewClickUtils.bindClick(alipayLayout, new ViewClickAction(this, 3));
      }
      ActivityPointsBuyBinding bindingWechatLayout = (ActivityPointsBuyBinding) this.binding;
      RelativeLayout wechatLayout = bindingWechatLayout != null ? bindingWechatLayout.layoutWechatPay : null;
      if (wechatLayout != null) {
         ViewClickUtils.bindClick(wechatLayout, new ViewClickAction(this, 2));
      }
      // Runs while initializing is still true, so it only highlights the WeChat icon and does not
      // start a payment.
      this.selectPayType(2);
      ViewClickUtils.bindClick(((ActivityPointsBuyBinding) this.binding).btnBuyNow, new ViewClickAction(this, 1));
      ActivityPointsBuyBinding bindingUserAgreement = (ActivityPointsBuyBinding) this.binding;
      TextView tvUserAgreement = bindingUserAgreement != null ? bindingUserAgreement.tvUserAgreement : null;
      if (tvUserAgreement != null) {
         ViewClickUtils.bindClick(tvUserAgreement, new ViewClickAction(this, 4));
      }
      ActivityPointsBuyBinding bindingPrivacy = (ActivityPointsBuyBinding) this.binding;
      TextView tvPrivacy = bindingPrivacy != null ? bindingPrivacy.tvPrivacyPolicy : null;
      if (tvPrivacy != null) {
         ViewClickUtils.bindClick(tvPrivacy, new ViewClickAction(this, 5));
      }
      ActivityPointsBuyBinding bindingMembership = (ActivityPointsBuyBinding) this.binding;
      TextView tvMembership = bindingMembership != null ? bindingMembership.tvMembershipServiceAgreement : null;
      if (tvMembership != null) {
         ViewClickUtils.bindClick(tvMembership, new ViewClickAction(this, 6));
      }
      Logger.debug("PointsBuyActivity");
      PayStatusCallback payStatusCallback = new PayStatusCallback(this);
      // The listener is added before initializing is cleared, so it is in place before any click
      // can start a payment.
      this.payManager.addListener(payStatusCallback);
      // From here on, every selectPayType call also runs submitPayment, except those made from
      // submitPayment itself.
      this.initializing = false;
   }

   /**
    * Does nothing without a selected item. Otherwise it combines the chosen pay type with the
    * item's iosId capability to pick the pay method.
    */
   public final void submitPayment() {
      PayPopPointsVO goods = this.adapter != null ? this.adapter.getSelectedItem() : null;
      if (goods == null) {
         Logger.debug("PointsBuyActivity");
         return;
      }
      goods.getName();
      Logger.debug("PointsBuyActivity");
      // Both install probes here only log. Their results do not steer the branch below, because
      // payByAlipay and payByWechat run their own checks.
      try {
         IWXAPI weChatApi = WxApiHolder.api;
         if (weChatApi != null) {
            weChatApi.isWXAppInstalled();
         } else {
            this.getPackageManager().getPackageInfo("com.tencent.mm", 0);
         }
      }
      catch (Exception e) {
         e.getMessage();
      }
      Logger.debug("PointsBuyActivity");
      try {
         this.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
      }
      catch (Exception e) {
         e.getMessage();
      }
      Logger.debug("PointsBuyActivity");
      int payType = this.selectedPayType;
      goods.getName();
      Logger.debug("PointsBuyActivity");
      // A null or empty iosId, or one that is not a number, counts as 2, meaning both methods are
      // allowed.
      String str = goods.getIosId();
      if (str == null) {
         str = "";
      }
      int iosSupportAbility;
      try {
         iosSupportAbility = str.length() != 0 ? Integer.parseInt(str) : 2;
      }
      catch (Exception e) {
         Logger.debug("PointsBuyActivity");
         iosSupportAbility = 2;
      }
      // Set so that the selectPayType calls below only change the icons. Without it they would
      // call submitPayment again and start a second payment.
      this.initializing = true;
      // With Alipay selected, capability 1 or 2 pays by Alipay and 0 switches to WeChat. For
      // example, iosId "0" turns the WeChat icon on and calls payByWechat. Any other value, such
      // as 3, only shows a toast.
      if (payType == 1) {
         if (iosSupportAbility != 1 && iosSupportAbility != 2) {
            Logger.debug("PointsBuyActivity");
            if (iosSupportAbility != 0) {
               if (iosSupportAbility != 1) {
                  Toast.makeText(this, "支付方式不可用", Toast.LENGTH_SHORT).show();
               } else {
                  this.selectPayType(1);
                  this.payByAlipay(goods);
               }
            } else {
               this.selectPayType(2);
               this.payByWechat(goods);
            }
         } else {
            Logger.debug("PointsBuyActivity");
            this.payByAlipay(goods);
         }
      } else if (payType == 2) {
         if (iosSupportAbility != 0 && iosSupportAbility != 2) {
            Logger.debug("PointsBuyActivity");
            if (iosSupportAbility != 0) {
               if (iosSupportAbility != 1) {
                  Toast.makeText(this, "支付方式不可用", Toast.LENGTH_SHORT).show();
               } else {
                  this.selectPayType(1);
                  this.payByAlipay(goods);
               }
            } else {
               this.selectPayType(2);
               this.payByWechat(goods);
            }
         } else {
            Logger.debug("PointsBuyActivity");
            this.payByWechat(goods);
         }
      }
      // Cleared even when no payment started, so the next selection click will submit again.
      this.initializing = false;
   }

   public final void selectPayType(int payType) {
      // The flag is read before anything else, so a call made from inside submitPayment never
      // triggers another submit.
      boolean wasInitializing = this.initializing;
      this.selectedPayType = payType;
      // Values other than 1 or 2 are stored but leave both icons unchanged.
      switch(payType) {
         case 1:
            ActivityPointsBuyBinding bindingWechat = (ActivityPointsBuyBinding) this.binding;
            if (bindingWechat != null && bindingWechat.ivWechatCheck != null) {
               bindingWechat.ivWechatCheck.setImageResource(R.mipmap.icon_pay_nor);
            }
            ActivityPointsBuyBinding bindingAlipay = (ActivityPointsBuyBinding) this.binding;
            if (bindingAlipay != null && bindingAlipay.ivAlipayCheck != null) {
               bindingAlipay.ivAlipayCheck.setImageResource(R.mipmap.icon_pay_sel);
            }
            Logger.debug("PointsBuyActivity");
            break;
         case 2:
            ActivityPointsBuyBinding bindingWechat2 = (ActivityPointsBuyBinding) this.binding;
            if (bindingWechat2 != null && bindingWechat2.ivWechatCheck != null) {
               bindingWechat2.ivWechatCheck.setImageResource(R.mipmap.icon_pay_sel);
            }
            ActivityPointsBuyBinding bindingAlipay2 = (ActivityPointsBuyBinding) this.binding;
            if (bindingAlipay2 != null && bindingAlipay2.ivAlipayCheck != null) {
               bindingAlipay2.ivAlipayCheck.setImageResource(R.mipmap.icon_pay_nor);
            }
            Logger.debug("PointsBuyActivity");
      }
      if (!wasInitializing) {
         this.submitPayment();
      }
   }

   /**
    * Builds and shows a one-button message dialog. Before that, it stores the context extras back
    * into this activity's intent.
    */
   public final void showPayResultDialog(String message) {
      Logger.debug("PointsBuyActivity");
      Intent triggerIntent = this.getIntent();
      // A missing trigger_type is written back as "points", so later readers of the intent always
      // find it.
      String string = triggerIntent != null ? triggerIntent.getStringExtra("trigger_type") : null;
      String triggerType = string;
      if (string == null) {
         triggerType = "points";
      }
      Intent triggerIntent2 = this.getIntent();
      if (triggerIntent2 != null) {
         triggerIntent2.putExtra("trigger_type", triggerType);
      }
      Intent templateIntent = this.getIntent();
      string = templateIntent != null ? templateIntent.getStringExtra("template_id") : null;
      String templateId = string;
      if (string == null) {
         templateId = "";
      }
      Intent collectIntent = this.getIntent();
      string = collectIntent != null ? collectIntent.getStringExtra("collect_id") : null;
      String collectId = string;
      if (string == null) {
         collectId = "";
      }
      // The goods id is the selected item's numeric id as a decimal string, for example 42 becomes
      // "42". It stays empty when nothing is selected, and is then not written.
      PayPopPointsVO selectedItem = this.adapter != null ? this.adapter.getSelectedItem() : null;
      String goodsId = "";
      if (selectedItem != null) {
         String idText = Long.valueOf(selectedItem.getId()).toString();
         if (idText != null) {
            goodsId = idText;
         }
      }
      // template_id and collect_id are put back only when they are non-empty, which keeps an
      // absent extra absent.
      if (templateId.length() > 0) {
         Intent templateIntent2 = this.getIntent();
         if (templateIntent2 != null) {
            templateIntent2.putExtra("template_id", templateId);
         }
      }
      if (collectId.length() > 0) {
         Intent collectIntent2 = this.getIntent();
         if (collectIntent2 != null) {
            collectIntent2.putExtra("collect_id", collectId);
         }
      }
      if (goodsId.length() > 0) {
         Intent goodsIntent = this.getIntent();
         if (goodsIntent != null) {
            goodsIntent.putExtra("goods_id", goodsId);
         }
      }
      MessageDialog dialog = new MessageDialog(this, 1);
      // The message is set both on the dialog field and on the tvMessage view, so it shows whether
      // or not the view already exists.
      dialog.message = message;
      TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
      if (tvMessage != null) {
         tvMessage.setText(message);
      }
      dialog.onConfirm = new MessageDialogConfirm(dialog);
      dialog.show();
   }

   /**
    * The name, price and id getters are called only for their side effects; their results are not
    * used.
    */
   public final void payByAlipay(PayPopPointsVO goods) {
      Logger.debug("PointsBuyActivity");
      goods.getName();
      goods.getPrice();
      goods.getId();
      Logger.debug("PointsBuyActivity");
      // getPackageInfo throws when the Alipay package is not installed. The catch then shows a
      // toast and returns before the loading dialog appears, so no order is created.
      try {
         this.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
      }
      catch (Exception e) {
         e.getMessage();
         Logger.debug("PointsBuyActivity");
         Toast.makeText(this, "请先安装支付宝客户端", Toast.LENGTH_LONG).show();
         return;
      }
      LoadingDialogHelper.show(this);
      // The first argument is 1 on this Alipay path and 0 on the WeChat path; the item id
      // identifies what is bought.
      this.payManager.createOrder(1, goods.getId(), 1, new AlipayPayCallback(this));
   }

   public final void payByWechat(PayPopPointsVO goods) {
      Logger.debug("PointsBuyActivity");
      goods.getName();
      goods.getPrice();
      goods.getId();
      Logger.debug("PointsBuyActivity");
      // Uses the registered WeChat API when there is one, and otherwise a package lookup. Any
      // exception from either check counts as not installed.
      boolean wechatInstalled = true;
      try {
         IWXAPI weChatApi = WxApiHolder.api;
         if (weChatApi != null) {
            if (!weChatApi.isWXAppInstalled()) {
               wechatInstalled = false;
            }
         } else {
            try {
               this.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            }
            catch (PackageManager.NameNotFoundException notFound) {
               wechatInstalled = false;
            }
         }
      }
      catch (Exception e) {
         e.getMessage();
         wechatInstalled = false;
      }
      if (!wechatInstalled) {
         Toast.makeText(this, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
         return;
      }
      LoadingDialogHelper.show(this);
      // The loading dialog is shown before the asynchronous order request. Dismissing it is left
      // to the callback.
      this.payManager.createOrder(0, goods.getId(), 1, new WechatPayCallback(this));
   }

   /**
    * Shows or hides the two pay rows to match the item's iosId capability, using View.VISIBLE (0)
    * and View.GONE (8). It moves the selection off a row it hides.
    */
   public final void updateBottomVisibility(PayPopPointsVO selectedItem) {
      RelativeLayout wechatLayout = null;
      RelativeLayout alipayLayout = null;
      // With no selected item both rows are shown.
      if (selectedItem == null) {
         Logger.debug("PointsBuyActivity");
         ActivityPointsBuyBinding bindingWechat = (ActivityPointsBuyBinding) this.binding;
         if (bindingWechat != null) {
            wechatLayout = bindingWechat.layoutWechatPay;
         }
         if (wechatLayout != null) {
            wechatLayout.setVisibility(0);
         }
         ActivityPointsBuyBinding bindingAlipay = (ActivityPointsBuyBinding) this.binding;
         if (bindingAlipay != null) {
            alipayLayout = bindingAlipay.layoutAlipay;
         }
         if (alipayLayout != null) {
            alipayLayout.setVisibility(0);
         }
      } else {
         String iosId = selectedItem.getIosId();
         if (iosId == null) {
            iosId = "";
         }
         int iosSupportAbility;
         // Parsed the same way as in submitPayment: empty or non-numeric text counts as 2.
         try {
            if (iosId.length() != 0) {
               iosSupportAbility = Integer.parseInt(iosId);
            } else {
               iosSupportAbility = 2;
            }
         }
         catch (Exception e) {
            Logger.debug("PointsBuyActivity");
            iosSupportAbility = 2;
         }
         selectedItem.getName();
         Logger.debug("PointsBuyActivity");
         switch (iosSupportAbility) {
            case 0:
               ActivityPointsBuyBinding bindingWechatOnly = (ActivityPointsBuyBinding) this.binding;
               RelativeLayout wechatOnlyLayout = bindingWechatOnly != null ? bindingWechatOnly.layoutWechatPay : null;
               if (wechatOnlyLayout != null) {
                  wechatOnlyLayout.setVisibility(0);
               }
               ActivityPointsBuyBinding bindingWechatOnly2 = (ActivityPointsBuyBinding) this.binding;
               RelativeLayout hiddenAlipayLayout = bindingWechatOnly2 != null ? bindingWechatOnly2.layoutAlipay : null;
               if (hiddenAlipayLayout != null) {
                  hiddenAlipayLayout.setVisibility(8);
               }
               // The switch goes through selectPayType. When initializing is false, this also runs
               // submitPayment for the item.
               if (this.selectedPayType == 1) {
                  this.selectPayType(2);
               }
               break;
            case 1:
               ActivityPointsBuyBinding bindingAlipayOnly = (ActivityPointsBuyBinding) this.binding;
               RelativeLayout hiddenWechatLayout = bindingAlipayOnly != null ? bindingAlipayOnly.layoutWechatPay : null;
               if (hiddenWechatLayout != null) {
                  hiddenWechatLayout.setVisibility(8);
               }
               ActivityPointsBuyBinding bindingAlipayOnly2 = (ActivityPointsBuyBinding) this.binding;
               RelativeLayout alipayOnlyLayout = bindingAlipayOnly2 != null ? bindingAlipayOnly2.layoutAlipay : null;
               if (alipayOnlyLayout != null) {
                  alipayOnlyLayout.setVisibility(0);
               }
               if (this.selectedPayType == 2) {
                  this.selectPayType(1);
               }
               break;
            case 2:
               ActivityPointsBuyBinding bindingNormal = (ActivityPointsBuyBinding) this.binding;
               RelativeLayout normalWechatLayout = bindingNormal != null ? bindingNormal.layoutWechatPay : null;
               if (normalWechatLayout != null) {
                  normalWechatLayout.setVisibility(0);
               }
               ActivityPointsBuyBinding bindingNormal2 = (ActivityPointsBuyBinding) this.binding;
               RelativeLayout normalAlipayLayout = bindingNormal2 != null ? bindingNormal2.layoutAlipay : null;
               if (normalAlipayLayout != null) {
                  normalAlipayLayout.setVisibility(0);
               }
               break;
            // An unknown capability shows both rows here, while submitPayment would only toast for
            // it.
            default:
               ActivityPointsBuyBinding bindingWechat2 = (ActivityPointsBuyBinding) this.binding;
               RelativeLayout defaultWechatLayout = bindingWechat2 != null ? bindingWechat2.layoutWechatPay : null;
               if (defaultWechatLayout != null) {
                  defaultWechatLayout.setVisibility(0);
               }
               ActivityPointsBuyBinding bindingAlipay2 = (ActivityPointsBuyBinding) this.binding;
               RelativeLayout defaultAlipayLayout = bindingAlipay2 != null ? bindingAlipay2.layoutAlipay : null;
               if (defaultAlipayLayout != null) {
                  defaultAlipayLayout.setVisibility(0);
               }
         }
      }
   }

   @Override
   public final void onPause() {
      super.onPause();
      // Event bus registration lasts only from onResume to onPause, so pay events are received
      // only while the activity is in the foreground.
      if (EventBusHelper.getDefault().isRegistered(this)) {
         EventBusHelper.getDefault().unregister(this);
         Logger.debug("PointsBuyActivity");
      }
   }

   @Override
   public final void onResume() {
      super.onResume();
      Logger.debug("PointsBuyActivity");
      if (!EventBusHelper.getDefault().isRegistered(this)) {
         EventBusHelper.getDefault().register(this);
         Logger.debug("PointsBuyActivity");
      }
      // A result posted while the activity was paused is kept as a sticky event. It is picked up
      // here, and the handler removes it so it is not handled twice.
      WechatPayEvent stickyEvent = (WechatPayEvent) EventBusHelper.getDefault().getStickyEvent();
      if (stickyEvent != null) {
         stickyEvent.toString();
         Logger.debug("PointsBuyActivity");
         this.onWeChatPaymentResult(stickyEvent);
      }
      Logger.debug("PointsBuyActivity");
      // The same delayed task is posted one second after a successful payment.
      new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 1), 1000L);
   }

   @EventSubscribe(
      threadMode = ThreadMode.MAIN,
      sticky = true
   )
   public final void onWeChatPaymentResult(WechatPayEvent event) {
      Logger.debug("PointsBuyActivity");
      // Removed first, so the same result is not handled again on a later resume even if a branch
      // below returns early.
      EventBusHelper.getDefault().removeStickyEvent(event);
      String status = event.status;
      // Each hash case is confirmed with equals. A status that matches none of the three, or
      // collides without being equal, does nothing.
      switch (status.hashCode()) {
         case 1980572282:
            if (status.equals("CANCEL")) {
               Logger.debug("PointsBuyActivity");
               // Skipped when the activity is finishing or destroyed, because a dialog cannot be
               // shown on a window that is going away.
               if (!this.isFinishing() && !this.isDestroyed()) {
                  this.showPayResultDialog("支付已取消");
               }
            }
            break;
         case 2066319421:
            if (status.equals("FAILED")) {
               Logger.debug("PointsBuyActivity");
               if (this.isFinishing() || this.isDestroyed()) {
                  return;
               }

               String errorCode = event.code;
               String errorDetail = event.message;
               String errorMsg;
               // Known error codes get a fixed message. Any other code gets a generic failure text
               // with the detail appended, or a retry prompt when the detail is empty.
               switch (errorCode.hashCode()) {
                  case -1651338506:
                     if (!errorCode.equals("UNSUPPORT")) {
                        if (errorDetail.length() > 0) {
                           errorMsg = "支付失败: ".concat(errorDetail);
                        } else {
                           errorMsg = "支付失败，请重试";
                        }
                     } else {
                        errorMsg = "不支持此操作，请更新微信版本";
                     }
                     break;
                  case -509122030:
                     if (!errorCode.equals("AUTH_DENIED")) {
                        if (errorDetail.length() > 0) {
                           errorMsg = "支付失败: ".concat(errorDetail);
                        } else {
                           errorMsg = "支付失败，请重试";
                        }
                     } else {
                        errorMsg = "认证被否决，请检查微信授权";
                     }
                     break;
                  case 303285109:
                     if (!errorCode.equals("WECHAT_NOT_INSTALLED")) {
                        if (errorDetail.length() > 0) {
                           errorMsg = "支付失败: ".concat(errorDetail);
                        } else {
                           errorMsg = "支付失败，请重试";
                        }
                     } else {
                        errorMsg = "请先安装微信客户端";
                     }
                     break;
                  case 510943652:
                     if (!errorCode.equals("SEND_REQUEST_FAILED")) {
                        if (errorDetail.length() > 0) {
                           errorMsg = "支付失败: ".concat(errorDetail);
                        } else {
                           errorMsg = "支付失败，请重试";
                        }
                     } else {
                        errorMsg = "发送支付请求失败，请重试";
                     }
                     break;
                  case 1219177880:
                     if (!errorCode.equals("WECHAT_PAY_ERROR")) {
                        if (errorDetail.length() > 0) {
                           errorMsg = "支付失败: ".concat(errorDetail);
                        } else {
                           errorMsg = "支付失败，请重试";
                        }
                     } else {
                        // Here the detail is appended even when it is empty.
                        errorMsg = StringUtils.concat("微信支付异常: ", errorDetail);
                     }
                     break;
                  default:
                     if (errorDetail.length() > 0) {
                        errorMsg = "支付失败: ".concat(errorDetail);
                     } else {
                        errorMsg = "支付失败，请重试";
                     }
               }

               // Every failure message gets the same WeChat-failure prefix before it is shown in
               // the dialog.
               this.showPayResultDialog("微信支付失败: " + errorMsg);
            }
            break;
         case -1149187101:
            if (status.equals("SUCCESS")) {
               Logger.debug("PointsBuyActivity");
               if (this.isFinishing() || this.isDestroyed()) {
                  return;
               }

               // Success shows only a toast and no dialog, followed by the same delayed task that
               // onResume posts.
               ToastUtil.show(this, "支付成功！");
               Logger.debug("PointsBuyActivity");
               new Handler(Looper.getMainLooper()).postDelayed(new DelayedRunnable(this, 1), 1000L);
            }
      }
   }

}
