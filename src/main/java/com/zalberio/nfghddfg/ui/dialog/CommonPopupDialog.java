/*
 * Shows a full-screen transparent popup in one of two variants: a payment error with a retry
 * button, or a subscription consent with terms links. It reports the popup's appearance and the
 * clicks on its two buttons to the Umeng tracker. onCreate sets the layout, wires the buttons in
 * initViews, applies per-type texts and visibility in setupDialogType, then sends the show event.
 * Every user action is forwarded to the optional OnDialogClickListener. Tracking ids are read from
 * the launching Activity's Intent extras, which findActivity reaches by unwrapping the dialog's
 * context.
 */
package com.zalberio.nfghddfg.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.nfghddfg.R;

public class CommonPopupDialog extends Dialog {
    /**
     * Fixed at construction; it selects the texts, the visibility, the outside-tap handling and
     * the tracking event names.
     */
    private DialogType dialogType;
    /**
     * May stay null; every callback site checks it first, so the close paths still dismiss without
     * a listener.
     */
    private OnDialogClickListener listener;
    /**
     * Stored so that setMainActionText and setMessage calls made before onCreate are not lost.
     * setupDialogType applies them after the per-type defaults, so they take precedence.
     */
    private String mainActionTextOverride = null;
    private String messageOverride = null;
    
    public enum DialogType {
        ERROR, // 错误弹窗
        SUBSCRIPTION // 订阅弹窗
    }
    
    /**
     * onCloseClick fires for the close icon and for a cancel such as the back key. In the
     * subscription variant it also fires for a tap outside the card.
     */
    public interface OnDialogClickListener {
        void onCloseClick();
        void onMainActionClick();
        void onUserTermsClick();
        void onSubscriptionTermsClick();
        void onMembershipServiceTermsClick();
    }
    
