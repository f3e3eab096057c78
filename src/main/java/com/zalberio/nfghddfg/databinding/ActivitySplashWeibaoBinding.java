/*
 * Wraps the views of the activity_splash_weibao layout so callers reach them through typed fields
 * instead of repeated lookups. Either inflate overload builds the view tree and hands it to bind.
 * bind resolves all eight required children, stops at the first absent one, and otherwise builds
 * the instance through the private constructor. The root FrameLayout and every child field are set
 * once and never reassigned, so a binding describes only the tree it was built from.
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

public final class ActivitySplashWeibaoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnContinue;

  @NonNull
  public final TextView btnStart;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final ImageView ivLogoWelcome;

  @NonNull
  public final RelativeLayout layoutWelcome;

  @NonNull
  public final LinearLayout logoLayout;

  @NonNull
  public final TextView tvAgreement;

  @NonNull
  public final PlayerView videoView;

  /**
   * Only bind calls this constructor, and it passes the views by position. btnContinue and
   * btnStart share a type, as do ivLogo and ivLogoWelcome, so swapping them would still compile
   * but would bind the wrong views.
   */
  private ActivitySplashWeibaoBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnContinue, @NonNull TextView btnStart, @NonNull ImageView ivLogo,
      @NonNull ImageView ivLogoWelcome, @NonNull RelativeLayout layoutWelcome,
      @NonNull LinearLayout logoLayout, @NonNull TextView tvAgreement,
      @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.btnStart = btnStart;
    this.ivLogo = ivLogo;
    this.ivLogoWelcome = ivLogoWelcome;
    this.layoutWelcome = layoutWelcome;
    this.logoLayout = logoLayout;
    this.tvAgreement = tvAgreement;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the inflated tree stays detached and the caller must attach getRoot
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so a given parent only supplies layout parameters and the view is
    // attached explicitly below. Calling with attachToParent true and a null parent therefore
    // fails with a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_splash_weibao, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashWeibaoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this labeled block with id still set to the view that was
    // missing; reaching the return means all eight views were found.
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

      id = R.id.tv_agreement;
      TextView tvAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreement == null) {
        break missingId;
      }

      id = R.id.videoView;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout. A different root type throws
      // ClassCastException here, not the missing-view error.
      return new ActivitySplashWeibaoBinding((FrameLayout) rootView, btnContinue, btnStart, ivLogo,
          ivLogoWelcome, layoutWelcome, logoLayout, tvAgreement, videoView);
    }
    // For example, if btn_start were absent, the break happens with id equal to R.id.btn_start,
    // and the message ends in id/btn_start.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
