/*
 * Wraps the activity_vest_eight_weibao layout so callers reach its 28 child views through typed
 * fields instead of repeated id lookups. Control enters through either inflate overload, which
 * turns the layout into a view tree and hands its root to bind. bind resolves every required id
 * under that root in a fixed order, then passes the root and all found views to the private
 * constructor, so a returned instance always has every field set. Fields are final and never
 * reassigned, so a binding stays tied to the one tree it was built from. If any id is absent, no
 * instance is created and bind throws instead.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.zalberio.nfghddfg.R;
import com.google.android.material.tabs.TabLayout;
import com.youth.banner.Banner;

/**
 * Instances can only come from bind, since the constructor is private; each one holds references
 * into a single inflated view tree and no other state.
 */
public final class ActivityVestEightWeibaoBinding implements ViewBinding {
  /**
   * The view handed to bind, kept so getRoot can return it; every public field refers to a view
   * found beneath it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every public field here, this is non-null once the object exists, because bind refuses to
   * construct the binding if any lookup returned null; the declared type is the class bind expects
   * the view with the matching id to have.
   */
  @NonNull
  public final LinearLayout btnLayout;

  @NonNull
  public final LinearLayout btnMyMine;

  @NonNull
  public final TextView btnRecreate;

  @NonNull
  public final TextView btnResultSave;

  @NonNull
  public final FrameLayout creatingMask;

  @NonNull
  public final ImageView imgAdd;

  @NonNull
  public final ImageView ivCameraLeft;

  @NonNull
  public final ImageView ivCreatingIcon;

  @NonNull
  public final ImageView ivGalleryRight;

  @NonNull
  public final ImageView ivResultSettings;

  @NonNull
  public final ImageView ivResultShare;

  @NonNull
  public final ImageView ivResultStar1;

  @NonNull
  public final ImageView ivResultStar2;

  @NonNull
  public final ConstraintLayout mainContentContainer;

  /**
   * Typed as the Banner class from the com.youth library, so the view with this id in the layout
   * must be that class or a subclass for bind to succeed.
   */
  @NonNull
  public final Banner resultBannerGallery;

  @NonNull
  public final LinearLayout resultBottomContainer;

  @NonNull
  public final ConstraintLayout resultContainer;

  @NonNull
  public final ImageView resultIvSingleImage;

  @NonNull
  public final LinearLayout resultNavigationBar;

  @NonNull
  public final FrameLayout resultVideoContainer;

  @NonNull
  public final VideoView resultVideoView;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ImageView title;

  @NonNull
  public final TextView tvMyWorker;

  @NonNull
  public final TextView tvResultTitle;

  @NonNull
  public final TextView tvSettings;

