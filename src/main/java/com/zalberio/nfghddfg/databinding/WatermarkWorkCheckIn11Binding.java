/*
 * Binds the watermark_work_check_in_11 layout, a ConstraintLayout root with a plain View named dot
 * and the TextViews tvCheckTime, tvCheckType, tvDate, tvLocation and tvWeekDay. inflate creates
 * the tree and forwards it to bind. bind finds the six children one after another and constructs
 * the binding only once all are present; otherwise it throws, naming the first absent id.
 */
package com.zalberio.nfghddfg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalberio.nfghddfg.R;

/**
 * 模板 11 - 考勤打卡
 */
public final class WatermarkWorkCheckIn11Binding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Typed as a plain View, so any view class under this id is accepted, while the five TextView
     * fields need TextView instances.
     */
    @NonNull
    public final View dot;

    @NonNull
    public final TextView tvCheckTime;

    @NonNull
    public final TextView tvCheckType;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvLocation;

    @NonNull
    public final TextView tvWeekDay;

    private WatermarkWorkCheckIn11Binding(@NonNull ConstraintLayout rootView, @NonNull View dot,
            @NonNull TextView tvCheckTime, @NonNull TextView tvCheckType, @NonNull TextView tvDate,
            @NonNull TextView tvLocation, @NonNull TextView tvWeekDay) {
        this.rootView = rootView;
        this.dot = dot;
        this.tvCheckTime = tvCheckTime;
        this.tvCheckType = tvCheckType;
        this.tvDate = tvDate;
        this.tvLocation = tvLocation;
        this.tvWeekDay = tvWeekDay;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WatermarkWorkCheckIn11Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WatermarkWorkCheckIn11Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent still lets the inflater size the root from the parent's layout params
        // even when nothing is attached. The single-argument inflate gives no parent, so the root
        // gets no params from one.
        View root = inflater.inflate(R.layout.watermark_work_check_in_11, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WatermarkWorkCheckIn11Binding bind(@NonNull View rootView) {
        // Each lookup records its id, so a missing view can be reported by name.
        int id;
        // Lookups follow the field order: dot, tvCheckTime, tvCheckType, tvDate, tvLocation,
        // tvWeekDay. If only tvWeekDay is missing, the first five succeed, id is left at
        // R.id.tvWeekDay, and the break sends control to the throw with that name.
        missingId: {
            id = R.id.dot;
            View dot = ViewBindings.findChildViewById(rootView, id);
            if (dot == null) {
                break missingId;
            }

            id = R.id.tvCheckTime;
            TextView tvCheckTime = ViewBindings.findChildViewById(rootView, id);
            if (tvCheckTime == null) {
                break missingId;
            }

            id = R.id.tvCheckType;
            TextView tvCheckType = ViewBindings.findChildViewById(rootView, id);
            if (tvCheckType == null) {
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

            id = R.id.tvWeekDay;
            TextView tvWeekDay = ViewBindings.findChildViewById(rootView, id);
            if (tvWeekDay == null) {
                break missingId;
            }

            return new WatermarkWorkCheckIn11Binding((ConstraintLayout) rootView, dot, tvCheckTime,
                    tvCheckType, tvDate, tvLocation, tvWeekDay);
        }
        // Converts the last id tried into its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
