/*
 * Shows the membership service agreement in a WebView, under a fixed title and a back button.
 * initView sets the title, registers the back click, configures the WebView and loads an address
 * resolved through UrlUtils.
 */
package com.melrimex.junxinshow.ui.activity;

import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melrimex.junxinshow.base.BaseActivity;

import java.util.concurrent.ConcurrentHashMap;

import unnamed.ActivityAgreementBinding;
import unnamed.AgreementWebViewClient;
import unnamed.LayoutBinding;
import unnamed.Logger;
import unnamed.PositionClickListener;
import unnamed.UrlUtils;
import unnamed.ViewClickUtils;

/**
 * 会员服务协议页面
 */
public final class QZMembershipServiceAgreementActivity extends BaseActivity<ActivityAgreementBinding> {

    @Override
    public final LayoutBinding inflateBinding(LayoutInflater inflater) {
        ActivityAgreementBinding inflate = ActivityAgreementBinding.inflate(inflater);
        return inflate;
    }

    @Override
    public final void initView() {
        binding.tvTitle.setText("会员服务协议");
        ConcurrentHashMap concurrentHashMap = ViewClickUtils.clickTimes;
        ImageView backView = binding.ivBack;
        PositionClickListener clickListener = new PositionClickListener(4, this);
        ViewClickUtils.setThrottledClick(backView, clickListener);
        WebView webView = binding.webView;
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled, and pages are scaled to fit the viewport width.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDefaultTextEncodingName("utf-8");
        // AgreementWebViewClient with index 2, bound to this activity, replaces the default client
        // for page loading.
        webView.setWebViewClient(new AgreementWebViewClient(this, 2));
        // The address is passed through UrlUtils.resolve with this activity before it is loaded.
        String string = UrlUtils.resolve(this, "https://www.app-host.example/MembershipServiceAZ.html");
        Logger.d("UrlUtils");
        webView.loadUrl(string);
    }
}