  @NonNull
  public final TextView tvStartCreate;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Parameter order must match the argument order at the single call in bind; many parameters
   * share a type, such as the ten ImageViews, so swapping two of them would still compile but
   * attach each field to the wrong view.
   */
  private ActivityVestEightWeibaoBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnLayout, @NonNull LinearLayout btnMyMine,
      @NonNull TextView btnRecreate, @NonNull TextView btnResultSave,
      @NonNull FrameLayout creatingMask, @NonNull ImageView imgAdd, @NonNull ImageView ivCameraLeft,
      @NonNull ImageView ivCreatingIcon, @NonNull ImageView ivGalleryRight,
      @NonNull ImageView ivResultSettings, @NonNull ImageView ivResultShare,
      @NonNull ImageView ivResultStar1, @NonNull ImageView ivResultStar2,
      @NonNull ConstraintLayout mainContentContainer, @NonNull Banner resultBannerGallery,
      @NonNull LinearLayout resultBottomContainer, @NonNull ConstraintLayout resultContainer,
      @NonNull ImageView resultIvSingleImage, @NonNull LinearLayout resultNavigationBar,
      @NonNull FrameLayout resultVideoContainer, @NonNull VideoView resultVideoView,
      @NonNull TabLayout tabLayout, @NonNull ImageView title, @NonNull TextView tvMyWorker,
      @NonNull TextView tvResultTitle, @NonNull TextView tvSettings, @NonNull TextView tvStartCreate,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnLayout = btnLayout;
    this.btnMyMine = btnMyMine;
    this.btnRecreate = btnRecreate;
    this.btnResultSave = btnResultSave;
    this.creatingMask = creatingMask;
    this.imgAdd = imgAdd;
    this.ivCameraLeft = ivCameraLeft;
    this.ivCreatingIcon = ivCreatingIcon;
    this.ivGalleryRight = ivGalleryRight;
    this.ivResultSettings = ivResultSettings;
    this.ivResultShare = ivResultShare;
    this.ivResultStar1 = ivResultStar1;
    this.ivResultStar2 = ivResultStar2;
    this.mainContentContainer = mainContentContainer;
    this.resultBannerGallery = resultBannerGallery;
    this.resultBottomContainer = resultBottomContainer;
    this.resultContainer = resultContainer;
    this.resultIvSingleImage = resultIvSingleImage;
    this.resultNavigationBar = resultNavigationBar;
    this.resultVideoContainer = resultVideoContainer;
    this.resultVideoView = resultVideoView;
    this.tabLayout = tabLayout;
    this.title = title;
    this.tvMyWorker = tvMyWorker;
    this.tvResultTitle = tvResultTitle;
    this.tvSettings = tvSettings;
    this.tvStartCreate = tvStartCreate;
    this.viewPager = viewPager;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers can use
   * constraint-specific API on the root without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching; the root then gets no layout params
   * from a parent and must be placed by the caller, typically via setContentView(getRoot()).
   */
  @NonNull
  public static ActivityVestEightWeibaoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it directly.
   */
  @NonNull
  public static ActivityVestEightWeibaoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build layout params from the
    // parent while still returning the inflated root itself; attaching here would make inflate
    // return the parent instead, which bind cannot use.
    View root = inflater.inflate(R.layout.activity_vest_eight_weibao, parent, false);
    if (attachToParent) {
      // Attaching happens after inflation and before binding, so the view is already in the
      // parent's hierarchy when the lookups run.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the required ids, such as one inflated elsewhere; it checks
   * presence and type, but not position in the layout.
   */
  @NonNull
  public static ActivityVestEightWeibaoBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    // The labeled block ends either in the return near its end, when all 28 lookups succeed, or in
    // a break, so the code after it runs only for a missing view.
    missingId: {
      // Lookups run in this order, which decides which id is reported when several are absent;
      // with both btnLayout and viewPager missing, the message names btnLayout.
      id = R.id.btnLayout;
      // findChildViewById searches the descendants of rootView and not rootView itself, so a
      // required id placed on the root would count as missing.
      LinearLayout btnLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnLayout == null) {
        break missingId;
      }

      id = R.id.btnMyMine;
      LinearLayout btnMyMine = ViewBindings.findChildViewById(rootView, id);
      if (btnMyMine == null) {
        break missingId;
      }

      id = R.id.btnRecreate;
      TextView btnRecreate = ViewBindings.findChildViewById(rootView, id);
      if (btnRecreate == null) {
        break missingId;
      }

      id = R.id.btnResultSave;
      TextView btnResultSave = ViewBindings.findChildViewById(rootView, id);
      if (btnResultSave == null) {
        break missingId;
      }

      id = R.id.creatingMask;
      FrameLayout creatingMask = ViewBindings.findChildViewById(rootView, id);
      if (creatingMask == null) {
        break missingId;
      }

      id = R.id.imgAdd;
      ImageView imgAdd = ViewBindings.findChildViewById(rootView, id);
      if (imgAdd == null) {
        break missingId;
      }

      id = R.id.ivCameraLeft;
      ImageView ivCameraLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivCameraLeft == null) {
        break missingId;
      }