    public CommonPopupDialog(Context context, DialogType type) {
        // Passing a theme makes Dialog wrap the context in a themed wrapper, so getContext() is
        // not the Activity itself; findActivity unwraps it.
        super(context, R.style.TransparentDialog);
        this.dialogType = type;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews and setupDialogType, because their findViewById lookups return
        // null until the layout is set.
        setContentView(R.layout.dialog_common_popup);
        
        // 允许点击空白处关闭
        setCanceledOnTouchOutside(true);
        // A cancellation reports a close just like the close icon does, but it sends no click
        // tracking event.
        setOnCancelListener(dialog -> {
            if (listener != null) {
                listener.onCloseClick();
            }
        });
        
        // 确保对话框窗口是透明的
        Window window = getWindow();
        if (window != null) {
            // The window fills the screen with a transparent background, so the layout draws
            // everything visible, and taps around the card land on the layout rather than outside
            // the window.
            window.setLayout(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        
        initViews();
        setupDialogType();
        
        // 为订阅弹窗的根布局添加点击事件，点击非卡片区域时触发关闭事件
        setupRootViewClickListener();
        
        // 记录弹窗出现埋点
        if (dialogType == DialogType.SUBSCRIPTION) {
            // 订阅弹窗弹出埋点：pop_agree_*
            String pageName = "";
            String templateId = "";
            String collectId = "";
            String goodsId = "";
            // Tracking ids come from the launch Intent only when getContext() wraps an Activity.
            // Otherwise all stay empty and the event name ends in "before".
            android.app.Activity activity = findActivity(getContext());
            if (activity != null) {
                android.content.Intent intent = activity.getIntent();
                if (intent != null) {
                    pageName = intent.getStringExtra("trigger_type");
                    if (pageName == null) pageName = "";
                    templateId = intent.getStringExtra("template_id");
                    if (templateId == null) templateId = "";
                    collectId = intent.getStringExtra("collect_id");
                    if (collectId == null) collectId = "";
                    goodsId = intent.getStringExtra("goods_id");
                    if (goodsId == null) goodsId = "";
                }
            }
            // Example: trigger_type "home" gives "pop_agree_home"; a missing or empty extra gives
            // "pop_agree_before".
            String eventName = "pop_agree_" + (pageName != null && !pageName.isEmpty() ? pageName : "before");
            // Empty ids are sent as null, so the tracker receives no value instead of an empty
            // string. The third argument is null in this call.
            com.zalberio.nfghddfg.utils.UmengEventTracker.INSTANCE.trackPayPage(
                    getContext(), eventName, null, 
                    templateId.isEmpty() ? null : templateId, 
                    collectId.isEmpty() ? null : collectId, 
                    goodsId.isEmpty() ? null : goodsId
            );
        } else if (dialogType == DialogType.ERROR) {
            // 错误弹窗弹出埋点：pop_payerror_*
            String pageName = "";
            String templateId = "";
            String collectId = "";
            String goodsId = "";
            // Uses the same Intent lookup as the subscription branch; when no Activity is behind
            // the context, all ids stay empty.
            android.app.Activity activity = findActivity(getContext());
            if (activity != null) {
                android.content.Intent intent = activity.getIntent();
                if (intent != null) {
                    pageName = intent.getStringExtra("trigger_type");
                    if (pageName == null) pageName = "";
                    templateId = intent.getStringExtra("template_id");
                    if (templateId == null) templateId = "";
                    collectId = intent.getStringExtra("collect_id");
                    if (collectId == null) collectId = "";
                    goodsId = intent.getStringExtra("goods_id");
                    if (goodsId == null) goodsId = "";
                }
            }
            // Example: trigger_type "vip" gives "pop_payerror_vip"; otherwise the name is
            // "pop_payerror_before".
            String eventName = "pop_payerror_" + (pageName != null && !pageName.isEmpty() ? pageName : "before");
            com.zalberio.nfghddfg.utils.UmengEventTracker.INSTANCE.trackPayPage(
                    getContext(), eventName, null, 
                    templateId.isEmpty() ? null : templateId, 
                    collectId.isEmpty() ? null : collectId, 
                    goodsId.isEmpty() ? null : goodsId
            );
        }
    }
    
    
    /**
     * 为根布局设置点击监听，点击对话框区域之外的区域时触发关闭事件
     */
    private void setupRootViewClickListener() {
        // Only the subscription variant gets outside-tap closing here; the error variant is closed
        // through its visible close icon or by cancellation.
        if (dialogType == DialogType.SUBSCRIPTION) {
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                // 使用post延后到视图布局之后执行
                decorView.post(() -> {
                    // Runs from a post on the decor view, after the content view has been set. The
                    // card's bounds are read at each touch, so later layout changes are taken into
                    // account.
                    View rootView = findViewById(R.id.rootLayout);
                    View dialogContent = findViewById(R.id.dialog_content);
                    if (rootView != null && dialogContent != null) {
                        rootView.setOnTouchListener((v, event) -> {
                            // Only the initial press is checked; move and up events always fall
                            // through to return false.
                            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                                // 检查点击位置是否在对话框内容区域之外
                                float x = event.getRawX();
                                float y = event.getRawY();
                                int[] dialogLocation = new int[2];
                                // Raw touch coordinates and getLocationOnScreen are both in screen
                                // space, so they compare directly. Example: a card at (100, 400)
                                // sized 800x600 spans x 100..900 and y 400..1000, so a touch at
                                // (50, 500) has x < 100 and closes the dialog.
                                dialogContent.getLocationOnScreen(dialogLocation);
                                int dialogLeft = dialogLocation[0];
                                int dialogTop = dialogLocation[1];
                                int dialogRight = dialogLeft + dialogContent.getWidth();
                                int dialogBottom = dialogTop + dialogContent.getHeight();
                                
                                // 如果点击位置在对话框内容区域之外，触发关闭事件
                                if (x < dialogLeft || x > dialogRight || y < dialogTop || y > dialogBottom) {
                                    // 触发关闭事件
                                    if (listener != null) {
                                        listener.onCloseClick();
                                    }
                                    // The listener is told first, then the dialog closes. dismiss
                                    // does not invoke the cancel listener, so onCloseClick is
                                    // reported only once.
                                    dismiss();
                                    return true; // 消费事件
                                }
                            }
                            return false; // 不消费事件，让子View处理
                        });
                    }
                });
            }
        }
    }
    
