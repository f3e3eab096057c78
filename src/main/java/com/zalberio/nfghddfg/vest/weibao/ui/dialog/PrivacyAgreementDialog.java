/*
 * Shows a consent dialog that cannot be cancelled. Its body text has two tappable links that open
 * the privacy policy and user agreement screens, and its agree button reports consent only after
 * the user has ticked a checkbox. onCreate inflates the layout and calls initView, which wires the
 * link text, the checkbox row and both buttons. The single boolean isCheckboxChecked is shared
 * state: the agree handler reads it, and the two update methods redraw the checkbox image and
 * button background from it. Rejecting ends the process, while agreeing with the box ticked calls
 * the listener's onAgreed and then dismisses the dialog.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZPrivacyPolicyActivity;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.WWAUserAgreementActivity;

/**
 * 隐私协议弹窗
 */
public class PrivacyAgreementDialog extends Dialog {
    // 隐私协议主要内容区域 TextView
    private TextView tvContentMain;

    private TextView btnAgree;
    private TextView btnReject;
    /**
     * Starts false, so the dialog always opens unticked with the grey agree button; only taps on
     * the checkbox row flip it.
     */
    private boolean isCheckboxChecked = false;

    /**
     * The reject button never calls back here, so onRejected is not reached from this dialog; only
     * onAgreed is invoked.
     */
    private OnAgreementClickListener mListener;
    /**
     * Used for inflation, for string and colour lookups, and for starting the two agreement
     * activities from the link spans.
     */
    private Context mContext;
    private ImageView ivCheckbox;

    public interface OnAgreementClickListener {
        void onAgreed();
        void onRejected();
    }

    public PrivacyAgreementDialog(@NonNull Context context) {
        // Uses the app's DialogTheme style rather than the default dialog theme.
        super(context, R.style.DialogTheme);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_privacy_agreement, null);

        // The content is set after requestWindowFeature, because Android requires that call to
        // come before setContentView.
        setContentView(view);
        // Back presses and outside taps cannot close the dialog, so the only ways out are the two
        // buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        initView(view);
    }

    private void initView(View view) {
        tvContentMain = view.findViewById(R.id.tv_content_main);
        btnAgree = view.findViewById(R.id.btn_agree);
        btnReject = view.findViewById(R.id.btn_reject);
        ivCheckbox = view.findViewById(R.id.iv_checkbox);
        View checkboxLayout = view.findViewById(R.id.ll_agreement_checkbox);

        // The link text is built once and does not depend on the checkbox state.
        handleSpannableText(tvContentMain);

        checkboxLayout.setOnClickListener(v -> {
            // Each tap anywhere on the row toggles the flag, and then both the checkbox image and
            // the agree button are redrawn from it.
            isCheckboxChecked = !isCheckboxChecked;
            updateCheckboxState();
            updateAgreeButtonState();
        });

        // 拒绝按钮点击事件
        btnReject.setOnClickListener(v -> {
            // 退出应用
            System.exit(-1);
        });

        // 同意按钮点击事件
        btnAgree.setOnClickListener(v -> {
            System.out.println("按钮被点击了！复选框状态：" + isCheckboxChecked);
            // Both conditions must hold: if the box is ticked but no listener is set, the tap
            // falls through to the toast, and nothing is reported while the dialog stays open.
            if (isCheckboxChecked && mListener != null) {
                System.out.println("执行同意逻辑");
                mListener.onAgreed();
                // Dismissal follows the callback, so the listener runs while the dialog is still
                // showing.
                dismiss();
            } else {
                System.out.println("显示提示信息");
                // A failed toast is only printed to standard output, so the click handler itself
                // does not throw.
                try {
                    Toast.makeText(getContext(), "请先勾选同意隐私政策", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    System.out.println("Toast 显示失败：" + e.getMessage());
                }
            }
        });

        // 初始化按钮状态
        updateAgreeButtonState();
    }

    /**
     * 处理协议文本中的链接点击
     * @param textView 包含协议文本的 TextView
     */
    private void handleSpannableText(TextView textView) {
        // The full text and both link labels come from string resources, and a label must appear
        // verbatim inside the full text to become a link.
        String fullText = mContext.getString(R.string.privacy_dialog_content_main);
        String privacyPolicyText = mContext.getString(R.string.privacy_policy_link);
        String userAgreementText = mContext.getString(R.string.user_agreement_link);

        SpannableString spannableString = new SpannableString(fullText);

        // 点击事件：隐私政策
        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // 跳转到隐私政策Activity
                mContext.startActivity(new Intent(mContext, QZPrivacyPolicyActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // The base call applies the default link styling, which the next two lines then
                // override.
                super.updateDrawState(ds);
                ds.setColor(Color.RED); // 设置链接颜色为红色
                ds.setUnderlineText(false); // 去掉下划线
            }
        };

        // 点击事件：用户协议
        ClickableSpan userAgreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                // 跳转到用户协议Activity
                mContext.startActivity(new Intent(mContext, WWAUserAgreementActivity.class));
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED); // 设置链接颜色为红色
                ds.setUnderlineText(false); // 去掉下划线
            }
        };

        // 查找隐私政策链接的起始位置并设置点击事件
        int privacyPolicyStart = fullText.indexOf(privacyPolicyText);
        // 查找用户协议链接的起始位置
        int userAgreementStart = fullText.indexOf(userAgreementText);
        // indexOf finds only the first occurrence, so a repeated label is linked once, and a label
        // that is not found (-1) stays plain text; for example, a label starting at index 10 with
        // length 6 gets a span from 10 to 16, end exclusive.
        if (privacyPolicyStart != -1) {
            spannableString.setSpan(privacyPolicyClickableSpan,
                    privacyPolicyStart,
                    privacyPolicyStart + privacyPolicyText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // 设置用户协议点击事件
        if (userAgreementStart != -1) {
            spannableString.setSpan(userAgreementClickableSpan,
                    userAgreementStart,
                    userAgreementStart + userAgreementText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannableString);
        // LinkMovementMethod routes taps on the ClickableSpans to their onClick; without it the
        // links would be drawn red but would do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance()); // 使链接可点击
        textView.setHighlightColor(Color.TRANSPARENT); // 点击背景透明色
    }

/**
     * 更新复选框状态
     */
    private void updateCheckboxState() {
        if (isCheckboxChecked) {
            // The image is the only visual sign of the ticked state, and it is reset from the flag
            // on every toggle.
            ivCheckbox.setImageResource(R.mipmap.icon_cir_sel); // 选中状态
        } else {
            ivCheckbox.setImageResource(R.mipmap.icon_cir_nor); // 未选中状态
        }
    }

    /**
     * 更新同意按钮状态
     */
    private void updateAgreeButtonState() {
        // Only the background differs between the two states, since the text colour is white in
        // both branches; the button stays clickable while unticked so its handler can show the
        // reminder.
        if (isCheckboxChecked) {
            btnAgree.setBackgroundResource(R.drawable.bg_splash_start_btn);
            btnAgree.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            btnAgree.setBackgroundResource(R.drawable.bg_button_gray);
            btnAgree.setTextColor(mContext.getResources().getColor(R.color.white));
        }
    }

    /**
     * A new listener replaces any earlier one, and it must be set before the user agrees for
     * consent to be reported.
     */
    public void setOnAgreementClickListener(OnAgreementClickListener listener) {
        this.mListener = listener;
    }
}
