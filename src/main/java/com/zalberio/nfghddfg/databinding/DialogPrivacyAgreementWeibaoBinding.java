/*
 * Binds the dialog_privacy_agreement_weibao layout the same way DialogPrivacyAgreementBinding
 * binds its own. It uses the same seven child ids and the same LinearLayout root. inflate creates
 * the tree and forwards its root to bind. bind looks up each child by id, builds the immutable
 * binding only when all are present, and otherwise throws a NullPointerException naming the first
 * missing id. Because the ids are shared, both layouts must define every one of them for binding
 * to succeed.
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

public final class DialogPrivacyAgreementWeibaoBinding implements ViewBinding {
  /**
   * The bound root, cast to LinearLayout in bind and returned by getRoot.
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
   * A LinearLayout nested under the root. It needs its own id because the root itself is never
   * matched by the lookups.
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
   * Private constructor. bind calls it only once every lookup has returned a view.
   */
  private DialogPrivacyAgreementWeibaoBinding(@NonNull LinearLayout rootView,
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
  public static DialogPrivacyAgreementWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyAgreementWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the layout root, not the parent, comes back for bind. The
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_privacy_agreement_weibao, parent, false);
    // Attaching is manual. A true flag with a null parent throws in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyAgreementWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Same id order as DialogPrivacyAgreementBinding. id is updated before each lookup so the
      // first absent view's id survives the break.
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

      // Only reached when all seven lookups succeeded. The root must actually be a LinearLayout,
      // or the cast throws.
      return new DialogPrivacyAgreementWeibaoBinding((LinearLayout) rootView, btnAgree, btnReject,
          ivCheckbox, llAgreementCheckbox, tvAgreementText, tvContentMain, tvTitle);
    }
    // Example: a layout lacking tv_content_main but having every earlier id leaves that id here,
    // and the message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
