/*
 * Binds the watermark_work_patrol_15 layout, a ConstraintLayout root with four plain Views
 * (bodyBg, divider1, divider2, headerBg), the ImageView ivShield, and nine TextViews. The
 * TextViews cover title, date, check time, location, patrol content and remarks, plus their label
 * views. Either inflate overload builds the tree and passes it to bind, which resolves all
 * fourteen children in a fixed order. bind calls the private constructor only when every lookup
 * succeeds; the first missing id ends the attempt with a NullPointerException naming it.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

/**
 * 模板 15 - 巡检记录
 */
public final class WatermarkWorkPatrol15Binding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * The four View fields bodyBg, divider1, divider2 and headerBg are typed only as View, so any
     * view class under those ids passes bind; their roles come from the layout, not from this
     * class.
     */
    @NonNull
    public final View bodyBg;

    @NonNull
    public final View divider1;

    @NonNull
    public final View divider2;

    @NonNull
    public final View headerBg;

    @NonNull
    public final ImageView ivShield;

    @NonNull
    public final TextView tvCheckTime;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvLocation;

    @NonNull
    public final TextView tvLocationLabel;

    @NonNull
    public final TextView tvPatrolContent;

    @NonNull
    public final TextView tvPatrolContentLabel;

    @NonNull
    public final TextView tvRemarks;

    @NonNull
    public final TextView tvRemarksLabel;

    @NonNull
    public final TextView tvTitle;

    /**
     * Private and reached only from bind. The argument order matches the field order and must stay
     * in step with the call in bind, because most parameters share the TextView type and a swapped
     * pair would still compile.
     */
    private WatermarkWorkPatrol15Binding(@NonNull ConstraintLayout rootView,
            @NonNull View bodyBg, @NonNull View divider1, @NonNull View divider2,
            @NonNull View headerBg, @NonNull ImageView ivShield, @NonNull TextView tvCheckTime,
            @NonNull TextView tvDate, @NonNull TextView tvLocation,
            @NonNull TextView tvLocationLabel, @NonNull TextView tvPatrolContent,
            @NonNull TextView tvPatrolContentLabel, @NonNull TextView tvRemarks,
            @NonNull TextView tvRemarksLabel, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.bodyBg = bodyBg;
        this.divider1 = divider1;
        this.divider2 = divider2;
        this.headerBg = headerBg;
        this.ivShield = ivShield;
        this.tvCheckTime = tvCheckTime;
        this.tvDate = tvDate;
        this.tvLocation = tvLocation;
        this.tvLocationLabel = tvLocationLabel;
        this.tvPatrolContent = tvPatrolContent;
        this.tvPatrolContentLabel = tvPatrolContentLabel;
        this.tvRemarks = tvRemarks;
        this.tvRemarksLabel = tvRemarksLabel;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WatermarkWorkPatrol15Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatermarkWorkPatrol15Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params for the root without attaching it. With attachToParent
        // true the root is added by addView, so a null parent is not allowed in that case.
        View root = inflater.inflate(R.layout.watermark_work_patrol_15, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WatermarkWorkPatrol15Binding bind(@NonNull View rootView) {
        // Each lookup records its id, so a missing view can be reported by name.
        int id;
        // Fourteen lookups run in field order, each setting id first. If the first thirteen are
        // found and tvTitle is absent, id ends as R.id.tvTitle and the break skips the
        // constructor, so the exception reports tvTitle. An earlier miss, such as divider2, stops
        // the sequence there and leaves the later ids unchecked.
        missingId: {
            id = R.id.bodyBg;
            View bodyBg = ViewBindings.findChildViewById(rootView, id);
            if (bodyBg == null) {
                break missingId;
            }

            id = R.id.divider1;
            View divider1 = ViewBindings.findChildViewById(rootView, id);
            if (divider1 == null) {
                break missingId;
            }

            id = R.id.divider2;
            View divider2 = ViewBindings.findChildViewById(rootView, id);
            if (divider2 == null) {
                break missingId;
            }

            id = R.id.headerBg;
            View headerBg = ViewBindings.findChildViewById(rootView, id);
            if (headerBg == null) {
                break missingId;
            }

            id = R.id.ivShield;
            ImageView ivShield = ViewBindings.findChildViewById(rootView, id);
            if (ivShield == null) {
                break missingId;
            }

            id = R.id.tvCheckTime;
            TextView tvCheckTime = ViewBindings.findChildViewById(rootView, id);
            if (tvCheckTime == null) {
                break missingId;
            }

            id = R.id.tvDate;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tvLocation;
            TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
            if (tvLocation == null) {
                break missingId;
            }

            id = R.id.tvLocationLabel;
            TextView tvLocationLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvLocationLabel == null) {
                break missingId;
            }

            id = R.id.tvPatrolContent;
            TextView tvPatrolContent = ViewBindings.findChildViewById(rootView, id);
            if (tvPatrolContent == null) {
                break missingId;
            }

            id = R.id.tvPatrolContentLabel;
            TextView tvPatrolContentLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvPatrolContentLabel == null) {
                break missingId;
            }

            id = R.id.tvRemarks;
            TextView tvRemarks = ViewBindings.findChildViewById(rootView, id);
            if (tvRemarks == null) {
                break missingId;
            }

            id = R.id.tvRemarksLabel;
            TextView tvRemarksLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvRemarksLabel == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The cast requires the root to be a ConstraintLayout; any other root type fails here
            // with ClassCastException, after all children have been found.
            return new WatermarkWorkPatrol15Binding((ConstraintLayout) rootView, bodyBg, divider1,
                    divider2, headerBg, ivShield, tvCheckTime, tvDate, tvLocation, tvLocationLabel,
                    tvPatrolContent, tvPatrolContentLabel, tvRemarks, tvRemarksLabel, tvTitle);
        }
        // Only reachable through a break, so id always names the view that was not found. The
        // resulting message is the fixed prefix followed by the full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
