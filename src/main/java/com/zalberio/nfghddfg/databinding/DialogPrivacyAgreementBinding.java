/*
 * Binds the dialog_privacy_agreement layout, whose root is a LinearLayout, to seven typed child
 * views. These are two action text views, a checkbox image inside its own LinearLayout, and three
 * text views. inflate builds the tree and calls bind. bind resolves each id in turn and constructs
 * the binding only when all are found. If any id is absent, binding throws a NullPointerException
 * that names the first missing id.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

public final class DialogPrivacyAgreementBinding implements ViewBinding {
  /**
   * Holds the root passed to bind, cast to LinearLayout, and returned unchanged by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnAgree;

  @NonNull
  public final TextView btnReject;

  @NonNull
  public final ImageView ivCheckbox;

  /**
   * Also a LinearLayout, but a child of the root. It must carry its own id, because the lookups
   * never match the root view itself.
   */
  @NonNull
  public final LinearLayout llAgreementCheckbox;

  @NonNull
  public final TextView tvAgreementText;

  @NonNull
  public final TextView tvContentMain;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reachable only from bind, after every view has been found.
   */
  private DialogPrivacyAgreementBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAgree, @NonNull TextView btnReject, @NonNull ImageView ivCheckbox,
      @NonNull LinearLayout llAgreementCheckbox, @NonNull TextView tvAgreementText,
      @NonNull TextView tvContentMain, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnReject = btnReject;
    this.ivCheckbox = ivCheckbox;
    this.llAgreementCheckbox = llAgreementCheckbox;
    this.tvAgreementText = tvAgreementText;
    this.tvContentMain = tvContentMain;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout's own root so bind receives it. The parent, if any, is used
    // only for layout params.
    View root = inflater.inflate(R.layout.dialog_privacy_agreement, parent, false);
    // With attachToParent true the parent must be non-null, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyAgreementBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // The snake_case resource ids map to the camelCase fields. id is set first so that a break
      // leaves the missing one in it. The checks run from btn_agree through tv_title, and the
      // first absent id is the one reported.
      id = R.id.btn_agree;
      TextView btnAgree = ViewBindings.findChildViewById(rootView, id);
      if (btnAgree == null) {
        break missingId;
      }

      id = R.id.btn_reject;
      TextView btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.iv_checkbox;
      ImageView ivCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (ivCheckbox == null) {
        break missingId;
      }

      id = R.id.ll_agreement_checkbox;
      LinearLayout llAgreementCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (llAgreementCheckbox == null) {
        break missingId;
      }

      id = R.id.tv_agreement_text;
      TextView tvAgreementText = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreementText == null) {
        break missingId;
      }

      id = R.id.tv_content_main;
      TextView tvContentMain = ViewBindings.findChildViewById(rootView, id);
      if (tvContentMain == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // All seven children were found. The cast throws ClassCastException if the layout root is
      // not a LinearLayout.
      return new DialogPrivacyAgreementBinding((LinearLayout) rootView, btnAgree, btnReject,
          ivCheckbox, llAgreementCheckbox, tvAgreementText, tvContentMain, tvTitle);
    }
    // Example: if btn_agree and btn_reject exist but iv_checkbox does not, id equals the
    // iv_checkbox id here and its full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
