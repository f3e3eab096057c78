/*
 * A full-window transparent dialog shows either a payment error or a subscription consent, using
 * one layout whose views are retitled and shown or hidden by type. onCreate inflates the layout,
 * wires click handlers in initViews, applies type-specific text in setupDialogType, and reports a
 * display event built from the host activity's intent extras. Button clicks report click events
 * and forward to the OnDialogClickListener. setMessage and setMainActionText store overrides so
 * text set before onCreate is still applied. In subscription mode, a touch outside the content
 * area closes the dialog.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.utils.UmengEventTracker;

/**
 * 通用弹窗组件
 * 支持两种状态：错误、订阅
 * 订阅状态为全屏模式
 */
public class CommonPopupDialog extends Dialog {
    
    /**
     * Selects the texts, visible views, outside-touch handling and event names used across
     * onCreate and the click handlers.
     */
    public enum DialogType {
        ERROR,           // 错误状态
        SUBSCRIPTION     // 订阅状态（全屏）
    }
    
    /**
     * Callbacks are invoked from view and dialog listeners; onCloseClick can come from the close
     * icon, a cancel or an outside touch in subscription mode.
     */
    public interface OnDialogClickListener {
        void onMainActionClick();      // 主要操作按钮点击
        void onUserTermsClick();       // 用户协议点击
        void onSubscriptionTermsClick(); // 订阅服务条款点击
        void onMembershipServiceTermsClick(); // 会员服务条款点击
        void onCloseClick();           // 关闭按钮点击
    }
    
    /**
     * Fixed at construction; every type-dependent branch reads it.
     */
    private DialogType dialogType;
    private OnDialogClickListener listener;
    /**
     * Kept so setupDialogType can reapply text set before the views existed, replacing the type's
     * default label.
     */
    private String mainActionTextOverride = null; // 动态覆盖主按钮文本
    private String messageOverride = null; // 动态覆盖消息文本
    
