/*
 * Binds the watermark_weight_loss_37 layout, a ConstraintLayout root holding the ImageView imgBg
 * and the TextView tvDays. The inflate overloads inflate the layout, optionally attach it, and
 * pass the root to bind. bind looks up both children in order and either builds the binding or
 * throws, naming the first child not found.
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
 * 模板 37 - 减重记录
 */
public final class WatermarkWeightLoss37Binding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imgBg;

    @NonNull
    public final TextView tvDays;

    private WatermarkWeightLoss37Binding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView imgBg, @NonNull TextView tvDays) {
        this.rootView = rootView;
        this.imgBg = imgBg;
        this.tvDays = tvDays;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WatermarkWeightLoss37Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatermarkWeightLoss37Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated without attaching, so the single-argument overload, which passes a
        // null parent, and the attaching case share one path; addView then attaches the root when
        // asked.
        View root = inflater.inflate(R.layout.watermark_weight_loss_37, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WatermarkWeightLoss37Binding bind(@NonNull View rootView) {
        // Each lookup records its id, so a missing view can be reported by name.
        int id;
        // A break out of this block skips the constructor call and lands on the error path, with
        // id still holding the lookup that failed. For example, if imgBg is found but tvDays is
        // not, the message names tvDays.
        missingId: {
            id = R.id.imgBg;
            ImageView imgBg = ViewBindings.findChildViewById(rootView, id);
            if (imgBg == null) {
                break missingId;
            }

            id = R.id.tvDays;
            TextView tvDays = ViewBindings.findChildViewById(rootView, id);
            if (tvDays == null) {
                break missingId;
            }

            return new WatermarkWeightLoss37Binding((ConstraintLayout) rootView, imgBg, tvDays);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
