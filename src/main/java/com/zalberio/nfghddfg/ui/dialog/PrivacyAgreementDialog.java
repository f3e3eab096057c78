/*
 * Shows a consent dialog that cannot be cancelled. Its body text links to the privacy policy and
 * user agreement screens, and its agree action depends on a custom checkbox. onCreate inflates the
 * layout and calls initView, which binds the views, builds the linked text and wires the click
 * handlers. Toggling the checkbox flips isCheckboxChecked and refreshes the checkbox icon and the
 * agree button background. The agree button stays clickable in every state and decides in its
 * handler whether to report agreement or show a prompt, with the outcome delivered only through
 * the listener.
 */
package com.zalberio.nfghddfg.ui.dialog;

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

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.ui.activity.MFCPrivacyPolicyActivity;
import com.zalberio.nfghddfg.ui.activity.MFCUserAgreementActivity;

/**
 * Privacy Agreement Dialog
 */
public class PrivacyAgreementDialog extends Dialog {

    private Context mContext;
    private OnAgreementClickListener mListener;
    /**
     * Holds the consent state and starts false, so the agree button starts grey and agreeing needs
     * at least one tap on the checkbox row.
     */
    private boolean isCheckboxChecked = false;
    
    // View references
    private TextView btnAgree;
    private TextView btnReject;
    private ImageView ivCheckbox;

    /**
     * Only onAgreed is followed by dismiss here, so closing the dialog after a rejection is left
     * to the implementer.
     */
    public interface OnAgreementClickListener {
        void onAgreed();
        void onRejected();
    }

    public PrivacyAgreementDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_privacy_agreement, null);
        setContentView(view);
        
        // Back presses and outside taps are both blocked, so the two buttons are the only way to
        // act on the dialog.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        
        initView(view);
    }

    private void initView(View view) {
        // Bind views
        TextView tvContentMain = view.findViewById(R.id.tv_content_main);
        btnAgree = view.findViewById(R.id.btn_agree);
        btnReject = view.findViewById(R.id.btn_reject);
        ivCheckbox = view.findViewById(R.id.iv_checkbox);
        // The toggle listener goes on this row rather than on ivCheckbox, so a tap anywhere in the
        // row changes consent.
        View llCheckbox = view.findViewById(R.id.ll_agreement_checkbox);

        // Set span text
        handleSpannableText(tvContentMain);

        // Checkbox click listener
        llCheckbox.setOnClickListener(v -> {
            // Flips the flag, then refreshes the icon and the button from the new value so both
            // stay in step with it.
            isCheckboxChecked = !isCheckboxChecked;
            updateCheckboxState();
            updateAgreeButtonState();
        });

        // Reject button click
        btnReject.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onRejected();
            }
        });

        // Agree button click
        btnAgree.setOnClickListener(v -> {
            // Debug log
            System.out.println("按钮被点击了！复选框状态：" + isCheckboxChecked);
            
            // Agreement needs both a checked box and a listener. If either is missing the prompt
            // is shown instead, so a dialog with no listener never dismisses itself from this
            // button.
            if (isCheckboxChecked && mListener != null) {
                System.out.println("执行同意逻辑");
                mListener.onAgreed();
                // Dismisses after the callback, so onAgreed runs while the dialog is still
                // showing.
                dismiss();
            } else {
                System.out.println("显示提示信息");
                // Show prompt when checkbox not checked
                try {
                    Toast.makeText(getContext(), "请先勾选同意隐私政策", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    System.out.println("Toast 显示失败：" + e.getMessage());
                }
            }
        });

        // Initial state
        updateAgreeButtonState();
    }

    /**
     * Makes the two link phrases inside the main content clickable. Each phrase is found with
     * indexOf, so only its first occurrence is linked. A phrase missing from the content yields -1
     * and stays plain text while the rest still shows. For example, content "Read Privacy Policy"
     * with the phrase "Privacy Policy" gives start 5 and a span from 5 to 19.
     */
    private void handleSpannableText(TextView textView) {
        String mainContent = mContext.getString(R.string.privacy_dialog_content_main);
        String privacyStr = mContext.getString(R.string.privacy_policy_link);
        String agreementStr = mContext.getString(R.string.user_agreement_link);

        SpannableString spannableString = new SpannableString(mainContent);

        // Define clickable spans
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Jump to privacy policy activity
                Intent intent = new Intent(mContext, MFCPrivacyPolicyActivity.class);
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED); // Use red text color
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan agreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Jump to user agreement activity
                Intent intent = new Intent(mContext, MFCUserAgreementActivity.class);
                mContext.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED); // Use red text color
                ds.setUnderlineText(false);
            }
        };

        // Find and set span
        int privacyStart = mainContent.indexOf(privacyStr);
        int agreementStart = mainContent.indexOf(agreementStr);

        if (privacyStart != -1) {
            // The end index is exclusive, so start plus length covers exactly the phrase.
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
            spannableString.setSpan(privacySpan, privacyStart, privacyStart + privacyStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (agreementStart != -1) {
            spannableString.setSpan(agreementSpan, agreementStart, agreementStart + agreementStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Always apply the text and enable link clicks
        textView.setText(spannableString);
        // Without LinkMovementMethod the TextView does not route touches to ClickableSpan, and the
        // links would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT); // Remove click highlight
    }

    /**
     * Called only from the toggle, so the icon shown before the first tap comes from the layout.
     */
    private void updateCheckboxState() {
        if (isCheckboxChecked) {
            ivCheckbox.setImageResource(R.mipmap.icon_cir_sel);
        } else {
            ivCheckbox.setImageResource(R.mipmap.icon_cir_nor);
        }
    }

    /**
     * Only the background changes between the two states; the text is white either way.
     */
    private void updateAgreeButtonState() {
        // 不管复选框状态如何，按钮始终可点击
        if (isCheckboxChecked) {
            btnAgree.setBackgroundResource(R.drawable.bg_splash_start_btn);
            btnAgree.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            // Keep button style but don't actually disable, handled in click event
            btnAgree.setBackgroundResource(R.drawable.bg_button_gray);
            btnAgree.setTextColor(mContext.getResources().getColor(R.color.white));
        }
    }

    public void setOnAgreementClickListener(OnAgreementClickListener listener) {
        this.mListener = listener;
    }
}
