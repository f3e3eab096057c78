/*
 * Builds the phone-binding screen and wires its controls. The toolbar is shown only when the
 * launching intent has from_mine set to true. The agreement sentence gets two clickable spans that
 * use AgreementSpan codes 0 and 1. The agreement row, send-code button and bind button go to
 * PhoneBindingClickListener with codes 0, 1 and 2. isAgreed, isSending and countDownTimer are
 * public fields, and onDestroy cancels and clears the timer.
 */
package com.melrimex.junxinshow.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melrimex.junxinshow.base.BaseActivity;
import com.tortefen.xjhz.R;

import unnamed.ActivityPhoneBindingBinding;
import unnamed.AgreementSpan;
import unnamed.CreationTaskManager;
import unnamed.PhoneBindingClickListener;
import unnamed.StringUtils;
import unnamed.ViewBinding;
import unnamed.ViewBindingUtil;

public final class QZPhoneBindingActivity extends BaseActivity<ActivityPhoneBindingBinding> {
    /**
     * Null until a countdown is assigned; onDestroy cancels it if present and then clears it.
     */
    public CountDownTimer countDownTimer;
    public boolean isSending = false;
    public final CreationTaskManager linkSpanHelper = new CreationTaskManager();

    @Override
    public final ViewBinding inflateBinding(LayoutInflater inflater) {
        // Inflated with no parent and without attaching, so the root view is returned for the
        // binding.
        View view = inflater.inflate(R.layout.activity_phone_binding, null, false);
        // Holds the id of the last lookup so the error path below can name the missing child.
        int id;
        // Every required child must be present, otherwise the missing id is reported below
        missingId:
        {
            id = R.id.btnBind;
            TextView btnBind = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (btnBind == null) {
                break missingId;
            }
            id = R.id.etPhoneNumber;
            EditText etPhoneNumber = (EditText) ViewBindingUtil.findChildViewById(view, id);
            if (etPhoneNumber == null) {
                break missingId;
            }
            id = R.id.etVerificationCode;
            EditText etVerificationCode = (EditText) ViewBindingUtil.findChildViewById(view, id);
            if (etVerificationCode == null) {
                break missingId;
            }
            id = R.id.ivAgreement;
            ImageView ivAgreement = (ImageView) ViewBindingUtil.findChildViewById(view, id);
            if (ivAgreement == null) {
                break missingId;
            }
            id = R.id.llAgreement;
            LinearLayout llAgreement = (LinearLayout) ViewBindingUtil.findChildViewById(view, id);
            if (llAgreement == null) {
                break missingId;
            }
            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindingUtil.findChildViewById(view, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.tvAgreement;
            TextView tvAgreement = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (tvAgreement == null) {
                break missingId;
            }
            id = R.id.tvSendCode;
            TextView tvSendCode = (TextView) ViewBindingUtil.findChildViewById(view, id);
            if (tvSendCode == null) {
                break missingId;
            }
            // The root is cast to LinearLayout, and the arguments must follow the
            // ActivityPhoneBindingBinding constructor order.
            return new ActivityPhoneBindingBinding((LinearLayout) view, btnBind, etPhoneNumber, etVerificationCode,
                    ivAgreement, llAgreement, toolbar, tvAgreement, tvSendCode);
        }
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Starts false and is read only once in onCreate to pick the icon, so the circle first shows
     * as unselected.
     */
    public boolean isAgreed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false, so a launch without it hides the toolbar and has no back
        // navigation.
        if (getIntent().getBooleanExtra("from_mine", false)) {
            binding.toolbar.setVisibility(android.view.View.VISIBLE);
            binding.toolbar.setNavigationOnClickListener(new PhoneBindingClickListener(this, 3));
        } else {
            binding.toolbar.setVisibility(android.view.View.GONE);
        }

        binding.ivAgreement.setImageResource(isAgreed ? R.mipmap.icon_cir_sel : R.mipmap.icon_cir_nor);

        String agreementText = "我已阅读并同意《隐私政策》和《用户协议》";
        SpannableString ss = new SpannableString(agreementText);

        String privacyTag = "《隐私政策》";
        // In this 20-character sentence the privacy tag starts at index 7 and ends at 13, and the
        // agreement tag below spans 14 to 20.
        int privacyStart = StringUtils.indexOf(agreementText, privacyTag, 0, false, 6);
        int privacyEnd = privacyStart + privacyTag.length();

        String agreementTag = "《用户协议》";
        int agreementStart = StringUtils.indexOf(agreementText, agreementTag, 0, false, 6);
        int agreementEnd = agreementStart + agreementTag.length();

        // A negative index means that tag was not found, so no span is added rather than passing
        // an invalid range.
        if (privacyStart >= 0) {
            ss.setSpan(new AgreementSpan(this, 0), privacyStart, privacyEnd,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (agreementStart >= 0) {
            ss.setSpan(new AgreementSpan(this, 1), agreementStart, agreementEnd,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        binding.tvAgreement.setText(ss);
        // LinkMovementMethod lets the TextView pass taps to the spans, and a highlight colour of 0
        // stops a tint appearing on the tapped text.
        binding.tvAgreement.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        binding.tvAgreement.setHighlightColor(0);

        binding.llAgreement.setOnClickListener(new PhoneBindingClickListener(this, 0));
        binding.tvSendCode.setOnClickListener(new PhoneBindingClickListener(this, 1));
        binding.btnBind.setOnClickListener(new PhoneBindingClickListener(this, 2));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            // Cancelling stops further ticks after the activity is gone, and clearing the field
            // drops the reference.
            countDownTimer.cancel();
        }
        countDownTimer = null;
    }
}
