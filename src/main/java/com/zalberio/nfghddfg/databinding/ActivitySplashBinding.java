/*
 * Holds the eleven child views of the splash layout under a FrameLayout root. They are two text
 * buttons, three logo images, a welcome RelativeLayout, a logo LinearLayout, three text views and
 * an ExoPlayer PlayerView. inflate creates the view tree and passes it to bind. bind fetches each
 * view by id in a fixed order and builds the holder only after all eleven are found, so every
 * public field is non-null.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;
import com.google.android.exoplayer2.ui.PlayerView;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnContinue;

  @NonNull
  public final TextView btnStart;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ImageView ivLogoVest;

  @NonNull
  public final ImageView ivLogoWelcome;

  @NonNull
  public final RelativeLayout layoutWelcome;

  @NonNull
  public final LinearLayout logoLayout;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final TextView tvAppNameVest;

  @NonNull
  public final TextView tvAppNameWelcome;

  @NonNull
  public final PlayerView videoView;

  /**
   * The constructor is private, so bind is the only way to get an instance, and every field is
   * assigned exactly once here.
   */
  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull TextView btnContinue, @NonNull TextView btnStart, @NonNull ImageView ivLogo, @NonNull ImageView ivLogoVest, @NonNull ImageView ivLogoWelcome, @NonNull RelativeLayout layoutWelcome, @NonNull LinearLayout logoLayout, @NonNull TextView tvAgreement, @NonNull TextView tvAppNameVest, @NonNull TextView tvAppNameWelcome, @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.btnStart = btnStart;
    this.ivLogo = ivLogo;
    this.ivLogoVest = ivLogoVest;
    this.ivLogoWelcome = ivLogoWelcome;
    this.layoutWelcome = layoutWelcome;
    this.logoLayout = logoLayout;
    this.tvAgreement = tvAgreement;
    this.tvAppNameVest = tvAppNameVest;
    this.tvAppNameWelcome = tvAppNameWelcome;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes a null parent with attachToParent false. The root therefore
    // gets no container layout params and stays detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true. The root is added to parent by hand
    // afterwards, so the same root view reaches bind in both cases.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    // When attachToParent is true, parent must be non-null. Otherwise the addView call throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup. When a lookup returns null and the break leaves the
    // block, id still holds the id of the view that was missing.
    missingId: {
      id = R.id.btn_continue;
      TextView btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btn_start;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      // Example: if this view is absent, the four earlier lookups succeed and id is left at
      // R.id.iv_logo_vest. The message then ends with id/iv_logo_vest. The six later views are not
      // checked, so only the first missing view is reported.
      id = R.id.iv_logo_vest;
      ImageView ivLogoVest = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoVest == null) {
        break missingId;
      }

      id = R.id.iv_logo_welcome;
      ImageView ivLogoWelcome = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoWelcome == null) {
        break missingId;
      }

      id = R.id.layout_welcome;
      RelativeLayout layoutWelcome = ViewBindings.findChildViewById(rootView, id);
      if (layoutWelcome == null) {
        break missingId;
      }

      id = R.id.logoLayout;
      LinearLayout logoLayout = ViewBindings.findChildViewById(rootView, id);
      if (logoLayout == null) {
        break missingId;
      }

      id = R.id.tvAgreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.tv_app_name_vest;
      TextView tvAppNameVest = ViewBindings.findChildViewById(rootView, id);
      if (tvAppNameVest == null) {
        break missingId;
      }

      id = R.id.tv_app_name_welcome;
      TextView tvAppNameWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvAppNameWelcome == null) {
        break missingId;
      }

      id = R.id.videoView;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout because getRoot returns that type. A layout whose root is
      // another class fails here.
      return new ActivitySplashBinding((FrameLayout) rootView, btnContinue, btnStart, ivLogo, ivLogoVest, ivLogoWelcome, layoutWelcome, logoLayout, tvAgreement, tvAppNameVest, tvAppNameWelcome, videoView);
    }
    // getResourceName turns the int id into its package:type/entry name, which makes the message
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
