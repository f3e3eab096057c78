/*
 * Binds the views of the fragment_watermark_camera layout to typed final fields, so callers can
 * reach each child without their own findViewById calls. Callers get an instance only through the
 * static inflate or bind methods, because the constructor is private. inflate turns the layout
 * resource into a view tree and hands its root to bind. bind looks up every required child id
 * under that root. It then either builds the binding from the results or throws, naming the first
 * id it could not find. Once built, an instance only holds references to views and never changes
 * them.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

/**
 * Immutable holder of view references. getRoot, from the ViewBinding interface, exposes the layout
 * root, and every other child is a public final field set once in the constructor. Instances share
 * no state, so binding the same inflated tree twice gives two objects that point at the same
 * views.
 */
public final class FragmentWatermarkCameraBinding implements ViewBinding {
    /**
     * Root of the bound tree, returned by getRoot. Its FrameLayout type comes from the cast in
     * bind, so the layout root must be a FrameLayout or binding fails with a ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each field from here on is non-null once an instance exists. bind returns only after every
     * lookup has produced a view, so code holding a binding can use the fields without null
     * checks.
     */
    @NonNull
    public final LinearLayout beautyPanel;

    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final LinearLayout btnAlbum;

    /**
     * Field types are fixed by the assignments in bind. If a view with this id exists but is not
     * an ImageButton, that assignment fails with a ClassCastException instead of yielding null.
     * Changing a view's class in the layout therefore means changing the field type, the
     * constructor parameter and the local in bind together.
     */
    @NonNull
    public final ImageButton btnCapture;

    @NonNull
    public final ImageButton btnCaptureBeauty;

    @NonNull
    public final ImageButton btnCaptureFilter;

    @NonNull
    public final ImageButton btnCaptureShape;

    @NonNull
    public final ImageView btnCollapse;

    @NonNull
    public final ImageView btnCollapseBeauty;

    @NonNull
    public final ImageView btnCollapseShape;

    @NonNull
    public final ImageView btnCollapseWatermark;

    @NonNull
    public final LinearLayout btnFilterBottom;

    /**
     * btnFlash, btnFlip and btnSettings are ImageButton, while btnAlbum, btnLocation and
     * btnWatermark are LinearLayout and btnTimer is a FrameLayout. A name starting with btn does
     * not imply a button type, so check the declared type before calling type-specific methods.
     */
    @NonNull
    public final ImageButton btnFlash;

    @NonNull
    public final ImageButton btnFlip;

    @NonNull
    public final LinearLayout btnLocation;

    @NonNull
    public final ImageButton btnSettings;

    @NonNull
    public final FrameLayout btnTimer;

    @NonNull
    public final LinearLayout btnWatermark;

    /**
     * The zoom fields are plain TextView instances. Any click handling on them goes through the
     * general View listener methods.
     */
    @NonNull
    public final TextView btnZoom10x;

    @NonNull
    public final TextView btnZoom1x;

    @NonNull
    public final TextView btnZoom2x;

    @NonNull
    public final LinearLayout filterPanel;

    /**
     * ImageView fields get no drawable from this class; whatever they show comes from the layout
     * or from code that uses the binding.
     */
    @NonNull
    public final ImageView ivPreviewOverlay;

    @NonNull
    public final ImageView ivTimer;

    @NonNull
    public final ImageView ivWatermarkImage;

    @NonNull
    public final LinearLayout llWatermarkText;

    /**
     * PreviewView from the CameraX view library. This binding only holds the reference and
     * attaches nothing to it.
     */
    @NonNull
    public final PreviewView previewView;

    /**
     * Both RecyclerView fields are bound without an adapter or layout manager. Whoever uses this
     * binding must supply those before these lists show anything.
     */
    @NonNull
    public final RecyclerView rvFilters;

    @NonNull
    public final RecyclerView rvWatermarks;

