/*
 * Gives typed handles to the views of fragment_ai_create_weibao: a CoordinatorLayout root plus
 * fifteen required children. Control goes from either inflate overload to bind, which finds the
 * children one after another and builds the holder only when all are present. Every field is final
 * and non-null once construction succeeds. A missing child stops bind at that point with a
 * NullPointerException naming its id, and later children are not searched.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.widget.XCollapsingToolbarLayout;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public final class FragmentAiCreateWeibaoBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final TextView btnCreate;

  @NonNull
  public final XCollapsingToolbarLayout collapsingToolbar;

  /**
   * The prompt input field; because it points at the live EditText, text read through it is
   * whatever the user has typed so far.
   */
  @NonNull
  public final EditText etPrompt;

  @NonNull
  public final LinearLayout inputContainer;

  @NonNull
  public final RecyclerView rvContentPrompts;

  @NonNull
  public final RecyclerView rvGallery;

  @NonNull
  public final RecyclerView rvStylePrompts;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final LinearLayout tabLayoutContainer;

  @NonNull
  public final LinearLayout titleContainer;

  @NonNull
  public final TextView tvSubTitle;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViewAllStyles;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Only bind calls this, after every lookup has returned non-null, so the annotations on the
   * fields hold.
   */
  private FragmentAiCreateWeibaoBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull TextView btnCreate,
      @NonNull XCollapsingToolbarLayout collapsingToolbar, @NonNull EditText etPrompt,
      @NonNull LinearLayout inputContainer, @NonNull RecyclerView rvContentPrompts,
      @NonNull RecyclerView rvGallery, @NonNull RecyclerView rvStylePrompts,
      @NonNull TabLayout tabLayout, @NonNull LinearLayout tabLayoutContainer,
      @NonNull LinearLayout titleContainer, @NonNull TextView tvSubTitle, @NonNull TextView tvTitle,
      @NonNull TextView tvViewAllStyles, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.btnCreate = btnCreate;
    this.collapsingToolbar = collapsingToolbar;
    this.etPrompt = etPrompt;
    this.inputContainer = inputContainer;
    this.rvContentPrompts = rvContentPrompts;
    this.rvGallery = rvGallery;
    this.rvStylePrompts = rvStylePrompts;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.titleContainer = titleContainer;
    this.tvSubTitle = tvSubTitle;
    this.tvTitle = tvTitle;
    this.tvViewAllStyles = tvViewAllStyles;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attaching, so the caller gets a detached root and must add
   * it to a container itself.
   */
  @NonNull
  public static FragmentAiCreateWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAiCreateWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that inflation returns the layout root and not the parent;
    // the optional addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_ai_create_weibao, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAiCreateWeibaoBinding bind(@NonNull View rootView) {
    // Keeps the most recent id outside the labeled block, so the exception below can name the
    // child that was not found.
    int id;
    // Each break jumps past the return to the exception code, which makes the first missing child
    // end the method.
    missingId: {
      id = R.id.appBarLayout;
      // The found view is cast to the declared type on assignment, so a view of another type fails
      // with a ClassCastException rather than a null.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      TextView btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.collapsingToolbar;
      XCollapsingToolbarLayout collapsingToolbar = ViewBindings.findChildViewById(rootView, id);
      if (collapsingToolbar == null) {
        break missingId;
      }

      id = R.id.etPrompt;
      EditText etPrompt = ViewBindings.findChildViewById(rootView, id);
      if (etPrompt == null) {
        break missingId;
      }

      id = R.id.inputContainer;
      LinearLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.rvContentPrompts;
      RecyclerView rvContentPrompts = ViewBindings.findChildViewById(rootView, id);
      if (rvContentPrompts == null) {
        break missingId;
      }

      id = R.id.rvGallery;
      RecyclerView rvGallery = ViewBindings.findChildViewById(rootView, id);
      if (rvGallery == null) {
        break missingId;
      }

      id = R.id.rvStylePrompts;
      RecyclerView rvStylePrompts = ViewBindings.findChildViewById(rootView, id);
      if (rvStylePrompts == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabLayoutContainer;
      LinearLayout tabLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutContainer == null) {
        break missingId;
      }

      id = R.id.titleContainer;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      id = R.id.tvSubTitle;
      TextView tvSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvViewAllStyles;
      TextView tvViewAllStyles = ViewBindings.findChildViewById(rootView, id);
      if (tvViewAllStyles == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Casting the root means a layout whose top view is not a CoordinatorLayout fails here after
      // all fifteen lookups have already succeeded.
      return new FragmentAiCreateWeibaoBinding((CoordinatorLayout) rootView, appBarLayout, btnCreate,
          collapsingToolbar, etPrompt, inputContainer, rvContentPrompts, rvGallery, rvStylePrompts,
          tabLayout, tabLayoutContainer, titleContainer, tvSubTitle, tvTitle, tvViewAllStyles,
          viewPager);
    }
    // If viewPager is the only absent child, all fourteen earlier lookups pass, id ends as
    // R.id.viewPager, and the message names it in package:id/viewPager form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
