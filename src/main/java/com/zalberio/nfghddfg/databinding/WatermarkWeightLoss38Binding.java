/*
 * Binds the watermark_weight_loss_38 layout: a ConstraintLayout root with the ImageView imgBg and
 * the TextViews tvDate, tvDueDate and tvPregnancyWeek. Inflating goes through inflate, which hands
 * the root to bind. bind resolves the four children in a fixed order and stores them in public
 * final fields, set once by the private constructor.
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
 * 模板 38 - 减重记录
 */
public final class WatermarkWeightLoss38Binding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imgBg;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvDueDate;

    @NonNull
    public final TextView tvPregnancyWeek;

    /**
     * Private, so bind is the only way to get an instance, and every field is checked as non-null
     * before it is stored.
     */
    private WatermarkWeightLoss38Binding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView imgBg, @NonNull TextView tvDate, @NonNull TextView tvDueDate,
            @NonNull TextView tvPregnancyWeek) {
        this.rootView = rootView;
        this.imgBg = imgBg;
        this.tvDate = tvDate;
        this.tvDueDate = tvDueDate;
        this.tvPregnancyWeek = tvPregnancyWeek;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WatermarkWeightLoss38Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatermarkWeightLoss38Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // If attachToParent is true and parent is null, the code reaches addView on null and
        // throws NullPointerException, so attaching requires a parent.
        View root = inflater.inflate(R.layout.watermark_weight_loss_38, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WatermarkWeightLoss38Binding bind(@NonNull View rootView) {
        // Each lookup records its id, so a missing view can be reported by name.
        int id;
        // The four lookups run in declaration order and stop at the first miss. With imgBg and
        // tvDate present but tvDueDate absent, id ends as R.id.tvDueDate and the break leaves the
        // block. The throw below then reports the resource name of tvDueDate, and tvPregnancyWeek
        // is never checked.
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

            id = R.id.tvDueDate;
            TextView tvDueDate = ViewBindings.findChildViewById(rootView, id);
            if (tvDueDate == null) {
                break missingId;
            }

            id = R.id.tvPregnancyWeek;
            TextView tvPregnancyWeek = ViewBindings.findChildViewById(rootView, id);
            if (tvPregnancyWeek == null) {
                break missingId;
            }

            return new WatermarkWeightLoss38Binding((ConstraintLayout) rootView, imgBg, tvDate,
                    tvDueDate, tvPregnancyWeek);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