    /**
     * The SeekBar fields get no listener or range here. Their range and progress come only from
     * the layout or from the code using the binding.
     */
    @NonNull
    public final SeekBar seekBarBeauty;

    @NonNull
    public final SeekBar seekBarShape;

    @NonNull
    public final LinearLayout shapePanel;

    /**
     * The tab and underline fields follow a parallel naming scheme, each tab name having an
     * underline with the same suffix. This class does not link them, so keeping any pairing in
     * step is up to the caller.
     */
    @NonNull
    public final TextView tabBeauty;

    @NonNull
    public final TextView tabBeautyBeauty;

    @NonNull
    public final TextView tabBeautyShape;

    @NonNull
    public final TextView tabFilter;

    @NonNull
    public final TextView tabFilterBeauty;

    @NonNull
    public final TextView tabFilterShape;

    @NonNull
    public final TextView tabShape;

    @NonNull
    public final TextView tabShapeBeauty;

    @NonNull
    public final TextView tabShapeShape;

    /**
     * The four watermark tabs are separate TextViews with separate ids. Adding another means a new
     * field, a new constructor parameter and assignment, a new lookup in bind and a new argument
     * in the constructor call, all in matching positions.
     */
    @NonNull
    public final TextView tabWatermarkGeneral;

    @NonNull
    public final TextView tabWatermarkLife;

    @NonNull
    public final TextView tabWatermarkRecent;

    @NonNull
    public final TextView tabWatermarkWork;

    /**
     * tvBeautyLevel and tvShapeLevel are plain TextViews. Nothing here ties their text to
     * seekBarBeauty or seekBarShape.
     */
    @NonNull
    public final TextView tvBeautyLevel;

    @NonNull
    public final TextView tvCountdown;

    @NonNull
    public final TextView tvShapeLevel;

    @NonNull
    public final TextView tvTimerSeconds;

    @NonNull
    public final TextView tvWatermarkAddress;

    @NonNull
    public final TextView tvWatermarkDate;

    @NonNull
    public final TextView tvWatermarkTime;

    /**
     * The underline fields are typed as plain View, and bind assigns them as View, so any View
     * subclass with these ids in the layout is accepted.
     */
    @NonNull
    public final View underlineBeauty;

    @NonNull
    public final View underlineBeautyBeauty;

    @NonNull
    public final View underlineBeautyShape;

    @NonNull
    public final View underlineFilter;

    @NonNull
    public final View underlineFilterBeauty;

    @NonNull
    public final View underlineFilterShape;

    @NonNull
    public final View underlineShape;

    @NonNull
    public final View underlineShapeBeauty;

    @NonNull
    public final View underlineShapeShape;

    @NonNull
    public final View underlineWatermarkGeneral;

    @NonNull
    public final View underlineWatermarkLife;

    @NonNull
    public final View underlineWatermarkRecent;

    @NonNull
    public final View underlineWatermarkWork;

    /**
     * watermarkContainer and watermarkPanel close the list. They are also the last two lookups in
     * bind, following the alphabetical order used in the fields, the constructor and bind.
     */
    @NonNull
    public final FrameLayout watermarkContainer;

    @NonNull
    public final LinearLayout watermarkPanel;