    public CommonPopupDialog(Context context, DialogType type) {
        // Applies the TransparentDialog style from resources; with the window setup in onCreate,
        // the layout covers the whole screen.
        super(context, R.style.TransparentDialog);
        this.dialogType = type;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and setupDialogType, because both look up views
        // by id.
        setContentView(R.layout.dialog_common_popup);
        
        // 设置对话框属性
        setCanceledOnTouchOutside(true);
        
        // 设置取消监听
        setOnCancelListener(dialog -> {
            // A cancel, such as the back key, is reported as a close but sends none of the click
            // tracking the close icon sends.
            if (listener != null) {
                listener.onCloseClick();
            }
        });
        
        // 确保窗口背景完全透明
        Window window = getWindow();
        if (window != null) {
            // With the window matching the parent in both directions, touches land on the layout
            // rather than outside the window, which is why subscription mode uses its own
            // outside-touch check.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, 
                           WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        initViews();
        setupDialogType();
        
        // 对于订阅状态，设置点击外部关闭弹窗
        setupRootViewClickListener();
        
        // 上报弹窗展示事件
        if (dialogType == DialogType.SUBSCRIPTION) {
            // Starting from empty strings keeps the isEmpty checks below from seeing null when no
            // activity or intent is found.
            String triggerType = "";
            String templateId = "";
            String collectId = "";
            String goodsId = "";
            
            Activity activity = findActivity(getContext());
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    triggerType = intent.getStringExtra("trigger_type");
                    templateId = intent.getStringExtra("template_id");
                    collectId = intent.getStringExtra("collect_id");
                    goodsId = intent.getStringExtra("goods_id");
                    // getStringExtra returns null for a missing extra, so each value is reset to
                    // empty.
                    if (triggerType == null) triggerType = "";
                    if (templateId == null) templateId = "";
                    if (collectId == null) collectId = "";
                    if (goodsId == null) goodsId = "";
                }
            }
            
            // 订阅弹窗展示：pop_agree_{点击位置}
            String clickLocation = triggerType;
            // For example, a trigger_type of "top" gives event pop_agree_top, while a missing or
            // empty one gives pop_agree_before.
            if (clickLocation == null || clickLocation.isEmpty()) {
                clickLocation = "before"; // 默认使用 before
            }
            String event = "pop_agree_" + clickLocation;
            // Empty ids are sent as null, and the third argument is always null for display
            // events.
            UmengEventTracker.INSTANCE.trackPayPage(
                getContext(),
                event,
                null,
                templateId.isEmpty() ? null : templateId,
                collectId.isEmpty() ? null : collectId,
                goodsId.isEmpty() ? null : goodsId
            );
        } else if (dialogType == DialogType.ERROR) {
            // Same extraction as the subscription branch; only the event prefix pop_payerror_
            // differs.
            String triggerType = "";
            String templateId = "";
            String collectId = "";
            String goodsId = "";
            
            Activity activity = findActivity(getContext());
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    triggerType = intent.getStringExtra("trigger_type");
                    templateId = intent.getStringExtra("template_id");
                    collectId = intent.getStringExtra("collect_id");
                    goodsId = intent.getStringExtra("goods_id");
                    if (triggerType == null) triggerType = "";
                    if (templateId == null) templateId = "";
                    if (collectId == null) collectId = "";
                    if (goodsId == null) goodsId = "";
                }
            }
            
            // 错误弹窗展示：pop_payerror_{点击位置}
            String clickLocation = triggerType;
            if (clickLocation == null || clickLocation.isEmpty()) {
                clickLocation = "before"; // 默认使用 before
            }
            String event = "pop_payerror_" + clickLocation;
            UmengEventTracker.INSTANCE.trackPayPage(
                getContext(),
                event,
                null,
                templateId.isEmpty() ? null : templateId,
                collectId.isEmpty() ? null : collectId,
                goodsId.isEmpty() ? null : goodsId
            );
        }
    }
    
    /**
     * 设置根视图点击监听器
     */
    private void setupRootViewClickListener() {
        // Only subscription dialogs get this handler; error dialogs close through the icon or a
        // cancel.
        if (dialogType == DialogType.SUBSCRIPTION) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                // Posted to the decor view's queue so the lookup runs later rather than during
                // onCreate; if either view is missing then, no outside-touch handling is
                // installed.
                decorView.post(() -> {
                    View rootLayout = findViewById(R.id.rootLayout);
                    View dialogContent = findViewById(R.id.dialog_content);
                    if (rootLayout != null && dialogContent != null) {
                        rootLayout.setOnTouchListener((v, event) -> {
                            // 检查点击是否在弹窗内容区域外
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // Raw coordinates are screen-based, matching getLocationOnScreen,
                                // so both sides of the comparison use the same frame.
                                float x = event.getRawX();
                                float y = event.getRawY();
                                
                                // 获取弹窗内容区域的位置和大小
                                int[] location = new int[2];
                                dialogContent.getLocationOnScreen(location);
                                int left = location[0];
                                int top = location[1];
                                // Example: content at (40, 300) sized 1000 by 600 gives bounds
                                // 40..1040 across and 300..900 down, so a touch at y = 950 counts
                                // as outside and closes the dialog.
                                int right = left + dialogContent.getWidth();
                                int bottom = top + dialogContent.getHeight();
                                
                                // 判断点击是否在弹窗内容区域外
                                if (x < left || x > right || y < top || y > bottom) {
                                    // 点击在弹窗外部，关闭弹窗
                                    if (listener != null) {
                                        // Reports a close without any click tracking event, unlike
                                        // the close icon.
                                        listener.onCloseClick();
                                    }
                                    dismiss();
                                    return true; // 消费事件，不再传递
                                }
                            }
                            // Touches inside the content, and every action other than ACTION_DOWN,
                            // stay unconsumed, so normal handling continues.
                            return false; // 让其他点击事件正常传递
                        });
                    }
                });
            }
        }
    }
    
    private static Activity findActivity(Context context) {
        // Walks the ContextWrapper chain through getBaseContext until an Activity appears;
        // reaching a context that is not a wrapper ends the walk with null, and every tracked id
        // is then empty.
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }
    
    private void initViews() {
        // 内容容器不存在时，从DecorView中查找
        if (findViewById(android.R.id.content) == null) {
            Window window = getWindow();
            if (window != null) {
                window.getDecorView().findViewById(android.R.id.content);
            }
        }
        
        // 关闭按钮
        ImageView ivClose = findViewById(R.id.ivClose);
        // Each view lookup is null-checked, so a layout without a given view just skips that
        // handler.
        if (ivClose != null) {
            ivClose.setOnClickListener(v -> {
                // 上报关闭按钮点击事件
                String templateId = "";
                String collectId = "";
                String goodsId = "";
                
                // Ids are read from the activity's intent when the click happens, not cached from
                // onCreate.
                Activity activity = findActivity(getContext());
                if (activity != null) {
                    Intent intent = activity.getIntent();
                    if (intent != null) {
                        templateId = intent.getStringExtra("template_id");
                        collectId = intent.getStringExtra("collect_id");
                        goodsId = intent.getStringExtra("goods_id");
                        if (templateId == null) templateId = "";
                        if (collectId == null) collectId = "";
                        if (goodsId == null) goodsId = "";
                    }
                }
                
                // Close events are named by type: agree_pop_close for subscription and
                // error_pop_close for error.
                if (dialogType == DialogType.SUBSCRIPTION) {
                    UmengEventTracker.INSTANCE.trackPayClick(
                        getContext(),
                        "agree_pop_close",
                        templateId.isEmpty() ? null : templateId,
                        collectId.isEmpty() ? null : collectId,
                        goodsId.isEmpty() ? null : goodsId
                    );
                } else if (dialogType == DialogType.ERROR) {
                    UmengEventTracker.INSTANCE.trackPayClick(
                        getContext(), 
                        "error_pop_close",
                        templateId.isEmpty() ? null : templateId,
                        collectId.isEmpty() ? null : collectId,
                        goodsId.isEmpty() ? null : goodsId
                    );
                }
                if (listener != null) {
                    listener.onCloseClick();
                }
                // dismiss does not fire the cancel listener set in onCreate, so onCloseClick runs
                // once for this click.
                dismiss();
            });
        }
        
        // 主要操作按钮
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        if (btnMainAction != null) {
            btnMainAction.setOnClickListener(v -> {
                // 上报OK按钮点击事件
                String templateId = "";
                String collectId = "";
                String goodsId = "";
                
                Activity activity = findActivity(getContext());
                if (activity != null) {
                    Intent intent = activity.getIntent();
                    if (intent != null) {
                        templateId = intent.getStringExtra("template_id");
                        collectId = intent.getStringExtra("collect_id");
                        goodsId = intent.getStringExtra("goods_id");
                        if (templateId == null) templateId = "";
                        if (collectId == null) collectId = "";
                        if (goodsId == null) goodsId = "";
                    }
                }
                
                // The main button reports agree_pop_ok or error_pop_ok by type, with the same
                // null-for-empty id rule as the close icon.
                if (dialogType == DialogType.SUBSCRIPTION) {
                    UmengEventTracker.INSTANCE.trackPayClick(
                        getContext(), 
                        "agree_pop_ok",
                        templateId.isEmpty() ? null : templateId,
                        collectId.isEmpty() ? null : collectId,
                        goodsId.isEmpty() ? null : goodsId
                    );
                } else if (dialogType == DialogType.ERROR) {
                    UmengEventTracker.INSTANCE.trackPayClick(
                        getContext(), 
                        "error_pop_ok",
                        templateId.isEmpty() ? null : templateId,
                        collectId.isEmpty() ? null : collectId,
                        goodsId.isEmpty() ? null : goodsId
                    );
                }
                if (listener != null) {
                    // Unlike the close icon, this does not dismiss the dialog; the listener
                    // decides whether to close it.
                    listener.onMainActionClick();
                }
            });
        }
        
        // 用户协议
        TextView tvUserTerms = findViewById(R.id.tvUserTerms);
        if (tvUserTerms != null) {
            tvUserTerms.setOnClickListener(v -> {
                // The term links only forward to the listener, with no tracking event and no
                // dismiss.
                if (listener != null) {
                    listener.onUserTermsClick();
                }
            });
        }
        
        // 订阅服务条款
        TextView tvSubscriptionTerms = findViewById(R.id.tvSubscriptionTerms);
        if (tvSubscriptionTerms != null) {
            tvSubscriptionTerms.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSubscriptionTermsClick();
                }
            });
        }
        
        // 会员服务条款
        TextView tvMembershipServiceTerms = findViewById(R.id.tvMembershipServiceTerms);
        if (tvMembershipServiceTerms != null) {
            tvMembershipServiceTerms.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMembershipServiceTermsClick();
                }
            });
        }
    }
    
    private void setupDialogType() {
        // Only ivClose is null-checked here, so the layout must contain tvTitle, tvMessage,
        // btnMainAction and layoutTerms, or the switch throws NullPointerException.
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvMessage = findViewById(R.id.tvMessage);
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        LinearLayout layoutTerms = findViewById(R.id.layoutTerms);
        ImageView ivClose = findViewById(R.id.ivClose);
        
        switch (dialogType) {
            case ERROR:
                tvTitle.setText("糟糕,出错了");
                tvMessage.setText("糟糕,出错了,请再试一次~");
                btnMainAction.setText("再试一次");
                tvMessage.setVisibility(View.VISIBLE);
                // Error mode shows the message and the close icon and hides the terms links.
                layoutTerms.setVisibility(View.GONE);
                // 显示关闭按钮
                if (ivClose != null) {
                    ivClose.setVisibility(View.VISIBLE);
                }
                break;
                
            case SUBSCRIPTION:
                tvTitle.setText("请同意并阅读");
                // Subscription mode hides the message and the close icon and shows the terms, so
                // closing relies on an outside touch or a cancel.
                tvMessage.setVisibility(View.GONE);
                layoutTerms.setVisibility(View.VISIBLE);
                btnMainAction.setText("订阅");
                // 隐藏关闭按钮
                if (ivClose != null) {
                    ivClose.setVisibility(View.GONE);
                }
                break;
        }
        
        // 如果设置了覆盖文本，使用覆盖的文本
        if (mainActionTextOverride != null && btnMainAction != null) {
            btnMainAction.setText(mainActionTextOverride);
        }
        
        // 如果设置了消息覆盖，使用覆盖的消息
        if (messageOverride != null && tvMessage != null) {
            tvMessage.setText(messageOverride);
        }
    }
    
    /**
     * Handlers read this field when an event happens, so the listener can be set before or after
     * showing; while it is null, callbacks are skipped.
     */
    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }
    
    public void setTitle(String title) {
        // Unlike setMessage, nothing is stored, so setupDialogType's default title replaces any
        // title set before the views exist.
        TextView tvTitle = findViewById(R.id.tvTitle);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }
    
    public void setMessage(String message) {
        // Stored first so the text survives if the view isn't found yet; setupDialogType reapplies
        // it in onCreate.
        this.messageOverride = message;
        TextView tvMessage = findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }
    
    /**
     * 动态设置主按钮文本
     */
    public void setMainActionText(String text) {
        // Stored first so the label survives if the view isn't found yet, and it takes precedence
        // over the type's default label.
        this.mainActionTextOverride = text;
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        if (btnMainAction != null) {
            btnMainAction.setText(text);
        }
    }
}
