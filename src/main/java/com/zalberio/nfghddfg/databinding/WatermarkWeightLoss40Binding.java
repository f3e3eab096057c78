/*
 * Binds the watermark_weight_loss_40 layout, whose ConstraintLayout root contains the ImageView
 * imgBg and the TextViews tvDate, tvDays and tvStatus. The two inflate overloads build the view
 * tree and pass it to bind. bind checks each required child and returns a binding whose getRoot
 * gives back the same root view.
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
 * 模板 40 - 减重记录
 */
public final class WatermarkWeightLoss40Binding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, so callers see the root as a
     * ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imgBg;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvDays;

    @NonNull
    public final TextView tvStatus;

    private WatermarkWeightLoss40Binding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView imgBg, @NonNull TextView tvDate, @NonNull TextView tvDays,
            @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.imgBg = imgBg;
        this.tvDate = tvDate;
        this.tvDays = tvDays;
        this.tvStatus = tvStatus;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WatermarkWeightLoss40Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatermarkWeightLoss40Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.watermark_weight_loss_40, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be the ConstraintLayout root of this layout. The cast in the return throws
     * ClassCastException for any other type, and a root missing any of the four ids ends in the
     * NullPointerException below.
     */
    @NonNull
    public static WatermarkWeightLoss40Binding bind(@NonNull View rootView) {
        // Each lookup records its id, so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.imgBg;
            ImageView imgBg = ViewBindings.findChildViewById(rootView, id);
            if (imgBg == null) {
                break missingId;
            }

            id = R.id.tvDate;
            TextView tvDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDate == null) {
                break missingId;
            }

            id = R.id.tvDays;
            TextView tvDays = ViewBindings.findChildViewById(rootView, id);
            if (tvDays == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            return new WatermarkWeightLoss40Binding((ConstraintLayout) rootView, imgBg, tvDate,
                    tvDays, tvStatus);
        }
        // Only reached through a break, so id is always the id of the first child not found.
        // getResourceName turns it into a full resource name (package, type and entry), so the
        // message can be read without looking up the integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