    /**
     * Walks the ContextWrapper chain through getBaseContext until it meets an Activity. Returns
     * null when the chain ends at a context that is not a wrapper.
     */
    private static android.app.Activity findActivity(Context context) {
        while (context instanceof android.content.ContextWrapper) {
            if (context instanceof android.app.Activity) return (android.app.Activity) context;
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return null;
    }
    
    private void initViews() {
        View rootView = findViewById(android.R.id.content);
        if (rootView == null) {
            // 如果找不到content view，尝试使用窗口的根布局
            Window window = getWindow();
            if (window != null) {
                rootView = window.getDecorView().findViewById(android.R.id.content);
            }
        }
        
        // 关闭按钮
        ImageView ivClose = findViewById(R.id.ivClose);
        if (ivClose != null) {
            // Close icon: records agree_pop_close or error_pop_close with the Intent ids, then
            // notifies the listener and dismisses; the dialog closes even without a listener.
            ivClose.setOnClickListener(v -> {
                // 添加埋点
                String templateId = "";
                String collectId = "";
                String goodsId = "";
                android.app.Activity activity = findActivity(getContext());
                if (activity != null) {
                    android.content.Intent intent = activity.getIntent();
                    if (intent != null) {
                        templateId = intent.getStringExtra("template_id");
                        if (templateId == null) templateId = "";
                        collectId = intent.getStringExtra("collect_id");
                        if (collectId == null) collectId = "";
                        goodsId = intent.getStringExtra("goods_id");
                        if (goodsId == null) goodsId = "";
                    }
                }
                
                if (dialogType == DialogType.SUBSCRIPTION) {
                    com.zalberio.nfghddfg.utils.UmengEventTracker.INSTANCE.trackPayClick(getContext(), "agree_pop_close", 
                            templateId.isEmpty() ? null : templateId, 
                            collectId.isEmpty() ? null : collectId, 
                            goodsId.isEmpty() ? null : goodsId);
                } else if (dialogType == DialogType.ERROR) {
                    com.zalberio.nfghddfg.utils.UmengEventTracker.INSTANCE.trackPayClick(getContext(), "error_pop_close", 
                            templateId.isEmpty() ? null : templateId, 
                            collectId.isEmpty() ? null : collectId, 
                            goodsId.isEmpty() ? null : goodsId);
                }
                if (listener != null) listener.onCloseClick();
                dismiss();
            });
        }
        
        // 主要操作按钮
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        if (btnMainAction != null) {
            // Main action: records agree_pop_ok or error_pop_ok, then hands control to the
            // listener. The dialog stays open, so closing it after a retry or a subscription is
            // left to the listener.
            btnMainAction.setOnClickListener(v -> {
                // 添加埋点
                String templateId = "";
                String collectId = "";
                String goodsId = "";
                android.app.Activity activity = findActivity(getContext());
                if (activity != null) {
                    android.content.Intent intent = activity.getIntent();
                    if (intent != null) {
                        templateId = intent.getStringExtra("template_id");
                        if (templateId == null) templateId = "";
                        collectId = intent.getStringExtra("collect_id");
                        if (collectId == null) collectId = "";
                        goodsId = intent.getStringExtra("goods_id");
                        if (goodsId == null) goodsId = "";
                    }
                }
                
                if (dialogType == DialogType.SUBSCRIPTION) {
                    com.zalberio.nfghddfg.utils.UmengEventTracker.INSTANCE.trackPayClick(getContext(), "agree_pop_ok", 
                            templateId.isEmpty() ? null : templateId, 
                            collectId.isEmpty() ? null : collectId, 
                            goodsId.isEmpty() ? null : goodsId);
                } else if (dialogType == DialogType.ERROR) {
                    com.zalberio.nfghddfg.utils.UmengEventTracker.INSTANCE.trackPayClick(getContext(), "error_pop_ok", 
                            templateId.isEmpty() ? null : templateId, 
                            collectId.isEmpty() ? null : collectId, 
                            goodsId.isEmpty() ? null : goodsId);
                }
                if (listener != null) listener.onMainActionClick();
            });
        }
        
        // 用户协议
        TextView tvUserTerms = findViewById(R.id.tvUserTerms);
        if (tvUserTerms != null) {
            // The terms links only forward to the listener; they send no tracking event and do not
            // dismiss the dialog.
            tvUserTerms.setOnClickListener(v -> {
                if (listener != null) listener.onUserTermsClick();
            });
        }
        
        // 连续订阅服务协议
        TextView tvSubscriptionTerms = findViewById(R.id.tvSubscriptionTerms);
        if (tvSubscriptionTerms != null) {
            tvSubscriptionTerms.setOnClickListener(v -> {
                if (listener != null) listener.onSubscriptionTermsClick();
            });
        }
        
        // 会员服务协议
        TextView tvMembershipServiceTerms = findViewById(R.id.tvMembershipServiceTerms);
        if (tvMembershipServiceTerms != null) {
            tvMembershipServiceTerms.setOnClickListener(v -> {
                if (listener != null) listener.onMembershipServiceTermsClick();
            });
        }
    }
    
    /**
     * Requires the layout to define tvTitle, tvMessage, btnMainAction and layoutTerms, which are
     * used without null checks. ivClose and the override targets are checked first.
     */
    private void setupDialogType() {
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvMessage = findViewById(R.id.tvMessage);
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        LinearLayout layoutTerms = findViewById(R.id.layoutTerms);
        ImageView ivClose = findViewById(R.id.ivClose);
        
        switch (dialogType) {
            case ERROR:
                // Error variant: message visible, terms row hidden, close icon shown.
                tvTitle.setText("糟糕,出错了");
                tvMessage.setText("糟糕,出错了,请再试一次~");
                btnMainAction.setText("再试一次");
                tvMessage.setVisibility(View.VISIBLE);
                layoutTerms.setVisibility(View.GONE);
                // 错误弹窗显示关闭按钮
                if (ivClose != null) {
                    ivClose.setVisibility(View.VISIBLE);
                }
                break;
            case SUBSCRIPTION:
                // Subscription variant: message hidden, terms links shown, close icon hidden, so
                // the dialog is closed by an outside tap or by cancellation.
                tvTitle.setText("请同意并阅读");
                tvMessage.setVisibility(View.GONE);
                layoutTerms.setVisibility(View.VISIBLE);
                btnMainAction.setText("订阅");
                // 订阅弹窗隐藏关闭按钮
                if (ivClose != null) {
                    ivClose.setVisibility(View.GONE);
                }
                break;
        }
        
        // 如果有自定义按钮文本，使用自定义的
        if (mainActionTextOverride != null && btnMainAction != null) {
            // Applied after the switch, so a stored override replaces the per-type default. A
            // message override is also set in the subscription variant, where the message view is
            // hidden.
            btnMainAction.setText(mainActionTextOverride);
        }
        
        // 如果有自定义消息内容，使用自定义的
        if (messageOverride != null && tvMessage != null) {
            tvMessage.setText(messageOverride);
        }
    }
    
    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * Keeps no override, so only a call made after onCreate changes the title; setupDialogType
     * sets the per-type title during onCreate.
     */
    public void setTitle(String title) {
        TextView tvTitle = findViewById(R.id.tvTitle);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }
    
    public void setMessage(String message) {
        // Stored first so that a call made before the dialog is shown is applied by
        // setupDialogType. Once the views exist, the view is also updated directly.
        this.messageOverride = message;
        TextView tvMessage = findViewById(R.id.tvMessage);
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }
    
    public void setMainActionText(String text) {
        // Works like setMessage: the text is kept for setupDialogType and written to the button
        // immediately if the button exists.
        this.mainActionTextOverride = text;
        TextView btnMainAction = findViewById(R.id.btnMainAction);
        if (btnMainAction != null) {
            btnMainAction.setText(text);
        }
    }
}