    /**
     * Private so that only bind can create instances, which guarantees each argument is a view
     * that was found. The parameters are positional and many share a type. Swapping two adjacent
     * TextView or View arguments at the call in bind would still compile but would bind the wrong
     * views to fields.
     */
    private FragmentWatermarkCameraBinding(@NonNull FrameLayout rootView,
        @NonNull LinearLayout beautyPanel, @NonNull LinearLayout bottomBar,
        @NonNull LinearLayout btnAlbum, @NonNull ImageButton btnCapture,
        @NonNull ImageButton btnCaptureBeauty, @NonNull ImageButton btnCaptureFilter,
        @NonNull ImageButton btnCaptureShape, @NonNull ImageView btnCollapse,
        @NonNull ImageView btnCollapseBeauty, @NonNull ImageView btnCollapseShape,
        @NonNull ImageView btnCollapseWatermark, @NonNull LinearLayout btnFilterBottom,
        @NonNull ImageButton btnFlash, @NonNull ImageButton btnFlip,
        @NonNull LinearLayout btnLocation, @NonNull ImageButton btnSettings,
        @NonNull FrameLayout btnTimer, @NonNull LinearLayout btnWatermark,
        @NonNull TextView btnZoom10x, @NonNull TextView btnZoom1x, @NonNull TextView btnZoom2x,
        @NonNull LinearLayout filterPanel, @NonNull ImageView ivPreviewOverlay,
        @NonNull ImageView ivTimer, @NonNull ImageView ivWatermarkImage,
        @NonNull LinearLayout llWatermarkText, @NonNull PreviewView previewView,
        @NonNull RecyclerView rvFilters, @NonNull RecyclerView rvWatermarks,
        @NonNull SeekBar seekBarBeauty, @NonNull SeekBar seekBarShape,
        @NonNull LinearLayout shapePanel, @NonNull TextView tabBeauty,
        @NonNull TextView tabBeautyBeauty, @NonNull TextView tabBeautyShape,
        @NonNull TextView tabFilter, @NonNull TextView tabFilterBeauty,
        @NonNull TextView tabFilterShape, @NonNull TextView tabShape,
        @NonNull TextView tabShapeBeauty, @NonNull TextView tabShapeShape,
        @NonNull TextView tabWatermarkGeneral, @NonNull TextView tabWatermarkLife,
        @NonNull TextView tabWatermarkRecent, @NonNull TextView tabWatermarkWork,
        @NonNull TextView tvBeautyLevel, @NonNull TextView tvCountdown,
        @NonNull TextView tvShapeLevel, @NonNull TextView tvTimerSeconds,
        @NonNull TextView tvWatermarkAddress, @NonNull TextView tvWatermarkDate,
        @NonNull TextView tvWatermarkTime, @NonNull View underlineBeauty,
        @NonNull View underlineBeautyBeauty, @NonNull View underlineBeautyShape,
        @NonNull View underlineFilter, @NonNull View underlineFilterBeauty,
        @NonNull View underlineFilterShape, @NonNull View underlineShape,
        @NonNull View underlineShapeBeauty, @NonNull View underlineShapeShape,
        @NonNull View underlineWatermarkGeneral, @NonNull View underlineWatermarkLife,
        @NonNull View underlineWatermarkRecent, @NonNull View underlineWatermarkWork,
        @NonNull FrameLayout watermarkContainer, @NonNull LinearLayout watermarkPanel) {
        // Plain reference copies in parameter order; no view is created, copied or modified here.
        this.rootView = rootView;
        this.beautyPanel = beautyPanel;
        this.bottomBar = bottomBar;
        this.btnAlbum = btnAlbum;
        this.btnCapture = btnCapture;
        this.btnCaptureBeauty = btnCaptureBeauty;
        this.btnCaptureFilter = btnCaptureFilter;
        this.btnCaptureShape = btnCaptureShape;
        this.btnCollapse = btnCollapse;
        this.btnCollapseBeauty = btnCollapseBeauty;
        this.btnCollapseShape = btnCollapseShape;
        this.btnCollapseWatermark = btnCollapseWatermark;
        this.btnFilterBottom = btnFilterBottom;
        this.btnFlash = btnFlash;
        this.btnFlip = btnFlip;
        this.btnLocation = btnLocation;
        this.btnSettings = btnSettings;
        this.btnTimer = btnTimer;
        this.btnWatermark = btnWatermark;
        this.btnZoom10x = btnZoom10x;
        this.btnZoom1x = btnZoom1x;
        this.btnZoom2x = btnZoom2x;
        this.filterPanel = filterPanel;
        this.ivPreviewOverlay = ivPreviewOverlay;
        this.ivTimer = ivTimer;
        this.ivWatermarkImage = ivWatermarkImage;
        this.llWatermarkText = llWatermarkText;
        this.previewView = previewView;
        this.rvFilters = rvFilters;
        this.rvWatermarks = rvWatermarks;
        this.seekBarBeauty = seekBarBeauty;
        this.seekBarShape = seekBarShape;
        this.shapePanel = shapePanel;
        this.tabBeauty = tabBeauty;
        this.tabBeautyBeauty = tabBeautyBeauty;
        this.tabBeautyShape = tabBeautyShape;
        this.tabFilter = tabFilter;
        this.tabFilterBeauty = tabFilterBeauty;
        this.tabFilterShape = tabFilterShape;
        this.tabShape = tabShape;
        this.tabShapeBeauty = tabShapeBeauty;
        this.tabShapeShape = tabShapeShape;
        this.tabWatermarkGeneral = tabWatermarkGeneral;
        this.tabWatermarkLife = tabWatermarkLife;
        this.tabWatermarkRecent = tabWatermarkRecent;
        this.tabWatermarkWork = tabWatermarkWork;
        this.tvBeautyLevel = tvBeautyLevel;
        this.tvCountdown = tvCountdown;
        this.tvShapeLevel = tvShapeLevel;
        this.tvTimerSeconds = tvTimerSeconds;
        this.tvWatermarkAddress = tvWatermarkAddress;
        this.tvWatermarkDate = tvWatermarkDate;
        this.tvWatermarkTime = tvWatermarkTime;
        this.underlineBeauty = underlineBeauty;
        this.underlineBeautyBeauty = underlineBeautyBeauty;
        this.underlineBeautyShape = underlineBeautyShape;
        this.underlineFilter = underlineFilter;
        this.underlineFilterBeauty = underlineFilterBeauty;
        this.underlineFilterShape = underlineFilterShape;
        this.underlineShape = underlineShape;
        this.underlineShapeBeauty = underlineShapeBeauty;
        this.underlineShapeShape = underlineShapeShape;
        this.underlineWatermarkGeneral = underlineWatermarkGeneral;
        this.underlineWatermarkLife = underlineWatermarkLife;
        this.underlineWatermarkRecent = underlineWatermarkRecent;
        this.underlineWatermarkWork = underlineWatermarkWork;
        this.watermarkContainer = watermarkContainer;
        // There are no setters, so pointing the fields at a different tree requires a new instance
        // from bind.
        this.watermarkPanel = watermarkPanel;
    }