      id = R.id.ivCreatingIcon;
      ImageView ivCreatingIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCreatingIcon == null) {
        break missingId;
      }

      id = R.id.ivGalleryRight;
      ImageView ivGalleryRight = ViewBindings.findChildViewById(rootView, id);
      if (ivGalleryRight == null) {
        break missingId;
      }

      id = R.id.ivResultSettings;
      ImageView ivResultSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivResultSettings == null) {
        break missingId;
      }

      id = R.id.ivResultShare;
      ImageView ivResultShare = ViewBindings.findChildViewById(rootView, id);
      if (ivResultShare == null) {
        break missingId;
      }

      id = R.id.ivResultStar1;
      ImageView ivResultStar1 = ViewBindings.findChildViewById(rootView, id);
      if (ivResultStar1 == null) {
        break missingId;
      }

      id = R.id.ivResultStar2;
      ImageView ivResultStar2 = ViewBindings.findChildViewById(rootView, id);
      if (ivResultStar2 == null) {
        break missingId;
      }

      id = R.id.mainContentContainer;
      ConstraintLayout mainContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContentContainer == null) {
        break missingId;
      }

      id = R.id.resultBannerGallery;
      // If the view with this id is of an unrelated class, the implicit cast on assignment throws
      // ClassCastException here rather than the missing-view exception.
      Banner resultBannerGallery = ViewBindings.findChildViewById(rootView, id);
      if (resultBannerGallery == null) {
        break missingId;
      }

      id = R.id.resultBottomContainer;
      LinearLayout resultBottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultBottomContainer == null) {
        break missingId;
      }

      id = R.id.resultContainer;
      ConstraintLayout resultContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultContainer == null) {
        break missingId;
      }

      id = R.id.resultIvSingleImage;
      ImageView resultIvSingleImage = ViewBindings.findChildViewById(rootView, id);
      if (resultIvSingleImage == null) {
        break missingId;
      }

      id = R.id.resultNavigationBar;
      LinearLayout resultNavigationBar = ViewBindings.findChildViewById(rootView, id);
      if (resultNavigationBar == null) {
        break missingId;
      }

      id = R.id.resultVideoContainer;
      FrameLayout resultVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultVideoContainer == null) {
        break missingId;
      }

      id = R.id.resultVideoView;
      VideoView resultVideoView = ViewBindings.findChildViewById(rootView, id);
      if (resultVideoView == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.title;
      ImageView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tvMyWorker;
      TextView tvMyWorker = ViewBindings.findChildViewById(rootView, id);
      if (tvMyWorker == null) {
        break missingId;
      }

      id = R.id.tvResultTitle;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      id = R.id.tvSettings;
      TextView tvSettings = ViewBindings.findChildViewById(rootView, id);
      if (tvSettings == null) {
        break missingId;
      }

      id = R.id.tvStartCreate;
      TextView tvStartCreate = ViewBindings.findChildViewById(rootView, id);
      if (tvStartCreate == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Casting rootView makes a root that is not a ConstraintLayout fail with ClassCastException,
      // even after every child lookup has passed.
      return new ActivityVestEightWeibaoBinding((ConstraintLayout) rootView, btnLayout, btnMyMine,
          btnRecreate, btnResultSave, creatingMask, imgAdd, ivCameraLeft, ivCreatingIcon,
          ivGalleryRight, ivResultSettings, ivResultShare, ivResultStar1, ivResultStar2,
          mainContentContainer, resultBannerGallery, resultBottomContainer, resultContainer,
          resultIvSingleImage, resultNavigationBar, resultVideoContainer, resultVideoView, tabLayout,
          title, tvMyWorker, tvResultTitle, tvSettings, tvStartCreate, viewPager);
    }
    // Here id still holds the identifier whose lookup failed; getResourceName turns it into the
    // full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, so callers catching another exception
    // type will not intercept it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