    /**
     * Returns the same root view bind received, narrowed to FrameLayout by the cast done there.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout params from a container and is not
     * attached anywhere. The caller must add getRoot to a hierarchy itself.
     */
    @NonNull
    public static FragmentWatermarkCameraBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes attachToParent as false, so the null parent never reaches addView.
        return inflate(inflater, null, false);
    }

    /**
     * Uses parent for layout params but always inflates with attachToRoot false, then attaches
     * manually only when attachToParent is true. When attachToParent is true, parent must be
     * non-null, because addView is called on it.
     */
    @NonNull
    public static FragmentWatermarkCameraBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // With false here, LayoutInflater returns the layout's own root rather than parent. bind
        // needs that, because it casts this view to FrameLayout and searches beneath it.
        View root = inflater.inflate(R.layout.fragment_watermark_camera, parent, false);
        // Attaching after inflation gives the same hierarchy as inflating with attachToRoot true,
        // while root keeps pointing at the layout's top view.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach. If a required view is missing, the exception comes after the
        // root has already been added to parent, and the root stays there.
        return bind(root);
    }

    /**
     * Accepts any view whose tree came from this layout, including one inflated elsewhere. Each
     * lookup uses ViewBindings.findChildViewById, and a null result sends control to the throw at
     * the end.
     */
    @NonNull
    public static FragmentWatermarkCameraBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing one aborts the bind.
        int id;
        // Labeled block: every failed lookup breaks out of it and skips the return, so control
        // reaches the error path with id still holding the failed id. The label and the String
        // declared after the block are both named missingId, but labels and variables live in
        // separate Java namespaces, so they do not clash.
        missingId: {
            // id is set before each lookup, not after, so on a break it names exactly the view
            // that was not found. Example: if beautyPanel exists but bottomBar does not, id is
            // R.id.bottomBar when the break runs.
            id = R.id.beautyPanel;
            LinearLayout beautyPanel = ViewBindings.findChildViewById(rootView, id);
            if (beautyPanel == null) {
                break missingId;
            }

            id = R.id.bottomBar;
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.btnAlbum;
            LinearLayout btnAlbum = ViewBindings.findChildViewById(rootView, id);
            if (btnAlbum == null) {
                break missingId;
            }

            // The first null stops the search. If both btnCapture and btnFlash are missing, only
            // btnCapture is reported; once it is added, the next bind reports btnFlash.
            id = R.id.btnCapture;
            ImageButton btnCapture = ViewBindings.findChildViewById(rootView, id);
            if (btnCapture == null) {
                break missingId;
            }

            id = R.id.btnCaptureBeauty;
            ImageButton btnCaptureBeauty = ViewBindings.findChildViewById(rootView, id);
            if (btnCaptureBeauty == null) {
                break missingId;
            }

            id = R.id.btnCaptureFilter;
            ImageButton btnCaptureFilter = ViewBindings.findChildViewById(rootView, id);
            if (btnCaptureFilter == null) {
                break missingId;
            }

            id = R.id.btnCaptureShape;
            ImageButton btnCaptureShape = ViewBindings.findChildViewById(rootView, id);
            if (btnCaptureShape == null) {
                break missingId;
            }

            id = R.id.btnCollapse;
            ImageView btnCollapse = ViewBindings.findChildViewById(rootView, id);
            if (btnCollapse == null) {
                break missingId;
            }

            id = R.id.btnCollapseBeauty;
            ImageView btnCollapseBeauty = ViewBindings.findChildViewById(rootView, id);
            if (btnCollapseBeauty == null) {
                break missingId;
            }

            id = R.id.btnCollapseShape;
            ImageView btnCollapseShape = ViewBindings.findChildViewById(rootView, id);
            if (btnCollapseShape == null) {
                break missingId;
            }

            id = R.id.btnCollapseWatermark;
            ImageView btnCollapseWatermark = ViewBindings.findChildViewById(rootView, id);
            if (btnCollapseWatermark == null) {
                break missingId;
            }

            id = R.id.btnFilterBottom;
            LinearLayout btnFilterBottom = ViewBindings.findChildViewById(rootView, id);
            if (btnFilterBottom == null) {
                break missingId;
            }

            id = R.id.btnFlash;
            ImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
            if (btnFlash == null) {
                break missingId;
            }

            id = R.id.btnFlip;
            ImageButton btnFlip = ViewBindings.findChildViewById(rootView, id);
            if (btnFlip == null) {
                break missingId;
            }

            id = R.id.btnLocation;
            LinearLayout btnLocation = ViewBindings.findChildViewById(rootView, id);
            if (btnLocation == null) {
                break missingId;
            }

            id = R.id.btnSettings;
            ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btnTimer;
            FrameLayout btnTimer = ViewBindings.findChildViewById(rootView, id);
            if (btnTimer == null) {
                break missingId;
            }

            id = R.id.btnWatermark;
            LinearLayout btnWatermark = ViewBindings.findChildViewById(rootView, id);
            if (btnWatermark == null) {
                break missingId;
            }

            id = R.id.btnZoom10x;
            TextView btnZoom10x = ViewBindings.findChildViewById(rootView, id);
            if (btnZoom10x == null) {
                break missingId;
            }

            id = R.id.btnZoom1x;
            TextView btnZoom1x = ViewBindings.findChildViewById(rootView, id);
            if (btnZoom1x == null) {
                break missingId;
            }

            id = R.id.btnZoom2x;
            TextView btnZoom2x = ViewBindings.findChildViewById(rootView, id);
            if (btnZoom2x == null) {
                break missingId;
            }

            id = R.id.filterPanel;
            LinearLayout filterPanel = ViewBindings.findChildViewById(rootView, id);
            if (filterPanel == null) {
                break missingId;
            }

            id = R.id.ivPreviewOverlay;
            ImageView ivPreviewOverlay = ViewBindings.findChildViewById(rootView, id);
            if (ivPreviewOverlay == null) {
                break missingId;
            }

            id = R.id.ivTimer;
            ImageView ivTimer = ViewBindings.findChildViewById(rootView, id);
            if (ivTimer == null) {
                break missingId;
            }

            id = R.id.ivWatermarkImage;
            ImageView ivWatermarkImage = ViewBindings.findChildViewById(rootView, id);
            if (ivWatermarkImage == null) {
                break missingId;
            }

            id = R.id.llWatermarkText;
            LinearLayout llWatermarkText = ViewBindings.findChildViewById(rootView, id);
            if (llWatermarkText == null) {
                break missingId;
            }

            // The preview is required like every other child. A layout without previewView cannot
            // be bound at all, since this class has no optional fields.
            id = R.id.previewView;
            PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
            if (previewView == null) {
                break missingId;
            }

            id = R.id.rvFilters;
            RecyclerView rvFilters = ViewBindings.findChildViewById(rootView, id);
            if (rvFilters == null) {
                break missingId;
            }

            id = R.id.rvWatermarks;
            RecyclerView rvWatermarks = ViewBindings.findChildViewById(rootView, id);
            if (rvWatermarks == null) {
                break missingId;
            }

            id = R.id.seekBarBeauty;
            SeekBar seekBarBeauty = ViewBindings.findChildViewById(rootView, id);
            if (seekBarBeauty == null) {
                break missingId;
            }

            id = R.id.seekBarShape;
            SeekBar seekBarShape = ViewBindings.findChildViewById(rootView, id);
            if (seekBarShape == null) {
                break missingId;
            }

            id = R.id.shapePanel;
            LinearLayout shapePanel = ViewBindings.findChildViewById(rootView, id);
            if (shapePanel == null) {
                break missingId;
            }

            id = R.id.tabBeauty;
            TextView tabBeauty = ViewBindings.findChildViewById(rootView, id);
            if (tabBeauty == null) {
                break missingId;
            }

            id = R.id.tabBeautyBeauty;
            TextView tabBeautyBeauty = ViewBindings.findChildViewById(rootView, id);
            if (tabBeautyBeauty == null) {
                break missingId;
            }

            id = R.id.tabBeautyShape;
            TextView tabBeautyShape = ViewBindings.findChildViewById(rootView, id);
            if (tabBeautyShape == null) {
                break missingId;
            }

            id = R.id.tabFilter;
            TextView tabFilter = ViewBindings.findChildViewById(rootView, id);
            if (tabFilter == null) {
                break missingId;
            }

            id = R.id.tabFilterBeauty;
            TextView tabFilterBeauty = ViewBindings.findChildViewById(rootView, id);
            if (tabFilterBeauty == null) {
                break missingId;
            }

            id = R.id.tabFilterShape;
            TextView tabFilterShape = ViewBindings.findChildViewById(rootView, id);
            if (tabFilterShape == null) {
                break missingId;
            }

            id = R.id.tabShape;
            TextView tabShape = ViewBindings.findChildViewById(rootView, id);
            if (tabShape == null) {
                break missingId;
            }

            id = R.id.tabShapeBeauty;
            TextView tabShapeBeauty = ViewBindings.findChildViewById(rootView, id);
            if (tabShapeBeauty == null) {
                break missingId;
            }

            id = R.id.tabShapeShape;
            TextView tabShapeShape = ViewBindings.findChildViewById(rootView, id);
            if (tabShapeShape == null) {
                break missingId;
            }

            id = R.id.tabWatermarkGeneral;
            TextView tabWatermarkGeneral = ViewBindings.findChildViewById(rootView, id);
            if (tabWatermarkGeneral == null) {
                break missingId;
            }

            id = R.id.tabWatermarkLife;
            TextView tabWatermarkLife = ViewBindings.findChildViewById(rootView, id);
            if (tabWatermarkLife == null) {
                break missingId;
            }

            id = R.id.tabWatermarkRecent;
            TextView tabWatermarkRecent = ViewBindings.findChildViewById(rootView, id);
            if (tabWatermarkRecent == null) {
                break missingId;
            }

            id = R.id.tabWatermarkWork;
            TextView tabWatermarkWork = ViewBindings.findChildViewById(rootView, id);
            if (tabWatermarkWork == null) {
                break missingId;
            }

            id = R.id.tvBeautyLevel;
            TextView tvBeautyLevel = ViewBindings.findChildViewById(rootView, id);
            if (tvBeautyLevel == null) {
                break missingId;
            }

            id = R.id.tvCountdown;
            TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
            if (tvCountdown == null) {
                break missingId;
            }

            id = R.id.tvShapeLevel;
            TextView tvShapeLevel = ViewBindings.findChildViewById(rootView, id);
            if (tvShapeLevel == null) {
                break missingId;
            }

            id = R.id.tvTimerSeconds;
            TextView tvTimerSeconds = ViewBindings.findChildViewById(rootView, id);
            if (tvTimerSeconds == null) {
                break missingId;
            }

            id = R.id.tvWatermarkAddress;
            TextView tvWatermarkAddress = ViewBindings.findChildViewById(rootView, id);
            if (tvWatermarkAddress == null) {
                break missingId;
            }

            id = R.id.tvWatermarkDate;
            TextView tvWatermarkDate = ViewBindings.findChildViewById(rootView, id);
            if (tvWatermarkDate == null) {
                break missingId;
            }

            id = R.id.tvWatermarkTime;
            TextView tvWatermarkTime = ViewBindings.findChildViewById(rootView, id);
            if (tvWatermarkTime == null) {
                break missingId;
            }

            // From here the targets are typed as View, so these lookups accept any view class and
            // fail only when the id is absent.
            id = R.id.underlineBeauty;
            View underlineBeauty = ViewBindings.findChildViewById(rootView, id);
            if (underlineBeauty == null) {
                break missingId;
            }

            id = R.id.underlineBeautyBeauty;
            View underlineBeautyBeauty = ViewBindings.findChildViewById(rootView, id);
            if (underlineBeautyBeauty == null) {
                break missingId;
            }

            id = R.id.underlineBeautyShape;
            View underlineBeautyShape = ViewBindings.findChildViewById(rootView, id);
            if (underlineBeautyShape == null) {
                break missingId;
            }

            id = R.id.underlineFilter;
            View underlineFilter = ViewBindings.findChildViewById(rootView, id);
            if (underlineFilter == null) {
                break missingId;
            }

            id = R.id.underlineFilterBeauty;
            View underlineFilterBeauty = ViewBindings.findChildViewById(rootView, id);
            if (underlineFilterBeauty == null) {
                break missingId;
            }

            id = R.id.underlineFilterShape;
            View underlineFilterShape = ViewBindings.findChildViewById(rootView, id);
            if (underlineFilterShape == null) {
                break missingId;
            }

            id = R.id.underlineShape;
            View underlineShape = ViewBindings.findChildViewById(rootView, id);
            if (underlineShape == null) {
                break missingId;
            }

            id = R.id.underlineShapeBeauty;
            View underlineShapeBeauty = ViewBindings.findChildViewById(rootView, id);
            if (underlineShapeBeauty == null) {
                break missingId;
            }

            id = R.id.underlineShapeShape;
            View underlineShapeShape = ViewBindings.findChildViewById(rootView, id);
            if (underlineShapeShape == null) {
                break missingId;
            }

            id = R.id.underlineWatermarkGeneral;
            View underlineWatermarkGeneral = ViewBindings.findChildViewById(rootView, id);
            if (underlineWatermarkGeneral == null) {
                break missingId;
            }

            id = R.id.underlineWatermarkLife;
            View underlineWatermarkLife = ViewBindings.findChildViewById(rootView, id);
            if (underlineWatermarkLife == null) {
                break missingId;
            }

            id = R.id.underlineWatermarkRecent;
            View underlineWatermarkRecent = ViewBindings.findChildViewById(rootView, id);
            if (underlineWatermarkRecent == null) {
                break missingId;
            }

            id = R.id.underlineWatermarkWork;
            View underlineWatermarkWork = ViewBindings.findChildViewById(rootView, id);
            if (underlineWatermarkWork == null) {
                break missingId;
            }

            id = R.id.watermarkContainer;
            FrameLayout watermarkContainer = ViewBindings.findChildViewById(rootView, id);
            if (watermarkContainer == null) {
                break missingId;
            }

            // Last lookup. Passing its null check means every field has a view and the constructor
            // call can go ahead.
            id = R.id.watermarkPanel;
            LinearLayout watermarkPanel = ViewBindings.findChildViewById(rootView, id);
            if (watermarkPanel == null) {
                break missingId;
            }

            // The root cast happens only here, after all children were found. A layout whose root
            // is not a FrameLayout therefore fails with a ClassCastException rather than the
            // missing-view message. The arguments must stay in the constructor's parameter order.
            return new FragmentWatermarkCameraBinding((FrameLayout) rootView, beautyPanel,
                    bottomBar, btnAlbum, btnCapture, btnCaptureBeauty, btnCaptureFilter,
                    btnCaptureShape, btnCollapse, btnCollapseBeauty, btnCollapseShape,
                    btnCollapseWatermark, btnFilterBottom, btnFlash, btnFlip, btnLocation,
                    btnSettings, btnTimer, btnWatermark, btnZoom10x, btnZoom1x, btnZoom2x,
                    filterPanel, ivPreviewOverlay, ivTimer, ivWatermarkImage, llWatermarkText,
                    previewView, rvFilters, rvWatermarks, seekBarBeauty, seekBarShape, shapePanel,
                    tabBeauty, tabBeautyBeauty, tabBeautyShape, tabFilter, tabFilterBeauty,
                    tabFilterShape, tabShape, tabShapeBeauty, tabShapeShape, tabWatermarkGeneral,
                    tabWatermarkLife, tabWatermarkRecent, tabWatermarkWork, tvBeautyLevel,
                    tvCountdown, tvShapeLevel, tvTimerSeconds, tvWatermarkAddress, tvWatermarkDate,
                    tvWatermarkTime, underlineBeauty, underlineBeautyBeauty, underlineBeautyShape,
                    underlineFilter, underlineFilterBeauty, underlineFilterShape, underlineShape,
                    underlineShapeBeauty, underlineShapeShape, underlineWatermarkGeneral,
                    underlineWatermarkLife, underlineWatermarkRecent, underlineWatermarkWork,
                    watermarkContainer, watermarkPanel);
        }
        // Reached only through a break. getResourceName turns the integer id back into its full
        // resource name, of the form package:id/entry, so a missing bottomBar gives a name ending
        // in id/bottomBar. It throws Resources.NotFoundException if the id has no name in these
        // resources.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means neither inflate method nor bind ever returns
        // null. The message is the fixed prefix followed by the name from the previous line, for
        // example ending in id/bottomBar.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
